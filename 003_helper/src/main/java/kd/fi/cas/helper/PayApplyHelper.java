/*
 * Gathers the bank transaction details and electronic receipts tied to cash bills, opens a
 * multi-tag page for them, and checks payment applications for frozen supplier payees.
 * getBotpRtansDetails finds a bill's linked detail ids by unioning its upstream sources across
 * four detail entities. Bills with no such link fall back to matching their bank check flags,
 * split on commas by getbankcheckflagList, against bei_transdetail_cas. payApplyReceipt combines
 * both routes: receipt numbers of linked details and the flags of unlinked bills become custom
 * parameters of the page it shows.
 */
package kd.fi.cas.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang.StringUtils;

public class PayApplyHelper
{
    private static Log logger=LogFactory.getLog(PayApplyHelper.class);

    /**
     *
     * @param payBills 付款单
     * @param isAllSet 收款详情id
     */
    public static void  payApplyReceipt(DynamicObject[] payBills, Set<Long> isAllSet, OperationResult operationResult, IFormView view, Object[] payBillIds) {
        // The page opens when the operation succeeded or when detail ids were passed in; && binds
        // tighter than ||, so either condition alone is enough. Keys in payBillIds must be Long,
        // because the helpers below cast them.
        if (!EmptyUtil.isEmpty(operationResult) && operationResult.isSuccess()||(CasHelper.isNotEmpty(isAllSet) && isAllSet.size()>0)) {
            List<String> receiptNos=getReceiptNoByDetails(payBillIds,"cas_paybill");
           String  bankcheckflagNoDetail=getBankCheckFlagNoDetail(payBillIds,"cas_paybill");
            FormShowParameter para = new FormShowParameter();
            para.setFormId("cas_multitag");
            String appId = view.getFormShowParameter().getAppId();
            // Permission is checked against cbei when the calling view belongs to the cas app, and
            // against bei for any other app, including a null app id.
            if (appId != null && "cas".equals(appId)) {
                appId = "cbei";
            } else {
                appId = "bei";
            }
            para.getCustomParams().put("checkRightAppId", appId);
            if (!EmptyUtil.isEmpty(operationResult) && operationResult.isSuccess()) {
                List<String> list = new ArrayList<>(10);
                // Flags are read from the in-memory bills, not reloaded; a tag such as "F1,F2"
                // contributes two entries.
                for (DynamicObject payBill : payBills) {
                    String bankcheckflag = payBill.getString("bankcheckflag_tag");
                    if (CasHelper.isNotEmpty(bankcheckflag)) {
                        if (bankcheckflag.contains(",")) {
                            String[] split = bankcheckflag.split(",");
                            Collections.addAll(list, split);
                        } else {
                            list.add(bankcheckflag);
                        }
                    }
                }
                logger.info("对账标识码:" + list);
                // If no bill has any flag, a business exception aborts the call before the page is
                // shown.
                if (list.size() <= 0) {
                    throw new KDBizException(new ErrorCode("cas.COMMON","%s"),
                            new Object[]{ResManager.loadKDString("下游付款单未关联电子回单。", "PayApplyBillReceiptOp_0", "fi-cas-opplugin", new Object[0])});
                }
                logger.info("根据对账标识码获取电子回单");
                // Only the existence of matching receipts matters here: their ids and flags are
                // just logged, and the parameters set below come from the earlier helper calls.
                DynamicObjectCollection query = QueryServiceHelper.query("bei_elecreceipt",  "id,bankcheckflag,matchdetailentry,matchdetailentry.e_transdetailid,matchdetailentry.e_bankcheckflag", new QFilter[]{new QFilter("bankcheckflag", "in", list.toArray())});
                DynamicObject[] receipts = query.toArray(new DynamicObject[0]);
                if (receipts.length > 0) {
                    List<Object> receiptIdList = Arrays.stream(receipts)
                            .map(DataEntityBase::getPkValue).collect(Collectors.toList());

                    logger.info("电子回单ID信息:" + receiptIdList);
                    StringBuilder sb = new StringBuilder();
                    for (DynamicObject receipt : receipts) {
                        sb.append(receipt.getString("bankcheckflag"));
                        sb.append(',');
                    }
                    String temp = sb.toString();
                    logger.info(String.format("电子回单中对应的对账标识码信息:%s", temp));
                    para.setCustomParam("receiptID", bankcheckflagNoDetail);
                    para.setCustomParam("receiptNo", JSON.toJSONString(receiptNos));
                }
            }
            // detailIds is passed as a JSON array of the given ids; an empty set adds no
            // parameter.
            if (isAllSet.size() > 0) {
                para.setCustomParam("detailIds", JSON.toJSONString(isAllSet));
            }
            para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(para);
        }
    }
    /**
     * Returns every detail id tied to the given bills. It first takes each bill's BOTP-linked
     * source ids, then, for bills with none, adds details in bei_transdetail_cas whose
     * bankcheckflag matches that bill's flags. Each key must be a Long.
     */
    public static Set<Long> showBotpRtansDetails(Object[] primaryKeyValues, String entityId) {

        Set<Long> idsSetAll=new HashSet<>(10);
        List<Long> billIdsBankCheck=new ArrayList<>(10);
        for (Object primaryKeyValue : primaryKeyValues) {
            Long pkId = (Long) primaryKeyValue;
           Set<Long> idsSet=getBotpRtansDetails(pkId,entityId);
           if (idsSet.size()>0){
               idsSetAll.addAll(idsSet);
           }
           if (idsSet.size()==0){
               billIdsBankCheck.add((Long) primaryKeyValue);
           }
        }
        // Only unlinked bills are reloaded, and which flag fields are read depends on the entity;
        // for an entity id outside the three handled ones, only the linked ids are returned.
        QFilter idQf=new QFilter("id","in",billIdsBankCheck);
        if ("cas_paybill".equals(entityId)){
            DynamicObject[] bizBills = BusinessDataServiceHelper.load(entityId,  "id,bankcheckflag_tag", new QFilter[]{ idQf });
           Set<Long> detailIds= getDetailIds(entityId, bizBills);
           if (detailIds!= null && detailIds.size()>0){
               idsSetAll.addAll(detailIds);
           }
        }else if ("cas_agentpaybill".equals(entityId)){
            DynamicObject[] bizBills = BusinessDataServiceHelper.load(entityId,  "id,entry,entry.e_bankcheckflag", new QFilter[]{ idQf });
           Set<Long> detailIds= getDetailIds(entityId, bizBills);
            if (detailIds!= null && detailIds.size()>0){
                idsSetAll.addAll(detailIds);
            }
        }else if ("cas_exchangebill".equals(entityId)){
            // An exchange bill carries separate flags for its buy, sell and fee legs; all three
            // are pooled into one lookup list.
            DynamicObject[] bizBills = BusinessDataServiceHelper.load(entityId,  "id,buybankcheckflag,sellingbankcheckflag,feebankcheckflag", new QFilter[]{ idQf });
            List<String> list=new ArrayList<>();
            for (DynamicObject bizBill : bizBills) {
             String buybankcheckflag= bizBill.getString("buybankcheckflag");
             String sellingbankcheckflag=bizBill.getString("sellingbankcheckflag");
             String feebankcheckflag=bizBill.getString("feebankcheckflag");
                list= getbankcheckflagList(list, buybankcheckflag);
                list= getbankcheckflagList(list, sellingbankcheckflag);
                list= getbankcheckflagList(list, feebankcheckflag);
            }
            if (list.size()>0){
                QFilter bankcheckflagQf=new QFilter("bankcheckflag","in",list);
                DynamicObject[] ids = BusinessDataServiceHelper.load("bei_transdetail_cas", "id", new QFilter[]{ bankcheckflagQf });
                Set<Long> collect = Arrays.stream(ids).map(o -> (Long) o.getPkValue()).collect(Collectors.toSet());
                if (CasHelper.isNotEmpty(collect)&&collect.size()>0 ){
                    idsSetAll.addAll(collect);
                }

            }

        }
        return idsSetAll;
    }

