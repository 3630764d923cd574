/*
 * Decides which payment bills (cas_paybill) should produce a matching receipt bill (cas_recbill)
 * for an internal counterparty organization, builds those receipt bills, and saves them together.
 * It also links payment bills to purchase payments (pur_pay) and checks which source bills need
 * their amounts locked. For receipt bills, genReceivingBill hands off to doGenReceivingBill. That
 * method first screens each bill with checkConditionToRec, then gathers the ids to look up into a
 * map keyed by the KEY_ constants (getNeedQueryIds, addIds). It batch-loads suppliers, customers
 * and bank accounts, reads the cs047 flag for each payee organization, and calls pushBill once for
 * each bill that qualifies. Purchase payments are created by genPurPay, which runs isSCM_CQConfig
 * and then isPushPurPay first; delPurPay finds the linked purchase payments through the conversion
 * tracker and has the remote service remove them.
 */
package kd.fi.cas.business.opservice.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款单工具类
 */

public class PaymentServiceHelper {
    public PaymentServiceHelper() {
    }

    /**
     * Keys into the map built by getNeedQueryIds; each key holds one set of ids to load in a
     * single query. This one holds the payee ids of bills whose payee type is supplier.
     */
    public final static String KEY_SUPPLIER = "key_Supplier";

    /**
     * Holds the payee ids of bills whose payee type is customer.
     */
    public final static String KEY_CUSTOMER = "key_Customer";

    /**
     * Holds the payeracctbank.id values of qualifying bills, loaded from bd_accountbanks together
     * with their company.
     */
    public final static String KEY_PAYERACCTBANK = "key_payerAcctbank";

    /**
     * Holds the payeeacctbank ids of qualifying bills; their company and bank are loaded later.
     */
    public final static String KEY_PAYEEACCTBANK = "key_payeeAcctbank";

    /**
     * Holds the payeebank.id values of qualifying bills.
     */
    public final static String KEY_PAYEEBANK = "key_payeeBank";

    /**
     * Holds the organization ids whose cs047 parameter is read. It starts with the payee ids of
     * company-type payees, and doGenReceivingBill later adds the internal companies of loaded
     * suppliers and customers.
     */
    public final static String KEY_ALLPAYEE = "key_allpayee";

    private static Log logger = LogFactory.getLog(PaymentServiceHelper.class);

    /**
     * Builds a new set on every call, so a caller may change it safely. checkConditionType rejects
     * any payment bill whose sourcebilltype appears here.
     */
    public static Set<String> getSourceBillType() {
        Set<String> set = new HashSet();
        set.add("cas_recbill");
        set.add("fca_transupbill");
        set.add("fca_transdownbill");
        set.add("cas_betransdetail");
        set.add("bei_transdetail");
        set.add("bei_intelpay");
        set.add("cfm_repaymentbill");
        set.add("cfm_interestbill");
        set.add("cfm_preinterestbill");
        return set;
    }

    /**
     * Runs the type checks on the object as passed in. Only if they pass does it reload the stored
     * bill by id, because checkConditionBizType reads paymenttype and inneraccount from that
     * stored copy.
     */
    public static boolean checkConditionToRec(DynamicObject payBill) {

        if (checkConditionType(payBill)) {
            DynamicObject pay = BusinessDataServiceHelper.loadSingle(payBill.getLong("id"), "cas_paybill");
            return checkConditionBizType(pay);
        }
        return false;
    }

    /**
     * Batch form of the check. It loads id, paymenttype and inneraccount for all the bills in one
     * cached query, and the result is keyed by bill id. Null or empty input gives an empty map. A
     * bill that is missing from the database gets a null lookup, and checkConditionBizType treats
     * null as passing.
     */
    private static Map<Long, Boolean> checkConditionToRec(DynamicObject[] payBills) {
        if (payBills == null || payBills.length == 0) {
            return new HashMap<>();
        }
        Map<Long, Boolean> returns = new HashMap<>(payBills.length);
        Set<Long> billIds = Arrays.stream(payBills).map(o -> o.getLong("id")).collect(Collectors.toSet());

        String selectFields = "id,paymenttype,inneraccount";
        QFilter filter = new QFilter("id", QCP.in, billIds);

        Map<Object, DynamicObject> bills = BusinessDataServiceHelper.loadFromCache("cas_paybill", selectFields, filter.toArray());

        for (DynamicObject payBill : payBills) {
            Long billId = payBill.getLong("id");
            if (checkConditionType(payBill)) {
                returns.put(billId, checkConditionBizType(bills.get(billId)));
            } else {
                returns.put(billId, false);
            }
        }
        return returns;
    }

