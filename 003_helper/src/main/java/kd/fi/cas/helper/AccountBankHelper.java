/*
 * Static lookups and checks for bank account records of the "bd_accountbanks" entity. They build
 * query filters by owning company, creating org, org authorization and account status, load
 * account ids, currencies and banks, and decide whether organizations may use given accounts.
 * Authorization checks go through the platform's base-data filter for the entity. The batch
 * entrust check instead reads the account usage table with SQL and falls back to orgs linked by an
 * "accounting2capital" relation, with isEntrustCanUseAccounts and validateAccountAuthByOrgs
 * filling one shared string-keyed result map. Balance-adjustment checks compare a journal or
 * statement date with the latest adjustment for the same org, account and currency, and return a
 * localized message, or an empty string when allowed.
 */
package kd.fi.cas.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.pojo.book.BookCheckResult;
import kd.fi.cas.pojo.book.BookInfo;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * Every member is static and no state is kept between calls apart from the logger and a fixed
 * status array, so methods can be called in any order.
 */
public class AccountBankHelper {

    /**
     * Used by the batch balance-adjustment and entrust checks to trace timings, inputs and
     * intermediate sets.
     */
    private static Log log = LogFactory.getLog(AccountBankHelper.class);

    /**
     * 根据银行账号ID获取银行账号单据数据
     *
     * @param id
     * @return
     */
    public static DynamicObject getAccountBankById(long id) {

        // Loads the complete account record by primary key through the cache-backed loader instead
        // of a plain query.
        return BusinessDataServiceHelper.loadSingleFromCache(id, "bd_accountbanks");
    }

    /**
     * 根据组织查询当前组织下的银行账号ID
     *
     * @param orgId
     * @return
     */
    public static List<Long> getAcctBankByOrg(long orgId) {

        // Wraps the single org in a one-element list so both overloads share one filter path.
        return getAcctBankByOrg(Collections.singletonList(orgId));
    }

    /**
     * 根据组织查询当前组织下的银行账号ID
     *
     * @param orgIdList
     * @return
     */
    public static List<Long> getAcctBankByOrg(List<Long> orgIdList) {

        // getAccountFilter matches only the company field with no status condition, so closed
        // accounts are returned too, and accounts an org is merely authorized to use are not.
        QFilter[] filters = getAccountFilter(orgIdList);
        // Only the id property is requested because just the primary keys are collected.
        DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountbanks", "id", filters);
        List<Long> accountPks = new ArrayList<>(accounts.length);
        for (DynamicObject account : accounts) {
            accountPks.add((Long) account.getPkValue());
        }
        // Empty list when no account matches; the pk is cast to Long, so the entity key must be a
        // long.
        return accountPks;
    }

    /**
     * 获取有效的银行账号pks
     *
     * @param orgIds 使用组织
     * @return
     */
    public static List<Long> getUseableAccountPks(Collection<Long> orgIds) {

        // Combines the org authorization filter with the normal/closing status filter, so frozen,
        // changing and closed accounts are left out.
        QFilter[] filters = getUsableAccountFilter(orgIds);
        DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountbanks", "id", filters);
        List<Long> accountPks = new ArrayList<>(accounts.length);
        for (DynamicObject account : accounts) {
            accountPks.add((Long) account.getPkValue());
        }
        return accountPks;
    }

    /**
     * 验证指定的银行账号是否在组织授权内，并且状态为正常、冻结或销户中
     *
     * @param orgId      验证账号所属组织
     * @param acctBankId 验证银行ID
     * @return
     */
    public static boolean canUseAccount(long orgId, long acctBankId) {

        // Only acctstatus is read from this row; the status test runs after the authorization
        // load, which does its own query.
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountbanks", "company,acctstatus", new QFilter("id", "=", acctBankId).toArray());

        // Accepts three statuses; "changing" fails here, although the batch checks below accept
        // it.
        return validateAccountAuthByOrg(orgId, acctBankId) &&
                ("normal".equals(account.getString("acctstatus")) || "freeze".equals(account.getString("acctstatus")) || "closing".equals(account.getString("acctstatus")));
    }

    /**
     * 批量验证指定的银行账号是否在组织授权内，并且状态为正常、销户中、冻结或变更中
     *
     * @param checkMap key:验证账号所属组织；value:验证银行ID
     * @return
     */
    public static boolean batchCanUseAccount(Map<Long, Set<Long>> checkMap) {
        // Each org is checked independently; the first failing org ends the call with false, so
        // later entries are never queried.
        for (Map.Entry<Long, Set<Long>> entry : checkMap.entrySet()) {
            Long orgId = entry.getKey();
            Set<Long> acctBankIdList = entry.getValue();
            // Restricts to the requested ids, then narrows to those this org is authorized to use.
            QFilter qFilter = new QFilter("id", "in", acctBankIdList);
            qFilter.and(getAccountBankFilterByOrg(orgId));
            DynamicObject[] accountBanks = BusinessDataServiceHelper.load("bd_accountbanks", "id,acctstatus", new QFilter[]{qFilter});
            // The count comparison catches ids that are missing or not authorized: for org 1 with
            // ids {10, 11} where only 10 passes the filter, 1 row against a set size of 2 gives
            // false. The ids arrive in a Set, so duplicates cannot inflate the expected count.
            boolean flag = (accountBanks.length == acctBankIdList.size()) ? Boolean.TRUE : Boolean.FALSE;
            if (flag) {
                for (DynamicObject account : accountBanks) {
                    // Allowed statuses here are normal, closing, freeze and changing; any other
                    // status fails the whole call.
                    if (!("normal".equals(account.getString("acctstatus")) || "closing".equals(account.getString("acctstatus")) || "freeze".equals(account.getString("acctstatus"))|| "changing".equals(account.getString("acctstatus")))) {
                        return false;
                    }
                }
            } else {
                return false;
            }
        }
        // Also returned for an empty map, since no org was ever checked.
        return true;
    }

    /**
     * Same per-org test as batchCanUseAccount, but it records a verdict for every org instead of
     * stopping at the first failure.
     */
    public static Map<Long, Boolean> batchCanUseAccountMap(Map<Long, Set<Long>> checkMap) {
        Map<Long, Boolean> checkResult = new HashMap<>(2);
        for (Map.Entry<Long, Set<Long>> entry : checkMap.entrySet()) {
            Long orgId = entry.getKey();
            Set<Long> acctBankIdList = entry.getValue();
            QFilter qFilter = new QFilter("id", "in", acctBankIdList);
            qFilter.and(getAccountBankFilterByOrg(orgId));
            DynamicObject[] accountBanks = BusinessDataServiceHelper.load("bd_accountbanks", "id,acctstatus", new QFilter[]{qFilter});
            boolean flag = (accountBanks.length == acctBankIdList.size()) ? Boolean.TRUE : Boolean.FALSE;
            if (flag) {
                // Starts true and turns false on the first account whose status is outside the
                // four accepted values.
                Boolean check = Boolean.TRUE;
                for (DynamicObject account : accountBanks) {
                    if (!("normal".equals(account.getString("acctstatus")) || "closing".equals(account.getString("acctstatus")) || "freeze".equals(account.getString("acctstatus"))|| "changing".equals(account.getString("acctstatus")))) {
                        check = Boolean.FALSE;
                        break;
                    }
                }
                checkResult.put(orgId, check);
            } else {
                // Missing or unauthorized ids make the whole org false without inspecting
                // statuses.
                checkResult.put(orgId, Boolean.FALSE);
            }
        }
        return checkResult;
    }

