/*
 * Resolves the voucher ids each journal relates to, using two batched lookups. The first fills in
 * a missing source type and id from the journal entity; the second reads voucher-generation
 * tracking rows for every non-voucher source bill. Journals sourced from a voucher map straight to
 * that voucher id, and all others map to every voucher tracked for their source bill. The result
 * keeps the caller's journal order and has an entry for every journal.
 */
package kd.fi.cas.business.journal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.CasHelper;

/**
 * 查找日记账对应的凭证：
 * 凭证生成的日记账取来源凭证，业务单据生成的日记账取业务单据生成的凭证
 */
public class VoucherMatcher {

    private static final String VOUCHER = "gl_voucher";

    /**
     * 日记账对应的凭证 pk 列表
     *
     * @param journals    日记账
     * @param journalType 日记账实体标识（cas_bankjournal / cas_cashjournal）
     * @return 日记账 -> 凭证 pk 集合（无凭证时为空集合）
     */
    public Map<DynamicObject, Collection<Long>> findRelatedVouchers(Collection<DynamicObject> journals, String journalType) {
        Map<DynamicObject, Collection<Long>> result = new LinkedHashMap<>();
        if (journals == null || journals.isEmpty()) {
            return result;
        }
        // Queried rows override the journal's own source fields; journals not in this map use
        // their own values.
        Map<Long, DynamicObject> sourceInfos = loadSourceInfos(journals, journalType);

        Set<Long> bizBillIds = new HashSet<>();
        for (DynamicObject journal : journals) {
            DynamicObject source = sourceInfos.get(journal.getLong("id"));
            String sourceBillType = source == null ? journal.getString("sourcebilltype") : source.getString("sourcebilltype");
            long sourceBillId = source == null ? journal.getLong("sourcebillid") : source.getLong("sourcebillid");
            // Only business-bill sources with a non-zero id go into the tracker query; voucher
            // sources need no lookup.
            if (!VOUCHER.equals(sourceBillType) && sourceBillId != 0L) {
                bizBillIds.add(sourceBillId);
            }
        }
        Map<Long, Set<Long>> bizBillVouchers = queryBizBillVouchers(bizBillIds);

        for (DynamicObject journal : journals) {
            DynamicObject source = sourceInfos.get(journal.getLong("id"));
            String sourceBillType = source == null ? journal.getString("sourcebilltype") : source.getString("sourcebilltype");
            long sourceBillId = source == null ? journal.getLong("sourcebillid") : source.getLong("sourcebillid");
            // Each journal gets its own list, left empty when no voucher is found, so callers
            // never see null.
            Collection<Long> voucherPks = new ArrayList<>();
            if (VOUCHER.equals(sourceBillType)) {
                if (sourceBillId != 0L) {
                    voucherPks.add(sourceBillId);
                }
            } else {
                Set<Long> vouchers = bizBillVouchers.get(sourceBillId);
                if (vouchers != null) {
                    voucherPks.addAll(vouchers);
                }
            }
            result.put(journal, voucherPks);
        }
        return result;
    }

    /**
     * 日记账未带来源信息时，按日记账实体补查来源单据类型和来源单据id
     */
    private Map<Long, DynamicObject> loadSourceInfos(Collection<DynamicObject> journals, String journalType) {
        Map<Long, DynamicObject> sourceInfos = new HashMap<>();
        // Without an entity name nothing can be queried, so every journal keeps its own source
        // fields.
        if (CasHelper.isEmpty(journalType)) {
            return sourceInfos;
        }
        List<Long> journalIds = new ArrayList<>();
        for (DynamicObject journal : journals) {
            // Only journals that lack a source type and already have an id are re-read.
            if (CasHelper.isEmpty(journal.getString("sourcebilltype")) && journal.getLong("id") != 0L) {
                journalIds.add(journal.getLong("id"));
            }
        }
        if (journalIds.isEmpty()) {
            return sourceInfos;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(journalType, "id,sourcebilltype,sourcebillid",
                new QFilter[]{new QFilter("id", QCP.in, journalIds)});
        for (DynamicObject row : rows) {
            sourceInfos.put(row.getLong("id"), row);
        }
        return sourceInfos;
    }

    /**
     * 业务单据生成的凭证（凭证生成跟踪记录）
     */
    private Map<Long, Set<Long>> queryBizBillVouchers(Set<Long> bizBillIds) {
        Map<Long, Set<Long>> vouchers = new HashMap<>();
        if (bizBillIds.isEmpty()) {
            return vouchers;
        }
        // One query covers all source bill ids; a bill with several tracking rows collects several
        // voucher ids, and the set merges duplicates.
        DynamicObjectCollection trackers = QueryServiceHelper.query("ai_daptracker", "sourcebillid,voucherid",
                new QFilter[]{new QFilter("sourcebillid", QCP.in, bizBillIds)});
        for (DynamicObject tracker : trackers) {
            long voucherId = tracker.getLong("voucherid");
            // Tracking rows without a voucher id are ignored.
            if (voucherId == 0L) {
                continue;
            }
            vouchers.computeIfAbsent(tracker.getLong("sourcebillid"), k -> new HashSet<>()).add(voucherId);
        }
        return vouchers;
    }
}
