package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Stand-in for the Cosmic platform's ORM helper: a deep copy of an object and its entry rows (referenced objects are
 * shared), with the ids cleared where asked.
 */
public class OrmUtils {

    /**
     * Ignores type and onlyDbProperty; the platform copies only stored fields when onlyDbProperty
     * is true.
     */
    public static Object clone(DynamicObject source, IDataEntityType type, boolean onlyDbProperty,
            boolean clearPrimaryKeyValue) {
        return copy(source, clearPrimaryKeyValue);
    }

    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return copy(source, clearPrimaryKeyValue);
    }

    private static DynamicObject copy(DynamicObject source, boolean clearPk) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        for (Map.Entry<String, Object> e : source.getValues().entrySet()) {
            Object v = e.getValue();
            if (clearPk && "id".equals(e.getKey())) {
                continue;
            }
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType(), target);
                for (DynamicObject row : src) {
                    rows.add(copy(row, clearPk));
                }
                v = rows;
            }
            target.set(e.getKey(), v);
        }
        return target;
    }
}
