/*
 * Binds JSON objects to plain Java objects by reflection and writes them back as JSON objects. On
 * construction it gathers the non-static, non-transient fields of the class and its superclasses,
 * keyed by field name. Each field is wrapped in a FieldWrapper that prefers a setter or getter
 * declared on the class itself. read walks the object's key/value tokens through the shared
 * JSONReader, hands each value to readInternal and skips unknown keys; write emits every gathered
 * field.
 */
package fr.bribelor.json;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import fr.bribelor.json.JSON.FieldWrapper;
import fr.bribelor.json.JSONTokenizer.Token;

import static fr.bribelor.json.JSONTokenizer.Token.*;

class BeanBinder implements JSONBinder {

    private static final Logger log = Logger.getLogger("fr.bribelor.json");
    private Class forClass;
    /**
     * Keyed by simple field name; when a class and a superclass declare fields with the same name,
     * only one survives, and which one depends on HashSet iteration order.
     */
    private Map<String, JSON.FieldWrapper> fields = new HashMap<String, JSON.FieldWrapper>();

    public BeanBinder(Class forClass) {
        this.forClass = forClass;
        initialize();
    }

    private void initialize() {
        Set<Field> fieldset = new HashSet<Field>();
        findAllFields(forClass, fieldset);
        FieldWrapper fw;
        for (Field field : fieldset) {
            if (isSettable(field)) {
                fw = new FieldWrapper(field, forClass);
                field.setAccessible(true);
                fields.put(field.getName(), fw);
            }
        }

    }

    /**
     * Collects fields of every access level declared on clazz and its superclasses, stopping
     * before Object.
     */
    public static void findAllFields(Class clazz, Set<Field> found) {
        Field[] fields = clazz.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            found.add(fields[i]);
        }
        Class superClazz = clazz.getSuperclass();
        if (superClazz != null && superClazz != Object.class) {
            findAllFields(superClazz, found);
        }
    }

    public Object read(Class<?> clazz, Type type, JSONReader reader) {
        Token tok = reader.assertIs(START_MAP);
        Object instance;
        FieldWrapper wrapper;
        String key;
        Object value;
        try {
            // Needs an accessible no-argument constructor; if this fails, it ends as a bindError
            // below.
            instance = clazz.newInstance();
            tok = reader.nextToken();
            if (tok == END_MAP) {
                return instance;
            }

            while (true) {
                // The current token is taken as the key without checking that it is a string.
                key = reader.tokenValue();

                tok = reader.nextToken();
                reader.assertIs(SEMICOLON);

                wrapper = fields.get(key);
                if (wrapper == null) {
                    log.fine("no field " + key + " in bean " + clazz.getSimpleName() + " : skipping json data");
                    // skip consumes the whole value, nested maps and arrays included, so the next
                    // token read is the comma or closing brace.
                    reader.skip();
                } else {
                    tok = reader.nextToken();
                    value = reader.readInternal(wrapper.field.getName(), wrapper.field.getType(), wrapper.field.getGenericType(), tok);
                    // setValue already logs and swallows its own failures, so one bad field does
                    // not abort the rest of the object.
                    try {
                        wrapper.setValue(instance, value);
                    } catch (Exception e) {
                        log.log(Level.SEVERE, "unable to set field value for " + wrapper.field, e);
                    }
                }
                // After a value the tokenizer sits on its last token, so the next one must be
                // END_MAP or COMMA; anything else fails assertIs.
                tok = reader.nextToken();
                if (tok == END_MAP) {
                    return instance;
                }
                reader.assertIs(JSONTokenizer.Token.COMMA);
                tok = reader.nextToken();

            }

        } catch (JSONException pex) {
            throw pex;
        } catch (Exception ex) {
            throw JSONException.bindError("beanbinder failure", ex, reader.getParser());
        }
    }

    /**
     * Final fields are kept; FieldWrapper.setValue leaves them untouched unless a setter exists.
     */
    public boolean isSettable(Field field) {
        int unmodifiable = Modifier.NATIVE | Modifier.STATIC | Modifier.TRANSIENT;
        return ((field.getModifiers() & unmodifiable) == 0);
    }

    public void write(Object obj, JSONWriter jsonWriter) {
        try {
            int i = 0;
            jsonWriter.writeChar('{');
            FieldWrapper wrapper;
            Set<String> keys = fields.keySet();
            // Fields come out in HashMap order, not declaration order; the comma goes before every
            // field but the first.
            for (String fieldname : keys) {
                if (i++ > 0) {
                    jsonWriter.writeChar(',');
                }
                wrapper = fields.get(fieldname);
                jsonWriter.writeString(fieldname);
                jsonWriter.writeChar(':');
                jsonWriter.write(wrapper.getValue(obj));
            }
            jsonWriter.writeChar('}');
        } catch (IOException ex) {
            throw new JSONException("unable to write json content", ex);
        }
    }
}