    /**
     * Returns false if any of three checks fails: the bill type is excluded, the settlement type
     * is cash, or the source type is in getSourceBillType. A null billtype passes the first check.
     */
    private static boolean checkConditionType(DynamicObject payBill) {
        DynamicObject billtype = payBill.getDynamicObject("billtype");//单据类型
        if (billtype != null && (BillTypeConstants.PAYBILL_SYN.equals(billtype.getPkValue()) || BillTypeConstants.PAYBILL_CASH.equals(billtype.getPkValue()))) {//单据类型：同步单据、现金支出单不生成收款单
            return false;
        }

        DynamicObject settleType = payBill.getDynamicObject("settletype");// 结算方式If结算方式非现金结算方式
        if (BaseDataHelper.isSettleTypeCash(settleType)) {
            logger.info("====结算方式:现金");
            return false;
        }

        if (getSourceBillType().contains(payBill.getString("sourcebilltype"))) {
            logger.info("====源单不能是收款单");
            return false;
        }

        return true;
    }

    /**
     * Returns false only when the bill is present, has both a payment type and an inner account,
     * and the payment type's biztype equals FUNDS_UP. Every other case passes, including a null
     * bill.
     */
    private static boolean checkConditionBizType(DynamicObject pay) {
        if (EmptyUtil.isNoEmpty(pay)) {
            DynamicObject payType = pay.getDynamicObject("paymenttype"); //付款类型And收付业务类型为上交
            DynamicObject innerAcc = pay.getDynamicObject("inneraccount");
            if (EmptyUtil.isNoEmpty(payType) && EmptyUtil.isNoEmpty(innerAcc) && payType.getString("biztype").equals(PayAndRecBizTypeEnum.FUNDS_UP.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Batches all database lookups before the main loop, so each bill is resolved from maps in
     * memory. The only extra query is the per-bill account search for supplier and customer
     * payees.
     */
    private static void doGenReceivingBill(DynamicObject[] payBills) {
        if (payBills == null || payBills.length == 0) {
            return;
        }
        //从DB中加载数据前的条件检查
        Map<Long, Boolean> checkConds = checkConditionToRec(payBills);

        //提取单据中要查询的信息
        Map<String, Set<Long>> needQueryIds = getNeedQueryIds(payBills, checkConds, false);

        // queryDatas returns an empty map when the id set is absent, so with no supplier payees
        // the lookups below simply find nothing.
        Map<Object, DynamicObject> suppliers = queryDatas(AsstActTypeEnum.SUPPLIER.getValue(), "id,internal_company", "id", needQueryIds.get(KEY_SUPPLIER));
        Map<Object, DynamicObject> customers = queryDatas(AsstActTypeEnum.CUSTOMER.getValue(), "id,internal_company", "id", needQueryIds.get(KEY_CUSTOMER));
        Map<Object, DynamicObject> payeracctbanks = queryDatas("bd_accountbanks", "id,company", "id", needQueryIds.get(KEY_PAYERACCTBANK));
        Map<Object, DynamicObject> payeeacctbanks = queryDatas("bd_accountbanks", "id,company,bank", "id", needQueryIds.get(KEY_PAYEEACCTBANK));

        //收集内部客商对应的组织，用于查询是否配置生成收款单
        addIds(needQueryIds, suppliers.values().stream().filter(d -> !CasHelper.isEmpty(d.getDynamicObject("internal_company"))).map(o -> o.getDynamicObject("internal_company").getLong("id")).collect(Collectors.toSet()), KEY_ALLPAYEE);
        addIds(needQueryIds, customers.values().stream().filter(d -> !CasHelper.isEmpty(d.getDynamicObject("internal_company"))).map(o -> o.getDynamicObject("internal_company").getLong("id")).collect(Collectors.toSet()), KEY_ALLPAYEE);

        // This is a fallback map keyed by company id plus "!" plus account number. For example,
        // company 100 with account 6222 gives the key "100!6222". It is used when a bill has no
        // payeeacctbank or that account was not loaded.
        Map<String, DynamicObject> multiFilterbanks = queryMultiFilterBanks(payBills, payeeacctbanks, checkConds, false);

        // The keys are organization ids as strings, which is why the loop looks them up with
        // payeeAccountOrgPk.toString().
        Map<String, Boolean> isReceivingRecbills = getSystemParamBooleans(needQueryIds.get(KEY_ALLPAYEE), "cs047");

        logger.info(String.format("====checkConds:%s", checkConds.keySet()));
        logger.info(String.format("====suppliers:%s", suppliers.keySet()));
        logger.info(String.format("====customers:%s", customers.keySet()));
        logger.info(String.format("====isReceivingRecbills:%s", isReceivingRecbills.keySet()));

        List<DynamicObject> recBills = new ArrayList<>(payBills.length);
        for (DynamicObject payBill : payBills) {
            //检查数据
            if (!isTrue(checkConds.get(payBill.getLong("id")))) {
                logger.info("====checkConds为false。");
                continue;
            }

            long payee = payBill.getLong("payee");// 收款单位 用户
            // A payee id of 0 means there is no payee, so the bill is skipped.
            if (CasHelper.isEmpty(payee)) {
                continue;
            }

            Object companyId = null;
            // 3 收单逻辑判断
            String payeetype = payBill.getString("payeetype");// 收款人类型If供应商等于内部客商 && 收款单位有归属组织 else 客户等于内部客商 && 收款单位有归属组织
            // For supplier and customer payees, the receiving organization is the internal_company
            // of the loaded record. A payee without one is not internal and produces no receipt
            // bill.
            if (AsstActTypeEnum.SUPPLIER.getValue().equals(payeetype)) {// 供应商
                // 查询该供应商类型是否＝内部客商
                DynamicObject supplierDO = suppliers.get(payee);
                DynamicObject internal_company = supplierDO.getDynamicObject("internal_company");
                if (CasHelper.isEmpty(internal_company)) {
                    logger.info("====SUPPLIER非内部客商。");
                    continue;
                } else {
                    companyId = internal_company.getPkValue();
                }
            } else if (AsstActTypeEnum.CUSTOMER.getValue().equals(payeetype)) {// 客户
                // 查询该客户类型是否＝内部客商
                DynamicObject customerDO = customers.get(payee);
                DynamicObject internal_company = customerDO.getDynamicObject("internal_company");
                if (CasHelper.isEmpty(internal_company)) {
                    logger.info("====CUSTOMER非内部客商。");
                    continue;
                } else {
                    companyId = internal_company.getPkValue();
                }
            } else if (AsstActTypeEnum.COMPANY.getValue().equals(payeetype)) {// 内部客商
                // 是否有“归属组织”组织
                companyId = payee;
            } else {
                logger.info("====无逻辑分支。");
                continue;
            }
            //收款单位属于内部组织
            // 收款单位的收款账户是否存在

            DynamicObject payerAccount = payeracctbanks.get(payBill.getLong("payeracctbank.id"));
            DynamicObject payeeAccount = null;

            // Payee account lookup order: first the bill's own payeeacctbank, then the
            // "company!number" fallback map, then, for supplier and customer payees only, a
            // per-bill query.
            Long payeeacctbank = payBill.getLong("payeeacctbank");
            if (payeeacctbank != null && payeeacctbank != 0) {
                payeeAccount = payeeacctbanks.get(payeeacctbank);
            }
            if (payeeAccount == null) {
                payeeAccount = multiFilterbanks.get(companyId + "!" + payBill.getString("payeebanknum"));
            }
            if (payeeAccount == null && !AsstActTypeEnum.COMPANY.getValue().equals(payeetype)) {
                // 供应商/客户按其内部公司查找收款账户
                Set<Long> payeeOrgIds = new HashSet<>(1);
                // The cast assumes the internal company's primary key is a Long. The query filters
                // on the payee bank number, normal status and this organization.
                payeeOrgIds.add((Long) companyId);
                Map<Object, DynamicObject> banks = BusinessDataServiceHelper.loadFromCache("bd_accountbanks", "company,id,openorg,bankaccountnumber,bank",
                        new QFilter[]{new QFilter("bankaccountnumber", QCP.equals, payBill.getString("payeebanknum")),
                                new QFilter("acctstatus", QCP.equals, "normal"), AccountBankHelper.getAccountBankFilterByOrg(payeeOrgIds)});
                for (DynamicObject bank : banks.values()) {
                    // If several accounts match, the last one that belongs to companyId wins.
                    // equals on the boxed values only matches when companyId is a Long.
                    if (companyId.equals(bank.getLong("company.id"))) {
                        payeeAccount = bank;
                    }
                }
            }

            // A receipt bill needs both accounts, so a bill missing either one is skipped.
            if (payeeAccount == null || payerAccount == null) {
                logger.info("====收付款账户不能为空");
                continue; // 收付款账户不存在，跳过
            }
            // The payee side uses the resolved organization, while the payer side uses the company
            // of the payer account. If the two are equal, no receipt bill is made.
            Long payeeAccountOrgPk = (Long) companyId;
            Long payerAccountOrgPk = (Long) payerAccount.getDynamicObject("company").getPkValue();
            if (payerAccountOrgPk.equals(payeeAccountOrgPk)) {
                logger.info("====收付款账户所属组织不能相同");
                continue;// 【付款账户的组织】等于【收款账户的组织】
            }
            //  判断收款单位的组织参数=是，则执行推单转换 “付款单生成收款单”
            Boolean isReceivingRecbill = isTrue(isReceivingRecbills.get(payeeAccountOrgPk.toString()));

            logger.info(String.format("====对方公司参数为接收收款回单的:isReceivingRecbill:%s", isReceivingRecbill));
            logger.info(String.format("====对方公司参数为接收收款回单的:%s", SerializationUtils.toJsonString(payeeAccountOrgPk)));

            if (isReceivingRecbill) {// 根据规则决定单据是否流转到下游
                // pushBill throws on any pushing or initialization problem. Nothing catches it
                // here, so one failing bill stops the whole batch before anything is saved.
                recBills.add(pushBill(payBill, payeeAccountOrgPk, payeeAccount));
            }
        }

        logger.info(String.format("recBills.size():%s", (recBills == null ? 0 : recBills.size())));
        // All receipt bills built in this call are saved by a single save operation on
        // cas_recbill.
        if (recBills.size() > 0) {
            OperateServiceHelper.execOperate("save", "cas_recbill", recBills.toArray(new DynamicObject[]{}), OperateOption.create());
        }
    }

    /**
     * Pushes the payment bill through the conversion rules and requires exactly one receipt bill
     * back; zero or several raises KDBizException. It then fills in the organization, payee bank,
     * exchange-rate table, date and rate.
     */
    private static DynamicObject pushBill(DynamicObject payBill, Long payeeAccountOrgPk, DynamicObject payeeAccount) {
        DynamicObject[] recBills = CasBotpHelper.push(payBill, "cas_recbill");// 付款生成收款协同(1-N)
        if (recBills == null || recBills.length == 0) {
            throw new KDBizException(ResManager.loadKDString("收付协同未生成收款单", "PaymentServiceHelper_0", "fi-cas-business"));
        }
        if (recBills.length > 1) {
            throw new KDBizException(ResManager.loadKDString("收付协同生成收款单数量大于1，请检查BOTP配置！", "PaymentServiceHelper_1", "fi-cas-business"));
        }
        DynamicObject recBill = recBills[0];
        // org is filled with the payee organization through setValueIfAbsent and then read back.
        // The checks that follow use whatever organization the pushed bill ends up with.
        DynamicObjectHelper.setValueIfAbsent(recBill, "org", payeeAccountOrgPk);
        Long orgId = DynamicObjectHelper.getPk(recBill, "org");
        // 校验组织是否初始化、初始化是否启用
        if (!SystemStatusCtrolHelper.isInitEnable(orgId)) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org", "name");
            throw new KDBizException(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(org, "name")));
        }
        DynamicObjectHelper.setValueIfAbsent(recBill, "payeebank", payeeAccount.get("bank"));
        //根据付款单信息更改汇率表汇率日期
        // 付款单的源单汇率表、汇率日期不为空，则写到收款单
        recBill.set("exratetable", payBill.getDynamicObject("exratetable") != null ? payBill.getDynamicObject("exratetable") : SystemStatusCtrolHelper.getExrateTable(orgId));// 参照基本信息 汇率表
        recBill.set("exratedate", payBill.getDate("exratedate") != null ? payBill.getDate("exratedate") : DateUtils.getCurrentDate());// 参照基本信息 汇率日期
        //汇率
        DynamicObject currency = recBill.getDynamicObject("currency");// 单据币别
        DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);// 本位币
        BigDecimal exchangeRate = recBill.getBigDecimal("exchangerate");
        // The rate is recomputed only when it is empty or exactly 1. For example, a USD bill in a
        // CNY organization with rate 1 gets the direct rate from the table at exratedate. A bill
        // already in the base currency keeps its rate.
        if (CasHelper.isEmpty(exchangeRate) || exchangeRate.compareTo(BigDecimal.ONE) == 0) {// 汇率为空，或为1时，汇率取值逻辑：如果单据币别同本位币别，汇率取值为1；如果单据币别不同本位币时，取汇率表中的当前汇率。
            if (currency != null && baseCurrency != null) {
                long srcCurrencyId = currency.getLong("id");
                long destCurrencyId = baseCurrency.getLong("id");
                boolean isCurrencyDifferent = (srcCurrencyId != destCurrencyId);
                if (isCurrencyDifferent) {
                    Date exrateDate = recBill.getDate("exratedate");
                    DynamicObject exrateTable = recBill.getDynamicObject("exratetable");
                    if (CasHelper.isNotEmpty(exrateTable)) {
                        exchangeRate = BaseDataHelper.getExchangeRateByTable(srcCurrencyId, destCurrencyId, orgId, exrateDate, exrateTable.getLong("id"));// 直接汇率
                    }
                }
            }
            // Written back even when unchanged. A missing currency or an empty table leaves the
            // original value in place.
            recBill.set("exchangerate", exchangeRate);
        }

        //付款单收款方为内部公司，反写收款单的收款银行为当前内部公司的开户银行
        DynamicObject payerbank = payBill.getDynamicObject("payeebank");
        // When the payment bill has a payee bank, the bd_finorginfo record whose bebank matches it
        // is loaded. That record replaces the payeebank set earlier in this method.
        if (payerbank != null) {
            DynamicObject finorginfo = BusinessDataServiceHelper.loadSingle("bd_finorginfo", "id", new QFilter[]{new QFilter("bebank.id", QCP.equals, payerbank.getPkValue())});
            recBill.set("payeebank", finorginfo);
        }
        return recBill;
    }

    /**
     * Null or empty input returns an empty map without a query. Otherwise it reads cs047 for the
     * listed organizations and converts each value with SystemParameterHelper.getBoolean, keeping
     * the keys as returned.
     */
    private static Map<String, Boolean> getSystemParamBooleans(Set<Long> orgIds, String Key) {

        if (orgIds == null || orgIds.size() == 0) {
            return new HashMap<>();
        }
        Map<String, Boolean> returns = new HashMap<>(orgIds.size());
        List<Long> orgs = orgIds.stream().map(o -> o).collect(Collectors.toList());
        Map<String, Object> sysParams = SystemParameterHelper.getSystemParamsByOrgIds(orgs, "cs047");
        for (Map.Entry<String, Object> sysParam : sysParams.entrySet()) {
            returns.put(sysParam.getKey(), SystemParameterHelper.getBoolean(sysParam.getValue()));
        }
        return returns;
    }

    /**
     * Null or empty values skip the query and return an empty map. Otherwise it does one cached
     * load with an "in" filter, and the result is keyed by primary key.
     */
    public static Map<Object, DynamicObject> queryDatas(String formId, String selectFields,
                                                        String filtField, Set<Long> values) {
        if (values == null || values.size() == 0) {
            return new HashMap<>();
        }
        QFilter filter = new QFilter(filtField, QCP.in, values);
        return BusinessDataServiceHelper.loadFromCache(formId, selectFields, filter.toArray());
    }

    //提取单据中要查询的信息: 付款单，需要查询的类型
    public static Map<String, Set<Long>> getNeedQueryIds(DynamicObject[] payBills,
                                                         Map<Long, Boolean> checkConds, boolean fromConvert) {
        // The map starts empty, and sets are created only when an id is added. A key with nothing
        // to look up is therefore absent rather than holding an empty set.
        Map<String, Set<Long>> returns = new HashMap<>(16);
        if (payBills == null || payBills.length == 0) {
            return returns;
        }

        for (DynamicObject payBill : payBills) {// 1 校验单据
            // With fromConvert true, checkConds is not read and may be null. Otherwise every bill
            // id must be present in it.
            if (!fromConvert) {
                if (!checkConds.get(payBill.getLong("id")))
                    continue;
            }
            long payee = payBill.getLong("payee");// 收款单位 用户
            if (CasHelper.isEmpty(payee)) {
                continue;
            }
            String payeetype = payBill.getString("payeetype");// 收款人类型If供应商等于内部客商 && 收款单位有归属组织 else 客户等于内部客商 && 收款单位有归属组织
            // Only bills with a non-zero payee of supplier, customer or company type contribute
            // ids. Their three account ids are collected only after the payee type is accepted.
            if (AsstActTypeEnum.SUPPLIER.getValue().equals(payeetype)) {// 供应商
                // 查询该供应商类型是否＝内部客商
                addIds(returns, payee, KEY_SUPPLIER);
            } else if (AsstActTypeEnum.CUSTOMER.getValue().equals(payeetype)) {// 客户
                // 查询该客户类型是否＝内部客商
                addIds(returns, payee, KEY_CUSTOMER);
            } else if (AsstActTypeEnum.COMPANY.getValue().equals(payeetype)) {// 内部客商
                // 是否有“归属组织”组织
                addIds(returns, payee, KEY_ALLPAYEE);
            } else {
                continue;
            }
            addIds(returns, payBill.getLong("payeebank.id"), KEY_PAYEEBANK);
            addIds(returns, payBill.getLong("payeracctbank.id"), KEY_PAYERACCTBANK);
            addIds(returns, payBill.getLong("payeeacctbank"), KEY_PAYEEACCTBANK);
        }
        return returns;
    }

    /**
     * Ignores null and 0, so bills without an account add no empty ids to the query sets.
     */
    private static void addIds(Map<String, Set<Long>> key_queryIds, Long id, String key) {
        if (id == null || id == 0) {
            return;
        }
        Set<Long> id_all = key_queryIds.computeIfAbsent(key, k -> new HashSet<>(16));
        id_all.add(id);
    }

    /**
     * Does nothing for a null or empty set. Otherwise it merges into the set stored under the key,
     * creating that set first if needed.
     */
    public static void addIds(Map<String, Set<Long>> key_queryIds, Set<Long> ids, String key) {
        if (ids != null && ids.size() > 0) {
            Set<Long> id_all = key_queryIds.computeIfAbsent(key, k -> new HashSet<>(16));
            id_all.addAll(ids);
        }
    }

    /**
     * Treats null as false, so missing map entries count as a failed check.
     */
    private static boolean isTrue(Boolean boolValue) {
        return boolValue != null && boolValue == true;
    }

    /**
     * Collects the bank numbers and organizations of bills whose payee account is absent or was
     * not loaded. It loads all normal accounts matching any of those numbers in any of those
     * organizations, then keys them as company id plus "!" plus number.
     */
    public static Map<String, DynamicObject> queryMultiFilterBanks(DynamicObject[] payBills,
                                                                   Map<Object, DynamicObject> payeeacctbanks, Map<Long, Boolean> checkConds, boolean fromConvert) {
        if (payBills == null || payBills.length == 0) {
            return new HashMap<>();
        }
        Set<String> filter_payeebanknum = new HashSet<>(payBills.length);
        Set<Long> orgIds = new HashSet<>(payBills.length);
        for (DynamicObject payBill : payBills) {
            // With fromConvert true, checkConds is ignored and every bill with a payee is
            // considered.
            if (!fromConvert && !isTrue(checkConds.get(payBill.getLong("id")))) {
                continue;
            }
            Long payee = payBill.getLong("payee");
            if (CasHelper.isEmpty(payee)) {
                continue;
            }
            // 收款账户找不到，就取收款单位的银行类型为账号，收款单位所属组织=账号.银行账户所属组织，收款单位为账号.银行账户的开立组织
            Long payeeacctbank = payBill.getLong("payeeacctbank");
            // && binds tighter than ||. The test therefore reads: the id is non-zero but missing
            // from payeeacctbanks, or the id is null, or the id is 0.
            if (payeeacctbank != null && payeeacctbank != 0 && payeeacctbanks.get(payeeacctbank) == null || payeeacctbank == null || payeeacctbank == 0) {

                filter_payeebanknum.add(payBill.getString("payeebanknum"));
                // In conversion mode the bill's own org is used. Otherwise the payee id is used,
                // and it goes through AccountBankHelper's organization filter below.
                orgIds.add(fromConvert ? (Long) payBill.getDynamicObject("org").getPkValue() : payee);
            }
        }
        Map<Object, DynamicObject> queryDatas = new HashMap<>(filter_payeebanknum.size());
        if (filter_payeebanknum.size() > 0) {
            QFilter banknumFilter = new QFilter("bankaccountnumber", QCP.in, filter_payeebanknum);
            QFilter acctstatusFilter = new QFilter("acctstatus", QCP.equals, "normal");
            // Numbers and organizations are matched as two separate sets, not as pairs. The
            // composite key below pairs them again.
            QFilter companyFilter = fromConvert ? new QFilter("company", QCP.in, orgIds) : AccountBankHelper.getAccountBankFilterByOrg(orgIds);
            queryDatas = BusinessDataServiceHelper.loadFromCache("bd_accountbanks", "company,id,openorg,bankaccountnumber,bank",
                    new QFilter[]{banknumFilter, acctstatusFilter, companyFilter});
        }
        // Collectors.toMap throws IllegalStateException if two loaded accounts share both company
        // and account number.
        return queryDatas.values().stream().collect(Collectors.toMap(o -> o.getLong("company.id") + "!" + o.getString("bankaccountnumber"), o -> o));
    }

    /**
     * 收款人生成收款单：原生生成收款单方法
     */
    public static void genReceivingBill(DynamicObject[] payBills) {
        doGenReceivingBill(payBills);
    }

    /**
     * 收款人生成收款单：原生生成收款单方法
     */
    public static void genReceivingBill(DynamicObject payBill) {
        // Wraps a single bill in an array so single and batch calls take the same path.
        genReceivingBill(new DynamicObject[]{payBill});
    }

    /**
     * Calls the remote purchasing service. Any exception, a null result, or a result whose string
     * form is not "true" (case-insensitive) gives FALSE.
     */
    public static Boolean isSCM_CQConfig() {
        Object result = null;
        try {
            result = DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService", "isCQConfig", new Object[0]);
        } catch (Exception e) {
            //接口调用失败时视为未开启供应商协同
            logger.info("===未开启供应商协同");
        }
        if (CasHelper.isNotEmpty(result) && Boolean.parseBoolean(result.toString())) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Checks in order: the bill's opening organization, collaboration being switched on, and
     * isPushPurPay on a reloaded copy. The genpurpay operation then runs on the object as passed
     * in.
     */
    public static void genPurPay(DynamicObject payBill) {
        //开户组织为空，不操作。
        if (CasHelper.isEmpty(payBill.getDynamicObject("openorg"))) {
            return;
        }

        //不启用协同不操作。
        if (isSCM_CQConfig()) {
            // Reloaded by primary key and the bill's own entity name, so isPushPurPay sees the
            // stored payee and payment type.
            DynamicObject info = BusinessDataServiceHelper.loadSingle(payBill.getPkValue(), payBill.getDynamicObjectType().getName());
            //供应商不协同，不操作。
            if (isPushPurPay(info)) {
                OperateServiceHelper.execOperate("genpurpay", "cas_paybill", new DynamicObject[]{payBill}, OperateOption.create(), true);
            }
        }
    }

    /**
     * Each payment bill's linked purchase payment is found one by one through getTargetBill. The
     * collected ids are then sent in one remote unaudit-and-delete call.
     */
    public static void delPurPay(DynamicObject[] payBills) {
        Object[] array = Stream.of(payBills).map(DataEntityBase::getPkValue).toArray();
        List<Object> ids = new ArrayList<>();
        for (Object id : array) {
            DynamicObject purPay = PaymentServiceHelper.getTargetBill("cas_paybill", id, "pur_pay");
            if (null != purPay) {
                ids.add(purPay.getPkValue());
            }
        }
        if (!CollectionUtils.isEmpty(ids)) {
            Map<String, Object> map = new HashMap<>();
            map.put("ids", ids);
            map.put("entityName", "pur_pay");
            // The remote call runs in a new transaction. A failure reported by the service is
            // raised as KDBizException carrying the returned message.
            try (TXHandle tx = TX.requiresNew()) {
                Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService",
                        "unAuditAndDeleteBill", new Object[]{map});
                boolean success = (boolean) result.get("success");
                if (!success) {
                    throw new KDBizException((String) result.get("message"));
                }
            }
        }
    }

    /**
     * The id must be a Long for the cast. Only one target is loaded, taken from the HashSet, so
     * with several linked targets the choice follows the set's iteration order.
     */
    public static DynamicObject getTargetBill(String currEntity, Object currEntityId, String targetEntity) {
        Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills(currEntity, new Long[]{(Long) currEntityId});
        return getBillFromBotpMap(targetEntity, botpMap);
    }

    private static DynamicObjectCollection getTargetBill(String currEntity, String selectFields,
                                                         Set<Long> currEntityIds, String targetEntity) {
        // Returns null rather than an empty collection for null or empty ids, and dyColToMap turns
        // null into an empty map.
        if (currEntityIds == null || currEntityIds.size() == 0) {
            return null;
        }
        Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills(currEntity, currEntityIds.toArray(new Long[0]));
        return getBillFromBotpMapBatch(targetEntity, selectFields, botpMap);
    }

    private static DynamicObject getBillFromBotpMap(String entityName, Map<String, HashSet<Long>> map) {
        DynamicObject sourceBill = null;
        // The map from the tracker is keyed by target entity name. A missing or empty entry leaves
        // the result null.
        HashSet<Long> sourceIds = map.get(entityName);
        if (!CollectionUtils.isEmpty(sourceIds)) {
            Long id = sourceIds.iterator().next();
            sourceBill = BusinessDataServiceHelper.loadSingle(id, entityName);
        }
        return sourceBill;
    }


    private static DynamicObjectCollection getBillFromBotpMapBatch(String entityName, String selectFields,
                                                                   Map<String, HashSet<Long>> map) {
        // Returns null when the map or the entity's entry is missing. Otherwise it queries only
        // the selected fields for the tracked ids.
        Set<Long> sourceIds = map == null ? null : map.get(entityName);
        if (!CollectionUtils.isEmpty(sourceIds)) {
            QFilter filter = new QFilter("id", QCP.equals, sourceIds);
            DynamicObjectCollection sourceBill = QueryServiceHelper.query(entityName, selectFields, filter.toArray());
            return sourceBill;
        } else {
            return null;
        }
    }

    /**
     * A bill maps to true only if all of these hold: it has no tracked pur_pay yet, its payee type
     * is bd_supplier, that supplier has issuppcolla set, and its payment type has ispartpayment
     * set. Bills failing any of these map to false.
     */
    public static Map<Long, Boolean> isPushPurPay(DynamicObject[] payBills) {
        Map<Long, Boolean> returns = new HashMap<>(payBills.length);
        Set<Long> payBillIds = Arrays.stream(payBills).map(o -> o.getLong("id")).collect(Collectors.toSet());
        DynamicObjectCollection purPayBills = getTargetBill("cas_paybill", "id", payBillIds, "pur_pay");
        Map<Long, DynamicObject> purPayBillsMap = dyColToMap(purPayBills);
        DynamicObjectCollection payees = queryPayees(payBills, purPayBillsMap);
        Map<Long, DynamicObject> payeesMap = dyColToMap(payees);
        for (DynamicObject payBill : payBills) {
            boolean needPut = false;
            Long payBillId = payBill.getLong("id");
            if (isNeedDo(purPayBillsMap, payBillId)) {
                String payeetype = payBill.getString("payeetype");
                if (payeetype.equals("bd_supplier")) {
                    // Any exception while reading the supplier or payment type, such as a null
                    // paymenttype, counts as false for that bill only.
                    try {
                        DynamicObject supplier = payeesMap.get(payBill.getLong("payee"));
                        // A supplier that was not loaded yields FALSE through Optional.
                        boolean issuppcolla = Optional.ofNullable(supplier).map(vaule -> supplier.getBoolean("issuppcolla")).orElse(Boolean.FALSE);
                        if (issuppcolla) {
                            DynamicObject paymenttype = payBill.getDynamicObject("paymenttype");
                            boolean ispartpayment = paymenttype.getBoolean("ispartpayment");
                            if (ispartpayment) {
                                needPut = true;
                            }
                        }
                    } catch (Exception e) {
                        needPut = false;
                    }
                }
            }
            returns.put(payBillId, needPut);
        }
        return returns;
    }

    /**
     * True when the tracker found no target for this bill, which includes when no map was built.
     */
    private static boolean isNeedDo(Map<Long, DynamicObject> purPayBillMaps, Long payBillId) {
        return purPayBillMaps == null || purPayBillMaps.get(payBillId) == null;
    }

    /**
     * Only bills without a tracked target contribute payee ids. All of them are looked up in
     * bd_supplier, which is the only table isPushPurPay reads from this result.
     */
    private static DynamicObjectCollection queryPayees(DynamicObject[] payBills, Map<Long, DynamicObject> purPayBillsMap) {
        Set<Long> payeeIds = new HashSet<>(payBills.length);
        for (DynamicObject payBill : payBills) {
            if (isNeedDo(purPayBillsMap, payBill.getLong("id"))) {
                payeeIds.add(payBill.getLong("payee"));
            }
        }
        if (payeeIds.size() > 0) {
            QFilter filter = new QFilter("id", QCP.in, payeeIds);
            return QueryServiceHelper.query("bd_supplier", "id,issuppcolla", filter.toArray());
        }
        return null;
    }

    /**
     * Null gives an empty map, so callers can call get without a null check. A duplicate id would
     * make toMap throw.
     */
    private static Map<Long, DynamicObject> dyColToMap(DynamicObjectCollection dyCols) {

        return dyCols == null ? new HashMap<>() : dyCols.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o));
    }

    public static boolean isPushPurPay(DynamicObject payBill) {
        Map<Long, Boolean> results = isPushPurPay(new DynamicObject[]{payBill});
        // Returns the single entry's value, or false if the map is null or empty.
        return results == null || results.size() == 0 ? false : results.values().iterator().next();
    }

    /**
     * Only an ap_payapply source needs a lookup. It returns true when that payment request's own
     * source is ap_finapbill or ar_finarbill; any other source type returns false without a query.
     */
    public static boolean isNeedLockAmt(String sourceBillType, Long sourceBillId) {
        if ("ap_payapply".equals(sourceBillType)) {
            // 付款申请单没有收付款工作台下推业务，所以不存在付款申请单上收款方式标识“多收单位账号收款”字段，需要查询付款申请单的源单判断
            DynamicObject[] applys = BusinessDataServiceHelper.load("ap_payapply", "id,sourcebilltype", new QFilter[]{new QFilter("id", QCP.equals, sourceBillId)});
            if (applys != null && applys.length > 0 && ("ap_finapbill".equals(applys[0].getString("sourcebilltype")) || "ar_finarbill".equals(applys[0].getString("sourcebilltype")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取需要锁定金额的源单id
     */
    public static Set<Long> getNeedLockAmtSourceIds(String sourceBillType, Set<Long> sourceBillIds) {
        // Returns an empty set unless the type is ap_payapply and ids are given. When it does
        // query, the result replaces the initial set.
        Set<Long> ids = new HashSet<>(0);
        if ("ap_payapply".equals(sourceBillType) && EmptyUtil.isNoEmpty(sourceBillIds)) {
            QFilter[] qFilters = {new QFilter("id", QCP.in, sourceBillIds)};
            // 付款申请单没有收付款工作台下推业务，所以不存在付款申请单上收款方式标识“多收单位账号收款”字段，需要查询付款申请单的源单判断
            DynamicObjectCollection apAppBills = QueryServiceHelper.query("ap_payapply", "id,sourcebilltype", qFilters);
            if (EmptyUtil.isNoEmpty(apAppBills)) {
                // Keeps only the payment requests whose own source is ap_finapbill or
                // ar_finarbill. The parallel stream still collects into a single set.
                ids = apAppBills.parallelStream()
                        .filter(d -> "ap_finapbill".equals(d.getString("sourcebilltype")) || "ar_finarbill".equals(d.getString("sourcebilltype")))
                        .map(d -> d.getLong("id")).collect(Collectors.toSet());
            }
        }
        return ids;
    }
}
