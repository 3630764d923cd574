/*
 * Audits claim bills by writing each one's detail lines, amounts and claim status back onto the
 * claim notice bill (cas_claimcenterbill) whose billno equals the claim bill's claimno. Each bill
 * works on one entry type: payentity when payamount is non-zero, otherwise entryentity. For that
 * entry type, the fields both bills share are copied into new notice lines. The claimed and
 * unclaimed amounts and the claim status are then recomputed from the notice lines that are still
 * valid, and the notice is saved. Each notice's billno, claim bill number and status are queued in
 * updateClaimList during the transaction and passed to RecClaimHelper.updateClaimStatus
 * afterwards.
 */
package kd.fi.cas.opplugin.recclaim;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.recclaim.ClaimBillAuditValidator;

/**
 * 理赔单审核，服务端操作插件
 * 回写理赔通知单分录、金额和状态
 */
public class ClaimBillClaimAuditOp extends AbstractOperationServicePlugIn {

    /**
     * One map per saved notice bill, keyed "billno", "claimbillbillno" and "claimstatus". It is
     * filled in beginOperationTransaction and read in afterExecuteOperationTransaction, so it
     * carries state between the two calls.
     */
    private List<HashMap<Object, String>> updateClaimList =new ArrayList<>();
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Loads every header field plus both entry collections, because the transaction step reads
        // payentity or entryentity depending on payamount.
        fieldKeys.addAll(EntityPropertyHelper.getPropertys("cas_claimbill"));
        fieldKeys.addAll(EntityPropertyHelper.getEntryPropertys("cas_claimbill", "entryentity"));
        fieldKeys.addAll(EntityPropertyHelper.getEntryPropertys("cas_claimbill", "payentity"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Adds the audit validator, bound to cas_claimbill.
        ClaimBillAuditValidator validator = new ClaimBillAuditValidator();
        validator.setEntityKey("cas_claimbill");
        e.addValidator(validator);
    }

    @Override
    public void beginOperationTransaction (BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Default, enabled bill types with biztype 110 are loaded once before the loop. Only the
        // first match is used, as the header pay or receipt type when notice lines carry more than
        // one type.
        QFilter qFilter = new QFilter("biztype", "=", "110")
                .and(new QFilter("default", "=", "1"))
                .and(new QFilter("enable", "=", "1"));
        DynamicObject[] paymentBillType = BusinessDataServiceHelper.load("cas_paymentbilltype"
                ,"id,biztype,ispartpayment"
                ,new QFilter[]{
                        qFilter
                });
        DynamicObject[] receivingBillType = BusinessDataServiceHelper.load("cas_receivingbilltype"
                ,"id,biztype,ispartreceivable"
                ,new QFilter[]{
                        qFilter
                });
        for (DynamicObject info : e.getDataEntities()){
            String entryTemp= "entryentity";
            String billTemp = "e_billstatus";
            BigDecimal payAmount = info.getBigDecimal("payamount");
            // A non-zero payamount selects the payment entry and its status flag. Zero keeps the
            // receipt entry. The same comparison picks the branches again further down.
            if (payAmount.compareTo(BigDecimal.ZERO) != 0){
                entryTemp = "payentity";
                billTemp = "e_paybillstatus";
            }
            DynamicObjectCollection entryentityInfo = info.getDynamicObjectCollection(entryTemp);
            // Reads claimno from the stored record by primary key, so the notice lookup uses the
            // persisted claim number.
            DynamicObject dataBaseInfo = BusinessDataServiceHelper.loadSingle(info.getPkValue(),info.getDynamicObjectType().getName(),"claimno");
            String claimno = dataBaseInfo.getString("claimno");
            QFilter billnoQf = new QFilter("billno", "=", claimno);
            //取理赔单一对多分录上的字段
            Set<String> claimbillFields = EntityPropertyHelper.getEntryPropertys("cas_claimbill",entryTemp);
            //取 理赔通知单一对多的字段
            Set<String> claimnoticebillFields = EntityPropertyHelper.getEntryPropertys("cas_claimcenterbill",entryTemp);
            // Collects the entry field names present on both the claim bill and the notice bill
            // for this entry type. These are added to the select list and later copied line by
            // line.
            ArrayList<String> sameFileNames = new ArrayList<>();
            StringBuilder stringBuilder = new StringBuilder("id,tradetime,singlestream,fee,inneraccount,paytype,payeetype,recpayee,recviewpayer,recbasetype,currency,isaddfee,reamount,recbasepayee,claimedamount,unclaimamount,bizdate,claimstatus,billno," +
                    "recpaytype,paymenttype,recpayer,fee,claimstatus,multireceivingtype,multipaymenttype," +
                    "entryentity,entryentity.e_claimbill,entryentity.e_claimperson,entryentity.e_claimtype,entryentity.e_billstatus,entryentity.e_sourceentryid,entryentity.seq," +
                    "payentity.seq,payentity.e_payclaimbill,payentity.e_payclaimperson,payentity.e_payclaimtype,payentity.e_paybillstatus,payentity.e_paysourceentryid,");
            for (String claimbillField : claimbillFields) {
                for (String claimnoticebillField : claimnoticebillFields) {
                    if (claimbillField.equals(claimnoticebillField)) {
                        sameFileNames.add(claimnoticebillField);
                        stringBuilder.append(entryTemp).append(".").append(claimnoticebillField).append(',');
                    }
                }
            }
            // Drops the trailing comma. The fixed prefix already ends with one, so the builder is
            // never empty here.
            String substring = stringBuilder.toString().substring(0,stringBuilder.length()-1);
            DynamicObject[] cas_claimnoticebills = BusinessDataServiceHelper.load("cas_claimcenterbill", substring, new QFilter[]{billnoQf});
            // With no matching notice bill, this claim bill is skipped: nothing is saved or queued
            // for it.
            if(cas_claimnoticebills.length < 1){
                continue;
            }
            DynamicObject cas_claimnoticebill = cas_claimnoticebills[0];
            String claimstatus = cas_claimnoticebill.getString("claimstatus");
            String claimType = info.getString("claimtype");
            // Header payer, payee, type, fee and account fields are copied from the claim bill
            // only while the notice status is "0".
            if("0".equals(claimstatus)) {
                cas_claimnoticebill.set("bizdate", info.getDate("bizdate"));
                cas_claimnoticebill.set("recpaytype", info.get("recpaytype"));
                cas_claimnoticebill.set("paymenttype", info.get("paymenttype"));
                cas_claimnoticebill.set("recpayer", info.get("recpayer"));
                cas_claimnoticebill.set("paytype", info.get("paytype"));
                cas_claimnoticebill.set("payeetype", info.get("payeetype"));
                cas_claimnoticebill.set("recpayee", info.get("recpayee"));
                cas_claimnoticebill.set("recbasetype", info.get("recbasetype"));
                cas_claimnoticebill.set("recviewpayer", info.get("recviewpayer"));
                cas_claimnoticebill.set("recbasepayee", info.getDynamicObject("recbasepayee"));
                cas_claimnoticebill.set("singlestream",info.get("singlestream"));
                cas_claimnoticebill.set("fee", info.get("fee"));
                cas_claimnoticebill.set("inneraccount",info.get("inneraccount"));
            }
            DynamicObjectCollection claimNoticeEntry =cas_claimnoticebill.getDynamicObjectCollection(entryTemp);
            String claimBillbillno = info.getString("billno");
            // The creator's id is stored as a string, or as an empty string when the bill has no
            // creator.
            String userName = "";
            if (EmptyUtil.isNoEmpty(info.getDynamicObject("creator"))) {
                userName = String.valueOf(info.getDynamicObject("creator").getLong("id"));
            }
            // Every claim bill line becomes a new notice line. The line gets the shared fields,
            // this bill's number, creator, claim type, the source line id, and a status flag of
            // false, which later sums treat as valid.
            for(DynamicObject claimBillEntry : entryentityInfo){
                DynamicObject claimNoticeEntryAddNew = claimNoticeEntry.addNew();
                for (String sameFileName : sameFileNames) {
                    claimNoticeEntryAddNew.set(sameFileName,claimBillEntry.get(sameFileName));
                }
                if ( payAmount.compareTo(BigDecimal.ZERO) != 0){
                    claimNoticeEntryAddNew.set("e_payclaimbill",claimBillbillno);
                    claimNoticeEntryAddNew.set("e_payclaimperson",userName);
                    claimNoticeEntryAddNew.set("e_payclaimtype",claimType);
                    claimNoticeEntryAddNew.set("e_paybillstatus",Boolean.FALSE);
                    claimNoticeEntryAddNew.set("e_paysourceentryid",claimBillEntry.getLong("id"));
                }else {
                    claimNoticeEntryAddNew.set("e_claimbill",claimBillbillno);
                    claimNoticeEntryAddNew.set("e_claimperson",userName);
                    claimNoticeEntryAddNew.set("e_claimtype",claimType);
                    claimNoticeEntryAddNew.set("e_billstatus",Boolean.FALSE);
                    claimNoticeEntryAddNew.set("e_sourceentryid",claimBillEntry.getLong("id"));
                }
            }

            // 变更类型：源理赔单置为 H 状态，理赔通知单中源理赔单的明细置为已失效
            if (StringUtils.equals(claimType, ClaimTypeEnum.CHANGE.getValue())) {
                //源头理赔单 id
                Long sourceclaimid = info.getLong("sourceclaimid");
                // For a change bill, the source claim is set to billstatus "H" and saved at once.
                // Its existing notice lines are then flagged true, which excludes them from the
                // amount sums below.
                if (EmptyUtil.isNoEmpty(sourceclaimid)) {
                    DynamicObject[] sourceclaims = BusinessDataServiceHelper.load("cas_claimbill", "billno,billstatus",
                            new QFilter[]{new QFilter("id", "=", sourceclaimid)});
                    if (EmptyUtil.isNoEmpty(sourceclaims)) {
                        DynamicObject sourceclaim = sourceclaims[0];
                        sourceclaim.set("billstatus", "H");
                        SaveServiceHelper.save(new DynamicObject[]{sourceclaim});
                        // 改理赔通知明细状态
                        final String claimBillField = payAmount.compareTo(BigDecimal.ZERO) != 0 ? "e_payclaimbill" : "e_claimbill";
                        // These copies exist because billTemp is reassigned, and a lambda can only
                        // capture effectively final locals.
                        final String statusField = billTemp;
                        claimNoticeEntry.forEach(dy -> {
                            if (StringUtils.equals(dy.getString(claimBillField), sourceclaim.getString("billno"))) {
                                dy.set(statusField, true);
                            }
                        });
                    }
                }
            }

            // Renumbers the lines flagged as invalid so they come after the valid ones. The
            // collection is changed in place, so entryentitySort and claimNoticeEntry are the same
            // lines.
            DynamicObjectCollection entryentitySort = claimEntryOrder(claimNoticeEntry,billTemp);
            if ( payAmount.compareTo(BigDecimal.ZERO) != 0) {
                //付款-处理理赔金额和状态
                Boolean singleStream = cas_claimnoticebill.getBoolean("singlestream");
                BigDecimal unclaimamount = BigDecimal.ZERO;
                // Sums e_payableamt and e_payactamt over valid lines only. An empty stream gives
                // zero.
                BigDecimal payableamt = entryentitySort.stream()
                        .filter(dy -> !dy.getBoolean("e_paybillstatus"))
                        .map(dy -> dy.getBigDecimal("e_payableamt"))
                        .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                BigDecimal payactamt = entryentitySort.stream()
                        .filter(dy -> !dy.getBoolean("e_paybillstatus"))
                        .map(dy -> dy.getBigDecimal("e_payactamt"))
                        .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                // The payableamt terms cancel, leaving payAmount minus fee minus payactamt. For
                // example, payAmount 1000, fee 10 and payactamt 600 give 390. For a single-stream
                // notice the fee is added back, giving 400.
                unclaimamount = payAmount.subtract(cas_claimnoticebill.getBigDecimal("fee")).add(payableamt).subtract(payactamt).subtract(payableamt);
                if (singleStream) {
                    unclaimamount = unclaimamount.add(cas_claimnoticebill.getBigDecimal("fee"));
                }
                cas_claimnoticebill.set("unclaimamount", unclaimamount);
                cas_claimnoticebill.set("claimedamount", payableamt);
                // No payable amount means waiting. For a plain claim type, payable above zero with
                // nothing left unclaimed means fully claimed, otherwise partly claimed. Other
                // claim types leave the status unchanged in this branch.
                if (payableamt.compareTo(BigDecimal.ZERO) == 0){
                    cas_claimnoticebill.set("claimstatus",ClaimStatusEnum.WAIT.getValue());
                    info.set("claimstatus",ClaimStatusEnum.WAIT.getValue());
                }else if (StringUtils.equals(claimType, ClaimTypeEnum.CLAIM.getValue())){
                    if (payableamt.compareTo(BigDecimal.ZERO) > 0 && unclaimamount.compareTo(BigDecimal.ZERO) <= 0){
                        cas_claimnoticebill.set("claimstatus",ClaimStatusEnum.CLAIMED.getValue());
                        info.set("claimstatus",ClaimStatusEnum.CLAIMED.getValue());
                    }else {
                        cas_claimnoticebill.set("claimstatus",ClaimStatusEnum.PART.getValue());
                        info.set("claimstatus",ClaimStatusEnum.PART.getValue());
                    }
                }
                //付款-单据付款方式类型获取
                long disTypeNum = claimNoticeEntry.stream()
                        .map(o3 -> o3.getDynamicObject("e_paymenttype"))
                        .distinct()
                        .count();
                // Distinct pay types are counted across all notice lines, including invalid ones.
                // One type sets multipaymenttype false and copies that type onto the header. More
                // than one sets it true and uses the default bill type. Zero lines change nothing.
                if(disTypeNum==1){
                    cas_claimnoticebill.set("multipaymenttype", Boolean.FALSE);
                    DynamicObject ePaymentType = claimNoticeEntry.get(0).getDynamicObject("e_paymenttype");
                    cas_claimnoticebill.set("paytype",ePaymentType);

                }else if(disTypeNum > 1){
                    cas_claimnoticebill.set("multipaymenttype", Boolean.TRUE);
                    if(paymentBillType != null && paymentBillType.length!=0) {
                        cas_claimnoticebill.set("paytype", paymentBillType[0]);
                    }
                }
            }else{
                // The receivable, actual, discount and fee sums all skip lines whose e_billstatus
                // is true.
                BigDecimal oldrec = claimNoticeEntry.stream().filter(dy -> !dy.getBoolean("e_billstatus"))
                        .map(dy -> dy.getBigDecimal("e_receivableamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                BigDecimal actAmt = claimNoticeEntry.stream().filter(dy -> !dy.getBoolean("e_billstatus"))
                        .map(dy -> dy.getBigDecimal("e_actamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                BigDecimal olddis = claimNoticeEntry.stream().filter(dy -> !dy.getBoolean("e_billstatus"))
                        .map(dy -> dy.getBigDecimal("e_discountamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                BigDecimal oldfee = claimNoticeEntry.stream().filter(dy -> !dy.getBoolean("e_billstatus"))
                        .map(dy -> dy.getBigDecimal("e_fee")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                BigDecimal reamount = cas_claimnoticebill.getBigDecimal("reamount");
                // Unless the fee was added by hand, the header fee is replaced by the sum of the
                // line fees.
                if (! cas_claimnoticebill.getBoolean("isaddfee")){
                    cas_claimnoticebill.set("fee",oldfee);
                }
                //当前未理赔金额
                BigDecimal unclaimamount = BigDecimal.ZERO;
                // This reduces to reamount + fee - oldfee - actAmt. For example, reamount 1000 and
                // actAmt 700 with no added fee give 300, since fee equals oldfee. With an added
                // fee of 20 and line fees of 5, the result is 315.
                unclaimamount = unclaimamount.add(reamount).add(cas_claimnoticebill.getBigDecimal("fee"))
                        .subtract(oldfee).add(oldrec).subtract(actAmt).subtract(oldrec);
                //收款-累计理赔金额
                reamount = reamount.add(cas_claimnoticebill.getBigDecimal("fee"));
                // The total used for the status check is reamount plus fee plus discounts. The
                // claimed amount is the valid receivable sum. For example, 1000 + 0 + 50 against
                // 1000 claimed gives a partial claim.
                reamount = reamount.add(olddis);
                BigDecimal claimedamount = oldrec;
                cas_claimnoticebill.set("claimedamount",claimedamount);
                cas_claimnoticebill.set("unclaimamount",unclaimamount);
                //收款-处理状态：总金额大于已理赔金额为部分理赔，否则为已理赔
                if (StringUtils.equals(claimType, ClaimTypeEnum.CLAIM.getValue())){
                    // Claim type: a total above the claimed amount means partly claimed, otherwise
                    // fully claimed. Change and appeal or adjust types get their own statuses
                    // regardless of the amounts.
                    if(reamount.compareTo(claimedamount) > 0){
                        cas_claimnoticebill.set("claimstatus",ClaimStatusEnum.PART.getValue());
                        info.set("claimstatus",ClaimStatusEnum.PART.getValue());
                    }else {
                        cas_claimnoticebill.set("claimstatus",ClaimStatusEnum.CLAIMED.getValue());
                        info.set("claimstatus",ClaimStatusEnum.CLAIMED.getValue());
                    }
                }else if (StringUtils.equals(claimType, ClaimTypeEnum.CHANGE.getValue())) {
                    cas_claimnoticebill.set("claimstatus", ClaimStatusEnum.CHANGE.getValue());
                    info.set("claimstatus", ClaimStatusEnum.CHANGE.getValue());
                }else if (StringUtils.equals(claimType, ClaimTypeEnum.APPEAL.getValue())
                 || StringUtils.equals(claimType, ClaimTypeEnum.ADJUST.getValue())){
                    cas_claimnoticebill.set("claimstatus",ClaimStatusEnum.APPEAL.getValue());
                    info.set("claimstatus",ClaimStatusEnum.APPEAL.getValue());
                }
                //收款-单据收款方式类型获取
                long disTypeNum = claimNoticeEntry.stream()
                        .map(o3 -> o3.getDynamicObject("e_receivingtype"))
                        .distinct()
                        .count();
                // Works the same as the payment-type count, using e_receivingtype,
                // multireceivingtype and recpaytype.
                if (disTypeNum == 1) {
                    cas_claimnoticebill.set("multireceivingtype", Boolean.FALSE);
                    DynamicObject eReceivingType = claimNoticeEntry.get(0).getDynamicObject("e_receivingtype");
                    cas_claimnoticebill.set("recpaytype",eReceivingType);
                }else if (disTypeNum > 1) {
                    cas_claimnoticebill.set("multireceivingtype", Boolean.TRUE);
                    if (receivingBillType != null && receivingBillType.length != 0) {
                        cas_claimnoticebill.set("recpaytype", receivingBillType[0]);
                    }
                }
            }
            //保存理赔通知单
            SaveServiceHelper.save(new DynamicObject[]{cas_claimnoticebill});
            String ClaimNotBillNo =  cas_claimnoticebill.getString("billno");
            HashMap<Object, String> ClaimStatusMap =new HashMap<>();
            // Removes any earlier entry for the same notice, so when several bills in one batch
            // hit a notice, only the last bill's number and status are passed on.
            updateClaimList.removeIf(o -> CasHelper.isNotEmpty(o.get("billno")) && o.get("billno").equals(ClaimNotBillNo));
            ClaimStatusMap.put("billno",cas_claimnoticebill.getString("billno"));
            ClaimStatusMap.put("claimbillbillno",claimBillbillno);
            ClaimStatusMap.put("claimstatus",cas_claimnoticebill.getString("claimstatus"));
            updateClaimList.add(ClaimStatusMap);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Runs after the transaction and pushes each queued notice status, with its single claim
        // bill number, through RecClaimHelper.
        for (HashMap<Object, String> updateClaimMap : updateClaimList) {
            RecClaimHelper.updateClaimStatus(updateClaimMap.get("billno"), Collections.singleton(updateClaimMap.get("claimbillbillno")),
                    updateClaimMap.get("claimstatus"));
        }
    }

    /**
     * Gives the invalid lines consecutive seq values after the highest seq among the valid lines,
     * in collection order, and returns the same collection. For example, valid seqs 1, 2 and 4
     * with two invalid lines make the invalid ones 5 and 6. If no line is valid, numbering starts
     * at 1.
     */
    public static DynamicObjectCollection claimEntryOrder(DynamicObjectCollection entrys, String billTemp) {
        int num = 0;
        for (DynamicObject entry : entrys) {
            Boolean billstatus = entry.getBoolean(billTemp);
            int seq = entry.getInt("seq");
            // Only lines whose flag is false count toward the starting number.
            if (!billstatus){
                num = seq > num ? seq : num;
            }
        }
        for (DynamicObject entry : entrys) {
            Boolean billstatus = entry.getBoolean(billTemp);
            if (billstatus) {
                num++;
                entry.set("seq", num);
            }
        }
        return entrys;
    }
}
