/*
 * Handles payment-bill ("cas_paybill") work that several operations share, all as static methods
 * over DynamicObject bills with one shared journal adapter and logger. dealReverse saves a
 * negated, already-paid copy of a bill and books it to the bank journal when the original has
 * journal entries. The write-back methods queue realtime tasks to letter-of-credit arrival records
 * for bills sourced from payment applications or arrivals under credit settlement. Other methods
 * collect settlement record ids, decide per bill whether a journal booking is needed, check and
 * cancel drafts, and lock or release payable drafts.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.journal.PaymentBillBookJournalBuilder;
import kd.fi.cas.business.paysche.PayScheHelper;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.writeback.WriteBackTaskConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CodeRuleHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SettleRecordQueryHelperForCas;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description 付款单操作工具类
 */
public class PayBillHepler {

    /**
     * Shared by every call to dealReverse, which uses it to validate and then book the reversing
     * bill.
     */
    private static JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();
    private static final Log logger = LogFactory.getLog(PayBillHepler.class);

    /**
     * Builds the reversing bill for a paid bill: the original is flagged HOTEDBILL and saved, then
     * a clone with every amount negated is saved as a paid HOTBILL linked back to the original.
     * The clone is returned even when no journal booking happens.
     */
    public static DynamicObject dealReverse(DynamicObject payBill) {
        // 标记热单；
        payBill.set("hotaccount", HotAccountEnum.HOTEDBILL.getValue());
        SaveServiceHelper.save(new DynamicObject[]{payBill});
        // 复制原付款单；
        DynamicObject newPayBill = (DynamicObject) OrmUtils.clone(payBill, payBill.getDataEntityType(), true, true);
        // Each header amount flips sign, e.g. actpayamt 1000 becomes -1000, so the pair of bills
        // nets to zero.
        newPayBill.set("actpayamt", newPayBill.getBigDecimal("actpayamt").negate());
        newPayBill.set("fee", newPayBill.getBigDecimal("fee").negate());
        newPayBill.set("localamt", newPayBill.getBigDecimal("localamt").negate());
        newPayBill.set("dpamt", newPayBill.getBigDecimal("dpamt").negate());
        newPayBill.set("dplocalamt", newPayBill.getBigDecimal("dplocalamt").negate());
        // The reversal is created already in paid status rather than going through the normal
        // payment flow.
        newPayBill.set("billstatus", BillStatusEnum.PAY.getValue());
        // 单据编号；根据编码规则重新生成单据编号
        String generateNumber = CodeRuleHelper.generateNumber("cas_paybill", newPayBill, null, null);
        // When the code rule yields no number, a timestamp to the second is used, for example a
        // 14-digit value such as yyyyMMddHHmmss.
        if (StringUtils.isEmpty(generateNumber)) {
            generateNumber = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        }
        newPayBill.set("billno", generateNumber);
        newPayBill.set("hotaccount", HotAccountEnum.HOTBILL.getValue());
        // Cleared so the reversing bill starts without the voucher flag copied from the original.
        newPayBill.set("isvoucher", null);
        // 修改单据分录明细信息
        DynamicObjectCollection entrys = newPayBill.getDynamicObjectCollection("entry");
        entrys.forEach(entry -> {
            // Each entry amount is negated the same way as the header, keeping entry totals
            // matched with the negated header amounts.
            entry.set("e_payableamt", entry.getBigDecimal("e_payableamt").negate());
            entry.set("e_payablelocamt", entry.getBigDecimal("e_payablelocamt").negate()); // 应付本位币金额
            entry.set("e_discountamt", entry.getBigDecimal("e_discountamt").negate());
            entry.set("e_discountlocamt", entry.getBigDecimal("e_discountlocamt").negate()); // 付款折扣本位币金额
            entry.set("e_actamt", entry.getBigDecimal("e_actamt").negate());
            entry.set("e_localamt", entry.getBigDecimal("e_localamt").negate()); // 付款本位币金额
            entry.set("e_lockamt", entry.getBigDecimal("e_lockamt").negate()); // 锁汇金额
            entry.set("e_unlockamt", entry.getBigDecimal("e_unlockamt").negate()); // 解汇金额
            // The reversal starts with nothing settled.
            entry.set("e_settledamt", BigDecimal.ZERO); // 已结算金额；
            entry.set("e_unsettledamt", entry.getBigDecimal("e_payableamt"));// 未结算金额；
        });
        // Links the reversal to the original through its source type and id.
        newPayBill.set("sourcebilltype", "cas_paybill");
        newPayBill.set("sourcebillid", String.valueOf(payBill.getPkValue()));
        SaveServiceHelper.save(new DynamicObject[]{newPayBill});
        // Defaults to booking when the bill has no org; only an org whose parameter turns
        // bill-book journalling off skips booking.
        Boolean isBillBook = true;
        DynamicObject org = newPayBill.getDynamicObject("org");
        if(org != null) {
            isBillBook = SystemParameterHelper.isBillBookJournal(org.getLong("id"));
        }
        // Without bill-book journalling the saved reversal is returned with no journal check.
        if (!isBillBook) {
            return newPayBill;
        }
        //反向付款单；
        QFilter filter = new QFilter("sourcebilltype", "=", "cas_paybill").and("sourcebillid", "=", Long.parseLong(payBill.getString("id")));
        boolean exists = QueryServiceHelper.exists("cas_bankjournal", new QFilter[]{filter});

        // Validation runs before booking, on the already-saved reversal.
        if (exists) {
            // 单据校验；
            journalServiceAdapter.validateBook(new PaymentBillBookJournalBuilder(), newPayBill);
            // 反写银行流水
            journalServiceAdapter.book(newPayBill);
        }
        return newPayBill;

    }

