/*
 * Exercises JsonBean: dot-path reads and writes, typed getters, cloning and change-state tracking,
 * then saving and loading an order and its child item rows through an SQLRunner on an in-memory H2
 * database. CFG maps each bean to a table. Its "object" value is the column prefix, so the
 * property name becomes ord_name and the child's title becomes it_title. Each test opens a fresh
 * named in-memory database and closes it afterwards. Because H2 drops an in-memory database when
 * its last connection closes, every test starts from empty tables.
 */
package io.gitee.thant.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.gitee.thant.sqlgear.SQLRunner;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JsonBeanTest {
    /**
     * "this" maps the root bean to orders, with id as its key. note is never saved, and meta is
     * stored as JSON text. items is a child list read from table items where orderid equals the
     * parent's id, sorted by seq. Item rows are keyed by orderid, marked as the parent key,
     * together with seq.
     */
    private static final String CFG = "{this: {table: \"orders\", object: \"ord\", props: {"
        + "id: {key: true}, note: {nosave: true}, meta: {type: \"json\"},"
        + " items: {type: \"list\", nosave: true, query: {orderid: \"id\"}, order: \"seq\"}}},"
        + " items: {table: \"items\", object: \"it\", props: {orderid: {key: true, parentkey: true}, seq: {key: true}}}}";

    private Connection conn;

    private SQLRunner dao;

    @BeforeEach
    void openDatabase() throws Exception {
        // DATABASE_TO_LOWER makes column labels come back lower case, matching the expected row
        // strings such as ord_id.
        conn = DriverManager.getConnection("jdbc:h2:mem:jsonbean;DATABASE_TO_LOWER=TRUE");
        Statement st = conn.createStatement();
        st.execute("CREATE TABLE orders (ord_id INT PRIMARY KEY, ord_name VARCHAR(50), ord_meta VARCHAR(500))");
        st.execute("CREATE TABLE items (it_orderid INT, it_seq INT, it_title VARCHAR(50))");
        dao = new SQLRunner(conn);
    }

    @AfterEach
    void closeDatabase() throws Exception {
        conn.close();
    }

    @Test
    void readsAndWritesByDotPath() {
        // The input is lenient JSON with comments and unquoted keys.
        JsonBean bean = new JsonBean("{/* c */ name: \"n\", // x\n age: 30, big: 12345678901, rate: 2.5, ok: true,"
            + " tags: [\"a\", {\"x\": 1}], sub: {k: \"v\", n: \"12\"}}");
        // A numeric path segment indexes into an array: tags.1 is the object {"x": 1}.
        assertEquals(1, bean.getPath("tags.1.x"));
        assertEquals(30, bean.getInt("age", -1));
        // getInt also converts the string "12".
        assertEquals(12, bean.getInt("sub.n", -1));
        assertEquals(-7, bean.getInt("missing", -7));
        assertEquals(12345678901L, bean.getLong("big", -1));
        assertEquals(2.5, bean.getDouble("rate", 0));
        assertTrue(bean.getBoolean("ok", false));
        assertEquals("v", bean.getString("sub.k", null));
        assertEquals("d", bean.getString("sub.none", "d"));

        // The clone is independent; the later edits to bean do not show in copy.
        JsonBean copy = bean.clone();
        // setPath creates the missing "deep" object on the way. Both calls return the bean, so
        // they can be chained.
        bean.setPath("sub.deep.z", 5).removePath("sub.k");
        bean.getBean("sub").put("n", "13");
        assertTrue(bean.containsKey("sub.deep.z"));
        assertFalse(bean.containsKey("sub.k"));
        assertEquals("v", copy.getString("sub.k", null));
        // Iterating an array yields entries whose keys are the indexes as strings.
        assertEquals("0", bean.getIterator("tags").next().getKey());
        // The put through getBean shows up here, so getBean hands back the live inner bean. Keys
        // keep insertion order, so n comes before deep.
        assertEquals("{\"n\":\"13\",\"deep\":{\"z\":5}}", bean.getBean("sub").toString());

        bean.setDataState(JsonBean.dataState.NotModify);
        // Once a state is set, toString carries the sysmark bookkeeping, while toDataString leaves
        // it out. The data string survives a parse-and-print round trip unchanged.
        assertTrue(bean.toString().contains(JsonBean.sysmark));
        assertFalse(bean.toDataString().contains(JsonBean.sysmark));
        assertEquals(new JsonBean(bean.toDataString()).toString(), bean.toDataString());
    }

    @Test
    void tracksWhetherTheBeanChanged() {
        // A parsed bean starts as New. A setPath on a NotModify bean turns it Modified, and
        // explicit setDataState calls override either way.
        JsonBean bean = new JsonBean("{a: 1, b: {c: 2}}");
        assertEquals(JsonBean.dataState.New, bean.getDataState());
        bean.setDataState(JsonBean.dataState.NotModify);
        assertEquals(JsonBean.dataState.NotModify, bean.getDataState());
        bean.setPath("b.c", 3);
        assertEquals(JsonBean.dataState.Modified, bean.getDataState());
        bean.setDataState(JsonBean.dataState.NotModify);
        bean.setDataState(JsonBean.dataState.Modified);
        assertEquals(JsonBean.dataState.Modified, bean.getDataState());
        bean.setDataState(JsonBean.dataState.New);
        assertEquals(JsonBean.dataState.New, bean.getDataState());
    }

    @Test
    void savesNewThenChangedBeanWithChildren() throws Exception {
        JsonBean cfg = new JsonBean(CFG);
        JsonBean order = new JsonBean("{id: 1, name: \"O'Neil\", note: \"kept out\", meta: {color: \"red\"},"
            + " items: {\"1\": {orderid: 1, seq: 1, title: \"pen\"}}}");
        // The first save inserts the order and its one item, then marks the whole bean NotModify.
        // The apostrophe in O'Neil is stored as is, note gets no column, and meta is written as
        // JSON text.
        assertTrue(order.save(dao, cfg, null));
        assertEquals(JsonBean.dataState.NotModify, order.getDataState());
        assertEquals("[{ord_id=1, ord_name=O'Neil, ord_meta={\"color\":\"red\"}}]",
            dao.query("SELECT * FROM orders").toString());
        assertEquals("[{it_orderid=1, it_seq=1, it_title=pen}]", dao.query("SELECT * FROM items").toString());

        // These edits turn the bean Modified. The second save updates the order row and the
        // changed item, and inserts the new item keyed 2.
        order.setPath("name", "renamed");
        order.setPath("items.1.title", "pencil");
        order.setPath("items.2", new JsonBean("{orderid: 1, seq: 2, title: \"ink\"}"));
        assertEquals(JsonBean.dataState.Modified, order.getDataState());
        assertTrue(order.save(dao, cfg, null));
        assertEquals(JsonBean.dataState.NotModify, order.getDataState());
        assertEquals("[{ord_id=1, ord_name=renamed, ord_meta={\"color\":\"red\"}}]",
            dao.query("SELECT * FROM orders").toString());
        assertEquals("[{it_orderid=1, it_seq=1, it_title=pencil}, {it_orderid=1, it_seq=2, it_title=ink}]",
            dao.query("SELECT * FROM items ORDER BY it_seq").toString());

        // a changed key still finds its row by the saved key
        order.put("id", 7);
        assertTrue(order.save(dao, cfg, null));
        // A single row remains, with ord_id 7, so the row was updated rather than a second one
        // inserted.
        assertEquals(7, dao.query("SELECT ord_id FROM orders").get(0).get("ord_id"));
    }

    @Test
    void loadsByKeyOrConditionsWithChildren() throws Exception {
        Statement st = conn.createStatement();
        st.execute("INSERT INTO orders VALUES (1, 'first', '{\"color\":\"red\"}'), (2, 'second', NULL)");
        // Items are inserted out of seq order so the load has to sort them.
        st.execute("INSERT INTO items VALUES (1, 2, 'ink'), (1, 1, 'pen'), (2, 1, 'cap')");
        JsonBean cfg = new JsonBean(CFG);

        JsonBean order = new JsonBean("{id: 1}");
        // With children loading on, items are keyed by their seq value and arrive sorted by seq.
        // The loaded bean is marked NotModify.
        assertTrue(order.load(dao, cfg, null, true));
        assertEquals("{\"id\":1,\"name\":\"first\",\"meta\":{\"color\":\"red\"},"
            + "\"items\":{\"1\":{\"orderid\":1,\"seq\":1,\"title\":\"pen\"},\"2\":{\"orderid\":1,\"seq\":2,\"title\":\"ink\"}}}",
            order.toDataString());
        assertEquals(JsonBean.dataState.NotModify, order.getDataState());

        JsonBean second = new JsonBean();
        // Conditions are given as column, operator, value. With the last argument false, no items
        // are loaded, and the NULL meta column comes back as null.
        assertTrue(second.load(dao, cfg, new Object[] { "ord_name", "=", "second" }, false));
        assertEquals("{\"id\":2,\"name\":\"second\",\"meta\":null}", second.toDataString());
        assertNull(second.get("items"));

        // No row has id 9, so load reports failure.
        assertFalse(new JsonBean("{id: 9}").load(dao, cfg, null, true));

        // a CLOB that can't be read fails the load and leaves the bean as it was
        SQLRunner unreadable = new SQLRunner(conn) {
            @Override
            public List<Map<String, Object>> query(String sql, Object... params) throws SQLException {
                List<Map<String, Object>> rows = super.query(sql, params);
                // A freed Clob throws SQLException when it is read, so converting the name column
                // fails.
                Clob clob = conn.createClob();
                clob.free();
                rows.get(0).put("ord_name", clob);
                return rows;
            }
        };
        JsonBean broken = new JsonBean("{id: 1}");
        assertFalse(broken.load(unreadable, cfg, null, false));
        // The failed load leaves the bean unchanged.
        assertEquals("{\"id\":1}", broken.toString());
    }

    @Test
    void listColumnSavedAsTextLoadsChildrenAndSavesBack() throws Exception {
        Statement st = conn.createStatement();
        st.execute("CREATE TABLE bills (b_id INT PRIMARY KEY, b_note VARCHAR(50), b_lines VARCHAR(1000))");
        st.execute("CREATE TABLE lines (l_billid INT, l_a INT, l_b INT)");
        // lines has no nosave, so the list is also stored as text in b_lines. The key props of a
        // line are billid (the parent key), a and b.
        JsonBean cfg = new JsonBean("{this: {table: \"bills\", object: \"b\", props: {id: {key: true},"
            + " lines: {type: \"list\", query: {billid: \"id\"}, order: \"a\"}}},"
            + " lines: {table: \"lines\", object: \"l\", props: {billid: {key: true, parentkey: true}, a: {key: true}, b: {key: true}}}}");
        // The child keys x and y are only labels; on load each child is re-keyed by joining its
        // non-parent key values with "_".
        JsonBean bill = new JsonBean("{id: 1, note: \"n\", lines: {x: {billid: 1, a: 1, b: 12}, y: {billid: 1, a: 11, b: 2}}}");
        assertTrue(bill.save(dao, cfg, null));

        JsonBean loaded = new JsonBean("{id: 1}");
        assertTrue(loaded.load(dao, cfg, null, true));
        // Children sort by a: 1 before 11, giving keys 1_12 and 11_2.
        assertEquals("{\"id\":1,\"note\":\"n\",\"lines\":{\"1_12\":{\"billid\":1,\"a\":1,\"b\":12},"
            + "\"11_2\":{\"billid\":1,\"a\":11,\"b\":2}}}", loaded.toDataString());

        JsonBean text = new JsonBean("{id: 1}");
        // Without children loading, lines comes only from the b_lines text. The bean can still be
        // changed and saved back.
        assertTrue(text.load(dao, cfg, null, false));
        text.put("note", "m");
        assertTrue(text.save(dao, cfg, null));
        assertEquals("m", dao.query("SELECT b_note FROM bills").get(0).get("b_note"));
    }
}