    /**
     * Per-object variant: each object's payer account is checked against that object's own org,
     * one query per object.
     */
    public static Map<DynamicObject, Boolean> batchCanUseAccountMap(List<DynamicObject> dynamicObjects) {
        Map<DynamicObject, Boolean> checkResult = new HashMap<>(2);

        // Objects without a payeracctbank are dropped here and get no entry in the result;
        // Collectors.toMap throws IllegalStateException if the same object occurs twice in the
        // list.
        Map<DynamicObject, Long> objToAccId = dynamicObjects.stream().filter(o -> o.getDynamicObject("payeracctbank") != null)
                .collect(Collectors.toMap(Function.identity(), o -> o.getDynamicObject("payeracctbank").getLong("id")));
        for (Map.Entry<DynamicObject, Long> entry : objToAccId.entrySet()) {
            DynamicObject obj = entry.getKey();
            // The object must carry a non-null org reference for this read.
            Long orgId = entry.getKey().getDynamicObject("org").getLong("id");
            Long acctBankId = entry.getValue();
            QFilter qFilter = new QFilter("id", "=", acctBankId);
            qFilter.and(getAccountBankFilterByOrg(orgId));
            DynamicObject[] accountBanks = BusinessDataServiceHelper.load("bd_accountbanks", "id,acctstatus", new QFilter[]{qFilter});
            // Exactly one row means the account exists and is authorized for the object's org; its
            // status is then tested.
            boolean flag = accountBanks.length == 1 ? Boolean.TRUE : Boolean.FALSE;
            if (flag) {
                Boolean check = Boolean.TRUE;
                for (DynamicObject account : accountBanks) {
                    if (!("normal".equals(account.getString("acctstatus")) || "closing".equals(account.getString("acctstatus")) || "freeze".equals(account.getString("acctstatus"))|| "changing".equals(account.getString("acctstatus")))) {
                        check = Boolean.FALSE;
                        break;
                    }
                }
                checkResult.put(obj, check);
            } else {
                checkResult.put(obj, Boolean.FALSE);
            }
        }
        return checkResult;
    }

    /**
     * 验证指定的银行账号未销户，且在组织或其委托的资金组织授权内
     *
     * @param orgId      验证账号所属组织
     * @param acctBankId 验证银行ID
     * @return
     */
    public static boolean isEntrustCanUseAccount(long orgId, long acctBankId) {

        // Only the status is read; the company column is selected but not used below.
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountbanks", "company,acctstatus", new QFilter("id", "=", acctBankId).toArray());
        // Only "closed" is rejected here; any other status, including freeze or changing, goes on
        // to the authorization checks.
        boolean accountStatus = !"closed".equals(account.getString("acctstatus"));
        if(accountStatus){
            // Direct authorization for the org wins without looking at org relations.
            boolean canUse = validateAccountAuthByOrg(orgId, acctBankId);
            if(canUse){
                return true;
            }else{
                // Looks for the preset "accounting2capital" relation whose from-org is the given
                // org.
                QFilter fromOrgFilter = new QFilter("fromorg", "=", orgId);
                QFilter numberFilter = new QFilter("typerelation.number", "=", "accounting2capital");
                QFilter isPreSetFilter =new QFilter("typerelation.ispreset", "=", "1");
                QFilter[] qFilters = fromOrgFilter.and(numberFilter).and(isPreSetFilter).toArray();
                // The relation's toorg becomes the org whose authorization decides the result.
                DynamicObject orgRelation = BusinessDataServiceHelper.loadSingle("bos_org_orgrelation", "toorg", qFilters);
                if(Objects.nonNull(orgRelation)){
                    DynamicObject toOrg = orgRelation.getDynamicObject("toorg");
                    // With a relation found, the answer rests only on whether the related org may
                    // use the account.
                    return validateAccountAuthByOrg((Long)toOrg.getPkValue(), acctBankId);
                }
            }
        }
        // Reached when the account is closed, or when it is not authorized and no relation exists.
        return false;
    }

    /**
     * 获取银行账号的币别
     *
     * @param acctBankId
     */
    public static Set<Long> getCurrencyPks(long acctBankId) {

        // Uses the default account entity with a one-element id list.
        return getCurrencyPks("bd_accountbanks", Collections.singletonList(acctBankId));
    }

    /**
     * 获取银行账号的币别
     *
     * @param acctBankIds
     */
    public static Set<Long> getCurrencyPks(List<Long> acctBankIds) {

        // Same as the three-argument form with the entity fixed to bank accounts.
        return getCurrencyPks("bd_accountbanks", acctBankIds);
    }

    /**
     * 获取银行账号的币别
     *
     * @param acctEntityName
     * @param acctIds
     */
    public static Map<Object, List<Long>> getBatchCurrencyPks(String acctEntityName, List<Long> acctIds) {
        // Null or empty input returns an empty map without querying.
        if (null == acctIds || acctIds.size() == 0) {
            return new HashMap<>();
        }
        // Rows are limited to currency entries whose base data is enabled, so an account with only
        // disabled currencies yields no rows and therefore no map key.
        DynamicObjectCollection queryAcctColl = QueryServiceHelper.query(
                acctEntityName,
                "id,currency.fbasedataid.id,currency.fbasedataid.enable",
                new QFilter[]{
                        new QFilter("id", "in", acctIds),
                        new QFilter("currency.fbasedataid.enable", "=", Character.valueOf('1'))}
                , null);
        // The query returns one row per account and enabled currency, grouped by the raw id value:
        // account 5 with currencies 1 and 2 becomes 5 -> [1, 2]. The key is typed Object because
        // it is whatever the query yields for id.
        Map<Object, List<Long>> acctIdCurrencyMap = queryAcctColl.stream()
                .collect(Collectors.groupingBy(o -> o.get("id"),
                        Collectors.mapping(o -> o.getLong("currency.fbasedataid.id"), Collectors.toList())));
        return acctIdCurrencyMap;
    }

    /**
     * 获取银行账号的币别
     *
     * @param acctEntityName
     * @param acctIds
     * @return
     */
    public static Set<Long> getCurrencyPks(String acctEntityName, List<Long> acctIds) {
        // Same enabled-currency query as getBatchCurrencyPks, but without its empty-list guard,
        // and the per-account grouping is dropped.
        DynamicObjectCollection queryAcctColl = QueryServiceHelper.query(
                acctEntityName,
                "id,currency.fbasedataid.id,currency.fbasedataid.enable",
                new QFilter[]{
                        new QFilter("id", "in", acctIds),
                        new QFilter("currency.fbasedataid.enable", "=", Character.valueOf('1'))}
                , null);

        // The set merges currencies shared by several accounts: accounts with [1, 2] and [2, 3]
        // give {1, 2, 3}.
        Set<Long> currencyIdSet = new HashSet<>(queryAcctColl.size());
        for (int i = 0; i < queryAcctColl.size(); i++) {
            DynamicObject acctObj = queryAcctColl.get(i);
            currencyIdSet.add(acctObj.getLong("currency.fbasedataid.id"));
        }
        return currencyIdSet;
    }

    /**
     * 获取银行账号的银行信息
     *
     * @param acctEntityName
     * @param acctIds
     * @return
     */
    public static Set<Long> getBanks(String acctEntityName, List<Long> acctIds) {
        // Works for any entity name that has a bank reference; every matching row contributes its
        // bank id.
        DynamicObjectCollection queryAcctColl = QueryServiceHelper.query(
                acctEntityName,
                "id,bank.id",
                new QFilter[]{
                        new QFilter("id", "in", acctIds)}
                , null);

        // Distinct bank ids across all accounts; ids with no row contribute nothing.
        Set<Long> bankIdSet = new HashSet<>(queryAcctColl.size());
        for (int i = 0; i < queryAcctColl.size(); i++) {
            DynamicObject acctObj = queryAcctColl.get(i);
            bankIdSet.add(acctObj.getLong("bank.id"));
        }
        return bankIdSet;
    }

    public static DynamicObject getDefaultPayAccount(Long orgId){
        // The flag field marks the org's default paying account.
        return getDefaultAccount(orgId, "isdefaultpay");
    }

    public static DynamicObject getDefaultRecAccount(Long orgId){
        // The flag field marks the org's default receiving account.
        return getDefaultAccount(orgId, "isdefaultrec");
    }

