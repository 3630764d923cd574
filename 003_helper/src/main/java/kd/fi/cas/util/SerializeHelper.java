/*
 * Rebuilds a DynamicObject from a fastjson string: a JSON object is copied key by key into a new
 * entity object, recursing into nested objects and arrays of objects, while a bare primary key
 * loads the stored record from cache.
 */
package kd.fi.cas.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SerializeHelper {

    private SerializeHelper() {
    }

    /**
     * 将序列化的数据包还原为指定实体的对象。
     * 序列化串为 JSON 对象时按其属性还原（引用的基础资料、分录一并还原）；仅为主键时按主键读取该实体的数据。
     */
    public static DynamicObject deserializeDynamicObj(String entityName, String serialized) {
        // Blank text and the literal null give null before any parsing.
        if (StringUtils.isEmpty(serialized) || "null".equals(serialized.trim())) {
            return null;
        }
        Object parsed = JSON.parse(serialized);
        if (parsed instanceof JSONObject) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entityName);
            fill(obj, (JSONObject) parsed);
            return obj;
        }
        if (parsed == null) {
            return null;
        }
        // fastjson yields Integer for small whole numbers; widening to Long lets a key such as 123
        // load as id 123L.
        Object pk = parsed instanceof Integer ? Long.valueOf(((Integer) parsed).longValue()) : parsed;
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entityName);
    }

    private static void fill(DynamicObject obj, JSONObject json) {
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof JSONObject) {
                // A nested object becomes a new object whose type is named after its key, filled
                // the same way.
                DynamicObject ref = new DynamicObject(new DynamicObjectType(key));
                fill(ref, (JSONObject) value);
                obj.set(key, ref);
            } else if (value instanceof JSONArray && !((JSONArray) value).stream().allMatch(JSONObject.class::isInstance)) {
                obj.set(key, value);
            } else if (value instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object item : (JSONArray) value) {
                    if (item instanceof JSONObject) {
                        fill(rows.addNew(), (JSONObject) item);
                    }
                }
            } else if (value instanceof Integer) {
                // Integer values are widened to Long, the same as the primary key above.
                obj.set(key, Long.valueOf(((Integer) value).longValue()));
            } else {
                obj.set(key, value);
            }
        }
    }
}
