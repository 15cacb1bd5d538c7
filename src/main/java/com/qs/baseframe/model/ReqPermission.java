/*
 * Describes one runtime permission to request: a display name, the permission string, an
 * explanation and whether it is required. Equality and hashing use only the permission string.
 */
package com.qs.baseframe.model;

import java.util.Arrays;

public class ReqPermission {
    public String name;
    public String permission;
    public String message;
    /**
     * False unless the four-argument constructor sets it.
     */
    public boolean force;

    public ReqPermission(String name, String permission) {
        this.name = name;
        this.permission = permission;
    }

    public ReqPermission(String name, String permission, String message) {
        this.name = name;
        this.permission = permission;
        this.message = message;
    }

    public ReqPermission(String name, String permission, String message, boolean force) {
        this.name = name;
        this.permission = permission;
        this.message = message;
        this.force = force;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        ReqPermission that = (ReqPermission) o;

        // Entries with different name or message but the same permission are equal, so sets keep
        // one per permission.
        return this.permission.equals(that.permission);
    }

    @Override
    public int hashCode() {
        // Hashes the permission alone, matching equals.
        return Arrays.hashCode(new String[]{this.permission});
    }

    @Override
    public String toString() {
        // Joins name and message with a full-width colon; a missing message prints as null.
        return name + "：" + message;
    }
}