    public static DynamicObject getDefaultAccount(Long orgId, String fieldName) {
        // The account must be created by the org (not merely authorized for it), have status
        // normal or closing, and have the given flag field set to "1".
        QFilter[] usableAccountFilter = {getCreateOrgFilter(orgId.longValue()), getUsableFilter(), new QFilter(fieldName, "=", "1") };
        // Only the id is loaded first, to find the match cheaply.
        DynamicObject account = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id", usableAccountFilter);
        if (account != null) {
            // The match is reloaded in full through the cache-backed loader; null is returned when
            // no account carries the flag.
            account = BusinessDataServiceHelper.loadSingleFromCache(account.getPkValue(), "bd_accountbanks");
        }
        return account;
    }

    /**
     * 根据银行账号获取账号
     *
     * @param accountNumber
     * @return
     */
    public static DynamicObject getAccountByNumber(String accountNumber) {
        // Exact number match with no org or status condition.
        QFilter[] filters = {new QFilter("bankaccountnumber", "=", accountNumber)};
        DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbanks", filters);
        return account;
    }

    /**
     * 根据银行账号获取账号
     *
     * @param accountNumbers
     * @return
     */
    public static DynamicObject[] getAccountByNumbers(Set<String> accountNumbers) {
        QFilter[] filters = {new QFilter("bankaccountnumber", "in", accountNumbers)};
        // Loads only id, name and number; numbers without an account produce no element, so the
        // array can be shorter than the input set.
        DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountbanks", "id,name,bankaccountnumber", filters);
        return accounts;
    }



    /**
     * 获取银行账号使用公司
     *
     * @param accountId 账号id
     * @return
     */
    public static List<Long> getUseCompanies(long accountId) {
        // Reads the single company reference of the account.
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountbanks", "company", new QFilter("id", "=", accountId).toArray());

        // Always a one-element list, holding the account's company id.
        return Collections.singletonList(account.getLong("company"));
    }

    /**
     * 获取账户可用的银行账号过滤条件
     *
     * @param orgIds
     * @param isSetBankInterface
     * @return
     */
    public static QFilter[] getUsableAccountFilter(Collection<Long> orgIds, boolean isSetBankInterface) {
        // Company-based org filter plus usable status plus the bank-interface flag.
        return new QFilter[]{getOrgFilter(orgIds), getUsableFilter(), getSetEbFilter()};
    }

    /**
     * 得到机构有使用权限的且启用和停用的银行账号
     *
     * @param orgId
     * @return
     */
    public static QFilter[] getUsableAccountFilter(long orgId) {
        // Authorization-based org filter combined with the normal/closing status filter.
        return new QFilter[]{getAccountBankFilterByOrg(orgId), getUsableFilter()};
    }

    /**
     * 得到机构有使用权限的且启用和停用的银行账号
     *
     * @param orgId
     * @return
     */
    public static QFilter[] getUsableAccountFilter_new(long orgId) {
        // Same as getUsableAccountFilter(long), but the status list also admits "changing".
        return new QFilter[]{getAccountBankFilterByOrg(orgId), getUsableFilter_new()};
    }

    /**
     * 得到机构有使用权限的且启用和停用的银行账号
     *
     * @param orgIds
     * @return
     */
    public static QFilter[] getUsableAccountFilter(Collection<Long> orgIds) {
        // The collection form of getAccountBankFilterByOrg passes true for duplicate removal to
        // the platform filter.
        return new QFilter[]{getAccountBankFilterByOrg(orgIds), getUsableFilter()};
    }

    /**
     * 获取账户有效的过滤
     *
     * @return
     */
    public static QFilter getUsableFilter() {
        // Usable here means normal or closing only; freeze and changing are excluded.
        String[] temp = {"normal", "closing"};
        return new QFilter("acctstatus", "in", temp);
    }

    /**
     * 账户有效的状态，包含变更中状态
     */
    private static String[] temp_new = {"normal", "closing", "changing"};

    /**
     * Extends getUsableFilter's status list with "changing", reusing the shared static array for
     * each new filter.
     */
    public static QFilter getUsableFilter_new() {
        return new QFilter("acctstatus", "in", temp_new);
    }

    public static QFilter[] getAccountFilter(Collection<Long> orgIds) {
        // Matches on the company field, unlike the authorization-based filters.
        return new QFilter[]{getOrgFilter(orgIds)};
    }

    public static QFilter[] getAccountFilterForOwn(Collection<Long> orgIds) {
        // Matches accounts created by any of the given orgs.
        return new QFilter[]{getCreateOrgFilter(orgIds)};
    }

    public static QFilter[] getAccountFilterForOwn(long orgId) {
        // Single-org form matching the creating org with equality.
        return new QFilter[]{getCreateOrgFilter(orgId)};
    }

    private static QFilter getOrgFilter(Collection<Long> orgIds) {
        // Shared by getAccountFilter and getUsableAccountFilter(orgIds, boolean).
        return new QFilter("company", "in", orgIds);
    }

    private static QFilter getCreateOrgFilter(Collection<Long> orgIds) {
        return new QFilter("createorg", "in", orgIds);
    }

    private static QFilter getCreateOrgFilter(long orgId) {
        return new QFilter("createorg", "=", orgId);
    }

    /**
     * 获取要支持银企的银行账号过滤
     *
     * @return
     */
    private static QFilter getSetEbFilter() {
        // Keeps only accounts whose bank-interface flag is set.
        return new QFilter("issetbankinterface", "=", Boolean.TRUE);
    }

    /**
     * 银行账号确认账号检出
     *
     * @param orgIds
     * @return
     */
    public static QFilter getCheckCompanyFilter(Collection<Long> orgIds) {
        // Same company-in condition as getOrgFilter, exposed publicly.
        return new QFilter("company", "in", orgIds);
    }
    
    /**
     * 将银行账号 前4 后4 中间掩码 处理，用于显示
     * @param value
     * @return
     */
    public static String getBankNumberEncryptDisplay(String value) {
        // Values shorter than 9 characters are fully masked, one star per character: "12345678"
        // becomes "********", and "" stays "".
        if (value.length() <9) {
            return String.join("", Collections.nCopies(value.length(), "*"));
        }
        // For 9 or more characters the first and last four are kept and the middle is replaced by
        // exactly four stars, whatever its length: "6222021234567890" becomes "6222****7890", and
        // "123456789" becomes "1234****6789", dropping the 5, so such output is always 12
        // characters.
        String preStr = value.substring(0, 4);
        String endStr = value.substring(value.length() - 4, value.length());
        return String.format("%s%s%s", preStr, String.join("", Collections.nCopies(4, "*")), endStr);
    }

    /**
     * 判断该银行账户的销户状态是否为销户
     * @param acctBankId
     * @return
     */
    public static boolean isClosed(long acctBankId){
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountbanks", "id,acctstatus", new QFilter("id", "=", acctBankId).toArray());
        // True only for the exact status "closed"; closing or frozen accounts give false.
        return "closed".equals(account.getString("acctstatus"));
    }

    /**
     * 判断该银行账户的销户状态是否为销户
     * @param acctBankId
     * @return
     */
    public static Map<Long , Boolean> isBatchClosed(Set<Long> acctBankId){
        // One query for all ids; ids with no account row get no key in the map.
        DynamicObjectCollection accBankCol = QueryServiceHelper.query("bd_accountbanks", "id,acctstatus", new QFilter("id", "in", acctBankId).toArray());
        Map<Long, Boolean> accBankMap = new HashMap<>();
        for(DynamicObject accBank : accBankCol){
            // Each found account maps to whether its status is exactly "closed".
            accBankMap.put(accBank.getLong("id"), "closed".equals(accBank.getString("acctstatus")));
        }
        return accBankMap;
    }

