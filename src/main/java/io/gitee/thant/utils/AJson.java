package io.gitee.thant.utils;

import io.gitee.thant.utils.map.IndexMap;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 与 JavaScript 兼容的 JSON 格式解析操作类 <br>
 * 被解析的 JSON 字符串本体将被保留，以利于高效转换字符串应用场景 <br>
 * ECMA-262/ECMA-404 部分标准被略去，常见应用场景可用 <br>
 * 规定: <br>
 * {@linkplain Long} 对应 JS 的 Number <br>
 * {@linkplain Integer} 对应 JS 的 Number <br>
 * {@linkplain Double} 对应 JS 的 Number <br>
 * {@linkplain Boolean} 对应 JS 的 Boolean <br>
 * {@linkplain String} 对应 JS 的 String <br>
 * {@linkplain List} 对应 JS 的 Array <br>
 * {@linkplain Map} 对应 JS 的 Object <br>
 * null 对应 JS 的 null <br>
 * @see {@linkplain StringUtil}
 */
public class AJson {
  /**
   * 格式化类型
   */
  public enum FormatType {
    Compact, // 普通
    Sorted, // 排序
    Pretty // 美化
  }

  /**
   * 实体值包装类
   */
  class StringValue {
    /**
     * 值
     */
    private Object val;

    /**
     * 字符串
     */
    private String str;

    /**
     * 同步标记
     */
    private boolean sync;

    /**
     * 构造函数
     * @param val 值
     * @param str 字符串
     * @param sync 同步标记
     */
    StringValue(Object val, String str, boolean sync) {
      this.val = val;
      this.str = str;
      this.sync = sync;
    }

    /**
     * 获取字符串表示 <br>
     * 如果 {@linkplain #val} 变化了，自动更新 {@linkplain #str} <br>
     */
    public String toString() {
      if (null == this.val) {
        return "null";
      }
      if (this.val instanceof String) {
        this.str = null;
        return (String) this.val;
      }
      if (!this.sync) {
        this.str = format(this.val, FormatType.Compact, null);
        this.sync = true;
      }
      return this.str;
    }
  }

  /**
   * 实际什么数据值
   */
  private StringValue value;

  /**
   * 是否有改变原字符串的存在
   */
  private static ThreadLocal<Boolean> tsync = new ThreadLocal<Boolean>();

  /**
   * Result 对象中下一字符的定位
   */
  private static final int FIELD_next = 0;

  /**
   * Result 对象中第 1 个对象的定位
   */
  private static final int FIELD_value = 1;

  /**
   * Result 对象中开始位置的定位
   */
  private static final int FIELD_begin = 2;

  /**
   * Result 对象中结束位置的定位
   */
  private static final int FIELD_end = 3;

  /**
   * 字母数字的文法范围
   */
  private static final String AlphanumericA = new String(new char[] {
    '\u0001', '0', '9', 'A', 'Z', 'a', 'z'
  });

  /**
   * 字母的文法范围
   */
  private static final String AlphaA = new String(new char[] {
    '\u0001', 'A', 'Z', 'a', 'z'
  });

  /**
   * 数字的文法范围
   */
  private static final String numericA = new String(new char[] {
    '\u0001', '0', '9'
  });

  /**
   * 数字符号的文法范围
   */
  private static final String numeric2A = new String(new char[] {
    '\u0000', '+', '-', '.', 'E', 'e'
  });

  /**
   * 空白字符的文法范围
   */
  private static final String spaceA = new String(new char[] {
    '\u0000', '\t', '\n', '\r', ' '
  });

  /**
   * 无参数的构造函数
   */
  public AJson() {
    Map<String, Object> jsonV = new IndexMap<String, Object>();
    this.value = new StringValue(jsonV, "{}", true);
  }

  /**
   * 构造函数
   * @param js JSON 字符串
   */
  @SuppressWarnings({ "unchecked", "deprecation" })
  public AJson(String js) {
    tsync.set(true);
    Object[] ret = readValue(js, 0);
    if (isOK(ret) && (Integer) ret[FIELD_next] >= js.length()
      && (ret[FIELD_value] instanceof Map || ret[FIELD_value] instanceof List)) {
      this.value = new StringValue(ret[FIELD_value], js, tsync.get());
    }
    tsync.remove();

    if (null == this.value) {
      Map<String, Object> jsonV = new IndexMap<String, Object>();
      this.value = new StringValue(jsonV, "{}", true);
    }
  }

