/*
 * Configures the submit operation for a foreign-currency exchange bill. It uses the same field
 * loading, organization validator and per-bill BillPropertyValueHandle as the save plugin, but
 * runs the write-back validator in SUBMITVALIDATE mode and adds stricter inline checks. Those
 * checks run in order: buying and selling currencies must differ, and the business date may not
 * fall before the organization's current period unless parameter cs103 is on. Selling local amount
 * must equal buying local amount plus exchange gain or loss, a positive commission needs a paying
 * account, and both accounts must be of the same kind. Each failed check throws KDBizException,
 * and its message starts with the bill number.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.opservice.impl.BillPropertyValueHandle;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.validator.ExchangeBillWriteBackValidator;
import kd.fi.cas.validator.OrgFinishinitValidator;

/**
 * desc:外币兑换提交插件
 *
 */
public class ExchangeBillSubmitOp extends AbstractOperationServicePlugIn {
    /**
     * Adds buyingaccount, which the account-kind check reads, to the save plugin's fields, along
     * with the receipt, payment and fee matching fields and commissionamount.
     */
    private List<String> getSelector() {
        List<String> list = new ArrayList<>(30);
        list.add("billno");
        list.add("billstatus");
        list.add("bizdate");
        list.add("sellinglocalamount");     //卖出本币金额
        list.add("buyinglocalamount");      //买入本币金额
        list.add("exchangegainorloss");     //兑换损益
        list.add("commissionlocalamount");  //手续费本币金额
        list.add("paycommissionaccount");   //支付手续费账户
        list.add("sellingaccount");         //卖出账户
        list.add("buyingaccount");          //买入账户
        list.add("org");                    //财务组织
        list.add("buyingcurrency");         //买入币别
        list.add("sellingcurrency");        //卖出币别
        list.add("commissioncurrency");     //手续费币别
        list.add("basecurrency");           //本位币
        list.add("buyingexchangerate");     //买入汇率
        list.add("sellingexchangerate");    //卖出汇率
        list.add("commissionexchangerate"); //手续费汇率
        list.add("quotation");              //汇率标价方向
        list.add("salequotation");          //卖出标价方向
        list.add("otherquotation");         //手续费标价方向
        list.add("exratetable");            //汇率表
        list.add("exratedate");             //取汇率日期
        list.add("buymatchamount");         //实收核销金额
        list.add("buyunmatchamount");       //实收未核销金额
        list.add("buymatchflagmsg");        //实收核销状态
        list.add("sellmatchamount");        //实付核销金额
        list.add("sellunmatchamount");      //实付未核销金额
        list.add("sellmatchflagmsg");       //实付核销状态
        list.add("feematchamount");         //手续费已核销金额
        list.add("feeunmatchamount");       //手续费未核销金额
        list.add("feematchflagmsg");        //手续费核销状态
        list.add("commissionamount");       //手续费
        list.add("sourcebilltype");         //来源单据类型
        return list;
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        fields.addAll(getSelector());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new OrgFinishinitValidator());
        e.getValidators().add(new ExchangeBillWriteBackValidator(WriteBackOperateEnum.SUBMITVALIDATE));

        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // Throwing instead of calling addMessage leaves the loop at the first failing
                // bill, so this validator does not check later bills in the same batch.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject exchangeBill = dataEntity.getDataEntity();

                    DynamicObject buyingcurrency = exchangeBill.getDynamicObject("buyingcurrency");
                    DynamicObject sellingcurrency = exchangeBill.getDynamicObject("sellingcurrency");
                    // isNotValue is true only when both currencies are set, so if either is
                    // missing, this check is skipped.
                    boolean isNotValue = CasHelper.isNotEmpty(buyingcurrency) && CasHelper.isNotEmpty(sellingcurrency);
                    // Currencies are compared by primary key, so two loaded objects for the same
                    // currency record count as the same currency.
                    if (isNotValue && buyingcurrency.getPkValue().equals(sellingcurrency.getPkValue())) {
                        // %s：买入和卖出币别不可以为同一币别
                        throw new KDBizException(String.format(ResManager.loadKDString("%s：买入和卖出币别不可以为同一币别", "ExchangeBillSubmitOp_4", "fi-cas-opplugin", new Object[0]),exchangeBill.getString("billno")));
                    }

                    // 业务日期早于当前期间开始日期时，除非开启系统参数 cs103，否则不允许提交
                    Date bizDate = exchangeBill.getDate("bizdate");
                    // The org is read without a null check, so the bill must have its org filled
                    // before this step. The period and the cs103 flag are looked up per bill by
                    // that org's id.
                    DynamicObject currentPeriod = SystemStatusCtrolHelper.getCurrentPeriod(exchangeBill.getDynamicObject("org").getLong("id"));
                    boolean parameterBoolean = SystemParameterHelper.getParameterBoolean(exchangeBill.getDynamicObject("org").getLong("id"), "cs103");

