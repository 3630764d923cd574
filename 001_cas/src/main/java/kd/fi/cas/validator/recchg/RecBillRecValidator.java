/*
 * Validates receipt bills before collection in two stages. validate rejects every bill whose
 * status is not audit and hands only audited bills to validateBooks. validateBooks keeps the bills
 * that need a journal entry and has the injected journal service adapter validate them in one
 * batch. It then maps each returned exception back to its bill by id.
 */
package kd.fi.cas.validator.recchg;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.journal.RecBillBookJournalBuilder;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.SystemParameterHelper;

/**
 * 收款单收款校验：只有已审核状态的收款单允许收款；需要登账的收款单，按收款单生成日记账并校验能否登账，
 * 校验通过的日记账留在日记账服务中，收款时登账
 */
public class RecBillRecValidator extends AbstractValidator {

    /**
     * Supplied through the constructor and used only for the batched book check; this validator
     * does no journal work of its own.
     */
    private JournalServiceAdapter journalServiceAdapter;

    public RecBillRecValidator(JournalServiceAdapter journalServiceAdapter) {
        this.journalServiceAdapter = journalServiceAdapter;
    }

    @Override
    public void validate() {
        List<ExtendedDataEntity> passed = new ArrayList<>(this.dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject recBill = dataEntity.getDataEntity();
            if (!BillStatusEnum.AUDIT.getValue().equals(recBill.getString("billstatus"))) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("收款单%s不是已审核状态，不允许收款。",
                        "RecBillRecValidator_0", "fi-cas-opplugin"), recBill.getString("billno")));
                // A rejected bill is kept out of the journal check, so it gets at most the status
                // message.
                continue;
            }
            passed.add(dataEntity);
        }
        validateBooks(passed);
    }

    private void validateBooks(List<ExtendedDataEntity> dataEntities) {
        List<DynamicObject> bookBills = new ArrayList<>(dataEntities.size());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject recBill = dataEntity.getDataEntity();
            if (isNeedBookJournal(recBill)) {
                bookBills.add(recBill);
            }
        }
        if (bookBills.isEmpty()) {
            return;
        }
        RecBillBookJournalBuilder builder = new RecBillBookJournalBuilder();
        builder.setIsValidata(Boolean.TRUE);
        // The adapter fills this map with one exception per failing bill id; an empty map means
        // every checked bill may be booked.
        Map<Long, Exception> errorResult = new HashMap<>(bookBills.size());
        journalServiceAdapter.validateBooks(builder, bookBills.toArray(new DynamicObject[0]), errorResult);
        if (errorResult.isEmpty()) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The lookup runs over all passed bills, not only the checked ones; a bill that needed
            // no journal has no key and gets no message.
            Exception error = errorResult.get(dataEntity.getDataEntity().getLong("id"));
            if (error != null) {
                this.addErrorMessage(dataEntity, error.getMessage());
            }
        }
    }

    /**
     * 有收款账户、实收金额不为 0、且收款组织按单据（或混合）登账的收款单才登日记账
     */
    private static boolean isNeedBookJournal(DynamicObject recBill) {
        if (recBill.getDynamicObject("accountbank") == null && recBill.getDynamicObject("accountcash") == null) {
            return false;
        }
        BigDecimal actRecAmt = recBill.getBigDecimal("actrecamt");
        // A null or zero amount needs no journal, and compareTo also treats 0.00 as zero, so such
        // bills are skipped.
        if (actRecAmt == null || BigDecimal.ZERO.compareTo(actRecAmt) == 0) {
            return false;
        }
        DynamicObject org = recBill.getDynamicObject("org");
        if (org == null) {
            return false;
        }
        long orgId = org.getLong("id");
        // Either setting for the organization is enough to require the journal entry.
        return SystemParameterHelper.isBillBookJournal(orgId) || SystemParameterHelper.isVoucherMixBookJournal(orgId);
    }
}
