/*
 * Holds JSON-like data as nested insertion-ordered maps and writes it to database tables row by
 * row. Parsed JSON objects and arrays become nested LinkedHashMaps, with array elements under
 * index keys "0", "1" and so on, and dot-separated paths read and write inside them. A snapshot of
 * the last loaded or saved data is kept inside the same map under sysmark.original. Comparing its
 * JSON text with the current data, minus system info, gives the New, NotModify or Modified state.
 * load reads one row through SQLMap using the "this" entry of a config bean, which gives the
 * table, the column prefix and the column definitions, and it can recursively fill list columns
 * with child rows. save turns the state into an INSERT or into an UPDATE keyed on the snapshot's
 * key values, and it saves list children first.
 */
package io.gitee.thant.utils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.gitee.thant.sqlgear.SQLRunner;
import io.gitee.thant.utils.map.SQLMap;

import java.io.Serializable;
import java.sql.Clob;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JsonBean implements Map<String,Object>,Serializable{
    private static final long serialVersionUID = -1910823720740L;
    /**
     * Top-level key whose nested map holds system info; the shown code places only the snapshot
     * under "original" there. It is stripped from data strings and is skipped when saving.
     */
    public static final String sysmark="<*sys*>";
    //用于使原始数据与当前数据不同的标记键
    private static final String ignore="<*ignore*>";
    /**
     * New means no snapshot exists; NotModify and Modified come from comparing the snapshot's JSON
     * text with toDataString().
     */
    public static enum dataState{New,NotModify,Modified};
    /**
     * Each bean owns its own mapper, configured by init() in every constructor.
     */
    private ObjectMapper _om=new ObjectMapper();
    //实际存储的数据
    private Map<String,Object> _map=new LinkedHashMap<String,Object>();
    /**
     * Relaxed parsing: comments, unquoted field names and raw control characters inside strings
     * are accepted.
     */
    private void init(){
        _om.configure(JsonParser.Feature.ALLOW_COMMENTS,true);
        _om.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE,true);
        _om.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES,true);
        _om.configure(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS.mappedFeature(),true);
    }
    public JsonBean(){
        init();
    }
    /**
     * Blank input gives an empty bean; malformed JSON is rethrown wrapped in a RuntimeException.
     */
    public JsonBean(String s){
        init();
        if(StringUtil.isEmpty(s)){return;}
        try{
            String s1=s.replaceAll("/\\*[^\\*/]+\\*/","");
            if(!StringUtil.isEmpty(s1)){setNode(_om.readTree(s1));}
            return;
        }catch(Exception e){throw new RuntimeException(e);}
    }
    /**
     * The given map is used directly and is not copied, so writes through this bean change the
     * caller's map; getBean relies on this to return views of sub-maps.
     */
    public JsonBean(Map<String,Object> map){init();_map=map;}
    /**
     * Array elements are stored unconverted under the keys "0", "1", and so on.
     */
    public <T> JsonBean(T[] lst){init();toMap(lst,_map);}
    private JsonBean setNode(JsonNode node){
        //动态解析
        _map.clear();
        // Clearing first means the parsed tree replaces existing data instead of merging with it.
        toMap(node,_map);
        return this;
    }
    public String toString(){
        // Serializes the whole map, system info included; a failure is logged and yields null.
        try{return _om.writeValueAsString(_map);}
        catch(Exception e){LogHelper.error(e);return null;}
    }
    public JsonBean clone(){
        // Deep copy by a round-trip through JSON text, so the copy's nested maps are freshly built
        // by toMap.
        return new JsonBean(toString());
    }
    /**
     * Removes sysmark at every level of nesting, which matters because each loaded child row
     * carries its own snapshot. The key is removed before the loop, so the system subtree itself
     * is not walked.
     */
    private static void clearSysInfo(Map<String,Object> map){
        map.remove(sysmark);
        for(Iterator<Map.Entry<String,Object>> it=map.entrySet().iterator();it.hasNext();){
            Object val=it.next().getValue();
            if(val instanceof Map){clearSysInfo((Map)val);}
        }
    }
    //获取不含系统信息的数据字符串
    public String toDataString(){
        // Works on a clone so the live snapshots stay in place.
        JsonBean newone=clone();
        clearSysInfo(newone._map);
        try{return _om.writeValueAsString(newone);}
        catch(Exception e){LogHelper.error(e);return null;}
    }
    /**
     * Scalars become plain Java values; other value nodes, such as big numbers or binary, stay
     * JsonNode, which is why the typed getters also check for JsonNode.
     */
    private static Object toValue(JsonNode val){
        if(val.isTextual()){return val.asText();}
        if(val.isInt()){return val.asInt();}
        if(val.isLong()){return val.asLong();}
        if(val.isFloat()||val.isDouble()){return val.asDouble();}
        if(val.isBoolean()){return val.asBoolean();}
        if(val.isNull()){return null;}
        return val;
    }
    /**
     * A non-container root adds nothing. Example: [10,{"a":1}] fills map with "0"->10 and
     * "1"->{"a"->1}.
     */
    public static Map<String,Object> toMap(JsonNode node,Map<String,Object> map){
        if(node.isObject()){
            for(Iterator<Map.Entry<String,JsonNode>> it=node.fields();it.hasNext();){
                Map.Entry<String,JsonNode> entry=it.next();
                Object val;
                if(entry.getValue().isValueNode()){
                    val=toValue(entry.getValue());
                }else{
                    Map<String,Object> cmap=new LinkedHashMap<String,Object>();
                    val=toMap(entry.getValue(),cmap);
                }
                map.put(entry.getKey(),val);
            }
        }else if(node.isArray()){
            int no=0;
            for(Iterator<JsonNode> it=node.iterator();it.hasNext();){
                JsonNode ele=it.next();
                Object val;
                if(ele.isValueNode()){
                    val=toValue(ele);
                }else{
                    Map<String,Object> cmap=new LinkedHashMap<String,Object>();
                    val=toMap(ele,cmap);
                }
                map.put(String.valueOf(no++),val);
            }
        }
        return map;
    }
    public static <T> Map<String,Object> toMap(T[] node,Map<String,Object> map){
        for(int i=0;i<node.length;i++){map.put(String.valueOf(i),node[i]);}
        return map;
    }
    /**
     * An empty path returns the root map itself, and each segment loses one trailing "]" before
     * lookup. If a non-map is reached before all segments are used, the result is null; with
     * {"a":{"b":3}}, "a.b" gives 3 and "a.b.c" gives null.
     */
    public Object getPath(String path){
        Object nd=_map;
        if(!StringUtil.isEmpty(path)){
            String[] pathA=StringUtil.split(path,".");
            int i=0;
            for(;nd instanceof Map&&i<pathA.length;i++){
                if(pathA[i].endsWith("]")){pathA[i]=pathA[i].substring(0,pathA[i].length()-1);}
                @SuppressWarnings("unchecked")
                Map<String,Object> map=(Map<String,Object>)nd;
                nd=map.get(pathA[i]);
            }
            if(i<pathA.length){nd=null;}
        }
        return nd;
    }
    //获取末端的父Map和键名
    private Map<String,Object> getParentMap(String path,StringBuilder last){
        // Walks every segment but the last, which is returned in last unchanged, with no "]"
        // stripped. Returns null, leaving last untouched, when an intermediate step is missing or
        // is not a map; a one-segment path yields the root map.
        Object nd=_map;
        String[] pathA=StringUtil.split(path,".");
        for(int i=0;i<pathA.length-1;i++){
            if(pathA[i].endsWith("]")){pathA[i]=pathA[i].substring(0,pathA[i].length()-1);}
            @SuppressWarnings("unchecked")
            Map<String,Object> map=(Map<String,Object>)nd;
            nd=map.get(pathA[i]);
            if(null==nd||!(nd instanceof Map)){return null;}
        }
        last.setLength(0);
        last.append(pathA[pathA.length-1]);
        @SuppressWarnings("unchecked")
        Map<String,Object> map=(Map<String,Object>)nd;
        return map;
    }
    /**
     * Counts top-level entries, including the sysmark entry once a snapshot has been set.
     */
    public int size(){return _map.size();}
    /**
     * Returns a bean sharing the sub-map, so changes made through it show up in this bean; null
     * when the path does not lead to a map.
     */
    public JsonBean getBean(String path){
        Object nd=getPath(path);
        if(nd instanceof Map){
            @SuppressWarnings("unchecked")
            Map<String,Object> lmap=(Map<String,Object>)nd;
            return new JsonBean(lmap);
        }
        return null;
    }
    /**
     * Iterates the live entries of the sub-map, system entries included; null if the path does not
     * lead to a map.
     */
    public Iterator<Map.Entry<String,Object>> getIterator(String path){
        Object nd=getPath(path);
        if(nd instanceof Map){
            @SuppressWarnings("unchecked")
            Map<String,Object> lmap=(Map<String,Object>)nd;
            return lmap.entrySet().iterator();
        }
        return null;
    }
    /**
     * Longs are narrowed with intValue, so 4294967297L gives 1. Anything else is parsed from its
     * toString(): "42" gives 42, while a Double 3.0 ("3.0") or a missing value, whose toString
     * throws, gives defaultvalue.
     */
    public int getInt(String path,int defaultvalue){
        Object nd=getPath(path);
        if(nd instanceof JsonNode){
            JsonNode node=(JsonNode)nd;
            if(node.isInt()){return node.asInt();}
        }else{
            if(nd instanceof Integer){return (Integer)nd;}
            if(nd instanceof Long){return ((Long)nd).intValue();}
        }
        try{return Integer.valueOf(nd.toString());}
        catch(Exception e){}
        return defaultvalue;
    }
    /**
     * Same scheme as getInt but with Long parsing; Integer values widen without loss.
     */
    public long getLong(String path,long defaultvalue){
        Object nd=getPath(path);
        if(nd instanceof JsonNode){
            JsonNode node=(JsonNode)nd;
            if(node.isLong()){return node.asLong();}
        }else{
            if(nd instanceof Integer){return ((Integer)nd);}
            if(nd instanceof Long){return ((Long)nd);}
        }
        try{return Long.valueOf(nd.toString());}
        catch(Exception e){}
        return defaultvalue;
    }
    /**
     * Numeric boxes are widened and other values are parsed, so the String "2.5" gives 2.5, while
     * unparsable or missing values give defaultvalue.
     */
    public double getDouble(String path,double defaultvalue){
        Object nd=getPath(path);
        if(nd instanceof JsonNode){
            JsonNode node=(JsonNode)nd;
            if(node.isNumber()){return node.asDouble();}
        }else{
            if(nd instanceof Double){return (Double)nd;}
            if(nd instanceof Float){return ((Float)nd);}
            if(nd instanceof Integer){return ((Integer)nd);}
            if(nd instanceof Long){return ((Long)nd);}
        }
        try{return Double.valueOf(nd.toString());}
        catch(Exception e){}
        return defaultvalue;
    }
    /**
     * Only real booleans count: there is no parsing, so the String "true" returns defaultvalue.
     */
    public boolean getBoolean(String path,boolean defaultvalue){
        Object nd=getPath(path);
        if(nd instanceof JsonNode){
            JsonNode node=(JsonNode)nd;
            if(node.isBoolean()){return node.asBoolean();}
        }else{
            if(nd instanceof Boolean){return (Boolean)nd;}
        }
        return defaultvalue;
    }
    /**
     * A nested map comes back as Map.toString() output such as {a=1}, not as JSON; null or a JSON
     * null gives defaultvalue.
     */
    public String getString(String path,String defaultvalue){
        Object nd=getPath(path);
        if(nd instanceof JsonNode){
            JsonNode node=(JsonNode)nd;
            return node.isValueNode()&&!node.isNull()?node.asText():defaultvalue;
        }
        return null==nd?defaultvalue:String.valueOf(nd);
    }
    //清除路径并返回自身
    public JsonBean removePath(String path){
        // Does nothing when the parent does not exist; only the entry for the last segment is
        // removed.
        StringBuilder sb=new StringBuilder();
        Map<String,Object> map=getParentMap(path,sb);
        if(map!=null){map.remove(sb.toString());}
        return this;
    }
    //修改路径的值并返回自身
    public JsonBean setPath(String path,Object val){
        // Missing intermediate maps are created as LinkedHashMaps, so "a.b.c" on an empty bean
        // gives {"a":{"b":{"c":val}}}. If an existing intermediate value is not a map, the loop
        // stops early and nothing is written, with no error.
        Object nd=_map;
        String[] pathA=StringUtil.split(path,".");
        int i=0;
        for(;nd instanceof Map&&i<pathA.length-1;i++){
            if(pathA[i].endsWith("]")){pathA[i]=pathA[i].substring(0,pathA[i].length()-1);}
            @SuppressWarnings("unchecked")
            Map<String,Object> map=(Map<String,Object>)nd;
            nd=map.get(pathA[i]);
            if(null==nd){
                nd=new LinkedHashMap<String,Object>();
                map.put(pathA[i],nd);
            }
        }
        // Reached only when every intermediate step was a map.
        if(i==pathA.length-1&&nd instanceof Map){
            @SuppressWarnings("unchecked")
            Map<String,Object> map=(Map<String,Object>)nd;
            // A JsonBean is stored as its own backing map, shared rather than copied, so later
            // changes to that bean show up here; loadChild depends on this.
            if(val instanceof JsonBean){
                map.put(pathA[pathA.length-1],((JsonBean)val)._map);
            }else{
                map.put(pathA[pathA.length-1],val);
            }
        }
        return this;
    }
    public boolean isEmpty(){return _map.isEmpty();}
    /**
     * Unlike get(), the key is treated as a dotted path, so containsKey("a.b") checks a nested
     * entry, and a top-level key containing "." is split into segments.
     */
    public boolean containsKey(Object key){
        if(!(key instanceof String)){return false;}
        String path=(String)key;
        StringBuilder sb=new StringBuilder();
        Map<String,Object> map=getParentMap(path,sb);
        if(map!=null){return map.containsKey(sb.toString());}
        return false;
    }
    public boolean containsValue(Object value){return _map.containsValue(value);}
    /**
     * Top-level lookup only; keys are not split as paths.
     */
    public Object get(Object key){return _map.get(key);}
    /**
     * A JsonBean value is unwrapped to its backing map; putAll does not unwrap.
     */
    public Object put(String key,Object value){
        return _map.put(key,value instanceof JsonBean?((JsonBean)value)._map:value);
    }
    public Object remove(Object key){return _map.remove(key);}
    public void putAll(Map<? extends String,? extends Object> m){_map.putAll(m);}
    public void clear(){_map.clear();}
    /**
     * This and the next two views are live views of the backing map and include the sysmark entry
     * when it is present.
     */
    public Set<String> keySet(){return _map.keySet();}
    public Collection<Object> values(){return _map.values();}
    public Set<Map.Entry<String,Object>> entrySet(){return _map.entrySet();}
    /**
     * Saves with the configuration under cfg.this; others holds extra where-triples appended for
     * an UPDATE.
     */
    public boolean save(SQLRunner dao,JsonBean cfg,List<Object> others){
        return save(dao,cfg,"this",others);
    }
    /**
     * Both sides are compared as JSON text, so the same data in a different key order counts as
     * Modified. The snapshot is stored without system info, and toDataString strips it from the
     * current data too.
     */
    public dataState getDataState(){
        Object original=getOriginal();
        if(null==original){return dataState.New;}
        String orgs=new JsonBean((Map<String,Object>)original).toString();
        String nows=toDataString();
        return orgs.equals(nows)?dataState.NotModify:dataState.Modified;
    }
    /**
     * Each state is forced through the snapshot alone; the data itself is not touched.
     */
    public void setDataState(dataState newstate){
        switch(newstate){
            // Stores null under sysmark.original, so getOriginal returns null while the sysmark
            // entry remains in the map.
            case New:setOriginal(null);break;
            case NotModify:setOriginal(new JsonBean(toDataString()));break;
            default:{
                // The snapshot equals the current data plus a random value under the ignore key,
                // so the texts differ while the key values for the UPDATE's WHERE still equal the
                // current ones.
                JsonBean ori=new JsonBean(toDataString());
                ori.put(ignore,StringUtil.getUUID());//使原始数据与当前数据不一致
                setOriginal(ori);
                break;
            }
        }
    }
    /**
     * name selects the configuration entry in cfg: "this" for the root, or the list column's name
     * for its children. Returns true without any SQL when nothing changed, and false when the
     * config lacks table or props or a write does not affect exactly one row.
     */
    private boolean save(SQLRunner dao,JsonBean cfg,String name,List<Object> addwheres){
        dataState dsts=getDataState();
        if(dataState.NotModify==dsts){return true;}
        JsonBean config=cfg.getBean(name);
        if(null==config){return false;}
        String table=config.getString("table",null);
        if(null==table){return false;}
        String prefix=config.getString("object","");
        // Every written column name gets the object prefix, so object "user" and column name give
        // user_name.
        if(!StringUtil.isEmpty(prefix)){prefix=prefix+"_";}
        JsonBean propsmap=config.getBean("props");
        if(null==propsmap){return false;}
        List<Object> wheres=new ArrayList<Object>();
        Map<String,Object> values=new HashMap<String,Object>();
        // Walks the top-level entries of this bean. Columns absent from props are written too,
        // treated as neither key nor nosave.
        for(Iterator<Map.Entry<String,Object>> it=getIterator("");it.hasNext();){
            Map.Entry<String,Object> item=it.next();
            String col=item.getKey();
            // System info and the marker key are never written as columns.
            if(sysmark.equals(col)||ignore.equals(col)){continue;}
            Object val=item.getValue();
            JsonBean def=propsmap.getBean(col);
            String coltype="java.lang.String";
            boolean nosave=false;
            boolean iskey=false;
            if(def!=null){
                iskey=def.getBoolean("key",false);
                nosave=def.getBoolean("nosave",false);
                coltype=def.getString("type","java.lang.String");
            }
            // Each child of a list column is saved first with config cfg.<col>; one failure stops
            // this save before the parent's own row is written. A list column loaded without its
            // children holds text and has no children to save.
            if("list".equals(coltype)&&val instanceof Map){
                //如果是子表，递归存数据
                JsonBean lst=new JsonBean((Map<String,Object>)val);
                for(Iterator<Map.Entry<String,Object>> cit=lst.getIterator("");cit.hasNext();){
                    Map.Entry<String,Object> citem=cit.next();
                    JsonBean child=new JsonBean((Map<String,Object>)citem.getValue());
                    if(!child.save(dao,cfg,col,null)){return false;}
                }
            }
            // A list column is still written, as JSON text without system info, unless marked nosave.
            if(nosave){continue;}
            // Nested maps, whether json-typed columns or loaded children, are written as JSON text
            // without system info.
            if(val instanceof Map){val=new JsonBean((Map<String,Object>)val).toDataString();}
            // For an UPDATE, each key column is matched against its snapshot value, so a changed
            // key still finds the old row: id changed from 5 to 6 gives WHERE prefix_id = 5, while
            // the values set it to 6.
            if(iskey&&dataState.Modified==dsts){
                wheres.add(prefix+col);
                wheres.add("=");
                wheres.add(getPath(sysmark+".original."+col));
            }
            values.put(prefix+col,val);
        }
        // Caller-supplied triples are added after the key conditions; an INSERT does not use
        // wheres.
        if(addwheres!=null&&addwheres.size()>0){wheres.addAll(addwheres);}
        int row=0;
        // NotModify has already returned, so Modified data is updated and New data is inserted.
        if(dataState.Modified==dsts){
             row=new SQLMap()
                .UPDATE(table)
                .VALUESMAP(values)
                .WHERE(wheres.toArray())
                .update(dao);
        }else{
            row=new SQLMap()
                .INSERT(table)
                .VALUESMAP(values)
                .update(dao);
        }
        // Only exactly one affected row counts as success, and then the snapshot is reset so the
        // bean reads NotModify. On failure the snapshot and the state stay as they were.
        boolean ok=1==row;
        if(ok){setOriginal(new JsonBean(toDataString()));}
        return ok;
    }
    /**
     * Strips the column prefix, e.g. with "user_" the column user_name becomes name. Clob values
     * are read into strings; on a read error null is returned.
     */
    private Map<String,Object> initColValue(Map<String,Object> map,String prefix){
        // With an empty prefix every key passes startsWith, and substring(0) keeps it whole. The
        // input map is left unchanged; a new insertion-ordered map is returned.
        int len=prefix.length();
        Map<String,Object> newmap=new LinkedHashMap<String,Object>(map.size());
        for(Iterator<Map.Entry<String,Object>> it=map.entrySet().iterator();it.hasNext();){
            Map.Entry<String,Object> item=it.next();
            String key=item.getKey();
            Object val=item.getValue();
            if(val instanceof Clob){
                Clob cval=(Clob)val;
                // Clob positions start at 1, and the length is narrowed to int.
                try{val=cval.getSubString(1,(int)cval.length());}
                catch(Exception e){LogHelper.error(e);return null;}
            }
            newmap.put(key.startsWith(prefix)?key.substring(len):key,val);
        }
        return newmap;
    }
    /**
     * Works in place on dat and returns it; cols must already be unprefixed names. Strings and
     * Clobs are parsed into nested maps and null columns are skipped. Other types are logged and
     * left, and text that fails to parse is logged and kept as text; an empty string becomes an
     * empty map.
     */
    private Map<String,Object> col2Json(Map<String,Object> dat,String[] cols){
        for(int i=0;i<cols.length;i++){
            String col=cols[i];
            Object colval=dat.get(col);
            String sval=null;
            try{
                if(colval instanceof String){
                    sval=colval.toString();
                }else if(colval instanceof Clob){
                    Clob cval=(Clob)colval;sval=cval.getSubString(1,(int)cval.length());
                }else if(null==colval){
                    continue;
                }else{
                    LogHelper.error("无法转换json:"+StringUtil.stringify(colval,null));
                    continue;
                }
                JsonBean jb=new JsonBean(sval);
                dat.put(col,jb._map);
            }catch(Exception e){LogHelper.error(e);}
        }
        return dat;
    }
    //wheres为null时按key条件加载，否则作为where条件加载
    public boolean load(SQLRunner dao,JsonBean cfg,Object[] wheres,boolean loadchild){
        // This bean's data is replaced only at the end, so any false return leaves it untouched.
        JsonBean config=cfg.getBean("this");
        if(null==config){return false;}
        String table=config.getString("table",null);
        if(null==table){return false;}
        String prefix=config.getString("object","");
        if(!StringUtil.isEmpty(prefix)){prefix=prefix+"_";}
        JsonBean propsmap=config.getBean("props");
        if(null==propsmap){return false;}
        List<Object> wherelst=new ArrayList<Object>();
        List<String> jsoncols=new ArrayList<String>();
        for(Iterator<Map.Entry<String,Object>> it=propsmap.getIterator("");it.hasNext();){
            Map.Entry<String,Object> item=it.next();
            String col=item.getKey();
            JsonBean def=new JsonBean((Map<String,Object>)item.getValue());
            // Without explicit wheres, each key column is matched against this bean's current
            // top-level value, giving flat triples such as user_id, "=", 5.
            if(null==wheres){
                boolean iskey=def.getBoolean("key",false);
                if(iskey){
                    wherelst.add(prefix+col);
                    wherelst.add("=");
                    wherelst.add(get(col));
                }
            }
            String coltype=def.getString("type",null);
            if("json".equals(coltype)){
                jsoncols.add(col);
            }
        }
        if(null==wheres){wheres=wherelst.toArray();}
        SQLMap sm=new SQLMap();
        // A single row is read; no row returns false.
        Map<String,Object> ret=sm.FROM(table).WHERE(wheres).queryOne(dao);
        if(null==ret){return false;}
        ret=initColValue(ret,prefix);
        if(null==ret){return false;}
        ret=col2Json(ret,jsoncols.toArray(new String[0]));
        // Children are loaded into a temporary bean over the row, so a failure does not touch this
        // bean.
        if(loadchild){
            JsonBean obj=new JsonBean(ret);
            if(!obj.loadChild(dao,cfg,"this")){return false;}
            ret=obj._map;
        }
        // The loaded row replaces the whole map, dropping any previous system info; the new
        // snapshot makes the bean NotModify.
        this._map=ret;
        setOriginal(new JsonBean(toDataString()));
        return true;
    }
    /**
     * Non-parent key columns; their values are joined with "_" to form each child's key, e.g. id 7
     * and seq 2 give "7_2".
     */
    private List<String> getChildBeanKeyList(JsonBean config){
        // Follows the order of props, so the joined key depends on that order.
        List<String> keys=new ArrayList<String>();
        for(Iterator<Map.Entry<String,Object>> it=config.getIterator("props");it.hasNext();){
            Map.Entry<String,Object> item=it.next();
            String col=item.getKey();
            JsonBean def=new JsonBean((Map<String,Object>)item.getValue());
            boolean iskey=def.getBoolean("key",false);
            boolean isparentkey=def.getBoolean("parentkey",false);
            if(iskey&&!isparentkey){keys.add(col);}
        }
        return keys;
    }
    /**
     * Names of the props columns typed json, in props order.
     */
    private List<String> getJsonColList(JsonBean config){
        List<String> cols=new ArrayList<String>();
        for(Iterator<Map.Entry<String,Object>> it=config.getIterator("props");it.hasNext();){
            Map.Entry<String,Object> item=it.next();
            String col=item.getKey();
            JsonBean def=new JsonBean((Map<String,Object>)item.getValue());
            String coltype=def.getString("type",null);
            if("json".equals(coltype)){
                cols.add(col);
            }
        }
        return cols;
    }
    /**
     * For each props column typed list, queries the child table named by cfg.<col> and stores each
     * row under this.<col>.<joined key>, recursing depth-first into each child's own list columns.
     * Returns false if a child config or table is missing, if a Clob cannot be read, or if a
     * nested load returns false.
     */
    private boolean loadChild(SQLRunner dao,JsonBean cfg,String name){
        JsonBean config=cfg.getBean(name);
        if(null==config){return false;}
        
        SQLMap sm=new SQLMap();
        List<Object> wheres=new ArrayList<Object>();
        for(Iterator<Map.Entry<String,Object>> it=config.getIterator("props");it.hasNext();){
            Map.Entry<String,Object> item=it.next();
            String col=item.getKey();
            JsonBean def=new JsonBean((Map<String,Object>)item.getValue());
            String coltype=def.getString("type",null);
            JsonBean querywheres=def.getBean("query");
            if(!"list".equals(coltype)){continue;}
            
            JsonBean childconfig=cfg.getBean(col);
            if(null==childconfig){return false;}
            String childtable=childconfig.getString("table",null);
            if(StringUtil.isEmpty(childtable)){return false;}
            String childpfx=childconfig.getString("object","");
            if(!StringUtil.isEmpty(childpfx)){childpfx=childpfx+"_";}
            String childorder=def.getString("order",null);
            // The order column gets the child prefix only when there is one.
            if(!StringUtil.isEmpty(childorder)&&!StringUtil.isEmpty(childpfx)){childorder=childpfx+childorder;}
            wheres.clear();
            // Each query entry maps a child column to a top-level field of this bean:
            // {"owner":"id"} with prefix addr_ gives addr_owner = get("id").
            for(Map.Entry<String,Object> querycol:querywheres.entrySet()){
                wheres.add(childpfx+querycol.getKey());
                wheres.add("=");
                wheres.add(get(querycol.getValue()));
            }
            List<Map<String,Object>> retlst=sm.FROM(childtable).WHERE(wheres.toArray()).ORDERBY(childorder).query(dao);
            if(null!=retlst){
                StringBuilder sb=new StringBuilder();
                List<String> keys=getChildBeanKeyList(childconfig);
                List<String> jsons=getJsonColList(childconfig);
                remove(col);//列中保存的文本由加载的子项替代
                // With an empty result the column, already removed, stays absent.
                for(Map<String,Object> citem:retlst){
                    //对于需要转json的字段需要先转化
                    Map<String,Object> cmap=initColValue(citem,childpfx);
                    if(null==cmap){return false;}
                    JsonBean cd=new JsonBean(col2Json(cmap,jsons.toArray(new String[0])));
                    if(!cd.loadChild(dao,cfg,col)){return false;}//直接深度优先遍历
                    sb.setLength(0);
                    // Joins the non-parent key values with "_", so a child row whose key columns
                    // are id 7 and seq 2 lands at col.7_2.
                    for(String key:keys){sb.append(sb.length()>0?"_":"").append(cd.get(key).toString());}
                    setPath(col+"."+sb.toString(),cd);
                    // Because setPath stored cd's own map, this snapshot lands inside the stored
                    // child, so each child reads NotModify after loading.
                    cd.setOriginal(new JsonBean(cd.toDataString()));
                }
            }
        }
        return true;
    }
    /**
     * The snapshot lives inside the data map at <*sys*>.original.
     */
    public Map<String,Object> getOriginal(){return (Map<String,Object>)getPath(sysmark+".original");}
    /**
     * A JsonBean argument is unwrapped by setPath; null stores a null snapshot.
     */
    public void setOriginal(Map<String,Object> original){setPath(sysmark+".original",original);}
}
