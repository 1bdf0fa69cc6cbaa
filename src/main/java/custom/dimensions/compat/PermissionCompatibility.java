/*
 * Maps a numeric operator level onto the server's named permissions and asks the command source
 * whether it holds that permission. Levels of 0 or below always pass, 1, 2 and 3 select moderator,
 * gamemaster and admin, and 4 and above select owner.
 */
package custom.dimensions.compat;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.Permissions;

public final class PermissionCompatibility {
    private PermissionCompatibility() {
    }

    public static boolean hasPermissionLevel(CommandSourceStack source, int requiredLevel) {
        if (requiredLevel <= 0) {
            return true;
        }
        Permission permission = switch (requiredLevel) {
            case 1 -> Permissions.COMMANDS_MODERATOR;
            case 2 -> Permissions.COMMANDS_GAMEMASTER;
            case 3 -> Permissions.COMMANDS_ADMIN;
            default -> Permissions.COMMANDS_OWNER;
        };
        return source.permissions().hasPermission(permission);
    }
}
