/*
 * Blocks save or submit on wait-for-schedule payment bills that already appear as payment ids in
 * schedule bill entries, unless the operation carries the isSchePush variable. One pass collects
 * the ids of flagged, saved bills. A single schedule bill query looks them all up, and each
 * flagged bill is then matched against the returned rows.
 */
package kd.fi.cas.validator.paymentbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 待排程付款单保存/提交校验：非排程下推触发时，已存在下游付款排程单的待排程付款单不能修改
 */
public class PaymentPayScheSaveOrSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Any non-empty isSchePush option value skips the whole check for every record in the
        // batch.
        if (EmptyUtil.isNoEmpty(getOption().getVariableValue("isSchePush", null))) {
            return;
        }
        List<Object> waitScheIds = new ArrayList<>(this.dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            if (payBill.getBoolean("iswaitsche") && payBill.getLong("id") != 0L) {
                waitScheIds.add(payBill.getPkValue());
            }
        }
        if (waitScheIds.isEmpty()) {
            return;
        }
        // Each returned row pairs a schedule bill number with one entry payment id, and only rows
        // whose payment id is among the collected ids come back.
        DynamicObjectCollection scheBills = QueryServiceHelper.query("psd_schedulebill", "billno,entrys.e_payid",
                new QFilter[]{new QFilter("entrys.e_payid", "in", waitScheIds)});
        if (scheBills.isEmpty()) {
            return;
        }
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            if (!payBill.getBoolean("iswaitsche")) {
                continue;
            }
            long payBillId = payBill.getLong("id");
            for (DynamicObject scheBill : scheBills) {
                if (scheBill.getLong("entrys.e_payid") == payBillId) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "【%1$s】待排程付款单存在下游的付款排程单【%2$s】，不能进行此操作。",
                            "PaymentPayScheSaveOrSubmitValidator_0", "fi-cas-opplugin"),
                            payBill.getString("billno"), scheBill.getString("billno")));
                    // Only the first matching schedule bill is named, so a bill linked to several
                    // schedule bills still gets a single message.
                    break;
                }
            }
        }
    }
}
