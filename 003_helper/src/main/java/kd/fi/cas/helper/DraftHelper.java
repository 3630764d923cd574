/*
 * Static checks and message builders for bills whose settlement type is a negotiable instrument,
 * used by payment and receipt bill logic. Several methods read the settlementtype code from a
 * settlement-type object and compare it with SettleMentTypeEnum values. getKey turns that code
 * into a CDM parameter key (isdraft, ischeck or ispromissorynote), which isParameterDraftOn and
 * the warning builders look up per organisation, either through SystemParameterHelper or in a
 * prefetched map. A bill's draftbill entry is examined through each row's fbasedataid reference
 * and its rptype, which tells pay-side drafts from receive-side ones, and getRelatedBillNoSet
 * queries other payment bills that share the same drafts.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.util.EmptyUtil;

public class DraftHelper {


    /**
     * Description: 单据的结算方式类别是否为票据类（汇票、本票、支票）
     *
     * @param recbillId
     * @param entityName
     * @return
     */
    public static boolean isDraftBill(Long recbillId, String entityName) {
        // The two filters are ANDed, so this is true only when a record with this id exists in
        // entityName and its settlement type's category is one of the four instrument values;
        // nothing is loaded, only existence is tested.
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("id", QCP.equals, recbillId));
        qFilters.add(new QFilter("settletype.settlementtype", QCP.in, new String[] { SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue(),
             SettleMentTypeEnum.PROMISSORY.getValue(), SettleMentTypeEnum.CHECK.getValue() }));
        return QueryServiceHelper.exists(entityName, qFilters.toArray(new QFilter[0]));
    }

    /**
     * Description: 是否是商业承兑汇票和银行承兑汇票
     *
     * @param settletype
     * @return
     */
    public static boolean isSettlePromise(Object settletype) {
        // An argument that is empty per CasHelper.isEmpty returns false without a cast; otherwise
        // it must be a DynamicObject with a settlementtype string. Only the BUSINESS and BANK
        // categories count here, while isSettle also accepts PROMISSORY and CHECK.
        if (!CasHelper.isEmpty(settletype)) {
            DynamicObject settle = (DynamicObject) settletype;
            String type = (String) settle.get("settlementtype");
            if (SettleMentTypeEnum.BUSINESS.getValue().equals(type)
                || SettleMentTypeEnum.BANK.getValue().equals(type)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Description: 结算方式类别是否为票据类（汇票、本票、支票）
     *
     * @param settletype
     * @return
     */
    public static boolean isSettle(Object settletype) {
        // Same shape as isSettlePromise but accepts all four instrument categories, matching the
        // in-list in isDraftBill, so the two lists have to change together.
        if (!CasHelper.isEmpty(settletype)) {
            DynamicObject settle = (DynamicObject) settletype;
            String type = (String) settle.get("settlementtype");
            if (SettleMentTypeEnum.BUSINESS.getValue().equals(type)
                || SettleMentTypeEnum.BANK.getValue().equals(type)
                || SettleMentTypeEnum.PROMISSORY.getValue().equals(type)
                || SettleMentTypeEnum.CHECK.getValue().equals(type)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Description: 参数是否开启
     *
     * @param primaryKeyValue
     * @param entityPaymentbill
     * @return
     */
    public static boolean isParameterDraftOn(Long primaryKeyValue, String entityPaymentbill) {
        // Loads the whole bill by primary key, then reads the CDM parameter of the bill's
        // organisation named by getKey for the bill's settlement type; the org reference must be
        // set because its pk is unboxed to long.
        DynamicObject payBill = BusinessDataServiceHelper.loadSingle(primaryKeyValue, entityPaymentbill);
        long orgId = (long) payBill.getDynamicObject("org").getPkValue();
        boolean isOpen = SystemParameterHelper.getCdmParameterBoolean(orgId, getKey(payBill.get("settletype")));
        if (!isOpen) {
            return false;
        }
        return true;

    }

    /**
     * Description: 票据参数开启时获取不支持确认的提示信息
     *
     * @param primaryKeyValue
     * @param key
     * @param entity
     * @return
     */
    public static String getWarnMesg(Long primaryKeyValue, String key, String entity) {
        // An empty key means no parameter applies, so no warning is built and the bill is not
        // loaded.
        if (CasHelper.isEmpty(key)) {
            return "";
        }
        DynamicObject payBill = BusinessDataServiceHelper.loadSingle(primaryKeyValue, entity);
        long orgId = (long) payBill.getDynamicObject("org").getPkValue();
        // tip is the payment label only when entity is cas_paybill and the receipt label for any
        // other entity name; it fills both the second and third placeholders of the final message.
        String tip = "cas_paybill".equals(entity) ? ResManager.loadKDString("付款", "DraftHelper_0","fi-cas-common", new Object[0]) : ResManager.loadKDString("收款","DraftHelper_1", "fi-cas-common", new Object[0]);
        List<String> typeList = new ArrayList<>();
        // When the organisation's parameter named by key is off there is no warning; the
        // exemptions and the message below apply only when it is on.
        boolean isOpen = SystemParameterHelper.getCdmParameterBoolean(orgId, key);
        if (!isOpen) {
            return "";
        }
        //付款单所有的商业汇票和银行承兑汇票里面的源单如果是付款单，则可以进行确认和反确认
        if ("cas_paybill".equals(entity) && DraftHelper.isAllPayDrafBill(payBill.getDynamicObjectCollection("draftbill"))) {
            return "";
        }
        //收款单有商业汇票和银行承兑汇票则可以进行确认和反确认
        if ("cas_recbill".equals(entity)) {
            DynamicObjectCollection draftBillCol = payBill.getDynamicObjectCollection("draftbill");
            if (draftBillCol != null && draftBillCol.size() > 0) {
                return "";
            }
        }
        // The message lists every instrument kind whose parameter is on for the organisation, not
        // only the kind named by key, in the order draft, check, promissory note. For example,
        // isdraft and ischeck on with ispromissorynote off gives two labels joined by the
        // localised "or" word.
        boolean isdraft = SystemParameterHelper.getCdmParameterBoolean(orgId, "isdraft");
        boolean ischeck = SystemParameterHelper.getCdmParameterBoolean(orgId, "ischeck");
        boolean ispromissorynote = SystemParameterHelper.getCdmParameterBoolean(orgId, "ispromissorynote");
        if (true == isdraft) {
            typeList.add(ResManager.loadKDString("汇票", "DraftHelper_4","fi-cas-common", new Object[0]));
        }
        if (true == ischeck) {
            typeList.add(ResManager.loadKDString("支票", "DraftHelper_5","fi-cas-common", new Object[0]));
        }
        if (true == ispromissorynote) {
            typeList.add(ResManager.loadKDString("本票", "DraftHelper_6","fi-cas-common", new Object[0]));
        }
        // %1$s takes the joined labels and %2$s and %3$s both take tip; if no kind is switched on,
        // the list joins to an empty string but the message is still returned.
        return String.format(ResManager.loadKDString("结算方式类别为%1$s的%2$s单不支持确认%3$s", "DraftHelper_7", "fi-cas-common", new Object[0]), String.join(ResManager.loadKDString("或", "DraftHelper_8", "fi-cas-common", new Object[0]), typeList), tip, tip);
    }


    /**
     * Description: 票据参数开启时获取收款单不支持确认的提示信息
     *
     * @param systemParamsCdmMap
     * @param key
     * @param orgId
     * @return
     */
    public static String getRecWarnMesg(Map<String, Map<String, Object>> systemParamsCdmMap, String key, String orgId) {
        // Map-based counterpart of getWarnMesg for receipt bills that makes no database call and
        // has no draftbill exemption. systemParamsCdmMap is keyed by organisation id string and
        // then by parameter key, and must hold an entry for orgId with non-null Boolean values for
        // key and, when that is on, for isdraft, ischeck and ispromissorynote, since they are
        // unboxed.
        if (CasHelper.isEmpty(key)) {
            return "";
        }
        String tip = ResManager.loadKDString("收款","DraftHelper_1", "fi-cas-common", new Object[0]);
        List<String> typeList = new ArrayList<>();
        Boolean isOpen = (Boolean) systemParamsCdmMap.get(orgId).get(key);
        if (!isOpen) {
            return "";
        }
        Boolean isdraft = (Boolean) systemParamsCdmMap.get(orgId).get("isdraft");
        Boolean ischeck = (Boolean) systemParamsCdmMap.get(orgId).get("ischeck");
        Boolean ispromissorynote = (Boolean) systemParamsCdmMap.get(orgId).get("ispromissorynote");
        if (true == isdraft) {
            typeList.add(ResManager.loadKDString("汇票", "DraftHelper_4","fi-cas-common", new Object[0]));
        }
        if (true == ischeck) {
            typeList.add(ResManager.loadKDString("支票", "DraftHelper_5","fi-cas-common", new Object[0]));
        }
        if (true == ispromissorynote) {
            typeList.add(ResManager.loadKDString("本票", "DraftHelper_6","fi-cas-common", new Object[0]));
        }
        // Same message and placeholder filling as getWarnMesg, with tip fixed to the receipt
        // label.
        return String.format(ResManager.loadKDString("结算方式类别为%1$s的%2$s单不支持确认%3$s", "DraftHelper_7","fi-cas-common", new Object[0]), String.join(ResManager.loadKDString("或", "DraftHelper_8","fi-cas-common", new Object[0]), typeList), tip, tip);
    }


    /**
     * Description: 票据参数开启时获取收款单不支持退款的提示信息
     *
     * @param systemParamsCdmMap
     * @param key
     * @param orgId
     * @return
     */
    public static String getRecRefundWarnMesg(Map<String, Map<String, Object>> systemParamsCdmMap, String key, String orgId) {
        // Same map lookup and preconditions as getRecWarnMesg, but builds the refund message,
        // whose only placeholder takes the joined instrument labels.
        if (CasHelper.isEmpty(key)) {
            return "";
        }
        List<String> typeList = new ArrayList<>(10);
        Boolean isOpen = (Boolean) systemParamsCdmMap.get(orgId).get(key);
        if (!isOpen) {
            return "";
        }
        Boolean isdraft = (Boolean) systemParamsCdmMap.get(orgId).get("isdraft");
        Boolean ischeck = (Boolean) systemParamsCdmMap.get(orgId).get("ischeck");
        Boolean ispromissorynote = (Boolean) systemParamsCdmMap.get(orgId).get("ispromissorynote");
        if (isdraft) {
            typeList.add(ResManager.loadKDString("汇票", "DraftHelper_4", "fi-cas-common", new Object[0]));
        }
        if (ischeck) {
            typeList.add(ResManager.loadKDString("支票", "DraftHelper_5", "fi-cas-common", new Object[0]));
        }
        if (ispromissorynote) {
            typeList.add(ResManager.loadKDString("本票", "DraftHelper_6", "fi-cas-common", new Object[0]));
        }
        return String.format(ResManager.loadKDString("结算方式类别为%1$s的收款单不支持退款", "DraftHelper_11", "fi-cas-common", new Object[0]), String.join(ResManager.loadKDString("或", "DraftHelper_8", "fi-cas-common", new Object[0]), typeList));
    }


    /**
     * Description: 所有的商业汇票和银行承兑汇票里面的源单如果是付款单
     *
     * @param draftBills
     * @return
     */
    public static boolean isAllPayDrafBill(DynamicObjectCollection draftBills) {
        // A null or empty collection returns false, so no drafts does not count as all pay-side.
        // Otherwise the loop stops at the first draft whose referenced fbasedataid has an rptype
        // other than paybill.
        if (draftBills != null && draftBills.size() > 0) {
            boolean result = true;
            for (DynamicObject draftBill : draftBills) {
                if (!"paybill".equals(((DynamicObject) draftBill.get("fbasedataid")).getString("rptype"))) {
                    result = false;
                    break;
                }
            }
            return result;
        }
        return false;
    }


    /**
     * Description: 根据结算方式类别获取票据参数标识
     *
     * @param settletype
     * @return
     */
    public static String getKey(Object settletype) {
        // Maps the settlementtype code to a CDM parameter key: 1 to ischeck, 2 to
        // ispromissorynote, and both 5 and 6 to isdraft. Any other code, or an empty argument,
        // gives an empty string. When settletype is present its settlementtype must be non-null,
        // because a switch on a null String throws.
        if (!CasHelper.isEmpty(settletype)) {
            DynamicObject settle = (DynamicObject) settletype;
            String type = (String) settle.get("settlementtype");
            switch (type) {
                case "1":
                    return "ischeck";
                case "2":
                    return "ispromissorynote";
                case "5":
                case "6":
                    return "isdraft";
                default:
                    break;
            }
        }
        return "";
    }


    /**
     * Description: 判断是否为收款单的源单是否为回款通知单生成
     *
     * @param recbillId
     */
    public static boolean isNoticeTicketPush(Object recbillId) {
        // Loads the receipt bill, and only when its sourcebilltype is cas_claimcenterbill loads
        // that source bill by sourcebillid using the entity type the same field names. The result
        // is true only if the loaded source's businesstype equals recticket; any other source
        // type, or no source found, gives false.
        boolean isNoticeTicket = false;
        DynamicObject recBill = BusinessDataServiceHelper.loadSingle(recbillId, "cas_recbill");
        if ("cas_claimcenterbill".equals(recBill.getString("sourcebilltype"))) {
            DynamicObject[] claimBills = BusinessDataServiceHelper.load(new Object[]{recBill.get("sourcebillid")}, EntityMetadataCache.getDataEntityType(recBill.getString("sourcebilltype")));
            if (!CasHelper.isEmpty(claimBills)) {
                DynamicObject claimBill = claimBills[0];
                isNoticeTicket = StringUtils.equals(claimBill.getString("businesstype"), "recticket");
            }
        }
        return isNoticeTicket;
    }


    /**
     * Description: 业务类型的biztype是否与给定编码一致
     *
     * @param type
     * @param typeNum
     * @return
     */
    public static boolean checkBizType(DynamicObject type, String typeNum) {
        // An empty type or code gives false; otherwise the code must equal biztype exactly, and
        // because typeNum is on the left a null biztype simply yields false.
        if (CasHelper.isEmpty(type) || CasHelper.isEmpty(typeNum)) {
            return false;
        }
        String bizType = type.getString("biztype");
        if (typeNum.equals(bizType)) {
            return true;
        }
        return false;
    }


    /**
     * Description: 判断所有的商业汇票和银行承兑汇票(有收款单)
     *
     * @param drafBills
     * @return
     */
    public static boolean isHasRecDrafBill(DynamicObjectCollection drafBills) {
        // Returns true at the first entry whose referenced base data has rptype receivebill and
        // skips entries with no reference; an empty collection gives false, and the collection
        // must not be null.
        for (DynamicObject drafBill : drafBills) {
            DynamicObject basedata = (DynamicObject) drafBill.get("fbasedataid");
            if (basedata != null && "receivebill".equals(basedata.getString("rptype"))) {
                return true;
            }
        }
        return false;
    }


    /**
     * Description: 判断所有的商业汇票和银行承兑汇票(有付款单)
     *
     * @param drafBills
     * @return
     */
    public static boolean isHasPayDrafBill(DynamicObjectCollection drafBills) {
        // Mirror of isHasRecDrafBill for rptype paybill; unlike isAllPayDrafBill, a single
        // matching entry is enough.
        for (DynamicObject drafBill : drafBills) {
            DynamicObject basedata = (DynamicObject) drafBill.get("fbasedataid");
            if (basedata != null && "paybill".equals(basedata.getString("rptype"))) {
                return true;
            }
        }
        return false;
    }


    /**
     * Description: 获取单据类型
     *
     * @param settlementTypeId
     * @param settlementType
     * @Return List<Object>
     */
    public static List<Object> getBillTypeIdList(Object settlementTypeId, String settlementType) {
        DynamicObject[] dynObjWithId = null;
        // First looks for cdm_billtype records whose settlementtypebd multi-reference contains
        // settlementTypeId, loading only their id.
        dynObjWithId = BusinessDataServiceHelper.load("cdm_billtype", "id", new QFilter[]{new QFilter(
                "settlementtypebd.fbasedataid.id", QCP.in, settlementTypeId)});
        // Fallback used only when nothing matched: bill types with the category code
        // settlementType and no specific settlement type linked. A specific link therefore takes
        // precedence; for example, if no bill type lists the id but one has the matching category
        // and an empty link, that one's id is returned.
        if (dynObjWithId.length == 0) {
            dynObjWithId = BusinessDataServiceHelper.load("cdm_billtype", "id",
                    new QFilter[]{new QFilter("settlementtype", QCP.equals, settlementType),
                            QFilter.isNull("settlementtypebd.fbasedataid.id")});
        }
        // Returns the primary keys of whichever query produced results, or an empty list when
        // neither did.
        return Arrays.stream(dynObjWithId).filter(Objects::nonNull).map(DataEntityBase::getPkValue).collect(Collectors.toList());
    }

    /**
     * Description: 获取已被其他付款单关联的票据编号集合（其他已付款单据实付金额合计为零时返回空集合）
     *
     * @param payBillInfo
     * @Return Set<String>
     */
    public static Set<String> getRelatedBillNoSet(DynamicObject payBillInfo) {
        // Collects draftbillno values; every early exit returns this set while it is still empty.
        Set<String> hasRelatedSet = new HashSet<>();
        DynamicObjectCollection draftBillList = payBillInfo.getDynamicObjectCollection("draftbill");
        if (EmptyUtil.isEmpty(draftBillList)) {
            return hasRelatedSet;
        }
        // Only entries whose referenced draft has rptype paybill are reloaded through the
        // cdm_payandrecdraft_f7 entity type, so receive-side drafts never reach the result.
        DynamicObject[] draftDataArr = BusinessDataServiceHelper.load(draftBillList.stream().filter(e -> "paybill".equals(e.getString("fbasedataid.rptype"))).map(e -> e.get("fbasedataid.id")).toArray(), MetadataServiceHelper.getDataEntityType("cdm_payandrecdraft_f7"));
        Set<Long> draftIds = Arrays.stream(draftDataArr).map(o -> o.getLong("id")).collect(Collectors.toSet());
        // No pay-side draft loaded means there is nothing to compare, and the payment bill query
        // is skipped.
        if (EmptyUtil.isEmpty(draftIds)) {
            return hasRelatedSet;
        }
        QFilter filter = new QFilter("draftbill.fbasedataid", QCP.in, draftIds);
        // A bill already in the database is excluded so that only other payment bills count; a new
        // unsaved bill has no stored row to exclude.
        if (payBillInfo.getDataEntityState().getFromDatabase()) {
            filter.and(new QFilter("id", QCP.not_equals, payBillInfo.getPkValue()));
        }
        // 获取关联了相同票据的其他付款单
        DynamicObject[] payBillList = BusinessDataServiceHelper.load("cas_paybill", "id,draftbill.fbasedataid,actpayamt,billstatus", new QFilter[]{filter});
        if (EmptyUtil.isNoEmpty(payBillList)) {
            // Sums actpayamt over the matched bills in PAY status only, treating an empty amount
            // as zero. For example, other bills paid 100 and 0 plus an unpaid one holding 50 give
            // a sum of 100.
            BigDecimal sum = Arrays.stream(payBillList).filter(payBill -> StringUtils.equals(payBill.getString("billstatus"), BillStatusEnum.PAY.getValue())).map(payBill -> EmptyUtil.isNoEmpty((Object) payBill.get("actpayamt")) ? payBill.getBigDecimal("actpayamt") : BigDecimal.ZERO).reduce(BigDecimal.ZERO, BigDecimal::add);
            // A zero sum means none of the shared drafts counts as related, and the empty set is
            // returned even when unpaid bills reference them.
            if (BigDecimal.ZERO.compareTo(sum) == 0) {
                return hasRelatedSet;
            }

            // Once the sum is non-zero, draft numbers are gathered from every matched bill
            // whatever its status, but only for drafts in draftIds, since those bills may hold
            // other drafts too; the set drops numbers repeated across bills.
            Arrays.stream(payBillList).forEach(payBill -> {
                DynamicObjectCollection draftBillListFromDB = payBill.getDynamicObjectCollection("draftbill");
                draftBillListFromDB.stream().filter(Objects::nonNull).forEach(draftBill -> {
                    DynamicObject base = draftBill.getDynamicObject("fbasedataid");
                    if (EmptyUtil.isNoEmpty(base) && draftIds.contains(base.getLong("id"))) {
                        hasRelatedSet.add(base.getString("draftbillno"));
                    }
                });
            });
        }
        return hasRelatedSet;

    }

}
