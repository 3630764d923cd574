/*
 * Builds the rows that write claimed amounts back to core documents, one row per claim-bill entry
 * being written back. A task's entries come from the task itself, or from the stored cas_claimbill
 * once the bill has a key and the operation is not SUBMITVALIDATE. Rows are then narrowed to the
 * entry keys listed in the custom parameter entryPks. Each remaining entry becomes a map of signed
 * amount, core bill type, number and id, operation and target keys. The single-task and batch
 * methods build identical rows; the batch one loads all bills with one query.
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
 * @description: 认领单反写，传递金额及核心单据相关信息
 */
public class RecClaimWriteBackConsumer extends WriteBackConfigInvoker {

    @Override
    protected Object[] getInvokeParams(WriteBackTask task) {
        List<Map<String, Object>> dispostData = new ArrayList<>();
        Object billPk = task.getBillPk();
        DynamicObjectCollection collection = task.getEntrys();
        // For SUBMITVALIDATE, or when the key is empty, the entries carried on the task are used;
        // otherwise the stored bill's entryentity rows replace them.
        if (CasHelper.isNotEmpty(billPk) && task.getOperation() != WriteBackOperateEnum.SUBMITVALIDATE) {
            DynamicObject claimBill = BusinessDataServiceHelper.loadSingle(billPk, "cas_claimbill");
            collection = claimBill.getDynamicObjectCollection("entryentity");
        }
        // 需要认领反写的数据行，部分认领时过滤前台不需认领的行
        Map<String, Object> customParams = task.getCustomParams();
        if (customParams != null) {
            List<Object> entryPks = (List<Object>) customParams.get("entryPks");
            // Rows whose key is absent from entryPks are removed from the collection in place; an
            // empty entryPks list removes every row, while a missing one keeps all.
            if (entryPks != null) {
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
            BigDecimal paidamt = entry.getBigDecimal("e_receivableamt");//已收金额
            // Cancel-receive and unsubmit reverse the effect, so the amount is sent negated: a
            // receivable amount of 250.00 goes out as -250.00.
            if (WriteBackOperateEnum.CANCELRECEIVE == task.getOperation()
                    || WriteBackOperateEnum.UNSUBMIT == task.getOperation()) {
                disposeRowInfo.put("amount", paidamt.negate());//撤销收款反写取反
            } else {
                disposeRowInfo.put("amount", paidamt);
            }
            disposeRowInfo.put("corebilltype", entry.getString("e_corebilltype"));
            disposeRowInfo.put("corebillno", entry.getString("e_corebillno"));
            disposeRowInfo.put("corebillid", entry.getLong("e_corebillid"));

            disposeRowInfo.put("operation", task.getOperation().getValue());
            disposeRowInfo.put("targetentrypk", entry.getPkValue());
            // targetpk is always the task's bill key, which may be empty when the rows came from
            // the task.
            disposeRowInfo.put("targetpk", billPk);
            disposeRowInfo.put("targetbilltype", task.getEntityKey());
            dispostData.add(disposeRowInfo);
        }
        return new Object[]{dispostData};
    }

    @Override
    protected Object[] getInvokeParamsList(List<WriteBackTask> taskList) {
        List<Map<String, Object>> dispostData = new ArrayList<>();
        List<Object> billPks = taskList.stream().map(t -> t.getBillPk()).collect(Collectors.toList());
        // Loads only the id and the entry fields the loop reads, for every task's bill at once;
        // any further field read below must be added to this list.
        DynamicObject[] recClaimBills = BusinessDataServiceHelper.load("cas_claimbill",
                "id,entryentity,entryentity.e_receivableamt,entryentity.e_corebilltype,entryentity.e_corebillno,entryentity.e_corebillid",
                new QFilter[]{new QFilter("id", "in", billPks)});
        // Bills are matched back to tasks by primary key through this map.
        Map<Object, DynamicObject> recClaimBillMap = Arrays.stream(recClaimBills).collect(Collectors.toMap(d -> d.getPkValue(), Function.identity()));
        for (WriteBackTask task : taskList){
            Object billPk = task.getBillPk();
            DynamicObjectCollection collection = task.getEntrys();
            // Same source choice as the single-task method, but the bill comes from the preloaded
            // map instead of a per-task load.
            if (CasHelper.isNotEmpty(billPk) && task.getOperation() != WriteBackOperateEnum.SUBMITVALIDATE)    {
                DynamicObject claimBill = recClaimBillMap.get(task.getBillPk());
                collection = claimBill.getDynamicObjectCollection("entryentity");
            }

            // 需要认领反写的数据行，部分认领时过滤前台不需认领的行
            Map<String, Object> customParams = task.getCustomParams();
            if (customParams != null) {
                List<Object> entryPks = (List<Object>) customParams.get("entryPks");
                if (entryPks != null) {
                    Iterator<DynamicObject> iterator = collection.iterator();
                    while (iterator.hasNext()) {
                        DynamicObject row = iterator.next();
                        if (!entryPks.contains(row.getPkValue())) {
                            iterator.remove();
                        }
                    }
                }
            }
            // Rows from every task are appended to one shared list, in task order and then entry
            // order.
            for (DynamicObject entry : collection) {
                Map<String, Object> disposeRowInfo = new HashMap<>();
                BigDecimal paidamt = entry.getBigDecimal("e_receivableamt");//已收金额
                if (WriteBackOperateEnum.CANCELRECEIVE == task.getOperation()
                        || WriteBackOperateEnum.UNSUBMIT == task.getOperation()) {
                    disposeRowInfo.put("amount", paidamt.negate());//撤销收款反写取反
                } else {
                    disposeRowInfo.put("amount", paidamt);
                }
                disposeRowInfo.put("corebilltype", entry.getString("e_corebilltype"));
                disposeRowInfo.put("corebillno", entry.getString("e_corebillno"));
                disposeRowInfo.put("corebillid", entry.getLong("e_corebillid"));

                disposeRowInfo.put("operation", task.getOperation().getValue());
                disposeRowInfo.put("targetentrypk", entry.getPkValue());
                disposeRowInfo.put("targetpk", billPk);
                disposeRowInfo.put("targetbilltype", task.getEntityKey());
                dispostData.add(disposeRowInfo);
            }
        }
        return new Object[]{dispostData};
    }
}
