/*
 * Builds the write-back parameter for agent pay bills, where each selected entry becomes one map
 * row. A row carries source ids, the amount, payment and refund results, and target ids. Single
 * tasks and task lists both use genDisposeData. The list form loads all agent bills in one query
 * and joins every task's rows into one list. Either way the consumer receives a one-element array
 * that holds the row list.
 */
package kd.fi.cas.business.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasHelper;

/**
 * 代发单反写：按分录组装付款金额、付款结果及源单信息
 */
public class AgentWriteBackConsumer extends WriteBackConfigInvoker {

    private static final String AGENT_PAY_BILL = "cas_agentpaybill";

    @Override
    protected Object[] getInvokeParams(WriteBackTask task) {
        DynamicObject agentBill = null;
        // With no bill pk nothing is loaded, and the rows come from the task's own entries.
        if (CasHelper.isNotEmpty(task.getBillPk())) {
            agentBill = BusinessDataServiceHelper.loadSingle(task.getBillPk(), AGENT_PAY_BILL);
        }
        return new Object[] { genDisposeData(task, agentBill) };
    }

    @Override
    protected Object[] getInvokeParamsList(List<WriteBackTask> taskList) {
        List<Object> billPks = taskList.stream().map(WriteBackTask::getBillPk).filter(CasHelper::isNotEmpty)
                .collect(Collectors.toList());
        Map<Object, DynamicObject> agentBillMap = new HashMap<>();
        if (!billPks.isEmpty()) {
            DynamicObject[] agentBills = BusinessDataServiceHelper.load(billPks.toArray(),
                    EntityMetadataCache.getDataEntityType(AGENT_PAY_BILL));
            // Bills are indexed by pk value; if a pk repeats, the first loaded bill is kept.
            agentBillMap = Arrays.stream(agentBills)
                    .collect(Collectors.toMap(DynamicObject::getPkValue, Function.identity(), (a, b) -> a));
        }
        List<Map<String, Object>> disposeData = new ArrayList<>();
        for (WriteBackTask task : taskList) {
            // A task whose pk was empty or not found gets null here and falls back to its own
            // entries.
            disposeData.addAll(genDisposeData(task, agentBillMap.get(task.getBillPk())));
        }
        return new Object[] { disposeData };
    }

    private List<Map<String, Object>> genDisposeData(WriteBackTask task, DynamicObject agentBill) {
        List<Map<String, Object>> disposeData = new ArrayList<>();
        DynamicObjectCollection entries = task.getEntrys();
        if (agentBill != null) {
            // 金额加密时先解密
            AgentPayBillHelper.decodeAmountForWriteBack(agentBill);
            // A loaded bill's entries replace the entries carried by the task.
            entries = agentBill.getDynamicObjectCollection("entry");
        }
        if (entries == null) {
            // Having no entries at all yields an empty list, not null.
            return disposeData;
        }
        List<Object> entryPks = null;
        Map<String, Object> customParams = task.getCustomParams();
        // An entryPks list limits the rows to those entries, so an empty list yields no rows.
        // Without the list, every entry is used.
        if (customParams != null && customParams.get("entryPks") instanceof List) {
            entryPks = (List<Object>) customParams.get("entryPks");
        }
        WriteBackOperateEnum operation = task.getOperation();
        // Cancel-pay and delete reverse the amount; for example, an entry of 100 is sent as -100.
        boolean isNegate = WriteBackOperateEnum.CANCELPAY == operation || WriteBackOperateEnum.DELETE == operation;
        for (DynamicObject entry : entries) {
            if (entryPks != null && !containsPk(entryPks, entry.getPkValue())) {
                continue;
            }
            BigDecimal amount = entry.getBigDecimal("e_amount");
            Map<String, Object> row = new HashMap<>(20);
            row.put("sourceentity", task.getSourceEntityKey());
            // Without a loaded bill, the source pk is 0 and the target bill number is null.
            row.put("sourcepk", agentBill == null ? 0L : agentBill.getLong("sourcebillid"));
            row.put("sourceentrypk", entry.getLong("sourceentryid"));
            row.put("amount", isNegate ? amount.negate() : amount);
            row.put("issuccess", entry.getBoolean("e_issuccess"));
            row.put("paytime", entry.getDate("e_paytime"));
            row.put("isrefund", entry.getBoolean("e_isrefund"));
            row.put("refundamt", entry.getBigDecimal("e_refundamt"));
            row.put("refunddes", entry.getString("e_refunddes"));
            row.put("bankreturnmsg", entry.getString("bankreturnmsg"));
            row.put("targetentity", task.getEntityKey());
            row.put("targetpk", task.getBillPk());
            row.put("targetentrypk", entry.getPkValue());
            row.put("targetbillno", agentBill == null ? null : agentBill.getString("billno"));
            row.put("operate", operation.getValue());
            disposeData.add(row);
        }
        return disposeData;
    }

    private static boolean containsPk(List<Object> entryPks, Object pk) {
        for (Object entryPk : entryPks) {
            // Keys are compared as strings, so a Long 5 and the string "5" match. A null on either
            // side never matches.
            if (entryPk != null && pk != null && String.valueOf(entryPk).equals(String.valueOf(pk))) {
                return true;
            }
        }
        return false;
    }
}
