package fr.bribelor.json;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

import org.junit.Test;

import static org.junit.Assert.*;

public class JSONTest {

    public static class Base {
        public String id;
    }

    public enum Color { RED, GREEN }

    public static class Inner {
        public String value;
    }

    public static class Bean extends Base {
        public int count;
        public double ratio;
        public boolean active;
        public Boolean flag;
        public Color color;
        public String[] tags;
        public List<String> list;
        public Set<String> set;
        public Map<String, Integer> map;
        public Inner inner;
        public String none = "x";
        private String name;

        public void setName(String name) {
            this.name = name.toUpperCase();
        }

        public String getName() {
            return name;
        }
    }

    public static class Dated {
        public Date date;
        public Calendar calendar;
        public UUID uuid;
        public URI uri;
        public Class type;
        public Locale locale;
    }

    public static class Point {
        public int x, y;
    }

    public static class NamedPoint extends Point {
    }

    public static class Points {
        public Point p;
        public NamedPoint q;
    }

    /** Reads and writes a Point as the string "x,y". */
    static class PointBinder implements JSONBinder {

        public Object read(Class<?> clazz, Type type, JSONReader reader) {
            reader.assertIs(JSONTokenizer.Token.STRING);
            String[] xy = reader.tokenValue().split(",");
            Point point = clazz == NamedPoint.class ? new NamedPoint() : new Point();
            point.x = Integer.parseInt(xy[0]);
            point.y = Integer.parseInt(xy[1]);
            return point;
        }

        public void write(Object obj, JSONWriter jsonWriter) {
            Point point = (Point) obj;
            jsonWriter.write(point.x + "," + point.y);
        }
    }

    private static String json(String text) {
        return text.replace('\'', '"');
    }

    private static final String BEAN = json("{'id':'b1','name':'ann','count':3,'ratio':2.5,'active':true,"
            + "'flag':false,'color':'GREEN','tags':['a','b'],'list':['x','y'],'set':['s'],'map':{'k':1},"
            + "'unknown':{'deep':[1,{'z':[]}]},'extra':[1,2],'inner':{'value':'v'},'none':null}");

    private static void assertBean(Bean bean) {
        assertEquals("b1", bean.id);
        assertEquals("ANN", bean.getName());
        assertEquals(3, bean.count);
        assertEquals(2.5, bean.ratio, 0);
        assertTrue(bean.active);
        assertEquals(Boolean.FALSE, bean.flag);
        assertEquals(Color.GREEN, bean.color);
        assertArrayEquals(new String[] {"a", "b"}, bean.tags);
        assertEquals(Arrays.asList("x", "y"), bean.list);
        assertEquals(Collections.singleton("s"), bean.set);
        assertEquals(Collections.singletonMap("k", 1), bean.map);
        assertEquals("v", bean.inner.value);
        assertNull(bean.none);
    }

    @Test
    public void readsBean() {
        assertBean((Bean) JSON.fromJSON(BEAN, Bean.class));
    }

    @Test
    public void readsFromStreams() throws Exception {
        Inner inner = (Inner) JSON.fromJSON(new StringReader(json("{'value':'v'}")), Inner.class);
        assertEquals("v", inner.value);
        byte[] bytes = json("{'value':'\u00e9t\u00e9 \u2713'}").getBytes("UTF-8");
        inner = (Inner) new JSONReader(new ByteArrayInputStream(bytes), "UTF-8").bindTo(Inner.class);
        assertEquals("\u00e9t\u00e9 \u2713", inner.value);
    }

    @Test
    public void writesBeanThatReadsBack() {
        String written = JSON.toJSON(JSON.fromJSON(BEAN, Bean.class));
        assertBean((Bean) JSON.fromJSON(written, Bean.class));
    }

    @Test
    public void prettyPrints() {
        String input = json("{'a':[1,2],'b':{'c':null},'ok':true,'q':'say \\'hi\\'\\n'}");
        String expected = json("{\n  'a':[\n    1,\n    2\n  ],\n  'b':{\n    'c':null\n  },\n"
                + "  'ok':true,\n  'q':'say \\'hi\\'\\n'\n}");
        StringWriter out = new StringWriter();
        JSON.prettyPrint(input, "  ", out);
        assertEquals(expected, out.toString());
        assertEquals(expected, JSON.prettyPrint(input, "  "));
    }

    @Test
    public void adaptersWriteAndReadBack() {
        Dated dated = new Dated();
        dated.date = new Date(1268000000000L);
        dated.calendar = Calendar.getInstance();
        dated.calendar.setTime(dated.date);
        dated.uuid = UUID.randomUUID();
        dated.uri = URI.create("http://example.org/a?b=c");
        dated.type = List.class;
        dated.locale = Locale.FRANCE;
        Dated read = (Dated) JSON.fromJSON(JSON.toJSON(dated), Dated.class);
        assertEquals(dated.date, read.date);
        assertEquals(dated.calendar.getTimeInMillis(), read.calendar.getTimeInMillis());
        assertEquals(dated.uuid, read.uuid);
        assertEquals(dated.uri, read.uri);
        assertEquals(List.class, read.type);
        assertEquals(Locale.FRANCE, read.locale);
        Adapter shared = JSON.getAdapter(Date.class);
        assertTrue(IntStream.range(0, 4000).parallel().allMatch(i -> {
            Date date = new Date(1268000000000L + i * 86400000L);
            return date.equals(shared.fromString(shared.toString(date)));
        }));
    }

