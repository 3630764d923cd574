/*
 * Finds the bank or cash account that a general-ledger voucher entry row books to, and checks and
 * reverses vouchers built from source bills. An account's bank, cash, cash-equivalent and journal
 * flags are read through a per-instance cache of account records. The row's assgrp JSON is mapped
 * through bd_asstacttype records to base-data form ids. getCasAccount resolves a single row with
 * lookups as it goes; getCasAccounts reads only resultBankCash, which readBasedatasByEntry fills,
 * so that preload must run first for the same assgrp values. The static methods query gl_voucher
 * by reversal and status fields, and reverseVoucher runs the reversal operation in a new
 * transaction and writes an ai_daptracker record for each reversal voucher it creates.
 */
package kd.fi.cas.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

public class VoucherBookHelper{
    private static Log logger = LogFactory.getLog(VoucherBookHelper.class);
    /**
     * Account primary key to account record, filled lazily by getCachedAccountView and in bulk by
     * getCachedAccountViews; nothing here removes entries, so an instance keeps the flags as first
     * loaded.
     */
    private Map<Long, DynamicObject> accountViewCache = new HashMap<>();

    /**
     * A null assgrp gives an empty map; otherwise its value JSON becomes a map from base-data form
     * id to base-data id through readBasedata.
     */
    public Map<String, Long> readAsstactValue(DynamicObject assgrp) {
        if(assgrp != null){
            return readBasedata(assgrp.getString("value"));
        }
        return new HashMap<>();
    }
    /**
     * 获取凭证分录行的现金、银行、现金等价物账户
     * @param voucherEntryRow
     * @return
     */
    public DynamicObject getCasAccount(DynamicObject voucherEntryRow){
        DynamicObject accountView = voucherEntryRow.getDynamicObject("account");//科目
        if (accountView == null) {
            return null;
        }
        // Each of the three flag checks goes through the cache, so only the first check for an
        // account may trigger a load.
        boolean isBankAccount = this.isBankAccount(accountView);
        boolean isCashAccount = this.isCashAccount(accountView);
        boolean isCashEquiValent = this.isCashEquiValent(accountView);
        // Rows whose account is none of bank, cash or cash equivalent return before assgrp is
        // parsed, which skips the bd_asstacttype lookups.
        if (!(isBankAccount || isCashAccount || isCashEquiValent)) {
            return null;
        }
        DynamicObject assgrp = voucherEntryRow.getDynamicObject("assgrp");//核算维度
        Map<String, Long> assgrpValue = this.readAsstactValue(assgrp);
        // The bank dimension is tried before the cash dimension. A cash-equivalent account
        // qualifies for either branch only when its isjournal flag is true. Example:
        // iscashequivalent true, isjournal false, and a bd_accountbanks dimension fall through to
        // null.
        if (assgrpValue.containsKey("bd_accountbanks") && (isBankAccount || isCashEquiValent(accountView, isCashEquiValent))) {
            //使用银行科目或现金等价物
            return AccountBankHelper.getAccountBankById(assgrpValue.get("bd_accountbanks"));
        }else if(assgrpValue.containsKey("cas_accountcash") && (isCashAccount || isCashEquiValent(accountView, isCashEquiValent))){
            //使用现金科目或现金等价物
            return AccountCashHelper.getAccountCashById(assgrpValue.get("cas_accountcash"));
        }
        // Also reached when the dimensions present do not match the account kind, e.g. a cash-only
        // account whose row carries only a bd_accountbanks dimension.
        return null;
    }

    /**
     * 现金等价物科目是否登日记账
     * @param accountView 会计科目
     * @param isEq 是否为现金等价物
     * @return
     */
    public boolean isCashEquiValent(DynamicObject accountView, boolean isEq) {
        // When isEq is false, false is returned without touching the cache. A null cached record
        // also gives false.
        if (isEq) {
            accountView = this.getCachedAccountView(accountView);
            return accountView != null && accountView.getBoolean("isjournal");
        }
        return false;
    }
    /**
     * 是否为现金等价物
     * @param accountView 会计科目
     * @return
     */
    public boolean isCashEquiValent(DynamicObject accountView) {
        // The flag is read from the cached record, not from the row's own account object.
        accountView = this.getCachedAccountView(accountView);
        return accountView != null && accountView.getBoolean("iscashequivalent");
    }
    /**
     * 是否为银行科目
     * @param accountView 会计科目
     * @return
     */
    public boolean isBankAccount(DynamicObject accountView) {
        accountView = this.getCachedAccountView(accountView);
        return accountView != null && accountView.getBoolean("isbank");
    }

