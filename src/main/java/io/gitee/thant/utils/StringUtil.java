package io.gitee.thant.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 字符串工具类
 */
public class StringUtil {
    /**
     * 是否为空串
     * @param s 字符串
     * @return null 或长度为 0 时为 true
     */
    public static boolean isEmpty(String s) {
        return null == s || s.length() <= 0;
    }

    /**
     * 按分隔串切分, 分隔串不是正则表达式, 空的片段保留
     * <p>如 split("a//b", "/") 为 [a, , b]
     * @param s 字符串
     * @param split 分隔串
     * @return 片段数组
     */
    public static String[] split(String s, String split) {
        List<String> lst = new ArrayList<String>();
        int pos = 0;
        for (int i = s.indexOf(split); i >= 0; i = s.indexOf(split, pos)) {
            lst.add(s.substring(pos, i));
            pos = i + split.length();
        }
        lst.add(s.substring(pos));
        return lst.toArray(new String[0]);
    }

    /**
     * 32 位不含 '-' 的 UUID 串
     */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 按字符切分后的第 no 个片段
     * <p>如 getPart("list=yyyy-MM-dd", '=', 1) 为 yyyy-MM-dd
     * @return 片段, 不存在时为 null
     */
    public static String getPart(String s, char ch, int no) {
        String[] partA = split(s, String.valueOf(ch));
        return no >= 0 && no < partA.length ? partA[no] : null;
    }

    /**
     * 异常的调用栈文本
     */
    public static String getTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * URL 解码
     * @param s 编码串
     * @param encoding 字符集
     * @return 解码串
     */
    public static String URLDecode(String s, String encoding) {
        try {
            return URLDecoder.decode(s, encoding);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * 将值格式化为 JSON 串
     * @param obj 值
     * @param sb 输出缓存区, 可为 null
     * @return JSON 串
     */
    public static String stringify(Object obj, StringBuilder sb) {
        return AJson.format(obj, AJson.FormatType.Compact, sb);
    }
}
