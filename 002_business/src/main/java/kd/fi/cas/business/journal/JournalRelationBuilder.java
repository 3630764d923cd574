/*
 * Collects links between journals and their source bills in memory, grouped by source entity and
 * journal entity, then writes each group in one batch call. Deletions go straight through without
 * batching. Callers add journals once they have ids and call save to flush; the instance can be
 * reused because save empties the buffer.
 */
package kd.fi.cas.business.journal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 日记账与来源单据（业务单据、凭证、银行交易明细）的关联关系：先收集，再合并保存
 */
public class JournalRelationBuilder {

    private static final Log logger = LogFactory.getLog(JournalRelationBuilder.class);

    /**
     * key：来源单据标识 + "|" + 日记账标识，value：[来源单据id, 日记账id]
     */
    private final Map<String, List<Pair<Long, Long>>> relations = new LinkedHashMap<>();

    /**
     * 记录一条日记账的关联关系，日记账须已有id
     */
    public void addRelation(DynamicObject journal) {
        String sourceEntity = getSourceEntity(journal);
        long sourceBillId = journal.getLong("sourcebillid");
        Object journalId = journal.getPkValue();
        // Skips journals with no source entity, no source bill id or no saved primary key; the
        // cast assumes the key is a Long.
        if (CasHelper.isEmpty(sourceEntity) || sourceBillId == 0L || journalId == null || ((Long) journalId) == 0L) {
            return;
        }
        // Entity names must not contain a pipe, because save splits the key on it to recover both
        // names.
        String key = sourceEntity + "|" + journal.getDataEntityType().getName();
        // Pairs are appended without de-duplication, and the linked map keeps groups in first-seen
        // order.
        relations.computeIfAbsent(key, k -> new ArrayList<>()).add(Pair.of(sourceBillId, (Long) journalId));
    }

    /**
     * 保存已收集的关联关系并清空
     */
    public void save() {
        if (relations.isEmpty()) {
            return;
        }
        for (Map.Entry<String, List<Pair<Long, Long>>> relation : relations.entrySet()) {
            String[] entities = relation.getKey().split("\\|");
            logger.info("save journal relation, source:" + entities[0] + ", journal:" + entities[1]
                    + ", count:" + relation.getValue().size());
            CasBotpHelper.batchSaveRelation(entities[0], entities[1], relation.getValue());
        }
        // The buffer is cleared only after every group is saved; if a batch call throws, it keeps
        // its contents.
        relations.clear();
    }

    /**
     * 删除日记账与来源单据的关联关系（取消登账时）
     */
    public void deleteRelation(DynamicObject journal) {
        long sourceBillId = journal.getLong("sourcebillid");
        Object journalId = journal.getPkValue();
        // Only the two ids are checked here; the source entity is not looked at.
        if (sourceBillId == 0L || journalId == null) {
            return;
        }
        CasBotpHelper.deleteRation(sourceBillId, (Long) journalId);
    }

    /**
     * 关联关系中的来源单据标识：付款单的同名转账、现金付款按付款单记录
     */
    private String getSourceEntity(DynamicObject journal) {
        String sourceBillType = journal.getString("sourcebilltype");
        if ("cas_paybill_synonym".equals(sourceBillType) || "cas_paybill_cash".equals(sourceBillType)) {
            return "cas_paybill";
        }
        return sourceBillType;
    }
}