    /**
     * 是否为现金科目
     * @param accountView 会计科目
     * @return
     */
    public boolean isCashAccount(DynamicObject accountView) {
        accountView = this.getCachedAccountView(accountView);
        return accountView != null && accountView.getBoolean("iscash");
    }

    /**
     * 是否为主账簿
     * @param bookType
     * @return
     */
    public boolean isMainBookType(DynamicObject bookType) {
        // Only accounttype "1" counts as the main book; a null book type gives false.
        return bookType != null && "1".equals(bookType.getString("accounttype"));
    }

    private DynamicObject getCachedAccountView(DynamicObject accountView) {
        // A null account gives null and leaves the cache unchanged.
        if (accountView == null) {
            return null;
        }
        //获取会计科目的id，判断是否在缓存中，如果没有则加载缓存
        Object accountViewPk = accountView.getPkValue();
        // containsKey is used rather than a null check, so a null loaded earlier for this key
        // still counts as a hit and is not reloaded.
        if (accountViewCache.containsKey(accountViewPk)) {
            accountView = accountViewCache.get(accountViewPk);
        } else {
            // The load uses the entity name of the object passed in, so the cache key is the
            // primary key alone, whatever the entity.
            accountView = BusinessDataServiceHelper.loadSingleFromCache(accountViewPk, accountView.getDataEntityType().getName());
            accountViewCache.put((Long) accountViewPk, accountView);
        }
        return accountView;
    }

