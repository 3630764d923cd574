/*
 * Cancels the receipt on cash receipt bills. Before the transaction, it asks a remote service to
 * cancel internal-account collection for settlement-centre bills. Inside the transaction, it
 * reverses the vouchers named in the option variables and returns each bill to audit status. It
 * also removes downstream bills, releases draft locks, cancels journal books and queues source
 * write-back tasks. After the transaction, it calls expense write-back, over-amount write-back and
 * voucher-check cancellation. At the end, it registers a batch write-back session and releases
 * draft locks again. The journal adapter and the draft lock helper are instance fields, so the
 * validator, the transaction steps and rollbackOperation all work on the same objects.
 */
package kd.fi.cas.opplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.helper.VoucherCheckHepler;
import kd.fi.cas.business.journal.JournalServiceAdapter;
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
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.VoucherBookHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.pojo.BotpBackValue;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.RecBillCancelRecForIfmValidator;
import kd.fi.cas.validator.RecBillCancelRecValidator;

public class ReceivCancelRecOp extends AbstractOperationServicePlugIn {

    /**
     * Option variable key whose value is a JSON list of voucher ids; beginOperationTransaction
     * reads the same literal key directly.
     */
    public static final String PARA_VOUCHERIDS = "voucherIds:";

    /**
     * Shared by RecBillCancelRecValidator and cancelProcess, which uses it to cancel the journal
     * books of every bill in the operation.
     */
    private JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();

    private static final Log logger = LogFactory.getLog(ReceivCancelRecOp.class);

    /**
     * The same instance releases locks in draftBillHandle and is rolled back in rollbackOperation,
     * so both calls act on one helper.
     */
    private DraftLockServiceHelper draftLockServiceHelper=new DraftLockServiceHelper();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.add("billno");
        lst.add("biztype");
        lst.add("bizdate");
        lst.add("billstatus");
        lst.add("txt_description");
        lst.add("receivingtype");
        lst.add("payertype");
        lst.add("org");
        lst.add("accountbank");
        lst.add("payeebank");
        lst.add("payer");
        lst.add("payerformid");
        lst.add("payeracctbank");
        lst.add("payeraccformid");
        lst.add("payername");
        lst.add("payeracctbanknum");
        lst.add("f7_payerbank");
        lst.add("cashier");
        lst.add("payeedate");
        lst.add("sourcebillid");
        lst.add("sourcebilltype");
        lst.add("isagent");
        lst.add("isrefund");
        lst.add("accountcash");
        lst.add("actrecamt");
        lst.add("currency");
        lst.add("exchangerate");
        lst.add("localamt");
        lst.add("settletype");
        lst.add("settletnumber");
        lst.add("isvoucher");
        lst.add("confirmlogo");
        lst.add("e_actamt");
        lst.add("e_localamt");
        lst.add("e_fundflowitem");
        lst.add("e_remark");
        lst.add("realreccompany");
        lst.add("e_sourcebillid");
        lst.add("e_sourcebillentryid");
        lst.add("confirmlogo");
        lst.add("sourcetype");
        lst.add("e_settleorg");
        lst.add("e_dividestatus");
        lst.add("recorg");
        lst.add("e_orgsdividebatch");
        lst.add("issupplecontract");
        lst.add("isorgsdivide");
        lst.add("openorg");
        lst.add("draftbill");
        lst.add("hotaccount");
        lst.add("isused");
        //过票处理
        String endorseFBasedataId = String.join(".", "draftbill", "fbasedataid", "id");
        lst.add(endorseFBasedataId);
        // Adds every property of the "entry" rows of cas_recbill; afterExecuteOperationTransaction
        // filters on e_corebilltype and e_sourcebillentryid from those rows.
        lst.addAll(EntityPropertyHelper.getEntryPropertys("cas_recbill", "entry"));
        lst.add("acctstatus");
        lst.add("sourcebilltype");
        //票据备注
        lst.add("txt_description");
        lst.add("txt_description_tag");

        // 取消收款单明细
        lst.add("cas_draftinfo");// 票据明细
        lst.add("transamount");// 票据金额

