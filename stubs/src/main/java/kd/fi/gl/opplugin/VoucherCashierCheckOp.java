package kd.fi.gl.opplugin;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the general ledger's cashier check of vouchers (gl_voucher "vouchercheck" / "voucheruncheck"): the
 * check marks the voucher checked (ischeck "c", the checker and the date), the uncheck marks it unchecked again
 * (ischeck "b"). A saved-only voucher (billstatus A) cannot be checked, a posted one cannot be unchecked.
 */
public class VoucherCashierCheckOp extends AbstractOperationServicePlugIn {

    public static final String CHECKED = "c";
    public static final String UNCHECKED = "b";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        final boolean check = "vouchercheck".equals(getOperateKey());
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity data : this.dataEntities) {
                    DynamicObject voucher = data.getDataEntity();
                    if (check && "A".equals(voucher.getString("billstatus"))) {
                        addErrorMessage(data, "凭证" + voucher.getString("billno") + "为暂存状态，不能出纳复核。");
                    } else if (!check && voucher.getBoolean("ispost")) {
                        addErrorMessage(data, "凭证" + voucher.getString("billno") + "已过账，不能取消出纳复核。");
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        boolean check = "vouchercheck".equals(getOperateKey());
        for (DynamicObject voucher : e.getDataEntities()) {
            voucher.set("ischeck", check ? CHECKED : UNCHECKED);
            voucher.set("cashier", check ? RequestContext.get().getCurrUserId() : null);
            voucher.set("cashierdate", check ? new Date() : null);
        }
        SaveServiceHelper.save(e.getDataEntities());
    }
}