    @Test
    public void registeredBinderServesClassAndSubclass() {
        JSON.registerBinder(Point.class, new PointBinder());
        Points points = (Points) JSON.fromJSON(json("{'p':'1,2','q':'3,4'}"), Points.class);
        assertEquals(2, points.p.y);
        assertEquals(3, points.q.x);
        assertEquals("\"3,4\"", JSON.toJSON(points.q));
    }

    public static class Generic {
        public int[] ints;
        public double[] doubles;
        public boolean[] booleans;
        public List<List<String>> lists;
        public Map<String, List<Integer>> listMap;
        public List<Map<String, Integer>> mapList;
        public List<Inner> inners;
        public List<? extends Integer> wild;
        public Timestamp timestamp;
        public File file;
    }

    public static class Names extends ArrayList<String> {
    }

    @Test
    public void readsArraysOfPrimitives() {
        Generic read = (Generic) JSON.fromJSON(json("{'ints':[1,2,3],'doubles':[0.5],'booleans':[true,false]}"), Generic.class);
        assertArrayEquals(new int[] {1, 2, 3}, read.ints);
        assertArrayEquals(new double[] {0.5}, read.doubles, 0);
        assertTrue(read.booleans[0] && !read.booleans[1]);
    }

    @Test
    public void readsNestedGenericTypes() {
        String input = json("{'lists':[['a'],['b','c']],'listMap':{'k':[1,2]},'mapList':[{'n':3}],'inners':[{'value':'v'}],'wild':[4]}");
        Generic read = (Generic) JSON.fromJSON(input, Generic.class);
        assertEquals(Arrays.asList(Arrays.asList("a"), Arrays.asList("b", "c")), read.lists);
        assertEquals(Collections.singletonMap("k", Arrays.asList(1, 2)), read.listMap);
        assertEquals(Arrays.asList(Collections.singletonMap("n", 3)), read.mapList);
        assertEquals("v", read.inners.get(0).value);
        assertEquals(Arrays.asList(4), read.wild);
        assertEquals(Arrays.asList("a", "b"), JSON.fromJSON(json("['a','b']"), Names.class));
    }

    @Test
    public void timestampAndFileReadBackEqual() {
        Generic generic = new Generic();
        generic.timestamp = new Timestamp(1268000000000L);
        generic.file = new File("/tmp/data/a.txt");
        Generic read = (Generic) JSON.fromJSON(JSON.toJSON(generic), Generic.class);
        assertEquals(generic.timestamp, read.timestamp);
        assertEquals(generic.file, read.file);
    }

    public static class Outer extends Inner {
        public int n;
    }

    @Test
    public void subclassIsNotBoundByItsSuperclassBeanBinder() {
        JSON.fromJSON(json("{'value':'v'}"), Inner.class);
        Outer outer = (Outer) JSON.fromJSON(json("{'value':'w','n':5}"), Outer.class);
        assertEquals(5, outer.n);
    }

    @Test
    public void percentInMessageStaysAJSONException() {
        JSONException ex = assertThrows(JSONException.class, () -> JSON.fromJSON("%d", Integer.class));
        assertTrue(ex.getMessage(), ex.getMessage().startsWith("unexpected character '%', line 1 column 1"));
        assertThrows(JSONException.class, () -> JSON.prettyPrint("[1,%]", " "));
    }

    @Test
    public void grammarErrorInListOrMapReachesCaller() {
        JSONException ex = assertThrows(JSONException.class, () -> JSON.fromJSON(json("['a' 'b']"), Names.class));
        assertTrue(ex.getMessage(), ex.getMessage().startsWith("error in json content : line 1 column 8. expected COMMA"));
        ex = assertThrows(JSONException.class, () -> JSON.fromJSON(json("{'map':{'k' 1}}"), Bean.class));
        assertTrue(ex.getMessage(), ex.getMessage().startsWith("error in json content : line 1 column 13. expected SEMICOLON"));
        ex = assertThrows(JSONException.class, () -> JSON.fromJSON(json("{'listMap':{'k':['x']}}"), Generic.class));
        assertTrue(ex.getMessage(), ex.getMessage().startsWith("beanbinder failure, line 1 column 20"));
    }

    @Test
    public void stringEscapesReadBackAndBadOnesFail() {
        Inner inner = (Inner) JSON.fromJSON(json("{'value':'\\u00e9\\/\\\\\\t\\b\\f\\r\\u0001'}"), Inner.class);
        assertEquals("\u00e9/\\\t\b\f\r\u0001", inner.value);
        assertEquals(inner.value, ((Inner) JSON.fromJSON(JSON.toJSON(inner), Inner.class)).value);
        JSONException ex = assertThrows(JSONException.class, () -> JSON.fromJSON(json("'abc"), String.class));
        assertTrue(ex.getMessage(), ex.getMessage().startsWith("unterminated string"));
        ex = assertThrows(JSONException.class, () -> JSON.fromJSON(json("'\\x'"), String.class));
        assertTrue(ex.getMessage(), ex.getMessage().startsWith("bad escape \\x"));
    }

    @Test
    public void malformedInputGivesLineAndColumn() {
        JSONException ex = assertThrows(JSONException.class, () -> JSON.fromJSON(json("{'a':1,\n'b' 2}"), Inner.class));
        assertTrue(ex.getMessage(), ex.getMessage().contains("line 2 column 5"));
        ex = assertThrows(JSONException.class, () -> JSON.fromJSON(json("{'value':#}"), Inner.class));
        assertTrue(ex.getMessage(), ex.getMessage().startsWith("unexpected character '#', line 1 column 10"));
    }
}