    /**
     * Returns true only for a non-null settle type whose settlementtype equals the CREDIT value;
     * any exception while reading it is logged and treated as false, so callers never see it.
     */
    public static boolean isCreditSettlement(DynamicObject settleType) {
        try {
            if (settleType == null || !SettleMentTypeEnum.CREDIT.getValue().equals(settleType.getString("settlementtype"))) {
                return false;
            }
        }catch (Exception e){
            logger.error(e.getMessage());
            return false;
        }
        return true;
    }

    //是否跨模块回写信用证实务单
    private static boolean isArrivalSettlement(DynamicObject settleType, String settletnumber){
        // An arrival settlement needs both a credit settle type and an existing lc_arrival whose
        // arrivalno equals the bill's settletnumber; a non-credit type returns false without
        // querying. Query errors are rethrown as KDBizException carrying only the message.
        try {
            if (isCreditSettlement(settleType)) {
                if (QueryServiceHelper.exists("lc_arrival",new QFilter[]{new QFilter("arrivalno", "=", settletnumber)})) {
                    return true;
                }
            }
            return false;
        }catch (Exception e){
            throw new KDBizException(e.getMessage());
        }
    }

    //信用证单据操作类型
    private static final List<WriteBackOperateEnum> LC_ARRIVAL_WB_OPS = Arrays.asList(WriteBackOperateEnum.DELETE, WriteBackOperateEnum.PAY,
            WriteBackOperateEnum.CANCELPAY, WriteBackOperateEnum.CHARGEBACK);

