package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * Part of the host stand-in: turns a JSON data file into stored objects, and stored objects back into JSON.
 * A data file is an object: entity name -> array of objects. In an object, {"_entity": name, "id": n} refers to a
 * stored object, an array of objects is an entry, "yyyy-MM-dd" text is a date.
 */
public final class DataFiles {

    private static final String DATE = "\\d{4}-\\d{2}-\\d{2}";

    private DataFiles() {
    }

    /** Stores every object of the file; returns entity name -> ids, in file order. */
    public static Map<String, List<Object>> load(String json) {
        Map<String, List<Object>> ids = new LinkedHashMap<>();
        JSONObject data = JSON.parseObject(json, com.alibaba.fastjson.parser.Feature.OrderedField);
        for (String entityName : data.keySet()) {
            List<Object> pks = new ArrayList<>();
            for (Object o : data.getJSONArray(entityName)) {
                DynamicObject obj = toObject(EntityMetadataCache.getDataEntityType(entityName), (JSONObject) o);
                MemoryStore.put(obj);
                pks.add(obj.getPkValue());
            }
            ids.put(entityName, pks);
        }
        return ids;
    }

    public static DynamicObject toObject(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            obj.set(e.getKey(), toValue(type, e.getKey(), e.getValue()));
        }
        return obj;
    }

    private static Object toValue(DynamicObjectType owner, String name, Object v) {
        if (v instanceof JSONObject) {
            JSONObject j = (JSONObject) v;
            String ref = j.getString("_entity");
            if (ref != null) {
                DynamicObject refObj = new DynamicObject(EntityMetadataCache.getDataEntityType(ref));
                refObj.set("id", toValue(owner, "id", j.get("id")));
                return refObj;
            }
            return toObject(owner.getEntryType(name), j);
        }
        if (v instanceof JSONArray) {
            DynamicObjectCollection rows = new DynamicObjectCollection(owner.getEntryType(name), null);
            for (Object row : (JSONArray) v) {
                rows.add(toObject(owner.getEntryType(name), (JSONObject) row));
            }
            return rows;
        }
        if ((v instanceof Integer || v instanceof Long) && "seq".equals(name)) {
            // an entry row's sequence number is an integer property on the platform
            return ((Number) v).intValue();
        }
        if (v instanceof Integer || v instanceof Long) {
            return ((Number) v).longValue();
        }
        if (v instanceof BigDecimal) {
            return v;
        }
        if (v instanceof String && ((String) v).matches(DATE + "( \\d{2}:\\d{2}:\\d{2})?")) {
            try {
                String s = (String) v;
                return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
            } catch (ParseException e) {
                return v;
            }
        }
        return v;
    }

    public static Object toJson(Object v, boolean top) {
        if (v instanceof DynamicObjectCollection) {
            JSONArray arr = new JSONArray();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                arr.add(toJson(row, true));
            }
            return arr;
        }
        if (v instanceof java.util.Collection && top) {
            // a returned list of objects: each printed in full
            JSONArray arr = new JSONArray();
            for (Object o : (java.util.Collection<?>) v) {
                arr.add(toJson(o, true));
            }
            return arr;
        }
        if (v instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) v;
            JSONObject j = new JSONObject(true);
            if (!top) {
                j.put("_entity", obj.getDataEntityType().getName());
                j.put("id", obj.getPkValue());
                return j;
            }
            for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
                j.put(e.getKey(), toJson(e.getValue(), false));
            }
            return j;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v;
    }

    public static String print(Object v) {
        return JSON.toJSONString(toJson(v, true), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat);
    }
}
