package org.garnorel.garnorel.protocol;

/**
 * A "chat" or "chathistory" message as received. source is the sender's id.
 */
public class ChatMessage {
    public final String kind;
    public final String source;
    public final String dest;
    public final String username;
    public final String value;

    public ChatMessage(final String kind, final String source, final String dest, final String username, final String value) {
        this.kind = kind;
        this.source = source;
        this.dest = dest;
        this.username = username;
        this.value = value;
    }
}