  /**
   * 包装 MAP 对象，直接作为内在对象才，不转换字符串以提升效率
   * @param jsonV MAP 对象
   * @return AJson 对象
   */
  public static AJson wrap(Map<String, Object> jsonV) {
    if (null == jsonV) {
      return null;
    }
    AJson json = new AJson();
    json.value = json.new StringValue(jsonV, null, false);
    return json;
  }

  /**
   * 包装 LIST 对象，直接作为内在对象才，不转换字符串以提升效率
   * @param lst LIST 对象
   * @return AJson 对象
   */
  public static AJson wrap(List<?> lst) {
    if (null == lst) {
      return null;
    }
    AJson json = new AJson();
    json.value = json.new StringValue(lst, null, false);
    return json;
  }

  /**
   * 包装任意对象，对数组会创建新的 LIST 对象，并不转换字符串以提升效率 <br>
   * 只支持 MAP 及数组 <br>
   * @param obj MAP 或数组
   * @return AJson 对象
   */
  @SuppressWarnings("unchecked")
  public static AJson wrap(Object obj) {
    if (null == obj) {
      return null;
    }

    if (obj.getClass().isArray()) {
      int len = Array.getLength(obj);
      List<Object> lst = new ArrayList<Object>(len);
      for (int i = 0; i < len; i++) {
        lst.add(Array.get(obj, i));
      }
      return wrap(lst);
    }

    if (obj instanceof Map) {
      return wrap((Map<String, Object>) obj);
    }

    return null;
  }

  /**
   * 最终 JSON 串
   */
  public String toString() {
    return null == this.value ? "null" : this.value.toString();
  }

  /**
   * 格式化数据值为 JSON 字符串
   * @param obj 数据值
   * @param fmtTyp 格式化类型
   * @param sb 输出缓存区
   * @return JSON 字符串
   */
  public static String format(Object obj, FormatType fmtTyp, StringBuilder sb) {
    return _format(obj, fmtTyp, 1, sb).toString();
  }

  /**
   * 格式化数据值为 JSON 串
   * @param obj 数据值
   * @param fmtTyp 格式化类型
   * @param level 格式化层次
   * @param sb 输出缓存区
   * @return 输出缓存区
   */
  private static StringBuilder _format(Object obj, FormatType fmtTyp, int level, StringBuilder sb) {
    if (null == sb) {
      sb = new StringBuilder();
    }

    if (obj instanceof String) { // 格式化字符串
      char[] chA = ((String) obj).toCharArray();
      sb.append('"');
      for (int i = 0; i < chA.length; i++) {
      	if ('\\' == chA[i] || '"' == chA[i]) {
      		sb.append('\\');
      	} else if (chA[i] < ' ') { // 控制字符转义
      	  int k = "\b\t\n\f\r".indexOf(chA[i]);
      	  sb.append(k >= 0 ? "\\" + "btnfr".charAt(k) : String.format("\\u%04x", (int) chA[i]));
      	  continue;
      	}
        sb.append(chA[i]);
      }
      sb.append('"');
    } else if (obj instanceof Map) { // 格式化内部对象
      formatMap(obj, fmtTyp, level, sb);
    } else if (obj instanceof List) { // 格式化列表
      formatList(obj, fmtTyp, level, sb);
    } else if (obj instanceof AJson) { // 格式化内部 JSON 对象
      _format(((AJson) obj).value.val, fmtTyp, level, sb);
    } else if (null == obj) { // 格式化空值
      sb.append("null");
    } else { // 格式化其它类型
      sb.append(obj.toString());
    }

    return sb;
  }

