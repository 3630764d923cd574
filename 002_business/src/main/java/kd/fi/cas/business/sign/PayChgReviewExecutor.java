/*
 * Applies payment-information change bills to the pay bills or agent pay bills they were raised
 * from, as the "review" step of a sign executor. prepareSignData loads each change bill's source
 * bill, writes the post-change payment or receipt values into it, saves those source bills in
 * their own transaction and returns the source bill ids. doSignOperation runs the "paychgconfirm"
 * operation on those ids. Afterwards doSignOperateSuccess flags the matching change bills as
 * confirmed, while doSignOperateFailed writes the pre-change values back to eligible source bills
 * and gathers rejection reasons in errorMessage. Every step reads the same payChgBillList and
 * sourceType given to the constructor.
 */
package kd.fi.cas.business.sign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SourceBillTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.PayInfoChgHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.info.AdminDivision;
import kd.fi.cas.sign.ISignExecutor;
import kd.fi.cas.util.EmptyUtil;

public class PayChgReviewExecutor implements ISignExecutor {
    private static Log logger = LogFactory.getLog(PayChgReviewExecutor.class);
    /**
     * Change bills being confirmed. Every phase iterates this list; doSignOperateSuccess and
     * doSignOperateFailed also change and save its entries.
     */
    private List<DynamicObject> payChgBillList;
    /**
     * Holds one newline-terminated message for each change bill that doSignOperateFailed rejects.
     * getErrorMessage drops the final newline.
     */
    private StringBuilder errorMessage = new StringBuilder();
    /**
     * 支付信息变更单Id与支付单/委托付款单Id的映射
     */
    private Map<Long, Long> payChgToPayBillMap;

    /**
     * Entity name used to load each source bill in prepareSignData and as the operation target in
     * doSignOperation, such as cas_paybill or cas_agentpaybill.
     */
    private String sourceType;

    public PayChgReviewExecutor(List<DynamicObject> payChgBillList, String sourceType) {
        this.payChgBillList = payChgBillList;
        this.sourceType = sourceType;
    }


    public List<Object> prepareSignData() {
        // The map is rebuilt on each call and keyed by change bill id. Two change bills with the
        // same source bill therefore give that source id twice in the returned list.
        payChgToPayBillMap = new HashMap<>(payChgBillList.size());
        List<DynamicObject> bizBillList = new ArrayList<>(payChgBillList.size());
        // The source bill id goes into the map whatever chgtype is, but the bill is only changed
        // and saved for "paychg" or "recchg". Example: one "paychg" bill and one bill of another
        // type give one saved source bill and two returned ids.
        for (DynamicObject chgBill : payChgBillList) {

            //变更单关联的源单
            DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(chgBill.getLong("sourcebillid"), sourceType);

            String sourceBillStatus = sourceBill.getString("billstatus");
            DynamicObjectCollection chgBillEntrys = chgBill.getDynamicObjectCollection("entrys");
            String chgtype = chgBill.getString("chgtype");
            if ("paychg".equals(chgtype)) {
                // A payment change uses only the first entry row. A receipt change passes the
                // whole collection, because agent pay bills are updated entry by entry.
                DynamicObject rowData = chgBillEntrys.get(0);
                payInfoChangeDeal(rowData, sourceBill, sourceType);
                bizBillList.add(sourceBill);
            } else if ("recchg".equals(chgtype)) {
                recInfoChangeDeal(chgBillEntrys, sourceBill, sourceType);
                bizBillList.add(sourceBill);
            }
            payChgToPayBillMap.put(chgBill.getLong("id"), sourceBill.getLong("id"));
        }
        // 新事务保存业务单据
        try (TXHandle handle = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(bizBillList.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                logger.error(e);
                handle.markRollback();
                throw e;
            }
        }

        // Returns the source bill ids in a new list. doSignOperation and doSignOperateSuccess work
        // with these ids.
        return new ArrayList<>(payChgToPayBillMap.values());

    }

