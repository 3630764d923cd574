/*
 * Blocks unaudit of any bill that still has a live general-ledger voucher. It asks DapVoucherUtil
 * for the ids of vouchers built from the bill, then loads the gl_voucher records among them that
 * are neither reversal vouchers nor already reversed.
 */
package kd.fi.cas.validator.voucher;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.CasHelper;

public class BillUnAuditValidate extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity :this.dataEntities){
            DynamicObject bill = dataEntity.getDataEntity();
            // The query covers only this bill's id, passed with its entity type name, and yields
            // the ids of vouchers built from it.
            Set<Long> vouchers = DapVoucherUtil.getBuildVch(Collections.singleton(bill.getPkValue()),bill.getDynamicObjectType().getName());
            QFilter[] filters = new QFilter[3];
            filters[0] = new QFilter("id", "in", vouchers);
            // A voucher counts only when both flags are "0", so a reversing voucher or one already
            // reversed does not block the unaudit.
            filters[1] = new QFilter("isreverse", "=","0");
            filters[2] = new QFilter("hasreverse","=","0");
            DynamicObject[] voucherObjs = BusinessDataServiceHelper.load("gl_voucher","id",filters);
            if(!CasHelper.isEmpty(voucherObjs)){
                this.addMessage(dataEntity,ResManager.loadKDString("单据已生成凭证，不能反审核！","BillUnAuditValidate_0","fi-cas-opplugin",new Object[0]), ErrorLevel.Error);
            }
        }
    }
}
