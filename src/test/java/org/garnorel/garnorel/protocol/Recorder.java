package org.garnorel.garnorel.protocol;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Keeps each observer event in a queue of its name, and prints it when a name is given. */
public class Recorder implements ServerConnection.Observer {
    private final Map<String, BlockingQueue<Object[]>> events = new ConcurrentHashMap<>();
    private final String name;

    public Recorder(String name) {
        this.name = name;
    }

    public BlockingQueue<Object[]> queue(String event) {
        return events.computeIfAbsent(event, e -> new LinkedBlockingQueue<>());
    }

    /** The arguments of the next event of that name, waiting up to ten seconds. */
    public Object[] next(String event) throws InterruptedException {
        final Object[] args = queue(event).poll(10, TimeUnit.SECONDS);
        assertNotNull("no " + event, args);
        return args;
    }

    /** Waits up to ten seconds for the condition, which other threads make true. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void record(String event, Object... args) {
        if (name != null) {
            System.out.println(name + ": " + event + " " + Arrays.toString(args));
        }
        queue(event).add(args);
    }

    @Override public void onConnected(boolean connected) { record("connected", connected); }
    @Override public void onError(Throwable e) { record("error", e); }
    @Override public void onJoined(String kind, String group, String message) { record("joined", kind, group, message); }
    @Override public void onUser(String kind, User user) { record("user", kind, user.id, user.username); }
    @Override public void onChat(ChatMessage m) { record("chat", m.kind, m.source, m.dest, m.username, m.value); }
    @Override public void onUsermessage(UserMessage m) { record("usermessage", m.kind, m.source, m.dest, m.username, m.value); }
}
