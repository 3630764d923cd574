package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Stand-in for the Cosmic platform's business-flow tracker: the direct links between bills recorded in
 * T_BOTP_BILLTRACKER (tables named through T_META_ENTITYINFO).
 */
public class BFTrackerServiceHelper {

    public static Map<String, HashSet<Long>> findTargetBills(String sourceEntity, Long[] sourceIds) {
        return links(sourceEntity, sourceIds, true);
    }

    public static Map<String, HashSet<Long>> findSourceBills(String targetEntity, Long[] targetIds) {
        return links(targetEntity, targetIds, false);
    }

    /** The bills linked below the given ones: one node (entity, billId, source entity, source billId) a link. */
    public static List<Map<String, Object>> loadLinkDownNodes(String entity, String entryKey, Long[] ids) {
        return nodes(entity, ids, true);
    }

    public static List<Map<String, Object>> loadLinkUpNodes(String entity, String entryKey, Long[] ids) {
        return nodes(entity, ids, false);
    }

    private static Map<String, HashSet<Long>> links(String entity, Long[] ids, boolean down) {
        Map<String, HashSet<Long>> result = new LinkedHashMap<>();
        for (Map<String, Object> node : nodes(entity, ids, down)) {
            String other = (String) (down ? node.get("entity") : node.get("sourceEntity"));
            Long id = (Long) (down ? node.get("billId") : node.get("sourceBillId"));
            result.computeIfAbsent(other, k -> new HashSet<>()).add(id);
        }
        return result;
    }

    private static List<Map<String, Object>> nodes(String entity, Long[] ids, boolean down) {
        List<Map<String, Object>> nodes = new ArrayList<>();
        if (ids == null || ids.length == 0) {
            return nodes;
        }
        StringBuilder in = new StringBuilder();
        for (Long id : ids) {
            if (id != null) {
                in.append(in.length() == 0 ? "" : ",").append(id.longValue());
            }
        }
        if (in.length() == 0) {
            return nodes;
        }
        String sql = "SELECT S.FENTITYKEY SENTITY, T.FSBILLID, E.FENTITYKEY TENTITY, T.FTBILLID"
                + " FROM T_BOTP_BILLTRACKER T"
                + " INNER JOIN T_META_ENTITYINFO S ON S.FTABLEID = T.FSTABLEID"
                + " INNER JOIN T_META_ENTITYINFO E ON E.FTABLEID = T.FTTABLEID"
                + (down ? " WHERE S.FENTITYKEY = ? AND T.FSBILLID IN (" : " WHERE E.FENTITYKEY = ? AND T.FTBILLID IN (")
                + in + ") ORDER BY T.FID";
        return DB.query(DBRoute.basedata, sql, new Object[] {entity}, rs -> {
            while (rs.next()) {
                Map<String, Object> node = new HashMap<>();
                node.put("sourceEntity", rs.getString("SENTITY"));
                node.put("sourceBillId", rs.getLong("FSBILLID"));
                node.put("entity", rs.getString("TENTITY"));
                node.put("billId", rs.getLong("FTBILLID"));
                nodes.add(node);
            }
            return nodes;
        });
    }
}