        lst.add("draftbillinfo");// 票据关联id
        lst.add("draftbilllogid");// 票据流水id
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        List<AbstractValidator> validators = e.getValidators();
        validators.add(new RecBillCancelRecValidator(journalServiceAdapter));
        //互联互通信息集成规则
        validators.add(new RecBillCancelRecForIfmValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject info : e.getDataEntities()) {
            // Only bills whose receiving type has biztype equal to SETTLCENTER_COLLECT trigger the
            // remote cancelRec call, which receives the bill's primary key.
            if (info.getDynamicObject("receivingtype").get("biztype").equals(PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue())){
                //收款单反审核，触发内部户回款取消接口
                 DispatchServiceHelper.invokeBizService("tmc", "ifm", "InnerAcctCancelRecService", "cancelRec", new Object[]{info.getPkValue()});
            }
        }
    }

    /**
     * 收款单取消收款，有源单的回写源单
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // The voucher ids are reversed first. The same set is then handed to cancelProcess, which
        // deletes those vouchers if any later step fails.
        String voucheridstr = this.getOption().getVariables().get("voucherIds:");
        Set<Long> voucherIds = new HashSet<>(SerializationUtils.fromJsonStringToList(voucheridstr, Long.class));
        List<DynamicObject> recDtList = new ArrayList<>(10);
        cancelRecReverseVoucher(voucherIds);
        List<WriteBackTaskInfo> taskInfos = new ArrayList<>(e.getDataEntities().length);
        List<WriteBackTaskInfo> taskInfos2 = new ArrayList<>(e.getDataEntities().length);
        // Splits bills by source type: cfm_loanbill goes to the REFUND task list, and any other
        // non-empty source type goes to the CANCELRECEIVE list. A bill with no source type gets no
        // task; for example, three bills sourced from cfm_loanbill, ar_finarbill and nothing yield
        // one task in each list.
        for (DynamicObject info : e.getDataEntities()) {
            recDtList.add(info);
            if (!CasHelper.isEmpty(info.getString("sourcebilltype"))) {
                if ("cfm_loanbill".equals(info.getString("sourcebilltype"))) {
                    WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                    taskInfo.setBillId((Long) info.getPkValue());
                    taskInfo.setDataEntity(info.getDataEntityType().getName());
                    taskInfo.setSourceEntity(info.getString("sourcebilltype"));
                    taskInfos.add(taskInfo);
                } else {
                    //回写源单
                    WriteBackTaskInfo taskInfo2 = new WriteBackTaskInfo();
                    taskInfo2.setBillId((Long) info.getPkValue());
                    taskInfo2.setDataEntity(info.getDataEntityType().getName());
                    taskInfo2.setSourceEntity(info.getString("sourcebilltype"));
                    taskInfos2.add(taskInfo2);
                }
            }
        }
        // cancelProcess runs before the tasks are queued. If it throws, neither task list is
        // added.
        this.cancelProcess(recDtList, voucherIds);
        WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, WriteBackOperateEnum.REFUND, RecWriteBackConsumer.class);
        WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos2, WriteBackOperateEnum.CANCELRECEIVE, RecWriteBackConsumer.class);
        //写操作日志
        try {
            //获取日志处理实现
            IRecBillOpLog settleOpImp = new OpLogFactory().getRecBillOpLogImpl("cancelRecOp");
            settleOpImp.doRecOpLog(e.getDataEntities());
        } catch (Exception exception) {
            logger.info(ExceptionUtils.getExceptionStackTraceMessage(exception));
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        List<Object> recIdList = Arrays.stream(e.getDataEntities()).map(o -> o.getPkValue()).collect(Collectors.toList());
        BusinessDataServiceHelper.load(recIdList.toArray(new Object[0]), MetadataServiceHelper.getDataEntityType("cas_recbill"));

        String operationKey = e.getOperationKey();

        //单据回写
        DynamicObject[] dataEntities = e.getDataEntities();
        // Keeps non-empty bills whose source type is er_dailyloanbill or er_repaymentbill. It also
        // keeps bills with any entry row whose core bill type is er_repaymentbill and that carries
        // a source entry id.
        DynamicObject[] reInfos = Arrays.stream(dataEntities).filter(dy -> !(CasHelper.isEmpty(dy))
                && (!CasHelper.isEmpty(dy.getString("sourcebilltype")) && "er_dailyloanbill".equals(dy.getString("sourcebilltype")) || "er_repaymentbill".equals(dy.getString("sourcebilltype")) || dy.getDynamicObjectCollection("entry").stream().anyMatch(d -> "er_repaymentbill".equals(d.getString("e_corebilltype")) && !CasHelper.isEmpty(d.getString("e_sourcebillentryid"))))).toArray(DynamicObject[]::new);
        if (reInfos.length > 0) {
            Map<String, Object> param = new HashMap<>();
            param.put("dataEntities", reInfos);
            param.put("operate", operationKey);
            param.put("billType", "cas_recbill");
            // Errors from the remote write-back are logged and not rethrown, so the operation
            // still reports success.
            try {
                DispatchServiceHelper.invokeBizService("fi", "er", "ICasBillWriteBackService", "execute", new Object[]{param});
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
        for (DynamicObject info : e.getDataEntities()) {
            try {
                if (!CasHelper.isEmpty(info.getString("sourcebilltype")) && !"lc_present".equals(info.getString("sourcebilltype"))) {
                    // 源单回写不在此处处理
                }
            } catch (Exception error) {
                logger.error("ReceivCancelRecOp SourceBillWriteBack error : ", error);
            }
            // Over-amount write-back runs only for bills that ReceServiceHelper says need it, with
            // the CANCELRECEIVE operation.
            if (ReceServiceHelper.isNeedWriteBack(info)) {
                RecBillOverAmountHelper.getWriteBackVad(info, WriteBackOperateEnum.CANCELRECEIVE, false);
            }
            // Rereads only billstatus from storage, so the check below uses the saved status
            // rather than the in-memory bill.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(info.getPkValue(), info.getDataEntityType().getName(), "billstatus");
            // 收付款单取消凭证复核-反复核
            if (BillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
                VoucherCheckHepler.doCancelCoucherCheck(info);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Runs after the transaction ends; the false flag is passed to the sale and contract
        // conversion for every bill in the operation.
        super.endOperationTransaction(e);
        RecSaleServiceHelper.convertSaleAndContract(e.getDataEntities(), false);
        List<Long> recIdList = Arrays.stream(e.getDataEntities()).map(o -> o.getLong("id")).collect(Collectors.toList());
        logger.info("begin RecBillListener : " + recIdList);
        RecParam param = new RecParam();
        param.setIds(recIdList);
        param.setOperate("cancelRec");
        // The order is fixed: begin the global session on the cas route, set the business type,
        // record the bill ids as strings, and only then register BatchWriteRecTxService. The
        // registered RecParam carries the ids and the operate name "cancelRec".
        ECGlobalSession.begin("cas_batchwriteback", DBRoute.of("cas"),true);
        ECGlobalSession.setBusinessType("batchwrite");
        // 记录本次业务单据id
        List<String> recIdStrList = recIdList.stream().map(String::valueOf).collect(Collectors.toList());
        ECGlobalSession.setBusinessInfo(recIdStrList);
        ECGlobalSession.register("fi", "cas", "BatchWriteRecTxService", param, "ar_finarbill", "");
        // 处理票据业务数据
        List<DynamicObject> recDyList = Arrays.stream(e.getDataEntities()).collect(Collectors.toList());
        // Runs the draft unlock pass again over every bill of the operation after the transaction.
        this.draftBillHandle(recDyList);
    }

    /**
     * 取消收款，反写凭证
     */
    private List<Long> cancelRecReverseVoucher(Set<Long> voucherIds) {
        // The voucerOp variable is passed through unchanged to the reversal helper, together with
        // the voucher id set.
        Object voucerOp = this.getOption().getVariables().get("voucerOp");
        return VoucherBookHelper.reverseVoucher(voucherIds, voucerOp);
    }


    /**
     * Groups target ids by target entity, merging duplicates through sets. For example,
     * (cas_paybill,[1,2]) and (cas_paybill,[2,3]) give {cas_paybill:{1,2,3}}. An empty input gives
     * an empty map.
     */
    private Map<String, Set<Long>> convert2Map(List<BotpBackValue> botpValues) {
        Map<String, Set<Long>> returns = new HashMap<>(botpValues.size());
        for (BotpBackValue botpValue : botpValues) {
            Set<Long> backs = returns.computeIfAbsent(botpValue.getTargetEntity(), k -> new HashSet<>(16));
            backs.addAll(botpValue.getTargetIds());
        }
        return returns;
    }

    /**
     * 取消收款
     */
    private void cancelProcess(List<DynamicObject> recDtList, Set<Long> reverVouIds) {
        try {
            List<Long> recBillIdList = new ArrayList<>(10);
            Set<Object> recSet = new HashSet<>(10);
            Set<Object> paySet = new HashSet<>(10);
            Set<Object> apSet = new HashSet<>(10);
            List<Object> cdmRecCon = new ArrayList<>(10);

            // Distinct bill ids feed a single downstream-link lookup, which is then filtered per
            // bill inside the loop.
            Long[] recBillIds = recDtList.stream().map(o -> o.getLong("id")).collect(Collectors.toSet()).toArray(new Long[0]);
            List<BotpBackValue> botpValues = CasBotpHelper.getDestBillBySrcBill("cas_recbill", recBillIds);

            for (DynamicObject recBill : recDtList) {
                recBillIdList.add(recBill.getLong("id"));
                // Each bill goes back to audit status with cashier and payee date cleared. These
                // changes are persisted only by the save at the end of this method.
                recBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
                recBill.set("cashier", null);
                recBill.set("payeedate", null);

                // 只处理当前收款单的下游单据
                Map<String, Set<Long>> map = this.convert2Map(botpValues.stream()
                        .filter(v -> v.getSrcId().equals(recBill.getLong("id"))).collect(Collectors.toList()));
                if (map != null) {
                    for (Map.Entry<String, Set<Long>> entry : map.entrySet()) {
                        String targetKey = entry.getKey();
                        Set<Long> targetPks = entry.getValue();
                        if ("cas_recbill".equals(targetKey)) {
                            // 不能包括当前收款信息
                            targetPks.remove(recBill.getLong("id"));
                            recSet.addAll(targetPks);
                        }
                        if ("cas_paybill".equals(targetKey)) {
                            paySet.addAll(targetPks);
                        }
                        // Payable bill ids are gathered for deletion, and this bill's link to
                        // ap_finapbill is deleted at once.
                        if ("ap_finapbill".equals(targetKey)) {
                            apSet.addAll(targetPks);
                            //删除与下游单据的关联关系
                            CasBotpHelper.deleteRation(recBill.getPkValue(), new String[]{targetKey});
                        }
                        if ("cdm_receivablebill".equals(targetKey)) {
                            // Looks up only the linked draft receivables whose source field is
                            // "cas". When at least one exists, the bill's settlement number and
                            // draft field are cleared and the whole target id set is queued for
                            // casdel.
                            DynamicObject[] draftbills = BusinessDataServiceHelper.load(targetKey, "id",
                                    new QFilter[]{new QFilter("id", "in", targetPks).and("source", "=", "cas")});
                            if (draftbills != null && draftbills.length > 0) {
                                recBill.set("settletnumber", null);
                                recBill.set("draftbill", null);
                                cdmRecCon.addAll(targetPks);
                            }
                        }
                    }
                }
            }
            if (recSet.size() > 0) {
                // Linked receipt bills are deleted through the regular delete operation; payment
                // bills get the delrecpay variable set to "1" before their delete.
                OperateServiceHelper.execOperate("delete", "cas_recbill", recSet.toArray(new Long[0]), OperateOption.create(), false);
            }
            if (paySet.size() > 0) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("delrecpay", "1");
                OperateServiceHelper.execOperate("delete", "cas_paybill", paySet.toArray(new Long[0]), option, false);
            }
            // Payable bills are deleted straight by entity type rather than through an operation
            // as the other targets are.
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("ap_finapbill"), apSet.toArray(new Long[0]));
            if (cdmRecCon.size() > 0) {
                OperateServiceHelper.execOperate("casdel", "cdm_receivablebill", cdmRecCon.toArray(), OperateOption.create(), true);
            }
            // Runs in a new transaction. For each bill not sourced from cdm_receivablebill,
            // draftBillHandle and updateLogDeleted must run before draftbill and cas_draftinfo are
            // cleared, because both read those fields.
            try (TXHandle tx = TX.requiresNew()) {
                for (DynamicObject recBill : recDtList) {
                    // 非应收票据来源的收款单，清除票据关联信息
                    String sourcebilltype = recBill.getString("sourcebilltype");
                    if (!"cdm_receivablebill".equals(sourcebilltype)) {
                        this.draftBillHandle(Collections.singletonList(recBill));
                        // Removes this bill's links to cdm_receivablebill on the TMC database
                        // route.
                        CasBotpHelper.deleteRation(DBRouteConst.TMC, "cdm_receivablebill", new Long[0], recBill.getLong("id"));
                        recBill.set("settletnumber", null);
                        recBill.set("draftbill", null);
                        updateLogDeleted(recBill);
                        recBill.set("cas_draftinfo", null);
                    }
                 }
            }
            //取消日记账
            journalServiceAdapter.cancelBooks(recBillIdList);
        } catch (Exception e) {
            // On any failure, the vouchers in the passed id set are deleted. The error is then
            // rethrown as KDBizException carrying only the original message.
            if (reverVouIds != null && reverVouIds.size() > 0) {
                OperateServiceHelper.execOperate("delete", "gl_voucher", reverVouIds.toArray(), OperateOption.create());
            }
            throw new KDBizException(e.getMessage());
        }
        // Reached only when no exception occurred; it persists the status reset and all cleared
        // fields.
        SaveServiceHelper.save(recDtList.toArray(new DynamicObject[]{}));
    }

    /**
     * Collects draftbilllogid from each draft entry and loads the matching draft logs still
     * flagged '0'. Each one is marked deleted and saved; with no draft entries the id set is
     * empty.
     */
    private void updateLogDeleted(DynamicObject recBill) {
        DynamicObjectCollection draftInfo = recBill.getDynamicObjectCollection("cas_draftinfo");
        Set<Long> logIdSet = draftInfo.stream().map(v -> v.getLong("draftbilllogid")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", logIdSet);
        qFilter.and("deleteflag", "=", '0');
        DynamicObject[] draftBillLogs = BusinessDataServiceHelper.load("cdm_draftbill_log", "id,deleteflag", qFilter.toArray());
        for (DynamicObject draftBillLog : draftBillLogs) {
            draftBillLog.set("deleteflag", true);
        }
        SaveServiceHelper.save(draftBillLogs);
    }

    /**
     * 票据解锁处理
     */
    private void draftBillHandle(List<DynamicObject> recDtList){
        // Builds one DraftLockInfo per qualifying bill; all of them are sent in a single call at
        // the end.
        List<DraftLockInfo> lockInfoList = new ArrayList<>(8);
        for(DynamicObject recBillData:recDtList){
            //结算方式
            DynamicObject settleType = recBillData.getDynamicObject("settletype");
            //来源单据类型
            String sourcebilltype = recBillData.getString("sourcebilltype");
            boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);
            //结算方式为结算方式-票据
            boolean typeDraft = BaseDataHelper.isSettleTypeDraft(settleType);
            //结算方式为结算方式-支票
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            String txt_description=recBillData.getString("txt_description");
            //是否为票据池内背书生成
            boolean isAlloc = ResManager.loadKDString("票据池内背书", "ReceivRecOp_1", "fi-cas-opplugin", new Object[0]).equals(txt_description);
            //不是票据、是从cdm过来的单据-不处理
            if(!(typeDraft || checkDraft) || isFromcdm || isAlloc){
                logger.info("is not draftType or from cdm"+recBillData.getString("billno"));
                continue;
            }
            //从票据分录获取信息---解锁数据
            DynamicObjectCollection draftDataColl = recBillData.getDynamicObjectCollection("draftbill");
            DynamicObjectCollection draftInfoEntrys = recBillData.getDynamicObjectCollection("cas_draftinfo");
            // A bill with a null or empty draft field has nothing to unlock and is skipped.
            if(draftDataColl == null || draftDataColl.size() <= 0){
                continue;
            }
            //票据明细信息
            Set<Long> draftBillIds = draftInfoEntrys.stream().map(v -> v.getDynamicObject("draftbillinfo").getLong("id")).collect(Collectors.toSet());
            //查询票据可用余额信息---解锁原余额
            DynamicObject[] draftBills=BusinessDataServiceHelper.load("cdm_payandrecdraft_f7","id,availableamount",new QFilter[]{new QFilter("id", "in",draftBillIds)});
            // Maps draft id to available amount. If an id appears twice, the first value is kept.
            HashMap<Long, BigDecimal> draftIdAvailableAmountMap = Arrays.stream(draftBills).collect(Collectors.toMap(v -> v.getLong("id"), o -> o.getBigDecimal("availableamount"), (o1, o2) -> o1, HashMap::new));
            //票据ID-票据流水ID--解锁原流水
            HashMap<Long, Long> draftIdLogIdMap = draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
            //解锁信息
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            List<DraftAmountLockSubInfo> saveDraftAmountLockInfos = new ArrayList<>(10);
            draftLockInfo.setSourceBillType(recBillData.getDataEntityType().getName());
            draftLockInfo.setBizBillNo(recBillData.getString("billno"));
            draftLockInfo.setSourceBillId(recBillData.getLong("id"));
            draftLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
            draftLockInfo.setOperateType(LogOperateTypeEnum.CANCELCOMPLETE.getValue());
            for(Long lockDraftId: draftBillIds){
                //票据解锁明细
                DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                draftAmountLockInfo.setBillId(lockDraftId);
                //处理金额
                BigDecimal availableAmount = draftIdAvailableAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdAvailableAmountMap.get(lockDraftId);
                draftAmountLockInfo.setDealAmount(availableAmount);
                //交易流水-解锁
                Long billLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
                draftAmountLockInfo.setBillLogId(billLogId);
                //创建记录的类型
                draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                //操作类型
                draftAmountLockInfo.setOperateType(LogOperateTypeEnum.CANCELCOMPLETE.getValue());
                //可用金额大于0才处理
                if(availableAmount.compareTo(BigDecimal.ZERO)>0) {
                    saveDraftAmountLockInfos.add(draftAmountLockInfo);
                }
            }
            if (EmptyUtil.isNoEmpty(saveDraftAmountLockInfos) && saveDraftAmountLockInfos.size() > 0) {
                draftLockInfo.getLockSubInfoList().addAll(saveDraftAmountLockInfos);
                lockInfoList.add(draftLockInfo);
            }
        }
        //加锁调用服务
        try {
            List<LockResult> lockResults = new ArrayList<>(10);
            // The lock service is called only when at least one bill qualified. Its exception is
            // logged with the stack trace and rethrown, so the surrounding transaction fails.
            if(!CollectionUtils.isEmpty(lockInfoList)){
                logger.info("ReceivCancelRecOp lockBillsByLog is start," + JSON.toJSONString(lockInfoList));
                //加锁异常会抛出异常，直接回滚
                draftLockServiceHelper.releaseOrLockDraft(lockInfoList);
                logger.info("ReceivCancelRecOp lockBillsByLog is end," + JSON.toJSONString(lockResults));
            }
        }catch (Exception e){
            logger.error("ReceivCancelRecOp tx-> has error:" + ExceptionUtils.getExceptionStackTraceMessage(e));
            throw e;
        }
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        draftLockServiceHelper.rollback();

    }
}
