package com.torlatro.collect.common.logic;

/**
 * The user name and role the server accepted at the last login.
 */
public class Identity {

    private final String username;

    private final String roleId;

    public Identity(String username, String roleId) {
        this.username = username;
        this.roleId = roleId;
    }

    public String getUsername() {
        return username;
    }

    public String getRoleId() {
        return roleId;
    }
}
