/*
 * Binds JSON text to Java values by recursive descent over one JSONTokenizer. readInternal chooses
 * a path from the target class: null, array, enum, collection, map, string, boolean, number,
 * adapter, then a binder from JSON.getBinder, which may call back into readInternal for nested
 * values. Each read step expects the tokenizer to sit on its value's first token and leaves it on
 * the value's last token. The caller then advances to the following comma or closing bracket. The
 * generic Type passed along supplies element and value classes for collections and maps.
 */
package fr.bribelor.json;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Logger;

import fr.bribelor.json.JSONTokenizer.Token;

import static fr.bribelor.json.JSON.getAdapter;
import static fr.bribelor.json.JSON.getBinder;
import static fr.bribelor.json.JSONTokenizer.Token.*;

/**
 *
 * JSONReader is the read entry point of json data
 *
 *
 */
public class JSONReader {

    private static final Logger log = Logger.getLogger("fr.bribelor.json");
    private JSONTokenizer parser;

    public JSONReader(Reader reader) {
        parser = new JSONTokenizer(reader);
    }

    public JSONReader(InputStream is, String charset) throws UnsupportedEncodingException {
        this(new InputStreamReader(is, charset));
    }

    public JSONReader(String jsonData) {
        this(new StringReader(jsonData));
    }

    /**
     * Passing getType's result lets a class such as one declared as extends ArrayList<String>
     * carry its element type.
     */
    public Object bindTo(Class<?> clazz) {
        Type type=getType(clazz);
        return readInternal("", clazz, type, nextToken());
    }

    public JSONTokenizer getParser() {
        return parser;
    }

    public Token nextToken() {
        return parser.nextToken();
    }

    public Token currentToken() {
        return parser.currentToken();
    }

    /**
     * Checks the current token without advancing; the returned value is that same token.
     */
    public Token assertIs(Token expected) throws JSONException {
        if (parser.currentToken() != expected) {
            throw JSONException.grammarError(parser, expected);
        }
        return parser.currentToken();
    }

    /**
     * Call with the current token just before the value, such as the colon after a key, since the
     * loop reads first. A scalar value stops after one token at depth 0; for {"a":[1]} depth goes
     * 1, 2, 1, 0 and stops on the closing brace.
     */
    public void skip() {
        log.fine("skipping json data starting at " + currentToken());
        Token tok;
        int depth = 0;
        do {
            tok = nextToken();
            log.fine("skipping ... token=" + tok);
            if (tok == START_MAP || tok == START_ARRAY) {
                depth++;
            } else if (tok == END_MAP || tok == END_ARRAY) {
                depth--;
            }
        } while (depth > 0);
    }

