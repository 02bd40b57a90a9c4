/*
 * Merges and converts rows of column maps held in memory, such as database query results.
 * findRepeat finds the first repeated array element, and getLongValue and getFloatValue turn
 * loosely typed cell values into numbers. row2col and group both build a composite key per row
 * with mapkey and apply "column:rule:arg" rules. row2col keeps one row per key in a map, while
 * group sorts the list and folds adjacent equal-key rows into one. Both write their results back
 * into the row maps they are given.
 */
package io.gitee.thant.utils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 内存中的数据处理引擎
 */
public class DataUtil {
    /**
     * 查找数组中的重复数据
     * <p>该算法是利用集合Set元素不可重复的特性, 向Set中不停的添加数组元素, 当发现Set中无法再增加其中一个数组元素时, 该数组元素一定为重复元素.
     * <p>如[1,2,3,4,5,2] 中的2为重复数据.
     * @param dat
     * @return 返回重复的数据, null表示没有重复数据
     */
    public static <T> T findRepeat(T[] dat) {
        // Set.add gives false for an element already there, so the first element seen again is
        // returned where it repeats. For [1,2,3,4,5,2] that is the last 2.
        if (null==dat) return null;
        Set<T> st = new HashSet<T>();
        for (int i=0;i<dat.length;i++) {
            if (!st.add(dat[i])) return dat[i];
        }
        return null;
    }
    