  /**
   * 格式化 Map
   * @param obj 对象值
   * @param format 格式化类型
   * @param level 格式化层次
   * @param sb 输出缓存区
   */
  @SuppressWarnings("unchecked")
  private static void formatMap(Object obj, FormatType format, int level, StringBuilder sb) {
    Map<String, Object> row = (Map<String, Object>) obj;
    Iterator<Map.Entry<String, Object>> it = row.entrySet().iterator();

    sb.append('{');
    if (FormatType.Pretty == format) {
      sb.append("\r\n");
    }

    // 对 obj 进行排序
    if (FormatType.Sorted == format) {
      StringBuilder sb2 = new StringBuilder();
      List<String> items = new ArrayList<String>(row.size());
      while (it.hasNext()) {
        Map.Entry<String, Object> item = it.next();
        Object value = item.getValue();
        _format(String.valueOf(item.getKey()), format, level, sb2).append(':');
        _format(value, format, level + 1, sb2);
        items.add(sb2.toString());
        sb2.setLength(0);
      }
      items.sort(null);
      for (int i = 0; i < items.size(); i++) {
        sb.append(items.get(i));
        if (i < items.size() - 1) {
          sb.append(',');
        }
      }
    } else {
      // 打印 Map 值
      while (it.hasNext()) {
        Map.Entry<String, Object> item = it.next();
        Object value = item.getValue();

        if (FormatType.Pretty == format) {
          for (int i = 0; i < level; i++) {
            sb.append("  ");
          }
        }
        _format(String.valueOf(item.getKey()), format, level, sb).append(':');
        if (FormatType.Pretty == format) {
          sb.append(' ');
        }
        _format(value, format, level + 1, sb);
        if (it.hasNext()) {
          sb.append(',');
        }
        if (FormatType.Pretty == format) {
          sb.append("\r\n");
        }
      }

      // 结尾的缩进
      if (FormatType.Pretty == format) {
        for (int i = 0; i < level - 1; i++) {
          sb.append("  ");
        }
      }
    }

    sb.append('}');
  }

  /**
   * 格式化 LIST
   * @param obj 对象值
   * @param format 格式化类型
   * @param level 格式化层次
   * @param sb 输出缓存区
   */
  @SuppressWarnings("unchecked")
  private static void formatList(Object obj, FormatType format, int level, StringBuilder sb) {
    List<Object> row = (List<Object>) obj;
    Iterator<Object> it = row.iterator();

    sb.append('[');
    if (FormatType.Pretty == format) {
      sb.append("\r\n");
    }
    while (it.hasNext()) {
      Object value = it.next();

      if (FormatType.Pretty == format) {
        for (int i = 0; i < level; i++) {
          sb.append("  ");
        }
      }

      _format(value, format, level + 1, sb);
      if (it.hasNext()) {
        sb.append(',');
      }
      if (FormatType.Pretty == format) {
        sb.append("\r\n");
      }
    }

    // 结尾的缩进
    if (FormatType.Pretty == format) {
      for (int i = 0; i < level - 1; i++) {
        sb.append("  ");
      }
    }
    sb.append(']');
  }

  /**
   * 添加互联节点，会触发字符串更新
   * @param path 节点路径
   * @param val 对象值
   * @return 本身
   */
  @SuppressWarnings("unchecked")
  public AJson put(String path, Object val) {
    Object nd = this.value.val;
    if (null != path && path.length() > 1) {
      String split = path.substring(0, 1);
      String[] pathA = StringUtil.split(path.substring(1), split);

      int i = 0;
      for (; i < pathA.length - 1; i++) {
        if (nd instanceof Map) {
          Map<String, Object> row = (Map<String, Object>) nd;
          nd = row.get(pathA[i]);

          if (!(nd instanceof Map) && !(nd instanceof List)) {
            nd = new IndexMap<String, Object>();
            row.put(pathA[i], nd);
          }
        } else if (nd instanceof List) {
          List<Object> lst = (List<Object>) nd;
          int no = Integer.valueOf(pathA[i]);

          for (int k = lst.size(); k <= no; k++) {
            lst.add(null);
          }

          nd = lst.get(no);
          if (!(nd instanceof Map) && !(nd instanceof List)) {
            nd = new IndexMap<String, Object>();
            lst.set(no, nd);
          }
        } else { // 不存在互联
          return this;
        }
      }

      if (i == pathA.length - 1) {
      	val = val instanceof AJson ? ((AJson)val).value.val : val;
        if (nd instanceof Map) {
          ((Map<String, Object>) nd).put(pathA[i], val);
        } else if (nd instanceof List) {
          List<Object> lst = (List<Object>) nd;
          int no = Integer.valueOf(pathA[i]);
          for (int k = lst.size(); k <= no; k++) {
            lst.add(null);
          }
          lst.set(no, val);
        }

        this.value.sync = false;
      }
    }

    return this;
  }

