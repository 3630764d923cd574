/*
 * Blocks submitting payment bills whose payer bank account is frozen or closed. Account ids from
 * the batch are collected and their acctstatus values read in one query. Each bill is then checked
 * against the status of its account. Bills without a payer account, or whose account is not found,
 * get no error.
 */
package kd.fi.cas.validator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.errorcode.PaymentErrorCode;

/**
 * 付款单提交时付款账户状态校验：冻结、已销户的付款银行账户不能提交付款
 */
public class AccountFreezeSubmitValidator extends AbstractValidator {

    private static final String STATUS_FREEZE = "freeze";

    private static final String STATUS_CLOSED = "closed";

    @Override
    public void validate() {
        // A set, so bills sharing an account lead to one lookup.
        Set<Long> acctIds = new HashSet<>(this.dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payerAcctBank = dataEntity.getDataEntity().getDynamicObject("payeracctbank");
            if (payerAcctBank != null) {
                acctIds.add(payerAcctBank.getLong("id"));
            }
        }
        // Without any payer account there is nothing to query.
        if (acctIds.isEmpty()) {
            return;
        }
        DynamicObjectCollection accts = QueryServiceHelper.query("bd_accountbanks", "id,acctstatus",
                new QFilter[]{new QFilter("id", "in", acctIds)});
        // String.valueOf turns a null status into "null", which matches neither check; the merge
        // function keeps the first row if an id repeats.
        Map<Long, String> statusMap = accts.stream()
                .collect(Collectors.toMap(d -> d.getLong("id"), d -> String.valueOf(d.getString("acctstatus")), (a, b) -> a));
        PaymentErrorCode errorCode = new PaymentErrorCode();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject payerAcctBank = dataEntity.getDataEntity().getDynamicObject("payeracctbank");
            if (payerAcctBank == null) {
                continue;
            }
            // An account missing from the query result gives a null status and passes.
            String acctStatus = statusMap.get(payerAcctBank.getLong("id"));
            // Frozen and closed have separate messages, and a bill gets at most one of them.
            if (STATUS_FREEZE.equals(acctStatus)) {
                this.addErrorMessage(dataEntity, errorCode.ACCOUNT_CANNOT_SUBMIT().getMessage());
            } else if (STATUS_CLOSED.equals(acctStatus)) {
                this.addErrorMessage(dataEntity, errorCode.ACCOUNT_CLOSED_SUBMIT().getMessage());
            }
        }
    }
}
