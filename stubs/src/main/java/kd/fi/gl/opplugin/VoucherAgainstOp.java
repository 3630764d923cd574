package kd.fi.gl.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the general ledger's voucher reversal (gl_voucher "voucheragainst"): each posted voucher gets a red
 * voucher (isreverse, sourcebill = the voucher, every entry's amounts negated, submitted) and is marked reversed
 * (hasreverse). An unposted or already reversed voucher is refused.
 */
public class VoucherAgainstOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity data : this.dataEntities) {
                    DynamicObject voucher = data.getDataEntity();
                    if (!voucher.getBoolean("ispost")) {
                        addErrorMessage(data, "凭证" + voucher.getString("billno") + "未过账，不能冲销。");
                    } else if (voucher.getBoolean("hasreverse") || voucher.getBoolean("isreverse")) {
                        addErrorMessage(data, "凭证" + voucher.getString("billno") + "已冲销或为冲销凭证，不能冲销。");
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<DynamicObject> saved = new ArrayList<>();
        for (DynamicObject voucher : e.getDataEntities()) {
            DynamicObject red = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
            for (Map.Entry<String, Object> v : voucher.getValues().entrySet()) {
                if (!(v.getValue() instanceof DynamicObjectCollection)) {
                    red.set(v.getKey(), v.getValue());
                }
            }
            red.set("id", DBServiceHelper.genGlobalLongId());
            red.set("billno", voucher.getString("billno") + "-R");
            red.set("billstatus", "B");
            red.set("isreverse", Boolean.TRUE);
            red.set("hasreverse", Boolean.FALSE);
            red.set("ispost", Boolean.FALSE);
            red.set("ischeck", VoucherCashierCheckOp.UNCHECKED);
            red.set("sourcebill", voucher.getPkValue());
            red.set("createtime", new Date());
            DynamicObjectCollection redEntries = red.getDynamicObjectCollection("entries");
            for (DynamicObject entry : voucher.getDynamicObjectCollection("entries")) {
                DynamicObject redEntry = redEntries.addNew();
                for (Map.Entry<String, Object> v : entry.getValues().entrySet()) {
                    redEntry.set(v.getKey(), v.getValue());
                }
                redEntry.set("id", DBServiceHelper.genGlobalLongId());
                redEntry.set("debitori", negate(entry.getBigDecimal("debitori")));
                redEntry.set("creditori", negate(entry.getBigDecimal("creditori")));
                redEntry.set("debitlocal", negate(entry.getBigDecimal("debitlocal")));
                redEntry.set("creditlocal", negate(entry.getBigDecimal("creditlocal")));
            }
            voucher.set("hasreverse", Boolean.TRUE);
            saved.add(voucher);
            saved.add(red);
        }
        SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
    }

    private static BigDecimal negate(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value.negate();
    }
}