  /**
   * 利用路径格式访问带有互联关系的对象内容 <br>
   * 路径的首字符为分隔符，如: <br>
   * /json/info/detail, 表示读取 json.info.detail 属性 <br>
   * $data$info$list$0, 表示读取 data.info.list[0] 属性 <br>
   * @param path 路径
   * @return 数据值
   */
  @SuppressWarnings("unchecked")
  public Object get(String path) {
    Object nd = this.value.val;
    if (null != path && path.length() > 1) {
      String split = path.substring(0, 1);
      String[] pathA = StringUtil.split(path.substring(1), split);

      for (int i = 0; i < pathA.length; i++) {
        if (nd instanceof Map) {
          Map<String, Object> row = (Map<String, Object>) nd;
          nd = row.get(pathA[i]);
        } else if (nd instanceof List) {
          List<Object> lst = (List<Object>) nd;
          int no = Integer.valueOf(pathA[i]);
          nd = lst.get(no);
        } else {
          return null;
        }
      }
    }

    return nd;
  }

  /**
   * 读取行注释
   * @param sour JSON 源串
   * @param pos 位置
   * @return 位置
   */
  private int readLineComment(String sour, int pos) {
    for (int i = pos; i < sour.length(); i++) {
      char ch = sour.charAt(i);
      if ('\n' == ch) {
        tsync.set(false);
        return i + 1;
      }
    }

    tsync.set(false); // 注释直到结尾
    return sour.length();
  }

  /**
   * 读取块注释
   * @param sour JSON 源串
   * @param pos 位置
   * @return 位置
   */
  private int readBlockComment(String sour, int pos) {
    char ch1 = 0;

    for (int i = pos; i < sour.length(); i++) {
      char ch2 = sour.charAt(i);
      if ('*' == ch1 && '/' == ch2) {
        tsync.set(false);
        return i + 1;
      }
      ch1 = ch2;
    }

    return pos;
  }

  /**
   * 读取空格
   * @param sour JSON 源串
   * @param pos 位置
   * @return 位置
   */
  private int readSpace(String sour, int pos) {
    String[] def = new String[] { spaceA };

    for (int i = pos; i < sour.length(); i++) {
      char ch = sour.charAt(i);
      if (!isHit(ch, def)) {
        if ('/' == ch && i + 1 < sour.length()) {
          ch = sour.charAt(i + 1);
          if ('/' == ch) { // 略过注释
            i = readLineComment(sour, i + 2) - 1;
            continue;
          } else if ('*' == ch) { // 略过注释
            i = readBlockComment(sour, i + 2) - 1;
            continue;
          }
        }
        return i;
      }
    }
    return sour.length();
  }

  /**
   * 读取语法比较简单的字符串值
   * @param sour 将读取的源
   * @param pos 起始位置
   * @param prefix 前缀字符为 ' 或 \"
   * @return 值
   */
  private Object[] readString(String sour, int pos, char prefix) {
    Object[] ret = new Object[] { -1, null, pos, 0 };
    StringBuilder sb = new StringBuilder();

    for (int i = pos; i < sour.length(); i++) {
      char ch = sour.charAt(i);
      if (prefix == ch) {
        ret[FIELD_next] = i + 1;
        ret[FIELD_value] = sb.toString();
        ret[FIELD_end] = i;
        break;
      } else if ('\\' == ch && i + 1 < sour.length()) { // 转义字符
        ch = sour.charAt(++i);
        int k = "btnfr".indexOf(ch);
        if (k >= 0) {
          ch = "\b\t\n\f\r".charAt(k);
        } else if ('u' == ch && i + 4 < sour.length()) {
          try {
            ch = (char) Integer.parseInt(sour.substring(i + 1, i + 5), 16);
            i += 4;
          } catch (NumberFormatException e) {
          }
        }
      }
      sb.append(ch);
    }

    return ret;
  }

