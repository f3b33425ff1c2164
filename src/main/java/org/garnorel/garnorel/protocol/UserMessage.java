/*
 * Immutable holder for a received usermessage; source is the message's id and value is kept
 * exactly as received, without conversion.
 */
package org.garnorel.garnorel.protocol;

public class UserMessage {
    public final String kind;
    public final String source;
    public final String dest;
    public final String username;
    public final Object value;

    public UserMessage(final String kind, final String source, final String dest, final String username, final Object value) {
        this.kind = kind;
        this.source = source;
        this.dest = dest;
        this.username = username;
        this.value = value;
    }
}