    /**
     * 支付信息变更处理
     *
     * @param rowData        付款表体行
     * @param sourceBill     源单
     * @param sourceBillType 单据类型 cas_paybill 付款单，cas_agentpaybill 委托付款单
     */
    private void payInfoChangeDeal(DynamicObject rowData, DynamicObject sourceBill, String sourceBillType) {
        //变更后的支付信息
        Object aftersettletype = rowData.get("aftersettletype");
        Object aftersettletnumber = rowData.get("aftersettletnumber");
        DynamicObject afterpayeracctbank = rowData.getDynamicObject("afterpayeracctbank");
        DynamicObject afterpayeracctcash = rowData.getDynamicObject("afterpayeracctcash");
        DynamicObject afterpayerbank = rowData.getDynamicObject("afterpayerbank");
        Object afterusage = rowData.get("afterusage");
        Object afterpaychannel = rowData.get("afterpaychannel");
        //业务日期
        Object afterbizdate = rowData.get("afterbizdate");
        //银行账号换现金账
        boolean isBankChangeToCash = false;
        //变更前后结算方式不同且变更后结算方式为现金时，付款银行账号不取原值
        if (EmptyUtil.isNoEmpty(aftersettletype) && EmptyUtil.isNoEmpty(rowData.get("settletype"))) {
            // The settlement types are compared by their "settlementtype" code, and only when both
            // the before and after values are set.
            String afterSettleTypeStr = ((DynamicObject) aftersettletype).getString("settlementtype");
            String beforeSettleTypeStr = ((DynamicObject) rowData.get("settletype")).getString("settlementtype");
            // Example: before "1", after "0" sets the flag. An empty afterpayeracctbank is then
            // left empty instead of taking the old bank account, so the source bill's
            // payeracctbank is cleared to null.
            if (!afterSettleTypeStr.equals(beforeSettleTypeStr) && "0".equals(afterSettleTypeStr)) {
                isBankChangeToCash = true;
            }
        }
        //变更后的字段不为空则取变更后的值，为空取原来的值
        if (CasHelper.isEmpty(aftersettletype)) {
            aftersettletype = rowData.get("settletype");
        }
        if (CasHelper.isEmpty(aftersettletnumber)) {
            aftersettletnumber = rowData.get("settletnumber");
        }
        if (CasHelper.isEmpty(afterpayeracctbank) && !isBankChangeToCash) {
            afterpayeracctbank = rowData.getDynamicObject("payeracctbank");
        }
        if (CasHelper.isEmpty(afterpayeracctcash)) {
            afterpayeracctcash = rowData.getDynamicObject("payeracctcash");
        }
        if (CasHelper.isEmpty(afterpayerbank)) {
            afterpayerbank = rowData.getDynamicObject("payerbank");
        }
        if (CasHelper.isEmpty(afterusage)) {
            afterusage = rowData.get("usage");
        }
        if (CasHelper.isEmpty(afterpaychannel)) {
            afterpaychannel = rowData.get("paychannel");
        }
        if (CasHelper.isEmpty(afterbizdate)) {
            afterbizdate = rowData.get("bizdate");
        }
        sourceBill.set("paymentchannel", afterpaychannel); // 支付渠道
        sourceBill.set("settletype", aftersettletype);
        sourceBill.set("settletnumber", aftersettletnumber);
        // Reference fields are stored by primary key. An empty reference clears the field on the
        // source bill.
        sourceBill.set("payeracctbank", CasHelper.isEmpty(afterpayeracctbank) ? null : afterpayeracctbank.getPkValue());// 银行账号
        sourceBill.set("payerbank", CasHelper.isEmpty(afterpayerbank) ? null : afterpayerbank.getPkValue());// 付款银行
        // Only pay bills get usage and the cash account. Only agent pay bills get the combine
        // flag. Any other type gets only the shared fields above and bizdate.
        if ("cas_paybill".equals(sourceBillType)) {
            sourceBill.set("usage", afterusage);//用途
            sourceBill.set("payeracctcash", CasHelper.isEmpty(afterpayeracctcash) ? null : afterpayeracctcash.getPkValue());// 现金账号
        }
        else if ("cas_agentpaybill".equals(sourceBillType)) {
            Object isaftercombinerecord = rowData.get("isaftercombinerecord");
            sourceBill.set("isagencypersonpay", isaftercombinerecord);//是否合并到一起
        }
        sourceBill.set("bizdate", afterbizdate);

    }


