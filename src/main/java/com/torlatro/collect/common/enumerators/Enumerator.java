package com.torlatro.collect.common.enumerators;

import java.util.List;

/**
 * One row of the enumerators dataset: its id, its name and the user names it belongs to.
 */
public class Enumerator {

    private final String id;

    private final String name;

    private final List<String> users;

    public Enumerator(String id, String name, List<String> users) {
        this.id = id;
        this.name = name;
        this.users = users;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<String> getUsers() {
        return users;
    }
}
