/*
 * Validates a refund request. The entry rows of the bill being operated on list candidate bills,
 * and the operation options carry the chosen row indexes and the receiving bill id. Problems are
 * collected into one list for the whole request and then added to every data entity, so the
 * request passes or fails as a whole. Only the first data entity's entry rows are read.
 */
package kd.fi.cas.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * 收款单退款（退票）校验：操作参数 rebillid 指定的收款单须为已收款且未退款，
 * 所选（操作参数 selected）付款单须为已付款状态，所选代发单分录须已发放成功且未退款
 */
public class ReceivingBillRefundValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Nothing is checked when there are no entities or when the option isdooperate is exactly
        // "false".
        if (this.dataEntities.length == 0 || "false".equals(getOption().getVariableValue("isdooperate", null))) {
            return;
        }
        List<String> errors = new ArrayList<>();
        String selectedText = getOption().getVariableValue("selected", null);
        // selected is a JSON array of zero-based row indexes, for example "[0,2]".
        List<Integer> seqList = EmptyUtil.isEmpty(selectedText) ? null
                : SerializationUtils.fromJsonStringToList(selectedText, Integer.class);
        // An empty selection is reported, but checking continues so the receiving bill's problems
        // are reported too.
        if (EmptyUtil.isEmpty(seqList)) {
            errors.add(ResManager.loadKDString("请选择需要退款的付款单据。", "ReceivingBillRefundValidator_0", "fi-cas-opplugin"));
        }
        String recBillId = getOption().getVariableValue("rebillid", null);
        // Only the fields needed by the checks below are loaded.
        DynamicObject recBill = EmptyUtil.isEmpty(recBillId) ? null
                : BusinessDataServiceHelper.loadSingle(recBillId, "cas_recbill", "id,billno,billstatus,isrefund");
        // The else-if chain reports at most one problem with the receiving bill, and the refunded
        // flag is tested before the status.
        if (recBill == null) {
            errors.add(ResManager.loadKDString("退款的收款单不存在。", "ReceivingBillRefundValidator_1", "fi-cas-opplugin"));
        } else if (recBill.getBoolean("isrefund")) {
            errors.add(String.format(ResManager.loadKDString("收款单%s已退款，不能重复退款。", "ReceivingBillRefundValidator_2",
                    "fi-cas-opplugin"), recBill.getString("billno")));
        } else if (!BillStatusEnum.PAY.getValue().equals(recBill.getString("billstatus"))) {
            errors.add(String.format(ResManager.loadKDString("收款单%s不是已收款状态，不能退款。", "ReceivingBillRefundValidator_3",
                    "fi-cas-opplugin"), recBill.getString("billno")));
        }
        if (EmptyUtil.isNoEmpty(seqList)) {
            DynamicObjectCollection rows = this.dataEntities[0].getDataEntity().getDynamicObjectCollection("entryentity");
            for (DynamicObject row : rows) {
                // seq is one-based while the selected indexes are zero-based, so the row with seq
                // 1 matches index 0.
                if (!seqList.contains(row.getInt("seq") - 1)) {
                    continue;
                }
                // Selected rows of any other bill type are not checked.
                String billType = row.getString("billtype");
                if ("cas_paybill".equals(billType)) {
                    validatePayBill(row.getLong("id"), errors);
                } else if ("cas_agentpaybill".equals(billType)) {
                    validateAgentPayBill(row.getLong("id"), row.getLong("entryid"), errors);
                }
            }
        }
        // Every error goes on every entity; for example, 2 errors and 3 entities give 6 messages.
        for (String error : errors) {
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                this.addErrorMessage(dataEntity, error);
            }
        }
    }

    /**
     * Adds an error when the payment bill cannot be found or is not in PAY status.
     */
    private void validatePayBill(long payBillId, List<String> errors) {
        DynamicObject payBill = BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill", "id,billno,billstatus");
        if (payBill == null) {
            errors.add(ResManager.loadKDString("所选付款单不存在。", "ReceivingBillRefundValidator_4", "fi-cas-opplugin"));
        } else if (!BillStatusEnum.PAY.getValue().equals(payBill.getString("billstatus"))) {
            errors.add(String.format(ResManager.loadKDString("付款单%s不是已付款状态，不能退款。", "ReceivingBillRefundValidator_5",
                    "fi-cas-opplugin"), payBill.getString("billno")));
        }
    }

    /**
     * Loads the agent-pay bill with its entry flags and tests only the row whose id equals
     * entryId. If no row has that id, no error is added.
     */
    private void validateAgentPayBill(long agentPayBillId, long entryId, List<String> errors) {
        DynamicObject agentPayBill = BusinessDataServiceHelper.loadSingle(agentPayBillId, "cas_agentpaybill",
                "id,billno,entry,entry.e_issuccess,entry.e_isrefund");
        if (agentPayBill == null) {
            errors.add(ResManager.loadKDString("所选代发单不存在。", "ReceivingBillRefundValidator_6", "fi-cas-opplugin"));
            return;
        }
        for (DynamicObject row : agentPayBill.getDynamicObjectCollection("entry")) {
            // The row fails if it was not paid out successfully or is already refunded.
            if (row.getLong("id") == entryId && (!row.getBoolean("e_issuccess") || row.getBoolean("e_isrefund"))) {
                errors.add(String.format(ResManager.loadKDString("代发单%s的所选分录未发放成功或已退款，不能退款。",
                        "ReceivingBillRefundValidator_7", "fi-cas-opplugin"), agentPayBill.getString("billno")));
            }
        }
    }
}
