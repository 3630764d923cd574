/*
 * Checks payment bills before submit. Org ids are gathered first so that the cs103 parameter and
 * the cashier current period are fetched once for all orgs. The second pass then checks each bill.
 * A bill not in the saved status gets a status error and no further check.
 */
package kd.fi.cas.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

/**
 * 付款单提交前校验：单据状态须为暂存；未开启参数 cs103 时，业务日期不能早于出纳当前期间
 */
public class PaymentBeforeSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        PaymentErrorCode errorCode = new PaymentErrorCode();
        Set<Long> orgIds = new HashSet<>(this.dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject org = dataEntity.getDataEntity().getDynamicObject("org");
            if (org != null) {
                orgIds.add(org.getLong("id"));
            }
        }
        // Both maps stay empty when no bill has an org, so no remote call is made and the lookups
        // below return null.
        Map<String, Object> orgParamMap = new HashMap<>(orgIds.size());
        Map<Long, DynamicObject> casInitMap = new HashMap<>(orgIds.size());
        if (!orgIds.isEmpty()) {
            orgParamMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds), "cs103");
            casInitMap = SystemStatusCtrolHelper.getCurrentPeriod(orgIds);
        }
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            if (!BillStatusEnum.SAVE.getValue().equals(payBill.getString("billstatus"))) {
                this.addErrorMessage(dataEntity, errorCode.STATUS_CANNOT_SUBMIT().getMessage());
                continue;
            }
            DynamicObject org = payBill.getDynamicObject("org");
            Date bizDate = payBill.getDate("bizdate");
            if (org == null || bizDate == null) {
                // Without an org or a business date there is nothing to compare, so the bill
                // passes.
                continue;
            }
            long orgId = org.getLong("id");
            // 允许录入当前期间之前的单据时不校验
            if (SystemParameterHelper.getBoolean(orgParamMap.get(String.valueOf(orgId)))) {
                continue;
            }
            DynamicObject casInit = casInitMap.get(orgId);
            // Orgs without an init record pass.
            if (casInit == null) {
                continue;
            }
            DynamicObject currentPeriod = casInit.getDynamicObject("currentperiod");
            Date beginDate = currentPeriod == null ? null : currentPeriod.getDate("begindate");
            // A missing current period or begin date lets the bill pass. before is strict, so a
            // business date equal to the begin date passes, while one a day earlier fails.
            if (beginDate != null && bizDate.before(beginDate)) {
                this.addErrorMessage(dataEntity, errorCode.BIZDATE_BEFORE_CURRENTPERIOD().getMessage());
            }
        }
    }
}