                    // If there is no current period, the date check is skipped; otherwise bizdate
                    // must be set. Because before is strict, a business date equal to beginDate
                    // passes, while one day earlier is rejected unless cs103 is true.
                    if (currentPeriod != null && bizDate.before(currentPeriod.getDate("beginDate")) && !parameterBoolean) {
                        // %s：不允许录入当前期间之前的外币兑换单！
                        throw new KDBizException(String.format(ResManager.loadKDString("%s：不允许录入当前期间之前的外币兑换单！", "ExchangeBillSubmitOp_1", "fi-cas-opplugin", new Object[0]),exchangeBill.getString("billno")));
                    }

                    // These four amounts are used without null checks, so each must be set on the
                    // loaded bill.
                    BigDecimal actualSellingLocalAmt = exchangeBill.getBigDecimal("sellinglocalamount");   //实际录入的卖出本币金额
                    BigDecimal buyingLocalAmount = exchangeBill.getBigDecimal("buyinglocalamount");        //买入本币金额
                    BigDecimal exchangeGainorLoss = exchangeBill.getBigDecimal("exchangegainorloss");      //兑换损益
                    BigDecimal commissionLocalAmount = exchangeBill.getBigDecimal("commissionlocalamount");//手续费本币金额

                    // compareTo ignores scale, so 695.00 equals 695. For example, a buying local
                    // amount of 700 and a gain or loss of -5 give 695, so an entered selling local
                    // amount of 700 is rejected.
                    BigDecimal theoreticalSellingLocalAmt = buyingLocalAmount.add(exchangeGainorLoss); // 理论卖出本币金额=买入金额+损益金额，若不一致则抛出异常
                    if (actualSellingLocalAmt.compareTo(theoreticalSellingLocalAmt) != 0) {
                        // %s：请检查输入的金额。现有的输入金额不满足【卖出本币金额=买入本币金额+汇兑损益】
                        throw new KDBizException(String.format(ResManager.loadKDString("%s：请检查输入的金额。现有的输入金额不满足【卖出本币金额=买入本币金额+汇兑损益】", "ExchangeBillSubmitOp_2", "fi-cas-opplugin", new Object[0]),exchangeBill.getString("billno")));
                    }

                    //手续费大于0
                    if (commissionLocalAmount.compareTo(BigDecimal.ZERO) > 0) {
                        // Reached only when the commission local amount is strictly positive; with
                        // a zero or negative commission, no paying account is needed.
                        DynamicObject paycommissionAccount = exchangeBill.getDynamicObject("paycommissionaccount");
                        if(paycommissionAccount == null){
                            // %s：请选择手续费付款账户！
                            throw new KDBizException(String.format(ResManager.loadKDString("%s：请选择手续费付款账户！", "ExchangeBillSubmitOp_3", "fi-cas-opplugin", new Object[0]),exchangeBill.getString("billno")));
                        }
                    }
                    //卖出账户和买入账户须同为内部账户或同为银行账户
                    DynamicObject buyAccount = exchangeBill.getDynamicObject("buyingaccount");
                    DynamicObject sellingAccount = exchangeBill.getDynamicObject("sellingaccount");
                    // isIfmBankAcc classifies each account, and the check below compares only the
                    // two resulting flags.
                    boolean isSellInnerAcc = PayBillCrossHelper.isIfmBankAcc(sellingAccount);
                    boolean isPayInnerAcc = PayBillCrossHelper.isIfmBankAcc(buyAccount);
                    // Passes only when the two flags are equal, through the empty branch. A mixed
                    // pair, such as an inner selling account with a bank buying account, goes to
                    // the else branch and throws.
                    if ((isSellInnerAcc && isPayInnerAcc) || (!isSellInnerAcc && !isPayInnerAcc)) {
                        ;
                    } else {
                        // %s：外币兑换不支持银行账户和内部账户之间的兑换！
                        throw new KDBizException(String.format(ResManager.loadKDString("%s：外币兑换不支持银行账户和内部账户之间的兑换！", "ExchangeBillSubmitOp_5", "fi-cas-opplugin", new Object[0]),exchangeBill.getString("billno")));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject info : e.getDataEntities()) {
            // Same per-bill handle construction as the save plugin: the instance is not kept, so
            // its work happens in the constructor.
            new BillPropertyValueHandle(info);
        }
    }
}