    /**
     * Joins the key columns' values with ':' in keycolA order, so {a=1, b=x} with ["a","b"] gives
     * "1:x". A missing or null column becomes "null", and an empty keycolA gives "".
     */
    private static String mapkey(Map<String, Object> map, String[] keycolA) {
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<keycolA.length;i++) {
            sb.append(':').append(String.valueOf(map.get(keycolA[i])));
        }
        // Drops the leading ':' that the loop puts before the first value.
        return sb.length()>0 ? sb.substring(1) : "";
    }
    
    /**
     * Integer types widen as they are, Float and Double truncate toward zero, and Boolean maps to
     * 1 or 0.
     */
    public static long getLongValue(Object v) {
        if (v instanceof Integer) return ((Integer)v).intValue();
        if (v instanceof Long) return ((Long)v).longValue();
        if (v instanceof Float) return ((Float)v).longValue();
        if (v instanceof Double) return ((Double)v).longValue();
        if (v instanceof Short) return ((Short)v).shortValue();
        if (v instanceof Byte) return ((Byte)v).byteValue();
        if (v instanceof Character) return ((Character)v).charValue();
        if (v instanceof Boolean) return ((Boolean)v)?1:0;
        // Anything else, null included, is parsed from its string form as a double and then
        // truncated, so "3.9" gives 3. Text that does not parse falls through to 0.
        try {return Double.valueOf(String.valueOf(v)).longValue();
        } catch (Exception e) {}
        return 0;
    }
    
    public static double getFloatValue(Object v) {
        if (v instanceof Integer) return ((Integer)v).intValue();
        if (v instanceof Long) return ((Long)v).longValue();
        if (v instanceof Float) return ((Float)v).floatValue();
        if (v instanceof Double) return ((Double)v).doubleValue();
        if (v instanceof Short) return ((Short)v).shortValue();
        if (v instanceof Byte) return ((Byte)v).byteValue();
        if (v instanceof Character) return ((Character)v).charValue();
        if (v instanceof Boolean) return ((Boolean)v)?1.0:0.0;
        // Same fallback as getLongValue without truncation, so "3.9" stays 3.9 and unparsable text
        // gives 0.
        try {return Double.valueOf(String.valueOf(v));
        } catch (Exception e) {}
        return 0;
    }
    
    /**
     * Null values are written as "null", and the separator is placed only between the two values.
     */
    private static String concat(Object val1, Object val2, String ch) {
        return String.valueOf(val1) + ch + String.valueOf(val2);
    }
    
    /**
     * sql数据中相同的keycol在前, 相同列的多行转化为一行多列
     * <p>
     * 该数据库返回的二维数据, 多行数据中的某些列的数据是相同的. 此方法可以将相同的数据合并一行, 返回的数据中, 相同列的值进行合并.
     * 
     * @param rows map数组(二维数据表), 其中应在k_keycol的指定的具体列上相同的值
     * @param keycolA 合并使用的Key值(需相同的列), 数组. 用来统一合并的列名字
     * @param ruleA 合并规则, 为null时表示使用map保存(前面的行将被后面的行覆盖). 每个规则内容为为: [列名]:[规则名]:[参数...], <br>
     *               规则决定对于相同的keyval中的指定的列的值如何处理和存放
     *               规则名: replace(默认,新值覆盖旧值), sum(相加), sumf(浮点相加), concat(连接, 参数为URL编码的分隔符), count(统计次数)
     *               <p>示例: create表需要将相同的json_name和json_type合并, json_text合并使用逗号连接, users列统计计数
     *               <br>new String[] {"json_text:concat:%2C", "users:count"}
     * @return
     */
    public static Map<String, Object> row2col(List<Map<String, Object>> rows, String[] keycolA, String[] ruleA) {
        // Maps the composite key to the last row seen with that key, so the returned map's values
        // are the caller's own row objects.
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i=0;i<rows.size();i++) {
            Map<String, Object> row = rows.get(i);
            String keyval = mapkey(row, keycolA);
            if (null!=ruleA && ruleA.length>0) {
                // col is the earlier row kept for this key. Its accumulated values are carried
                // into the newer row, which then replaces it in the map.
                Map<String, Object> col = (Map<String, Object>) map.get(keyval);
                if (null==col) {
                    for (int j=0;j<ruleA.length;j++) {
                        String[] ruledef = StringUtil.split(ruleA[j], ":");
                        String rulecol = ruledef[0];
                        String ruletype = ruledef.length>1?ruledef[1]:"replace";
                        // The first row of a key starts each count column at 1L, so the cast to
                        // Long below succeeds for later rows.
                        if ("count".equalsIgnoreCase(ruletype)) row.put(rulecol, 1L);
                    }
                } else {
                    for (int j=0;j<ruleA.length;j++) {
                        String[] ruledef = StringUtil.split(ruleA[j], ":");
                        String rulecol = ruledef[0];
                        String ruletype = ruledef.length>1?ruledef[1]:"replace";
                        Object colval = col.get(rulecol);
                        switch (ruletype.toLowerCase()) {
                            // For "qty:sum", rows with qty 2 and then 3 leave 5 in the kept row.
                            case "sum": row.put(rulecol, getLongValue(colval)+getLongValue(row.get(rulecol))); break;
                            case "sumf": row.put(rulecol, getFloatValue(colval)+getFloatValue(row.get(rulecol))); break;
                            case "concat": {
                                String split = ruledef.length>2 ? StringUtil.URLDecode(ruledef[2], "UTF-8") : ",";
                                // The older value comes first. With rule "json_text:concat:%2C",
                                // texts "a" then "b" give "a,b", because the argument is
                                // URL-decoded into the separator. A null value is written as
                                // "null".
                                row.put(rulecol, concat(colval, row.get(rulecol), split));
                            } break;
                            case "count": row.put(rulecol, (Long)col.get(rulecol)+1); break;
                            // replace, or an unknown rule, leaves the newer row's value as it is.
                            default: break; //replace
                        }
                    }
                }
                map.put(keyval, row);
            } else {
                // Without rules, a later row with the same key simply overwrites the earlier one.
                map.put(keyval, row);
            }
        }
        return map;
    }
    
    public static Object deepCopy(Object sour) {
        if (null==sour) return null;
        // Copies by serializing the object and reading it back, so the object graph must be
        // serializable by SerializeUtil.
        return SerializeUtil.readObject(SerializeUtil.writeObject(sour));
    }
    
    /**
     * 对row参数中的数据进行分组
     * <p>返回result覆盖row, 函数结束后会修改row的顺序.
     * @param rows 二维数据(数据库查询的结果, 数组中每行为一个Map<数据库返回的字段, 值>)
     * @param keycolA 对此列的值进行分组, 如果是多列是, collA列的值关联 "值:值"
     * @param ruleA 分组后的归并规则<br>
     *        每个结果行应该对rule规则每个指定一个对应的值, 即每个标题对应一个值<br>
     *        规则的取值, 需包括下列内容: 值列名, 规则运算.<br>
     *        规则格式: "列名:规则名:其他参数"
     *        规则参数, 可取值为: count(默认), concat, sum, sumf<br>
     *        count: 次数统计, 将该列设置为分组的行数<br>
     *        concat: 拼接, 第3个值为拼接的字符串<br>
     *        sum: 相加
     * @return
     */
    public static List<Map<String, Object>> group(List<Map<String, Object>> rows, String[] keycolA, String[] ruleA) {
        //生成keycol列 作为排序关联
        for (int i=0;i<rows.size();i++) {
            Map<String, Object> row = rows.get(i);
            String keyval = mapkey(row, keycolA);
            // "#key" is written into each caller row and stays in the returned rows.
            row.put("#key", keyval);
        }
        //对rows进行排序, 使相同key的行挨在一起
        rows.sort(new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                // Sorting by key string puts equal keys next to each other, which the backward
                // merge below depends on.
                return o1.get("#key").toString().compareTo(o2.get("#key").toString());
            }
        });
        //对已排序数据进行group合并
        int cnt = 1;//可能会有多条数据
        // The walk starts from the last index, so rows must hold at least one row.
        Map<String, Object> currow = rows.get(rows.size()-1);//当前行
        // Walking from the end lets rows.remove(i) take out the current row without shifting the
        // indices still to be visited. Sorted keys [a,a,b] give b with count 1, then the two a
        // rows fold into index 0 with count 2.
        for (int i=rows.size()-1;i>=0;i--) {
            Map<String, Object> prvrow = i>0?rows.get(i-1):null;//前一行
            if (prvrow!=null && 0==currow.get("#key").toString().compareTo(prvrow.get("#key").toString())) {
                cnt ++;//个数+1
                rows.remove(i);//删除当前行, 其值合并到前一行
                //合并规则值
                for (int j=0;j<ruleA.length;j++) {
                    String[] ruledef = StringUtil.split(ruleA[j], ":");
                    String rulecol = ruledef[0];//列名
                    String ruletype = ruledef.length>1?ruledef[1]:"count";//规则类型
                    Object colval = currow.get(rulecol);//数据库返回的值
                    switch (ruletype.toLowerCase()) {
                        // Values fold into the earlier row, so a run of equal keys ends up
                        // accumulated in its first row.
                        case "sum": prvrow.put(rulecol, getLongValue(colval)+getLongValue(prvrow.get(rulecol))); break;
                        case "sumf": prvrow.put(rulecol, getFloatValue(colval)+getFloatValue(prvrow.get(rulecol))); break;
                        case "concat": {
                            String split = ruledef.length>2 ? StringUtil.URLDecode(ruledef[2], "UTF-8") : ",";//split符合串
                            // The earlier row's value goes first, so concatenation follows the
                            // sorted order.
                            prvrow.put(rulecol, concat(prvrow.get(rulecol), colval, split));
                        } break;
                        default: break; //replace
                    }
                }
            } else {
                for (int j=0;j<ruleA.length;j++) {
                    String[] ruledef = StringUtil.split(ruleA[j], ":");
                    String rulecol = ruledef[0];//列名
                    String ruletype = ruledef.length>1?ruledef[1]:"count";//规则类型
                    switch (ruletype.toLowerCase()) {
                        // The run has ended, because the key changed or index 0 was reached. The
                        // count column is set to the run length as an Integer.
                        case "count": currow.put(rulecol, cnt); break;
                        default: break; //其他非count规则初值不变
                    }
                }
                // Restarts the run length for the next key group.
                cnt = 1;
            }
            // After a merge prvrow holds the folded values, so it becomes the row that the next
            // step compares and folds into.
            currow = prvrow;
        }
        return rows;
    }
}