    //单据回写信用证实务单
    public static <T extends WriteBackTaskConsumer> void payApplyBillWriteBackArrival(DynamicObject paymentBill, WriteBackOperateEnum writebackoperate, Class<T> writebackconsumer){
        // Only bills sourced from cas_payapplybill or lc_arrival and passing the arrival check get
        // a task; every other bill returns without doing anything.
        String sourcebilltype = paymentBill.getString("sourcebilltype");
        if(("cas_payapplybill".equals(sourcebilltype) || "lc_arrival".equals(sourcebilltype)) &&
                isArrivalSettlement(paymentBill.getDynamicObject("settletype"), paymentBill.getString("settletnumber"))){
            try{
                // For delete, pay, cancel-pay and chargeback the task carries no parameters; any
                // other operation passes the bill itself under the key "info" for the consumer.
                if(LC_ARRIVAL_WB_OPS.contains(writebackoperate)){
                    WriteBackTaskHelper.addRealtimeTask(paymentBill, "lc_arrival", writebackoperate, writebackconsumer);
                }else{
                    Map<String,Object> param = new HashMap<>(1);
                    param.put("info", paymentBill);
                    WriteBackTaskHelper.addRealtimeTask(paymentBill, "lc_arrival", writebackoperate, writebackconsumer, param);
                }
            }catch(Exception e){
                // Failures while queuing surface as KDBizException with the original message.
                throw new KDBizException(e.getMessage());
            }

        }

    }

    /**
     * List form of the single-bill method: qualifying bills become WriteBackTaskInfo entries that
     * are handed over in one batch call. The batch call is made even when no bill qualifies, with
     * an empty list.
     */
    public static <T extends WriteBackTaskConsumer> void payApplyBillWriteBackArrival(List<DynamicObject> paymentBills, WriteBackOperateEnum writebackoperate, Class<T> writebackconsumer){
        List<WriteBackTaskInfo> taskInfos = new ArrayList<>(paymentBills.size());
        for(DynamicObject paymentBill : paymentBills){
            String sourcebilltype = paymentBill.getString("sourcebilltype");
            if(("cas_payapplybill".equals(sourcebilltype) || "lc_arrival".equals(sourcebilltype)) &&
                    isArrivalSettlement(paymentBill.getDynamicObject("settletype"), paymentBill.getString("settletnumber"))) {
                try {
                    // Same split as the single-bill form: the four listed operations get no
                    // parameters, others carry the bill under "info".
                    if (LC_ARRIVAL_WB_OPS.contains(writebackoperate)) {
                        WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                        taskInfo.setBillId((Long) paymentBill.getPkValue());
                        taskInfo.setDataEntity(paymentBill.getDataEntityType().getName());
                        taskInfo.setSourceEntity("lc_arrival");
                        taskInfos.add(taskInfo);
                    } else {
                        WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                        taskInfo.setBillId((Long) paymentBill.getPkValue());
                        taskInfo.setDataEntity(paymentBill.getDataEntityType().getName());
                        taskInfo.setSourceEntity("lc_arrival");
                        Map<String,Object> param = new HashMap<>(1);
                        param.put("info", paymentBill);
                        taskInfo.setParam(param);
                        taskInfos.add(taskInfo);
                    }
                } catch (Exception e) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        // One call submits all collected tasks with the shared operation and consumer class.
        WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, writebackoperate, writebackconsumer);
    }

    //批量单据回写信用证实务单
    public static <T extends WriteBackTaskConsumer> void batchPayApplyBillWriteBackArrival(DynamicObject[] payBills, WriteBackOperateEnum writebackoperate, Class<T> writebackconsumer){
        // Filters in parallel because isArrivalSettlement runs a query per credit-settled bill;
        // toArray keeps the input order.
        DynamicObject[] list = Arrays.stream(payBills).parallel().filter(
                d -> ("cas_payapplybill".equals(d.getString("sourcebilltype")) || "lc_arrival".equals(d.getString("sourcebilltype")))
                        && isArrivalSettlement(d.getDynamicObject("settletype"), d.getString("settletnumber"))
        ).toArray(DynamicObject[]::new);
        // Returns before any task call when nothing qualifies.
        if(EmptyUtil.isEmpty(list)){
            return;
        }
        try {
            if (LC_ARRIVAL_WB_OPS.contains(writebackoperate)) {
                // Uses the helper's array-based batch call with an empty parameter map for the
                // four listed operations.
                WriteBackTaskHelper.batchAddRealtimeTask(list, "lc_arrival", writebackoperate, writebackconsumer, new HashMap<>());
            } else {
                // Other operations need each bill under "info", so per-bill task infos are built
                // and submitted through the list-based batch call.
                List<WriteBackTaskInfo> taskInfos = new ArrayList<>(list.length);
                for(DynamicObject info : list){
                    WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                    taskInfo.setBillId((Long) info.getPkValue());
                    taskInfo.setDataEntity(info.getDataEntityType().getName());
                    taskInfo.setSourceEntity("lc_arrival");
                    Map<String,Object> param = new HashMap<>(1);
                    param.put("info", info);
                    taskInfo.setParam(param);
                    taskInfos.add(taskInfo);
                }
                WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, writebackoperate, writebackconsumer);
            }
        }catch(Exception e){
            throw new KDBizException(e.getMessage());
        }
    }