  /**
   * 读取数字
   * @param sour 将读取的源
   * @param pos 起始位置
   * @return 值
   */
  @SuppressWarnings("deprecation")
  private Object[] readNumber(String sour, int pos) {
    String[] def = new String[] { numericA, numeric2A };
    Object[] ret = readScope(sour, pos, def, true);

    if (isOK(ret)) {
      try {
        String svalue = (String) ret[FIELD_value];
        boolean isFloat = svalue.indexOf('.') >= 0 || svalue.indexOf('e') >= 0 || svalue.indexOf('E') >= 0;
        if (isFloat) {
          double val = Double.valueOf(svalue);
          ret[FIELD_value] = val;
        } else {
          long val = Long.valueOf(svalue);
          int sval = (int) val;

          if (sval == val) {
            ret[FIELD_value] = sval;
          } else {
            ret[FIELD_value] = val;
          }
        }
      } catch (Exception e) {
        ret[FIELD_next] = -1;
      }
    }

    return ret;
  }

  /**
   * 检测语法配置的命中（支持 >=, <=）
   * @param ch 字符
   * @param scopeA 语法范围
   * @return 是否命中语法参考的索引值，未命中为 0
   */
  private int hitTest(char ch, String[] scopeA) {
    for (int j = 0; j < scopeA.length; j++) {
      String scope = scopeA[j];
      char type = scope.charAt(0);
      if ('\u0000' == type) {
        int i = scope.indexOf(ch, 1);
        return i >= 1 ? i : 0;
      } else { // 成对的字符区间
        int i = 1;
        for (; i < scope.length() && ch >= scope.charAt(i); i += 2) {
          if (ch <= scope.charAt(i + 1)) {
            return i;
          }
        }
      }
    }

    return 0;
  }

  /**
   * 检测起语法配置的命中（支持 >=, <=）
   * @param ch 字符
   * @param scopeA 语法范围
   * @return 命中标记
   */
  private boolean isHit(char ch, String[] scopeA) {
    return hitTest(ch, scopeA) > 0;
  }

  /**
   * 读取指定有范围特定的语法值，不规定第一个字符语法
   * @param sour 将读取的源
   * @param pos 起始位置
   * @param scopeA 语法范围
   * @param in 包含模式
   * @return 指定有范围特定的语法值
   */
  private Object[] readScope(String sour, int pos, String[] scopeA, boolean in) {
    Object[] ret = new Object[] { -1, null, pos, 0 };

    for (int i = pos; i < sour.length(); i++) {
      char ch = sour.charAt(i);
      boolean valid = isHit(ch, scopeA);
      if (!in) {
        valid = !valid;
      }

      if (!valid) {
        ret[FIELD_next] = i;
        ret[FIELD_value] = sour.substring(pos, i);
        ret[FIELD_end] = i;
        break;
      }
    }

    return ret;
  }

  /**
   * 结果是否有效
   * @param ret 返回结果
   * @return 是否有效
   */
  private boolean isOK(Object[] ret) {
    return (Integer) ret[FIELD_next] >= 0;
  }

  /**
   * 分析键名, 包含字母数字的字串
   * @param sour JSON 源串
   * @param pos 位置
   * @return 值
   */
  private Object[] readKey(String sour, int pos) {
    pos = readSpace(sour, pos);

    char ch = pos < sour.length() ? sour.charAt(pos) : '\0';
    Object[] ret = null;
    if ('"' == ch || '\'' == ch) {
      ret = readString(sour, pos + 1, ch);
    } else {
      String[] def = new String[] { AlphanumericA };
      ret = readScope(sour, pos, def, true);
    }

    if (isOK(ret)) {
      ret[FIELD_next] = readSpace(sour, (Integer) ret[FIELD_next]);
    }

    return ret;
  }

  /**
   * 分析关键词
   * @param sour JSON 源串
   * @param pos 位置
   * @return 值
   */
  private Object[] readKeyWord(String sour, int pos) {
    pos = readSpace(sour, pos);

    // 关键词只含字母
    String[] def = new String[] { AlphaA };
    Object[] ret = readScope(sour, pos, def, true);

    // 对合规性验证
    if (!isOK(ret) || StringUtil.isEmpty((String) ret[FIELD_value])) {
      ret[FIELD_next] = -1;
    } else {
      ret[FIELD_next] = readSpace(sour, (Integer) ret[FIELD_next]);
    }

    return ret;
  }

