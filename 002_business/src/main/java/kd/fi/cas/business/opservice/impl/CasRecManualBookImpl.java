/*
 * Manual journal booking for receipt bills, handled as one batch. It first takes a mutex for each
 * bill number; if any lock is refused, no bill is booked. Otherwise each bill in PAY status that
 * has an account and a non-zero received amount is booked again, with any existing booking
 * cancelled first. Per-bill errors are collected and the batch goes on, and all messages end in
 * one KDBizException after the locks are released.
 */
package kd.fi.cas.business.opservice.impl;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.journal.RecBillBookJournalBuilder;
import kd.fi.cas.business.opservice.AbstractOpService;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.MutexServiceHelper;

/**
 * 收款单手动登账：已收款的收款单重新登记日记账，已登账的先取消登账
 */
public class CasRecManualBookImpl extends AbstractOpService {

    private static final Log logger = LogFactory.getLog(CasRecManualBookImpl.class);

    /**
     * One adapter per service instance, shared by all bills of the batch.
     */
    private JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();

    @Override
    public List<String> getSelector() {
        return Arrays.asList("billno", "billstatus", "org", "bizdate", "payeedate", "currency", "exchangerate",
                "accountbank", "accountcash", "actrecamt", "localamt", "settletype", "settletnumber", "cashier",
                "payername", "payeracctbanknum", "txt_description", "bankcheckflag_tag", "entry", "e_actamt",
                "e_localamt", "e_fundflowitem");
    }

    @Override
    public void process(DynamicObject[] infos) throws KDException {
        // Messages are joined with a semicolon and a line break.
        StringJoiner errorMsg = new StringJoiner(";" + "\r\n");
        List<String> requestIds = new ArrayList<>();
        List<String> requestFailIds = new ArrayList<>();
        try {
            List<String> billnos = Arrays.stream(infos).map(info -> info.getString("billno")).collect(Collectors.toList());
            // Locks are keyed by bill number under this app and operation name; a bill number
            // already locked comes back as false.
            Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(billnos, "fi-cas-business", "casRecmanualBook");
            // Acquired and refused bill numbers are kept apart, and only the acquired ones are
            // released in finally.
            for (Map.Entry<String, Boolean> next : lockResultMap.entrySet()) {
                if (next.getValue()) {
                    requestIds.add(next.getKey());
                } else {
                    requestFailIds.add(next.getKey());
                }
            }
            // One refused lock blocks the whole batch: no bill is booked, and the message lists
            // the refused numbers as a JSON array.
            if (requestFailIds.size() > 0) {
                errorMsg.add(String.format(ResManager.loadKDString("单据 %s 已被锁定，请稍后再试", "ReceivErrorCode_25", "fi-cas-business", new Object[0]), JSON.toJSONString(requestFailIds)));
            } else {
                dealBook(infos, errorMsg);
            }
        } catch (Exception e) {
            logger.error("e is:", e);
        } finally {
            // Release runs on every path, so the locks taken are freed even after an exception.
            MutexServiceHelper.batchRelease(requestIds, "fi-cas-business", "casRecmanualBook");
        }
        // Thrown only after finally has released the locks.
        if (errorMsg.length() > 0) {
            throw new KDBizException(errorMsg.toString());
        }
    }

    /**
     * Each bill is handled on its own: a failure adds a message and the loop moves to the next
     * bill, so bills booked earlier stay booked.
     */
    private void dealBook(DynamicObject[] infos, StringJoiner errorMsg) {
        for (DynamicObject recBill : infos) {
            String billNo = recBill.getString("billno");
            try {
                //只有已收款状态才能触发登账
                if (!BillStatusEnum.PAY.getValue().equals(recBill.getString("billstatus"))) {
                    errorMsg.add(String.format(ResManager.loadKDString("%s:只有收款状态的单据允许手动登账", "CasRecManualBookImpl_0", "fi-cas-business", new Object[0]), billNo));
                    continue;
                }
                if (!isNeedBookJournal(recBill, errorMsg, billNo)) {
                    continue;
                }
                // An existing booking is validated and cancelled first, so the booking that
                // follows starts from an unbooked bill.
                if (journalServiceAdapter.hasBooked(recBill)) {
                    logger.info(String.format("bill %s has book,start to cancelBook", billNo));
                    journalServiceAdapter.validateCancelBook(recBill);
                    journalServiceAdapter.cancelBook(recBill);
                }
                logger.info(String.format("bill %s start to book", billNo));
                // validateBook gets a new RecBillBookJournalBuilder for each bill. A failed check
                // throws and becomes the generic failure message below.
                journalServiceAdapter.validateBook(new RecBillBookJournalBuilder(), recBill);
                journalServiceAdapter.book(recBill);
                logger.info(String.format("bill %s book end", billNo));
            } catch (Exception e) {
                logger.error("CasRecManualBookImpl error is:", e);
                // The cause goes only to the log, and the message names the bill. If the cancel
                // succeeded but booking failed, the bill is left unbooked.
                errorMsg.add(String.format(ResManager.loadKDString("单据 %s 手动登账失败", "ReceivErrorCode_26", "fi-cas-business", new Object[0]), billNo));
            }
        }
    }

    private static boolean isNeedBookJournal(DynamicObject recBill, StringJoiner errorMsg, String billNo) {
        // A bill needs a bank account or a cash account, and either one is enough.
        if (recBill.getDynamicObject("accountbank") == null && recBill.getDynamicObject("accountcash") == null) {
            errorMsg.add(String.format(ResManager.loadKDString("%s:收款单没有收款账户，不需要登账", "CasRecManualBookImpl_1", "fi-cas-business", new Object[0]), billNo));
            return false;
        }
        // A received amount of zero means nothing to book. 0.00 also counts as zero, because
        // compareTo ignores scale.
        if (BigDecimal.ZERO.compareTo(recBill.getBigDecimal("actrecamt")) == 0) {
            errorMsg.add(String.format(ResManager.loadKDString("%s:收款单实收金额为0，不需要登账", "CasRecManualBookImpl_2", "fi-cas-business", new Object[0]), billNo));
            return false;
        }
        return true;
    }
}
