package fr.bribelor.json;

import java.lang.reflect.Type;

/**
 * Reads and writes whole JSON values for a class, see JSON.registerBinder.
 */
public interface JSONBinder {

    /**
     * The reader's current token is the first token of the value, and the last token read must be
     * its last one.
     */
    Object read(Class<?> clazz, Type type, JSONReader reader);

    void write(Object obj, JSONWriter jsonWriter);
}