    /**
     * 根据银行账号获取账号
     * 在过滤银行账号除了账号号码，加上使用中，启用后停用，公司
     *
     * @param accountNumber 银行账号
     * @param payee         往来单位
     * @param payeeType     往来类型
     * @return
     */
    public static DynamicObject getAccountByNumber(String accountNumber, Long payee, String payeeType) {
        // Supplier and customer payees are translated to their internal org, COMPANY payees are
        // used as is, and any other type returns null.
        if (AsstActTypeEnum.SUPPLIER.getValue().equals(payeeType)
                || AsstActTypeEnum.CUSTOMER.getValue().equals(payeeType)) {
            // If the supplier or customer has no internal org, payee keeps its own id and is still
            // used as a company id below.
            DynamicObject internalOrg = BaseDataHelper.getInternalOrg(payee, payeeType);
            if (internalOrg != null) {
                payee = internalOrg.getLong("id");
            }
        } else if (!AsstActTypeEnum.COMPANY.getValue().equals(payeeType)) {
            return null;
        }
        // A null or zero payee means there is no company to match, so null is returned.
        if (payee != null && payee.intValue() != 0) {
            QFilter acctNumFilter = new QFilter("bankaccountnumber", "=", accountNumber);
            QFilter companyFilter = new QFilter("company", "=", payee);
            // Account number, company equality and normal/closing status must all hold; the result
            // comes from the cache-backed loader.
            QFilter[] filters = {acctNumFilter, companyFilter, getUsableFilter()};
            DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbanks", filters);
            return account;
        }
        return null;
    }


    /**
     * 根据银行账号获取账号
     * 在过滤银行账号除了账号号码，加上使用中，启用后停用，公司
     *
     * @param org       当前公司
     * @param accountNumber 银行账号
     * @param payee         往来单位
     * @param payeeType     往来类型
     * @return
     */
    public static DynamicObject getAccountByNumber(DynamicObject org, String accountNumber, Long payee, String payeeType) {
        if (AsstActTypeEnum.SUPPLIER.getValue().equals(payeeType)
                || AsstActTypeEnum.CUSTOMER.getValue().equals(payeeType)) {
            // Uses the org-aware lookup of the internal org for the supplier or customer.
            DynamicObject internalOrg = BaseDataHelper.getInternalOrg(org, payee, payeeType);
            if (internalOrg != null) {
                payee = internalOrg.getLong("id");
            }
        } else if (!AsstActTypeEnum.COMPANY.getValue().equals(payeeType)) {
            return null;
        }
        if (payee != null && payee.intValue() != 0) {
            QFilter acctNumFilter = new QFilter("bankaccountnumber", "=", accountNumber);

            // Unlike the three-argument version, this matches accounts the payee org is authorized
            // to use, rather than those whose company is the payee.
            QFilter accountAuthAssignFilter = getAccountBankFilterByOrg(payee);

            QFilter[] filters = {acctNumFilter, accountAuthAssignFilter, getUsableFilter()};
            DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbanks", filters);
            return account;
        }
        return null;
    }

    /**
     * 银行账号币别过滤
     *
     * @param currency 币别
     * @return
     */
    public static QFilter getCurrencyFilter(DynamicObject currency) {
        // Null currency yields a null filter, so callers must not put the result into a filter
        // array unchecked.
        if (currency != null) {
            return new QFilter("currency.fbasedataid.id", "=", currency.getPkValue());
        }
        return null;
    }

    /**
     * 判断银行账号是否包含币别
     *
     * @param entityName 银行账号实体
     * @param entityPk   银行账号ID
     * @param currency   币别
     * @return
     */
    public static boolean isAcctBankContainCurrency(String entityName, Object entityPk, DynamicObject currency) {
        // The emptiness test on currency means getCurrencyFilter never returns null at this point.
        if (CasHelper.isEmpty(entityName) || CasHelper.isEmpty(entityPk) || CasHelper.isEmpty(currency)) {
            return false;
        }
        QFilter idFilter = new QFilter("id", "=", entityPk);
        // True when a row with this id has the currency among its multi-valued currency entries.
        return QueryServiceHelper.exists(entityName, new QFilter[]{idFilter, AccountBankHelper.getCurrencyFilter(currency)});
    }

    /**
     * 提示日记账日期在余额调节表之前,不允许暂存,提交,登账
     *
     * @param journal         日记账对象
     * @param isBook
     * @param balanceResultMap
     * @return String   提示信息
     */
    public static String checkBalanceAdjust(DynamicObject journal, boolean isBook,boolean parameterBoolean,Map<String,DynamicObject> balanceResultMap) {
        // Only bank journal objects are checked; any other object type passes with an empty
        // string.
        if (StringUtils.equals("cas_bankjournal", journal.getDynamicObjectType().getName())) {
            Long org=DynamicObjectHelper.getPk(journal, "org");
            Long accountbank=DynamicObjectHelper.getPk(journal, "accountbank");
            Long currency=DynamicObjectHelper.getPk(journal, "currency");
            // Key format org_accountbank_currency, e.g. "1_2_3"; it is looked up in
            // balanceResultMap, so the caller's map must use the same format.
            String keyStr=org+"_"+accountbank+"_"+currency;
            DynamicObject balanceAdust=null;
            Date bookDate = journal.getDate("bookdate");
            // Without an account or currency the prefetched map cannot be used, so the method
            // queries directly, but only when a book date exists and parameterBoolean is false,
            // because otherwise the check below could never block.
            if(null == accountbank || null == currency){
                if (bookDate == null || parameterBoolean) {
                    return "";
                }
                balanceAdust = BalanceAdjustHelper.getLastBalanceAdjust(org, accountbank, currency);
            }else{
                // A missing key means no adjustment is known, and the journal passes.
                balanceAdust=balanceResultMap.get(keyStr);
            }
            if (balanceAdust != null) {
                Date balanceAdjustBizDate = balanceAdust.getDate("bizdate");
                String billStatus = balanceAdust.getString("billstatus");
                // The dates are compared as yyyy-MM-dd strings, which sort like calendar dates
                // because the format is fixed-width; time of day is ignored. A book date on the
                // same day as the adjustment's bizdate compares to 0 and is blocked. A true
                // parameterBoolean turns the block off.
                if (bookDate != null && balanceAdjustBizDate != null && !parameterBoolean
                        && DateUtils.formatString(bookDate, "yyyy-MM-dd").compareTo(DateUtils.formatString(balanceAdjustBizDate, "yyyy-MM-dd")) <= 0) {
                    // The action word is booking when isBook is true, otherwise cancelling the
                    // booking.
                    String str = isBook ? ResManager.loadKDString("登账", "AccountBankHelper_7", "fi-cas-common",
                            new Object[0]) : ResManager.loadKDString("取消登账", "AccountBankHelper_6", "fi-cas-common", new Object[0]);

                    // The status label is "submitted" only when billstatus equals the SUBMIT
                    // value; any other status shows the approved label.
                    return String.format(ResManager.loadKDString("登账日期[%1$s]已生成%2$s状态的余额调节表[%3$s], 不允许%4$s", "AccountBankHelper_3", "fi-cas-common", new Object[0]),
                            DateUtils.formatString(bookDate, "yyyy-MM-dd"),
                            BillStatusEnum.SUBMIT.getValue().equals(billStatus) ? ResManager.loadKDString("已提交", "AccountBankHelper_4", "fi-cas-common",new Object[0]) : ResManager.loadKDString("已审批", "AccountBankHelper_5", "fi-cas-common", new Object[0]),
                                    balanceAdust.getString("billno"),
                                    str);
                }
            }
        }
        // The empty string means allowed; callers test for emptiness rather than null.
        return "";
    }


