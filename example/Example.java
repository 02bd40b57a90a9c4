/*
 * Parses loose JSON text and edits it by path, then stores a JsonBean as a row of an in-memory H2
 * table through SQLRunner and reads it back into a bean that starts with only the key.
 */
import io.gitee.thant.sqlgear.SQLRunner;
import io.gitee.thant.utils.AJson;
import io.gitee.thant.utils.JsonBean;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Parses JSON with AJson and changes a value by path, then saves a JsonBean into an in-memory H2
 * table and loads it back.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        AJson json = new AJson("{name: 'demo', // a comment\n tags: ['a', 'b'], size: {w: 3}}");
        // Both "/" and "$" work as path separators; "$tags$2" sets index 2 of a two-element list,
        // which appends "c".
        json.put("/size/w", 4).put("$tags$2", "c");
        System.out.println("changed JSON: " + json);

        // DATABASE_TO_LOWER=TRUE makes H2 fold unquoted names to lower case.
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:example;DATABASE_TO_LOWER=TRUE")) {
            conn.createStatement().execute(
                "CREATE TABLE doc (doc_id INT PRIMARY KEY, doc_title VARCHAR(100), doc_meta VARCHAR(1000))");
            SQLRunner dao = new SQLRunner(conn);
            JsonBean cfg = new JsonBean(
                "{this: {table: \"doc\", object: \"doc\", props: {id: {key: true}, meta: {type: \"json\"}}}}");
            JsonBean bean = new JsonBean("{id: 1, title: \"first\", meta: {pages: 3}}");
            System.out.println("saved: " + bean.save(dao, cfg, null));

            JsonBean loaded = new JsonBean("{id: 1}");
            System.out.println("loaded: " + loaded.load(dao, cfg, null, false) + " " + loaded.toDataString());
        }
    }
}