    /**
     * Returns null rather than an empty set when there are no bills or no flags, which is why both
     * callers test for null before merging.
     */
    private static Set<Long> getDetailIds(String entityId, DynamicObject[] bizBills) {
        Set<Long> str = null;
        if (bizBills != null && bizBills.length >= 1) {
            List<String> list=new ArrayList<>(bizBills.length);
            for (DynamicObject bizBill : bizBills) {
                String bankcheckflag = "";
                // Payment bills keep the flag in the header tag field; agent payment bills keep
                // one per entry row, and empty row flags are skipped.
                if ("cas_paybill".equals(entityId)) {
                    bankcheckflag = bizBill.getString("bankcheckflag_tag");
                    list= getbankcheckflagList(list, bankcheckflag);
                } else {
                    DynamicObjectCollection entrys = bizBill.getDynamicObjectCollection("entry");
                    for (DynamicObject row : entrys) {
                        String e_bankcheckflag = row.getString("e_bankcheckflag");
                        if (CasHelper.isNotEmpty(e_bankcheckflag)) {
                            list= getbankcheckflagList(list, e_bankcheckflag);
                        }
                    }
                }

            }
            if (list.size()>0){
                QFilter bankcheckflagQf=new QFilter("bankcheckflag","in",list);
                DynamicObject[] ids = BusinessDataServiceHelper.load("bei_transdetail_cas", "id", new QFilter[]{ bankcheckflagQf });
                Set<Long> collect = Arrays.stream(ids).map(o -> (Long) o.getPkValue()).collect(Collectors.toSet());
               return collect;
            }

        }
        return str;
    }

