/*
 * Before payment, checks whether journals can be booked for the payment bills that need them.
 * Calls from draft handling marked by draftbillno are skipped unless cdmbook is also set. Bills
 * with an entrusting org are left out, and PayBillHepler decides which of the rest need a journal.
 * Those are validated through the shared JournalServiceAdapter, which keeps the checked journals
 * for the later booking step. Each exception it reports for a bill id becomes that bill's error.
 */
package kd.fi.cas.opplugin.overdraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.journal.PaymentBillBookJournalBuilder;

/**
 * 付款单付款时日记账校验：需要登账的付款单，按付款单生成日记账并校验能否登账；校验通过的日记账留在日记账服务中，付款时登账
 */
public class PaymentPayJournalServiceValidator extends AbstractValidator {

    /**
     * Supplied by the caller and shared with the later pay step, so booking can use the journals
     * validated here.
     */
    private JournalServiceAdapter journalServiceAdapter;

    public PaymentPayJournalServiceValidator(JournalServiceAdapter journalServiceAdapter) {
        this.journalServiceAdapter = journalServiceAdapter;
    }

    @Override
    public void validate() {
        Map<String, String> params = getOption().getVariables();
        boolean isFromCdm = params.containsKey("draftbillno");
        boolean cdmBook = params.containsKey("cdmbook");
        // A draft-handling call without cdmbook books nothing, so no journal check is done.
        if (isFromCdm && !cdmBook) {
            return;
        }
        // 委托单位发起的付款不在本单位登账
        List<DynamicObject> payBills = Arrays.stream(this.dataEntities).map(ExtendedDataEntity::getDataEntity)
                .filter(bill -> bill.get("entrustorg") == null).collect(Collectors.toList());
        if (payBills.isEmpty()) {
            return;
        }
        // The map is keyed by bill id; a missing or false entry means the bill needs no journal.
        Map<Long, Boolean> needBookMap = PayBillHepler.isNeedBookJournal(payBills);
        List<DynamicObject> bookBills = new ArrayList<>(payBills.size());
        for (DynamicObject payBill : payBills) {
            if (Boolean.TRUE.equals(needBookMap.get(payBill.getLong("id")))) {
                bookBills.add(payBill);
            }
        }
        if (bookBills.isEmpty()) {
            return;
        }
        PaymentBillBookJournalBuilder builder = new PaymentBillBookJournalBuilder();
        // Puts the builder in validation mode and passes it this operation's option.
        builder.setIsValidata(Boolean.TRUE);
        builder.setOption(getOption());
        Map<Long, Exception> errorResult = new HashMap<>(bookBills.size());
        // The adapter fills errorResult with an exception per failing bill id; an empty map means
        // every booked bill passed.
        journalServiceAdapter.validateBooks(builder, bookBills.toArray(new DynamicObject[0]), errorResult);
        if (errorResult.isEmpty()) {
            return;
        }
        // Walks all entities, not just bookBills, matching errors by bill id; bills never sent to
        // the adapter find no entry.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            Exception error = errorResult.get(dataEntity.getDataEntity().getLong("id"));
            if (error != null) {
                this.addErrorMessage(dataEntity, error.getMessage());
            }
        }
    }
}
