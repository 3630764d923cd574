/*
 * Runs the receive step for receipt bills. Before the transaction it takes one mutex per bill. If
 * any bill can't be locked it releases the rest and aborts. Keys that all locked are kept in
 * succLockSet so onReturnOperation can release them. Inside the transaction each bill gets its
 * cashier, payee date and status D, plus draft handling, agent pushes, optional payable generation
 * and a write-back task; then the batch is booked, pay bills are generated and the bills saved.
 * Later hooks register an asynchronous write-back session, lock or complete drafts, and run
 * external write-backs, internal-finance receipts on commit, voucher checks, logs and synctrigger.
 */
package kd.fi.cas.opplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.helper.VoucherCheckHepler;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.business.opservice.factory.RecBillFactory;
import kd.fi.cas.business.opservice.helper.RecBillSupDivideHelper;
import kd.fi.cas.business.opservice.helper.RecSaleServiceHelper;
import kd.fi.cas.business.opservice.helper.ReceServiceHelper;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.LockResult;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.business.pojo.RecParam;
import kd.fi.cas.business.service.oplog.OpLogFactory;
import kd.fi.cas.business.service.oplog.recoplog.IRecBillOpLog;
import kd.fi.cas.business.writeback.RecWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.LogBizStatusEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.MultiBaseDataHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.param.ParamMap;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.fi.cas.validator.recchg.RecBillRecValidator;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * The instance carries state between lifecycle methods: the keys stored in succLockSet by the
 * pre-transaction hook are the ones released on return, and rollbackOperation acts on the same
 * draftLockServiceHelper used by the draft lock calls.
 */
public class ReceivRecOp extends AbstractOperationServicePlugIn {

    /**
     * Used twice: its selector adds load fields in onPreparePropertys, and prepare is called with
     * the filled param before validation.
     */
    protected IOpService service = RecBillFactory.getRecService();

    /**
     * Filled from the operation variables in onAddValidators; beginOperationTransaction reads
     * "draftids" and "draftbillno" from it, so those variables must be passed with the operation.
     */
    protected ParamMap param = new ParamMap();

    private static final Log logger = LogFactory.getLog(ReceivRecOp.class);

    /**
     * The same adapter instance goes to the validator and later books the journals for the whole
     * batch.
     */
    private JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();

    /**
     * Holds the "rec"-prefixed mutex keys, and only when every bill in the batch was locked; it is
     * emptied in onReturnOperation's finally block.
     */
    private Set<String> succLockSet = new HashSet<>();