  /**
   * 分析值内容
   * @param sour JSON 源串
   * @param pos 位置
   * @return 值
   */
  private Object[] readValue(String sour, int pos) {
    pos = readSpace(sour, pos);

    char ch = pos < sour.length() ? sour.charAt(pos) : '\0';
    Object[] ret = null;
    if ('{' == ch) {
      ret = readMapValue(sour, pos + 1);
    } else if ('[' == ch) {
      ret = readListValue(sour, pos + 1);
    } else if ('"' == ch || '\'' == ch) {
      ret = readString(sour, pos + 1, ch);
    } else {
      // 读取数字
      ret = readNumber(sour, pos);
      if (!isOK(ret)) {
        ret = readKeyWord(sour, pos);
        if (isOK(ret)) {
          String key = (String) ret[FIELD_value];
          switch (key.toLowerCase()) {
            case "null":
              ret[FIELD_value] = null;
              break;
            case "true":
              ret[FIELD_value] = true;
              break;
            case "false":
              ret[FIELD_value] = false;
              break;
          }
        }
      }
    }

    if (isOK(ret)) {
      ret[FIELD_next] = readSpace(sour, (Integer) ret[FIELD_next]);
    }

    return ret;
  }

  /**
   * 映射值，包含{}的值
   * @param sour JSON 源串
   * @param pos 位置
   * @return 值
   */
  @SuppressWarnings("unchecked")
  private Object[] readMapValue(String sour, int pos) {
    Object[] ret = new Object[] { -1, null, pos - 1, 0 };

    // 解析结果的数据表
    Map<String, Object> row = new IndexMap<String, Object>();
    while (pos < sour.length()) {
      Object[] ret0 = readKey(sour, pos);
      String key = (String) ret0[FIELD_value];

      if (!isOK(ret0)) {
        break;
      }

      char ch = (Integer) ret0[FIELD_next] < sour.length() ? sour.charAt((Integer) ret0[FIELD_next]) : '\0';
      if (':' == ch) {
        ret0 = readValue(sour, (Integer) ret0[FIELD_next] + 1);
        if (!isOK(ret0)) {
          break;
        }

        row.put(key, ret0[FIELD_value]);
      } else if ('}' == ch && (row.size() > 0 || !StringUtil.isEmpty(key))) {
        ret0[FIELD_next] = -1;
        break;
      }

      pos = (Integer) ret0[FIELD_next];
      char ch0 = pos < sour.length() ? sour.charAt(pos) : '\0';
      if (',' == ch0) {
        pos++;
      } else {
        if ('}' == ch0) {
          pos++;
          ret[FIELD_next] = pos;
          ret[FIELD_value] = row;
        }
        break;
      }
    }

    if (isOK(ret)) {
      ret[FIELD_end] = readSpace(sour, pos);
    }

    return ret;
  }

  /**
   * 列表值，包含[]的值
   * @param sour JSON 源串
   * @param pos 位置
   * @return 值
   */
  private Object[] readListValue(String sour, int pos) {
    Object[] ret = new Object[] { -1, null, pos - 1, 0 };

    // 解析结果的列表
    List<Object> lst = new ArrayList<Object>();
    while (pos < sour.length()) {
      Object[] ret0 = readValue(sour, pos);

      // 对格式是否正确的验证
      if (!isOK(ret0)) {
        // 处理空表的情况
        pos = readSpace(sour, pos);
        if (pos < sour.length() && ']' == sour.charAt(pos)) {
          pos++;

          ret[FIELD_next] = pos;
          ret[FIELD_value] = lst;
        }
        break;
      }

      // 加入列表中
      lst.add(ret0[FIELD_value]);
      pos = (Integer) ret0[FIELD_next];
      char ch0 = pos < sour.length() ? sour.charAt(pos) : '\0';
      if (',' == ch0) {
        pos++;
      } else {
        if (']' == ch0) {
          pos++;

          ret[FIELD_next] = pos;
          ret[FIELD_value] = lst;
        }
        break;
      }
    }

    if (isOK(ret)) {
      pos = readSpace(sour, pos);
      ret[FIELD_end] = pos;
    }

    return ret;
  }
}
