/*
 * Runs as the save/submit operation plugin for payment bills (cas_paybill). Before the transaction
 * it loads the stored copies of the bills and each organisation's psd001 scheduling parameter.
 * Inside the transaction it decides which bills wait for scheduling, gives their entries
 * pre-allocated schedule-bill ids and fills their draft-info rows. At the end it pushes waiting
 * bills to psd_schedulebill through BOTP, then locks, moves or releases draft amounts through
 * DraftLockServiceHelper and writes the returned log ids back. The phases share instance state, so
 * beforeExecuteOperationTransaction must run before endOperationTransaction; rollback releases the
 * locks and deletes the schedule bills this run saved.
 */
package kd.fi.cas.opplugin.payment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.botp.convert.ConvertEngine;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.LockResult;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.LogBizStatusEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.payment.PaymentPayScheduleSource;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.paymentbill.PaymentPayScheSaveOrSubmitValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * @ClassName : PaymentPayScheSaveOrSubmitOp
 * @Description : 付款单保存提交操作
 */
public class PaymentPayScheSaveOrSubmitOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(PaymentPayScheSaveOrSubmitOp.class);
    /**
     * Source bill types for which beginOperationTransaction never turns on waiting-for-schedule,
     * whatever the organisation parameter says.
     */
    private static List<String> excBills = Arrays.asList("fca_transdownbill", "fca_transupbill", "cas_recbill", "cas_betransdetail", "bei_transdetail_cas", "bei_intelpay", "bei_transdetail");
    /**
     * Ids of schedule bills saved in endOperationTransaction. That save commits in its own new
     * transaction, so an outer rollback does not undo it, and rollbackOperation deletes these ids
     * explicitly.
     */
    private List<Object> thisOpScheids = new ArrayList<>();
    private List<Object> lastOpScheids = new ArrayList<>();

    /**
     * Stored versions of the bills being saved, loaded before the transaction. lockOrReleaseDraft
     * compares their settle type, draft list and draft-info rows with the edited ones; a bill that
     * is new has no copy here.
     */
    private DynamicObject[] dbPayBills = null;

    /** 是否需要变更锁信息列表 */
    private List<DraftLockInfo> changeLockInfoList = new ArrayList<>();
    /** 释放或者新增锁信息列表 */
    private List<DraftLockInfo> lockOrReleaseInfoList = new ArrayList<>();
    /** org与psd参数的Map：组织id为key，排程参数为value */
    private Map<String, Object> orgPsdMap = new HashMap<>();

    /**
     * One helper per plugin instance: the same object sends the lock changes in lockOrReleaseDraft
     * and receives rollback() in rollbackOperation.
     */
    private DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();

    /**
     * Declares the fields that the later phases read from the data entities. Dotted keys load
     * sub-entry fields, for example entry.e_scheid, which beginOperationTransaction writes and
     * isPushByScheBill reads, and cas_draftinfo.draftbilllogid, which endOperationTransaction
     * fills.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("iswaitsche");
        fieldKeys.add("result");
        fieldKeys.add("draftbill");
        fieldKeys.add("e_datafilterdesc_real_TAG");
        fieldKeys.add("description");
        fieldKeys.add("settletype");
        fieldKeys.add("billno");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("entry");
        fieldKeys.add(String.join(".", "entry", "e_sourcebillid"));
        fieldKeys.add(String.join(".", "cas_draftinfo", "draftbillinfo"));
        fieldKeys.add(String.join(".", "cas_draftinfo", "transamount"));
        fieldKeys.add(String.join(".", "cas_draftinfo", "draftbilllogid"));
        fieldKeys.add(String.join(".", "entry", "e_scheid"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PaymentPayScheSaveOrSubmitValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<Object> payBillIds = Stream.of(e.getDataEntities()).map(o -> o.getPkValue()).collect(Collectors.toList());
        // Reloads the bills by primary key with only the settle-type and draft fields, giving the
        // pre-edit values that lockOrReleaseDraft compares against.
        dbPayBills = BusinessDataServiceHelper.load("cas_paybill", "draftbill,settletype,cas_draftinfo,cas_draftinfo.draftbillinfo,cas_draftinfo.transamount,cas_draftinfo.draftbilllogid", new QFilter[]{new QFilter("id", "in", payBillIds)});
        Set<Long> orgIds = Stream.of(e.getDataEntities()).map(d -> d.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
        // Reads the psd001 parameter of the psd app for all involved organisations in one call.
        // The resulting map is keyed by organisation id as a string, which is how
        // beginOperationTransaction looks it up.
        String psdAppId = AppMetadataCache.getAppInfo("psd").getId();
        // 批量获取启用参数
        orgPsdMap = SystemParameterHelper.getSystemParamsByOrgIds(psdAppId, new ArrayList(orgIds), "psd001");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // A non-empty isSchePush option marks a save triggered by scheduling itself. Such saves
        // neither turn on waiting-for-schedule nor run the downstream-schedule check.
        String isSchePush = this.getOption().getVariables().get("isSchePush");
        MainEntityType payScheEntityType = EntityMetadataCache.getDataEntityType("psd_schedulebill");
        for (DynamicObject info : e.getDataEntities()) {
            String sourceBillType = info.getString("sourcebilltype");
            //来源为付款申请单时，判断其单据类型
            if ("ap_payapply".equals(sourceBillType)) {
                // For a pay-apply source, the source bill is loaded to read its bill type. The
                // manual type ap_payapply_BT_manual is never scheduled, so its flag is cleared and
                // the loop moves on, skipping the checks below and fillBillDraftInfoEntry as well.
                String sourcebillId = info.getString("sourcebillid");
                DynamicObject[] sourceBills = BusinessDataServiceHelper.load(new Object[]{sourcebillId},
                    EntityMetadataCache.getDataEntityType(sourceBillType));
                if (sourceBills.length > 0) {
                    DynamicObject sourceBill = sourceBills[0];
                    //单据类型
                    DynamicObject billType = sourceBill.getDynamicObject("billtype");
                    String number = billType.getString("number");
                    if ("ap_payapply_BT_manual".equals(number)) {
                        //该类型付款申请单不执行付款排程,直接跳过
                        info.set("iswaitsche", false);
                        continue;
                    }
                }
            }
            // This is read before the flag can be switched on below. The downstream-schedule check
            // further on therefore uses the value the bill arrived with, so a bill made waiting in
            // this run is not checked.
            boolean isWaitSche = info.getBoolean("iswaitsche");
            // 有来源单据、非排程下推且来源不在排除列表中时，判断是否创建待排程：若是，单据状态设置为暂存并分配排程单id
            if (!(CasHelper.isEmpty(sourceBillType) || !CasHelper.isEmpty(isSchePush) || excBills.contains(sourceBillType))) {

                // Reached only when the bill has a source type, isSchePush is empty and the source
                // type is not in excBills. A new bill becomes waiting only if its organisation's
                // psd001 value is true and PaymentPayScheduleSource accepts it; a bill loaded from
                // the database keeps its current flag.
                boolean isFromDB = info.getDataEntityState().getFromDatabase();
                boolean resetParam = false;
                if (!isFromDB) {
                    DynamicObject orgDO = info.getDynamicObject("org");
                    Object sysParm = orgPsdMap.get(orgDO.getString("id"));
                    resetParam = EmptyUtil.isNoEmpty(sysParm) && (boolean) sysParm && PaymentPayScheduleSource.getInstance().isAddScheduleSource(info);
                } else {
                    resetParam = isWaitSche;
                }
                // A waiting bill is forced back to the saved status and gets fresh ids. Each save
                // of a still-waiting bill therefore replaces the e_scheid values of its entries.
                if (resetParam) {
                    info.set("iswaitsche", true);
                    info.set("billstatus", BillStatusEnum.SAVE.getValue());
                    DynamicObjectCollection entryList = info.getDynamicObjectCollection("entry");
                    //设置付款单分录对应的付款排程单ID:e_scheid
                    long[] currPayScheIdArr = DB.genLongIds(payScheEntityType.getAlias(), entryList.size());
                    for (int i = 0; i < entryList.size(); i++) {
                        DynamicObject entry = entryList.get(i);
                        long scheId = currPayScheIdArr[i];
                        entry.set("e_scheid", scheId);
                    }
                }
            }
            //非下游触发且是待排程,则存在待排程付款排程单不允许修改付款单
            if (CasHelper.isEmpty(isSchePush) && isWaitSche) {
                // Runs when isSchePush is empty and the bill arrived waiting. Any schedule bill
                // whose entrys.e_payid points at this bill blocks the operation, and the message
                // names the bill and the first such schedule bill found.
                DynamicObject[] schePsyBills = BusinessDataServiceHelper.load("psd_schedulebill",
                    "billno,schedulstatus", new QFilter[]{new QFilter("entrys.e_payid", "in", new Object[]{info.getPkValue()})});
                if (EmptyUtil.isNoEmpty(schePsyBills)) {
                    DynamicObject schePayBill = schePsyBills[0];
                    throw new KDBizException(String.format(ResManager.loadKDString("【%1$s】待排程付款单存在下游的付款排程单【%2$s】，不能进行此操作。", "PaymentPayScheSaveOrSubmitOp_3",
                        "fi-cas-opplugin", new Object[0]), info.getString("billno"), schePayBill.getString("billno")));
                }
            }

            //填充汇票信息列表
            fillBillDraftInfoEntry(info);

        }
    }

    /**
     * Pushes each waiting bill to schedule bills and saves them, then handles draft locking unless
     * the deposit option is "true". Payment entries of all bills are first indexed by entry id, so
     * each schedule bill's e_payentryid can find the entry that holds its pre-allocated id.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        String isSchePush = this.getOption().getVariables().get("isSchePush");
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("psd_schedulebill");
        Map<Long, DynamicObject> payEntryIdToEntryMap = Arrays.stream(e.getDataEntities()).map(o -> {
            return o.getDynamicObjectCollection("entry");
        }).flatMap(Collection::stream).collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));

        for (DynamicObject paymentBill : e.getDataEntities()) {
            // Bills sourced from a manual-type pay apply are skipped here, as in
            // beginOperationTransaction; isAppApplyBT also clears their flag.
            Boolean isAppApplyBT = isAppApplyBT(paymentBill);
            if (isAppApplyBT) {
                continue;
            }
            /**
             * 1.参数判断是否单据创建待排程，若是，触发排程操作
             */
            if (CasHelper.isEmpty(isSchePush) && paymentBill.getBoolean("iswaitsche") && PaymentPayScheduleSource.getInstance().isAddScheduleSource(paymentBill)) {
                // A push happens only when the operation is not itself a scheduling push, the bill
                // is flagged waiting and PaymentPayScheduleSource accepts it. The conversion
                // report is requested so that per-bill failure messages can be collected.
                PushArgs pushArgs = new PushArgs();
                pushArgs.setSourceEntityNumber("cas_paybill");
                pushArgs.setTargetEntityNumber("psd_schedulebill");
                pushArgs.setBuildConvReport(true);
                List<ListSelectedRow> selectedRows = new ArrayList<>();
                selectedRows.add(new ListSelectedRow(paymentBill.getPkValue()));
                pushArgs.setSelectedRows(selectedRows);
                ConvertEngine convertEngine = new ConvertEngine();
                ConvertOperationResult pushResult = convertEngine.push(pushArgs);
                // On failure the message joins the overall push message with each failed source
                // report's message, separated by semicolons, and the whole operation is aborted.
                if (!pushResult.isSuccess()) {
                    StringBuilder errMessage = new StringBuilder(ResManager.loadKDString("下推失败", "PaymentPayScheSaveOrSubmitOp_1",
                        "fi-cas-opplugin", new Object[0]));
                    errMessage.append(pushResult.getMessage());
                    for (SourceBillReport billReport : pushResult.getBillReports()) {
                        if (!billReport.isSuccess()) {
                            String billMessage = billReport.getFailMessage();
                            errMessage.append(';').append(billMessage);
                        }
                    }
                    throw new KDBizException(errMessage.toString());
                }
                // Loads the pushed schedule bills as data objects of the target type, with
                // references resolved through BusinessDataReader.loadRefence.
                List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
                for (DynamicObject payScheBill : targetBillObjs) {
                    DynamicObjectCollection payScheEntryList = payScheBill.getDynamicObjectCollection("entrys");
                    // Each schedule bill must carry exactly one entry, because that entry's
                    // e_payentryid is its only link back to the payment entry and its
                    // pre-allocated id. Any other count stops the operation with a hint to check
                    // the BOTP field mapping.
                    if (payScheEntryList.size() != 1) {
                        throw new KDBizException(ResManager.loadKDString("付款单下推的排程单分录信息错误, 请检查BOTP字段映射配置", "PaymentPayScheSaveOrSubmitOp_2",
                            "fi-cas-opplugin", new Object[0]));
                    }
                    DynamicObject firstEntry = payScheEntryList.get(0);
                    long payEntryId = firstEntry.getLong("e_payentryid");
                    DynamicObject payEntry = payEntryIdToEntryMap.get(payEntryId);
                    long scheId = payEntry.getLong("e_scheid");
                    // Replacing the generated id with the entry's e_scheid makes the saved
                    // schedule bill's id equal the value stored on the payment entry.
                    // isPushByScheBill and the rollback delete rely on this.
                    payScheBill.set("id", scheId);
                }
                // The schedule bills are saved in a new transaction that commits on its own. Any
                // exception marks only that inner transaction for rollback and is rethrown as
                // KDBizException, which aborts the outer operation too.
                try (TXHandle tx = TX.requiresNew()) {
                    try {

                        // execOperateWithoutThrow reports failures in the result instead of
                        // throwing. An unsuccessful result is turned into an exception so the
                        // catch below rolls back, and only after a successful save are the saved
                        // pks added to thisOpScheids.
                        OperationResult result =
                            OperateServiceHelper.execOperateWithoutThrow("save", "psd_schedulebill", targetBillObjs.toArray(new DynamicObject[0]), OperateOption.create());
                        if (!result.isSuccess()) {
                            throw new KDBizException(OperateServiceHelper.decodeErrorMsg(result));
                        }
                        //记录当前操作生成成功的排程单id，回滚时删除
                        thisOpScheids.addAll(result.getSuccessPkIds());
                    } catch (Exception e1) {
                        logger.error(e1);
                        tx.markRollback();
                        throw new KDBizException(e1.getMessage());
                    }
                }
            }
        }
        // 处理billlog
        Map<String, String> variables = this.getOption().getVariables();
        // 存款单生单付款单不进行billlog的处理
        if (!variables.containsKey("deposit") || !(Objects.equals(variables.get("deposit"), String.valueOf(Boolean.TRUE)))) {
            // Draft lock handling runs for every bill of the operation unless the deposit option
            // equals "true", the case of payment bills generated from deposit bills.
            logger.info("deal billlog start");
            List<DynamicObject> payList = Arrays.stream(e.getDataEntities()).map(e1 -> e1).collect(Collectors.toList());
            List<LockResult> lockResults = lockOrReleaseDraft(payList);
            if (!EmptyUtil.isEmpty(lockResults)) {
                // Results are indexed by their source bill id, and results without one are
                // dropped. Below, only a result whose source id equals a payment bill's id in this
                // operation is matched.
                Map<Long, LockResult> payIdAndDyMap = lockResults.stream().filter(o -> EmptyUtil.isNoEmpty(o.getSourceBillId()))
                    .collect(Collectors.toMap(LockResult::getSourceBillId, x -> x));
                if (EmptyUtil.isNoEmpty(payIdAndDyMap)) {
                    for (DynamicObject data : e.getDataEntities()) {
                        long payBillId = data.getLong("id");
                        DynamicObjectCollection entrys = data.getDynamicObjectCollection("cas_draftinfo");
                        for (DynamicObject entry : entrys) {
                            //设置汇票日志id的值
                            Long draftBillId = entry.getDynamicObject("draftbillinfo").getLong("id");
                            // For each draft-info row, the log id for its draft is copied in only
                            // when the bill's lock result succeeded and holds an id for that
                            // draft. Other rows keep their previous draftbilllogid.
                            LockResult lockResult = payIdAndDyMap.get(payBillId);
                            if (EmptyUtil.isNoEmpty(lockResult)) {
                                Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
                                boolean success = lockResult.isSuccess();
                                Long billLogId = billIdLogIdMap.get(draftBillId);
                                if (EmptyUtil.isNoEmpty(billLogId) && success) {
                                    entry.set("draftbilllogid", String.valueOf(billLogId));
                                }
                            }
                        }
                    }
                    // Writes the draftbilllogid values of all bills of the operation directly,
                    // outside the operation's own save.
                    SaveServiceHelper.update(payList.toArray(new DynamicObject[0]));
                }
            }
            logger.info("deal billlog end");
        }
    }


    /**
     * 该方法是用来填充汇票信息列表的
     *
     * @param data
     */
    private void fillBillDraftInfoEntry(DynamicObject data) {
        // Builds draft-info rows from the selected drafts only when draftbill holds drafts and
        // cas_draftinfo has no rows yet; existing rows are never reconciled with later draft
        // changes. Any exception is logged and swallowed, so the save continues without the rows.
        logger.info("fillBillDraftInfoEntry is start");
        try {
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("cas_draftinfo");
            DynamicObjectCollection newDrafts = data.getDynamicObjectCollection("draftbill");
            if (EmptyUtil.isNoEmpty(newDrafts) && newDrafts.size() > 0) {
                if (EmptyUtil.isEmpty(entrys) || entrys.size() == 0) {
                    logger.info("fillBillDraftInfoEntry is will fill");
                    for (DynamicObject newDraft : newDrafts) {
                        DynamicObject fbasedataid = newDraft.getDynamicObject("fbasedataid");
                        // Drafts selected with an empty reference are skipped. Each row takes the
                        // draft's full amount as transamount along with its currency id, so a
                        // draft of 10000 yields a row with transamount 10000 and srcbillindex 0.
                        if (EmptyUtil.isNoEmpty(fbasedataid)) {
                            DynamicObject cas_draftinfo = entrys.addNew();
                            cas_draftinfo.set("transamount", fbasedataid.getBigDecimal("amount"));
                            cas_draftinfo.set("paybillcurrency", fbasedataid.getDynamicObject("currency").getLong("id"));
                            cas_draftinfo.set("draftbillinfo", fbasedataid);
                            cas_draftinfo.set("srcbillindex", 0);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("fillBillDraftInfoEntry has error", e);
        }
        logger.info("fillBillDraftInfoEntry is end");
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        // The lock helper is rolled back first. Deleting the schedule bills is then attempted, and
        // any error is only logged, so the rollback itself never fails on it.
        draftLockServiceHelper.rollback();
        // 第二阶段执行异常对生成的排程单进行删除
        try {
            deletePaySche(e.getDataEntitys(), thisOpScheids);
        } catch (Exception e1) {
            logger.error(e1);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        deletePaySche(e.getDataEntities(), lastOpScheids);
    }

    private void deletePaySche(DynamicObject[] objs, List<Object> scheids) {
        // Deletes the given schedule bill ids only if the operation is not a scheduling push and
        // at least one bill is flagged waiting. The delete runs in a new transaction, so it
        // commits even while the operation itself is being rolled back.
        boolean scheOpFlag = false;
        String isSchePush = this.getOption().getVariables().get("isSchePush");
        for (DynamicObject dataEntity : objs) {
            if (CasHelper.isEmpty(isSchePush) && dataEntity.getBoolean("iswaitsche")) {
                scheOpFlag = true;
                break;
            }
        }

        if (scheOpFlag) {
            try (TXHandle tx = TX.requiresNew()) {
                DeleteServiceHelper.delete("psd_schedulebill", new QFilter[]{new QFilter("id", "in", scheids)});
            }
        }
    }

    /**
     * 根据付款单列表进行释放或者占用操作
     *
     * @param payBills
     */
    private List<LockResult> lockOrReleaseDraft(List<DynamicObject> payBills) {
        // Builds lock requests per bill and sends them in two batches. changeLockInfoList holds
        // drafts whose lock moves from a source bill (pay apply or schedule bill) to this payment
        // bill; lockOrReleaseInfoList holds drafts this bill locks or releases itself. Results of
        // both calls come back in one list. Both lists are instance fields and are not cleared
        // here.
        logger.info("deal billlog start");
        List<LockResult> resultList = new ArrayList<>(8);
        //拼装释放、变更、占用的金额
        // 是否下推生成并立即保存
        String isPushAndSave = this.getOption().getVariables().getOrDefault("ispushandsave",null);
        // Only feeds the closing log message.
        Boolean isPushByOtherBill = false;
        // Stored bills by primary key; the merge function keeps the first copy if a key repeats.
        Map<Object, DynamicObject> dbPayBillMap =
            Stream.of(dbPayBills).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o, (o1, o2) -> o1, HashMap::new));
        //记录当前付款单是否由排程单下推,用于判断设置锁定关系
        boolean isPushByScheBill = false;
        for (DynamicObject payBill : payBills) {
            //若不是草稿结算方式或者来源类型是草稿交易单的，则不进行汇票占用。
            DynamicObject settleType = payBill.getDynamicObject("settletype");
            //是否草稿结算方式
            boolean isDraftSettleType = BaseDataHelper.isSettleTypeDraft(settleType);
            //是否支票结算方式
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            //是否本票结算方式
            boolean isPromDraft = BaseDataHelper.isSettleTypeProm(settleType);
            String sourcebilltype = payBill.getString("sourcebilltype");
            // 来源类型是否草稿交易单
            boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);
            boolean isDraftTypeView = isDraftSettleType || checkDraft || isPromDraft;
            //判断页面中数据
            Object pkValue = payBill.getPkValue();
            DynamicObject dbPayDy = dbPayBillMap.get(pkValue);
            if (null != dbPayDy){
                //判断db中数据是否草稿
                DynamicObject dbSettleType = dbPayDy.getDynamicObject("settleType");
                //是否草稿结算方式
                boolean isDraftSettleTypeDb = BaseDataHelper.isSettleTypeDraft(dbSettleType);
                //是否支票结算方式
                boolean checkDraftDb = BaseDataHelper.isSettleTypeCheck(dbSettleType);
                //是否本票结算方式
                boolean isPromDraftDb = BaseDataHelper.isSettleTypeProm(dbSettleType);
                boolean isDraftTypeDb = isDraftSettleTypeDb || checkDraftDb || isPromDraftDb;
                logger.info("isDraftTypeView is" + isDraftTypeView +  ",and isDraftTypeDb is:" + isDraftTypeDb);
                // A bill takes part when its current or its stored settle type is draft, check or
                // promissory. Counting the stored type means switching away from a draft settle
                // type still reaches the release step: with stored type draft holding drafts A and
                // B and new type cash with no drafts, A and B are both released.
                isDraftTypeView = isDraftTypeView || isDraftTypeDb;
            }
            // Bills sourced from a draft trade bill never lock here, whatever their settle type.
            if (!isDraftTypeView || isFromcdm) {
                logger.info("is not draftType" + payBill.getString("billno"));
                continue;
            }

            // Kept in a variable outside the loop, so the closing log message shows the value of
            // the last bill processed.
            isPushByScheBill = isPushByScheBill(payBill);
            Set<Long> lockedDaftIds = new HashSet<>();
            //key：汇票id，value：汇票锁定金额
            Map<Long, BigDecimal> lockIdAndAmountMapDb = new HashMap<>(8);
            //key：汇票id，value：汇票锁定日志id
            Map<Long, Long> lockIdAndBillLogIdMapDb = new HashMap<>(8);
            // Drafts the edited bill currently references, by id; rows with an empty draft
            // reference are ignored.
            Set<Long> needLockDraftIds = new HashSet<>();
            DynamicObjectCollection newDrafts = payBill.getDynamicObjectCollection("draftbill");
            newDrafts.stream().filter(o -> o.getDynamicObject("fbasedataid") != null)
                .forEach(o -> needLockDraftIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
            HashMap<Long, BigDecimal> draftIdDealAmountMap = new HashMap<>(8);
            HashMap<Long, Long> draftIdLogIdMap = new HashMap<>(8);
            //来源汇票占用类型
            Set<String> rptypeSet = new HashSet<>();
            DynamicObjectCollection draftInfoEntrys = payBill.getDynamicObjectCollection("cas_draftinfo");
            // Amounts and log ids come from the draft-info rows when there are any, and the first
            // row wins if a draft repeats. Otherwise the amounts are the drafts' full amounts read
            // from cdm_draftbillf7 and no log ids are known, so later lookups fall back to 0.
            if (EmptyUtil.isNoEmpty(draftInfoEntrys)) {
                //汇票id：汇票金额
                draftIdDealAmountMap = draftInfoEntrys.stream()
                    .collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getBigDecimal("transamount"), (o1, o2) -> o1,HashMap::new));
                //汇票id：汇票日志id
                draftIdLogIdMap = draftInfoEntrys.stream()
                    .collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1,HashMap::new));
                //来源汇票占用类型，付款单：paybill
                rptypeSet = draftInfoEntrys.stream().map(v -> v.getDynamicObject("draftbillinfo").getString("rptype")).collect(Collectors.toSet());
            } else {
                DynamicObject[] draftArr = BusinessDataServiceHelper.load("cdm_draftbillf7", "id,amount", new QFilter[] {new QFilter("id", "in", needLockDraftIds)});
                draftIdDealAmountMap = Arrays.stream(draftArr).collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getBigDecimal("amount"), (o1, o2) -> o1, HashMap::new));
            }
            //判断条件：未开启下推生成并立即保存
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            // Ordinary save, with the ispushandsave option empty. Stored drafts go into
            // lockedDaftIds, and stored draft-info amounts and log ids go into the Db maps; these
            // decide what to release and what is unchanged.
            if (EmptyUtil.isEmpty(isPushAndSave)) {
                DynamicObject dbPayBill = dbPayBillMap.get(payBill.getPkValue());
                if (null != dbPayBill){
                    DynamicObjectCollection dbDraftEntry = dbPayBill.getDynamicObjectCollection("draftbill");
                    for (DynamicObject dbDraft : dbDraftEntry) {
                        long draftBillId = dbDraft.getDynamicObject("fbasedataid").getLong("id");
                        lockedDaftIds.add(draftBillId);
                    }
                    // 收集数据库中草稿信息的汇票金额及日志id
                    DynamicObjectCollection draftInfoEntrysDb = dbPayBill.getDynamicObjectCollection("cas_draftinfo");
                    if (EmptyUtil.isNoEmpty(draftInfoEntrysDb)) {
                        for (DynamicObject draftInfoEntryDb : draftInfoEntrysDb) {
                            long draftBillId = draftInfoEntryDb.getDynamicObject("draftbillinfo").getLong("id");
                            //比较汇票金额是否相同，同时校验日志id是否存在，来保证加载到操作库中汇票信息
                            BigDecimal transAmountDb = draftInfoEntryDb.getBigDecimal("transamount");
                            long billLogId = draftInfoEntryDb.getLong("draftbilllogid");
                            lockIdAndAmountMapDb.put(draftBillId,transAmountDb);
                            lockIdAndBillLogIdMapDb.put(draftBillId,billLogId);
                        }
                    }
                    //单据体中的数据
                    dbDraftEntry.stream().forEach(o -> lockedDaftIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
                }
                // The lock moves from the source bill instead of being taken anew when the source
                // is cdm_drafttradebill, or when it is cas_payapplybill and PayBillHepler confirms
                // that the needed drafts belong to that pay apply bill.
                if (!EmptyUtil.isEmpty(sourcebilltype)
                    && ("cdm_drafttradebill".equals(sourcebilltype) || ("cas_payapplybill".equals(sourcebilltype)
                    && ("cas_payapplybill".equals(sourcebilltype) && PayBillHepler
                    .checkDraftAllInPayApplyBill(payBill, new ArrayList<>(needLockDraftIds)))))) {
                    //来源类型是草稿交易单或付款申请单
                    isPushByOtherBill = true;
                    // 保存汇票锁定操作日志
                    draftLockInfo.setSourceBillId(payBill.getLong("sourcebillid"));
                    draftLockInfo.setSourceBillType(sourcebilltype);
                    draftLockInfo.setTargetBillId(payBill.getLong("id"));
                    draftLockInfo.setTargetBillType(payBill.getDataEntityType().getName());
                    // Queues one change entry per current draft with status PROCESS, carrying the
                    // current amount (0 if unknown) and the current log id (0 if unknown). Nothing
                    // is queued when the bill has no drafts.
                    for (Long draftnoId : needLockDraftIds) {
                        DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                        //交易状态
                        draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                        //金额发生变化，需重新变更锁定金额
                        BigDecimal dealAmount = draftIdDealAmountMap.get(draftnoId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(draftnoId);
                        draftAmountLockSubInfo.setDealAmount(dealAmount);
                        Long billLogId = draftIdLogIdMap.get(draftnoId) == null ? 0L : draftIdLogIdMap.get(draftnoId);
                        draftAmountLockSubInfo.setBillLogId(billLogId);
                        draftAmountLockSubInfo.setBillId(draftnoId);
                        draftLockInfo.getLockSubInfoList().add(draftAmountLockSubInfo);
                    }
                    if (!CollectionUtils.isEmpty(needLockDraftIds)){
                        changeLockInfoList.add(draftLockInfo);
                    }
                } else {
                    //释放已移除的汇票，占用或变更当前汇票
                    Set<Object> targetDrafts = new HashSet<>();
                    // Otherwise this bill is both the owner and the source of its locks. First,
                    // drafts stored before but no longer selected are released: stored {A, B} and
                    // current {B, C} release A, and B and C go on to the lock step below.
                    draftLockInfo.setSourceBillId(payBill.getLong("id"));
                    draftLockInfo.setSourceBillType(payBill.getDataEntityType().getName());
                    draftLockInfo.setBizBillNo(payBill.getString("billno"));
                    targetDrafts.addAll(lockedDaftIds);
                    targetDrafts.removeAll(needLockDraftIds);
                    //释放汇票占用
                    if (!CollectionUtils.isEmpty(targetDrafts)) {
                        for (Object targetDraft : targetDrafts) {
                            Long releaseDraftId = Long.valueOf(targetDraft.toString());
                            // 保存汇票占用操作日志
                            DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                            draftAmountLockSubInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                            // The release amount is the current amount; when that is missing or
                            // zero, the stored draft-info amount is used instead, else zero. The
                            // log id comes from the stored row.
                            BigDecimal dealAmount = draftIdDealAmountMap.get(releaseDraftId);
                            if (EmptyUtil.isEmpty(dealAmount) || BigDecimal.ZERO.compareTo(dealAmount) == 0){
                                dealAmount = lockIdAndAmountMapDb.get(releaseDraftId) == null ? BigDecimal.ZERO : lockIdAndAmountMapDb.get(releaseDraftId);
                            }
                            draftAmountLockSubInfo.setDealAmount(dealAmount);
                            Long billLogId = lockIdAndBillLogIdMapDb.get(releaseDraftId) == null ? 0L : lockIdAndBillLogIdMapDb.get(releaseDraftId);
                            draftAmountLockSubInfo.setBillLogId(billLogId);
                            // Release entries carry operate type DELETE and trade ENDORSE but no
                            // trade status, unlike the lock entries below.
                            draftAmountLockSubInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
                            draftAmountLockSubInfo.setBillId(releaseDraftId);
                            draftLockInfo.getLockSubInfoList().add(draftAmountLockSubInfo);
                        }
                    }
                    targetDrafts.clear();
                    targetDrafts.addAll(needLockDraftIds);
                    //汇票金额变更
                    if (!CollectionUtils.isEmpty(targetDrafts)) {
                        for (Object targetDraft : targetDrafts) {
                            Long lockeDraftId = Long.valueOf(targetDraft.toString());
                            DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                            // The trade type is RELATEDPAY when any draft-info row's draft has
                            // rptype "paybill", else ENDORSE, and it applies to every draft of the
                            // bill alike.
                            if (rptypeSet.contains("paybill")) {
                                // 付款单生成的汇票 关联付款
                                draftAmountLockSubInfo.setBillTrade(LogBizTypeEnum.RELATEDPAY.getValue());
                            } else {
                                draftAmountLockSubInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                            }
                            //交易状态
                            draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                            BigDecimal dealAmount = draftIdDealAmountMap.get(lockeDraftId) == null ? BigDecimal.ZERO
                                : draftIdDealAmountMap.get(lockeDraftId);
                            //如果汇票交易金额相同且日志ID存在，则不再进行操作
                            BigDecimal transAmountDb = lockIdAndAmountMapDb.get(lockeDraftId);
                            // A draft is left alone when its stored amount equals the current one
                            // and a stored log id exists. B stored at 500 with a log id and still
                            // 500 queues nothing, whereas 500 changed to 300 queues B with 300.
                            boolean isTransAmountEquals = EmptyUtil.isNoEmpty(transAmountDb) && dealAmount.compareTo(transAmountDb) == 0;
                            Long billLogIdDb = lockIdAndBillLogIdMapDb.get(lockeDraftId);
                            boolean hasBillLogId =  EmptyUtil.isNoEmpty(billLogIdDb);
                            if (isTransAmountEquals && hasBillLogId){
                                continue;
                            }
                            draftAmountLockSubInfo.setDealAmount(dealAmount);
                            Long billLogId = draftIdLogIdMap.get(lockeDraftId) == null ? 0L : draftIdLogIdMap.get(lockeDraftId);
                            draftAmountLockSubInfo.setBillLogId(billLogId);
                            draftAmountLockSubInfo.setBillId(lockeDraftId);
                            draftLockInfo.getLockSubInfoList().add(draftAmountLockSubInfo);
                        }
                    }
                    // Bills pushed from a schedule bill that already logged their drafts are left
                    // out, as are bills with nothing to change.
                    if (!isPushByScheBill && !CollectionUtils.isEmpty(draftLockInfo.getLockSubInfoList())){
                        lockOrReleaseInfoList.add(draftLockInfo);
                    }
                }
            } else {
                //开启了下推生成并立即保存：按来源排程单记录锁定关系
                if (!CollectionUtils.isEmpty(needLockDraftIds)){
                    // Push-and-save path: the lock moves from the schedule bills found through the
                    // entries' e_scheid values. A bill with no drafts, or whose schedule bills
                    // cannot be loaded, gets no request.
                    DynamicObjectCollection entrys = payBill.getDynamicObjectCollection("entry");
                    List<Long> payShceIds = entrys.stream().map(v -> v.getLong("e_scheid")).collect(Collectors.toList());
                    DynamicObject[] payShces = BusinessDataServiceHelper.load(payShceIds.toArray(),
                        EntityMetadataCache.getDataEntityType("psd_schedulebill"));
                    if (EmptyUtil.isEmpty(payShces)) {
                        continue;
                    }
                    // A master schedule bill, one with ismasterdata set and a non-blank batchnum,
                    // is preferred as the lock source; otherwise the first loaded schedule bill is
                    // used. Drafts come from the schedule bill's draftno list, so a draft missing
                    // from the payment bill's maps gets amount 0 and log id 0.
                    Optional<DynamicObject> masterdata =
                        Arrays.stream(payShces).filter(d -> d.getBoolean("ismasterdata") && StringUtils.isNoneBlank(d.getString("batchnum"))).findFirst();
                    if (masterdata.isPresent()) {
                        DynamicObject masterbill = masterdata.get();
                        //记录占用日志
                        DraftLockInfo draftsLockInfo = new DraftLockInfo();
                        DynamicObjectCollection draftnos = masterbill.getDynamicObjectCollection("draftno");
                        List<Long> draftnoIds = draftnos.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                        lockedDaftIds.addAll(draftnoIds);
                        // 保存汇票锁定操作日志
                        draftsLockInfo.setSourceBillId(masterbill.getLong("id"));
                        draftsLockInfo.setSourceBillType("psd_schedulebill");
                        draftsLockInfo.setTargetBillId(payBill.getLong("id"));
                        draftsLockInfo.setTargetBillType(payBill.getDataEntityType().getName());
                        for (Long draftnoId : draftnoIds) {
                            DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                            //交易状态
                            draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                            //金额发生变化，需重新变更锁定金额
                            BigDecimal dealAmount = draftIdDealAmountMap.get(draftnoId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(draftnoId);
                            draftAmountLockSubInfo.setDealAmount(dealAmount);
                            Long billLogId = draftIdLogIdMap.get(draftnoId) == null ? 0L : draftIdLogIdMap.get(draftnoId);
                            draftAmountLockSubInfo.setBillLogId(billLogId);
                            draftAmountLockSubInfo.setBillId(draftnoId);
                            draftsLockInfo.getLockSubInfoList().add(draftAmountLockSubInfo);
                        }
                        changeLockInfoList.add(draftsLockInfo);
                        continue;
                    }
                    DynamicObject payShce = payShces[0];
                    //记录占用日志
                    DraftLockInfo draftsLockInfo = new DraftLockInfo();
                    DynamicObjectCollection draftnos = payShce.getDynamicObjectCollection("draftno");
                    List<Long> draftnoIds = draftnos.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                    lockedDaftIds.addAll(draftnoIds);
                    // 保存汇票锁定操作日志
                    draftsLockInfo.setSourceBillId(payShce.getLong("id"));
                    draftsLockInfo.setSourceBillType("psd_schedulebill");
                    draftsLockInfo.setTargetBillId(payBill.getLong("id"));
                    draftsLockInfo.setTargetBillType(payBill.getDataEntityType().getName());
                    for (Long draftnoId : draftnoIds) {
                        DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                        //交易状态
                        draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                        //金额发生变化，需重新变更锁定金额
                        BigDecimal dealAmount = draftIdDealAmountMap.get(draftnoId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(draftnoId);
                        draftAmountLockSubInfo.setDealAmount(dealAmount);
                        Long billLogId = draftIdLogIdMap.get(draftnoId) == null ? 0L : draftIdLogIdMap.get(draftnoId);
                        draftAmountLockSubInfo.setBillLogId(billLogId);
                        draftAmountLockSubInfo.setBillId(draftnoId);
                        draftsLockInfo.getLockSubInfoList().add(draftAmountLockSubInfo);
                    }
                    changeLockInfoList.add(draftsLockInfo);
                }
            }
        }
        // Change requests are sent first. The lock/release batch is sent only for ordinary saves,
        // and its results are appended to a new copy of the change results.
        if (!CollectionUtils.isEmpty(changeLockInfoList)) {
            resultList = draftLockServiceHelper.changeDraftLock(changeLockInfoList);
        }
        logger.info("deal billlog param: isPushAndSave is:" + isPushAndSave + ",isPushByScheBill is:" + isPushByScheBill + "isPushByOtherBill is:" + isPushByOtherBill );
        //由排程单或其他单据下推时已占用过，此处不再重复占用
        if (EmptyUtil.isEmpty(isPushAndSave) && !CollectionUtils.isEmpty(lockOrReleaseInfoList)) {
            List<LockResult> releaseResults = draftLockServiceHelper.releaseOrLockDraft(lockOrReleaseInfoList);
            if (EmptyUtil.isNoEmpty(releaseResults)) {
                resultList = new ArrayList<>(resultList);
                resultList.addAll(releaseResults);
            }
        }
        logger.info("deal billlog end");
        return resultList;
    }

    /**
     * 判断付款单是否由排程单下推，且排程时已记录汇票锁定日志
     *
     * @param payBill 付款单
     * @return 是否是由排程单下推
     */
    private boolean isPushByScheBill(DynamicObject payBill) {
        // Treats the bill as pushed from scheduling when any entry has a positive e_scheid. It
        // then requires a live cdm_draftbill_log row (deleteflag '0') for that schedule id and
        // each draft in the draft-info rows. scheId ends up holding the last entry's value, and
        // the log check uses it.
        boolean isPushByScheBill = false;
        Long scheId = 0L;
        DynamicObjectCollection entrys = payBill.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
            scheId = entry.getLong("e_scheid");
            if (EmptyUtil.isNoEmpty(scheId) && scheId > 0L) {
                isPushByScheBill = true;
            }
        }
        //是排程单下推的付款单，看该付款单在排程时，是否记录了锁定日志
        if (isPushByScheBill && scheId > 0L){
            DynamicObjectCollection draftInfoEntrys = payBill.getDynamicObjectCollection("cas_draftinfo");
            Set<Long> draftIds = draftInfoEntrys.stream().map(v -> v.getDynamicObject("draftbillinfo").getLong("id")).collect(Collectors.toSet());
            //判断该汇票是否含有排程日志
            if (EmptyUtil.isEmpty(draftIds)) {
                return false;
            }
            // Each iteration overwrites the flag, so the result reflects the last draft visited in
            // the set's iteration order. A bill without draft-info rows returns false.
            for (Long draftId : draftIds) {
                QFilter qFilter = new QFilter("sourcebillid", "=", scheId);
                qFilter.and("draftid","=", draftId);
                qFilter.and("deleteflag","=",'0');
                DynamicObject[] draftBillLogs = BusinessDataServiceHelper.load("cdm_draftbill_log", "id,dealamount,lockedamount,availableamount,", qFilter.toArray());
                if (EmptyUtil.isNoEmpty(draftBillLogs)&& draftBillLogs.length > 0){
                    isPushByScheBill = true;
                }else{
                    isPushByScheBill = false;
                }
            }
        }
        return isPushByScheBill;
    }

    /**
     * 根据付款单从锁定集合匹配到对应的billlog
     *
     * @param lockResults
     * @param draftBillId
     * @param bizBillId
     * @return
     */
    public static Long findBillLogIdFromResult(List<LockResult> lockResults, Long draftBillId,Long bizBillId) {
        // Returns the draft's log id from the first successful result whose source bill id equals
        // bizBillId; failed results are skipped. Null comes back when no result matches or the
        // match has no id for the draft. The unboxed comparison needs both ids to be non-null.
        Long billLogId = null;
        for (LockResult lockResult : lockResults) {
            boolean isSuccess = lockResult.isSuccess();
            if (isSuccess && lockResult.getSourceBillId().longValue() == bizBillId.longValue()){
                Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
                billLogId = billIdLogIdMap.get(draftBillId);
                return billLogId;
            }
        }
        return billLogId;
    }


    /**
     * 根据付款单来源单据判断
     * @param info
     * @return
     */
    public Boolean isAppApplyBT(DynamicObject info){
        // True only for a bill sourced from ap_payapply whose loaded source bill has type number
        // ap_payapply_BT_manual, and in that case it also sets iswaitsche to false on the bill. A
        // source bill that cannot be loaded gives false.
        String sourceBillType = info.getString("sourcebilltype");
        if (!"ap_payapply".equals(sourceBillType)) {
            return false;
        }
        //付款申请单
        String sourcebillId = info.getString("sourcebillid");
        DynamicObject[] sourceBills = BusinessDataServiceHelper.load(
                new Object[] {sourcebillId}, EntityMetadataCache.getDataEntityType(sourceBillType));
        if (sourceBills.length <= 0) {
            return false;
        }
        DynamicObject sourceBill = sourceBills[0];
        // 单据类型
        DynamicObject billType = sourceBill.getDynamicObject("billtype");
        String number = billType.getString("number");
        if ("ap_payapply_BT_manual".equals(number)) {
            // 该类型付款申请单不执行付款排程,直接返回
            info.set("iswaitsche", false);
            return true;
        }
        return false;
    }
}
