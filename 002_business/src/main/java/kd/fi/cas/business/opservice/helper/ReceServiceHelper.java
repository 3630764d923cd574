/*
 * Decides whether a saved receipt bill should produce a payment bill for the paying side, and
 * builds and saves that payment bill through a BOTP push. The single-bill path runs
 * checkConditionToRec and then genPayBill, while the batch path runs checkConditionToRecBatch and
 * then genPayBillBatch. Both filter on settlement type, excluded source types and account
 * ownership, then on the payer org's cs048 parameter and on the payer type. Both then push, fill
 * in missing bank fields and save. isNeedValidate and isNeedWriteBack decide from the source type
 * and the entry core bill types whether validation or write-back applies; the only shared state is
 * the logger.
 */
package kd.fi.cas.business.opservice.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * Stateless helper: every method is static, and callers pass in the receipt bills they have
 * already loaded.
 */
public class ReceServiceHelper {

    private static Log logger = LogFactory.getLog(ReceServiceHelper.class);

    /**
     * 来源为以下单据类型的收款单不生成收方付款单
     */
    public static Set<String > getSourceBillType(){
        // Builds a new mutable set on each call, so a caller can change the returned set without
        // affecting later calls.
        Set<String> set = new HashSet<>();
        set.add("cas_paybill");
        set.add("fca_transdownbill");
        set.add("fca_transupbill");
        set.add("bei_transdetail");
        set.add("cas_betransdetail");
        set.add("bei_intelrec");
        //贷款放款，从放款单下推生成收款单，不触发付款单
        set.add("cfm_loanbill");
        //投资还款，从投资还款单，不触发付款单
        set.add("cim_invest_repaybill");
        //投资收息，从投资收息单，不触发付款单
        set.add("cim_invest_interestbill");
        return set;
    }