    /**
     * @Title: getViewSettle
     * @Description:  根据单据获取结算记录ID
     * @param bills
     * @return Set<Long>
     */
    public static Set<Long> getViewSettle(DynamicObject[] bills) {
        // Null or empty input gives an empty set.
        Set<Long> settleRecordIds = new HashSet<Long>(0);
        if (bills == null || bills.length == 0) {
            return settleRecordIds;
        }
        // Takes the entity name from the first bill for the whole array, so every bill is treated
        // as that type and must have a Long key.
        List<Long> billIds = Arrays.stream(bills).map(o -> (Long) o.getPkValue()).collect(Collectors.toList());
        settleRecordIds = getViewSettle(billIds, bills[0].getDataEntityType().getName());
        return settleRecordIds;
    }

    /**
     * @Title: getViewSettle
     * @Description:  根据单据ID获取结算记录ID
     * @param billId
     * @param billType
     * @return Set<Long>
     */
    public static Set<Long> getViewSettle(Object billId, String billType) {
        // Only a non-zero Long id is looked up; null, zero, or any other type (e.g. a String id)
        // yields an empty set.
        Set<Long> settleRecordIds = new HashSet<Long>(0);
        if (billId == null) {
            return settleRecordIds;
        }
        if (billId instanceof Long) {
            if ((Long) billId == 0L) {
                return settleRecordIds;
            }
            settleRecordIds = getViewSettle(Collections.singletonList((Long) billId), billType);
        }
        return settleRecordIds;
    }

    /**
     * @Title: getViewSettle
     * @Description:  根据单据获取结算记录ID
     * @param bill
     * @return Set<Long>
     */
    public static Set<Long> getViewSettle(DynamicObject bill) {
        Set<Long> settleRecordIds = new HashSet<Long>(0);
        // A zero primary key is treated as an unsaved bill and gives an empty set.
        if (bill == null || (Long) bill.getPkValue() == 0L) {
            return settleRecordIds;
        }
        settleRecordIds = getViewSettle((Long) bill.getPkValue(), bill.getDataEntityType().getName());
        return settleRecordIds;
    }

    /**
     * Matches the bill ids against the "id" field on both the main and assistant side of settle
     * records.
     */
    public static Set<Long> getViewSettle(List<Long> billIds,String billType){
        return getViewSettle(billIds, billType, "id", "id");
    }

