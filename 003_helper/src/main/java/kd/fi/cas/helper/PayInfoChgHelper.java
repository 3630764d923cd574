/*
 * Builds a receipt-information change bill from the first row selected in a bill list, saves it
 * and notifies the person asked to make the change. saveChangeChg loads the source bill, copies
 * its chosen entry rows into the new bill's entries, saves it, and then calls sendNoticeMessage
 * with the new id. reWriteAgtEntryInfo works the other way: it copies the edited payee fields from
 * a change bill's entries back onto the matching source entry rows in memory. isNeedEncrypVisable
 * reads the source bill's encryption flag, which decides whether amounts are copied.
 */
package kd.fi.cas.helper;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.param.ClaimNoticeMesParam;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description 支付信息变更helper
 */
public class PayInfoChgHelper {

    /**
     * The form id of the source bill comes from the list's bill form id when the view is a list,
     * and from the view's own form id otherwise. The data map must hold the dialog's values, and
     * the list control must have at least one selected row.
     */
    public static void saveChangeChg(IFormView view, String btnGroup, Map<String, Object> data) {
        String sourcetype = view.getFormShowParameter().getFormId();
        if (view.getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter formShowParameter = (ListShowParameter) view
                    .getFormShowParameter();
            sourcetype = (String) formShowParameter.getBillFormId();
        }
        Object userField = data.get("userField");
        String changeCause = (String) data.get("changeCause");
        Object billNo = data.get("billNo");
        Object billName = data.get("billName");
        Object creator = data.get("creator");

        BillList billList = (BillList) view.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Only the first selected row is used, so selecting several bills still creates one change
        // bill.
        Long sourceId = (Long) selectedRows.get(0).getPrimaryKeyValue();
        //源业务单据
        DynamicObject bizBill = BusinessDataServiceHelper.loadSingle(sourceId, sourcetype);

        DynamicObjectCollection entry = bizBill.getDynamicObjectCollection("entry");
        Object selectEntryRowStr = data.get("selectEntryRows");
        List<Object> selectEntryRows = new ArrayList<>(10);
        // A missing or empty selectEntryRows value leaves the list empty, and the loop below then
        // takes every entry row.
        if (!EmptyUtil.isEmpty(selectEntryRowStr)) {
            selectEntryRows = JSONArray.parseArray(selectEntryRowStr.toString(), Object.class);
        }
        List<DynamicObject> selectAgtEntryDo = new ArrayList<>();
        for (DynamicObject rowDO : entry) {
            // For example, with three entry rows and selectEntryRows "[]", all three rows are
            // copied. With a JSON array of two entry ids, only the rows whose primary key is in
            // that list are copied.
            if (selectEntryRows.size() < 1 || selectEntryRows.contains(rowDO.getPkValue())) {
                //选中的分录
                selectAgtEntryDo.add(rowDO);
            }
        }
        //构建支付信息变更单
        DynamicObject payChgBillObj = BusinessDataServiceHelper.newDynamicObject("cas_paychgbill");
        // The new bill starts in status A with change type recchg. It points back to its source
        // through the source bill number, type, id and currency.
        payChgBillObj.set("billstatus", "A");
        payChgBillObj.set("sourcebillno", bizBill.get("billno"));
        payChgBillObj.set("chgtype", "recchg"); //收款信息变更
        payChgBillObj.set("sourcetype", sourcetype);
        payChgBillObj.set("sourcebilltype", sourcetype);
        payChgBillObj.set("sourcebillid", sourceId);
        payChgBillObj.set("org", bizBill.getDynamicObject("org") == null ? null : bizBill.getDynamicObject("org"));
        // The source bill must have a currency, because its id is read here with no null check.
        payChgBillObj.set("sourcecurrency", bizBill.getDynamicObject("currency").getLong("id"));
        payChgBillObj.set("applyuser", Long.valueOf(RequestContext.get().getUserId()));
        payChgBillObj.set("remark", changeCause); //变更原因
        // For button group B the bill creator from the dialog data becomes the change user, and
        // for any other group the chosen user field is used. sendNoticeMessage later casts this
        // value to a DynamicObject.
        Object alterationUser = "B".equals(btnGroup) ? creator : userField;
        payChgBillObj.set("alterationuser", alterationUser);
        payChgBillObj.set("billname", billName);
        payChgBillObj.set("billscode", billNo);
        payChgBillObj.set("chgdate", DateUtils.getCurrentDate());
        boolean needEncrypVisable = isNeedEncrypVisable(bizBill);
        DynamicObjectCollection entryObjCol = payChgBillObj.getDynamicObjectCollection("entrys");
        int seq = 0;
        for (DynamicObject selectAgtEntry : selectAgtEntryDo) {
            DynamicObject entryObj = entryObjCol.addNew();
            // On an encrypted source bill, each entry amount is written as zero so the real amount
            // is not carried into the change bill.
            entryObj.set("actpayamt",
                    needEncrypVisable ? new BigDecimal("0") : selectAgtEntry.getBigDecimal("e_amount"));
            entryObj.set("recer",
                    EmptyUtil.isEmpty(selectAgtEntry.get("payee")) ? "" : selectAgtEntry.getDynamicObject("payee").getString("name"));
            entryObj.set("recername", selectAgtEntry.get("payeename"));
            entryObj.set("recacctbank", selectAgtEntry.get("payeeacctbank"));
            entryObj.set("payeebankname", selectAgtEntry.get("payeebankname"));
            entryObj.set("usage", selectAgtEntry.get("e_remark"));
            entryObj.set("payeetype", selectAgtEntry.get("importpayeetype"));
            entryObj.set("sourceentryid", selectAgtEntry.getPkValue());
            entryObj.set("recerid",
                    selectAgtEntry.getDynamicObject("payee") == null ? null : selectAgtEntry.getDynamicObject("payee").getPkValue());
            entryObj.set("recprovince", selectAgtEntry.get("recprovince"));
            entryObj.set("reccity", selectAgtEntry.get("reccity"));
            entryObj.set("recbanknumber", selectAgtEntry.get("payeebanknumber"));
            // Seq numbers follow the order of the source entries and start at 0, so three rows get
            // 0, 1 and 2.
            entryObj.set("Seq", seq++);
        }
        // The bill is saved through the save operation, so that operation's validations apply.
        // When the save fails, no notice is sent and nothing is shown.
        OperationResult operationResult = SaveServiceHelper.saveOperate("save",
                "cas_paychgbill", new DynamicObject[]{payChgBillObj}, OperateOption.create());
        if (operationResult.isSuccess()) {
            Map<String, Object> payChgMap = new HashMap<>();
            // Only one bill is saved, so the first success id is the id of the new change bill.
            payChgMap.put("id", operationResult.getSuccessPkIds().get(0));
            payChgMap.put("btnGroup", btnGroup);
            payChgMap.put("changeCause", changeCause);
            payChgMap.put("alterationUser", alterationUser);
            payChgMap.put("billName", billName);
            payChgMap.put("billNo", billNo);
            //发送通知
            Long messageId = sendNoticeMessage(payChgMap);
            // The success message is shown only when the notice call returns a message id.
            if (null != messageId) {
                view.showSuccessNotification(ResManager.loadKDString("通知成功，可在支付信息变更列表查看变更进度",
                        "PayInfoChgHelper_0", "fi-cas-common", new Object[0]), 4000);
            }
        }
    }

