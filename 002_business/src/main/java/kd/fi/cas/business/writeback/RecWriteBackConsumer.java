/*
 * Builds the write-back parameters that a receipt bill (`cas_recbill`) sends to its source bills,
 * either for one task or for a batch of tasks. For each task it first decides which entry rows to
 * use. It then either emits one short map for a loan-sourced bill, or emits one map per entry row
 * with source and core-bill ids, a signed amount, flags taken from the bill header, and target
 * identifiers. The single-task and batch methods share the same per-row logic. The batch method
 * loads every bill in one query, while the single-task method loads one bill per call.
 */
package kd.fi.cas.business.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.helper.CasHelper;

/**
 * @description: 收款单反写，按分录组装收款金额及来源单信息
 */
public class RecWriteBackConsumer extends WriteBackConfigInvoker {

    /**
     * Returns a one-element array whose element is a list of row maps, or a single map when the
     * bill came from a loan bill.
     */
    @Override
    protected Object[] getInvokeParams(WriteBackTask task) {
        List<Map<String, Object>> dispostData = new ArrayList<>();
        Object billPk = task.getBillPk();
        DynamicObjectCollection collection = task.getEntrys();
        boolean bizType = false;
        boolean confirmlogo = false;
        // The bill is loaded only when a primary key is present. Otherwise it stays null, which is
        // why `targetbillno` is guarded further down.
        DynamicObject recBill = CasHelper.isNotEmpty(billPk) ? BusinessDataServiceHelper.loadSingle(billPk, "cas_recbill") : null;
        // For `SUBMITVALIDATE` the entries carried by the task are used as they are. For every
        // other operation the rows come from the stored bill, and the header fields below are
        // read.
        if (CasHelper.isNotEmpty(billPk) && task.getOperation() != WriteBackOperateEnum.SUBMITVALIDATE) {
            collection = recBill.getDynamicObjectCollection("entry");
            // 来源为贷款单时只传业务日期及源单ID
            if ("cfm_loanbill".equals(recBill.getString("sourcebilltype"))) {
                Map<String, Object> dispostParam = new HashMap<>();
                dispostParam.put("payeedate", recBill.get("bizdate"));
                dispostParam.put("sourcebillid", recBill.get("sourcebillid"));
                dispostParam.put("operate", task.getOperation().getValue());
                // Returns at once, so no row maps and no entry filtering are produced for a
                // loan-sourced bill.
                return new Object[]{dispostParam};
            }
            DynamicObject recType = recBill.getDynamicObject("receivingtype");
            // Receiving-type business type `101` turns on the `biztype` flag, which is then copied
            // onto every row map.
            if ("101".equals(recType.getString("biztype"))) {
                bizType = true;
            }

            confirmlogo = recBill.getBoolean("confirmlogo");
        }
        // 需要收款反写的数据行，部分收款时过滤前台不需收款的行
        Map<String, Object> customParams = task.getCustomParams();
        // A null `customParams`, or no `entryPks` key, keeps every row. An empty `entryPks` list
        // removes every row, so an empty list is returned.
        if (customParams != null) {
            List<Object> entryPks = (List<Object>) customParams.get("entryPks");
            if (entryPks != null) {
                // Removal goes through the iterator, so rows are taken out of the collection
                // object itself rather than out of a copy.
                Iterator<DynamicObject> iterator = collection.iterator();
                while (iterator.hasNext()) {
                    DynamicObject row = iterator.next();
                    if (!entryPks.contains(row.getPkValue())) {
                        iterator.remove();
                    }
                }
            }
        }
        for (DynamicObject entry : collection) {
            Map<String, Object> disposeRowInfo = new HashMap<>();
            disposeRowInfo.put("sourcepk", entry.getLong("e_sourcebillid"));
            disposeRowInfo.put("sourceentrypk", entry.getLong("e_sourcebillentryid"));
            BigDecimal paidamt = entry.getBigDecimal("e_actamt");//结算金额
            // Rows default to the settled amount. For these two source entity keys, the receivable
            // amount is used instead.
            if (task.getSourceEntityKey().equals("fr_glreim_bill") || task.getSourceEntityKey().equals("ar_finarbill")) {
                paidamt = entry.getBigDecimal("e_receivableamt");//这两类源单取应收金额
            }

            // Cancel-receive and unsubmit reverse an earlier write-back, so the sign flips. For
            // example, an amount of 100 is sent as -100, while a receive operation sends 100.
            if (WriteBackOperateEnum.CANCELRECEIVE == task.getOperation()
                    || WriteBackOperateEnum.UNSUBMIT == task.getOperation()) {
                disposeRowInfo.put("amount", paidamt.negate());//撤销收款结算金额取反
            } else {
                disposeRowInfo.put("amount", paidamt);
            }
            disposeRowInfo.put("corebilltype", entry.getString("e_corebilltype"));
            disposeRowInfo.put("corebillno", entry.getString("e_corebillno"));
            disposeRowInfo.put("corebillid", entry.getLong("e_corebillid"));
            disposeRowInfo.put("biztype", bizType);
            disposeRowInfo.put("operation", task.getOperation().getValue());
            disposeRowInfo.put("confirmlogo", confirmlogo);
            disposeRowInfo.put("targetentrypk", entry.getPkValue());
            // `targetpk` is the task's bill key, and may be empty in the `SUBMITVALIDATE` path
            // where no bill was loaded.
            disposeRowInfo.put("targetpk", billPk);
            disposeRowInfo.put("targetbilltype", task.getEntityKey());
            disposeRowInfo.put("targetbillno", recBill != null ? recBill.get("billno") : null);
            dispostData.add(disposeRowInfo);
        }
        return new Object[]{dispostData};
    }