    /**
     * @Title: getViewSettle
     * @Description:  根据付款单或收款单ID获取未核销和已核销的结算记录ID
     * @param billIds
     * @param billType
     * @return Set<Long>
     */
    public static Set<Long> getViewSettle(List<Long> billIds, String billType, String appointField,String appointField2) {
        // Gathers settle record ids on both the main and assistant side of settle records, first
        // for records not written off, then for written-off ones. The four queries are merged into
        // one set, so an id found by several of them appears once.
        Set<Long> settleRecordIds = new HashSet<Long>(0);
        if (billIds == null || billIds.size() == 0) {
            return settleRecordIds;
        }
        // Matches records whose header and entry are both not written off; otherFilter2 below
        // matches both written off, so a record with header and entry flags differing matches
        // neither.
        QFilter otherFilter1 = new QFilter("iswrittenoff", "=", "0");
        otherFilter1.and("entry.e_hadwrittenoff", "=", "0");
        QFilter otherFilter2 = new QFilter("iswrittenoff", "=", "1");
        otherFilter2.and("entry.e_hadwrittenoff", "=", "1");

        // Payment bills read ap_settlerecord and receipt bills ar_settlerecord; any other billType
        // returns the empty set.
        if ("cas_paybill".equals(billType) ) {
            Set<Long> nomainSettleIds = SettleRecordQueryHelperForCas.getSettleIdsByMain("ap_settlerecord", billType, billIds.toArray(), otherFilter1, appointField);
            Set<Long> noasstSettleIds = SettleRecordQueryHelperForCas.getSettleIdsByAsst("ap_settlerecord", billType, billIds.toArray(), otherFilter1, appointField2);
            settleRecordIds.addAll(nomainSettleIds);
            settleRecordIds.addAll(noasstSettleIds);
            Set<Long> yemainSettleIds = SettleRecordQueryHelperForCas.getSettleIdsByMain("ap_settlerecord", billType, billIds.toArray(), otherFilter2, appointField);
            Set<Long> yeasstSettleIds = SettleRecordQueryHelperForCas.getSettleIdsByAsst("ap_settlerecord", billType, billIds.toArray(), otherFilter2, appointField2);
            settleRecordIds.addAll(yemainSettleIds);
            settleRecordIds.addAll(yeasstSettleIds);
        }
        else if ("cas_recbill".equals(billType)) {
            Set<Long> nomainSettleIds = SettleRecordQueryHelperForCas.getSettleIdsByMain("ar_settlerecord", billType, billIds.toArray(), otherFilter1, appointField);
            Set<Long> noasstSettleIds = SettleRecordQueryHelperForCas.getSettleIdsByAsst("ar_settlerecord", billType, billIds.toArray(), otherFilter1, appointField2);
            settleRecordIds.addAll(nomainSettleIds);
            settleRecordIds.addAll(noasstSettleIds);

            Set<Long> yemainSettleIds = SettleRecordQueryHelperForCas.getSettleIdsByMain("ar_settlerecord", billType, billIds.toArray(), otherFilter2, appointField);
            Set<Long> yeasstSettleIds = SettleRecordQueryHelperForCas.getSettleIdsByAsst("ar_settlerecord", billType, billIds.toArray(), otherFilter2, appointField2);
            settleRecordIds.addAll(yemainSettleIds);
            settleRecordIds.addAll(yeasstSettleIds);
        }
        return settleRecordIds;
    }

    /**
     * 传入的票据是否全部在申请单中
     *
     * @param payBill 付款单
     * @param draftLockBillIdList 候选票据ids
     * @return 申请单包含所有票据，返回true；否则返回false
     */
    public static boolean checkDraftAllInPayApplyBill(DynamicObject payBill, List<Long> draftLockBillIdList) {
        //1.空参数校验
        if (payBill == null || draftLockBillIdList == null || draftLockBillIdList.size() < 1) {
            // Missing bill or an empty draft list counts as not contained.
            return false;
        }

        //2.获取付款单对应的所有付款申请单
        //1）获取付款申请单ids
        Set<Long> payBillIds = payBill.getDynamicObjectCollection("entry").stream().
                map(entry -> entry.getLong("e_sourcebillid")).collect(Collectors.toSet());
        payBillIds.add(payBill.getLong("sourcebillid"));

        //2）加载付款申请单集合
        DynamicObject[] payApplyBills =
                BusinessDataServiceHelper.load(payBillIds.toArray(),
                        EntityMetadataCache.getDataEntityType("cas_payapplybill"));
        // If no payment application loads for those ids, the drafts cannot be covered.
        if (payApplyBills == null || payApplyBills.length < 1) {
            return false;
        }

        //3.获取付款申请单对应的候选票据
        List<Long> tDraftBillList = new ArrayList<>(0);
        for (DynamicObject payApplyBill : payApplyBills) {
            tDraftBillList.addAll(
                    PayApplyBillHelper.getDraftBillList(payApplyBill.getDynamicObjectCollection(
                            "cas_payinfo"), false));
        }

        //4.校验所有票据id在申请单候选票据id中
        return tDraftBillList.containsAll(draftLockBillIdList);
    }

