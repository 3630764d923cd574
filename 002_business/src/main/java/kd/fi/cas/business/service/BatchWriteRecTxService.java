/*
 * Forwards receipt-bill ids to the receivable side as an eventual-consistency transaction step.
 * For the "rec" operation, entries of claim-center receipts that point at ar_finarbill with
 * claimcomtrol set become parameter maps for ReceiptClaimSetlleService.settle, and their bills are
 * removed from the id list. Any ids still left are sent to RecBillListener, using the operation
 * name as the method. For other operations, every id goes straight to RecBillListener.
 */
package kd.fi.cas.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.business.pojo.RecParam;

public class BatchWriteRecTxService extends EventualConsistencyService {

    private static final Log logger = LogFactory.getLog(BatchWriteRecTxService.class);

    @Override
    public DtxResponse execute(Object requestParam, Object callBackParam) throws Exception {
        RecParam recParam = (RecParam) requestParam;
        List<Long> recIdList = recParam.getIds();
        List<Map<String, Object>> paramList = new ArrayList<>(10);
        if ("rec".equals(recParam.getOperate())) {
            // 从认领中心生成的收款单获取ReceiptClaimSetlleService的参数
            DynamicObject[] recBillDts = BusinessDataServiceHelper.load("cas_recbill",
                    "id,entry,entry.e_settleorg,entry.claimcomtrol,entry.e_corebilltype,entry.e_receivableamt,entry.e_corebillid,entry.e_corebillentryid",
                    new QFilter[] {
                            new QFilter("id", "in", recIdList),
                            new QFilter("sourcebilltype", "=", "cas_claimcenterbill")
                    });
            // Only bills from the id list whose source bill type is cas_claimcenterbill are
            // loaded. Other ids stay in the list for RecBillListener.
            for (DynamicObject recBill : recBillDts) {
                DynamicObjectCollection recEntryColl = recBill.getDynamicObjectCollection("entry");
                for (DynamicObject recEntry : recEntryColl) {
                    if ("ar_finarbill".equals(recEntry.get("e_corebilltype")) &&  recEntry.getBoolean("claimcomtrol")) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("recbillid", recBill.getLong("id"));
                        map.put("recbillentryid", recEntry.getLong("id"));
                        // The core bill id is stored as a string and parsed here, so a non-numeric
                        // value throws NumberFormatException.
                        map.put("corebillid", Long.valueOf(recEntry.getString("e_corebillid")));
                        map.put("corebillentryid", recEntry.getLong("e_corebillentryid"));
                        map.put("receivableamt", recEntry.getBigDecimal("e_receivableamt"));
                        // Every matching entry must have a settlement organization, because
                        // getLong is called on it directly.
                        map.put("settleorg", recEntry.getDynamicObject("e_settleorg").getLong("id"));
                        paramList.add(map);
                        // Passing a Long calls remove(Object), not remove(int index), so the bill
                        // id itself leaves the list returned by getIds. A bill with several
                        // matching entries calls this again, which then finds nothing to remove.
                        recIdList.remove(Long.valueOf(recBill.getLong("id")));
                    }
                }
            }
        }

        if (paramList.size() > 0) {
            logger.info("begin ReceiptClaimSetlleService : " + paramList);
            DispatchServiceHelper.invokeBizService("fi", "ar",
                    "ReceiptClaimSetlleService", "settle", new Object[] { paramList });
        }
        // A bill that was fully sent to settlement is no longer in the list, so it is not also
        // passed to RecBillListener.
        if (recIdList.size() > 0) {
            logger.info("begin RecBillListener too : " + recIdList);
            DispatchServiceHelper.invokeBizService("fi", "ar",
                    "RecBillListener", recParam.getOperate(), new Object[] { recIdList });
        }

        return null;
    }
}