    /**
     * Builds a notice about the payment failure and passes it to RecClaimHelper. The map must
     * carry id as a Long and alterationUser as a DynamicObject, because both are cast with no
     * check.
     */
    public static Long sendNoticeMessage(Map<String, Object> payChgMap) {
        ClaimNoticeMesParam param = new ClaimNoticeMesParam();
        param.setTag(ResManager.loadKDString("收款变更", "PayInfoChgHelper_1", "fi-cas-common",
                new Object[0]));
        param.setTitle(ResManager.loadKDString("1笔业务支付失败，需要重新确认收款方信息并完成变更，请尽快处理", "PayInfoChgHelper_2", "fi-cas-common", new Object[0]));
        // The body text depends on the button group. Group B names the bill name and number along
        // with the change cause, and group C gives only the cause. For any other group no content
        // is set.
        if("B".equals(payChgMap.get("btnGroup"))){
            param.setContent(String.format(ResManager.loadKDString("【%1$s】【%2$s】由于【%3$s】，导致付款失败，请重新确认后填写到变更后信息中",
                    "PayInfoChgHelper_3", "fi-cas-common", new Object[0]), payChgMap.get("billName"), payChgMap.get("billNo"), payChgMap.get("changeCause")));
        }else if("C".equals(payChgMap.get("btnGroup"))){
            param.setContent(String.format(ResManager.loadKDString("由于【%s】，导致付款失败，请重新确认后填写到变更后信息中",
                    "PayInfoChgHelper_4", "fi-cas-common", new Object[0]), payChgMap.get("changeCause")));
        }
        param.setNoticeType("payInfoChg");
        DynamicObject alterationUserObj = (DynamicObject) payChgMap.get("alterationUser");
        // The notice goes to exactly one recipient, the primary key of the change user.
        Long userIds = (Long) alterationUserObj.getPkValue();
        param.setUserIds(Collections.singleton(userIds));
        param.setPkId((Long) payChgMap.get("id"));
        return RecClaimHelper.sendNoticeMessage(param);
    }