    /**
     * 提示日记账日期在余额调节表之前,不允许暂存,提交,登账
     *
     * @param journal 日记账对象
     * @param isBook
     * @return String   提示信息
     */
    public static String checkBalanceAdjust(DynamicObject journal, boolean isBook) {
        if (StringUtils.equals("cas_bankjournal", journal.getDynamicObjectType().getName())) {
            Long org=DynamicObjectHelper.getPk(journal, "org");
            Long accountbank=DynamicObjectHelper.getPk(journal, "accountbank");
            Long currency=DynamicObjectHelper.getPk(journal, "currency");
            // Queries the latest adjustment on every call; no prefetched map is used.
            DynamicObject balanceAdust = BalanceAdjustHelper.getLastBalanceAdjust(org, accountbank, currency);
            if (balanceAdust != null) {
                Date balanceAdjustBizDate = balanceAdust.getDate("bizdate");
                String billStatus = balanceAdust.getString("billstatus");
                Date bookDate = journal.getDate("bookdate");
                //参数判断
                boolean parameterBoolean = SystemParameterHelper.getParameterBoolean(org, "cs095");
                // Same-day and earlier book dates are blocked, compared as fixed-width date
                // strings.
                if (bookDate != null && balanceAdjustBizDate != null && !parameterBoolean && DateUtils.formatString(bookDate, "yyyy-MM-dd").compareTo(DateUtils.formatString(balanceAdjustBizDate, "yyyy-MM-dd")) <= 0) {
                    String str = isBook ? ResManager.loadKDString("登账", "AccountBankHelper_7", "fi-cas-common",
                            new Object[0]) : ResManager.loadKDString("取消登账", "AccountBankHelper_6", "fi-cas-common", new Object[0]);

                    return String.format(ResManager.loadKDString("登账日期[%1$s]已生成%2$s状态的余额调节表[%3$s], 不允许%4$s", "AccountBankHelper_3", "fi-cas-common", new Object[0]),
                            DateUtils.formatString(bookDate, "yyyy-MM-dd"),
                            BillStatusEnum.SUBMIT.getValue().equals(billStatus) ? ResManager.loadKDString("已提交", "AccountBankHelper_4", "fi-cas-common",new Object[0]) : ResManager.loadKDString("已审批", "AccountBankHelper_5", "fi-cas-common", new Object[0]),
                                    balanceAdust.getString("billno"),
                                    str);
                }
            }
        }
        return "";
    }


    /**
     * 提示日记账日期在余额调节表之前,不允许暂存,提交,登账
     *
     * @param bookInfos 日记账对象
     * @param isBook
     * @return String   提示信息
     */
    public static List<BookCheckResult> checkBalanceAdjust(List<BookInfo> bookInfos, boolean isBook) {
        // Null or empty input returns an empty list without querying.
        if (bookInfos == null || bookInfos.size() == 0) {
            return new ArrayList<>();
        }

        List<BookCheckResult> returns = new ArrayList<>(bookInfos.size());
        List<DynamicObject> bankjournalsAll = new ArrayList<>();
        // Flattens the journals of every BookInfo into one list for the prefetch.
        bookInfos.forEach(o -> bankjournalsAll.addAll(o.getBookObjs()));
        // Only bank journal objects contribute ids to the prefetch sets.
        List<DynamicObject> bankjournals = bankjournalsAll.stream().filter(e -> StringUtils.equals("cas_bankjournal", e.getDynamicObjectType().getName())).collect(Collectors.toList());
        // Distinct org, account and currency ids are gathered as three separate sets for one
        // batched lookup.
        Set<Long> orgs = bankjournals.stream().map(o -> DynamicObjectHelper.getPk(o, "org")).collect(Collectors.toSet());
        Set<Long> accountbanks = bankjournals.stream().map(o -> DynamicObjectHelper.getPk(o, "accountbank")).collect(Collectors.toSet());
        Set<Long> currencys = bankjournals.stream().map(o -> DynamicObjectHelper.getPk(o, "currency")).collect(Collectors.toSet());

        // A single batched lookup replaces one query per journal.
        Map<String, DynamicObject> balanceAdusts = BalanceAdjustHelper.getLastBalanceAdjust(orgs, accountbanks, currencys);

        // Without any adjustment no journal can be blocked, and the empty list is returned.
        if (balanceAdusts != null && balanceAdusts.size() > 0) {
            for (BookInfo bookInfo : bookInfos) {
                List<DynamicObject> bookObjs = bookInfo.getBookObjs();
                // Iterates every book object of each BookInfo, not only the filtered bank
                // journals.
                for (DynamicObject bankjournal : bookObjs) {
                    // Builds the key with BalanceAdjustHelper.getKeyStr, so it matches the keys of
                    // the prefetched map.
                    String keyStr = BalanceAdjustHelper.getKeyStr(bankjournal.getLong("org"), bankjournal.getLong("accountbank"), bankjournal.getLong("currency"));
                    DynamicObject balanceAdust = balanceAdusts.get(keyStr);
                    // Journals with no matching adjustment pass and are skipped.
                    if (balanceAdust == null) {
                        log.info(" balanceAdust is null.");
                        continue;
                    }

                    Long org = DynamicObjectHelper.getPk(bankjournal, "org");
                    Date balanceAdjustBizDate = balanceAdust.getDate("bizdate");
                    String billStatus = balanceAdust.getString("billstatus");
                    Date bookDate = bankjournal.getDate("bookdate");
                    //参数判断
                    boolean parameterBoolean = SystemParameterHelper.getParameterBoolean(org, "cs095");
                    if (bookDate != null && balanceAdjustBizDate != null && !parameterBoolean && DateUtils.formatString(bookDate, "yyyy-MM-dd").compareTo(DateUtils.formatString(balanceAdjustBizDate, "yyyy-MM-dd")) <= 0) {
                        String str = isBook ? ResManager.loadKDString("登账", "AccountBankHelper_7", "fi-cas-common", new Object[0]) : ResManager.loadKDString("取消登账", "AccountBankHelper_6", "fi-cas-common", new Object[0]);
                        String info = String.format(ResManager.loadKDString("登账日期[%1$s]已生成%2$s状态的余额调节表[%3$s], 不允许%4$s", "AccountBankHelper_3", "fi-cas-common", new Object[0]),
                                DateUtils.formatString(bookDate, "yyyy-MM-dd"),
                                BillStatusEnum.SUBMIT.getValue().equals(billStatus) ? ResManager.loadKDString("已提交", "AccountBankHelper_4", "fi-cas-common", new Object[0]) : ResManager.loadKDString("已审批", "AccountBankHelper_5", "fi-cas-common", new Object[0]),
                                balanceAdust.getString("billno"),
                                str);

                        // One result per blocked journal; a BookInfo with two blocked journals
                        // yields two results carrying the same biz id and number.
                        BookCheckResult result = new BookCheckResult();
                        result.setBizId(bookInfo.getBizId());
                        result.setBizBillNo(bookInfo.getBizBillNo());
                        result.setInfo(info);
                        returns.add(result);
                    }
                }
            }
        }
        // Empty when nothing is blocked, so an empty list means every journal may proceed.
        return returns;
    }




