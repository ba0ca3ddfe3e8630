/*
 * Central static registry and entry points for JSON binding. Adapters convert values of a few
 * exact classes (dates, calendars, UUID, URI, File, Class, Locale) to and from strings, and the
 * static block fills them once. Binders map classes to object binders and are guarded by the class
 * lock; getBinder creates a BeanBinder on demand. fromJSON and toJSON wrap a JSONReader or
 * JSONWriter around the given text. prettyPrint re-emits tokenizer output with newlines and
 * indentation, and FieldWrapper is the reflective field accessor that BeanBinder uses.
 */
package fr.bribelor.json;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import fr.bribelor.json.JSONTokenizer.Token;

public class JSON {

    private static final Logger log = Logger.getLogger("fr.bribelor.json");
    /**
     * Written and read only through the synchronized registerBinder and getBinder.
     */
    private static Map<Class, JSONBinder> binders = new HashMap<Class, JSONBinder>();
    /**
     * Looked up by exact class, so a subclass of a registered type gets no adapter from this map.
     */
    private static Map<Class, Adapter> adapters = new HashMap<Class, Adapter>();

    static {
        adapters.put(Date.class, new DateAdapter());
        // Parses with the same pattern as Date, then copies the millisecond value into a
        // Timestamp; formatting is the inherited Date formatting.
        adapters.put(Timestamp.class, new DateAdapter() {

            public Date fromString(String input) {
                return new Timestamp(super.fromString(input).getTime());
            }
        });
        adapters.put(Calendar.class, new CalendarAdapter());
        adapters.put(UUID.class, new Adapter<UUID>() {

            public UUID fromString(String input) {
                return UUID.fromString(input);
            }

            public String toString(UUID source) {
                return source.toString();
            }
        });
        adapters.put(URI.class, new Adapter<URI>() {

            public URI fromString(String input) {
                return URI.create(input);
            }

            public String toString(URI source) {
                return source.toString();
            }
        });
        adapters.put(File.class, new Adapter<File>() {

            public File fromString(String input) {
                return new File(input);
            }

            public String toString(File source) {
                return source.getPath();
            }
        });
        adapters.put(Class.class, new Adapter<Class>() {

            public Class fromString(String input) {
                try {
                    return Class.forName(input);
                } catch (ClassNotFoundException ex) {
                    throw new IllegalArgumentException("class not available " + input, ex);
                }
            }

            public String toString(Class source) {
                return source.getName();
            }
        });
        adapters.put(Locale.class, new Adapter<Locale>() {

            public Locale fromString(String input) {
                // Two characters are taken as a bare language code, for example "fr".
                if (input.length() == 2) {
                    return new Locale(input);
                }
                // The character at index 2 is not checked, so "fr-FR" gives the same locale as
                // "fr_FR".
                if (input.length() == 5) {
                    // language_COUNTRY form, e.g. "fr_FR"
                    return new Locale(input.substring(0, 2), input.substring(3, 5));
                } else {
                    // Any other length fails, for example a three-letter code such as "fra".
                    throw new IllegalArgumentException("not such locale " + input);
                }
            }

            public String toString(Locale source) {
                return source.toString();
            }
        });

    }

    /**
     * The result is typed Object, so callers cast it to clazz; bindTo reads the first token
     * itself.
     */
    public final static Object fromJSON(String jsondata, Class<?> clazz) {
        JSONReader jr = new JSONReader(jsondata);
        return jr.bindTo(clazz);
    }

    public final static Object fromJSON(Reader reader, Class<?> clazz) {
        JSONReader jr = new JSONReader(reader);
        return jr.bindTo(clazz);
    }

    /**
     * The whole output is buffered in memory; JSONWriter decides how each value is rendered.
     */
    public final static String toJSON(Object object) {
        StringWriter out = new StringWriter();
        JSONWriter jw = new JSONWriter(out);
        jw.write(object);
        return out.toString();
    }

    /**
     * Writes the indent string depth times. For example, depth 2 gives two copies.
     */
    private final static void indent(String indentString, Writer w, JSONTokenizer jtk) throws IOException {
        for (int i = 0; i < jtk.depth; i++) {
            w.append(indentString);
        }
    }

    public static String prettyPrint(String jsondata, String indentString) {
        StringWriter sw = new StringWriter();
        prettyPrint(jsondata, indentString, sw);
        return sw.toString();
    }

    /**
     * Writes a newline and indent after '[', '{' and ',' and before ']' and '}'. Numbers, booleans
     * and null are copied as token text, strings are written escaped. A failing Writer ends as a
     * JSONException.
     */
    public final static void prettyPrint(String jsondata, String indentString, Writer w) {
        JSONTokenizer jtk = new JSONTokenizer(jsondata);
        JSONWriter jw = new JSONWriter(w);
        try {

            while (true) {
                Token tok = jtk.nextToken();
                if (tok == Token.EOF) {
                    break;

                }
                // Scalars add no line breaks; only brackets and commas do.
                if (tok == Token.NUMBER || tok == Token.BOOLEAN) {
                    w.append(jtk.value());
                    continue;
                }
                if (tok == Token.STRING) {
                    jw.writeString(jtk.value());
                    continue;
                }
                if (tok == Token.NULL) {
                    w.append("null");
                    continue;
                }

                if (tok == Token.END_ARRAY || tok == Token.END_MAP) {
                    w.write("\n");
                    indent(indentString, w, jtk);
                }
                // Punctuation tokens print as their getName() text.
                w.append(tok.getName());

                if (tok == Token.START_ARRAY || tok == Token.START_MAP || tok == Token.COMMA) {
                    w.write("\n");
                    indent(indentString, w, jtk);
                }

            }
        } catch (IOException ex) {
            throw new JSONException("unable to write json content", ex);
        }
    }

