/*
 * Builds list filters and opens related forms for the pay bill list, and routes each dialog close
 * back into a list operation. getListFilter narrows rows by form id and app id, and uses
 * getBillType to drop two bill types from the plain pay bill list. closeCallBack is the single
 * entry for returned dialogs: it compares the action id with the constants below and passes
 * returned data on as OperateOption variables. A change-request return is handed to changeChg,
 * which either opens a change form through payInfoChg or saves a change bill at once through
 * saveChangeChg. The show methods open the dialogs whose close ids closeCallBack later handles.
 */
package kd.fi.cas.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.basedata.query.BillTypeQueryHelper;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.util.DateUtils;

public class PayBillListPlugnHelper {

    private static final Log logger = LogFactory.getLog(PayBillListPlugnHelper.class);


    /**
     * Action id checked by changeChg; its return data must be a map holding "btnGroup" and
     * "changeCause".
     */
    private static final String KEY_CHANGECHG_CALLBACK ="KEY_CHANGECHG_CALLBACK";

    /**
     * Close id of the chargeback dialog; its map gives the bill ids, the reason and the operate
     * key for the write-back call.
     */
    private static final String KEY_CALLBACK_CHARGEBACK="CALLBACK_CHARGEBACK";//销账关闭

    /**
     * Close id of the payment-confirm dialog; every non-null returned entry is passed on to the
     * "pay" operation.
     */
    private static final String KEY_DIFFPAY_CALLBACK="KEY_DIFFPAY_CALLBACK";//付款确认

    /**
     * Despite the constant's name, this holds the select-draft close id; the returned draft ids
     * are passed to "pay" as JSON.
     */
    private static final String KEY_CLOSECALLBACK_CHARGEBACK="CALLBACK_SELECTDRAFT";//选择草稿关闭

    /**
     * Always limits to FCA-sourced rows of the span and synonym bill types; status is only written
     * to the log, and authOrgIds plays no part in the filter.
     */
    public static QFilter getFcaFilter(String status,Long authOrgIds){
        QFilter qFilter = new QFilter("sourcetype","=","FCA");
        logger.info("付款单-调度中心 status ："+status);
        qFilter.and(new QFilter("billtype","in", Arrays.asList(BillTypeConstants.PAYBILL_SPAN,BillTypeConstants.PAYBILL_SYN)));
        return qFilter;
    }



    public static QFilter getListFilter(String billFormId, String appId){
        // Every list starts from rows not waiting for scheduling; the form id then adds a
        // bill-type condition, and an unknown form id adds none.
        QFilter qFilter = new QFilter("iswaitsche","=","0");
        if("cas_paybill".equals(billFormId)){
            // getBillType returns null when no types are registered, so the filter is skipped
            // instead of building an empty "in" list.
            List<Long>  billTypes  =getBillType();
            if(billTypes!=null && billTypes.size()>0){
                qFilter.and(new QFilter("billtype","in",billTypes));
            }
        } else if("cas_paybill_synonym".equals(billFormId)){
            qFilter.and(new QFilter("billtype","=", BillTypeConstants.PAYBILL_SYN));
        }
        else if("cas_paybill_cash".equals(billFormId)){
            qFilter.and(new QFilter("billtype","=", BillTypeConstants.PAYBILL_CASH));
        } else if("cas_paybill_spanmainpart".equals(billFormId)){
            qFilter.and(new QFilter("billtype","in",Arrays.asList(BillTypeConstants.PAYBILL_SPAN,BillTypeConstants.PAYBILL_SYN)));
        }
        // The app id is applied after the form filter. For "cas" it further excludes the span
        // type, while for "fca" the form-based filter is discarded and a fresh FCA filter is
        // returned. For example, form "cas_paybill_cash" with app "fca" yields span or synonym FCA
        // rows, not cash rows.
        if(Objects.equals(appId,"cas")){
            qFilter.and(new QFilter("billtype","!=",BillTypeConstants.PAYBILL_SPAN));
        }else if(Objects.equals(appId,"fca")){
            QFilter filter = new QFilter("billtype","in",Arrays.asList(BillTypeConstants.PAYBILL_SPAN,BillTypeConstants.PAYBILL_SYN));
            filter.and(new QFilter("sourcetype","=", "FCA"));
            return filter;
        }
        return qFilter;
    }