    /**
     * 提示日记账日期在余额调节表之前,不允许暂存,提交,登账
     *
     * @param org
     * @param accountbank
     * @param currency
     * @param bookDate    业务日期、登账日期
     * @return String   提示信息
     */
    public static String checkBalanceAdjustOfStatement(Long org, Long accountbank, Long currency, Date bookDate, boolean isAdd) {
        // Same latest-adjustment lookup as the journal check, but the caller supplies the org,
        // account and currency ids.
        DynamicObject balanceAdust = BalanceAdjustHelper.getLastBalanceAdjust(org, accountbank, currency);
        if (balanceAdust != null) {
            Date balanceAdjustBizDate = balanceAdust.getDate("bizdate");
            String billStatus = balanceAdust.getString("billstatus");
            //参数判断
            boolean parameterBoolean = SystemParameterHelper.getParameterBoolean(org, "cs095");
            // A statement dated on or before the adjustment's bizdate is blocked unless cs095 is
            // on.
            if (bookDate != null && balanceAdjustBizDate != null && !parameterBoolean && DateUtils.formatString(bookDate, "yyyy-MM-dd").compareTo(DateUtils.formatString(balanceAdjustBizDate, "yyyy-MM-dd")) <= 0) {
                // isAdd chooses between the wording for adding earlier statements and for deleting
                // them.
                String str = isAdd ? ResManager.loadKDString("在此之前新增银行对账单", "AccountBankHelper_0", "fi-cas-common", new Object[0])
                        : ResManager.loadKDString("删除在此之前的银行对账单", "AccountBankHelper_1", "fi-cas-common", new Object[0]);
                // The message shows the adjustment's bizdate, not bookDate, and takes its status
                // labels from a different resource group than the journal checks.
                return String.format(ResManager.loadKDString("%1$s已生成%2$s状态的余额调节表[%3$s], 不允许%4$s", "AccountBankHelper_2", "fi-cas-common", new Object[0]),
                        DateUtils.formatString(balanceAdjustBizDate, "yyyy-MM-dd"),
                        BillStatusEnum.SUBMIT.getValue().equals(billStatus) ? ResManager.loadKDString("已提交", "CheckByHandHelper_5", "fi-cas-formplugin", new Object[0]) : ResManager.loadKDString("已审批", "CheckByHandHelper_6", "fi-cas-formplugin", new Object[0]),
                        balanceAdust.getString("billno"),
                        str);
            }
        }
        return "";
    }


    public static void checkAmount() {
        Map<String, Object> map = new HashMap<>();
        map.put("orgid", "100000");
        map.put("accountid", "906446414043735040");
        map.put("currencyid", "1");
        map.put("bizdate", new Date());
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(map);

        map = new HashMap<>();
        map.put("orgid", "100000");
        map.put("accountid", "9064464140437350401");
        map.put("currencyid", "1");
        map.put("bizdate", new Date());

        list.add(map);

        DispatchServiceHelper.invokeBizService("fi", "cas", "accountAmountService", "getBankAccountAmount", new Object[]{list});
    }

    /**
     * 获取当前组织拥有权限的账户
     *
     * @param orgID
     * @return
     */
    public static QFilter getAccountBankFilterByOrg(Long orgID) {
        // Delegates to the platform's base-data filter for bank accounts; every authorization
        // check in this class is built on it.
        return BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", orgID);
    }

    /**
     * 获取当前组织拥有权限的账户
     *
     * @param orgIDs
     * @return
     */
    public static QFilter getAccountBankFilterByOrg(Collection<Long> orgIDs) {
        // Copies the ids into an ArrayList for the platform call and asks for duplicate removal.
        return BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", new ArrayList(orgIDs), true);
    }

    /**
     * 获取当前组织拥有权限的账户
     *
     * @param orgIDs
     * @return
     */
    public static QFilter getAccountBankFilterByOrg(Collection<Long> orgIDs, boolean isRemoveDup) {
        // Same as the overload above, but the caller chooses the duplicate-removal flag.
        return BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", new ArrayList(orgIDs), isRemoveDup);
    }

    /**
     * 获取当前组织拥有权限的账户
     *
     * @return
     */
    public static DynamicObject[] getAccountBanksByOrg(Long orgID) {
        // Loads a few identifying fields of every account the org is authorized to use, with no
        // status condition.
        QFilter qFilter = getAccountBankFilterByOrg(orgID);
        return BusinessDataServiceHelper.load("bd_accountbanks", "id,company,openorg,createorg,bankaccountnumber", new QFilter[]{qFilter});
    }

