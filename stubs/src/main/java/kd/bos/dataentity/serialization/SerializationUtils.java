package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.DataFiles;

/**
 * Stand-in for the Cosmic platform's serialization helper: JSON through fastjson (objects of the store as their
 * values), and Java serialization to Base64.
 */
public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(plain(obj),
                SerializerFeature.IgnoreErrorGetter);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<?> cls) {
        if (json == null) {
            return null;
        }
        return (T) JSON.parseObject(json, cls);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> cls) {
        if (json == null) {
            return new ArrayList<>();
        }
        return JSON.parseArray(json, cls);
    }

    public static String serializeToBase64(Object obj) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String text) {
        try (ObjectInputStream in = new ObjectInputStream(
                new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Objects of the store as plain maps and lists, so that fastjson does not walk their types. */
    private static Object plain(Object v) {
        if (v instanceof DynamicObject || v instanceof DynamicObjectCollection) {
            return DataFiles.toJson(v, true);
        }
        if (v instanceof DynamicObject[]) {
            List<Object> list = new ArrayList<>();
            for (DynamicObject o : (DynamicObject[]) v) {
                list.add(plain(o));
            }
            return list;
        }
        if (v instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                map.put(e.getKey(), plain(e.getValue()));
            }
            return map;
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                list.add(plain(o));
            }
            return list;
        }
        return v;
    }
}