    public static void closeCallBack(String actionId,IFormView view, Object returnData){
        // A list-operation dialog only needs the list reloaded; a null view is tolerated in every
        // branch.
        if("listoperation".equals(actionId)){
            if(view !=null){
                view.invokeOperation("refresh");
            }
        }
        // Runs for every action id and acts only on the change-request key, so it sits outside the
        // else-if chain below.
        changeChg(actionId,view,returnData);

        if("beforesubmit".equals(actionId)){
            // Submission proceeds only when the confirm dialog returned exactly "ok"; any other
            // value or null cancels silently.
            String confirm = (String) returnData;
            if(confirm != null && confirm.equals("ok")){
                if(view != null){
                    view.invokeOperation("submit");
                }
            }
        }
        else if(StringUtils.equals(actionId,KEY_CALLBACK_CHARGEBACK)){
            // String.valueOf turns a missing entry into the text "null" rather than a null
            // variable, so the operate key is never null here.
            Map<String,Object> data = (Map<String, Object>) returnData;
            if(null !=data){
                OperateOption option= OperateOption.create();
                option.setVariableValue("billIdList",
                        String.valueOf(data.get("billid")));
                option.setVariableValue("reason",
                        String.valueOf(data.get("reason")));
                option.setVariableValue("entityname",
                        "cas_paybill");

                String operateKey = String.valueOf(data.get("operateKey"));
                // The same dialog serves two write-backs: "payschback" selects the schedule
                // write-back, and anything else selects the chargeback write-back.
                if(operateKey!=null && operateKey.equals("payschback")){
                    if(view != null){
                        view.invokeOperation("payschbackwrite",option);
                    }

                }else{
                    if(view != null){
                        view.invokeOperation("chargebackwrite",option);
                    }

                }
            }
        }
        else if (StringUtils.equals(actionId, KEY_DIFFPAY_CALLBACK)) {// 付款确认
            Map<String, Object> data = (Map<String, Object>) returnData;
            if (data != null) {
                OperateOption option = OperateOption.create();
                // Null values are skipped because toString would fail on them; the flag below is
                // set last, so it overrides any returned "payConfirm" entry.
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    if(entry.getValue() != null) {
                        option.setVariableValue(entry.getKey(), entry.getValue().toString());
                    }
                }
                option.setVariableValue("payConfirm", "1");
                if (view != null) {
                    view.invokeOperation("pay", option);
                }
            }
        }
        else if (StringUtils.equals(actionId, KEY_CLOSECALLBACK_CHARGEBACK)) {// 选择草稿
            if (returnData != null) {
                OperateOption option = OperateOption.create();
                // The whole returned object is serialized, so the receiving operation must parse
                // the "draftids" variable as JSON.
                option.setVariableValue("draftids", JSON.toJSONString(returnData));
                if (view != null) {
                    view.invokeOperation("pay", option);
                }
            }
        }
    }

    /**
     * Group "A" opens a receiver-change form for the user to fill in. Groups "B" and "C" save a
     * change bill directly and differ only in whose id becomes the alteration user. Any other
     * group does nothing.
     */
    private static void changeChg(String actionId,IFormView view,Object returnData){
        if(KEY_CHANGECHG_CALLBACK.equals(actionId)){
            Map<String,Object> data = (Map<String, Object>) returnData;
            if(null !=data){
                String btnGroup = (String) data.get("btnGroup");
                String changeCause = (String) data.get("changeCause");

                switch (btnGroup){
                    case "A":
                        payInfoChg("cas_paybill","recAction","cas_paychgbill_recchg",changeCause,view);
                        break;
                    case "B":
                        saveChangeChg(btnGroup,data,view);
                        break;
                    case "C":
                        saveChangeChg(btnGroup,data,view);
                        break;
                }
            }
        }
    }

    /**
     * Only the first selected list row is used, and the source id stays 0 when nothing is
     * selected, so the opened form must accept a zero source id. The change form opens in a new
     * main tab in add-new status.
     */
    public static void payInfoChg(String sourceType,String sourceAction,String openView,String changeCause,IFormView view){
        BillShowParameter showParameter = new BillShowParameter();

        BillList billList=(BillList)view.getControl("billlistap");
        ListSelectedRowCollection selectedRows=billList.getSelectedRows();

        Long sourceId= 0L;
        if(selectedRows!=null && selectedRows.size()>0){
            sourceId =(Long)selectedRows.get(0).getPrimaryKeyValue();
        }
        showParameter.setCustomParam("sourceId",sourceId);
        showParameter.setCustomParam("sourceType",sourceType);
        showParameter.setCustomParam("sourceAction",sourceAction);
        showParameter.setCustomParam("changeCause",changeCause);

        showParameter.setFormId(openView);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.ADDNEW);

        view.showForm(showParameter);
    }

    /**
     * Copies the selected pay bill's payee and bank data into a new change bill with one entry
     * row, saves it, and sends a notice built from the saved id.
     */
    private static void saveChangeChg(String btnGroup,Map<String,Object> data,IFormView view){
        Object userField =  data.get("userField");
        String changeCause =(String) data.get("changeCause");

        Object billNo =  data.get("billNo");
        Object billName =  data.get("billName");
        Object creator =  data.get("creator");

        BillList billList=(BillList)view.getControl("billlistap");
        ListSelectedRowCollection selectedRows=billList.getSelectedRows();

        Long sourceId=0L;
        if(selectedRows!=null && selectedRows.size()>0) {
            sourceId = (Long)selectedRows.get(0).getPrimaryKeyValue();
        }
        DynamicObject payBill;

        // With no selection, an empty new pay bill stands in, so the change bill is saved with
        // blank source fields and a source id of 0.
        if(sourceId != 0L){
            payBill = BusinessDataServiceHelper.loadSingle(sourceId,"cas_paybill","billno,actpayamt," +
                    "payeename,payee,recaccbankname,payeebanknum,payeebank,payeebankname,usage,payeebanknum,payeetype," +
                    "org.id,currency.id,recprovince,reccity,recbanknumber");
        }else {
            payBill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        }
        DynamicObject payChgBillObj = BusinessDataServiceHelper.newDynamicObject("cas_paychgbill");
        payChgBillObj.set("billstatus","A");
        payChgBillObj.set("sourcebillno", payBill.get("billno"));
        payChgBillObj.set("chgtype","recchg");
        payChgBillObj.set("sourcetype","cas_paybill");
        payChgBillObj.set("sourcebilltype","cas_paybill");
        payChgBillObj.set("sourcebillid",sourceId);
        // The org is stored as the referenced object, but the currency is stored only as its id.
        payChgBillObj.set("org",payBill.getDynamicObject("org") ==null ? null : payBill.getDynamicObject("org"));
        payChgBillObj.set("sourcecurrency",payBill.getDynamicObject("currency") ==null ? null :  payBill.getDynamicObject("currency").getLong("id"));

        DynamicObjectCollection entryObjCol = payChgBillObj.getDynamicObjectCollection("entrys");
        DynamicObject entryObj = entryObjCol.addNew();
        entryObj.set("actpayamt",payBill.get("actpayamt"));

        entryObj.set("recer", payBill.get("payeename"));
        // Fields are copied under different names (payeename to recer, recaccbankname to
        // recername, payeebanknum to recacctbank), so a change to either entity's field set must
        // update this mapping.
        entryObj.set("recername", payBill.get("recaccbankname"));
        entryObj.set("recacctbank", payBill.get("payeebanknum"));

        entryObj.set("recerbank",payBill.get("payeebank"));
        entryObj.set("payeebankname",payBill.get("payeebankname"));
        entryObj.set("usage", payBill.get("usage"));
        entryObj.set("payeetype",payBill.get("payeetype"));
        entryObj.set("recerid", payBill.get("payee"));

        entryObj.set("recprovince", payBill.get("recprovince"));
        entryObj.set("reccity", payBill.get("reccity"));
        entryObj.set("recbanknumber", payBill.get("recbanknumber"));
        entryObj.set("Seq",0);
        payChgBillObj.set("entrys",entryObjCol);
        // The applicant is always the current user; the change cause becomes the remark.
        payChgBillObj.set("applyuser", Long.valueOf(RequestContext.get().getUserId()));
        payChgBillObj.set("remark",changeCause);
        // Group "B" records the creator from the dialog, and every other group, which is "C" here,
        // records the chosen user field.
        Object alterationUser="B".equals(btnGroup) ?  creator : userField;
        payChgBillObj.set("alterationuser", alterationUser);
        payChgBillObj.set("billname", billName);
        payChgBillObj.set("billscode", billNo);
        payChgBillObj.set("chgdate",DateUtils.getCurrentDate());

        OperationResult operationResult = SaveServiceHelper.saveOperate("save" , "cas_paychgbill",
                new DynamicObject[]{payChgBillObj},OperateOption.create());

        // A failed save shows nothing and sends no notice. On success, the first saved key
        // identifies the change bill in the message.
        if(operationResult.isSuccess()){
            Map<String,Object> payChgMap =  new HashMap<>();
            payChgMap.put("id",operationResult.getSuccessPkIds().get(0));
            payChgMap.put("btnGroup",btnGroup);
            payChgMap.put("changeCause",changeCause);
            payChgMap.put("alterationUser",alterationUser);
            payChgMap.put("billName",billName);
            payChgMap.put("billNo",billNo);

            // 发送通知消息
            Long messageId = PayInfoChgHelper.sendNoticeMessage(payChgMap);
            // The success toast appears for 4000 ms only when the notice helper returned a message
            // id.
            if(null != messageId){
                view.showSuccessNotification(
                        ResManager.loadKDString(
                                "通知成功，可在支付信息变更列表查看变更进度",
                                "PaymentBillList_27",
                                "fi-cas-formplugin",
                                new Object[0]),
                        4000);
            }
        }
    }

    /**
     * Opens the settle-record list in a new tab, filtered to the given ids, and sets checkKey to
     * true for the opened list.
     */
    public static void viewSettle(Set<Long> settleRecordIds, IFormView view){
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ap_settlerecord");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ListFilterParameter param = new ListFilterParameter();
        param.setFilter(new QFilter("id", "in",settleRecordIds));
        parameter.setListFilterParameter(param);
        parameter.setCustomParam("checkKey", true);
        view.showForm(parameter);
    }

    /**
     * Opens the draft list in lookup mode in a new tab, with the id filter added to the list's
     * existing filter collection.
     */
    public static void viewDrafBill(Set<Long> idSet, IFormView view){
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("cdm_payandrecdraft_f7");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setLookUp(true);
        QFilter qFilter= new QFilter("id","in",idSet);
        parameter.getListFilterParameter().getQFilters().add(qFilter);
        view.showForm(parameter);

    }

    /**
     * Prefills the modal from the pay bill by matching property names. Only properties present in
     * both entities are copied, and reference values are reduced to their primary keys, so the
     * dialog receives plain values. For example, a currency object becomes its id.
     */
    public static void showDiffPayForm(CloseCallBack closeCallBack,IFormView view,DynamicObject payBill){
        FormShowParameter para = new FormShowParameter();
        para.setFormId("cas_paybill_diffpay");
        para.setCloseCallBack(closeCallBack);
        para.getOpenStyle().setShowType(ShowType.Modal);

        DataEntityPropertyCollection payBillProps = payBill.getDataEntityType().getProperties();

        Set<String> payBillPropNames = new HashSet<>();
        payBillProps.forEach(payBillProp -> {
            payBillPropNames.add(payBillProp.getName());
        });

        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType("cas_paybill_diffpay").getProperties();

        Map<String, Object> customParams = new HashMap<>(properties.size());
        for(IDataEntityProperty property : properties){
            String propName = property.getName();
            if(payBillPropNames.contains(propName)){
                Object value = payBill.get(propName);
                if(value instanceof DynamicObject){
                    customParams.put(propName, ((DynamicObject) value).getPkValue());
                }else{
                    customParams.put(propName, value);
                }
            }
        }
        para.setCustomParams(customParams);
        // Set after the bulk copy, so these keys hold the amounts, match flag, source type and id
        // under the names the dialog reads, whatever the copy produced.
        para.setCustomParam("payamount",payBill.getBigDecimal("actpayamt"));
        para.setCustomParam("payamt",payBill.getBigDecimal("dpamt"));
        para.setCustomParam("matchFlag",payBill.getString("matchflag"));
        para.setCustomParam("sourcebilltype",payBill.getString("sourcebilltype"));
        para.setCustomParam("payBillId",payBill.getString("id"));
        view.showForm(para);
    }

    /**
     * Opens the pay-date dialog with no prefilled data; its result comes back through the given
     * close callback.
     */
    public static void showDiffPayDateForm(CloseCallBack closeCallBack,IFormView view){
        FormShowParameter para = new FormShowParameter();
        para.setFormId("cas_paybill_paydate");
        para.setCloseCallBack(closeCallBack);
        para.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(para);
    }

    /**
     * Uses the same name-matching copy as showDiffPayForm, but against the exchange-rate dialog's
     * properties and without the extra parameters.
     */
    public static void showDiffPayRateForm(CloseCallBack closeCallBack,IFormView view,DynamicObject payBill){
        FormShowParameter para = new FormShowParameter();
        para.setFormId("cas_paybill_exchangerate");
        para.setCloseCallBack(closeCallBack);
        para.getOpenStyle().setShowType(ShowType.Modal);

        DataEntityPropertyCollection payBillProps = payBill.getDataEntityType().getProperties();

        Set<String> payBillPropNames = new HashSet<>();
        payBillProps.forEach(payBillProp -> {
            payBillPropNames.add(payBillProp.getName());
        });

        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType("cas_paybill_exchangerate").getProperties();

        Map<String, Object> customParams = new HashMap<>(properties.size());
        for(IDataEntityProperty property : properties){
            String propName = property.getName();
            if(payBillPropNames.contains(propName)){
                Object value = payBill.get(propName);
                if(value instanceof DynamicObject){
                    customParams.put(propName, ((DynamicObject) value).getPkValue());
                }else{
                    customParams.put(propName, value);
                }
            }
        }
        para.setCustomParams(customParams);

        view.showForm(para);
    }

    /**
     * 选择草稿
     */
    public static void showSelectDraftForm(CloseCallBack closeCallBack,IFormView view,Object pkValue) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setAppId("cas");
        showParameter.setFormId("cas_payment_selectdraft");
        showParameter.setCustomParam("payBillId",pkValue);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }

    /**
     * Returns every pay bill type except the synonym and cash types, or null when the query finds
     * none. The result may be an empty list when only excluded types exist.
     */
    private static List<Long> getBillType(){
        Long[] billTypeIds = BillTypeQueryHelper.queryAllBillTypeID("cas_paybill");
        if(billTypeIds == null || billTypeIds.length == 0){
            return null;
        }
        List<Long> ids = new ArrayList<>(billTypeIds.length);
        for (Long billTypeId : billTypeIds) {
            if(BillTypeConstants.PAYBILL_SYN.equals(billTypeId)){
                continue;
            }
            if(BillTypeConstants.PAYBILL_CASH.equals(billTypeId)){
                continue;
            }
            ids.add(billTypeId);
        }
        return ids;
    }


    /**
     * Keeps only non-empty all-digit entries, sorts them numerically and joins them with commas.
     * For example, {"12","3","x"} gives "3,12", and a null or empty set gives "". A digit string
     * too large for a long makes Long.valueOf throw NumberFormatException.
     */
    public static String setParamToString(Set<String> params){
        if(params != null && params.size() > 0){
            List<Long> paramList = new ArrayList<>(params.size());
            for (String param : params) {
                if(CasHelper.isNotEmpty(param)&&isNumeric(param)){
                    paramList.add(Long.valueOf(param));
                }
            }
            Collections.sort(paramList);
            return StringUtils.join(paramList.toArray(new Long[0]),",");
        }
        return "";
    }

    public static boolean isNumeric(String str) {
        // The pattern accepts only ASCII digits, with no sign or decimal point, and is compiled
        // again on every call.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }
}