    /**
     * True when the bill's isencryption field is set.
     */
    public static boolean isNeedEncrypVisable(DynamicObject agentBill) {
        return agentBill.getBoolean("isencryption");
    }

    /**
     * Changes only the in-memory source entry rows. Saving them is left to the caller. Each change
     * entry is matched to source rows through its sourceentryid.
     */
    public static void reWriteAgtEntryInfo(DynamicObject sourceBizBill, DynamicObjectCollection chgBillEntrys) {
        DynamicObjectCollection entry = sourceBizBill.getDynamicObjectCollection("entry");
        for (DynamicObject chgRowData : chgBillEntrys) {
            for (DynamicObject agtEntryRow : entry) {
                // The source row's key is compared with the Long read from sourceentryid. Change
                // rows with no match change nothing.
                if (agtEntryRow.getPkValue().equals(chgRowData.getLong("sourceentryid"))) {
                    Object afterrecername = chgRowData.get("afterrecername");
                    Object afterusage = chgRowData.get("afterusage");
                    // Empty change values leave the source field as it is, so only the fields that
                    // were filled in are overwritten.
                    if (!CasHelper.isEmpty(afterrecername)) {
                        agtEntryRow.set("payeename", afterrecername);
                    }
                    if (!CasHelper.isEmpty(afterusage)) {
                        agtEntryRow.set("e_remark", afterusage);
                    }
                    String afterrecacctbank = chgRowData.getString("changerecacctbank");
                    if (!CasHelper.isEmpty(afterrecacctbank)) {
                        agtEntryRow.set("payeeacctbank", afterrecacctbank);
                    }
                    DynamicObject afterrecerbank = chgRowData.getDynamicObject("afterrecerbank");

                    // When a new bank is chosen, it is looked up in bd_bebank through the cache,
                    // and its name, union number, location and codes are copied when the bank is
                    // found.
                    if (!CasHelper.isEmpty(afterrecerbank)) {
                        DynamicObject bebank = BusinessDataServiceHelper.loadSingleFromCache(afterrecerbank.getPkValue(), "bd_bebank");
                        if (CasHelper.isNotEmpty(bebank)) {
                            agtEntryRow.set("payeebank", bebank.getPkValue());
                            agtEntryRow.set("payeebankname", bebank.getLocaleString("name").getLocaleValue());
                            agtEntryRow.set("payeebanknumber", bebank.getString("union_number"));
                            agtEntryRow.set("reccountry", bebank.getDynamicObject("country") == null ? null : bebank.getDynamicObject("country").getPkValue());
                            agtEntryRow.set("recprovince", bebank.getDynamicObject("province") == null ? "" : bebank.getDynamicObject("province").getString("name"));
                            agtEntryRow.set("reccity", bebank.getDynamicObject("city") == null ? "" : bebank.getDynamicObject("city").getString("name"));
                            agtEntryRow.set("recswiftcode", bebank.getString("swift_code"));
                            agtEntryRow.set("recroutingnum", bebank.getString("routingnum"));
                            agtEntryRow.set("recothercode", bebank.getString("other_code"));
                            agtEntryRow.set("recbankaddress", bebank.getString("address_eng"));
                        }
                        // These three fields are written after the bank values, so the province,
                        // city and bank number from the change row override the ones copied from
                        // the bank. They are written even when the bank lookup finds nothing.
                        agtEntryRow.set("recprovince", chgRowData.getString("afterrecprovince"));
                        agtEntryRow.set("reccity", chgRowData.getString("afterreccity"));
                        agtEntryRow.set("payeebanknumber", chgRowData.getString("afterrecbanknumber"));
                    }
                }
            }
        }
    }
}
