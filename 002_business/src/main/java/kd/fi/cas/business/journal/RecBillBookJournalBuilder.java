/*
 * Turns one receipt bill into a single journal record whose entries mirror the bill's entry rows.
 * The other two methods wrap that mapping for collections: one flattens the results, the other
 * keys them by bill id and captures per-bill failures. Header fields come from the bill header,
 * and amounts come from both header and rows.
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 收款单日记账构建：一张收款单按收款账户登一条借方（收入）日记账
 */
public class RecBillBookJournalBuilder extends AbstractBookJournalBuilder {

    @Override
    public List<JournalInfo> getJournalInfoList(DynamicObject billObject) {
        List<JournalInfo> journalInfos = new ArrayList<>(1);
        List<JournalEntryInfo> journalEntryInfos = new ArrayList<>();
        // One entry is made per bill row; every entry gets the header payer name as counterparty,
        // while the amounts and fund flow item come from the row.
        for (DynamicObject entry : billObject.getDynamicObjectCollection("entry")) {
            JournalEntryInfo journalEntry = new JournalEntryInfo();
            journalEntry.setOppUnit(billObject.getString("payername"));
            journalEntry.setAmount(entry.getBigDecimal("e_actamt"));
            journalEntry.setLocalAmount(entry.getBigDecimal("e_localamt"));
            journalEntry.setFundFlowItem(entry.getDynamicObject("e_fundflowitem"));
            journalEntryInfos.add(journalEntry);
        }
        JournalInfo journal = new JournalInfo();
        journal.setOrg(billObject.getDynamicObject("org"));
        journal.setAccountBank(billObject.getDynamicObject("accountbank"));
        journal.setAccountCash(billObject.getDynamicObject("accountcash"));
        journal.setCurrency(billObject.getDynamicObject("currency"));
        journal.setCashier(billObject.getDynamicObject("cashier"));
        journal.setSettlementType(billObject.getDynamicObject("settletype"));
        journal.setSettlementNumber(billObject.getString("settletnumber"));
        BigDecimal rate = billObject.getBigDecimal("exchangerate");
        // A zero rate is stored as 1 and any other rate is kept, e.g. 0 becomes 1 and 6.5 stays
        // 6.5.
        journal.setExchangeRate(rate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : rate);
        // The debit carries the bill's received amount and the credit is fixed at zero.
        journal.setDebitAmount(billObject.getBigDecimal("actrecamt"));
        journal.setCreditAmount(BigDecimal.ZERO);
        journal.setLocalAmount(billObject.getBigDecimal("localamt"));
        journal.setDirection(1);
        journal.setSource(2);
        // Uses the payee date when set, otherwise falls back to the business date.
        journal.setBizDate(billObject.getDate("payeedate") != null ? billObject.getDate("payeedate")
                : billObject.getDate("bizdate"));
        journal.setDescription(billObject.getString("txt_description"));
        journal.setSourceBillType("cas_recbill");
        journal.setSourceBillId(billObject.getLong("id"));
        journal.setSourceBillNumber(billObject.getString("billno"));
        // The journal's own bill number copies the source bill number.
        journal.setBillno(billObject.getString("billno"));
        journal.setOppUnit(billObject.getString("payername"));
        journal.setOppAcctNumber(billObject.getString("payeracctbanknum"));
        journal.setBankCheckFlag(billObject.getString("bankcheckflag_tag"));
        // Batch number and bank check flag both take the bankcheckflag_tag value.
        journal.setBatchNo(billObject.getString("bankcheckflag_tag"));
        journal.setEntry(journalEntryInfos);
        journalInfos.add(journal);
        return journalInfos;
    }

    @Override
    public List<JournalInfo> getJournalInfoList(DynamicObjectCollection billColl) {
        List<JournalInfo> journalInfos = new ArrayList<>();
        for (DynamicObject bill : billColl) {
            // Flattens the per-bill lists in the order the collection yields the bills.
            journalInfos.addAll(getJournalInfoList(bill));
        }
        return journalInfos;
    }

    @Override
    public Map<Long, List<JournalInfo>> getJournalInfoLists(DynamicObjectCollection billColl, Map<Long, Exception> errorResult) {
        Map<Long, List<JournalInfo>> journalInfos = new HashMap<>(billColl.size());
        for (DynamicObject bill : billColl) {
            // A bill that throws is recorded in errorResult under its id and left out of the
            // returned map, so one bad bill does not stop the rest; errorResult must be a mutable
            // map.
            try {
                journalInfos.put(bill.getLong("id"), getJournalInfoList(bill));
            } catch (Exception e) {
                errorResult.put(bill.getLong("id"), e);
            }
        }
        return journalInfos;
    }
}
