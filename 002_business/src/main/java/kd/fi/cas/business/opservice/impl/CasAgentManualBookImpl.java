/*
 * Manually books journal entries for agent payment bills as an operation service. process takes a
 * batch mutex on all bill numbers and refuses the whole batch if any lock is held elsewhere.
 * Otherwise, for each bill in paid status with at least one successful or refunded entry row, it
 * cancels any existing booking and books again. Per-bill problems are collected into one
 * semicolon-joined message and thrown as a single business error after the acquired locks are
 * released.
 */
package kd.fi.cas.business.opservice.impl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.journal.AgentPayBookJournalBuilder;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.opservice.AbstractOpService;
import kd.fi.cas.business.opservice.helper.AgentPayServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.MutexServiceHelper;

public class CasAgentManualBookImpl extends AbstractOpService {

    private static final Log logger = LogFactory.getLog(CasRecManualBookImpl.class);

    private JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();

    @Override
    public List<String> getSelector() {
        // The fields read by process, dealBook and isNeedBookJournal must be among these
        // selectors.
        return AgentPayServiceHelper.getSelectors();
    }

    @Override
    public void process(DynamicObject[] infos) throws KDException {

        StringJoiner errorMsg = new StringJoiner(";" + "\r\n");
        List<String> requestIds = new ArrayList<>();
        List<String> requestFailIds = new ArrayList<>();
        try {
            List<String> billnos = Arrays.stream(infos).map(info -> info.get("billno").toString()).collect(Collectors.toList());

            // batchRequest returns one flag per bill number; true means this call now holds that
            // lock and must release it in finally.
            Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(billnos, "fi-cas-business", "casAgentmanualBook");
            Iterator<Map.Entry<String, Boolean>> iterator = lockResultMap.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry<String, Boolean> next = iterator.next();
                String key = next.getKey();
                if(next.getValue()) {
                    requestIds.add(key);
                } else {
                    requestFailIds.add(key);
                }
            }
            if(requestFailIds.size() > 0) {
                // The message is recorded in errorMsg before throwing because the catch below only
                // logs; the check after finally then raises it to the caller.
                errorMsg.add(String.format(ResManager.loadKDString("单据 %s 已被锁定，请稍后再试", "ReceivErrorCode_25", "fi-cas-business", new Object[0]), JSON.toJSONString(requestFailIds)));
                throw new KDBizException(String.format(ResManager.loadKDString("单据 %s 已被锁定，请稍后再试", "ReceivErrorCode_25", "fi-cas-business", new Object[0]), JSON.toJSONString(requestFailIds)));
            }

            dealBook(infos, errorMsg);

        } catch (Exception e) {
            logger.error("e is:", e);
        } finally {
            // Only the locks this call acquired are released; numbers that failed stay with their
            // current holders.
            MutexServiceHelper.batchRelease(requestIds, "fi-cas-business", "casAgentmanualBook");

        }
        if (errorMsg.length() > 0) {
            throw new KDBizException(errorMsg.toString());
        }
    }

    private void dealBook(DynamicObject[] infos, StringJoiner errorMsg){
        for (DynamicObject agentPayBill : infos) {
            String billId = agentPayBill.get("billno").toString();
            // A failure on one bill is logged and recorded, and the loop continues with the
            // remaining bills.
            try {
                //只有已付款状态才能触发登账
                if(BillStatusEnum.PAY.getValue().equals(agentPayBill.getString("billstatus"))) {
                    if (isNeedBookJournal(agentPayBill, errorMsg, billId)) {
                        // A bill that is already booked is validated and unbooked first, so
                        // rebooking replaces its journal rather than adding a second one.
                        if (journalServiceAdapter.hasBooked(agentPayBill)) {
                            logger.info(String.format("bill %s has book,start to cancelBook", billId));
                            journalServiceAdapter.validateCancelBook(agentPayBill);

                            journalServiceAdapter.cancelBook(agentPayBill);
                            logger.info(String.format("bill %s has book,cancelBook end", billId));
                        }
                        logger.info(String.format("bill %s start to book", billId));
                        journalServiceAdapter.validateBook(new AgentPayBookJournalBuilder(), agentPayBill);
                        journalServiceAdapter.book(agentPayBill);
                        logger.info(String.format("bill %s book end", billId));
                    }
                } else {
                    errorMsg.add(String.format(ResManager.loadKDString("%s:只有付款状态的单据允许手动登账", "ReceivErrorCode_20", "fi-cas-business", new Object[0]), billId));
                }

            } catch (Exception e) {
                logger.error("CasAgentManualBookImpl error is:", e);
                errorMsg.add(String.format(ResManager.loadKDString("单据 %s 手动登账失败", "ReceivErrorCode_26", "fi-cas-business", new Object[0]), billId));
            }

        }
    }


    /**
     * Returns true at the first row marked successful or refunded; with no such row, including an
     * empty entry collection, it records a message and returns false.
     */
    private static boolean isNeedBookJournal(DynamicObject agentPayBill, StringJoiner errorMsg, String billId) {
        DynamicObjectCollection entry = agentPayBill.getDynamicObjectCollection("entry");
        for (DynamicObject row : entry) {
            if (!row.getBoolean("e_issuccess") && !row.getBoolean("e_isrefund")) {
                continue;
            }
            return true;
        }
        errorMsg.add(String.format(ResManager.loadKDString("%s:单据分录中不存在成功或者退票的分录，不需要登账", "ReceivErrorCode_28", "fi-cas-business", new Object[0]), billId));
        return false;
    }
}
