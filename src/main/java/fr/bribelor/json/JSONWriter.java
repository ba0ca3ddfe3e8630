/*
 * Serializes a value graph to compact JSON by recursive dispatch on each value's runtime class:
 * null, arrays, collections, maps, enums, strings and characters, numbers and booleans each have a
 * fixed form. Any other class goes to an adapter found on its class chain, or else to the binder
 * from JSON.getBinder, which gets this writer back and calls write or writeString for its parts.
 */
package fr.bribelor.json;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Writes objects as compact JSON text, the mirror of JSONReader.
 */
public class JSONWriter {

    private Writer out;

    public JSONWriter(Writer out) {
        this.out = out;
    }

    /**
     * Same order as JSONReader.readInternal. A value with an adapter for its class or a superclass
     * is written as the adapter's string, anything else by its binder. A failing Writer ends as a
     * JSONException.
     */
    public void write(Object value) {
        try {
            if (value == null) {
                out.write("null");
            } else if (value.getClass().isArray()) {
                out.write('[');
                // Array.get boxes primitive elements, so an int[] {1,2} passes through the Number
                // branch and gives [1,2].
                for (int i = 0; i < Array.getLength(value); i++) {
                    if (i > 0) {
                        out.write(',');
                    }
                    write(Array.get(value, i));
                }
                out.write(']');
            } else if (value instanceof Collection) {
                // Written as the array of its elements, in iteration order.
                write(((Collection) value).toArray());
            } else if (value instanceof Map) {
                out.write('{');
                int i = 0;
                // Keys go through String.valueOf, so a key 1 is written as "1" and a null key as
                // "null".
                for (Object o : ((Map) value).entrySet()) {
                    Map.Entry entry = (Map.Entry) o;
                    if (i++ > 0) {
                        out.write(',');
                    }
                    writeString(String.valueOf(entry.getKey()));
                    out.write(':');
                    write(entry.getValue());
                }
                out.write('}');
            } else if (value instanceof Enum) {
                // By name, not by toString.
                writeString(((Enum) value).name());
            } else if (value instanceof String || value instanceof Character) {
                writeString(value.toString());
            } else if (value instanceof Number || value instanceof Boolean) {
                out.write(value.toString());
            } else {
                Adapter adapter = null;
                // Walks the class, then each superclass, until an adapter is found; interfaces are
                // never consulted.
                for (Class c = value.getClass(); c != null && adapter == null; c = c.getSuperclass()) {
                    adapter = JSON.getAdapter(c);
                }
                if (adapter != null) {
                    writeString(adapter.toString(value));
                } else {
                    JSON.getBinder(value.getClass()).write(value, this);
                }
            }
        } catch (IOException ex) {
            // Wrapped unchecked, so write and the binders that call it declare no IOException.
            throw new JSONException("unable to write json content", ex);
        }
    }

    public void writeChar(char c) throws IOException {
        out.write(c);
    }

    /**
     * Writes a quoted string, with quote, backslash and control characters escaped.
     */
    public void writeString(String s) throws IOException {
        out.write('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The position in the control list picks the letter at the same position, e.g. a tab
            // at index 6 gives \t; '/' is left unescaped.
            int escape = "\"\\\b\f\n\r\t".indexOf(c);
            if (escape >= 0) {
                out.write('\\');
                out.write("\"\\bfnrt".charAt(escape));
            } else if (c < ' ') {
                out.write(String.format("\\u%04x", (int) c));
            } else {
                out.write(c);
            }
        }
        out.write('"');
    }
}