    /**
     * 判断收款单是否需要生成付款单
     */
    public static boolean  checkConditionToRec(DynamicObject recBill){
        DynamicObject settleType=recBill.getDynamicObject("settletype");
        //结算方式为现金时，不生成付款单
        if(BaseDataHelper.isSettleTypeCash(settleType)){
            logger.info("cash settletype");
            return Boolean.FALSE;
        }
        //来源单据类型在排除范围内时，不生成付款单
        String sourceBillType = recBill.getString("sourcebilltype");
        // HashSet.contains(null) is false, so a bill with no source type passes this check and
        // goes on.
        if(getSourceBillType().contains(sourceBillType)){
            logger.info("sourcebilltype not");
            return Boolean.FALSE;
        }
        //来源为资金上划且有内部账户的付款单时，不生成付款单
        String sourceBillType2 = recBill.getString("sourcebilltype");
        Long sourceBillId = recBill.getLong("sourcebillid");
        if("cas_paybill".equals(sourceBillType2)){
            DynamicObject pay = BusinessDataServiceHelper.loadSingle(sourceBillId, sourceBillType2);
            if(EmptyUtil.isNoEmpty(pay)){
                DynamicObject payType = pay.getDynamicObject("paymenttype");
                DynamicObject innerAcc = pay.getDynamicObject("inneraccount");//内部账户
                if(EmptyUtil.isNoEmpty(payType) && EmptyUtil.isNoEmpty(innerAcc)){
                    if(payType.getString("biztype").equals(PayAndRecBizTypeEnum.FUNDS_UP.getValue())){
                        return Boolean.FALSE;
                    }
                }
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Batch form of checkConditionToRec. It returns the bills that pass, in input order, and also
     * drops bills whose hotaccount is "2", a check the single-bill form lacks.
     */
    public static List<DynamicObject> checkConditionToRecBatch(DynamicObject[] recBills){
        List<Long> payIdList = Arrays.stream(recBills).
                filter(o -> "cas_paybill".equals(o.getString("sourcebilltype"))).
                map(o -> o.getLong("sourcebillid")).collect(Collectors.toList());
        // Loads the referenced payment bills in one query, with only id, paymenttype and
        // inneraccount, so the loop below can look each one up by id instead of loading it per
        // bill.
        DynamicObject[] payDts = BusinessDataServiceHelper.load("cas_paybill", "id,paymenttype,inneraccount",
                new QFilter[]{new QFilter("id", "in", payIdList)});
        Map<Long, DynamicObject> payMap = Arrays.stream(payDts).collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));
        List<DynamicObject> recBillList = new ArrayList<>();
        for(DynamicObject recBill : recBills) {
            DynamicObject settleType=recBill.getDynamicObject("settletype");
            //结算方式为现金时，不生成付款单
            if(BaseDataHelper.isSettleTypeCash(settleType)){
                logger.info("cash settletype");
                continue;
            }
            //来源单据类型在排除范围内时，不生成付款单
            String sourceBillType = recBill.getString("sourcebilltype");
            if(getSourceBillType().contains(sourceBillType)){
                logger.info("sourcebilltype not");
                continue;
            }
            String hotAccount = recBill.getString("hotaccount");
            if ("2".equals(hotAccount)) {
                //热账标识为2的收款单不生成付款单
                continue;
            }
            //来源为资金上划且有内部账户的付款单时，不生成付款单
            String sourceBillType2 = recBill.getString("sourcebilltype");
            Long sourceBillId = recBill.getLong("sourcebillid");
            if("cas_paybill".equals(sourceBillType2)){
                DynamicObject pay = payMap.get(sourceBillId);
                if(EmptyUtil.isNoEmpty(pay)){
                    DynamicObject payType = pay.getDynamicObject("paymenttype");
                    DynamicObject innerAcc = pay.getDynamicObject("inneraccount");//内部账户
                    if(EmptyUtil.isNoEmpty(payType) && EmptyUtil.isNoEmpty(innerAcc)){
                        if(payType.getString("biztype").equals(PayAndRecBizTypeEnum.FUNDS_UP.getValue())){
                            continue;
                        }
                    }
                }
            }
            // Only bills that reach this line pass. An empty input gives an empty list.
            recBillList.add(recBill);
        }
        return recBillList;
    }

    public static void genPayBillBatch(DynamicObject[] recBills) {
        // Cash, excluded-source, hot-account "2" and funds-up bills are removed here; later steps
        // only see the survivors.
        List<DynamicObject> firstFilterBills = checkConditionToRecBatch(recBills);
        //付款账号变收款账号，判断是否生成付款单
        Set<Long> payerAcctBankSet = Arrays.stream(recBills).map(o1 -> o1.getLong("payeracctbank")).collect(Collectors.toSet());
        Map<Object, DynamicObject> acctMap = BusinessDataServiceHelper.loadFromCache(payerAcctBankSet.stream().filter(Objects::nonNull).toArray(),"bd_accountbanks");
        //收款账号
        Set<Long> payeeAccountBankSet = Arrays.stream(recBills).map(o1 -> o1.getLong("accountbank.id")).collect(Collectors.toSet());
        // Both maps are keyed by account primary key; the loop looks them up with the bill's Long
        // field values.
        Map<Object, DynamicObject> payeeMap = BusinessDataServiceHelper.loadFromCache(payeeAccountBankSet.stream().filter(Objects::nonNull).toArray(),"bd_accountbanks");
        // These collections carry results from the first loop to the second. The two maps are
        // keyed by receipt bill id.
        List<DynamicObject> secondFilterBills = new ArrayList<>(10);
        Set<Long> payerAcctOrgPkSet = new HashSet(10);
        Map<Long,Long> recPayerOrgIdMap = new HashMap<>(10);
        Map<Long,DynamicObject> recPayerAcctMap = new HashMap<>(10);

        List<DynamicObject> payBills = new ArrayList<>();

        // The conversion check runs once for the whole batch, before any bill is examined;
        // genPayBill runs it per bill, after its filters.
        CasBotpHelper.checkpush("cas_recbill", new String[]{"cas_paybill"});
        for (DynamicObject recBill : firstFilterBills) {
            DynamicObject payerAccountBank = acctMap.get(recBill.getLong("payeracctbank"));
            // When the payer account id does not resolve, the account is looked up by number among
            // accounts in status normal. This query runs per bill, not batched.
            if (CasHelper.isEmpty(payerAccountBank)) {
                String payeracctbanknum = recBill.getString("payeracctbanknum");
                QFilter banknumFilter = new QFilter("bankaccountnumber", "=", payeracctbanknum);
                QFilter acctstatusFilter = new QFilter("acctstatus", "=", "normal");
                payerAccountBank = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "company,bank", new QFilter[]{banknumFilter, acctstatusFilter});
            }
            DynamicObject payeeAccountBank = payeeMap.get(recBill.getLong("accountbank.id"));
            // A bill whose payer or payee account cannot be resolved is skipped, not rejected.
            if (payeeAccountBank == null || payerAccountBank == null) {
                logger.info("genPayBillBatch1");
                continue;
            }
            DynamicObject payerAcctOrg = payerAccountBank.getDynamicObject("company");
            DynamicObject payeeAcctOrg = payeeAccountBank.getDynamicObject("company");
            if(payerAcctOrg == null || payeeAcctOrg == null){
                logger.info("genPayBillBatch2");
                continue;
            }
            Object payerAcctOrgPk = payerAcctOrg.getPkValue();
            Object payeeAcctOrgPk = payeeAcctOrg.getPkValue();
            // Guava's null-safe equality compares the two org keys with equals, so Long 1001 and
            // Long 1001 count as the same company and the bill is dropped.
            if (org.apache.curator.shaded.com.google.common.base.Objects.equal(payerAcctOrgPk, payeeAcctOrgPk)) {
                //收付款账号属于同一个单位，不生成付款单
                logger.info("genPayBillBatch3");
                continue;
            }
            secondFilterBills.add(recBill);
            // The payer org key is cast to Long; the set feeds the one-shot parameter query and
            // the maps feed the second loop.
            payerAcctOrgPkSet.add((Long) payerAcctOrgPk);
            recPayerOrgIdMap.put(recBill.getLong("id"),(Long) payerAcctOrgPk);
            recPayerAcctMap.put(recBill.getLong("id"), payerAccountBank);

        }
        // Both collections are filled together in the loop above, so they are empty or non-empty
        // together; either being empty ends the method before any query.
        if (!EmptyUtil.isNoEmpty(secondFilterBills) || !EmptyUtil.isNoEmpty(payerAcctOrgPkSet)) {
            //没有需要自动生成付款单的数据，直接返回
            return;
        }
        // Maps supplier or customer ids to their internal company ids, in one query per payer
        // type.
        Map<Long, Long> payerCompany = getPayerCompany(secondFilterBills);

        // Parameters for all payer orgs come back in one call, keyed by the org id as a string.
        // That is why the next lookup converts the Long key, e.g. 1001L to "1001".
        Map<String,Map<String, Object>> orgParamMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(payerAcctOrgPkSet));
        for (DynamicObject secondFilterBill : secondFilterBills) {
            DynamicObject payerAccountBank = recPayerAcctMap.get(secondFilterBill.getLong("id"));
            if (null == payerAccountBank) {
                logger.info("genPayBillBatch4");
                continue;
            }
            String payerAcctOrgPk = String.valueOf(recPayerOrgIdMap.get(secondFilterBill.getLong("id")));
            //自动生成付款单
            boolean isAutoGenPayBill = (boolean) orgParamMap.get(payerAcctOrgPk).get("cs048");
            DynamicObject payeeAccountBank = payeeMap.get(secondFilterBill.getLong("accountbank.id"));
            if (isAutoGenPayBill) {
                String payeetype = secondFilterBill.getString("payertype");
                Long payer = secondFilterBill.getLong("payer");
                // A supplier or customer payer needs a mapped internal company; a company payer
                // goes straight on; any other payer type is skipped. E.g. a customer whose id has
                // no entry in payerCompany is skipped at the check below.
                if (AsstActTypeEnum.SUPPLIER.getValue().equals(payeetype) ||
                        AsstActTypeEnum.CUSTOMER.getValue().equals(payeetype)) {
                    Long payee = payerCompany.get(payer);
                    if (CasHelper.isEmpty(payee)) {
                        logger.info("genPayBillBatch5");
                        continue;
                    }
                } else if (!AsstActTypeEnum.COMPANY.getValue().equals(payeetype)) {
                    logger.info("genPayBillBatch6");
                    continue;
                }
                // Each bill is pushed separately and must yield exactly one payment bill. Either
                // exception is thrown before the save below, so no payment bill from this batch is
                // saved.
                DynamicObject[] paymentBills = CasBotpHelper.push(secondFilterBill, "cas_paybill");
                if (paymentBills == null || paymentBills.length == 0) {
                    throw new KDBizException(ResManager.loadKDString("收付协同未生成付款单","ReceServiceHelper_0","fi-cas-business"));
                }
                if (paymentBills.length > 1) {
                    throw new KDBizException(ResManager.loadKDString("收付协同生成付款单数量大于1，请检查BOTP配置！","ReceServiceHelper_1","fi-cas-business"));
                }
                logger.info("genPayBillBatch7");
                DynamicObject paybill = paymentBills[0];
                // The org defaults to the payer account's org, passed here as the string key;
                // genPayBill passes the raw key object.
                DynamicObjectHelper.setValueIfAbsent(paybill, "org", payerAcctOrgPk);
                Long orgId = DynamicObjectHelper.getPk(paybill, "org");
                // An org that has not finished initialization aborts the whole batch, with a
                // message naming that org.
                if (!SystemStatusCtrolHelper.isInitEnable(orgId)) {
                    DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org", "name");
                    throw new KDBizException(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(org, "name")));
                }
                // If either the payee bank or its name is missing, three payee fields are filled
                // from the receipt's own receiving account.
                if (CasHelper.isEmpty(paybill.get("payeebank")) ||
                        CasHelper.isEmpty(paybill.getString("payeebankname"))) {
                    PaymentPayeeInfo paymentPayeeInfo = PaymentPayeeInfo.createByAccountBank(payeeAccountBank);
                    DynamicObjectHelper.setValueIfAbsent(paybill, "recaccbankname", paymentPayeeInfo.getPayeeRecName());
                    DynamicObjectHelper.setValueIfAbsent(paybill, "payeebankname", paymentPayeeInfo.getBankName());
                    DynamicObjectHelper.setValueIfAbsent(paybill, "recbanknumber", paymentPayeeInfo.getBankNumber());
                }
                // The payer bank defaults to the resolved payer account's bank. When the receipt
                // has f7_payerbank, the next lines overwrite it with the financial institution
                // whose bebank matches.
                DynamicObjectHelper.setValueIfAbsent(paybill, "payerbank", payerAccountBank.get("bank"));
                DynamicObject payerbank = secondFilterBill.getDynamicObject("f7_payerbank");
                if(!CasHelper.isEmpty(payerbank)){
                    DynamicObject finorginfo = BusinessDataServiceHelper.loadSingle("bd_finorginfo","fid",new QFilter[]{new QFilter("bebank.id","=",payerbank.getPkValue())});//支付机构
                    paybill.set("payerbank",finorginfo);
                }
                payBills.add(paybill);
            }
        }
        if (payBills.size() > 0) {
            logger.info("genPayBillBatch8");
            // All generated bills are saved in one save operation. No source-to-target relation is
            // written here, unlike genPayBill.
            OperateServiceHelper.execOperate("save", "cas_paybill", payBills.toArray(new DynamicObject[0]), OperateOption.create());
        }
    }

    /**
     * Only supplier and customer bills are queried; every other payer type is absent from the
     * result, so a lookup for it returns null.
     */
    private static Map<Long,Long> getPayerCompany(List<DynamicObject> recbills){
        Map<Long,Long> compayMap = new HashMap<>(recbills.size());
        List<String> supplierCustom = Arrays.asList(
                AsstActTypeEnum.SUPPLIER.getValue(),AsstActTypeEnum.CUSTOMER.getValue());

        // Grouping by payertype works because the value is also used as the entity name queried
        // below, e.g. all supplier payers go into one query on the supplier entity.
        Map<String, List<DynamicObject>> listMap = recbills.parallelStream().filter(
                d->supplierCustom.contains(d.getString("payertype"))
        ).collect(Collectors.groupingBy(d->d.getString("payertype")));

        if(EmptyUtil.isNoEmpty(listMap)){
            Iterator<Map.Entry<String, List<DynamicObject>>> iterator = listMap.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<String, List<DynamicObject>> map = iterator.next();
                String payerType = map.getKey();
                List<DynamicObject> list = listMap.get(payerType);
                // Duplicate payer ids in the array just repeat values inside the in-filter.
                Long[] payers = list.parallelStream().map(d->d.getLong("payer")).toArray(Long[]::new);

                DynamicObjectCollection companyList = QueryServiceHelper.query(payerType, "id,internal_company.id",
                        new QFilter[] { new QFilter("id", "in", payers) });

                // The query returns each id once, so toMap has no duplicate keys here. Groups for
                // different payer types are merged into one map.
                Map<Long,Long> subMap = companyList.parallelStream().collect(Collectors.toMap(
                        d->d.getLong("id") , d->d.getLong("internal_company.id")));
                compayMap.putAll(subMap);
            }
        }
        return compayMap;
    }




    /**
     * 收方付款生成付款单
     */
    public static void genPayBill(DynamicObject recBill) {
        // Same rules as the batch path but for one bill, with no hot-account check. It loads
        // accounts and parameters per call and returns silently whenever a condition fails.
        if(!checkConditionToRec(recBill)){
            return;
        }
        //付款账号变收款账号，判断是否生成付款单
        DynamicObject  payerAccountBank = AccountBankHelper.getAccountBankById(recBill.getLong("payeracctbank"));
        if (CasHelper.isEmpty(payerAccountBank)) {
            String payeracctbanknum = recBill.getString("payeracctbanknum");
            QFilter banknumFilter = new QFilter("bankaccountnumber", "=", payeracctbanknum);
            QFilter acctstatusFilter = new QFilter("acctstatus", "=", "normal");
            payerAccountBank = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "company,bank", new QFilter[]{banknumFilter, acctstatusFilter});
        }
        // If either account is missing, the method returns with nothing created.
        DynamicObject  payeeAccountBank = AccountBankHelper.getAccountBankById(recBill.getLong("accountbank.id"));
        if(payeeAccountBank==null||payerAccountBank==null){
            return;
        }
        DynamicObject payerAcctOrg = payerAccountBank.getDynamicObject("company");
        DynamicObject payeeAcctOrg = payeeAccountBank.getDynamicObject("company");
        if(payerAcctOrg == null || payeeAcctOrg == null){
            return;
        }
        Object payerAcctOrgPk = payerAcctOrg.getPkValue();
        Object payeeAcctOrgPk = payeeAcctOrg.getPkValue();
        if (org.apache.curator.shaded.com.google.common.base.Objects.equal(payerAcctOrgPk, payeeAcctOrgPk)) {
            //收付款账号属于同一个单位，不生成付款单
            return;
        }
        // Reads the parameter directly for this org; this assumes the org key is a Long.
        boolean isAutoGenPayBill = SystemParameterHelper.getParameterBoolean((Long) payerAcctOrgPk,"cs048");//自动生成付款单
        if (isAutoGenPayBill) {
            String payeetype = recBill.getString("payertype");
            long payee = recBill.getLong("payer");
            // A supplier or customer payer is loaded in full, and the method stops when it has no
            // internal company; a company payer goes straight on.
            if(AsstActTypeEnum.SUPPLIER.getValue().equals(payeetype)){
                DynamicObject supplierDO = BusinessDataServiceHelper.loadSingle(payee, AsstActTypeEnum.SUPPLIER.getValue());
                DynamicObject internal_company = supplierDO.getDynamicObject("internal_company");
                if(CasHelper.isEmpty(internal_company))return;
            }else if(AsstActTypeEnum.CUSTOMER.getValue().equals(payeetype)){
                DynamicObject customerDO =  BusinessDataServiceHelper.loadSingle(payee, AsstActTypeEnum.CUSTOMER.getValue());
                DynamicObject internal_company = customerDO.getDynamicObject("internal_company");
                if(CasHelper.isEmpty(internal_company))return;
            }else if(!AsstActTypeEnum.COMPANY.getValue().equals(payeetype)){
                return;
            }
            // The conversion check runs only after all filters pass, just before the push.
            CasBotpHelper.checkpush("cas_recbill", new String[]{"cas_paybill"});
            DynamicObject[] paymentBills = CasBotpHelper.push(recBill, "cas_paybill");
            if (paymentBills == null || paymentBills.length == 0) {
                throw new KDBizException(ResManager.loadKDString("收付协同未生成付款单","ReceServiceHelper_0","fi-cas-business"));
            }
            if (paymentBills.length > 1) {
                throw new KDBizException(ResManager.loadKDString("收付协同生成付款单数量大于1，请检查BOTP配置！","ReceServiceHelper_1","fi-cas-business"));
            }
            DynamicObject paybill = paymentBills[0];
            // The org is filled from the payer account org before the initialization check reads
            // it back.
            DynamicObjectHelper.setValueIfAbsent(paybill, "org", payerAcctOrgPk);
            Long orgId = DynamicObjectHelper.getPk(paybill, "org");
            if(!SystemStatusCtrolHelper.isInitEnable(orgId)){
                DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org", "name");
                throw new KDBizException(
                        SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(org, "name")));
            }
            if (CasHelper.isEmpty(paybill.get("payeebank")) ||
                    CasHelper.isEmpty(paybill.getString("payeebankname"))) {
                PaymentPayeeInfo paymentPayeeInfo = PaymentPayeeInfo.createByAccountBank(payeeAccountBank);
                DynamicObjectHelper.setValueIfAbsent(paybill, "recaccbankname",
                        paymentPayeeInfo.getPayeeRecName());
                DynamicObjectHelper.setValueIfAbsent(paybill, "payeebankname",
                        paymentPayeeInfo.getBankName());
                DynamicObjectHelper.setValueIfAbsent(paybill, "recbanknumber",
                        paymentPayeeInfo.getBankNumber());
            }

            // The payer bank is set from the account first; a matching financial institution for
            // f7_payerbank then overrides it.
            DynamicObjectHelper.setValueIfAbsent(paybill, "payerbank",
                    payerAccountBank.get("bank"));
            DynamicObject payerbank = recBill.getDynamicObject("f7_payerbank");
            if(!CasHelper.isEmpty(payerbank)){
                DynamicObject finorginfo = BusinessDataServiceHelper.loadSingle("bd_finorginfo","fid",new QFilter[]{new QFilter("bebank.id","=",payerbank.getPkValue())});//支付机构
                paybill.set("payerbank",finorginfo);
            }

            // The save runs first and the relation between the receipt and the new payment bill is
            // written after it.
            SaveServiceHelper.save(paymentBills);
            CasBotpHelper.saveRelation(recBill, paybill);
        }
    }

    /**
     * 是否需要校验
     */
    public static boolean isNeedValidate(DynamicObject info){
        //有来源单据且来源不是认领中心单时不校验
        String sourcebilltype = info.getString("sourcebilltype");
        // Only bills with no source, or whose source is the claim center bill, go on to the entry
        // check.
        if (CasHelper.isNotEmpty(sourcebilltype)&&!"cas_claimcenterbill".equals(sourcebilltype)) {
            return false;
        }
        String entryName = "entryentity";
        // Receipt bills and their change bills skip validation when confirmlogo is set, and keep
        // their entries under "entry"; every other entity type uses "entryentity".
        if("cas_recbill".equals(info.getDataEntityType().getName()) || "cas_recbill_change".equals(info.getDataEntityType().getName())){
            if(info.getBoolean("confirmlogo")){
                return false;
            }
            entryName = "entry";
        }
        //核心单据类型为报销付款单或报销收款单
        DynamicObjectCollection entrys = info.getDynamicObjectCollection(entryName);
        // Returns true at the first entry whose core bill type is one of four listed types. An
        // empty entry collection gives false; e.g. a bill whose only entry is a sales order entry
        // gives true.
        for (DynamicObject entry : entrys) {
            if("fr_glreim_paybill".equals(entry.getString("e_corebilltype")) ||
                    "fr_glreim_recbill".equals(entry.getString("e_corebilltype"))) {
                return true;
            }
            //核心单据类型为财务应收单
            if("ar_finarbill".equals(entry.getString("e_corebilltype"))){
                return true;
            }
            //核心单据类型为销售订单
            if("sm_salorder".equals(entry.getString(("e_corebilltype")))){
                return true;
            }
        }
        return false;
    }

    //控制回写逻辑
    public static boolean isNeedWriteBack(DynamicObject info){
        //有来源单据且来源不是认领中心单时不回写
        String sourcebilltype = info.getString("sourcebilltype");
        // Same source rule as isNeedValidate: only bills with no source, or a claim center source,
        // can be written back.
        if (CasHelper.isNotEmpty(sourcebilltype)&&!"cas_claimcenterbill".equals(sourcebilltype)) {
            return false;
        }

        //核心单据类型为报销付款单或报销收款单
        DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
        // The first entry with one of the four core bill types returns true; with none of them, or
        // with no entries, the result is false.
        for (DynamicObject entry : entrys) {
            if("fr_glreim_paybill".equals(entry.getString("e_corebilltype")) ||
                    "fr_glreim_recbill".equals(entry.getString("e_corebilltype"))) {
                return true;
            }
            //核心单据类型为财务应收单
            if("ar_finarbill".equals(entry.getString("e_corebilltype"))){
                return true;
            }
            //核心单据类型为销售订单
            if("sm_salorder".equals(entry.getString("e_corebilltype"))){
                return true;
            }
        }
        return false;
    }
}
