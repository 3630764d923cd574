/*
 * Provides shared checks used across the helpers: a broad emptiness test that also treats numeric
 * zero as empty, localized field reads, the current user id, primary-key lists, and truncation of
 * bank-check flags.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.fi.cas.util.EmptyUtil;

/**
 * 出纳通用工具：判空、多语言取值、当前用户等
 */
public class CasHelper {

    /**
     * 银行对账标识字段的最大长度，完整标识保存在 bankcheckflag_tag 中
     */
    private static final int FLAG_MAX_LENGTH = 255;

    /**
     * 判空：null、空白字符串、空集合/数组/Map、数值 0 都视为空
     */
    public static boolean isEmpty(Object obj) {
        // EmptyUtil handles null, blank and empty containers first; the numeric checks below add
        // zero as empty.
        if (EmptyUtil.isEmpty(obj)) {
            return true;
        }
        if (obj instanceof BigDecimal) {
            // signum is used so that 0.00 also counts as empty.
            return ((BigDecimal) obj).signum() == 0;
        }
        if (obj instanceof Double || obj instanceof Float) {
            return ((Number) obj).doubleValue() == 0D;
        }
        if (obj instanceof Number) {
            // Other Number types, such as Long or Integer ids, count as empty at 0; this is why a
            // 0 id behaves like a missing one.
            return ((Number) obj).longValue() == 0L;
        }
        return false;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    /**
     * 当前登录用户 id
     */
    public static Long getCurrentUser() {
        return RequestContext.get().getCurrUserId();
    }

    /**
     * 取基础资料多语言字段的当前语言值
     */
    public static String getLocalValue(DynamicObject obj, String prop) {
        if (obj == null || prop == null) {
            // Returns an empty string, not null, for a null object, property or value.
            return "";
        }
        Object value = obj.get(prop);
        if (value == null) {
            return "";
        }
        if (value instanceof ILocaleString) {
            String local = ((ILocaleString) value).getLocaleValue();
            return local == null ? "" : local;
        }
        return value.toString();
    }

    /**
     * 取对象的主键列表
     */
    public static List<Long> getIdList(DynamicObject[] objs) {
        List<Long> ids = new ArrayList<>();
        if (objs == null) {
            return ids;
        }
        for (DynamicObject obj : objs) {
            if (obj != null && obj.getPkValue() != null) {
                // Keys are converted through toString into Long, so a non-numeric key throws
                // NumberFormatException; null objects and null keys are skipped.
                ids.add(Long.valueOf(obj.getPkValue().toString()));
            }
        }
        return ids;
    }

    /**
     * 银行对账标识超长时截断，保证可以存入 bankcheckflag 字段
     */
    public static String subFlag(String flag) {
        // Example: a 300-character flag is cut to its first 255 characters; null and shorter flags
        // are returned unchanged.
        if (flag == null || flag.length() <= FLAG_MAX_LENGTH) {
            return flag;
        }
        return flag.substring(0, FLAG_MAX_LENGTH);
    }
}
