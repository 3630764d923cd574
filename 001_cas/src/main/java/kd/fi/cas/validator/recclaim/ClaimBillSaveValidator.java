/*
 * Checks each claim bill before save against the notice bill whose billno equals the claim's
 * claimno, reporting problems through addMessage rather than throwing. Pay claims total their
 * payentity lines and compare the claim amount and actual totals with a claimable amount built
 * from the pay amount, the notice fee and the line sums. Other claims total their entryentity
 * lines, rebuild a claimable receipt amount and range-check the receivable total. Change claims
 * must also keep the source claim's actual total, and every receipt claim is finally passed to
 * RecClaimHelper.validateAmount.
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
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

public class ClaimBillSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Each entity is checked on its own, and checks after a failed one still run, so one
        // entity can collect several error messages.
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject claimData = data.getDataEntity();
            String claimno = claimData.getString("claimno");
            QFilter billnoQf = new QFilter("billno", "=", claimno);
            // Only bills[0] is read later, for fee, unclaimamount, singlestream and isaddfee.
            DynamicObject[] bills = BusinessDataServiceHelper.load("cas_claimcenterbill",
                    "id,claimstatus,recpaytype,paymenttype,recpayer,unclaimamount,isaddfee,fee,singlestream", new QFilter[]{billnoQf});
            // Without a notice bill the entity gets one error and all amount checks are skipped,
            // because they all read from bills[0].
            if (EmptyUtil.isEmpty(bills) || bills.length < 1) {
                String msg = ResManager.loadKDString("认领单已取消通知认领",
                        "ClaimBillSaveValidator_0", "fi-cas-opplugin");
                this.addMessage(data, msg, ErrorLevel.Error);
                continue;
            }

            BigDecimal payAmount = claimData.getBigDecimal("payamount");
            // Only the value "pay" takes this branch; any other business type, null included, is
            // treated as a receipt claim.
            if ("pay".equals(claimData.getString("businesstype"))) {
                BigDecimal sumpay = BigDecimal.ZERO;
                BigDecimal sumact = BigDecimal.ZERO;
                BigDecimal claimNotAmount = BigDecimal.ZERO;
                DynamicObjectCollection payentityCol = claimData.getDynamicObjectCollection("payentity");
                // Each payment line adds to the payable and actual totals; every line whose actual
                // amount is exactly zero adds its own error, so two such lines give two messages.
                for (DynamicObject payentity : payentityCol) {
                    sumpay = sumpay.add(payentity.getBigDecimal("e_payableamt"));
                    if ("pay".equals(claimData.getString("businesstype")) && BigDecimal.ZERO.compareTo(payentity.getBigDecimal("e_payactamt")) == 0) {
                        this.addMessage(data, ResManager.loadKDString("实付金额应该大于零。",
                                "ClaimBillSaveValidator_9", "fi-cas-opplugin"), ErrorLevel.Error);
                    }
                    sumact = sumact.add(payentity.getBigDecimal("e_payactamt"));
                }
                BigDecimal claimAmount = claimData.getBigDecimal("claimamount");
                // Claimable equals the pay amount minus the notice fee, plus payable total, minus
                // actual total: pay 1000, fee 10, payable 200, actual 150 gives 1000 - 10 + 200 -
                // 150 = 1040.
                claimNotAmount = payAmount.subtract(bills[0].getBigDecimal("fee")).add(sumpay).subtract(sumact);
                Boolean singleStream = bills[0].getBoolean("singlestream");
                // A single-stream notice adds the fee back, cancelling the deduction, so the
                // example above becomes 1050.
                if (singleStream) {
                    claimNotAmount = claimNotAmount.add(bills[0].getBigDecimal("fee"));
                }

                // Both sign checks let zero through on either side; only a positive pay amount
                // with a negative claim, or the reverse, is rejected.
                if (payAmount.compareTo(BigDecimal.ZERO) > 0 && claimAmount.compareTo(BigDecimal.ZERO) < 0) {
                    String msg = ResManager.loadKDString("认领金额的方向必须与付款金额的方向一致。",
                            "ClaimBillSaveValidator_7", "fi-cas-opplugin");
                    this.addMessage(data, msg, ErrorLevel.Error);
                }
                if (payAmount.compareTo(BigDecimal.ZERO) < 0 && claimAmount.compareTo(BigDecimal.ZERO) > 0) {
                    String msg = ResManager.loadKDString("认领金额的方向必须与付款金额的方向一致。",
                            "ClaimBillSaveValidator_7", "fi-cas-opplugin");
                    this.addMessage(data, msg, ErrorLevel.Error);
                }

                if (null != claimAmount && claimAmount.compareTo(claimNotAmount) > 0) {
                    String msg = String.format(ResManager.loadKDString("认领金额不等于0，且必须小于等于可认领金额%s",
                            "ClaimBillSaveValidator_6", "fi-cas-opplugin"), claimNotAmount.setScale(claimData.getDynamicObject("currency").getInt("amtprecision"), 4));
                    this.addMessage(data, msg, ErrorLevel.Error);
                }

                // cs120: whether claiming more than the unclaimed amount is allowed
                boolean isExcess = SystemParameterHelper.getParameterBoolean(
                        claimData.getDynamicObject("org").getLong("id"), "cs120");

                // When cs120 is off, the actual total of the lines, not the claim amount, must not
                // exceed the notice bill's unclaimed amount.
                if (!isExcess && sumact.compareTo(bills[0].getBigDecimal("unclaimamount")) > 0) {
                    String msg = ResManager.loadKDString("不允许超额认领，即认领单明细的“实付金额”合计，必须小于等于未认领金额",
                            "ClaimBillSaveValidator_1_1", "fi-cas-opplugin");
                    this.addMessage(data, msg, ErrorLevel.Error);
                }

            } else {

                // The notice's isaddfee flag decides both the per-line fee rule and whether the
                // notice fee enters the claimable amount.
                Boolean isaddfee = bills[0].getBoolean("isaddfee");
                BigDecimal reamount = claimData.getBigDecimal("reamount");
                DynamicObjectCollection entryentity = claimData.getDynamicObjectCollection("entryentity");
                BigDecimal sumrec = BigDecimal.ZERO;
                BigDecimal sumfee = BigDecimal.ZERO;
                BigDecimal sumdis = BigDecimal.ZERO;
                BigDecimal sumact = BigDecimal.ZERO;
                // i is the 1-based row number used in the message, and it advances after the check
                // so the first row reports 1.
                int i = 1;
                for (DynamicObject dynamicObject : entryentity) {

                    // Change and appeal claims are exempt; any other claim on a notice with added
                    // fee must keep every row's fee at zero.
                    if (!StringUtils.equals(ClaimTypeEnum.CHANGE.getValue(), claimData.getString("claimtype"))
                            && !StringUtils.equals(ClaimTypeEnum.APPEAL.getValue(), claimData.getString("claimtype"))
                            && isaddfee && dynamicObject.getBigDecimal("e_fee").compareTo(BigDecimal.ZERO) != 0) {
                        String msg = String.format(ResManager.loadKDString("通知单已补充手续费，第%s行手续费金额必须为0，请删除此认领单重新认领",
                                "ClaimBillSaveValidator_3", "fi-cas-opplugin"), i);
                        this.addMessage(data, msg, ErrorLevel.Error);
                    }
                    i++;
                    sumrec = sumrec.add(dynamicObject.getBigDecimal("e_receivableamt"));
                    sumfee = sumfee.add(dynamicObject.getBigDecimal("e_fee"));
                    sumdis = sumdis.add(dynamicObject.getBigDecimal("e_discountamt"));
                    sumact = sumact.add(dynamicObject.getBigDecimal("e_actamt"));
                }
                if (isaddfee) {
                    // With added fee: reamount 500, fee 5, fee total 5, receivable 300, actual 290
                    // gives 500 + 5 - 5 + 300 - 290 = 510.
                    reamount = reamount.add(bills[0].getBigDecimal("fee")).subtract(sumfee).add(sumrec).subtract(sumact);
                } else {
                    reamount = reamount.add(sumrec).subtract(sumact);
                }

                // The receivable total must be above zero and at most the rebuilt claimable
                // amount; with 510 above, 300 passes and 0 or 520 fails.
                if (sumrec.compareTo(BigDecimal.ZERO) <= 0 || sumrec.compareTo(reamount) > 0) {
                    String msg = String.format(ResManager.loadKDString(
                            "认领金额必须大于0，且必须小于等于可认领金额%s（收款金额+补充手续费金额+现金折扣合计）",
                            "ClaimBillSaveValidator_1_2", "fi-cas-opplugin"),
                            reamount.setScale(claimData.getDynamicObject("currency").getInt("amtprecision"), 4));
                    this.addMessage(data, msg, ErrorLevel.Error);
                }

                //变更
                if (StringUtils.equals(ClaimTypeEnum.CHANGE.getValue(), claimData.getString("claimtype"))) {
                    Long sourceclaimid = claimData.getLong("sourceclaimid");
                    DynamicObject[] sourceclaims = BusinessDataServiceHelper.load("cas_claimbill",
                            "entryentity.e_actamt", new QFilter[]{new QFilter("id", "=", sourceclaimid)});
                    // If the source claim is not found, the change check is skipped without any
                    // message.
                    if (EmptyUtil.isNoEmpty(sourceclaims)) {
                        DynamicObject sourceclaim = sourceclaims[0];
                        DynamicObjectCollection entrys = sourceclaim.getDynamicObjectCollection("entryentity");
                        BigDecimal oldsumact = entrys.stream().map(dy -> dy.getBigDecimal("e_actamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                        if (sumact.compareTo(oldsumact) != 0) {
                            String msg = String.format(ResManager.loadKDString("不能变更实收总金额，原实收总金额为%s", "ClaimBillSaveValidator_4",
                                    "fi-cas-opplugin"), oldsumact.setScale(claimData.getDynamicObject("currency").getInt("amtprecision"), 4));
                            this.addMessage(data, msg, ErrorLevel.Error);
                        }
                    }
                }

                // Any non-empty text returned by the helper is reported as one more error.
                String valuedateInfo = RecClaimHelper.validateAmount(claimData);
                if (EmptyUtil.isNoEmpty(valuedateInfo)) {
                    this.addMessage(data, valuedateInfo, ErrorLevel.Error);
                }
            }

        }

    }

}
