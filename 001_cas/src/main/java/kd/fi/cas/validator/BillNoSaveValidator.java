/*
 * Rejects saving bills whose bill number is already taken, either by another stored record of the
 * same entity or by an earlier bill in the same batch. validate first gathers the non-empty
 * numbers of the batch and runs one query for stored records carrying any of them. It then walks
 * the batch again and flags conflicts. Bills with an empty number are ignored in both passes.
 */
package kd.fi.cas.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 单据保存时的单据编号校验：同一单据的编号不能重复
 */
public class BillNoSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (this.dataEntities.length == 0) {
            return;
        }
        // Every bill in the batch is taken to share the entity type of the first one, which is
        // used as the query target.
        String entityName = this.dataEntities[0].getDataEntity().getDataEntityType().getName();
        Set<String> billNos = new HashSet<>(this.dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            String billNo = dataEntity.getDataEntity().getString("billno");
            if (EmptyUtil.isNoEmpty(billNo)) {
                billNos.add(billNo);
            }
        }
        if (billNos.isEmpty()) {
            return;
        }
        // 库中已使用这些编号的单据：编号 -> 单据id
        Map<String, Set<Long>> usedBillNos = new HashMap<>(billNos.size());
        DynamicObjectCollection usedBills = QueryServiceHelper.query(entityName, "id,billno",
                new QFilter[]{new QFilter("billno", "in", billNos)});
        for (DynamicObject usedBill : usedBills) {
            // One number can map to several stored ids, so each number keeps a set.
            usedBillNos.computeIfAbsent(usedBill.getString("billno"), k -> new HashSet<>()).add(usedBill.getLong("id"));
        }
        Set<String> batchBillNos = new HashSet<>(billNos.size());
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String billNo = bill.getString("billno");
            if (EmptyUtil.isEmpty(billNo)) {
                continue;
            }
            long id = bill.getLong("id");
            Set<Long> ids = usedBillNos.get(billNo);
            // A stored record with the bill's own id is not a conflict, so re-saving an existing
            // bill keeps its number.
            boolean usedByOther = ids != null && ids.stream().anyMatch(usedId -> usedId != id);
            // The batch set makes only repeats fail. With two bills both numbered A1 and none
            // stored, the first add succeeds and that bill passes. The second add returns false,
            // and only that bill gets the error.
            if (usedByOther || !batchBillNos.add(billNo)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%s已存在，请修改单据编号。",
                        "BillNoSaveValidator_0", "fi-cas-opplugin"), billNo));
            }
        }
    }
}
