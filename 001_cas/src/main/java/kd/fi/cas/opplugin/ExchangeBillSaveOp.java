/*
 * Configures the save operation for a foreign-currency exchange bill. It adds the bill fields it
 * needs to the list the platform loads and registers three validators: organization
 * initialization, write-back in SAVEVALIDATE mode, and an inline check for a missing exchange rate
 * table. When the operation transaction begins, it builds a BillPropertyValueHandle for each bill.
 * The inline validator reads sourcebilltype and exratetable, which is why both are in the field
 * list.
 */
package kd.fi.cas.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.opservice.impl.BillPropertyValueHandle;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.validator.ExchangeBillWriteBackValidator;
import kd.fi.cas.validator.OrgFinishinitValidator;

/**
 * desc:外币兑换保存插件
 *
 */
public class ExchangeBillSaveOp extends AbstractOperationServicePlugIn {
    /**
     * Builds a new list on each call, and the order of keys has no meaning. Unlike the submit
     * plugin's list, it has no buyingaccount and no match-amount fields.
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
        list.add("sourcebilltype");         //来源单据类型
        return list;
    }
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        // Appends to the platform's own key list rather than replacing it, so keys that super or
        // other plugins requested are kept.
        fields.addAll(getSelector());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new OrgFinishinitValidator());
        // SAVEVALIDATE selects the save-time write-back checks; the submit plugin passes
        // SUBMITVALIDATE to the same validator.
        e.getValidators().add(new ExchangeBillWriteBackValidator(WriteBackOperateEnum.SAVEVALIDATE));
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // Each failing bill gets its own message through addMessage instead of an
                // exception, so every bill in the batch is checked.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject exchangeBill = dataEntity.getDataEntity();
                    String sourceBillType = exchangeBill.getString("sourcebilltype");
                    //无来源单据类型时,汇率表必填
                    DynamicObject exrateTable = exchangeBill.getDynamicObject("exratetable");
                    // Only a null source bill type counts as missing, so a bill with any non-null
                    // source bill type may be saved without an exchange rate table.
                    if(sourceBillType == null && exrateTable == null){
                        this.addMessage(dataEntity,ResManager.loadKDString("请填写“汇率表”。", "ExchangeBillSaveOp_0", "fi-cas-opplugin", new Object[0]));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject info : e.getDataEntities()) {
            // The handle instance is not kept, so whatever it does to the bill happens in its
            // constructor.
            new BillPropertyValueHandle(info);
        }
    }
}
