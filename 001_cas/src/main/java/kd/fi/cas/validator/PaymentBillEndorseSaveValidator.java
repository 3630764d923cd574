/*
 * Checks payment bills generated from a draft trade bill. Their source ids are collected, and one
 * query loads the status of those source bills. Each such bill is flagged when its source is gone
 * or not audited. Bills with any other source type pass.
 */
package kd.fi.cas.validator;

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
 * 背书转单保存校验：由票据背书业务处理单生成的付款单，源背书单须存在且已审核；直接新增的付款单不校验
 */
public class PaymentBillEndorseSaveValidator extends AbstractValidator {

    private static final String DRAFT_TRADE_BILL = "cdm_drafttradebill";

    @Override
    public void validate() {
        Set<Long> sourceIds = new HashSet<>(this.dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            if (DRAFT_TRADE_BILL.equals(payBill.getString("sourcebilltype"))) {
                sourceIds.add(payBill.getLong("sourcebillid"));
            }
        }
        if (sourceIds.isEmpty()) {
            return;
        }
        DynamicObjectCollection tradeBills = QueryServiceHelper.query(DRAFT_TRADE_BILL, "id,billstatus",
                new QFilter[]{new QFilter("id", "in", sourceIds)});
        // Duplicate ids keep the first row. String.valueOf turns a null status into the text
        // "null", because toMap rejects null values. That keeps a missing row (no key) apart from
        // a row without a status.
        Map<Long, String> statusMap = tradeBills.stream()
                .collect(Collectors.toMap(d -> d.getLong("id"), d -> String.valueOf(d.getString("billstatus")), (a, b) -> a));
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            if (!DRAFT_TRADE_BILL.equals(payBill.getString("sourcebilltype"))) {
                continue;
            }
            // Null here means the query did not return the source bill.
            String status = statusMap.get(payBill.getLong("sourcebillid"));
            if (status == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("源背书业务处理单不存在，不能保存付款单。",
                        "PaymentBillEndorseSaveValidator_0", "fi-cas-opplugin"));
            } else if (!BillStatusEnum.AUDIT.getValue().equals(status)) {
                // Any status other than audited fails, the saved status included.
                this.addErrorMessage(dataEntity, ResManager.loadKDString("源背书业务处理单不是已审核状态，不能保存付款单。",
                        "PaymentBillEndorseSaveValidator_1", "fi-cas-opplugin"));
            }
        }
    }
}