    /**
     * 调用服票关系取消服票方法
     *
     * @param draftTradeBillIdSet 票据交易单ID集合
     * @param isDeleteByPsd       是否密码删除
     */
    public static void callCancleDraw(Set<Long> draftTradeBillIdSet, boolean isDeleteByPsd) {
        // Null or empty input returns without any query or log.
        if (null == draftTradeBillIdSet || draftTradeBillIdSet.size() == 0) {
            return;
        }
        logger.info("callCancleDraw is start:"+SerializationUtils.toJsonString(draftTradeBillIdSet));
        // Only trade bills in the set whose billstatus is "C" and whose draftbilltranstatus is
        // "success" are loaded, and only their id; others in the set are skipped without notice.
        QFilter id_qFilter = new QFilter("id", "in", draftTradeBillIdSet);
        QFilter billStatuas_qFilter = new QFilter("billstatus", "=", "C");
        QFilter draftStatus_qFilter = new QFilter("draftbilltranstatus", "=", "success");
        DynamicObject[] draftTradeBills = BusinessDataServiceHelper.load("cdm_drafttradebill", "id",
                new QFilter[]{id_qFilter, billStatuas_qFilter, draftStatus_qFilter});
        if (null != draftTradeBills && draftTradeBills.length > 0) {
            List<Long> idList = Arrays.stream(draftTradeBills).map(e -> e.getLong("id")).collect(Collectors.toList());
            // The cancel operation is told it was started from cash management, and additionally
            // that it is a password delete when isDeleteByPsd is set.
            OperateOption create = OperateOption.create();
            create.setVariableValue("cancelbycas","y");
            if(isDeleteByPsd){
                create.setVariableValue("dealbypsd","y");
            }
            logger.info("will canceldrawbill is start:"+SerializationUtils.toJsonString(idList));
            // All matching trade bills are cancelled in one operation call.
            OperateServiceHelper.execOperate("canceldrawbill", "cdm_drafttradebill", idList.toArray(), create, true);
        }
        logger.info("callCancleDraw is end");
    }

    /**
     * 判断当前单据是否是付款委托入账的单据
     *
     * @param payBill
     * @return
     */
    public static boolean isEntrust(DynamicObject payBill) {
        // True only when the payment type is present, its biztype is "205", and the bill's source
        // type is cas_paybill; a missing payment type gives false.
        DynamicObject paymentType = payBill.getDynamicObject("paymenttype");
        String sourceType = payBill.getString("sourcebilltype");
        if(paymentType != null) {
            String bizType = paymentType.getString("biztype");
            if("205".equals(bizType)&&"cas_paybill".equals(sourceType)){
                return true;
            }
        }
        return false;
    }