    /**
     * 收款信息变更处理
     *
     * @param chgBillEntrys  表体行
     * @param sourceBill     源单
     * @param sourceBillType 单据类型 cas_paybill 付款单，cas_agentpaybill 委托付款单
     */
    private void recInfoChangeDeal(DynamicObjectCollection chgBillEntrys, DynamicObject sourceBill, String sourceBillType) {
        // For pay bills, only after-values that are not empty overwrite the source bill. Blank
        // values leave the existing receipt data as it is.
        if (sourceBillType.equals("cas_paybill")) {
            DynamicObject rowData = chgBillEntrys.get(0);
            //变更后的收款单位和用途
            Object afterrecername = rowData.get("afterrecername");
            Object afterusage = rowData.get("afterusage");
            if (!CasHelper.isEmpty(afterrecername)) {
                sourceBill.set("recaccbankname", afterrecername);//收款单位
            }
            if (!CasHelper.isEmpty(afterusage)) {
                sourceBill.set("usage", afterusage);//用途
            }

            String afterrecacctbank = rowData.getString("changerecacctbank");//变更后的收款银行账号
            if (!CasHelper.isEmpty(afterrecacctbank)) {
                sourceBill.set("payeebanknum", afterrecacctbank);//收款银行帐号
            }
            DynamicObject afterrecerbank = rowData.getDynamicObject("afterrecerbank");//收款银行
            if (!CasHelper.isEmpty(afterrecerbank)) {
                // The chosen bank is reloaded from bd_bebank through the cache, so its code,
                // address and region fields can be copied onto the source bill.
                DynamicObject payeebank = BusinessDataServiceHelper.loadSingleFromCache(afterrecerbank.getPkValue(), "bd_bebank");
                if (CasHelper.isNotEmpty(payeebank)) {
                    sourceBill.set("payeebank", payeebank.getPkValue());//收款银行
                    sourceBill.set("payeebankname", payeebank.getLocaleString("name").getLocaleValue());//收款银行名称
                    AdminDivision adminDivision = BaseDataHelper.getAdminDivision(payeebank);
                    if (adminDivision != null) {
                        sourceBill.set("reccountry", adminDivision.getCountry());//国家
                        sourceBill.set("recprovince", adminDivision.getProvince());//省份
                        sourceBill.set("reccity", adminDivision.getCity());//城市
                    }
                    sourceBill.set("recbanknumber", payeebank.getString("union_number"));//联行号
                    sourceBill.set("recswiftcode", payeebank.getString("swift_code"));//swift码
                    sourceBill.set("recroutingnum", payeebank.getString("routingnum"));//路由号
                    sourceBill.set("recothercode", payeebank.getString("other_code"));//其他码
                    sourceBill.set("recbankaddress", payeebank.getString("address_eng"));//银行英文地址
                    // These three sets come after the values taken from the bank and its admin
                    // division. Province, city and bank number therefore end up with the change
                    // row's after-values.
                    sourceBill.set("recprovince", rowData.getString("afterrecprovince"));
                    sourceBill.set("reccity", rowData.getString("afterreccity"));
                    sourceBill.set("recbanknumber", rowData.getString("afterrecbanknumber"));

                }
            }
        } else if (sourceBillType.equals("cas_agentpaybill")) {
            // Agent pay bills keep receipt data per entry, so the write-back goes to the helper
            // with every change row.
            PayInfoChgHelper.reWriteAgtEntryInfo(sourceBill, chgBillEntrys);
        }
    }

