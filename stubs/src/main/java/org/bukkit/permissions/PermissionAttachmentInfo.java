/*
 * Stand-in for the Bukkit API type PermissionAttachmentInfo: one permission node and its value as
 * held by a player. Not the real server's code.
 */
package org.bukkit.permissions;

/** A permission node with its value. */
public class PermissionAttachmentInfo {

    private final String permission;
    private final boolean value;

    /** The node and whether it is granted. */
    public PermissionAttachmentInfo(String permission, boolean value) {
        this.permission = permission;
        this.value = value;
    }

    /** The permission node. */
    public String getPermission() {
        return permission;
    }

    /** True when granted, false when negated. */
    public boolean getValue() {
        return value;
    }
}