    /**
     * True when the bill has no entrust org, judged by EmptyUtil.isEmpty.
     */
    public static boolean isNullEntrustOrg(DynamicObject payBill) {
        DynamicObject entrustOrg = payBill.getDynamicObject("entrustorg");
        if(EmptyUtil.isEmpty(entrustOrg)){
            return true;
        }
        return false;
    }
    /**
     * Wraps the bill in a one-element list and returns its only map value; an empty result falls
     * back to false.
     */
    public static boolean isNeedBookJournal(DynamicObject paymentBill){
        Map<Long, Boolean> results = isNeedBookJournal(Collections.singletonList(paymentBill));
        return (results != null && results.size() != 0) ? results.values().iterator().next() : false;
    }
    /**
     * Maps each bill id to whether it needs a journal booking. Virtual bank accounts, banks not
     * found in bd_finorginfo, and banks whose category VisibleVirtualAcctHelper reports as virtual
     * all give false. Otherwise the bill needs booking when it has a bank or cash payer account
     * and its settle type is not a promise settlement. Bills sharing an id overwrite each other in
     * the map.
     */
    public static Map<Long, Boolean> isNeedBookJournal(List<DynamicObject> paymentBills){
        if(paymentBills == null || paymentBills.size() == 0){
            return new HashMap<>();
        }
        Map<Long, Boolean> returns = new HashMap<>(paymentBills.size());
        // Banks for all bills are loaded in one query up front instead of per bill.
        Map<Object, DynamicObject> bankLoadObjs = queryBanks(paymentBills);
        DynamicObject bank;
        Long id;
        DynamicObject bankAcct;
        boolean isVirtual;
        for(DynamicObject paymentBill : paymentBills){
            Long payBillId = paymentBill.getLong("id");
            bankAcct = paymentBill.getDynamicObject("payeracctbank");
            if(CasHelper.isNotEmpty((bankAcct))){
                isVirtual = bankAcct.getBoolean("isvirtual");
                if(isVirtual){
                    returns.put(payBillId, false);
                    continue;
                }
                bank = bankAcct.getDynamicObject("bank");
                // A bank that queryBanks did not load means no booking rather than an error.
                DynamicObject bankLoad = bankLoadObjs.get(bank.getPkValue());
                if(bankLoad == null){
                    returns.put(payBillId, false);
                    continue;
                }
                DynamicObject bankCate = bankLoad.getDynamicObject("bank_cate");
                if(CasHelper.isNotEmpty(bankCate)){
                    id=(Long) bankCate.getPkValue();
                    if(CasHelper.isNotEmpty(id)&&Boolean.TRUE.equals(VisibleVirtualAcctHelper.checkVirtualAcct(id))){
                        returns.put(payBillId, false);
                        continue;
                    }
                }
            }
            // Reached with no bank account, or a non-virtual one whose bank is loaded and not in a
            // virtual category; e.g. a bill with only a cash account and a non-promise settle type
            // gives true.
            returns.put(payBillId, ((!CasHelper.isEmpty(paymentBill.getDynamicObject("payeracctbank"))
                    || !CasHelper.isEmpty(paymentBill.getDynamicObject("payeracctcash")))
                    && !DraftHelper.isSettlePromise(paymentBill.get("settletype"))));
        }
        return returns;
    }
    /**
     * Loads the bank_cate field of each non-virtual payer account's bank in one query and keys the
     * result by primary key; an empty map comes back when there are no such banks.
     */
    private static Map<Object, DynamicObject> queryBanks(List<DynamicObject> paymentBills){
        if(paymentBills == null || paymentBills.size() == 0){
            return new HashMap<>();
        }
        Set<Long> bankIds = new HashSet<>(paymentBills.size());
        DynamicObject bank, bankAcct;
        boolean isVirtual;
        for(DynamicObject paymentBill : paymentBills){
            bankAcct = paymentBill.getDynamicObject("payeracctbank");
            if (CasHelper.isNotEmpty(bankAcct)) {
                isVirtual = bankAcct.getBoolean("isvirtual");
                if (isVirtual) {
                    continue;
                }
                bank = bankAcct.getDynamicObject("bank");
                // The key is normalised to Long through its string form, so the set removes
                // duplicate banks.
                bankIds.add(Long.valueOf(bank.getPkValue().toString()));
            }
        }
        Map<Object, DynamicObject> bankLoadObjs = new HashMap<>(paymentBills.size());
        if (bankIds.size() > 0) {
            DynamicObject[] bankLoads =
                    BusinessDataServiceHelper.load("bd_finorginfo", "bank_cate", new QFilter[]{new QFilter("id", "in", bankIds)});
            bankLoadObjs = Arrays.stream(bankLoads).collect(Collectors.toMap(o -> o.getPkValue(), Function.identity()));
        }
        return bankLoadObjs;
    }

