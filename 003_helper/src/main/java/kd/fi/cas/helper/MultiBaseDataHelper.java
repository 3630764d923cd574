/*
 * Builds a fresh multi-select base data value for a bill field without changing the bill; the
 * caller assigns the returned collection.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 多选基础资料字段赋值
 */
public class MultiBaseDataHelper {

    /**
     * 用给定的基础资料生成多选基础资料字段的值（每行的 fbasedataid 为一个基础资料）
     */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject bill, String prop,
            DynamicObject[] values) {
        DynamicObjectCollection current = bill.getDynamicObjectCollection(prop);
        // Takes the row type from the field's current collection and uses the bill as parent, so
        // new rows match the field's structure.
        DynamicObjectCollection result = new DynamicObjectCollection(current.getDynamicObjectType(), bill);
        if (values == null) {
            return result;
        }
        for (DynamicObject value : values) {
            // Null entries are skipped, and a null array gives an empty collection, which clears
            // the field once assigned.
            if (value == null) {
                continue;
            }
            DynamicObject row = new DynamicObject(current.getDynamicObjectType());
            row.set("fbasedataid", value);
            result.add(row);
        }
        return result;
    }
}
