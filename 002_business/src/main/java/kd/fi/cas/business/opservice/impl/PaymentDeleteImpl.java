/*
 * Delete operation for a payment bill. getSelector lists the header fields to load, and validate
 * rejects the bill unless it is still in SAVE status, is not an entrusted payment and does not
 * come from a cas_recbill source. process then finds the transaction detail records whose
 * received-bill entries name this bill, passes each to AutoMatchHelper.deleteRecedBillEntry with
 * the bill id, and saves them. process checks nothing itself, so it relies on validate having run
 * first.
 */
package kd.fi.cas.business.opservice.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.business.helper.AutoMatchHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.opservice.AbstractOpService;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 付款单删除：只允许删除暂存、非收款单或委托付款生成的付款单，删除时解除交易明细与付款单的关联
 */
public class PaymentDeleteImpl extends AbstractOpService {

    /**
     * Entity of the transaction detail records that process loads, edits and saves back.
     */
    private static final String TRANS_DETAIL = "bei_transdetail_cas";

    @Override
    public List<String> getSelector() {
        // Capacity 8 covers the six field names added below without resizing.
        List<String> lst = new ArrayList<>(8);
        lst.add("billno");
        lst.add("billstatus");
        lst.add("sourcebilltype");
        lst.add("sourcebillid");
        lst.add("paymenttype");
        lst.add("hotaccount");
        return lst;
    }

    @Override
    public void validate(DynamicObject info) throws KDException {
        PaymentErrorCode errorCode = new PaymentErrorCode();
        // The status check runs first, so any bill not in SAVE status gets the status error even
        // when the entrust or source checks would also fail.
        if (!BillStatusEnum.SAVE.getValue().equals(info.getString("billstatus"))) {
            throw new KDBizException(errorCode.STATUS_CANNOT_DELETE());
        }
        if (PayBillHepler.isEntrust(info)) {
            throw new KDBizException(errorCode.WTRCBILL_CANNOT_DELETE());
        }
        // Only the cas_recbill source type blocks deletion; bills from other sources or with no
        // source type pass.
        if ("cas_recbill".equals(info.getString("sourcebilltype"))) {
            throw new KDBizException(errorCode.HASSRCBILL_CANNOT_DELETE());
        }
    }

    @Override
    public void process(DynamicObject info) throws KDException {
        Long billId = info.getLong("id");
        // Both conditions are needed: an entry with the same id but another bill type does not
        // match, so other bills' links stay intact.
        QFilter filter = new QFilter("recedbillentry.e_recedbillid", "=", billId)
                .and("recedbillentry.e_recedbilltype", "=", "cas_paybill");
        DynamicObject[] details = BusinessDataServiceHelper.load(TRANS_DETAIL,
                "id,recedbillentry,recedbillentry.e_recedbillid,recedbillentry.e_recedbilltype",
                new QFilter[] { filter });
        // No linked detail records means nothing to change, so the save call is skipped.
        if (details.length == 0) {
            return;
        }
        // Every detail is changed in memory first; one save call below then persists the whole
        // array.
        for (DynamicObject detail : details) {
            AutoMatchHelper.deleteRecedBillEntry(detail, billId);
        }
        SaveServiceHelper.save(details);
    }
}
