/*
 * Re-checks each claim bill at audit against its notice bill, found by matching the notice billno
 * to the claim's claimno. The claim must have entries, and a missing notice ends that bill's
 * checks after one error. The notice status allowed depends on claimtype: WAIT, PART or CLAIMED
 * for CLAIM, SURE or CHANGE for CHANGE, and SURE or APPEAL for APPEAL and ADJUST. When the notice
 * is PART or CLAIMED and payamount is zero, the payer fields on both bills must match.
 */
package kd.fi.cas.validator.recclaim;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;

/**
 * description: 认领单审核校验
 *
 */
public class ClaimBillAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject claimData = data.getDataEntity();
            // 认领明细不能为空
            DynamicObjectCollection currencyNewCol = claimData.getDynamicObjectCollection("entryentity");
            // Empty entries add an error but do not skip the checks below.
            if (currencyNewCol == null || currencyNewCol.size() < 1) {
                String msg = ResManager.loadKDString("请填充认领单,收款认领明细数据", "ClaimBillSubmitValidator_1", "fi-cas-opplugin", new Object[0]);
                this.addMessage(data, msg, ErrorLevel.Error);
            }
            //审核的时候需要再判断一次关联的通知单状态
            String claimno = claimData.getString("claimno");
            QFilter billnoQf = new QFilter("billno", "=", claimno);
            // One query per claim bill, loading only the status and payer fields used below.
            DynamicObject[] load = BusinessDataServiceHelper.load("cas_claimcenterbill", "id,claimstatus,recpaytype,paymenttype,recpayer", new QFilter[]{billnoQf});
            if(null==load ||load.length==0){
                String msg = ResManager.loadKDString("认领单已取消通知认领", "ClaimBillSubmitValidator_5", "fi-cas-opplugin", new Object[0]);
                this.addMessage(data, msg, ErrorLevel.Error);
                // Continue is needed because every later check reads load[0].
                continue;
            }
            String claimtype = claimData.getString("claimtype");
            // If several notices share the billno, only the first returned is used.
            DynamicObject claimBill = load[0];
            String claimstatus = claimBill.getString("claimstatus");
            //待认领、部分认领、已认领可以继续执行
            if(StringUtils.equals(claimtype, ClaimTypeEnum.CLAIM.getValue()) && !ClaimStatusEnum.WAIT.getValue().equals(claimstatus) && !ClaimStatusEnum.PART.getValue().equals(claimstatus) && !ClaimStatusEnum.CLAIMED.getValue().equals(claimstatus))
            {
                // Applies only to CLAIM type; other types are checked by the branches below.
                String msg = ResManager.loadKDString("通知单不为待认领、部分认领、已认领，无法审核认领单，请进行申诉处理", "ClaimBillSubmitValidator_7", "fi-cas-opplugin", new Object[0]);
                this.addMessage(data, msg, ErrorLevel.Error);
            }
            //变更单：已确认、变更中
            if(StringUtils.equals(claimtype, ClaimTypeEnum.CHANGE.getValue()) && !ClaimStatusEnum.SURE.getValue().equals(claimstatus) && !ClaimStatusEnum.CHANGE.getValue().equals(claimstatus))
            {
                // For CHANGE type, a notice in WAIT status fails here.
                String msg = ResManager.loadKDString("通知单不为已确认、变更中，无法审核变更单", "ClaimBillSubmitValidator_8", "fi-cas-opplugin", new Object[0]);
                this.addMessage(data, msg, ErrorLevel.Error);
            }
            //申诉单、线下调整单：已确认、申诉中
            if((StringUtils.equals(claimtype, ClaimTypeEnum.APPEAL.getValue()) ||StringUtils.equals(claimtype, ClaimTypeEnum.ADJUST.getValue())) && !ClaimStatusEnum.SURE.getValue().equals(claimstatus) && !ClaimStatusEnum.APPEAL.getValue().equals(claimstatus))
            {
                // APPEAL and ADJUST share the same allowed statuses.
                String msg = ResManager.loadKDString("通知单不为已确认、申诉中，无法审核申诉单", "ClaimBillSubmitValidator_9", "fi-cas-opplugin", new Object[0]);
                this.addMessage(data, msg, ErrorLevel.Error);
            }
            //认领状态为部分认领或者已认领，且payamount字段为0时，判断此时的付款人 paymenttype、收付款人 recpayer 字段与通知单是否一致,不正确则提示并不允许审核。
            BigDecimal payAmount = claimData.getBigDecimal("payamount");
            // Applies to every claim type; compareTo treats 0.00 as zero, and payamount must not
            // be null.
            if ((ClaimStatusEnum.PART.getValue().equals(claimstatus) || ClaimStatusEnum.CLAIMED.getValue().equals(claimstatus)) && payAmount.compareTo(BigDecimal.ZERO) == 0) {
                String paymenttype = claimBill.getString("paymenttype");
                String recpayer = claimBill.getString("recpayer");
                String paymenttypeStr = claimData.getString("paymenttype");
                String recpayerDy = claimData.getString("recpayer");
                // A mismatch in either paymenttype or recpayer is enough to block the audit.
                if (!StringUtils.equals(paymenttypeStr, paymenttype) || !StringUtils.equals(recpayerDy, recpayer)) {
                    String msg = ResManager.loadKDString("认领通知单与认领单付款人数据存在不一致。", "ClaimBillSubmitValidator_3", "fi-cas-opplugin", new Object[0]);
                    this.addMessage(data, msg, ErrorLevel.Error);
                }
            }
        }
    }

}
