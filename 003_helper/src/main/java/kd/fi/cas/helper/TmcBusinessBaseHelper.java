/*
 * Joins id lists into the comma-separated text used inside SQL in clauses.
 */
package kd.fi.cas.helper;

import java.util.List;
import java.util.stream.Collectors;

/**
 * 资金业务通用方法
 */
public class TmcBusinessBaseHelper {

    /**
     * 主键列表拼成 SQL in 条件中的 "1,2,3"
     */
    public static String idListToString(List<Long> ids) {
        // Null or empty gives "0" so the in clause is never empty; e.g. [1, 2, 3] gives "1,2,3".
        if (ids == null || ids.isEmpty()) {
            return "0";
        }
        return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