    /**
     * 读取核算维度
     * @param assgrpJson
     * @return
     */
    private Map<String, Long> readBasedata(String assgrpJson) {
        Map<String, Long> map = new HashMap<>();
        if (assgrpJson == null) {
            return map;
        }
        // Each top-level key of the JSON is a flexfield name, and its value is the id of the
        // selected base-data record.
        JSONObject valueJson = JSONObject.parseObject(assgrpJson);
        Long valueData;
        Set<String> keySet = valueJson.keySet();
        for (String flexfield : keySet) {
            QFilter f0 = new QFilter("flexfield", "=", flexfield);
            // One bd_asstacttype lookup is made per key, so a JSON with N keys costs N lookups.
            Map<Object, DynamicObject> asstacttypes = BusinessDataServiceHelper.loadFromCache("bd_asstacttype",
                    "number,valuetype,valuesource,assistanttype", new QFilter[] { f0 });
            // Keys with no matching dimension type are skipped.
            if (asstacttypes.isEmpty()) {
                continue;
            }
            // Two dimension types sharing one flexfield abort the whole read with a
            // KDBizException, not just this key.
            if (asstacttypes.size() > 1) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("核算维度数据异常,flexfield = %s 重复", "VoucherBookHelper_0",
                                "fi-cas-common", new Object[0]), new Object[]{flexfield}));
            }
            DynamicObject asstacttype = asstacttypes.values().iterator().next();
            // Only valuetype "1" entries add to the result, keyed by their valuesource form id.
            // Example: a key with value 123 whose type has valuesource bd_accountbanks gives
            // {"bd_accountbanks": 123}. A second key with the same form id overwrites the first.
            if ("1".equals(asstacttype.getString("valuetype"))) {
                String formid = asstacttype.getString("valuesource.id");
                try {
                    // If the value cannot be read as a Long, the error and the whole JSON are
                    // logged, and only this key is dropped.
                    valueData = valueJson.getLong(flexfield);
                    if (formid != null) {
                        map.put(formid, valueData);
                    }
                }catch (Exception e) {
                    logger.error("readBasedata has error:",e);
                    logger.error("readBasedata assgrpJson:" + assgrpJson);
                }
            }

        }
        return map;
    }

    /**
     * 保存冲销凭证的凭证跟踪数据
     *
     * @param againstVoucher 冲销凭证
     * @param voucherId 原凭证Id
     */
    public static void saveDapTracker(DynamicObject againstVoucher,Long voucherId){
        // billtype, sourcebillid and vchtemplateid are copied from the tracker of the original
        // voucher. org, booktype and period come from the reversal voucher, so the caller must
        // load those three fields on it.
        DynamicObject againstDaptracker = BusinessDataServiceHelper.newDynamicObject("ai_daptracker");
        DynamicObject[] daptrackers = BusinessDataServiceHelper.load("ai_daptracker", "billtype,vchtemplateid,sourcebillid",
                new QFilter[]{new QFilter("voucherid", QCP.equals, voucherId)});
        // Only the first tracker found for the original voucher is used; any others are ignored.
        DynamicObject daptracker = daptrackers[0];
        againstDaptracker.set("billtype", daptracker.getDynamicObject("billtype").getPkValue());
        againstDaptracker.set("sourcebillid", daptracker.getLong("sourcebillid"));
        againstDaptracker.set("createdate", DateUtils.getCurrentDate());
        againstDaptracker.set("voucherid", againstVoucher.getPkValue());
        againstDaptracker.set("vchtemplateid", daptracker.getLong("vchtemplateid"));
        againstDaptracker.set("org", againstVoucher.getDynamicObject("org").getPkValue());
        againstDaptracker.set("booktype", againstVoucher.getDynamicObject("booktype").getPkValue());
        againstDaptracker.set("period", againstVoucher.getDynamicObject("period").getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{againstDaptracker});
    }

    /**
     * 检查凭证是否已过账
     *
     * @param vouchers 凭证 id
     * @return
     */
    public static boolean checkVoucherIsPost(Set<Long> vouchers) {
        // Only vouchers that are neither reversals nor already reversed are examined.
        DynamicObject[] voucherObjs = BusinessDataServiceHelper.load("gl_voucher", "id,ispost", new QFilter[]{
                new QFilter("id", QCP.in, vouchers),
                new QFilter("isreverse", QCP.equals, "0"),
                new QFilter("hasreverse", QCP.equals, "0")});
        // Returns false at the first unposted voucher. If no voucher matches, including empty
        // input, the result is true.
        if (!CasHelper.isEmpty(voucherObjs)) {
            for(DynamicObject v : voucherObjs){
                if(!v.getBoolean("ispost")){
                    return Boolean.FALSE;
                }
            }
        }
        return Boolean.TRUE;
    }

    /**
     * 检查单据是否已生成凭证
     *
     * @param billId 生成凭证的单据Id
     * @param entityName 单据实体名
     * @return
     */
    public static boolean checkVoucherExist(Object billId, String entityName) {
        Set<Long> vouchers = DapVoucherUtil.getBuildVch(Collections.singleton(billId), entityName);
        // A bill counts as having a voucher only if at least one of its built vouchers is neither
        // a reversal nor reversed. A bill whose vouchers were all reversed gives false.
        DynamicObject[] voucherObjs = BusinessDataServiceHelper.load("gl_voucher", "id,ispost", new QFilter[]{
                new QFilter("id", QCP.in, vouchers),
                new QFilter("isreverse", QCP.equals, "0"),
                new QFilter("hasreverse", QCP.equals, "0")});
        if (CasHelper.isEmpty(voucherObjs)) {
            return false;
        }
        return true;
    }

    /**
     * 是否存在暂存状态的红冲类型凭证
     * @param billId 凭证源单ID
     * @param entityName 单据实体名
     * @return
     */
    public static boolean checkVoucherNotSubmit(Object billId, String entityName) {
        Set<Long> vouchers = DapVoucherUtil.getBuildVch(Collections.singleton(billId), entityName);
        // Matches reversal vouchers (isreverse "1") in billstatus "A", the staged state named in
        // the method comment.
        DynamicObject[] voucherObjs = BusinessDataServiceHelper.load("gl_voucher", "id", new QFilter[]{
                new QFilter("id", QCP.in, vouchers),
                new QFilter("isreverse", QCP.equals, "1"),
                new QFilter("billstatus", QCP.equals, "A")});
        if (CasHelper.isEmpty(voucherObjs)) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    public static Set<Long> batchCheckVoucherNotSubmit(List<Object> billIds, String entityName) {
        // The batch form returns the matching voucher ids, not bill ids, so the caller cannot tell
        // which bill each belongs to.
        Set<Long> voucherIds = DapVoucherUtil.getBuildVch(billIds, entityName);
        QFilter[] qFilters = new QFilter[]{
                new QFilter("id", QCP.in, voucherIds),
                new QFilter("isreverse", QCP.equals, "1"),
                new QFilter("billstatus", QCP.equals, "A")};
        // QueryServiceHelper.query returns plain rows with only the id column, which is all this
        // method needs.
        DynamicObjectCollection glVouchers = QueryServiceHelper.query("gl_voucher", "id", qFilters);
        if (EmptyUtil.isEmpty(glVouchers)) {
            return new HashSet<>(0);
        }
        // Returns an empty set when nothing matches; otherwise the ids are collected into a set
        // from a parallel stream.
        return glVouchers.parallelStream().map(d -> d.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 是否存在暂存状态的红冲类型凭证
     * @param billIdS 凭证源单ID
     * @param entityName 单据实体名
     * @return
     */
    public static Map<Object, Boolean> checkVoucherNotSubmit(Set<Object> billIdS, String entityName) {
        Map<Object, Boolean> result = new HashMap<>(billIdS.size());
        Set<Long> vouchers = DapVoucherUtil.getBuildVch(billIdS, entityName);
        // One query finds the staged reversal vouchers for all bills together.
        DynamicObject[] voucherObjs = BusinessDataServiceHelper.load("gl_voucher", "id", new QFilter[]{
                new QFilter("id", QCP.in, vouchers),
                new QFilter("isreverse", QCP.equals, "1"),
                new QFilter("billstatus", QCP.equals, "A")});
        Map<Long, DynamicObject> idMap = Arrays.stream(voucherObjs).collect(Collectors.toMap(item -> item.getLong("id"), Function.identity()));
        for (Object o : billIdS) {
            // getBuildVch is called again for each bill to assign vouchers to bills, so n bills
            // cost n + 1 calls.
            Set<Long> billVouchers = DapVoucherUtil.getBuildVch(Collections.singleton(o), entityName);
            // true when any voucher built from this bill is in the staged reversal set. A null
            // voucher set gives false.
            result.put(o, billVouchers != null && billVouchers.stream().anyMatch(idMap::containsKey));
        }
        return result;
    }

    /**
     * 凭证反冲
     * @param voucherIds
     * @param voucerOp 执行的操作，为空时默认凭证冲销
     */
    public static List<Long> reverseVoucher(Set<Long> voucherIds, Object voucerOp) {
        List<Long> aginstVids = null;
        // requiresNew runs the reversal in its own transaction, apart from the caller's.
        // try-with-resources closes it on every path.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // Candidates must be posted, not reversals, not in status "A", and not already
                // reversed; other ids are dropped without notice.
                DynamicObject[] voucherObjs = BusinessDataServiceHelper.load("gl_voucher", "id,ispost", new QFilter[]{
                        new QFilter("id", QCP.in, voucherIds),
                        new QFilter("ispost", QCP.equals, "1"),
                        new QFilter("isreverse", QCP.equals, "0"),
                        new QFilter("billstatus", QCP.not_equals, "A"),
                        new QFilter("hasreverse", QCP.equals, "0")});
                OperationResult voucheragainstResult = null;
                // When no candidate qualifies, aginstVids is still null and null is returned.
                if (!CasHelper.isEmpty(voucherObjs)) {
                    List<Long> voucherId = Arrays.stream(voucherObjs).map(v -> v.getLong("id")).collect(Collectors.toList());
                    // 检查是否已被冲销
                    List<Long> afterCheckVouchers = getAfterCheckVoucher(voucherId);
                    // If every candidate already has a staged reversal voucher, nothing is run and
                    // null is returned.
                    if (afterCheckVouchers == null || afterCheckVouchers.size() == 0) {
                        return null;
                    }
                    // 使用传入的操作,默认凭证冲销
                    String execOperate = CasHelper.isNotEmpty(voucerOp) ? String.valueOf(voucerOp) : "voucheragainst";
                    OperateOption operate = OperateOption.create();
                    if ("voucheragainst".equals(execOperate)) {
                        operate.setVariableValue("handtype", Boolean.FALSE.toString());
                    }
                    // 凭证冲销/生成红冲
                    voucheragainstResult = OperateServiceHelper.execOperate(execOperate, "gl_voucher", afterCheckVouchers.toArray(), operate);
                    // The error message is logged, then a KDBizException is thrown and handled by
                    // the catch below, which rolls back.
                    if (!voucheragainstResult.isSuccess()) {
                        logger.info(voucheragainstResult.getMessage());
                        throw new KDBizException(ResManager.loadKDString("冲销凭证失败", "RecBillCancelRecImpl_3", "fi-cas-common", new Object[0]));
                    }
                    // 加载生成的冲销凭证
                    DynamicObject[] againstVouchers = BusinessDataServiceHelper.load("gl_voucher", "id,org,period,booktype,sourcebill", new QFilter[]{
                            new QFilter("isreverse", QCP.equals, "1"), new QFilter("sourcebill", QCP.in, afterCheckVouchers)}, "createtime desc");
                    // The counts must match exactly. Example: three originals reversed must yield
                    // exactly three reversal vouchers; otherwise the call fails and rolls back.
                    if (null == againstVouchers || againstVouchers.length != afterCheckVouchers.size()) {
                        throw new KDBizException(ResManager.loadKDString("红冲凭证失败,没有生成冲销凭证", "RecBillCancelRecImpl_2", "fi-cas-common", new Object[0]));
                    }
                    aginstVids = Arrays.stream(againstVouchers).map(v -> v.getLong("id")).collect(Collectors.toList());
                    // 生成反冲凭证追踪
                    for (DynamicObject againstVoucher : againstVouchers) {
                        // The reversal voucher's sourcebill gives the original voucher whose
                        // tracker data is copied.
                        saveDapTracker(againstVoucher, againstVoucher.getLong("sourcebill"));
                    }
                }
                return aginstVids;
            } catch (Exception ex) {
                // Any failure marks the transaction for rollback. If reversal ids were already
                // collected, meaning failure came while saving trackers, those vouchers are also
                // deleted. The exception is rethrown with only its message.
                tx.markRollback();
                if (aginstVids != null && aginstVids.size() > 0) {
                    OperateServiceHelper.execOperate("delete", "gl_voucher", aginstVids.toArray(), OperateOption.create());
                }
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    /**
     * 过滤掉已存在暂存状态冲销凭证的凭证
     * @param voucherIds
     * @return
     */
    public static List<Long> getAfterCheckVoucher(List<Long> voucherIds) {
        // When this check on voucherIds fails, null is returned, which reverseVoucher treats as
        // nothing to reverse.
        if (StringUtils.isNotBlank(voucherIds)) {
            List<Long> tempList = new ArrayList<>();
            DynamicObject[] isReverseVouchers = BusinessDataServiceHelper.load("gl_voucher", "id,sourcebill",
                    new QFilter[]{new QFilter("sourcebill", QCP.in, voucherIds),
                            new QFilter("isreverse", QCP.equals, "1"),
                            new QFilter("billstatus", QCP.equals, "A")});
            // 获取源单ID
            if (!CasHelper.isEmpty(isReverseVouchers)) {
                // Collects the original ids that already have a staged reversal voucher.
                List<Long> sourceBillIds = Arrays.stream(isReverseVouchers).map(r -> r.getLong("sourcebill")).collect(Collectors.toList());
                voucherIds.forEach(v -> {
                    // Keeps the input order. Example: [1, 2, 3] with a staged reversal whose
                    // sourcebill is 2 gives [1, 3].
                    if (!sourceBillIds.contains(v)){
                        tempList.add(v);
                    }
                });
                return tempList;
            }
            // With no staged reversals, the same list instance is returned, not a copy.
            return voucherIds;
        }
        return null;
    }

    public void getCachedAccountViewsBatch(Set<Long> accountView, String tableName) {
        // Public entry point that preloads many account records into the cache before rows are
        // checked one by one.
        getCachedAccountViews(accountView, tableName);
    }

    private void getCachedAccountViews(Set<Long> accountView, String tableName) {
        long startTime = System.currentTimeMillis();
        logger.info("getCachedAccountViews start:" + startTime);
        QFilter qFilter = new QFilter("id", QCP.in, accountView);
        // One query loads only id and the four flags. tableName should be the entity the rows'
        // accounts use, because getCachedAccountView reads entries by id alone.
        Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache(tableName, "id,isjournal,iscashequivalent,isbank,iscash", new QFilter[]{qFilter});
        logger.info("getCachedAccountViews end:" + (System.currentTimeMillis()-startTime));
        for(Map.Entry<Object, DynamicObject> data : result.entrySet()){
            // Loaded records overwrite existing cache entries with the same id.
            this.accountViewCache.put((Long) data.getKey(), data.getValue());
        }
    }

    public Map<String,Exception> readBasedatasByEntry(Set<String> assgrpJson) {
        logger.info("readBasedatasByEntry is start");
        Map<String,Exception> errorMap = new HashMap<>();
        Set<String> filterList = new HashSet<>();
        Map<String,Set<Long>> jsonValueMap = new HashMap<>();
        for(String assgrpObj:assgrpJson){
            // Every key of every JSON is collected for one combined dimension-type query, and
            // values are grouped per key.
            JSONObject valueJson = JSONObject.parseObject(assgrpObj);
            Set<String> keySet = valueJson.keySet();
            filterList.addAll(keySet);
            for(String keyStr:keySet){
                try {
                    // A key's value set is created only when its first value is a Long instance.
                    // Later values for that key go through getLong.
                    if(null!=jsonValueMap.get(keyStr)){
                        jsonValueMap.get(keyStr).add(valueJson.getLong(keyStr));
                    }else{
                        Set<Long> valueSet = new HashSet<>();
                        if(valueJson.get(keyStr) instanceof Long){
                            valueSet.add(valueJson.getLong(keyStr));
                            jsonValueMap.put(keyStr,valueSet);
                        }
                    }
                }catch (Exception e){
                    logger.error("is error is that e:",e);
                    logger.error("is error thar assgrpObj"+assgrpObj);
                }
            }
        }
        List<String> valuesourceIds = new ArrayList<>();
        Set<Long> jsonValuesOfBank = new HashSet<>();
        Set<Long> jsonValuesOfCash = new HashSet<>();
        valuesourceIds.add("bd_accountbanks");
        valuesourceIds.add("cas_accountcash");
        QFilter flexfieldFilter = new QFilter("flexfield", QCP.in, filterList);
        QFilter valueTypeFilter = new QFilter("valuetype", QCP.equals, "1");
        QFilter valueSourceFilter = new QFilter("valuesource.id", QCP.in, valuesourceIds);
        // A single query, limited to valuetype "1" and the two base-data sources, replaces one
        // lookup per key.
        QFilter combinedFilter = flexfieldFilter.and(valueTypeFilter).and(valueSourceFilter);
        long startTime = System.currentTimeMillis();
        logger.info("readBasedatasByEntry start:" + startTime);
        DynamicObject[] asstacttypes = BusinessDataServiceHelper
                .load("bd_asstacttype", "flexfield,valuetype,valuesource", new QFilter[] { combinedFilter });
        logger.info("readBasedatasByEntry end:" + (System.currentTimeMillis()-startTime));
        List<String> resultAssgrpMapNew = new ArrayList<>();
        Map<Object, DynamicObject> resultBankCashNew = new HashMap<>();
        for(DynamicObject result:asstacttypes){
            String keyStr = result.getString("flexfield");
            // A repeated flexfield is recorded in errorMap instead of thrown. The first record's
            // values have already been used.
            if(resultAssgrpMapNew.contains(keyStr)){
                KDBizException exception = new KDBizException(
                        String.format(ResManager.loadKDString("核算维度数据异常,flexfield = %s 重复", "VoucherBookHelper_0",
                                "fi-cas-common", new Object[0]), new Object[]{keyStr}));
                errorMap.put(keyStr,exception);
            }else {
                String formid = result.getString("valuesource.id");
                Set<Long> valueId = jsonValueMap.get(keyStr);
                // Keys whose values were never grouped, or with no valuesource, add nothing but
                // still count toward the duplicate check.
                if (formid!= null && null!=valueId) {
                    if(formid.equalsIgnoreCase("bd_accountbanks")){
                        jsonValuesOfBank.addAll(valueId);
                    }
                    if (formid.equalsIgnoreCase("cas_accountcash")){
                        jsonValuesOfCash.addAll(valueId);
                    }
                }
                resultAssgrpMapNew.add(keyStr);
            }
        }
        long loadAccStartTime = System.currentTimeMillis();
        logger.info("readBasedatasByEntry loadAcc start:" + loadAccStartTime);
        // At most two bulk loads run, one for bank ids and one for cash ids. Both merge into one
        // map keyed by id.
        if(jsonValuesOfBank.size() > 0){
            Map<Object, DynamicObject> result =  BusinessDataServiceHelper
                    .loadFromCache(jsonValuesOfBank.toArray(), "bd_accountbanks");
            resultBankCashNew.putAll(result);
        }
        if(jsonValuesOfCash.size() > 0){
            Map<Object, DynamicObject> result = BusinessDataServiceHelper
                    .loadFromCache(jsonValuesOfCash.toArray(), "cas_accountcash");
            resultBankCashNew.putAll(result);
        }
        logger.info("readBasedatasByEntry loadAcc end:" + (System.currentTimeMillis()-loadAccStartTime));
        // resultBankCash builds up across calls and is never cleared here.
        this.resultBankCash.putAll(resultBankCashNew);
        // Keyed by the duplicated flexfield. It is empty when every flexfield matched one
        // dimension type.
        return errorMap;
    }

    /**
     * Bank or cash record keyed by id. readBasedatasByEntry fills it and getCasAccounts reads it.
     */
    public Map<Object, DynamicObject> resultBankCash = new HashMap<>();

    public DynamicObject getCasAccounts(DynamicObject voucherEntryRow){
        DynamicObject accountView = voucherEntryRow.getDynamicObject("account");//科目
        if (accountView == null) {
            return null;
        }
        boolean isBankAccount = this.isBankAccount(accountView);
        boolean isCashAccount = this.isCashAccount(accountView);
        boolean isCashEquiValent = this.isCashEquiValent(accountView);
        if (!(isBankAccount || isCashAccount || isCashEquiValent)) {
            return null;
        }
        DynamicObject assgrp = voucherEntryRow.getDynamicObject("assgrp");//核算维度
        // Unlike getCasAccount, a missing assgrp returns null at once instead of giving an empty
        // dimension map.
        if(null==assgrp){
            return null;
        }
        String value = assgrp.getString("value");
        JSONObject valueJson = JSONObject.parseObject(value);
        Set<String> keyDataSet = valueJson.keySet();
        DynamicObject result = null;
        // Reached only when some flag was set, so this excludes only the cash-equivalent account
        // whose isjournal flag is false.
        if(isBankAccount||isCashAccount||isCashEquiValent(accountView, isCashEquiValent)) {
            for (String keyStr : keyDataSet) {
                // Each raw JSON value is looked up in resultBankCash, and the first hit is
                // returned whatever its key. keySet iteration order decides among several hits.
                result = resultBankCash.get(valueJson.get(keyStr));
                if (null!=result){
                    return result;
                }
            }
        }
        // Null when no value of the row was preloaded.
        return result;
    }
}
