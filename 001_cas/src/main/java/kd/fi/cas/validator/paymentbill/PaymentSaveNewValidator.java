/*
 * Lets a payment bill that was saved before be saved again only when its stored status is the save
 * or charge-back status. Non-zero ids are collected, one query reads their stored statuses from
 * cas_paybill into a map, and each record is checked against that map.
 */
package kd.fi.cas.validator.paymentbill;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 付款单保存校验：已保存过的付款单，只有库中为暂存或已退单（打回改单）状态时才允许再次保存
 */
public class PaymentSaveNewValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> ids = new HashSet<>(this.dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            long id = dataEntity.getDataEntity().getLong("id");
            if (id != 0L) {
                ids.add(id);
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        DynamicObjectCollection dbBills = QueryServiceHelper.query("cas_paybill", "id,billstatus",
                new QFilter[]{new QFilter("id", "in", ids)});
        Map<Long, String> statusMap = dbBills.stream()
                .collect(Collectors.toMap(d -> d.getLong("id"), d -> d.getString("billstatus"), (a, b) -> a));
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            String dbStatus = statusMap.get(payBill.getLong("id"));
            // A null status means the id has no stored row, as for a new bill with id 0, and the
            // bill is let through; any status other than the two allowed values adds the error.
            if (dbStatus != null && !BillStatusEnum.SAVE.getValue().equals(dbStatus)
                    && !BillStatusEnum.CHARGEBANK.getValue().equals(dbStatus)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("付款单%s不是暂存或已退单状态，不允许保存。",
                        "PaymentSaveNewValidator_0", "fi-cas-opplugin"), payBill.getString("billno")));
            }
        }
    }
}