    /**
     * 获取未关联交易明细的单据的对账标识码，逗号分隔
     */
    public static  String getBankCheckFlagNoDetail(Object[] primaryKeyValues, String entityId) {
        // Example: two bills with no linked details and tags X and Y,Z give X,Y,Z, while a bill
        // with linked details contributes nothing. If nothing matches, the result is an empty
        // string.
        List<String> bankCheckFlags=new ArrayList<>(10);
        if (CasHelper.isNotEmpty(primaryKeyValues)&&primaryKeyValues.length>0){
            DynamicObject[] entityDyObjs=   BusinessDataServiceHelper.load(entityId, "id,bankcheckflag,bankcheckflag_tag",
                    new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
            for (DynamicObject dyObj : entityDyObjs) {
                Long pkId=dyObj.getLong("id");
                Set<Long> idsSet=getBotpRtansDetails(pkId,entityId);
                if (idsSet.size()==0){
                    bankCheckFlags.add(dyObj.getString("bankcheckflag_tag"));
                }
            }

        }
        String bankCheckFlag= StringUtils.join(bankCheckFlags, ",");
        return bankCheckFlag;
    }

    /**
     * 根据单据关联的交易明细获取回单号
     */
    public static  List<String> getReceiptNoByDetails(Object[] primaryKeyValues, String entityId){
        // Linked ids may come from any of the four upstream entities, but only ids found in
        // bei_transdetail yield a receipt number; duplicate numbers are kept. Null or empty keys
        // give an empty list.
        List<String> receiptNos=new ArrayList<>(10);
        if (CasHelper.isNotEmpty(primaryKeyValues)&&primaryKeyValues.length>0){
            Set<Long> detailIds=new HashSet<>(10);
            for (Object primaryKeyValue : primaryKeyValues) {
            Long pkId = (Long) primaryKeyValue;
               Set<Long> idsSet=getBotpRtansDetails(pkId,entityId);
               if (idsSet.size()>0){
                   detailIds.addAll(idsSet);
               }
            }
            DynamicObject[] details = BusinessDataServiceHelper.load("bei_transdetail", "id,company,accountbank,currency,receiptno",
                    new QFilter[]{new QFilter("id", "in", detailIds)});
             receiptNos=Stream.of(details)
                    .map(detail -> detail.getString("receiptno"))
                    .collect(Collectors.toList());
        }
        return receiptNos;
    }

    /**
     * Uses CasBotpHelper to look up the source bills of the given bill in each of four detail
     * entities and unions them. The result is a new set that is never null, so callers can test
     * its size directly.
     */
    public static Set<Long> getBotpRtansDetails(Long pkId, String entityId) {
        Set<Long> oldRecsrcBill=CasBotpHelper.getSrcBillByDestBill(pkId,entityId,"bei_intelrec");
        Set<Long> oldPaysrcBill=CasBotpHelper.getSrcBillByDestBill(pkId,entityId,"bei_intelpay");
        Set<Long> newsrcBill=CasBotpHelper.getSrcBillByDestBill(pkId,entityId,"bei_transdetail");
        Set<Long> handsrcBill=CasBotpHelper.getSrcBillByDestBill(pkId,entityId,"bei_transdetail_cas");
        Set<Long> idsSet = mergerSet(oldPaysrcBill, oldRecsrcBill, newsrcBill);
        if (CasHelper.isNotEmpty(handsrcBill)){
            idsSet.addAll(handsrcBill);
        }
        return  idsSet;
    }

    /**
     * Unions up to three sets, skipping empty or null ones, into a new HashSet without modifying
     * the inputs.
     */
    public static Set<Long> mergerSet(final Set<Long> srcBillByDestBill, final Set<Long> paysrcBillByDestBill, final Set<Long> recsrcBillByDestBill) {
        HashSet<Long> set = new HashSet<>();
        if (CasHelper.isNotEmpty(srcBillByDestBill)){
            set.addAll(srcBillByDestBill);
        }
        if (CasHelper.isNotEmpty(paysrcBillByDestBill)){
            set.addAll(paysrcBillByDestBill);
        }
        if (CasHelper.isNotEmpty(recsrcBillByDestBill)){
            set.addAll(recsrcBillByDestBill);
        }
        return set;
    }

    /**
     * Appends to the given list in place and returns that same list. Example: "A,B," adds A and B
     * because String.split drops trailing empty strings, while "A,,B" also adds an empty string
     * between them; null or empty input adds nothing.
     */
    private static List<String> getbankcheckflagList(List<String> list,String bankcheckflag) {
        if (CasHelper.isNotEmpty(bankcheckflag)) {
            if (bankcheckflag.contains(",")) {
                String[] split = bankcheckflag.split(",");
                Collections.addAll(list, split);
            } else {
                list.add(bankcheckflag);
            }
        }
        return list;
    }

    /**
     * Returns true when any supplier payee on the given payment applications is on pay hold. Only
     * entry rows typed as supplier whose payee has a non-zero id count, and the map groups those
     * supplier ids per application id. Applications without such rows are left out of the map, and
     * two entities with the same id make toMap throw IllegalStateException.
     */
    public static boolean checkPayeeTypeFreeze(List<DynamicObject> dataEntities) {
        Map<Long, Set<Long>> collectMap = dataEntities.stream()
                .filter(info -> info.getDynamicObjectCollection("cas_payapplyentry").stream().anyMatch(o -> AsstActTypeEnum.SUPPLIER.getValue().equals(o.getString("e_payeetype"))
                        && o.get("e_payee") != null&& o.getDynamicObject("e_payee").getLong("id")!=0L))
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getDynamicObjectCollection("cas_payapplyentry").stream()
                        .filter(o -> AsstActTypeEnum.SUPPLIER.getValue().equals(o.getString("e_payeetype"))
                                && o.get("e_payee") != null&& o.getDynamicObject("e_payee").getLong("id")!=0L)
                        .map(o -> o.getDynamicObject("e_payee").getLong("id"))
                        .collect(Collectors.toSet())
                ));
        // With no supplier payee at all nothing can be frozen, so the database is not queried.
        if (collectMap.size() < 1) {
            return false;
        }
        // All supplier ids are flattened into one query, and a single bd_supplier row with payhold
        // equal to 1 is enough to return true.
        QFilter tQFilter = new QFilter("id", "in", collectMap.values().stream().flatMap(o -> o.stream()).collect(Collectors.toSet()));
        tQFilter.and("payhold", "=", "1");
        DynamicObjectCollection queryResult = QueryServiceHelper.query("bd_supplier", "id", tQFilter.toArray());
        if (queryResult != null && queryResult.size() >= 1) {
            return true;
        }
        return false;
    }
}
