/*
 * Books a batch of same-type business bills in three stages. First, each bill not yet booked is
 * turned into journals by a type-specific builder, and each journal is validated. Next, all
 * collected bookings go through one balance-adjustment check. Finally, only bills that passed both
 * stages are booked together. Failures from validation and from the balance check are merged into
 * one returned list, while already-booked bills and bills that yield no journals are skipped
 * silently.
 */
package kd.fi.cas.business.journal.book.jourrnalbook.book;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.journal.AgentPayBookJournalBuilder;
import kd.fi.cas.business.journal.IBookJournalBuilder;
import kd.fi.cas.business.journal.JournalBookImpl;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.journal.PaymentBillBookJournalBuilder;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.pojo.book.BookCheckResult;
import kd.fi.cas.pojo.book.BookInfo;

/**
 * 业务单据批量登账：生成日记账、逐张校验、校验余额调节表，校验通过的单据登账，返回未通过的单据及原因
 */
public class BookJournal {

    private static final Log logger = LogFactory.getLog(BookJournal.class);

    /**
     * The class holds no instance fields, so a single shared instance serves all callers.
     */
    private static final BookJournal INSTANCE = new BookJournal();

    private BookJournal() {
    }

    public static BookJournal getInstance() {
        return INSTANCE;
    }

    /**
     * 业务单据登账
     *
     * @param bizBills 同一类型的业务单据（代发单、付款单）
     * @return 未能登账的单据及原因，全部成功时为空列表
     */
    public List<BookCheckResult> doBook(List<DynamicObject> bizBills) {
        List<BookCheckResult> failResults = new ArrayList<>();
        if (bizBills == null || bizBills.isEmpty()) {
            return failResults;
        }
        // The entity type of the first bill picks the builder for the whole list, so mixed types
        // are not detected here.
        String bizBillType = bizBills.get(0).getDataEntityType().getName();
        // An unsupported type throws here, before any bill is processed, instead of producing fail
        // results.
        IBookJournalBuilder builder = createBuilder(bizBillType);
        JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();
        JournalBookImpl journalBookImpl = new JournalBookImpl();

        List<BookInfo> bookInfos = new ArrayList<>(bizBills.size());
        for (DynamicObject bizBill : bizBills) {
            Long bizId = bizBill.getLong("id");
            String billNo = bizBill.getString("billno");
            // Already-booked bills are skipped without a fail result.
            if (journalServiceAdapter.hasBooked(bizBill)) {
                logger.info("bill has booked, skip:" + billNo);
                continue;
            }
            try {
                List<DynamicObject> journals = builder.getJournalList(bizBill);
                if (journals == null || journals.isEmpty()) {
                    logger.info("bill need not book:" + billNo);
                    continue;
                }
                // Any exception from building or validating, such as one journal failing validate,
                // puts the whole bill into failResults with the exception message.
                for (DynamicObject journal : journals) {
                    journalBookImpl.validate(journal);
                }
                BookInfo bookInfo = new BookInfo();
                bookInfo.setBizId(bizId);
                bookInfo.setBizBillNo(billNo);
                bookInfo.setBizBillType(bizBillType);
                bookInfo.setBookObjs(journals);
                bookInfos.add(bookInfo);
            } catch (Exception e) {
                logger.error("book validate error, bill:" + billNo, e);
                failResults.add(createResult(bizId, billNo, e.getMessage()));
            }
        }

        // Receives every bill that passed validation; its results are both reported and used to
        // exclude those bills from booking.
        List<BookCheckResult> adjustResults = AccountBankHelper.checkBalanceAdjust(bookInfos, true);
        failResults.addAll(adjustResults);
        Set<Long> failIds = adjustResults.stream().map(BookCheckResult::getBizId).collect(Collectors.toSet());
        List<BookInfo> okBookInfos = bookInfos.stream().filter(o -> !failIds.contains(o.getBizId()))
                .collect(Collectors.toList());
        if (okBookInfos.isEmpty()) {
            return failResults;
        }
        // Booking needs the original bill objects, so they are re-selected from the input by id;
        // e.g. with bills 1, 2 and 3 and bill 2 failing the balance check, bills 1 and 3 are
        // booked.
        Set<Long> okIds = new HashSet<>();
        okBookInfos.forEach(o -> okIds.add(o.getBizId()));
        List<DynamicObject> okBills = bizBills.stream().filter(o -> okIds.contains(o.getLong("id")))
                .collect(Collectors.toList());
        journalServiceAdapter.book(okBills, okBookInfos);
        return failResults;
    }

    private IBookJournalBuilder createBuilder(String bizBillType) {
        if ("cas_agentpaybill".equals(bizBillType)) {
            return new AgentPayBookJournalBuilder();
        }
        if ("cas_paybill".equals(bizBillType)) {
            return new PaymentBillBookJournalBuilder();
        }
        throw new KDBizException(String.format(ResManager.loadKDString("单据类型%s不支持登账。", "BookJournal_0",
                "fi-cas-business"), bizBillType));
    }

    private BookCheckResult createResult(Long bizId, String billNo, String info) {
        BookCheckResult result = new BookCheckResult();
        result.setBizId(bizId);
        result.setBizBillNo(billNo);
        result.setInfo(info);
        return result;
    }
}