    /**
     * 验证当前银行账号是否在组织授权内
     *
     * @param orgId
     * @param acctBankId
     * @return
     */
    public static boolean validateAccountAuthByOrg(long orgId, long acctBankId) {
        // The authorization filter is narrowed to the single account id.
        QFilter qFilter = getAccountBankFilterByOrg(orgId);
        qFilter.and(new QFilter("id", "=", acctBankId));
        DynamicObject[] accountBanks = BusinessDataServiceHelper.load("bd_accountbanks", "id", new QFilter[]{qFilter});
        // Any row means the org may use the account; status is not considered.
        return (accountBanks.length > 0) ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * 得到机构可用的银行账号
     *
     * @param orgId
     * @return
     */
    public static QFilter[] getCreateOrgAccountFilter(long orgId) {
        // The single org is wrapped in a list so it shares the createorg-in filter with the
        // collection overload.
        return new QFilter[]{getCreateOrgFilter(Collections.singletonList(orgId)), getUsableFilter()};
    }

    /**
     * 得到机构可用的银行账号
     *
     * @param orgIds
     * @return
     */
    public static QFilter[] getCreateOrgAccountFilter(Collection<Long> orgIds) {
        // Accounts created by any of the orgs with status normal or closing.
        return new QFilter[]{getCreateOrgFilter(orgIds), getUsableFilter()};
    }

    /**
     * 判断账号是否有权限
     *
     * @param accountBank
     * @param org
     * @return
     */
    public static boolean isAuthorityAccount(DynamicObject accountBank, DynamicObject org) {
        // Null account or org means no authority.
        if (accountBank == null || org == null) {
            return false;
        }
        // Authority here means the org created the account; an org that is only authorized to use
        // it returns false. The account must have its createorg loaded for this read.
        if (org.getLong("id") == accountBank.getDynamicObject("createorg").getLong("id")) {
            return true;
        }
        return false;
    }

    /**
     * 获取账号分配组织中的组织id
     *
     * @param accountBankId
     * @return
     */
    public static Set<Long> getUserAuthorityOrgs(Long accountBankId) {
        StringBuilder sql = new StringBuilder();
        // The account id is bound as a parameter to the single placeholder.
        sql.append("select fuseorgid from ").append("t_bd_accountbanks_u")
                .append(" where fdataid= ?");
        // The route comes from the entity metadata, so the raw SQL runs against the database that
        // stores bank accounts.
        BillEntityType dt = (BillEntityType) EntityMetadataCache
                .getDataEntityType("bd_accountbanks");
        ResultSetHandler<Set<Long>> action = new ResultSetHandler<Set<Long>>() {
            @Override
            public Set<Long> handle(ResultSet rs) throws Exception {
                // Collects distinct use-org ids; the set is empty when the account has no usage
                // rows.
                Set<Long> list = new HashSet<Long>(10);
                while (rs.next()) {
                    list.add(rs.getLong("fuseorgid"));
                }
                return list;
            }
        };
        Set<Long> result = DB.query(DBRoute.of(dt.getDBRouteKey()), sql.toString(),
                new Object[]{accountBankId}, action);
        return result;
    }

    /**
     * 获取账号分配组织中的组织id
     *
     * @param accountBankId
     * @return
     */
    public static Map<Long, Set<Long>> getUserAuthorityOrgsByAccIds(Set<Long> accountBankId, Set<Long> orgIds) {
        // The ids are joined as decimal text into the IN list of the query.
        StringJoiner stringJoiner = new StringJoiner(",");
        for (Long accountBank : accountBankId) {
            stringJoiner.add(String.valueOf(accountBank));
        }

        // One row per pair of account and use org in the usage table.
        String ksql = "select fuseorgid,fdataid from t_bd_accountbanks_u  where fdataid in (" + stringJoiner + ")";

        BillEntityType dt = (BillEntityType) EntityMetadataCache
                .getDataEntityType("bd_accountbanks");
        ResultSetHandler<Map<Long, Set<Long>>> action = new ResultSetHandler<Map<Long, Set<Long>> >() {
            @Override
            public Map<Long, Set<Long>> handle(ResultSet rs) throws Exception {

                // Groups rows by account: rows (5,100), (5,200), (6,100) become 5 -> {100, 200}
                // and 6 -> {100}; accounts with no rows are absent.
                Map<Long, Set<Long>> mapOfAccAndOrg = new HashMap<>();

                while(rs.next()) {
                    Long dataid = rs.getLong("fdataid");
                    Long useorgid = rs.getLong("fuseorgid");
                    if(mapOfAccAndOrg.containsKey(dataid)){
                        mapOfAccAndOrg.get(dataid).add(useorgid);
                    }else{
                        Set<Long> orgIdSet = new HashSet<>();
                        orgIdSet.add(useorgid);
                        mapOfAccAndOrg.put(dataid, orgIdSet);
                    }
                }
                return mapOfAccAndOrg;
            }
        };
        // Uses the same metadata-derived route as getUserAuthorityOrgs.
        Map<Long, Set<Long>> result = DB.query(DBRoute.of(dt.getDBRouteKey()), ksql, action);
        return result;
    }


    /**
     * 通过银行账号查询出其分配组织
     *
     * @param accountBankId
     * @return
     */
    public static Set<Long> getUserOrgsByAccIds(Object[] accountBankId) {
        // Same IN-list construction as getUserAuthorityOrgsByAccIds, but the ids arrive as an
        // Object array and are joined through String.valueOf.
        StringJoiner stringJoiner = new StringJoiner(",");
        for (Object accountBank : accountBankId) {
            stringJoiner.add(String.valueOf(accountBank));
        }
        String ksql = "select fuseorgid,fdataid from t_bd_accountbanks_u  where fdataid in (" + stringJoiner + ")";
        BillEntityType dt = (BillEntityType) EntityMetadataCache
                .getDataEntityType("bd_accountbanks");
        ResultSetHandler<Set<Long>> action = new ResultSetHandler<Set<Long>>() {
            @Override
            public Set<Long> handle(ResultSet rs) throws Exception {
                // Use orgs of all accounts are merged into one set, so it no longer shows which
                // account each org belongs to.
                Set<Long> list = new HashSet<Long>(10);
                while(rs.next()) {
                    list.add(rs.getLong("fuseorgid"));
                }
                return list;
            }
        };
        Set<Long> result = DB.query(DBRoute.of(dt.getDBRouteKey()), ksql, action);
        return result;
    }

    /**
     * 通过银行账号查询出其分配组织
     *
     * @param accountBankId
     * @return
     */
    public static Map<Long, Set<Long>> getUseOrgsByAccIds(Object[] accountBankId) {
        StringJoiner stringJoiner = new StringJoiner(",");
        for (Object accountBank : accountBankId) {
            stringJoiner.add(String.valueOf(accountBank));
        }
        String ksql = "select fuseorgid,fdataid from t_bd_accountbanks_u  where fdataid in (" + stringJoiner + ")";
        BillEntityType dt = (BillEntityType) EntityMetadataCache
                .getDataEntityType("bd_accountbanks");
        ResultSetHandler<Map<Long, Set<Long>>> action = new ResultSetHandler<Map<Long, Set<Long>>>() {
            @Override
            public Map<Long, Set<Long>> handle(ResultSet rs) throws Exception {

                // Same grouping as getUserAuthorityOrgsByAccIds: each account id maps to its set
                // of use orgs, and accounts with no rows are absent.
                Map<Long, Set<Long>> map = new HashMap<>(16);
                while (rs.next()) {
                    Long accountId = rs.getLong("fdataid");
                    Long orgId = rs.getLong("fuseorgid");
                    Set<Long> orgIds = map.get(accountId);
                    if (orgIds == null) {
                        orgIds = new HashSet<>(16);
                        map.put(accountId, orgIds);
                    }
                    orgIds.add(orgId);
                }
                return map;
            }
        };
        Map<Long, Set<Long>> result = DB.query(DBRoute.of(dt.getDBRouteKey()), ksql, action);
        return result;
    }

    private static String getString(Set<Long> accountBankId) {
        StringBuilder sb = new StringBuilder();
        for (Long accountBank : accountBankId) {
            sb.append(accountBank);
            sb.append(',');
        }
        String str = sb.toString();
        str  = str.substring(0, str.lastIndexOf(','));
        return str;
    }

    /**
     * 获取当前创建组织拥有权限的账户
     *
     * @return
     */
    public static DynamicObject[] getAccountBanksByCreateOrg(Long orgID) {
        // Accounts created by the org with status normal or closing; unlike getAccountBanksByOrg,
        // authorization is not used.
        QFilter[] qFilter = getCreateOrgAccountFilter(orgID.longValue());
        return BusinessDataServiceHelper.load("bd_accountbanks", "id,company,openorg,createorg,bankaccountnumber", qFilter);
    }

    /**
     * 判断账户是否是虚拟户
     * @param acctBankIds
     * @return
     */
    public static Set<Long> getVirtualBankIds(Set<Long> acctBankIds){
        // Returns the subset of the input ids whose account is flagged virtual; unknown or
        // non-virtual ids are omitted.
        QFilter qFilter=new QFilter("id","in",acctBankIds);
        QFilter qVirtual=new QFilter("isvirtual","=","1");
        DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountbanks", "id", new QFilter[]{qFilter,qVirtual});
        Set<Long> isVirtualBankIds = new HashSet<>(accounts.size());
        for (DynamicObject account : accounts) {
            Long id = account.getLong("id");
            isVirtualBankIds.add(id);
        }
        return isVirtualBankIds;
    }
    
    /**
     * 批量验证指定的银行账号未销户，且在组织或其委托的资金组织授权内
     * @param orgIds
     * @param acctBankIds
     * @param accBankIdAndOrgIdMap
     * @return java.util.Map<java.lang.String,java.lang.Boolean>
     */
    public static Map<String, Boolean> isEntrustCanUseAccounts(Set<Long> orgIds, Set<Long> acctBankIds, Map<Long, Set<Long>> accBankIdAndOrgIdMap) {
        // The result uses two key shapes: "accountId" mapped to false, and "accountId_orgId"
        // mapped to true for each org that may use the account.
        Map<String,Boolean> accBankBoolMap = new HashMap<>();
        QFilter qFilter = new QFilter("id", "in", acctBankIds);
        // Only accounts that are not closed continue to the authorization steps.
        QFilter qFilter1 = new QFilter("acctstatus", "!=", "closed");
        QFilter qFilter2 = qFilter.and(qFilter1);
        long startTime1 = System.currentTimeMillis();
        log.info(" acctstatus  start:" + startTime1);
        log.info(" acctstatus  orgIds is:"+SerializationUtils.toJsonString(orgIds));
        log.info(" acctstatus  acctBankIds is:"+SerializationUtils.toJsonString(acctBankIds));
        DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountbanks", "id,company,acctstatus", qFilter2.toArray());
        log.info(" acctstatus  end:" + (System.currentTimeMillis()-startTime1));
        // Ids of accounts that exist and are not closed.
        Set<Long> theNextacctBankIds = accounts.stream().map(e -> (Long)e.getLong("id")).collect(Collectors.toSet());
        log.info(" acctstatus  theNextacctBankIds is:"+SerializationUtils.toJsonString(theNextacctBankIds));
        //过滤已经销户的账号
        for(Long bankId : acctBankIds){
            // Ids missing from the query, whether closed or nonexistent, get false under the plain
            // id key and take no further part.
            if(!theNextacctBankIds.contains(bankId)){
                accBankBoolMap.put(String.valueOf(bankId), Boolean.FALSE);
            }
        }

        if(theNextacctBankIds.size() > 0){
            // The first pass with isLasTime false writes "acc_org" as true for each use org in
            // orgIds and returns accounts that have a use org outside orgIds or have no usage
            // rows; the empty map is not consulted in this pass.
            Set<Long> theLastSet = validateAccountAuthByOrgs(orgIds, theNextacctBankIds, accBankBoolMap, Boolean.FALSE, new HashMap<>());
            log.info(" acctstatus  theLastSet is:" + SerializationUtils.toJsonString(theLastSet));
            log.info(" acctstatus  orgIds after validateAccountAuthByOrgs is:" + SerializationUtils.toJsonString(orgIds));

            if(theLastSet.size() > 0){
                //剩下的须按银行账号的组织向上查询
                Map<Long,DynamicObject> orgIdAndToorgMap = new HashMap<>();
                Map<Long,Long> orgIdAndFromOrgIdMap = new HashMap<>();
                // Looks up the preset "accounting2capital" relations starting from any requested
                // org.
                QFilter fromOrgFilter = new QFilter("fromorg", "in", orgIds);
                QFilter numberFilter = new QFilter("typerelation.number", "=", "accounting2capital");
                QFilter isPreSetFilter =new QFilter("typerelation.ispreset", "=", "1");
                QFilter[] qFilters = fromOrgFilter.and(numberFilter).and(isPreSetFilter).toArray();
                // getToorgData fills both maps, from-org to relation and to-org to from-org.
                getToorgData(orgIdAndToorgMap, orgIdAndFromOrgIdMap, qFilters);

                log.info(" acctstatus  orgIdAndFromOrgIdMap is:"+ SerializationUtils.toJsonString(orgIdAndFromOrgIdMap));
                // With no relation, every account left over is marked false under its plain id
                // key.
                if(orgIdAndFromOrgIdMap.size() > 0){
                    for (Map.Entry<Long, DynamicObject> toorgEntry : orgIdAndToorgMap.entrySet()) {
                        Long toorgId = toorgEntry.getValue().getDynamicObject("toorg").getLong("id");
                        // Each from-org is re-checked with its to-org as the only org and a
                        // one-entry map to-org -> from-org, so a use by the to-org is credited to
                        // the from-org. With orgIds {100}, account 7 used only by org 200 and
                        // relation 100 -> 200, the first pass defers 7, and this pass writes
                        // "7_100" and "7_200" as true.
                        Set<Long> resultSet = validateAccountAuthByOrgs(Collections.singleton(toorgId), theLastSet, accBankBoolMap, Boolean.TRUE, Collections.singletonMap(toorgId, toorgEntry.getKey()));
                        // The returned set is always empty here, because the second pass never
                        // adds to it.
                        log.info("resultSet size is:" + resultSet.size());
                    }
                }else{
                    for(Long accBankId : theLastSet){
                        accBankBoolMap.put(String.valueOf(accBankId), Boolean.FALSE);
                    }
                }
            }
        }

        // An account deferred to the second pass whose use orgs match none of the to-orgs gets no
        // entry at all.
        return accBankBoolMap;
    }



    /**
     * Fills the two caller-supplied maps from the org relations matching the filters.
     */
    private static void getToorgData(Map<Long, DynamicObject> orgIdAndToorgMap, Map<Long, Long> orgIdAndFromOrgIdMap, QFilter[] qFilters) {
        Long startTime1 = System.currentTimeMillis();
        log.info(" getToorgData  start:" + startTime1);
        DynamicObject[] orgRelations = BusinessDataServiceHelper.load("bos_org_orgrelation", "toorg,fromorg", qFilters);
        log.info(" getToorgData  end:" + (System.currentTimeMillis()-startTime1));
        // Groups relations by from-org; only the first relation in each group is kept, so each
        // from-org maps to one to-org.
        Map<Long, List<DynamicObject>> orgIdSet = Arrays.stream(orgRelations).collect(Collectors.groupingBy(e -> e.getDynamicObject("fromorg").getLong("id")));
        for(Map.Entry<Long, List<DynamicObject>> entry : orgIdSet.entrySet()){
            DynamicObject data = entry.getValue().get(0);
            orgIdAndToorgMap.put(entry.getKey(), data);
            // If two from-orgs share a to-org, this reverse map keeps whichever was written last.
            orgIdAndFromOrgIdMap.put(data.getDynamicObject("toorg").getLong("id"), entry.getKey());
        }
    }

    /**
     * 批量验证银行账号是否在组织授权内，返回需继续向上查询的账号
     */
    public static Set<Long> validateAccountAuthByOrgs(Set<Long> orgIds, Set<Long> acctBankIds, Map<String, Boolean> accBankBoolMap, Boolean isLasTime, Map<Long, Long> orgIdAndFromOrgIdMap) {
        // Filled only when isLasTime is false; the second pass always returns it empty.
        Set<Long> theLastSet = new HashSet<>();
        // Fetches usage rows for all the accounts with one query.
        Map<Long, Set<Long>> billAndDetailBenaMap = AccountBankHelper.getUserAuthorityOrgsByAccIds(acctBankIds, orgIds);
        log.info(" acctstatus  billAndDetailBenaMap is:"+SerializationUtils.toJsonString(billAndDetailBenaMap));
        for(Long accountBankId : acctBankIds){
            if(null != billAndDetailBenaMap.get(accountBankId)){
                Set<Long> datas = billAndDetailBenaMap.get(accountBankId);
                for(Long orgId : datas){
                    if(isLasTime){
                        // In the second pass with a non-empty mapping, a use org that is a key of
                        // the map (a to-org) writes true under the account and its from-org.
                        if(orgIdAndFromOrgIdMap != null && orgIdAndFromOrgIdMap.size() > 0){
                            log.info("有使用权限的组织:{}", orgId);
                            if(orgIdAndFromOrgIdMap.containsKey(orgId)){
                                Long fromOrg = orgIdAndFromOrgIdMap.get(orgId);
                                String keyStr = accountBankId + "_" + fromOrg;
                                accBankBoolMap.put(keyStr, Boolean.TRUE);
                            }
                        }else{
                            if(orgIdAndFromOrgIdMap != null){
                                orgId = orgIdAndFromOrgIdMap.get(orgId);
                            }else{
                                log.info("orgIdAndFromOrgIdMap is null!");
                            }
                        }
                    }

                    // Direct match against orgIds; in the second pass orgIds holds the to-org, so
                    // the to-org key is written as well.
                    if(orgIds.contains(orgId)){
                        String keyStr = accountBankId + "_" + orgId;
                        accBankBoolMap.put(keyStr, Boolean.TRUE);
                    }else{
                        // First pass only: any use org outside orgIds defers the account, even if
                        // another of its use orgs already matched.
                        if(!isLasTime){
                            theLastSet.add(accountBankId);
                        }
                    }
                }
            }else{
                // An account with no usage rows is deferred in the first pass and marked false
                // under its plain id key in the second.
                if(!isLasTime){
                    theLastSet.add(accountBankId);
                }else{
                    log.info(" validateAccountAuthByOrgs  accountBankId false:" + accountBankId);
                    accBankBoolMap.put(String.valueOf(accountBankId), Boolean.FALSE);
                }
            }
        }
        log.info("返回信息theLastSet:{}", SerializationUtils.toJsonString(theLastSet));
        return theLastSet;
    }


    /**
     * Returns null when the account may be submitted to the bank-enterprise channel, and a
     * localized message otherwise; a null or zero id, or one with no am_accountbank record, also
     * returns null.
     */
    public static  String commitBeiValidate(Long id) {
        if(id == null || id.compareTo(0L) == 0){
            return null;
        }
        // Reads from the am_accountbank entity, not bd_accountbanks.
        DynamicObject account = BusinessDataServiceHelper.loadSingle(id,"am_accountbank");
        if(EmptyUtil.isEmpty(account)){
            return null;
        }
        //财务公司账户不校验银企接口
        if("3".equals(account.getString("finorgtype"))){
            return null;
        }

        String bankFunc = account.getString("bebankfunc");
        // Passes when the function string contains "pay" anywhere and the bank-interface flag is
        // set; indexOf matches any value that contains that substring.
        if(StringUtils.isNotEmpty(bankFunc) && bankFunc.indexOf("pay")!=-1 && account.getBoolean("issetbankinterface")){
            return null;
        }
        // Any other combination, such as a set interface flag without the pay function, returns
        // this message.
        return  ResManager.loadKDString("账户开通银企接口且勾选了支付功能或者账户开户行类别=财务公司才能提交银企", "AccountBankHelper_8", "fi-cas-common", new Object[]{});
    }

}