    /**
     * Prefers the generic superclass, then the first parameterized interface, else the class
     * itself.
     */
    public Type getType(Class clazz) {
        Type type = clazz.getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            return type;
        }
        Type[] types = clazz.getGenericInterfaces();
        for (Type t : types) {
            if (t instanceof ParameterizedType) {
                return t;
            }
        }
        return clazz;
    }

    /**
     * Items are gathered in a list first because the length is known only at END_ARRAY, then
     * copied into an array of the component class. Array.set unwraps boxed values for primitive
     * arrays, and "[]" gives a zero-length array.
     */
    private Object readArray(String name, Class clazz) {
        Class compClass = clazz.getComponentType();
        Type compType=getType(clazz.getComponentType());
        assertIs(START_ARRAY);
        List list = new ArrayList();
        Token tok;
        Object item;
        int i = 0;
        while (true) {
            tok = nextToken();
            if (tok == Token.END_ARRAY) {
                break;
            }
            // Item names such as "tags[2]" only feed error messages.
            item = readInternal(name + "[" + i + "]", compClass,compType,tok);
            list.add(item);

            tok = nextToken();
            if (tok == Token.END_ARRAY) {
                break;
            }
            assertIs(COMMA);
            i++;
        }
        Object array = Array.newInstance(compClass, list.size());
        for (i = 0; i < list.size(); i++) {
            Array.set(array, i, list.get(i));
        }
        return array;
    }

    public Object readInternal(String name, Class<?> clazz, Type type, Token token) {

        // Checked first, so a JSON null binds to a target of any class.
        if (token == Token.NULL) {
            return null;
        }

        if (clazz.isArray()) {
            return readArray(name, clazz);
        }

        // Enum.valueOf throws IllegalArgumentException when the string is not a constant name.
        if (clazz.isEnum()) {
            assertIs(STRING);
            return Enum.valueOf((Class) clazz, parser.value());
        }

        if (Collection.class.isAssignableFrom(clazz)) {
            return readCollection(name, clazz, type);
        }
        if (Map.class.isAssignableFrom(clazz)) {
            return readMap(name, clazz,type);
        }

        // A number or boolean token here fails assertIs with a grammar error; only string tokens
        // bind to String.
        if (String.class.equals(clazz)) {
            assertIs(Token.STRING);
            if(token==Token.STRING){
                return parser.value();
            }
            if (token == Token.NULL) {
                return null;
            }            
            
        }
        
        // Only the wrapper class comes here; primitive boolean goes through readPrimitiveType
        // below.
        if (Boolean.class.equals(clazz)) {
            assertIs(Token.BOOLEAN);
            return Boolean.valueOf(parser.value());
        }
        // The current token's text is parsed as it is, with no check of the token kind.
        if (clazz.isPrimitive() || Number.class.isAssignableFrom(clazz)) {
            return readPrimitiveType(clazz, parser.value());
        }
       
        // Adapters are matched by exact class and convert the current token's text.
        if(getAdapter(clazz) != null){
            return getAdapter(clazz).fromString(parser.value());
        }
        
        // A class with no registered binder gets a new BeanBinder here, cached for later lookups.
        if(getBinder(clazz)!= null){
            return getBinder(clazz).read(clazz,type,this);
        }
        throw JSONException.parseError("unable to bind " + name + " of class " + clazz.getName(), parser);
    }

    /**
     * Picks the class of the type argument at index. For example, Map<String, List<Integer>> with
     * index 1 gives List. A plain Class is returned whatever the index.
     */
    public static Type getClassFromType(Type type, int index) {
        if (type instanceof ParameterizedType) {
            ParameterizedType ptype = (ParameterizedType) type;
            if (ptype.getActualTypeArguments().length > index) {
                Type componentType = ptype.getActualTypeArguments()[index];                 
                if (componentType instanceof ParameterizedType) {
                    return ((ParameterizedType) componentType).getRawType();
                }
                return getClassFromType(componentType,0);
            }
        } else if (type instanceof TypeVariable) {
            TypeVariable vtype = (TypeVariable) type;
            return vtype.getBounds()[index];
        } else if (type instanceof WildcardType) {
            WildcardType wtype = (WildcardType) type;
            // "? super X" gives X, "? extends X" and "?" give their upper bound.
            Type[] bounds = wtype.getLowerBounds().length > 0 ? wtype.getLowerBounds() : wtype.getUpperBounds();
            return bounds[index];
        } else if (type instanceof Class) {
            return type;
        }
        throw new RuntimeException(" no generic Type found for " + type);
    }
    
    
    /**
     * Picks the type argument at index with its own arguments, for example List<Integer> for
     * Map<String, List<Integer>> with index 1. Other types give what getClassFromType gives.
     */
    public static Type getTypeFromType(Type type,int index){
        if (type instanceof ParameterizedType) {
            return ((ParameterizedType) type).getActualTypeArguments()[index];
        }
        return getClassFromType(type, index);
    }

    /**
     * Map becomes HashMap and SortedMap becomes TreeMap. Keys are always strings. A JSONException
     * passes unchanged, any other failure is rethrown wrapped in a RuntimeException.
     */
    private Object readMap(String name, Class<?> clazz,Type type) {
        assertIs(START_MAP);
        try {
            if (clazz.isInterface()) {
                if (clazz.equals(SortedMap.class)) {
                    clazz = TreeMap.class;
                } else if (clazz.equals(java.util.Map.class)) {
                    clazz = HashMap.class;
                } else {
                    throw new RuntimeException("unable to find a concrete class for interface " + clazz.getName());
                }
            }
            java.util.Map map = (java.util.Map) clazz.newInstance();
            Class keyClass = String.class;
            // Index 1 is the value type argument, for example Integer for Map<String,Integer>.
            Class valueClass = (Class)getClassFromType(type,1);
            if(valueClass == null){
                valueClass= String.class;
            }
            String key;
            Token tok;
            Object value;
            while (true) {
                tok = nextToken();
                if (tok == END_MAP) {
                    break;
                }
                // Keys must be string tokens; a later duplicate key replaces the earlier value
                // through put.
                assertIs(STRING); //key
                key = parser.value();
                nextToken();
                assertIs(SEMICOLON);
                tok = nextToken();
                // getTypeFromType keeps the value type's own arguments, so Map<String,
                // List<Integer>> reads each value as a list of Integer.
                value = readInternal(name + "[" + key + "]", valueClass, getTypeFromType(type, 1), tok);
                map.put(key, value);
                tok = nextToken();
                if (tok == END_MAP) {
                    break;
                }
                assertIs(COMMA);
            }
            return map;
        } catch (JSONException pex) {
            throw pex;
        } catch (Exception ex) {
            throw new RuntimeException("unable to instantiate map class " + clazz.getName(), ex);
        }
    }

    /**
     * List becomes ArrayList, Set becomes HashSet and SortedSet becomes TreeSet. A JSONException
     * passes unchanged, any other failure is rethrown wrapped in a RuntimeException.
     */
    private Object readCollection(String name, Class<?> clazz,Type type) {
        try {
            assertIs(START_ARRAY);
            // Other interfaces, such as Collection itself, stay as they are and then fail to
            // instantiate, ending as the wrapped RuntimeException.
            if (clazz.isInterface()) {
                if (clazz.equals(java.util.List.class)) {
                    clazz = ArrayList.class;
                }
                if (clazz.equals(java.util.Set.class)) {
                    clazz = HashSet.class;
                }
                if (clazz.equals(java.util.SortedSet.class)) {
                    clazz = TreeSet.class;
                }
            }
            Collection collection = (Collection) clazz.newInstance();
            // Index 0 is the element type, for example Integer for List<Integer>.
            Class itemClass = (Class)getClassFromType(type,0);
            if(itemClass == null){
                itemClass = String.class;
            }
            Type itemType = getTypeFromType(type,0);
            Object obj;
            int i = 0;
            Token tok;
            while (true) {
                tok = nextToken();
                if (tok == END_ARRAY) {
                    break;
                }
                // Unlike readArray, every item gets the collection's own name without an index.
                obj = readInternal(name, itemClass,itemType,tok);
                collection.add(obj);
                tok = nextToken();
                if (tok == END_ARRAY) {
                    break;
                }
                assertIs(COMMA);
            }
            return collection;
        } catch (JSONException pex) {
            throw pex;
        } catch (Exception ex) {
            throw new RuntimeException("collection bind failed", ex);
        }
    }

    /**
     * Blank or null text gives an Integer 0 for a primitive target and null for a wrapper. Number
     * classes not listed, such as BigDecimal, give null, and parse errors surface as
     * NumberFormatException.
     */
    public static Object readPrimitiveType(Class clazz, String value) {

        if (value == null || value.trim().length() == 0) {
            return clazz.isPrimitive() ? 0 : null;
        }

        // Primitive classes are matched by name, since int.class has the name "int".
        if (clazz.getName().equals("int") || clazz.equals(Integer.class)) {
            return Integer.parseInt(value);
        }

        if (clazz.getName().equals("double") || clazz.equals(Double.class)) {
            return Double.parseDouble(value);
        }

        if (clazz.getName().equals("short") || clazz.equals(Short.class)) {
            return Short.parseShort(value);
        }

        if (clazz.getName().equals("long") || clazz.equals(Long.class)) {
            return Long.parseLong(value);
        }

        if (clazz.getName().equals("float") || clazz.equals(Float.class)) {
            return Float.parseFloat(value);
        }

        if (clazz.getName().equals("boolean") || clazz.equals(Boolean.class)) {
            return Boolean.parseBoolean(value);
        }

        if (clazz.getName().equals("byte") || clazz.equals(Byte.class)) {
            return Byte.parseByte(value);
        }

        if (clazz.getName().equals("char") || clazz.equals(Character.class)) {
            // Only the first character is kept: "xyz" gives 'x'.
            return value.charAt(0);
        }

        return null;
    }

    /**
     * Unlike assertIs, this compares a given token with the expected one and reports a syntax
     * error rather than a grammar error.
     */
    private void expectToken(Token tok, Token other) {
        if (tok != other) {
            throw JSONException.syntaxError(parser, other);
        }
    }

    /**
     * Text of the current token; BeanBinder reads object keys through it.
     */
    public String tokenValue() {
        return parser.value();
    }
}
