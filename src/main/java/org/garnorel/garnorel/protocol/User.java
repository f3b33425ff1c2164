package org.garnorel.garnorel.protocol;

/**
 * A member of the group, as the server announced it in a "user" message.
 */
public class User {
    public final String id;
    public final String username;

    public User(final String id, final String username) {
        this.id = id;
        this.username = username;
    }
}
