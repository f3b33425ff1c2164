/*
 * Checks Message parsing and writing: fields read from JSON write back as equal JSON, unset fields
 * are left out, and value keeps whatever JSON type it had.
 */
package org.garnorel.garnorel.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    @Test
    public void readsAndWritesBack() throws JSONException {
        final String json = "{\"type\":\"joined\",\"kind\":\"join\",\"group\":\"g\",\"username\":\"u\","
                + "\"version\":[\"2\",\"1\"],\"rtcConfiguration\":{\"iceServers\":[]},\"value\":[1,\"a\"]}";
        final Message m = new Message(json);
        assertEquals("joined", m.type);
        assertArrayEquals(new String[] {"2", "1"}, m.version);
        assertEquals(2, ((JSONArray) m.value).length());
        assertNull(m.id);
        final JSONObject in = new JSONObject(json);
        final JSONObject out = new JSONObject(m.toString());
        // Equal key counts plus equal text for each value show that toString writes exactly the
        // keys that were read, nested objects and arrays included.
        assertEquals(in.length(), out.length());
        for (Iterator<String> i = in.keys(); i.hasNext(); ) {
            final String key = i.next();
            assertEquals(in.get(key).toString(), out.get(key).toString());
        }
    }

    @Test
    public void writesOnlyTheFieldsThatAreSet() {
        final Message m = new Message();
        m.type = "chat";
        m.value = 3;
        // Fields never set are left out, and setting value back to null removes it from the output
        // again.
        assertEquals("{\"type\":\"chat\",\"value\":3}", m.toString());
        m.value = null;
        assertEquals("{\"type\":\"chat\"}", m.toString());
    }

    @Test
    public void valueIsAnyJsonValue() throws JSONException {
        assertEquals("x", new Message("{\"value\":\"x\"}").value);
        assertEquals(true, new Message("{\"value\":true}").value);
        assertEquals(1, ((JSONObject) new Message("{\"value\":{\"a\":1}}").value).getInt("a"));
        // A JSON null gives a Java null, not JSONObject.NULL.
        assertNull(new Message("{\"value\":null}").value);
    }
}
