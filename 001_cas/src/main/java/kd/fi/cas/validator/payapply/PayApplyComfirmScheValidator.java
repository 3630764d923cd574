/*
 * Checks payment applications before payment scheduling is confirmed, adding error messages to
 * each bill that fails. For each bill it first checks the header: the bill is saved, not voided,
 * not in submitted status and marked unpaid. It then checks the application entries (some present,
 * none changing) and the payment-detail rows (at least one unpaid, and the non-cancelled total
 * equal to the application total). Last, for each detail row, it checks settlement type, payer
 * account and payment channel against the pay org, the currency and the account's flags. An
 * unsaved or voided bill sets a force-stop flag that suppresses every later check message for that
 * bill, while other failures let checking go on so that all problems are reported together.
 */
package kd.fi.cas.validator.payapply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.enums.PayApplyBillStatusEnum;
import kd.fi.cas.enums.PayApplyPayStatusEnum;
import kd.fi.cas.enums.PayApplyRecChgStatusEnum;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.opplugin.payapply.PayApplyComfirmScheOp;
import kd.fi.cas.util.EmptyUtil;

public class PayApplyComfirmScheValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(PayApplyComfirmScheOp.class);

    @Override
    public void validate() {
        // Each entity is validated on its own, and every message is attached to the entity that
        // produced it.
        for(ExtendedDataEntity dataEntity : this.dataEntities){
            DynamicObject payApplyDy = dataEntity.getDataEntity();
            // result turns false on any failure and never turns back, so it is cumulative across
            // the whole bill. isForceStop marks failures after which every later guarded check
            // stays silent, so only the root error is shown.
            boolean result = true;
            boolean isForceStop = false;
            
            // A missing primary key maps to 0, which is treated as an unsaved bill; for example, a
            // null pk gives id 0 and triggers the save-first error.
            long id = Optional.ofNullable(payApplyDy.getPkValue()).map(o -> Long.parseLong(o.toString())).orElseGet(() -> 0L);
            if(0 == Long.compare(id,0L)){
                this.addErrorMessage(dataEntity,ResManager.loadKDString("请先保存单据，再进行确认排款操作","PayApplyBatchScheValidator_7", "fi-cas-opplugin"));
                result = false;
                isForceStop = true;
            }
            
            // This check is not guarded by isForceStop, so an unsaved bill that is also voided
            // gets both messages.
            if(payApplyDy.getBoolean("invalidflag")){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款申请单已经作废，不支持进行业务处理。", "PayApplyComfirmScheValidator_0", "fi-cas-opplugin", new Object[0]));
                result = false;
                isForceStop = true;
            }
            
            String billStatus = payApplyDy.getString("billstatus");
            // Only the submitted status is rejected here; every other bill status passes this
            // check.
            if(!isForceStop && PayApplyBillStatusEnum.SUBMIT.getValue().equals(billStatus)){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有暂存或者审核通过的付款申请单允许操作确认排款", "PayApplyComfirmScheValidator_16", "fi-cas-opplugin", new Object[0]));
                result = false;
            }
            
            String headerstatus = payApplyDy.getString("paidstatus");
            // The header paid status must equal NOTPAYING exactly; any other value, including
            // null, fails.
            if(!isForceStop && !PayApplyPayStatusEnum.NOTPAYING.getValue().equals(headerstatus)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("非未付款单据，不支持进行确认排款处理", "PayApplyComfirmScheValidator_15", "fi-cas-opplugin", new Object[0]));
                result = false;
            }

            // 存在申请分录数据变更中的状态
            Set<String> chgStatus = new HashSet<>(16);
            // 申请单金额
            DynamicObjectCollection applyEntryCol = payApplyDy.getDynamicObjectCollection("cas_payapplyentry");
            BigDecimal payApplyAmt = BigDecimal.ZERO;
            // The else branch also runs when the bill is force-stopped, so the application total
            // is still summed in that case.
            if(!isForceStop && (null == applyEntryCol || applyEntryCol.size() == 0)){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请先填写申请明细再发起排款", "PayApplyComfirmScheValidator_12", "fi-cas-opplugin", new Object[0]));
                result = false;
            } else {
                for (DynamicObject entry : applyEntryCol) {
                    String chgstatus = entry.getString("e_chgstatus");
                    // Every application entry counts toward payApplyAmt, whatever its change
                    // status.
                    payApplyAmt = payApplyAmt.add(entry.getBigDecimal("e_payeeamount"));
                    // The set acts only as a flag: it is non-empty exactly when at least one entry
                    // is in the changing state.
                    if(chgstatus.equals(PayApplyRecChgStatusEnum.CHGING.getValue())) {
                        chgStatus.add(chgstatus);
                    }
                }
            }
            if(!isForceStop && !chgStatus.isEmpty()){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("所选数据的申请分录数据存在变更中状态，不支持进行确认排款处理", "PayApplyComfirmScheValidator_14", "fi-cas-opplugin", new Object[0]));
                result = false;
            }
            
            DynamicObjectCollection payApplyEntryCol = payApplyDy.getDynamicObjectCollection("cas_payinfo");
            // 存在未付款状态的付款明细
            Set<String> status = new HashSet<>(16);
            BigDecimal payInfoAmt = BigDecimal.ZERO;
            // Detail rows are scanned twice: this pass collects totals, and the later pass checks
            // fields row by row. For example, rows of 100 (not paying), 50 (cancelled) and 30
            // (paid) give a payInfoAmt of 130 and a non-empty status set.
            for (DynamicObject entry : payApplyEntryCol) {
                String payStatus = entry.getString("entry_paystatus");
                if(payStatus.equals(PayStatusEnum.NOTPAYING.getValue())){
                    status.add(payStatus);
                }
                //剔除已撤销的付款明细
                if(!payStatus.equals(PayStatusEnum.CLANCEL.getValue())){
                    payInfoAmt = payInfoAmt.add(entry.getBigDecimal("entry_payeeamount"));
                }
            }
            // If no row is still unpaid, there is nothing left to schedule.
            if(!isForceStop && status.isEmpty()){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("均已排款或者下推付款，无需进行确认排款", "PayApplyComfirmScheValidator_13", "fi-cas-opplugin", new Object[0]));
                result = false;
            }
            // compareTo ignores scale, so 100.00 and 100 are treated as equal; only a real
            // difference in value fails.
            if(!isForceStop && payInfoAmt.compareTo(payApplyAmt) != 0){
                this.addErrorMessage(dataEntity,ResManager.loadKDString("付款明细总金额和申请明细总金额不一致，不支持排款", "PayApplyComfirmScheValidator_19", "fi-cas-opplugin", new Object[0]));
                result = false;
            }
            if(!isForceStop){
                // count is the 1-based row number shown in messages. It is incremented at the end
                // of every iteration, so the numbers stay aligned even when a row fails.
                int count  = 1;
                for (DynamicObject payApplyEntry : payApplyEntryCol) {
                    // 结算方式
                    DynamicObject settlementTypeObj = payApplyEntry.getDynamicObject("entry_settlementtype");
                    if(null == settlementTypeObj){
                        this.addErrorMessage(dataEntity,String.format(ResManager.loadKDString("当前单的付款明细分录第 %s 行：结算方式为空，不允许进行排款操作","PayApplyComfirmScheValidator_2", "fi-cas-opplugin"),count));
                        result = false;
                    }
                    // 付款账户
                    DynamicObject payAcctObj = payApplyEntry.getDynamicObject("entry_payeraccbank");
                    if(null == payAcctObj){
                        this.addErrorMessage(dataEntity,String.format(ResManager.loadKDString("当前单的付款明细分录第 %s 行：付款账户为空，不允许进行排款操作","PayApplyComfirmScheValidator_3", "fi-cas-opplugin"),count));
                        result = false;
                    }
                    // 支付渠道
                    String paymentChannel = payApplyEntry.getString("entry_paymentchannel");
                    if(EmptyUtil.isEmpty(paymentChannel)){
                        this.addErrorMessage(dataEntity,String.format(ResManager.loadKDString("当前单的付款明细分录第 %s 行：支付渠道为空，不允许进行排款操作","PayApplyComfirmScheValidator_4", "fi-cas-opplugin"),count));
                        result = false;
                    }
                    // 结算方式，付款账户，支付渠道其中一个为空都不需要校验
                    if(null != settlementTypeObj && null != payAcctObj && !EmptyUtil.isEmpty(paymentChannel)) {
                        // 1。结算方式
                        boolean judge = true;
                        String type = settlementTypeObj.getString("settlementtype");
                        if(SettleMentTypeEnum.MONEY.getValue().equals(type)){
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("当前单的付款明细分录第 %s 行：结算方式暂不支持现金类型，不允许进行排款操作","PayApplyComfirmScheValidator_5", "fi-cas-opplugin"),count));
                            result = false;
                            judge = false;
                        }
                        // 2。付款账号
                        if(judge){
                            // The account must exist with normal status, be usable by the bill's
                            // pay org through the base-data filter, list the application's payee
                            // currency among its currencies and match the row's account id.
                            QFilter filter = new QFilter("acctstatus", "=", "normal");
                            DynamicObject payOrg = payApplyDy.getDynamicObject("payorg");
                            QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", Long.valueOf(payOrg.getPkValue().toString()));
                            filter.and(acctFilter);
                            // 币别根据申请单的，不根据付款明细分录的币别走
                            DynamicObject payeeCurrency = payApplyDy.getDynamicObject("payeecurrency");
                            Object acctCurrencyId = null;
                            if(null != payeeCurrency){
                                acctCurrencyId = payeeCurrency.getPkValue();
                            }
                            filter.and("currency.fbasedataid.id","in",acctCurrencyId);
                            filter.and("id","=",payAcctObj.getPkValue());
                            boolean exist = QueryServiceHelper.exists("bd_accountbanks", new QFilter[]{filter});
                            if(!exist){
                                this.addErrorMessage(dataEntity,String.format(ResManager.loadKDString("当前单的付款明细分录第 %s 行：付款帐号使用组织不为付款组织或币别不包含收款币别或账户状态为非正常的银行账号，不允许进行排款操作","PayApplyComfirmScheValidator_6", "fi-cas-opplugin"),count));
                                judge = false;
                                result = false;
                            }
                        }
                        // 3。支付渠道
                        if(judge){
                            // Allowed channels come from the account flags: counter is always
                            // allowed, bank-enterprise interface needs issetbankinterface, and
                            // online banking needs isopenbank. For example, with interface on and
                            // online off the allowed channels are BEI and COUNTER.
                            boolean issetbankinterface = payAcctObj.getBoolean("issetbankinterface");
                            boolean isopenbank  = payAcctObj.getBoolean("isopenbank");
                            List<String> values = new ArrayList<>(10);
                            if(issetbankinterface){
                                if(isopenbank){
                                    // 是否开通网上银行 是，是否开通银企接口是，则支付渠道为 银企、网银、柜台
                                    values = new ArrayList<String>(3){
                                        {
                                            add(PaymentChannelEnum.BEI.getValue());
                                            add(PaymentChannelEnum.ONLINEBANK.getValue());
                                            add(PaymentChannelEnum.COUNTER.getValue());
                                        }
                                    };
                                }else{
                                    // 是否开通网上银行 否，是否开通银企接口是，则支付渠道为 银企、柜台
                                    values = new ArrayList<String>(2){
                                        {
                                            add(PaymentChannelEnum.BEI.getValue());
                                            add(PaymentChannelEnum.COUNTER.getValue());
                                        }
                                    };
                                }
                            }else{
                                if(isopenbank){
                                    // 是否开通网上银行 是，是否开通银企接口否，则支付渠道为 网银、柜台
                                    values = new ArrayList<String>(2){
                                        {
                                            add(PaymentChannelEnum.ONLINEBANK.getValue());
                                            add(PaymentChannelEnum.COUNTER.getValue());
                                        }
                                    };
                                }else{
                                    // 是否开通网上银行 否，是否开通银企接口否，则支付渠道为 柜台
                                    values = new ArrayList<String>(2){
                                        {
                                            add(PaymentChannelEnum.COUNTER.getValue());
                                        }
                                    };
                                }
                            }
                            // The row's channel code must appear in the allowed list built above.
                            if(!values.contains(paymentChannel)){
                                this.addErrorMessage(dataEntity,String.format(ResManager.loadKDString("当前单的付款明细分录第 %s 行：支付渠道的不满足要求，不允许进行排款操作","PayApplyComfirmScheValidator_7", "fi-cas-opplugin"),count));
                                result = false;
                                judge = false;
                            }
                        }
                    }
                    // 校验均通过时，支付渠道为银企互联且未填写附言则提醒用户
                    if(result){
                        String usage = payApplyEntry.getString("entry_usage");
                        if(PaymentChannelEnum.BEI.getValue().equals(paymentChannel) && EmptyUtil.isEmpty(usage)){
                            this.addMessage(dataEntity,
                                    ResManager.loadKDString("操作确认","PayApplyComfirmScheValidator_8", "fi-cas-opplugin"),
                                    ResManager.loadKDString("支付渠道为银企互联，但转账附言未填写，是否继续？","PayApplyComfirmScheValidator_9", "fi-cas-opplugin"),
                                    ErrorLevel.Warning);
                        }

                    }
                    // The log line is written once per detail row and shows the cumulative result
                    // at that point.
                    logger.info(String.format("申请单【%s】确认排款校验结果: {%s};",payApplyDy.getString("billno"),result));
                    count++;
                }
            }
        }
    }
}