    /**
     * Shared by the endorse-completion call, the selected-draft lock call and rollbackOperation.
     */
    private DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Later steps read fields that the selector may not cover: settletype, txt_description and
        // sourcebilltype decide the draft handling, and billno feeds lock messages and lock info.
        // The cas_draftinfo entries with draftbillinfo and draftbilllogid carry the draft log ids.
        List<String> lst = e.getFieldKeys();
        lst.addAll(service.getSelector());
        lst.add("settletype");
        lst.add("billno");
        lst.add("sourcebilltype");
        lst.add("txt_description");
        lst.add("txt_description_tag");
        lst.add("cas_draftinfo");
        lst.add("transamount");
        lst.add("draftbillinfo");
        lst.add("draftbilllogid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Variables are copied before prepare so the service and the later transaction step both
        // see the caller's options.
        param.getParams().putAll(operateOption.getVariables());
        service.prepare(e.getDataEntities(), param);
        // The validator is given the shared journal adapter rather than a new one.
        e.getValidators().add(new RecBillRecValidator(journalServiceAdapter));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Keys are "rec" plus the bill id, mapped to the bill number for error messages; for
        // example id 1001 with number R-01 becomes "rec1001" -> "R-01". Null entities are skipped.
        // Two entities with the same id would make Collectors.toMap throw IllegalStateException.
        Map<String, String> mapOfIdAndbillno = Arrays.stream(e.getDataEntities()).filter(Objects::nonNull).collect(Collectors.toMap((item -> "rec" + item.getString("id")), (item -> item.getString("billno"))));
        // lock keys are the bill ids prefixed with "rec"
        Set<String> idSet = mapOfIdAndbillno.keySet();
        StringJoiner errorMsg = new StringJoiner(";");
        List<String> requestIds = new ArrayList<>();
        List<String> requestFailIds = new ArrayList<>();
        // Lock group name. onReturnOperation uses the same literal for release, so both must stay
        // equal or the locks would not be found.
        String billType = "reclockcas_recbill";
        try {
            logger.info("billno is:" + SerializationUtils.toJsonString(mapOfIdAndbillno.values()) + " and billType is: " + billType + " and id is:" + SerializationUtils.toJsonString(idSet));

            List<String> billids = new ArrayList<>(idSet);

            // The service answers with one Boolean per requested key, true when that key was
            // locked now.
            Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(billids,
                    "fi-cas-business", billType);

            Iterator<Map.Entry<String, Boolean>> iterator = lockResultMap.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, Boolean> next = iterator.next();
                String key = next.getKey();
                if (next.getValue()) {
                    requestIds.add(key);
                } else {
                    requestFailIds.add(key);
                }
            }

            // Locking is all or nothing. With three bills where two lock and one fails, the two
            // are released at once and one message names the failed bill's number. succLockSet
            // stays empty, so onReturnOperation has nothing to release.
            if (requestFailIds.size() > 0) {
                // 部分单据加锁失败时，操作中止，释放本次已加锁成功的单据
                MutexServiceHelper.batchRelease(requestIds, "fi-cas-business", billType);
                for (String requestFailId : requestFailIds) {
                    String billno = mapOfIdAndbillno.get(requestFailId);
                    // The format string has one %s, filled with the bill number looked up by lock
                    // key.
                    errorMsg.add(String.format(ResManager.loadKDString("\u5355\u636e %s \u5df2\u88ab\u9501\u5b9a\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", "ReceivErrorCode_25", "fi-cas-business", new Object[0]), billno));
                }
            } else {
                // Keys are remembered only after the whole batch locked, so the release on return
                // covers exactly this batch.
                this.succLockSet.addAll(requestIds);
            }
        } catch (Exception e1) {
            logger.error("to get lock Exception is:", e1);
            // Any exception from the lock service becomes one generic localized message and aborts
            // the same way as a refused lock.
            errorMsg.add(ResManager.loadKDString("\u5355\u636e\u52a0\u9501\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", "ReceivErrorCode_33", "fi-cas-business", new Object[0]));
        }