    /**
     * Replaces any binder already registered for clazz; getBinder finds an exact entry before any
     * supertype entry.
     */
    public static synchronized void registerBinder(Class clazz, JSONBinder binder) {
        binders.put(clazz, binder);
    }

    
    public static Adapter getAdapter(Class clazz){
        return adapters.get(clazz);
    }
    
    
    /**
     * Lookup order is exact class, then the first registered supertype in HashMap order, then a
     * new BeanBinder cached under this class. A supertype's cached BeanBinder is not used, since it
     * knows none of the subclass's own fields. When several supertypes match, which one wins is not
     * fixed.
     */
    public static synchronized JSONBinder getBinder(Class clazz) {
        JSONBinder binder = binders.get(clazz);
        if (binder != null) {
            return binder;
        }
        
        for(Class registeredClass: binders.keySet()){
            if(registeredClass.isAssignableFrom(clazz) && !(binders.get(registeredClass) instanceof BeanBinder)){
                binder = binders.get(registeredClass);
                log.fine("binder found for class "+clazz.getName()+":"+binder.getClass().getSimpleName());
                return binder;            
            }
        }
        
        BeanBinder beanBinder = new BeanBinder(clazz);
        // Caching under the exact class lets later lookups for it return from the first map check;
        // the nested synchronized call reenters the lock already held.
        registerBinder(clazz, beanBinder);
        return beanBinder;
    }

    /**
     * Reads and writes one field, through a getter or setter declared on the owning class when one
     * exists, otherwise through the field directly.
     */
    static class FieldWrapper {

        Field field;
        Method setter;
        Method getter;

        public FieldWrapper(Field field) {
            this.field = field;
        }

        /**
         * For a field "name" it looks for setName(field type) and getName() declared directly on
         * forClass, so inherited methods and "is" getters are not found. A missing method leaves
         * setter or getter null, and access falls back to the field.
         */
        public FieldWrapper(Field field, Class forClass) {
            this(field);
            String fn = field.getName();
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }

            // Only the first letter is upper-cased: "x" gives "X", "url" gives "Url".
            String upperName = fn.substring(0, 1).toUpperCase();
            if (fn.length() > 1) {
                upperName += fn.substring(1);
            }
            try {
                setter = forClass.getDeclaredMethod("set" + upperName, field.getType());
            } catch (Exception ex) {
            }
            try {
                getter = forClass.getDeclaredMethod("get" + upperName);
            } catch (Exception ex) {
            }
        }

        /**
         * A final field with no setter is silently left unchanged; any failure, such as a type
         * mismatch, is logged as a warning and not rethrown.
         */
        void setValue(Object target, Object value) {
            try {
                if (setter != null) {
                    setter.invoke(target, value);
                } else {
                    if ((field.getModifiers() & Modifier.FINAL) == 0) {
                        field.set(target, value);
                    }
                }

            } catch (Exception ex) {
                log.log(Level.WARNING, "unable to set value", ex);
            }
        }

        /**
         * Returns null when the getter or field access throws, after logging a warning.
         */
        Object getValue(Object source ) {
            Object value=null;
            try {
                if(getter != null) {
                    value = getter.invoke(source);                
                } else {
                    value = field.get(source);
                }
            }catch(Exception ex){
                log.log(Level.WARNING, "unable to get value", ex);
            }
            return value;
        }
    }

    /**
     * SimpleDateFormat keeps parse state and is not thread-safe, so both methods synchronize on
     * this adapter around its single formatter.
     */
    public static class DateAdapter implements Adapter<Date> {

        private Locale locale;
        private DateFormat formatter;

        public DateAdapter() {
            // Default pattern: date, a literal T, time to the second, then a time-zone name, with
            // US locale text.
            this("yyyy-MM-dd'T'HH:mm:ss zzz", Locale.US);
        }

        public DateAdapter(String dateformat, Locale locale) {
            this.locale = locale;
            formatter = new SimpleDateFormat(dateformat, locale);
        }

        /**
         * DateFormat.parse reads from the start of the input and does not require the whole string
         * to be consumed.
         */
        public synchronized Date fromString(String input) {
            try {
                return formatter.parse(input);
            } catch (ParseException ex) {
                throw new IllegalArgumentException("not a date " + input, ex);
            }
        }

        public synchronized String toString(Date source) {
            return formatter.format(source);
        }
    }

    /**
     * Wraps a default DateAdapter, so calendars use the same pattern as dates.
     */
    public static class CalendarAdapter implements Adapter<Calendar> {

        private DateAdapter adapter;

        public CalendarAdapter() {
            adapter = new DateAdapter();
        }

        public Calendar fromString(String input) {
            // The calendar takes the adapter's locale and the default time zone.
            Calendar cal = Calendar.getInstance(adapter.locale);
            cal.setTime(adapter.fromString(input));
            return cal;
        }

        public String toString(Calendar source) {
            // Formatting goes through the Date, so the output uses the formatter's time zone
            // rather than the calendar's own.
            return adapter.toString(source.getTime());
        }
    }
}