    /**
     * 根据付款操作类型释放或锁定票据锁定
     * @param dataEntities
     * @param isPay
     */
    public static void releaseOrLockBillLock(DynamicObject[] dataEntities, boolean isPay) {
        // Builds one DraftLockInfo per bill that has matching payable drafts and hands them all to
        // PayScheHelper in one call. Any exception is logged and swallowed, so the calling
        // operation continues even if no lock changed.
        try {
            List<DraftLockInfo> lockInfoList = new ArrayList<>(0);
            for (DynamicObject info : dataEntities) {
                //1.拿到票据list
                DynamicObjectCollection draftbillColl = info.getDynamicObjectCollection("draftbill");
                // Bills without drafts in the draftbill field are skipped.
                if (draftbillColl.size() > 0) {
                    List<Long> draftBillIds =
                            draftbillColl.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                    //2. 构造条件，批量查询
                    QFilter rpTypeFilter = new QFilter("rptype", "=", "paybill");
                    QFilter IdFilter = new QFilter("id", "in", draftBillIds);
                    DynamicObject[] draftBills =
                            BusinessDataServiceHelper.load("cdm_payablebill", "isendorsepay,locksourcebilltype,locksourcebillid", new QFilter[]{IdFilter, rpTypeFilter});
                    //3. 填充锁定信息
                    DraftLockInfo draftLockInfo = new DraftLockInfo();
                    List<Long> draftLockBillIdList = new ArrayList<>(1);
                    draftLockInfo.setSourceBillId(info.getLong("id"));
                    draftLockInfo.setSourceBillType(info.getDataEntityType().getName());
                    for (DynamicObject draftBill : draftBills) {
                        //4.  判断当前操作是否为付款
                        boolean isendorsepay = draftBill.getBoolean("isendorsepay");
                        long locksourcebillid = draftBill.getLong("locksourcebillid");
                        String locksourcebilltype = draftBill.getString("locksourcebilltype");
                        long payBillId = info.getLong("id");
                        // On pay, drafts marked isendorsepay and locked by this same cas_paybill
                        // id are released; otherwise drafts not marked isendorsepay with no lock
                        // source id or type are locked.
                        if (isPay) {
                            //5.id 和 type
                            if (isendorsepay && payBillId == locksourcebillid && "cas_paybill".equals(locksourcebilltype)) {
                                draftLockBillIdList.add(draftBill.getLong("id"));
                            }
                        } else {
                            //6. 背书和id
                            if (!isendorsepay && 0 == locksourcebillid && EmptyUtil.isEmpty(locksourcebilltype)) {
                                draftLockBillIdList.add(draftBill.getLong("id"));
                            }
                        }
                    }
                    // A bill adds lock info only when at least one draft matched, so the final
                    // call gets no empty entries.
                    if (null != draftLockBillIdList && draftLockBillIdList.size() > 0) {
                        if (isPay) {
                            draftLockInfo.getReleaseBillIdList().addAll(draftLockBillIdList);
                        }else {
                            draftLockInfo.getLockBillIdList().addAll(draftLockBillIdList);
                        }
                        lockInfoList.add(draftLockInfo);
                    }
                }
            }
            // PayScheHelper is called only when some bill produced lock info.
            if (!CollectionUtils.isEmpty(lockInfoList)) {
                logger.info("releaseOrLockDraft when payop");
                PayScheHelper.releaseOrLockDraft(lockInfoList);
            }
        }catch (Exception e){
            logger.error("releaseOrLockDraft has error", e);
        }
    }
}