    public OperationResult doSignOperation(List<Object> idList, OperateOption option) {
        // Runs in a new transaction. Any exception marks it for rollback and is rethrown to the
        // caller.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                String payEntityName = sourceType;

                // Runs "paychgconfirm" on the source bill entity for all the ids at once and
                // returns its OperationResult.
                OperationResult signResult = OperateServiceHelper.execOperateWithoutThrow("paychgconfirm",
                        payEntityName, idList.toArray(), option);
                return signResult;
            } catch (Exception e) {
                handle.markRollback();
                throw e;
            }
        }
    }

    @Override
    public void doSignOperateSuccess(List<Object> successIdList) {

        List<DynamicObject> successPayChgBillList = new ArrayList<>();
        // Finds the change bills whose sourcebillid equals each successful id. The cast needs Long
        // ids, as prepareSignData returns. When several change bills share a source bill, all of
        // them are flagged.
        for (Object payBillid : successIdList) {
            for (DynamicObject payChgBill : payChgBillList) {
                if (payChgBill.getLong("sourcebillid") == (Long) payBillid) {
                    successPayChgBillList.add(payChgBill);
                }
            }
        }

        for (DynamicObject payChgBill : successPayChgBillList) {
            // Marks the change bill as confirmed. doSignOperateFailed reads this flag with
            // getBoolean to reject a second confirmation.
            payChgBill.set("iscashconfirm", "1");
        }

        // 新事务保存业务单据
        try (TXHandle handle = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(successPayChgBillList.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                logger.error(e);
                handle.markRollback();
                throw e;
            }
        }
    }

    /**
     * For each change bill that passes the checks below, writes the values from before the change
     * back onto its source bill. Each bill that fails a check adds one message and is skipped.
     */
    public void doSignOperateFailed(Exception e) {
        List<DynamicObject> payBillList = new ArrayList<>(payChgBillList.size());
        for (DynamicObject chgBill : payChgBillList) {
            // The first check needs an audited change bill that is not yet confirmed.
            if (!BillStatusEnum.AUDIT.getValue().equals(chgBill.getString("billstatus"))) {
                errorMessage.append(String.format(ResManager.loadKDString("变更单【%s】:只有已审核的单据才能确认。", "PayChgReviewExecutor_0", "fi-cas-formplugin", new Object[0])
                        , chgBill.getString("billno"))).append('\n');
                continue;
            } else if (chgBill.getBoolean("iscashconfirm")) {
                errorMessage.append(String.format(ResManager.loadKDString("变更单【%s】:已确认，无需重复确认。", "PayChgReviewExecutor_1", "fi-cas-formplugin", new Object[0])
                        , chgBill.getString("billno"))).append('\n');
                continue;
            }

            // Here the source bill type comes from each change bill's own sourcetype field, not
            // from the sourceType field.
            String sourceBillType = chgBill.getString("sourcetype");
            //变更单关联的源单
            DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(chgBill.getLong("sourcebillid"), sourceBillType);
            String sourceBillStatus = sourceBill.getString("billstatus");

            // A message is added only when the type is neither agent pay bill nor pay bill and the
            // source bill is not audited.
            if (!(SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(sourceBillType) || SourceBillTypeEnum.PAYBILL.getValue().equals(sourceBillType) || BillStatusEnum.AUDIT.getValue().equals(sourceBillStatus))) {
                String sourceBillTypeName = SourceBillTypeEnum.getName(sourceBillType);
                errorMessage.append(String.format(ResManager.loadKDString("变更单【%1$s】：关联的%2$s【%3$s】只有已审核才能进行支付信息变更。", "PayChgReviewExecutor_2", "fi-cas-formplugin", new Object[0])
                        , chgBill.getString("billno"), sourceBillTypeName, sourceBill.getString("billno"))).append('\n');
                continue;
            }

            // A pay bill's status must be one of the statuses that the "cs195" system parameter
            // allows for the bill's organisation.
            if (SourceBillTypeEnum.PAYBILL.getValue().equals(sourceBillType)) {
                String sourceBillTypeName = SourceBillTypeEnum.getName(sourceBillType);
                Long orgId = sourceBill.getDynamicObject("org").getLong("id");
                Set<String> cs195 = SystemParameterHelper.getParameterComboxs(orgId, "cs195");
                if (!cs195.contains(sourceBillStatus)) {
                    errorMessage.append(String.format(ResManager.loadKDString("变更单【%1$s】：关联的%2$s【%3$s】只有在系统参数允许发起变更的单据状态才能进行支付信息变更。", "PayChgReviewExecutor_3", "fi-cas-formplugin", new Object[0])
                            , chgBill.getString("billno"), sourceBillTypeName, sourceBill.getString("billno"))).append('\n');
                    continue;
                }

            }

            DynamicObjectCollection chgBillEntrys = chgBill.getDynamicObjectCollection("entrys");
            // Reads the fields without the "after" prefix, which hold the values from before the
            // change.
            DynamicObject rowData = chgBillEntrys.get(0);
            if (sourceBillType.equals("cas_paybill") || sourceBillType.equals("cas_agentpaybill")) {
                // A payment change restores the shared payment fields. Then usage is restored for
                // a pay bill, or the combine flag for an agent pay bill.
                if ("paychg".equals(chgBill.getString("chgtype"))) {
                    Object settletype = rowData.get("settletype");
                    Object settletnumber = rowData.get("settletnumber");
                    DynamicObject payeracctbank = rowData.getDynamicObject("payeracctbank");
                    DynamicObject payerbank = rowData.getDynamicObject("payerbank");
                    Object usage = rowData.get("usage");
                    Object paychannel = rowData.get("paychannel");
                    Object bizdate = rowData.get("bizdate");
                    sourceBill.set("paymentchannel", paychannel);
                    sourceBill.set("settletype", settletype);
                    sourceBill.set("settletnumber", settletnumber);
                    sourceBill.set("payeracctbank", CasHelper.isEmpty(payeracctbank) ? null : payeracctbank.getPkValue());
                    sourceBill.set("payerbank", CasHelper.isEmpty(payerbank) ? null : payerbank.getPkValue());
                    if (sourceBillType.equals("cas_paybill")) {
                        sourceBill.set("usage", usage);
                    } else {
                        sourceBill.set("isagencypersonpay", rowData.get("iscombinerecord"));
                    }
                    sourceBill.set("bizdate", bizdate);
                } else if (sourceBillType.equals("cas_paybill")) {
                    //收款单位名称,收款银行账号,收款银行,用途
                    Object recername = rowData.get("recername");
                    Object recacctbank = rowData.get("recacctbank");
                    DynamicObject recerbank = rowData.getDynamicObject("recerbank");
                    Object usage = rowData.get("usage");
                    sourceBill.set("recaccbankname", recername);
                    sourceBill.set("payeebanknum", recacctbank);
                    sourceBill.set("payeebank", CasHelper.isEmpty(recerbank) ? null : recerbank.getPkValue());
                    sourceBill.set("payeebankname", CasHelper.isEmpty(recerbank) ? null : recerbank.get("name"));
                    sourceBill.set("usage", usage);
                } else {
                    //变更前的收款人名称,收款账号,收款银行,用途
                    for (DynamicObject chgRowData : chgBillEntrys) {
                        for (DynamicObject agtEntryRow : sourceBill.getDynamicObjectCollection("entry")) {
                            if (agtEntryRow.getPkValue().equals(chgRowData.getLong("sourceentryid"))) {
                                agtEntryRow.set("payeename", chgRowData.get("recername"));
                                agtEntryRow.set("payeeacctbank", chgRowData.get("recacctbank"));
                                agtEntryRow.set("payeebankname", chgRowData.get("payeebankname"));
                                agtEntryRow.set("payeebanknumber", chgRowData.get("recbanknumber"));
                                agtEntryRow.set("recprovince", chgRowData.get("recprovince"));
                                agtEntryRow.set("reccity", chgRowData.get("reccity"));
                                agtEntryRow.set("e_remark", chgRowData.get("usage"));
                            }
                        }
                    }
                }
                payBillList.add(sourceBill);
            }
        }
        // Saves the restored bills in the caller's transaction, unlike the other saves in this
        // class, which open a new one. The save is called even when every change bill was skipped.
        SaveServiceHelper.save(payBillList.toArray(new DynamicObject[0]));
    }


    @Override
    public String getId() {
        // Identifier of this executor.
        return "review";
    }

    @Override
    public String getErrorMessage() {
        // Returns the messages gathered by doSignOperateFailed without the final newline, or null
        // when there are none.
        if (errorMessage.length() > 0) {
            return errorMessage.substring(0, errorMessage.length() - 1);
        }
        return null;
    }

}