        // Messages are joined with ";" and thrown as a business exception, which stops the
        // operation before the transaction starts.
        if (errorMsg.length() > 0) {
            logger.info("is rec eror is:" + errorMsg.toString());
            throw new KDBizException(errorMsg.toString());
        }
    }

    @Override
    public void initializeOperationResult(OperationResult result) {
        super.initializeOperationResult(result);
        logger.info("initializeOperationResult");
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        logger.info("onReturnOperation");
        // An empty set means locking failed or never happened, so there is nothing to release.
        if (CollectionUtils.isEmpty(this.succLockSet)) {
            logger.info("rec afterExecuteOperationTransaction stringList is null");
            return;
        }
        try {
            logger.info("release reclock\uff1a" + JSON.toJSONString(this.succLockSet));
            String billType = "reclockcas_recbill";
            List<String> listRelease = new ArrayList<>(this.succLockSet);
            // Release uses the same group name as the request so the keys match.
            Map<String, Boolean> releaseResultMap = MutexServiceHelper.batchRelease(listRelease, "fi-cas-business", billType);
            logger.info("releaseResultMap is:", SerializationUtils.toJsonString(releaseResultMap));
        } catch (Exception e1) {
            logger.error("rec eror is:", e1);
            // A release failure surfaces to the caller as a localized business error instead of
            // only being logged.
            throw new KDBizException(ResManager.loadKDString("\u786e\u8ba4\u6536\u6b3e\u5931\u8d25", "ReceivErrorCode_32", "fi-cas-business", new Object[0]));
        } finally {
            // Clearing in finally stops the instance from releasing the same keys again, whether
            // or not the release succeeded.
            this.succLockSet.clear();
        }

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        logger.info("rec beginOperationTransaction");
        super.beginOperationTransaction(e);
        DynamicObject[] infos = e.getDataEntities();
        // "draftids" is expected as a JSON array of draft primary keys, and "draftbillno" as a
        // single draft id loaded from cdm_draftbillf7.
        Object draftids = param.get("draftids");
        Object draftBillId = param.get("draftbillno");
        List<Object> draftIdList = null;
        if (draftids != null) {
            draftIdList = JSON.parseArray(draftids.toString(), Object.class);
        }
        DynamicObject draftBill = null;
        if (draftBillId != null) {
            draftBill = BusinessDataServiceHelper.loadSingle(draftBillId, "cdm_draftbillf7");
        }
        // Distinct organization ids let each system parameter be read once per organization
        // instead of once per bill; every bill needs an org or this throws.
        Long[] orgIds = Arrays.stream(infos).map(d -> d.getDynamicObject("org").getLong("id"))
                .distinct().toArray(Long[]::new);
        // parameter cs089 per organization decides whether other payable bills are generated
        Map<Long, Boolean> orgAndCS089Map = new HashMap<>(orgIds.length);
        for (Long orgId : orgIds) {
            boolean result = SystemParameterHelper.getParameterBoolean(orgId, "cs089");
            orgAndCS089Map.put(orgId, result);
        }
        Long currentUserId = CasHelper.getCurrentUser();
        // parameter selectrecdate per organization decides which date becomes the payee date
        Map<String, Object> recdateMap = SystemParameterHelper.getSystemParamsByOrgIds(Arrays.asList(orgIds), "selectrecdate");
        List<WriteBackTaskInfo> taskInfos = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject info : infos) {
            DynamicObjectCollection draftbillEntrys = info.getDynamicObjectCollection("draftbill");
            // Draft handling runs when draft ids were passed, or when no single draft bill was
            // passed and the bill already has draftbill entries. For example, with both parameters
            // null and two existing entries, draftBillHandle gets a null list and only rewrites
            // the draft relations.
            if (draftIdList != null || (draftBillId == null && draftbillEntrys != null && draftbillEntrys.size() > 0)) {
                draftBillHandle(info, draftIdList);
            }
            info.set("cashier", currentUserId);
            Date recDate = new Date();
            String orgId = info.getDynamicObject("org").getString("id");
            Object value = (String) recdateMap.get(orgId);
            // A missing parameter means the current date. For an org whose value is "bizdate",
            // payeedate takes the bill's bizdate, and any unlisted value also falls back to now.
            String recdateStr = value == null ? "sysdate" : value.toString();
            switch (recdateStr) {
                case "sysdate":
                    recDate = new Date();
                    break;
                case "bizdate":
                    recDate = info.getDate("bizdate");
                    break;
                case "auditdate":
                    recDate = info.getDate("auditdate");
                    break;
                default:
                    recDate = new Date();
            }

            info.set("payeedate", recDate);
            // Cashier, payee date and status are only set in memory here; the batch save below
            // persists them together with the other changes.
            info.set("billstatus", "D");
            // Agent receipts push new cas_recbill bills and save them. The link relations are then
            // saved in their own new transaction, so a relation failure is rolled back and logged
            // without failing the operation, while the pushed bills stay saved.
            if (info.getBoolean("isagent")) {
                // agent receipts push a receipt bill
                DynamicObject[] targetRecBills = CasBotpHelper.push(info, "cas_recbill");
                SaveServiceHelper.save(targetRecBills);
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        CasBotpHelper.saveRelation(targetRecBills);
                    } catch (Exception exception) {
                        tx.markRollback();
                        logger.info("RecBillRecImpl \u4ee3\u7406\u6536\u6b3e\u5355\u751f\u6210\u6536\u6b3e\u5355 error" + ExceptionUtils.getStackTrace(exception));
                    }
                }
            }

            // Errors from the divide step are logged and swallowed, so one bill's failure here
            // does not stop the batch.
            try {
                RecBillSupDivideHelper.recBillRecOpDoDivideOp(info);
            } catch (Exception error) {
                logger.error("ReceivRecOp OrgsDivideOp error : ", error);
            }
            logger.info("===\u751f\u6210\u5176\u4ed6\u5e94\u4ed8\u5355===");
            long currOrgId = (long) info.getDynamicObject("org").getPkValue();
            // The org pk is cast to long and unboxed; the map has every org, so get returns a
            // value, and true means cs089 is on for that org.
            if (orgAndCS089Map.get(currOrgId)) {
                genOhterApBills(info, currOrgId);
            }
            // Only bills with a source bill type get a write-back task, carrying the bill id, its
            // entity name and the source entity name.
            if (!CasHelper.isEmpty(info.getString("sourcebilltype"))) {
                WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                taskInfo.setBillId((Long) info.getPkValue());
                taskInfo.setDataEntity(info.getDataEntityType().getName());
                taskInfo.setSourceEntity(info.getString("sourcebilltype"));
                taskInfos.add(taskInfo);
            }
        }
        // Journals are booked for every bill id in one call, then pay bills are generated, and
        // only then are all bills saved with the fields set in the loop.
        journalServiceAdapter.bookBatch(Arrays.stream(infos).map(d -> d.getLong("id")).collect(Collectors.toSet()));
        ReceServiceHelper.genPayBillBatch(infos);
        SaveServiceHelper.save(infos);
        // Tasks are queued in one batch under the RECEIVE operation and handled by
        // RecWriteBackConsumer.
        WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, WriteBackOperateEnum.RECEIVE, RecWriteBackConsumer.class);
    }

    /**
     * Works in its own new transaction. It scans the bill's entries for one whose settlement org
     * id differs from the bill's org and whose settlement org name matches via matchByName, but
     * only when the receiving type is partly receivable. On the first match it runs genapbill on
     * this bill without throwing and logs the decoded result. Any exception rolls back only this
     * inner transaction and is logged.
     */
    private void genOhterApBills(DynamicObject info, Long currOrgId) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                OperateOption option = OperateOption.create();
                option.setVariableValue("app", "cas");
                DynamicObjectCollection coll = info.getDynamicObjectCollection("entry");
                Boolean isPush = false;
                for (DynamicObject entry : coll) {
                    String settleId = entry.getString("e_settleorg.id");
                    String orgId = info.getString("org.id");
                    logger.info(String.format("===\u7ed3\u7b97id\uff1a%s  \u7ec4\u7ec7id:%s===", settleId, orgId));
                    // Example: bill org "100", entry settlement org "200" named X, receiving type
                    // partly receivable; if matchByName finds X for org 100, isPush becomes true
                    // and the loop stops.
                    if (this.isSettleType(info) && StringUtils.isNotEmpty(settleId)
                            && StringUtils.isNotEmpty(orgId)
                            && !orgId.equals(settleId)) {
                        String settleName = entry.getString("e_settleorg.name");

                        if (RecBillHepler.matchByName(currOrgId, settleName) != null ) {
                            isPush = true;
                            break;
                        }
                    }
                }
                if (isPush) {
                    logger.info("===\u751f\u6210\u5176\u4ed6\u5e94\u4ed8\u5355===");
                    OperationResult opResult = OperateServiceHelper.execOperateWithoutThrow("genapbill", "cas_recbill", new Long[] { info.getLong("id")  }, option);
                    String result = OperateServiceHelper.decodeErrorMsg(opResult);
                    logger.info(result);
                }
            } catch (Exception exception) {
                tx.markRollback();
                logger.info("RecBillRecImpl genapbill error" + ExceptionUtils.getStackTrace(exception));
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Selects bills to hand to the er write-back service: source type er_dailyloanbill or
        // er_repaymentbill, or any entry whose core bill type is er_repaymentbill with a non-empty
        // source entry id. Empty entities are excluded first.
        DynamicObject[] reInfos = Arrays.stream(dataEntities)
                .filter(dy -> !CasHelper.isEmpty(dy) && (
                        (!CasHelper.isEmpty(dy.getString("sourcebilltype")) && "er_dailyloanbill".equals(dy.getString("sourcebilltype"))) ||
                                ("er_repaymentbill".equals(dy.getString("sourcebilltype"))) ||
                                (dy.getDynamicObjectCollection("entry").stream().anyMatch(d -> "er_repaymentbill".equals(d.getString("e_corebilltype")) && !CasHelper.isEmpty(d.getString("e_sourcebillentryid")))))

                ).toArray(DynamicObject[]::new);
        // Collects the account bank pks in use so the helper can return, in one call, which of
        // them are in its internal-finance account set.
        Set accBankIdSet = Arrays.stream(dataEntities).filter(o -> CasHelper.isNotEmpty(o.getDynamicObject("accountbank"))).map(o -> o.getDynamicObject("accountbank").getPkValue()).collect(Collectors.toSet());
        Set ifmAccIds = PayBillCrossHelper.getIfmAccIds(accBankIdSet);
        // The local param map is separate from the param field; it carries the selected bills, the
        // operation key and the bill type to the er service.
        if (reInfos.length > 0) {
            Map<String, Object> param = new HashMap<>();
            param.put("dataEntities", reInfos);
            param.put("operate", operationKey);
            param.put("billType", "cas_recbill");
            try {
                // Dispatched by name to the er application's ICasBillWriteBackService; any
                // exception is logged and does not fail the operation.
                DispatchServiceHelper.invokeBizService("fi", "er", "ICasBillWriteBackService", "execute", new Object[]{param});
            }catch (Exception ex){
                logger.error(ex);
            }

        }
        // bills in paid status get a voucher check
        List<DynamicObject> batchCheckBills = new ArrayList<>();
        for (DynamicObject info : e.getDataEntities()) {
            // The overamount helper's write-back step runs only for bills that ReceServiceHelper
            // says need write-back.
            if (ReceServiceHelper.isNeedWriteBack(info)) {
                RecBillOverAmountHelper.getWriteBackVad(info, WriteBackOperateEnum.RECEIVE, false);
            }
            // Bills already in PAY status are gathered and given to the voucher check in one batch
            // call after the loop.
            if (BillStatusEnum.PAY.getValue().equals(info.getString("billstatus"))) {
                batchCheckBills.add(info);
            }
            DynamicObject accountBank = info.getDynamicObject("accountbank");
            if (accountBank != null && ifmAccIds.contains(accountBank.getPkValue())) {
                try {
                    // The listener is registered inside a required transaction, so genIfmRecBill
                    // runs only after that transaction commits, in a new transaction of its own.
                    // Exceptions while registering are logged.
                    try (TXHandle tx = TX.required()) {
                        TX.addCommitListener(new CommitListener() {
                            @Override
                            public void onCommitted() {
                                try (TXHandle tx = TX.requiresNew()) {
                                    RecBillHepler.genIfmRecBill(info);
                                }
                            }
                        });
                    }
                }catch (Exception error) {
                    logger.error("ReceivRecOp Push2IfmRecOp error : ", error);
                }
            }
        }
        VoucherCheckHepler.batchDoVoucherCheck(batchCheckBills);
        try {
            // The operation log is written for all bills; a failure is logged so it cannot undo a
            // finished receive.
            IRecBillOpLog settleOpImp = new OpLogFactory().getRecBillOpLogImpl("recOp");
            settleOpImp.doRecOpLog(dataEntities);
        }catch (Exception error) {
            logger.error("ReceivRecOp IRecBillOpLog error : ", error);
        }
        // synctrigger runs on all bills as the last step, after the log.
        OperateServiceHelper.execOperate("synctrigger", "cas_recbill", e.getDataEntities(), OperateOption.create());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // The sale and contract conversion runs for all bills with the flag true before the
        // write-back session is registered.
        RecSaleServiceHelper.convertSaleAndContract(e.getDataEntities(), true);
        List<Long> recIdList = Arrays.stream(e.getDataEntities()).map(o -> o.getLong("id")).collect(Collectors.toList());

        // selectdraft arrives as a string variable; a missing variable counts as "false".
        boolean selectDraft = Boolean.parseBoolean(operateOption.getVariables().getOrDefault("selectdraft", "false"));
        logger.info("begin RecBillListener : " + recIdList);
        RecParam param = new RecParam();
        param.setIds(recIdList);
        param.setOperate("rec");
        // Opens a global session on the cas route, marked asynchronous, with the bill ids as
        // strings for business info. It registers BatchWriteRecTxService with a RecParam holding
        // the ids and operate "rec", targeting ar_finarbill.
        ECGlobalSession.begin("cas_batchwriteback", DBRoute.of("cas"), true);
        ECGlobalSession.setBusinessType("batchwrite");
        ECGlobalSession.setAsync(true);
        List<String> recIdStrList = recIdList.stream().map(String::valueOf).collect(Collectors.toList());
        ECGlobalSession.setBusinessInfo(recIdStrList);
        ECGlobalSession.register("fi", "cas", "BatchWriteRecTxService",
                param, "ar_finarbill", "");

        // Selected drafts are locked first so the log ids it writes into cas_draftinfo are in
        // place when the completion loop below reads them.
        if(selectDraft){
            lockSelectDraftAmount(e.getDataEntities());
        }
        // draft and check settlements not coming from cdm complete the endorsement of their drafts
        List<DraftLockInfo> draftLockInfoList = new ArrayList<>(10);
        // Builds one endorse-completion request per bill settled by draft or check. Bills sourced
        // from cdm_drafttradebill are skipped, and so are bills whose description equals the
        // localized ReceivRecOp_1 text.
        for (DynamicObject recBillData : e.getDataEntities()) {
            DynamicObject settleType = recBillData.getDynamicObject("settletype");
            String sourcebilltype = recBillData.getString("sourcebilltype");
            boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);
            boolean typeDraft = BaseDataHelper.isSettleTypeDraft(settleType);
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            String txt_description = recBillData.getString("txt_description");
            boolean isAlloc = ResManager.loadKDString("\u7968\u636e\u6c60\u5185\u80cc\u4e66", "ReceivRecOp_1",
                    "fi-cas-opplugin", new Object[0]).equals(txt_description);
            if ((typeDraft || checkDraft) && !isFromcdm && !isAlloc) {
                DraftLockInfo draftLockInfo = new DraftLockInfo();
                DynamicObjectCollection draftDataColl = recBillData.getDynamicObjectCollection("draftbill");
                DynamicObjectCollection draftInfoEntrys=recBillData.getDynamicObjectCollection("cas_draftinfo");
                // Draft ids come from the draftbill multi-value field here, unlike
                // lockSelectDraftAmount, which reads the cas_draftinfo entries.
                List<Long> draftNoList = draftDataColl.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                DynamicObject[] draftBills = BusinessDataServiceHelper.load("cdm_draftbillf7", "amount,availableamount", new QFilter[]{new QFilter("id", "in", draftNoList)});
                // Maps each loaded draft id to the BigDecimal read from it; if ids repeat, the
                // first value is kept.
                HashMap<Long, BigDecimal> draftIdAvailableAmountMap = Arrays.stream(draftBills).collect(Collectors.toMap(v -> v.getLong("id"), o -> o.getBigDecimal("amount"), (o1, o2) -> o1, HashMap::new));
                // Maps draft id to the log id stored on the bill's draft info entries; duplicate
                // draft entries keep the first log id.
                Map<Long, Long> draftIdLogIdMap = draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));

                List<DraftAmountLockSubInfo> draftAmountLockInfos = new ArrayList<>(10);
                String datatypeStr = recBillData.getDataEntityType().getName();
                draftLockInfo.setSourceBillType(datatypeStr);
                draftLockInfo.setBizBillNo(recBillData.getString("billno"));
                draftLockInfo.setSourceBillId(recBillData.getLong("id"));
                draftLockInfo.setOperateType(LogOperateTypeEnum.COMPLETE.getValue());
                draftLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                for (Long lockDraftId : draftNoList) {
                    DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                    draftAmountLockInfo.setBillId(lockDraftId);
                    // A draft that was not loaded gets a deal amount of zero, and a draft without
                    // an info entry gets log id 0.
                    BigDecimal availableAmount = draftIdAvailableAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdAvailableAmountMap.get(lockDraftId);
                    draftAmountLockInfo.setDealAmount(availableAmount);
                    Long draftLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
                    draftAmountLockInfo.setBillLogId(draftLogId);
                    draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                    draftAmountLockInfo.setOperateType(LogOperateTypeEnum.COMPLETE.getValue());
                    draftAmountLockInfos.add(draftAmountLockInfo);
                }
                draftLockInfo.getLockSubInfoList().addAll(draftAmountLockInfos);
                // A bill with no draft entries adds no request, so an empty batch skips the
                // service call below.
                if (EmptyUtil.isNoEmpty(draftAmountLockInfos) && draftAmountLockInfos.size() > 0) {
                    draftLockInfoList.add(draftLockInfo);
                }
            } else {
                logger.info("is not draftType or is from cdm" + recBillData.getString("billno"));
            }
        }
        if (!CollectionUtils.isEmpty(draftLockInfoList)) {
            logger.info("deal billlog start");
            // All bills' requests go to the lock service in a single call.
            draftLockServiceHelper.releaseOrLockDraft(draftLockInfoList);
            logger.info("deal billlog end");
        }
    }

    /**
     * Locks the amounts of the drafts selected on the receipt bills and stores the returned log ids on the draft entries.
     * @param recBills
     */
    private void lockSelectDraftAmount(DynamicObject[] recBills) {
        logger.info("lockSelectDraftAmount is start");
        List<LockResult> resultList = new ArrayList<>(8);
        List<DraftLockInfo> draftLockInfoList = new ArrayList<>(10);
        for (DynamicObject recBillData : recBills) {
            DynamicObject settleType = recBillData.getDynamicObject("settletype");
            String sourcebilltype = recBillData.getString("sourcebilltype");
            boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);
            boolean typeDraft = BaseDataHelper.isSettleTypeDraft(settleType);
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            String txt_description = recBillData.getString("txt_description");
            boolean isAlloc = ResManager.loadKDString("\u7968\u636e\u6c60\u5185\u80cc\u4e66", "ReceivRecOp_1",
                    "fi-cas-opplugin", new Object[0]).equals(txt_description);
            // Same selection rule as the completion loop: draft or check settlement, not from
            // cdm_drafttradebill, description not the ReceivRecOp_1 text.
            if ((typeDraft || checkDraft) && !isFromcdm && !isAlloc) {
                DraftLockInfo draftLockInfo = new DraftLockInfo();
                DynamicObjectCollection draftInfoEntrys=recBillData.getDynamicObjectCollection("cas_draftinfo");
                // Here the draft ids come from the cas_draftinfo entries, so only drafts recorded
                // there are locked.
                List<Long> draftNoList = draftInfoEntrys.stream().map(o -> o.getDynamicObject("draftbillinfo").getLong("id")).collect(Collectors.toList());
                DynamicObject[] draftBills = BusinessDataServiceHelper.load("cdm_draftbillf7", "amount,availableamount", new QFilter[]{new QFilter("id", "in", draftNoList)});
                HashMap<Long, BigDecimal> draftIdAvailableAmountMap = Arrays.stream(draftBills).collect(Collectors.toMap(v -> v.getLong("id"), o -> o.getBigDecimal("amount"), (o1, o2) -> o1, HashMap::new));
                Map<Long, Long> draftIdLogIdMap = draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
                List<DraftAmountLockSubInfo> draftAmountLockInfos = new ArrayList<>(10);
                String datatypeStr = recBillData.getDataEntityType().getName();
                draftLockInfo.setSourceBillType(datatypeStr);
                draftLockInfo.setBizBillNo(recBillData.getString("billno"));
                draftLockInfo.setSourceBillId(recBillData.getLong("id"));
                // Requests are marked as a receive-bill trade in process, unlike the endorse
                // completion sent later in endOperationTransaction.
                draftLockInfo.setBillTrade(LogBizTypeEnum.RECEIVEBILL.getValue());
                draftLockInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                for (Long lockDraftId : draftNoList) {
                    DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                    draftAmountLockInfo.setBillId(lockDraftId);
                    BigDecimal availableAmount = draftIdAvailableAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdAvailableAmountMap.get(lockDraftId);
                    draftAmountLockInfo.setDealAmount(availableAmount);
                    // A missing log id is sent as 0.
                    Long draftLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
                    draftAmountLockInfo.setBillLogId(draftLogId);
                    draftAmountLockInfo.setBillTrade(LogBizTypeEnum.RECEIVEBILL.getValue());
                    draftAmountLockInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                    draftAmountLockInfos.add(draftAmountLockInfo);
                }
                draftLockInfo.getLockSubInfoList().addAll(draftAmountLockInfos);
                if (EmptyUtil.isNoEmpty(draftAmountLockInfos) && draftAmountLockInfos.size() > 0) {
                    draftLockInfoList.add(draftLockInfo);
                }
            } else {
                logger.info("is not draftType or is from cdm" + recBillData.getString("billno"));
            }
        }
        if (!CollectionUtils.isEmpty(draftLockInfoList)) {
            logger.info("lockSelectDraftAmount billlog start");
            // The service returns one result per request; those results carry the log ids that
            // updateEntryLogIds copies onto the entries.
            resultList = draftLockServiceHelper.releaseOrLockDraft(draftLockInfoList);
            logger.info("lockSelectDraftAmount billlog end");
            if (EmptyUtil.isNoEmpty(resultList)) {
                // Each bill takes its matching result; the update then persists the changed
                // draftbilllogid values for the whole batch.
                for (DynamicObject data : recBills) {
                    updateEntryLogIds(resultList, data);
                }
                SaveServiceHelper.update(recBills);
            }
        }
        logger.info("lockSelectDraftAmount is end");

    }

    /**
     * Indexes results by source bill id, dropping results without one; two results for the same
     * bill would make toMap throw. For each cas_draftinfo entry it stores the log id as a string,
     * but only when the bill's result succeeded and has a log id for that draft. Example: bill 500
     * with a successful result {900 -> 77} sets "77" on the entry for draft 900 and leaves the
     * entry for draft 901 unchanged.
     */
    private void updateEntryLogIds(List<LockResult> lockResults, DynamicObject data) {
        if (!EmptyUtil.isEmpty(lockResults)) {
            Map<Long, LockResult> recIdAndDyMap = lockResults.stream()
                    .filter(o -> EmptyUtil.isNoEmpty(o.getSourceBillId()))
                    .collect(Collectors.toMap(LockResult::getSourceBillId, x -> x));
            if (EmptyUtil.isNoEmpty(recIdAndDyMap)) {
                long recBillId = data.getLong("id");
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("cas_draftinfo");
                for (DynamicObject entry : entrys) {
                    Long draftBillId = entry.getDynamicObject("draftbillinfo").getLong("id");
                    LockResult lockResult = recIdAndDyMap.get(recBillId);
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
        }
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        // Lets the draft lock helper undo what it recorded during this operation when the
        // transaction rolls back.
        draftLockServiceHelper.rollback();
    }

    /**
     * With a draft id list, it loads those drafts as cdm_payandrecdraft_f7 and replaces the bill's
     * draftbill value with them. It writes their draft numbers, joined by ";", into settletnumber,
     * and returns early without touching relations when there are no numbers. With a null list it
     * only refreshes the relations.
     */
    private void draftBillHandle(DynamicObject recBillData, List<Object> draftIdList) {
        if (draftIdList != null) {
            DynamicObject[] draftData = BusinessDataServiceHelper.load(draftIdList.toArray(), MetadataServiceHelper.getDataEntityType("cdm_payandrecdraft_f7"));
            DynamicObjectCollection draftDataColl = MultiBaseDataHelper.generateMultiPropValue(
                    recBillData, "draftbill", draftData);
            recBillData.set("draftbill", draftDataColl);
            List<String> draftNoList = getDraftNoList(draftDataColl);
            if (draftNoList == null || draftNoList.size() == 0) return;
            StringBuilder sb = new StringBuilder();
            draftNoList.forEach(o -> {
                sb.append(o).append(";");
            });
            // Dropping the last character removes the trailing separator, so ["A1","B2"] becomes
            // "A1;B2"; the empty case has already returned.
            recBillData.set("settletnumber", sb.substring(0, sb.length() - 1));
        }
        updateDraftBillNoRation(recBillData);
    }

    /**
     * Collects distinct non-null draft ids. Unless the bill itself came from cdm_receivablebill,
     * it deletes the bill's old links to cdm_receivablebill and saves new ones to those drafts on
     * the TMC route. Both steps run in one new transaction, and nothing happens when there are no
     * draft ids.
     */
    private void updateDraftBillNoRation(DynamicObject recBillData) {
        DynamicObjectCollection draftBillColl = recBillData.getDynamicObjectCollection("draftbill");
        List<Long> draftBillNoIds = draftBillColl.stream()
                .filter(coll -> coll.get("fbasedataid") != null)
                .map(coll -> coll.getDynamicObject("fbasedataid").getLong("id")).distinct().collect(Collectors.toList());
        String sourcebilltype = recBillData.getString("sourcebilltype");
        try (TXHandle tx = TX.requiresNew()) {
            if (draftBillNoIds.size() > 0 && !"cdm_receivablebill".equals(sourcebilltype)) {
                CasBotpHelper.deleteRation(DBRouteConst.TMC, "cdm_receivablebill", new Long[]{}, recBillData.getLong("id"));
                CasBotpHelper.saveRelation(DBRouteConst.TMC, recBillData.getDataEntityType().getName(),recBillData.getLong("id"), "cdm_receivablebill", draftBillNoIds);
            }
        }
    }


    /**
     * Returns the draftbillno of each entry's base data in entry order; an empty collection yields
     * an empty list.
     */
    private List<String> getDraftNoList(DynamicObjectCollection coll) {
        List<String> draftNoList = new ArrayList<>(coll.size());
        if (coll.size() == 0) {
            return draftNoList;
        }
        draftNoList = coll.stream().map(o -> o.getDynamicObject("fbasedataid").getString("draftbillno")).collect(Collectors.toList());
        return draftNoList;
    }

    /**
     * Reloads the bill's receiving type from cas_receivingbilltype with only ispartreceivable and
     * returns that flag. The bill must have a receiving type, or getPkValue throws.
     */
    private boolean isSettleType(DynamicObject info) {
        DynamicObject receivingtype = info.getDynamicObject("receivingtype");
        receivingtype = BusinessDataServiceHelper.loadSingle(receivingtype.getPkValue(),
                "cas_receivingbilltype", "ispartreceivable");
        return receivingtype.getBoolean("ispartreceivable");


    }

}