    /**
     * Batch form of `getInvokeParams`. All tasks' maps go into one combined list, kept in task
     * order.
     */
    @Override
    protected Object[] getInvokeParamsList(List<WriteBackTask> taskList) {
        // Duplicate keys in the task list are harmless here, because the `in` filter loads each
        // bill once.
        List<Object> billPks = taskList.stream().map(t -> t.getBillPk()).collect(Collectors.toList());
        // Only the listed fields are loaded. Any new field read below must be added to this
        // selector, or it will not be present on the loaded bill.
        DynamicObject[] recBills = BusinessDataServiceHelper.load("cas_recbill",
                "id,billno,sourcebilltype,bizdate,sourcebillid,receivingtype,confirmlogo,entry,entry.e_sourcebillid,entry.e_sourcebillentryid,entry.e_actamt,entry.e_receivableamt,entry.e_corebilltype,entry.e_corebillno,entry.e_corebillid",
                new QFilter[]{new QFilter("id", "in", billPks)});
        // Bills are indexed by primary key so that each task can find its bill without another
        // query.
        Map<Object, DynamicObject> recBillMap = Arrays.stream(recBills).collect(Collectors.toMap(d -> d.getPkValue(), Function.identity()));
        List<Map<String, Object>> listAll = new ArrayList<>();
        for (WriteBackTask writeBackTask : taskList) {
            Object billPk = writeBackTask.getBillPk();
            DynamicObjectCollection collection = writeBackTask.getEntrys();
            boolean bizType = false;
            boolean confirmlogo = false;
            DynamicObject recBill = recBillMap.get(writeBackTask.getBillPk());
            // Same branch rule as the single-task method. Here the bill is looked up from the
            // preloaded map instead of being loaded per task.
            if (CasHelper.isNotEmpty(billPk) && writeBackTask.getOperation() != WriteBackOperateEnum.SUBMITVALIDATE) {
                collection = recBill.getDynamicObjectCollection("entry");
                // 来源为贷款单时只传业务日期及源单ID
                if ("cfm_loanbill".equals(recBill.getString("sourcebilltype"))) {
                    Map<String, Object> dispostParam = new HashMap<>();
                    dispostParam.put("payeedate", recBill.get("bizdate"));
                    dispostParam.put("sourcebillid", recBill.get("sourcebillid"));
                    dispostParam.put("operate", writeBackTask.getOperation().getValue());
                    listAll.add(dispostParam);
                    // A loan-sourced task adds its one summary map to the shared list and skips
                    // row handling. As a result, the list can mix summary maps and row maps.
                    continue;
                }
                DynamicObject recType = recBill.getDynamicObject("receivingtype");
                if ("101".equals(recType.getString("biztype"))) {
                    bizType = true;
                }

                confirmlogo = recBill.getBoolean("confirmlogo");
            }
            // 需要收款反写的数据行，部分收款时过滤前台不需收款的行
            Map<String, Object> customParams = writeBackTask.getCustomParams();
            if (customParams != null) {
                List<Object> entryPks = (List<Object>) customParams.get("entryPks");
                if (entryPks != null) {
                    // Same entry filter as in the single-task method, applied to each task
                    // separately.
                    Iterator<DynamicObject> iterator = collection.iterator();
                    while (iterator.hasNext()) {
                        DynamicObject row = iterator.next();
                        if (!entryPks.contains(row.getPkValue())) {
                            iterator.remove();
                        }
                    }
                }
            }
            for (DynamicObject entry : collection) {
                Map<String, Object> disposeRowInfo = new HashMap<>();
                disposeRowInfo.put("sourcepk", entry.getLong("e_sourcebillid"));
                disposeRowInfo.put("sourceentrypk", entry.getLong("e_sourcebillentryid"));
                BigDecimal paidamt = entry.getBigDecimal("e_actamt");//结算金额
                // Same amount rule as the single-task method: the receivable amount is used for
                // these two source types.
                if (writeBackTask.getSourceEntityKey().equals("fr_glreim_bill") || writeBackTask.getSourceEntityKey().equals("ar_finarbill")) {
                    paidamt = entry.getBigDecimal("e_receivableamt");//这两类源单取应收金额
                }

                // The sign is reversed for cancel-receive and unsubmit, exactly as in the
                // single-task method.
                if (WriteBackOperateEnum.CANCELRECEIVE == writeBackTask.getOperation()
                        || WriteBackOperateEnum.UNSUBMIT == writeBackTask.getOperation()) {
                    disposeRowInfo.put("amount", paidamt.negate());//撤销收款结算金额取反
                } else {
                    disposeRowInfo.put("amount", paidamt);
                }
                disposeRowInfo.put("corebilltype", entry.getString("e_corebilltype"));
                disposeRowInfo.put("corebillno", entry.getString("e_corebillno"));
                disposeRowInfo.put("corebillid", entry.getLong("e_corebillid"));
                disposeRowInfo.put("biztype", bizType);
                disposeRowInfo.put("operation", writeBackTask.getOperation().getValue());
                disposeRowInfo.put("confirmlogo", confirmlogo);
                disposeRowInfo.put("targetentrypk", entry.getPkValue());
                disposeRowInfo.put("targetpk", billPk);
                disposeRowInfo.put("targetbilltype", writeBackTask.getEntityKey());
                // Unlike the single-task method, the bill number is read without a null check.
                disposeRowInfo.put("targetbillno", recBill.get("billno"));
                listAll.add(disposeRowInfo);
            }
        }
        // The whole batch is passed as a single invoke parameter.
        return new Object[]{listAll};
    }
}
