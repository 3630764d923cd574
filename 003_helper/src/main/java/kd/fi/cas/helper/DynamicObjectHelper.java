/*
 * Reads and writes DynamicObject fields by a field name matched without regard to case, with
 * helpers for primary keys, set-if-empty, wrapping ids as referenced objects, and truncating text
 * to its metadata length. Every accessor resolves the field name through propName first, so a
 * caller can pass a field name in different case.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 动态对象取值、赋值工具
 */
public class DynamicObjectHelper {

    /**
     * 基础资料字段的主键，字段为空时返回 0
     */
    public static Long getPk(DynamicObject obj, String prop) {
        // Returns 0, never null, for a null object or an empty field, so callers can compare
        // against 0L.
        if (obj == null) {
            return 0L;
        }
        Object value = obj.get(propName(obj, prop));
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // An empty string value also maps to 0.
        if (value == null || "".equals(value)) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Other values are parsed from their string form; a non-numeric value throws
        // NumberFormatException.
        return Long.valueOf(value.toString());
    }

    public static boolean isEmpty(DynamicObject obj, String prop) {
        // Empty follows CasHelper.isEmpty, so 0, blank and null all count.
        return obj == null || CasHelper.isEmpty(obj.get(propName(obj, prop)));
    }

    public static void setValue(DynamicObject obj, String prop, Object value) {
        obj.set(propName(obj, prop), value);
    }

    /**
     * 字段为空（null、空白、0）时才赋值
     */
    public static void setValueIfAbsent(DynamicObject obj, String prop, Object value) {
        // Because 0 counts as empty, a field holding 0 is overwritten.
        if (isEmpty(obj, prop)) {
            setValue(obj, prop, value);
        }
    }

    /**
     * 按主键给基础资料字段赋值，value 可以是基础资料对象或其主键
     */
    public static void setValueId(DynamicObject obj, String prop, Object value) {
        String name = propName(obj, prop);
        // A null value or a ready object is set as is, without any lookup.
        if (value == null || value instanceof DynamicObject) {
            obj.set(name, value);
            return;
        }
        Object current = obj.get(name);
        String entityName = null;
        // The target entity is taken from the current value's type, or, when the field is null,
        // from the referenced entity in the BasedataProp metadata.
        if (current instanceof DynamicObject) {
            entityName = ((DynamicObject) current).getDataEntityType().getName();
        } else {
            IDataEntityProperty property = obj.getDataEntityType().getProperties().get(name);
            if (property instanceof BasedataProp) {
                entityName = ((BasedataProp) property).getBaseEntityId();
            }
        }
        // A raw key is wrapped into an object of the referenced entity before it is set.
        if (entityName != null && !entityName.isEmpty()) {
            obj.set(name, wapDynamic(entityName, value));
            return;
        }
        // Fields that are not reference fields get the raw value.
        obj.set(name, value);
    }

    public static void setValueIdIfAbsent(DynamicObject obj, String prop, Object value) {
        if (isEmpty(obj, prop)) {
            setValueId(obj, prop, value);
        }
    }

    /**
     * 把主键包装成指定实体的对象；库中存在时取库中数据
     */
    public static DynamicObject wapDynamic(String entityName, Object value) {
        if (value == null) {
            return null;
        }
        Object pk = value;
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            // An object of the requested entity is returned unchanged; an object of another entity
            // contributes only its key.
            if (entityName.equals(obj.getDataEntityType().getName())) {
                return obj;
            }
            pk = obj.getPkValue();
        }
        // A 0 or blank key returns null.
        if (CasHelper.isEmpty(pk)) {
            return null;
        }
        DynamicObject loaded = BusinessDataServiceHelper.loadSingleFromCache(pk, entityName);
        if (loaded != null) {
            return loaded;
        }
        // When the key is not found in the cache, an unsaved object with only id set is returned.
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        obj.set("id", pk);
        return obj;
    }

    /**
     * 文本字段超过元数据定义的最大长度时截断
     */
    public static void subStringPropMaxLenth(DynamicObject obj, String prop) {
        String name = propName(obj, prop);
        String value = obj.getString(name);
        if (value == null) {
            return;
        }
        IDataEntityProperty property = obj.getDataEntityType().getProperties().get(name);
        if (!(property instanceof TextProp)) {
            return;
        }
        int maxLength = ((TextProp) property).getMaxLenth();
        // A non-positive maximum means no limit; for example, with a maximum of 50, a 60-character
        // value is cut to its first 50 characters.
        if (maxLength > 0 && value.length() > maxLength) {
            obj.set(name, value.substring(0, maxLength));
        }
    }

    /**
     * 字段标识不区分大小写：对象上已有同名（忽略大小写）字段时沿用其写法
     */
    private static String propName(DynamicObject obj, String prop) {
        // An exact match is tried first, then a case-insensitive scan; with no match the name is
        // returned unchanged.
        if (obj.getDataEntityType().getProperties().containsKey(prop)) {
            return prop;
        }
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            if (property.getName().equalsIgnoreCase(prop)) {
                return property.getName();
            }
        }
        return prop;
    }
}
