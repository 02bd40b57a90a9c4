package io.gitee.thant.utils.map;

import io.gitee.thant.sqlgear.SQLRunner;
import io.gitee.thant.utils.LogHelper;
import io.gitee.thant.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds one INSERT, UPDATE or SELECT statement at a time and runs it through a SQLRunner. Table
 * and column names go into the SQL text; every value goes as a ? parameter.
 */
public class SQLMap {
    private String verb;

    private String table;

    private Map<String, Object> values;

    private Object[] wheres;

    private String order;

    /**
     * Starts a new statement, dropping what the previous one was given.
     */
    private SQLMap start(String verb, String table) {
        this.verb = verb;
        this.table = table;
        this.values = null;
        this.wheres = new Object[0];
        this.order = null;
        return this;
    }

    public SQLMap INSERT(String table) {
        return start("INSERT", table);
    }

    public SQLMap UPDATE(String table) {
        return start("UPDATE", table);
    }

    public SQLMap FROM(String table) {
        return start("SELECT", table);
    }

    /**
     * Column to value, for INSERT and UPDATE.
     */
    public SQLMap VALUESMAP(Map<String, Object> values) {
        this.values = values;
        return this;
    }

    /**
     * Triples of column, operator and value, joined with AND; none gives no WHERE.
     */
    public SQLMap WHERE(Object[] wheres) {
        this.wheres = wheres;
        return this;
    }

    public SQLMap ORDERBY(String order) {
        this.order = order;
        return this;
    }

    /**
     * Runs the INSERT or UPDATE.
     * @return the row count, 0 on an error
     */
    public int update(SQLRunner dao) {
        List<Object> params = new ArrayList<Object>();
        StringBuilder sb = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        if ("INSERT".equals(verb)) {
            sb.append("INSERT INTO ").append(table).append(" (");
            for (Map.Entry<String, Object> item : values.entrySet()) {
                sb.append(params.isEmpty() ? "" : ",").append(item.getKey());
                marks.append(params.isEmpty() ? "?" : ",?");
                params.add(item.getValue());
            }
            sb.append(") VALUES (").append(marks).append(')');
        } else {
            sb.append("UPDATE ").append(table).append(" SET ");
            for (Map.Entry<String, Object> item : values.entrySet()) {
                sb.append(params.isEmpty() ? "" : ",").append(item.getKey()).append("=?");
                params.add(item.getValue());
            }
            appendWhere(sb, params);
        }
        try {
            return dao.update(sb.toString(), params.toArray());
        } catch (Exception e) {
            LogHelper.error(e);
            return 0;
        }
    }

    /**
     * @return the first row, or null when there is none or on an error
     */
    public Map<String, Object> queryOne(SQLRunner dao) {
        List<Map<String, Object>> rows = query(dao);
        return null == rows || rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * @return all rows, or null on an error
     */
    public List<Map<String, Object>> query(SQLRunner dao) {
        List<Object> params = new ArrayList<Object>();
        StringBuilder sb = new StringBuilder("SELECT * FROM ").append(table);
        appendWhere(sb, params);
        if (!StringUtil.isEmpty(order)) {
            sb.append(" ORDER BY ").append(order);
        }
        try {
            return dao.query(sb.toString(), params.toArray());
        } catch (Exception e) {
            LogHelper.error(e);
            return null;
        }
    }

    private void appendWhere(StringBuilder sb, List<Object> params) {
        for (int i = 0; i + 2 < wheres.length; i += 3) {
            sb.append(0 == i ? " WHERE " : " AND ").append(wheres[i]).append(' ').append(wheres[i + 1]).append(" ?");
            params.add(wheres[i + 2]);
        }
    }
}
