/*
 * Shared routines for agent-pay bill services: two field lists to load, a lookup of the source
 * agent-pay bills a bill was pushed down from, and a recomputation of a bill's payment result.
 * updateAgentPayBill merges per-entry bank results into the entries, then derives the paid amount,
 * paid count and bill status from every entry. It expects amounts already decrypted and only
 * changes the object in memory, so saving is left to the caller.
 */
package kd.fi.cas.business.opservice.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.pojo.PayEntryStatusInfo;
import kd.fi.cas.business.pojo.PayStatusInfo;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasBotpHelper;

/**
 * 代发单操作服务公共方法
 */
public class AgentPayServiceHelper {

    /**
     * Used as both source and target type in the push-down link lookup, and for loading metadata.
     */
    private static final String AGENT_PAY_BILL = "cas_agentpaybill";

    /**
     * 代发单保存、提交时必须录入的字段，调用方可按结算方式移除账户字段
     */
    public static List<String> getSelector() {
        // Returns a fresh list on each call, so a caller can remove the account fields without
        // affecting other callers.
        List<String> selector = new ArrayList<>(10);
        selector.add("org");
        selector.add("bizdate");
        selector.add("currency");
        selector.add("exchangerate");
        selector.add("payeracctbank");
        selector.add("accountcash");
        selector.add("payeename");
        selector.add("e_amount");
        selector.add("e_localamt");
        return selector;
    }

    /**
     * 代发单付款、登账时需要加载的字段
     */
    public static List<String> getSelectors() {
        // Header fields are added first, then the entry collection and its fields with the entry.
        // prefix.
        List<String> selectors = new ArrayList<>(60);
        selectors.addAll(Arrays.asList("billno", "billstatus", "billtype", "org", "delegorg", "openorg", "bizdate",
                "source", "sourcebilltype", "sourcebillid", "sourcebillnumber", "settletype", "payeracctbank",
                "payerbank", "accountcash", "currency", "basecurrency", "exchangerate", "payquotation", "payamount",
                "localamt", "actpayamount", "actcount", "count", "paytime", "paymentchannel", "iscommitbe",
                "isencryption", "isdiffcur", "dpcurrency", "dpexchangerate", "dppayquotation", "dpamt", "dplocalamt",
                "agreedrate", "agreedquotation", "lossamt", "fee", "feepayer", "feeactbank", "feecurrency",
                "matchamount", "unmatchamount", "bankcheckflag", "bankcheckflag_tag", "paymenttype"));
        selectors.addAll(Arrays.asList("entry", "entry.payeename", "entry.payeeacctbank", "entry.payeebankname",
                "entry.e_amount", "entry.e_localamt", "entry.e_encryptamount", "entry.e_encryptlocalamt",
                "entry.e_issuccess", "entry.e_isrefund", "entry.e_paytime", "entry.e_fee", "entry.e_dpamt",
                "entry.e_dplocalamt", "entry.bankreturnmsg", "entry.e_bankcheckflag", "entry.e_sourcebillid",
                "entry.e_sourcebillentryid"));
        return selectors;
    }

    /**
     * 加载代发单的源代发单（委托代发时由源代发单下推生成）
     *
     * @param agentIdList 代发单id
     */
    public static DynamicObject[] getSourceAgentBillList(List<Long> agentIdList) {
        // Null or empty input returns an empty array without querying the link table.
        if (agentIdList == null || agentIdList.isEmpty()) {
            return new DynamicObject[0];
        }
        // Maps each given bill id to the ids of the agent-pay bills it was pushed down from. Null
        // id sets are skipped below.
        Map<Long, Set<Long>> srcIdMap = CasBotpHelper.batchGetSrcBillByDestBill(
                agentIdList.toArray(new Long[0]), AGENT_PAY_BILL, AGENT_PAY_BILL);
        // A LinkedHashSet drops ids shared by several target bills and keeps first-seen order.
        Set<Long> srcIds = new LinkedHashSet<>();
        for (Set<Long> ids : srcIdMap.values()) {
            if (ids != null) {
                srcIds.addAll(ids);
            }
        }
        // Ids that are themselves in the input are dropped, so a bill in the batch is never
        // returned as a source. For example, input [1, 2] with sources {2, 3} loads only 3.
        srcIds.removeAll(agentIdList);
        if (srcIds.isEmpty()) {
            return new DynamicObject[0];
        }
        // Loads full objects with every field of the entity type, not a selector.
        return BusinessDataServiceHelper.load(srcIds.toArray(),
                EntityMetadataCache.getDataEntityType(AGENT_PAY_BILL));
    }

    /**
     * 按付款结果更新代发单的分录支付状态、实付金额和单据状态
     *
     * @param payStatus 付款结果
     * @param agentPayBill 代发单（金额已解密）
     */
    public static void updateAgentPayBill(PayStatusInfo payStatus, DynamicObject agentPayBill) {
        // Indexes the result rows by entry id. A null result or a null entry list leaves the map
        // empty, so every entry keeps its stored state. Duplicate entry ids keep the last row.
        Map<Long, PayEntryStatusInfo> entryStatusMap = new HashMap<>();
        if (payStatus != null && payStatus.getEntryStatus() != null) {
            for (PayEntryStatusInfo entryStatus : payStatus.getEntryStatus()) {
                entryStatusMap.put(entryStatus.getEntryId(), entryStatus);
            }
        }
        // One timestamp is used for all entries and for the header, so their pay times agree.
        Date now = new Date();
        BigDecimal actPayAmount = BigDecimal.ZERO;
        int actCount = 0;
        boolean allSuccess = true;
        DynamicObjectCollection entries = agentPayBill.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entries) {
            // An entry without a result row is not changed, but it still counts in the totals
            // below.
            PayEntryStatusInfo entryStatus = entryStatusMap.get(entry.getLong("id"));
            if (entryStatus != null) {
                boolean isSuccess = entryStatus.isSuccess();
                entry.set("e_issuccess", isSuccess);
                entry.set("bankreturnmsg", entryStatus.getMessage());
                // A failed entry loses any pay time. A successful entry keeps an earlier pay time
                // and only gets now when it has none.
                if (!isSuccess) {
                    entry.set("e_paytime", null);
                } else if (entry.getDate("e_paytime") == null) {
                    entry.set("e_paytime", now);
                }
            }
            // Totals come from every entry's stored flag, not only from this result. Example:
            // entries of 100, 200 and 300, where the first two succeed and the third failed and is
            // not repaid, give actpayamount 300, actcount 2 and status BEING.
            if (entry.getBoolean("e_issuccess")) {
                actPayAmount = actPayAmount.add(entry.getBigDecimal("e_amount"));
                actCount++;
            } else if (!entry.getBoolean("e_isrepaid")) {
                allSuccess = false;
            }
        }
        agentPayBill.set("actpayamount", actPayAmount);
        agentPayBill.set("actcount", actCount);
        // PAY needs every entry to be successful or repaid. An empty entry list counts as all
        // success, with amount zero and count zero. An existing header pay time is kept.
        if (allSuccess) {
            agentPayBill.set("billstatus", BillStatusEnum.PAY.getValue());
            if (agentPayBill.getDate("paytime") == null) {
                agentPayBill.set("paytime", now);
            }
        } else {
            // Any failed entry that is not repaid sets the bill to BEING, even if it was PAY
            // before.
            agentPayBill.set("billstatus", BillStatusEnum.BEING.getValue());
        }
    }
}
