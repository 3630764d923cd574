/*
 * Handles saving of receipt bills of entity "cas_recbill". It registers validators, widens the set
 * of loaded fields and links repayment-bill source rows before the transaction. Inside the
 * transaction it runs each bill through the shared save service and gathers follow-up work. The
 * iService and param fields are shared between onAddValidators and beginOperationTransaction, and
 * the option variables ruleWay and recOpFlagStr are set inside the transaction and read in
 * afterExecuteOperationTransaction. That step recomputes match amounts, runs org division and
 * signs linked electronic-ticket records in a new transaction.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.AutoMatchHelper;
import kd.fi.cas.business.helper.RecClaimBillHelper;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.business.opservice.factory.RecBillFactory;
import kd.fi.cas.business.opservice.helper.DealCasSameTransAndRuleNameHelper;
import kd.fi.cas.business.opservice.helper.RecBillSupDivideHelper;
import kd.fi.cas.business.opservice.helper.RecPayRuleHelper;
import kd.fi.cas.business.opservice.helper.ValidAndSetMatchInfoHelper;
import kd.fi.cas.business.writeback.RecBillSaveOrSubmitWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteDetailParam;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.PayAndRecFillTypeHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.param.ParamMap;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.BillNoSaveValidator;
import kd.fi.cas.validator.CommonOpValidator;
import kd.fi.cas.validator.OrgFinishinitValidator;
import kd.fi.cas.validator.ReceivingBillSaveValidator;
import kd.fi.cas.validator.common.TxLockValidator;
import kd.fi.cas.validator.receivingbill.ReceivingTypeValidator;

public class ReceivingBillSaveOp extends AbstractOperationServicePlugIn {
    private static Log logger = LogFactory.getLog(ReceivingBillSaveOp.class);

    /**
     * One save service per plug-in instance; prepare receives the same param map in both validator
     * setup and the transaction loop, so keys put into param in the loop stay visible for every
     * later prepare call on this instance.
     */
    private IOpService iService = RecBillFactory.getSaveService();
    /**
     * Holds option flags (returnDataByOpHand, returnDataByOpHandMerge, thisRecOptype) handed to
     * iService.prepare; as a field, a value put for one bill stays in place for later bills of the
     * same run.
     */
    private ParamMap param = new ParamMap();

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        ReceivingBillSaveValidator validator = new ReceivingBillSaveValidator();
        //保存的时候单据操作服务进行校验
        iService.prepare(e.getDataEntities(), param);
        // The service is prepared with this batch of entities before it is wrapped in
        // CommonOpValidator, so the validator is built on a service that has already been given
        // the data to check.
        e.getValidators().add(
                new CommonOpValidator(iService, "cas_recbill", ResManager.loadKDString("收款单保存", "ReceivingBillSaveOp_0", "fi-cas-opplugin")));
        validator.setEntityKey("cas_recbill");
        e.addValidator(validator);
        e.addValidator(new BillNoSaveValidator());
        e.getValidators().add(new OrgFinishinitValidator());
        e.getValidators().add(new ReceivingTypeValidator());
        e.getValidators().add(new TxLockValidator());
    }

    /**
     * 将可能用到的字段都加到要加载的字段集合里
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The field key list belongs to the event, so adding to it changes what the framework
        // loads; both header and "entry" properties are added so the later hooks can read any
        // field without reloading the bill.
        List<String> list = e.getFieldKeys();
        list.addAll(EntityPropertyHelper.getPropertys("cas_recbill"));
        list.addAll(EntityPropertyHelper.getEntryPropertys("cas_recbill", "entry"));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Runs for every bill before the save transaction begins, so the entry links are already
        // on the bill when it is written.
        for (DynamicObject recbill : e.getDataEntities()) {
            //与还款单的分录建立源单行关联
            CasBotpHelper.linkSourceRow(recbill, "er_repaymentbill", "repaymententry");
        }
    }

    /**
     * Builds one map describing this receipt bill (entity name, number, id, rule way and name, way
     * "rec", entry id 0, empty amount type) and stores it in recInfo keyed by source detail id,
     * appending each id as text to ids. For hand merge every entry's e_sourcebillid points at the
     * same map instance, e.g. entries sourced from 11 and 12 add keys 11 and 12 and ids "11","12";
     * otherwise only the header sourcebillid is used. A repeated id overwrites its recInfo value
     * but is appended to ids again; the list passed in is returned.
     */
    private List<String> writeInfoBeiRecInfoBei(String ruleWay, String ruleName, DynamicObject bill, HashMap<Long, HashMap<String, Object>> recInfo, List<String> ids) {
        HashMap<String, Object> map = new HashMap<>(8);
        map.put("recedbilltype", bill.getDataEntityType().getName());
        map.put("recedbillnumber", bill.getString("billno"));
        map.put("recedbillid", bill.getLong("id"));
        map.put("recedbillentryid", 0L);
        map.put("amttype", "");
        map.put("ruleWay", ruleWay);
        map.put("ruleName", ruleName);
        map.put("way", "rec");
        if (ReceredWayEnum.HANDMERGE.getValue().equals(ruleWay)){
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            entry.forEach(e ->{
                recInfo.put(e.getLong("e_sourcebillid"), map);
                ids.add(String.valueOf(e.getLong("e_sourcebillid")));
            });
        }else {
            recInfo.put(bill.getLong("sourcebillid"), map);
            ids.add(String.valueOf(bill.getLong("sourcebillid")));
        }
        return ids;
    }

    /**
     * Acts only for bank transaction sources whose rule result carries no e_payer, then validates
     * and fills match info by payer type; String.valueOf turns a missing e_payertype into the text
     * "null".
     */
    private void setRecValueByRule(Map<String, Object> returnRec,
                                   DynamicObject recBill, DynamicObject entry, String sourceBillType) {
        String payertype = String.valueOf(returnRec.get("e_payertype"));
        Object e_payer = returnRec.get("e_payer");
        //规则未带出往来单位时，按往来单位类型校验并设置匹配信息
        if (("bei_transdetail_cas".equals(sourceBillType) || "bei_transdetail".equals(sourceBillType) || "bei_intelrec".equals(sourceBillType)) && EmptyUtil.isEmpty(e_payer)){
            ValidAndSetMatchInfoHelper.validAndSetMatchInfo(recBill, payertype, "rec");
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // recInfo and detailIds collect data across all bills and are sent once after the loop,
        // not per bill.
        HashMap<Long, HashMap<String, Object>> recInfo = new HashMap<>(8);
        List<String> detailIds = new ArrayList<>(8);
        List<WriteBackTaskInfo> taskInfos = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject info : e.getDataEntities()) {
            //处理规则匹配功能
            if (getOption().containsVariable("returnDataByOpHand")){
                String returnDataByOpHand = getOption().getVariableValue("returnDataByOpHand");
                param.put("returnDataByOpHand", returnDataByOpHand);
            }
            if(getOption().containsVariable("returnDataByOpHandMerge")){
                String returnDataByOpHand = getOption().getVariableValue("returnDataByOpHandMerge");
                param.put("returnDataByOpHandMerge", returnDataByOpHand);
            }
            if (getOption().containsVariable("thisRecOptype")){
                // Only the presence of thisRecOptype is recorded; the stored value is the key name
                // itself, not the variable's value.
                param.put("thisRecOptype", "thisRecOptype");
            }
            // prepare is given the whole batch again on every iteration, while process then
            // handles only the current bill.
            iService.prepare(e.getDataEntities(), param);
            //执行单据业务处理
            iService.process(info);

            boolean isSupContract = info.getBoolean("issupplecontract");
            boolean isorgsdivide = info.getBoolean("isorgsdivide");
            //组织清分校验步骤
            String thisRecOptype = getOption().getVariables().get("thisRecOptype");
            if((isSupContract||isorgsdivide) && EmptyUtil.isNotEmpty(thisRecOptype) && ("suppleContract".equals(thisRecOptype) || "cancelContract".equals(thisRecOptype)) || "orgsDivideOp".equals(thisRecOptype) || "cancelOrgsDivide".equals(thisRecOptype)){
                String selectEntryIdStr = getOption().getVariables().get("beforeOpselectEntryId");
                Map<String,Object> paramMap = new HashMap<>(3);
                paramMap.put("dobj",info);
                paramMap.put("selectEntryIdStr",selectEntryIdStr);
                paramMap.put("opType",thisRecOptype);
            }

            // For orgsDivideOp the division is only flagged through recOpFlagStr and runs after
            // commit in afterExecuteOperationTransaction; for cancelOrgsDivide the cancel runs
            // now, for a single entry id parsed from beforeOpselectEntryId, and Long.valueOf
            // throws NumberFormatException if that text is not numeric.
            if (isorgsdivide && EmptyUtil.isNotEmpty(thisRecOptype)){
                //组织清分操作
                String selectEntryIdStr = getOption().getVariables().get("beforeOpselectEntryId");
                if("orgsDivideOp".equals(thisRecOptype)){
                    getOption().setVariableValue("recOpFlagStr",thisRecOptype);
                }
                if("cancelOrgsDivide".equals(thisRecOptype)){
                    if(EmptyUtil.isNotEmpty(selectEntryIdStr)){
                        List<Long> selectEntryList = new ArrayList<>();
                        selectEntryList.add(Long.valueOf(selectEntryIdStr));
                        RecBillSupDivideHelper.recBillSaveOpDoCancelDivideOp(info,selectEntryList);
                    }
                }
            }

            String sourceBillType = info.getString("sourcebilltype");
            boolean isFromDb = info.getDataEntityState().getFromDatabase();
            // Only new bills (not loaded from the database) sourced from "bei_intelrec" get this
            // matching, so resaving an existing bill records no detail write-back; an explicit
            // hand option wins over hand merge, and matching rules are used only when neither is
            // set.
            if (!isFromDb && "bei_intelrec".equals(sourceBillType)) {
                String ruleWay;
                String ruleName = null;
                if (getOption().containsVariable("returnDataByOpHand")){
                    ruleWay = ReceredWayEnum.HAND.getValue();
                }else if(getOption().containsVariable("returnDataByOpHandMerge")){
                    ruleWay = ReceredWayEnum.HANDMERGE.getValue();
                }else {
                    ruleWay = ReceredWayEnum.RULE.getValue();
                    // The first entry is read before rule matching, so a new intelligent-receipt
                    // bill with no entries throws IndexOutOfBoundsException here.
                    DynamicObject payEntry = info.getDynamicObjectCollection("entry").get(0);
                    Map<String, Object> returnPay = RecPayRuleHelper.getInfoByMatchRule(info, "rec");
                    // ruleName stays null when no rule matched, and that null goes into the
                    // write-back map.
                    if (!CasHelper.isEmpty(returnPay) && returnPay.size() > 0) {
                        setRecValueByRule(returnPay, info, payEntry, "bei_intelrec");
                        ruleName = (String)returnPay.get("e_rulesname");
                    }
                }
                // The chosen ruleWay is also stored as an option variable below, which is what
                // lets afterExecuteOperationTransaction run same-name transfer handling for these
                // bills.
                detailIds = writeInfoBeiRecInfoBei(ruleWay, ruleName, info, recInfo, detailIds);
                String payertype = info.getString("payertype");
                Long payer = info.getLong("payer");
                //往来单位类型不是其他时，回填往来单位名称
                if (!AsstActTypeEnum.OTHER.getValue().equals(payertype)) {
                    // For payer types other than OTHER, payertype is used as the entity name to
                    // load the payer by id, and its name is copied onto the bill.
                    DynamicObject e_payerObj = BusinessDataServiceHelper.loadSingle(payer, payertype);
                    info.set("payername",e_payerObj.getString("name"));
                }
                //智能收款认领
                operateOption.setVariableValue("ruleWay", ruleWay);
            }
            // 填充收款单分录类型
            PayAndRecFillTypeHelper.fillReceBillEntryType(info);

            //来源为lc_present的单据添加回写任务
            if ("lc_present".equals(sourceBillType)) {
                // Each "lc_present" bill gets one task carrying its id, entity name, source entity
                // and the bill object; all tasks are added together in one batch call after the
                // loop.
                WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                taskInfo.setBillId((Long)info.getPkValue());
                taskInfo.setDataEntity(info.getDataEntityType().getName());
                taskInfo.setSourceEntity(sourceBillType);
                // This local map named param hides the param field only inside this block.
                Map<String, Object> param = new HashMap<>();
                param.put("info", info);
                taskInfo.setParam(param);
                taskInfos.add(taskInfo);
            }
        }
        //智能收款认领回写交易明细
        if (recInfo != null && recInfo.size() > 0) {
            WriteDetailParam param = new WriteDetailParam();
            param.setRecInfo(recInfo);
            // One asynchronous global session named "WRITE_DETAIL" on the "cas" route covers all
            // bills of the batch: detailIds become its business info, and a single
            // RecPayWriteDetailService registration carries every recInfo entry.
            ECGlobalSession.begin("WRITE_DETAIL", DBRoute.of("cas"),true);
            ECGlobalSession.setBusinessType("workbench");
            ECGlobalSession.setAsync(true);
            ECGlobalSession.setBusinessInfo(detailIds);
            ECGlobalSession.register("fi", "cas", "RecPayWriteDetailService", param, null, "");
        }
        // Like the intelligent-receipt handling, only new bills count here, so a resaved
        // claim-center bill is not written back again.
        List<DynamicObject> claimList = Arrays.stream(e.getDataEntities())
                .filter(dynamicObject -> !dynamicObject.getDataEntityState().getFromDatabase()
                        && "cas_claimcenterbill".equals(dynamicObject.getString("sourcebilltype")))
                .collect(Collectors.toList());
        if (claimList != null && claimList.size() > 0){
            RecClaimBillHelper.writeBackByClaimBatch(claimList.toArray(new DynamicObject[claimList.size()]), true);
        }
        //批量添加实时回写任务
        WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, WriteBackOperateEnum.SAVE, RecBillSaveOrSubmitWriteBackConsumer.class);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Runs after commit, once per bill.
        for (DynamicObject recbill : e.getDataEntities()) {
            String sourceBillType = recbill.getString("sourcebilltype");
            // Errors in the same-name and match-amount step are logged and swallowed, so later
            // bills and org division still run.
            try {
                //添加 同名转账
                if ("bei_transdetail_cas".equals(sourceBillType) || "bei_transdetail".equals(sourceBillType) || "bei_intelrec".equals(sourceBillType)) {
                    // The ruleWay variable is only set during the transaction for new
                    // "bei_intelrec" bills, so for other bills the same-name step is skipped even
                    // when relateotherflow is true.
                    if (recbill.getBoolean("relateotherflow") && getOption().containsVariable("ruleWay")) {
                        DealCasSameTransAndRuleNameHelper.dealSameNameTrans(recbill, getOption().getVariableValue("ruleWay"));
                    }
                    // Match amounts are recomputed with zero as the first amount and written back
                    // into matchamountrec, unmatchamountrec, matchflag and matchflagmsg before the
                    // bill is saved again on its own.
                    Map<String, Object> tMatchResult = AutoMatchHelper.getMatchAmount(BigDecimal.ZERO, recbill.getBigDecimal("matchamountrec"),
                            recbill.getBigDecimal("unmatchamountrec"), recbill.getBoolean("relateotherflow"), recbill.getBigDecimal("matchamountpay"),
                            recbill.getBigDecimal("unmatchamountpay"));
                    AutoMatchHelper.initMatchAmount(recbill, tMatchResult, "matchamountrec", "unmatchamountrec",
                            "matchflag", "matchflagmsg");
                    SaveServiceHelper.save(new DynamicObject[]{recbill});
                }
            } catch (Exception e2) {
                logger.error("业务单据保存时处理同名转账业务报错", e2);
            }

            //组织清分操作
            boolean isorgsdivide = recbill.getBoolean("isorgsdivide");
            String recOpFlagStr = getOption().getVariables().get("recOpFlagStr");
            // recOpFlagStr is operation-wide, but division runs only for bills flagged
            // isorgsdivide; unlike the step above, a failure here is rethrown as KDBizException,
            // which stops the loop and skips the ticket write-back.
            if (isorgsdivide && !EmptyUtil.isEmpty(recOpFlagStr) && "orgsDivideOp".equals(recOpFlagStr)){
                try {
                    RecBillSupDivideHelper.recBillSaveOrgsDivideOp(recbill);
                } catch (Exception e1) {
                    logger.info("业务单据保存时组织清分操作操作报错");
                    logger.error(e1);
                    throw new KDBizException(e1.getMessage());
                }
            }
        }
        // 回写来源电票子单的签收信息
        writeBackEleRecTicket(e.getDataEntities());
    }

    /**
     * Unlike the transaction filter, this takes claim-center bills whether or not they came from
     * the database. Their source ids are loaded as "cas_claimannounce", those with datasource
     * "elerecticket" map sourceid to description text (empty when null), and the mapped ids are
     * loaded as "cdm_electronic_sign_deal". Each loaded record then gets signopinion "sign", the
     * description as remark and the current user name. Collectors.toMap throws
     * IllegalStateException on a repeated sourceid, and Long.parseLong throws on non-numeric text.
     */
    private void writeBackEleRecTicket(DynamicObject[] recBills) {
        // 获取所有收款单的来源公告单合集
        List<Long> fromClaimCenterBillIds = Arrays.stream(recBills).filter(o -> "cas_claimcenterbill".equals(o.getString("sourcebilltype"))).map(o -> o.getLong("sourcebillid")).collect(Collectors.toList());
        try {
            if (fromClaimCenterBillIds.size() > 0) {
                logger.info("ReceivRecOp writeBackEleRecTicket fromClaimCenterBills = ", fromClaimCenterBillIds.toString());
                DynamicObject[] claimCenterBills = BusinessDataServiceHelper.load(fromClaimCenterBillIds.toArray(), EntityMetadataCache.getDataEntityType("cas_claimannounce"));
                if (claimCenterBills.length > 0){
                    // 筛选出来源公告单中是电票子单的sourceid及其描述
                    Map<Long, String> eleRecTicketMap = Arrays.stream(claimCenterBills).filter(o -> "elerecticket".equals(o.getString("datasource"))).collect(Collectors.toMap(o -> Long.parseLong(o.getString("sourceid")), o -> o.getString("description") == null ? "" : ((OrmLocaleValue) o.get("description")).getLocaleValue()));
                    logger.info("ReceivRecOp writeBackEleRecTicket eleRecTicketMap = ", eleRecTicketMap.keySet().toArray());
                    DynamicObject[] eleRecTicketBills = BusinessDataServiceHelper.load(eleRecTicketMap.keySet().toArray(), EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));
                    if (eleRecTicketBills.length > 0) {
                        // 给电票子单赋值
                        for (DynamicObject eleRecTicketBill : eleRecTicketBills) {
                            eleRecTicketBill.set("signopinion", "sign");
                            // The remark is looked up by the loaded record's own id, which matches
                            // the sourceid key used to load it.
                            eleRecTicketBill.set("remark", eleRecTicketMap.get(eleRecTicketBill.getLong("id")));
                            eleRecTicketBill.set("username", RequestContext.get().getUserName());
                        }
                        // 新开事务保存
                        try (TXHandle tx = TX.requiresNew()) {
                            SaveServiceHelper.save(eleRecTicketBills);
                        }
                        logger.info("ReceivRecOp writeBackEleRecTicket eleRecTicketBills save success size = ", eleRecTicketBills.length);
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e);
            // The exception is logged and rethrown so the failure still reaches the operation
            // caller.
            throw e;
        }
    }
}
