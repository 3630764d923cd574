/*
 * Checks that stored balance rows agree with the occurrence records they summarise, and names the
 * accounts that need recalculating. checkBalance wraps checkBalanceData, which loads balance rows
 * through queryBalanceData and getInfoObj and sums occurrence records from BalanceOccurData in
 * sumOccurObj. Both maps use the key built by getKey from the start day, org, account and
 * currency. A key whose amounts or count differ, and an occurrence key with no balance row, each
 * put their account into the result's recalculation parameter and clear checkOk.
 */
package kd.fi.cas.business.balancemodel.check;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.enums.BalanceModelMeta;
import kd.fi.cas.business.balancemodel.log.bean.OccurDataInfo;
import kd.fi.cas.business.balancemodel.log.type.BalanceModelLogUtil;
import kd.fi.cas.util.EmptyUtil;

/**
 * 余额检查Helper
 * <p>
 * 目的： 保证余额数据正确
 * <p>
 * 步骤：
 * 1、查询流水数据，并汇总
 * 2、查询余额表数据
 * 3、对比：
 * 1） 余额表数据为空、流水汇总数据不为空：也就是，余额表没有数据，但是流水有数据，需要重算
 * 2） 余额表数据不为空：逐条比较金额和笔数，不一致的账户需要重算
 */
public class BalanceModelCheckHelper {
    private static final Log log = LogFactory.getLog(BalanceModelCheckHelper.class);

    /***
     * 检查入口
     * @param requestBalanceParameter
     * @return
     */
    public static BalanceCheckResult checkBalance(RequestBalanceParameter requestBalanceParameter) {
        // A null request skips all queries and returns this fresh result, with checkOk true and
        // reCalObj null.
        BalanceCheckResult checkResult = new BalanceCheckResult();
        if (requestBalanceParameter == null) {
            return checkResult;
        }

        try {
            // 检查数据
            checkResult = checkBalanceData(requestBalanceParameter);
        } catch (Exception e) {
            // Any failure in querying or comparing is logged in full, then rethrown as a
            // KDBizException with a localized message carrying the current request's trace id, so
            // users can report the id that matches the log entry.
            log.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("余额检查发生异常，请联系管理员查看日志[traceId:%1$s]。",
                    "BalanceModelCheckHelper_1", "fi-cas-business", new Object[0]), RequestContext.get().getTraceId()));
        }

        return checkResult;
    }

    /***
     * 检查数据
     * @param requestBalanceParameter
     * @return
     */
    private static BalanceCheckResult checkBalanceData(RequestBalanceParameter requestBalanceParameter) {
        // 余额数据-用于金额和笔数的比较
        Map<String, OccurDataInfo> balanceObjs = getBalanceObjs(requestBalanceParameter);
        // 1、查询并计算流水数据
        Map<String, OccurDataInfo> occurObjs = sumOccurObj(requestBalanceParameter);

        BalanceCheckResult result = new BalanceCheckResult();
        // The recalculation parameter copies the request's org, currency, dates, type and reset
        // flags. Account ids are set separately below, depending on which branch applies.
        result.setReCalObj(new RequestBalanceParameter());
        simpleCopy(result.getReCalObj(), requestBalanceParameter);

        // 判断余额表数据（数据为空的情况）
        if (balanceObjs.size() == 0 && occurObjs.size() > 0) {
            // 需要重新计算：这开户账户的余额数据
            result.getReCalObj().setAccountIds(requestBalanceParameter.getAccountIds());
            // No balance rows at all while occurrences exist: every requested account id is handed
            // over for recalculation, including accounts that have no occurrences. When both maps
            // are empty, control falls through and the loops below add nothing, so checkOk stays
            // true with an empty account set.
            result.setCheckOk(false);

            return result;
        }

        // 余额表数据不为空的情况，就需要判断金额和笔数是否一致
        result.getReCalObj().setAccountIds(new HashSet<>(16));
        // The HashSet set just above keeps each account once, even when several day or currency
        // keys of one account mismatch.
        for (Map.Entry<String, OccurDataInfo> entry : balanceObjs.entrySet()) {
            // 为了方便比较，设置key
            String key = entry.getKey();
            // 余额数据
            OccurDataInfo balanceObj = entry.getValue();
            // 流水数据
            OccurDataInfo occurObj = occurObjs.get(key) == null ? new OccurDataInfo() : occurObjs.get(key);

            // 判断（是否相等）
            if (!isSame(balanceObj, occurObj)) {
                // 设置重新计算的账户，需要去重
                result.getReCalObj().getAccountIds().add(balanceObj.getAcctid());
                result.setCheckOk(false);
            }
        }

        // 流水有数据但余额表没有对应数据的账户，也需要重算
        for (Map.Entry<String, OccurDataInfo> entry : occurObjs.entrySet()) {
            // An occurrence key with no balance row means a balance record is missing, so its
            // account is recalculated too.
            if (!balanceObjs.containsKey(entry.getKey())) {
                result.getReCalObj().getAccountIds().add(entry.getValue().getAcctid());
                result.setCheckOk(false);
            }
        }

        // checkOk is false exactly when one of the two loops added an account.
        return result;
    }

    /**
     * 简单的复制属性
     */
    private static void simpleCopy(RequestBalanceParameter target, RequestBalanceParameter source) {
        // 设置组织
        target.setOrgId(source.getOrgId());
        // 设置币别
        target.setCurrencyId(source.getCurrencyId());
        // 起始日期
        target.setStartDate(source.getStartDate());
        // 结束日期
        target.setEndDate(source.getEndDate());
        // 类型
        target.setType(source.getType());
        // 是否重算
        target.setReset(source.isReset());
        // 是否重算当前
        target.setRecomputeCurrent(source.getRecomputeCurrent());
    }

    /***
     * 获取流水数据
     * @param requestBalanceParameter 查询参数
     * @return OccurDataInfo
     */
    private static Map<String, OccurDataInfo> sumOccurObj(RequestBalanceParameter requestBalanceParameter) {
        // 分组
        Map<String, Set<OccurDataInfo>> occurObjs = BalanceOccurData.getInstance().buildOccurDatas(requestBalanceParameter).stream().collect(Collectors.groupingBy(e -> getKey(e), Collectors.mapping(o1 -> o1, Collectors.toSet())));

        // Occurrences are grouped into sets, so two occurrences that OccurDataInfo.equals treats
        // as equal are counted only once.
        Map<String, OccurDataInfo> returns = new HashMap<>(occurObjs.size());
        for (Map.Entry<String, Set<OccurDataInfo>> entry : occurObjs.entrySet()) {
            OccurDataInfo sumdata = new OccurDataInfo();
            Set<OccurDataInfo> datas = entry.getValue();

            // Org, account and currency are taken from any one member, because the group key
            // already fixes all three.
            OccurDataInfo _data = datas.iterator().next();
            // 确保笔数的准确性
            sumdata.setOrgid(_data.getOrgid());
            sumdata.setAcctid(_data.getAcctid());
            sumdata.setCurrencyid(_data.getCurrencyid());
            // The count restarts at 0 and grows by one per member, so it equals the group size.
            // Example: credits 100, 50 and 0 with debits 0, 20 and 30 give credit 150, debit 50
            // and count 3.
            sumdata.setCount(0);

            // 合计金额
            for (OccurDataInfo data : datas) {
                sumdata.setCreditamount(sumdata.getCreditamount().add(data.getCreditamount()));
                sumdata.setDebitamount(sumdata.getDebitamount().add(data.getDebitamount()));
                sumdata.setCount(sumdata.getCount() + 1);
            }

            // Storing the sum under the group key lines it up with the keys that getBalanceObjs
            // produces.
            returns.put(entry.getKey(), sumdata);
        }

        return returns;
    }

    /***
     * 判断流水生成的余额跟余额表是否一致
     * @param balanceObj 余额表余额信息
     * @param occurObj 流水汇总的余额信息
     * @return boolean true: 一致；false: 不一致
     */
    private static boolean isSame(OccurDataInfo balanceObj, OccurDataInfo occurObj) {
        // compareTo ignores BigDecimal scale, so 10.0 and 10.00 count as equal, whereas equals
        // would not. The counts must match exactly.
        return balanceObj.getCreditamount().compareTo(occurObj.getCreditamount()) == 0 && balanceObj.getDebitamount().compareTo(occurObj.getDebitamount()) == 0 && balanceObj.getCount() == occurObj.getCount();
    }

    /***
     * 余额表查询
     * @param requestBalanceParameter
     * @return
     */
    private static DataSet queryBalanceData(RequestBalanceParameter requestBalanceParameter) {
        // Selects balance rows whose period starts on or before the request start date and ends
        // after the date that BalanceModelLogUtil.getNextDay gives for the request end date.
        QFilter filters = new QFilter("startdate", "<=", requestBalanceParameter.getStartDate());
        filters.and(new QFilter("enddate", ">", BalanceModelLogUtil.getNextDay(requestBalanceParameter.getEndDate())));
        filters.and(new QFilter("org", "=", requestBalanceParameter.getOrgId()));
        // The account and currency filters are added only when the request supplies them;
        // otherwise all accounts or currencies of the org are compared.
        if (EmptyUtil.isNoEmpty(requestBalanceParameter.getAccountIds())) {
            filters.and(new QFilter("account", "in", requestBalanceParameter.getAccountIds()));
        }

        if (EmptyUtil.isNoEmpty(requestBalanceParameter.getCurrencyId())) {
            filters.and(new QFilter("currency", "=", requestBalanceParameter.getCurrencyId()));
        }

        // stroke becomes the count, and payamount and revenueamount become the two amounts, once
        // getInfoObj maps each row.
        String selFields = "org,account,currency,stroke,payamount,revenueamount,startdate,enddate";

        // The entity comes from getBalanceFormId, so the request type decides which of the three
        // balance tables is read.
        return QueryServiceHelper.queryDataSet("BalanceModelCheckHelper", getBalanceFormId(requestBalanceParameter.getType()), selFields, filters.toArray(), null);
    }

    /***
     * 获取余额表标识
     * @param type
     * @return
     */
    private static String getBalanceFormId(String type) {
        // Only "1", "2" and "3" map to the cash, journal and state entities; any other value
        // yields null. A null type makes the String switch throw NullPointerException, which
        // checkBalance turns into a KDBizException.
        switch (type) {
            case "1":
                return BalanceModelMeta.CASH.getMetaName();
            case "2":
                return BalanceModelMeta.JOURNAL.getMetaName();
            case "3":
                return BalanceModelMeta.STATE.getMetaName();
            default:
                return null;
        }
    }

    /***
     * 获取余额表生成的信息
     * @param requestBalanceParameter
     * @return
     */
    private static Map<String, OccurDataInfo> getBalanceObjs(RequestBalanceParameter requestBalanceParameter) {
        Map<String, OccurDataInfo> returns = new HashMap<>(16);

        DataSet balanceData = queryBalanceData(requestBalanceParameter);
        // The DataSet is closed in finally, so the query resource is released even if mapping a
        // row throws.
        try {
            for (Row row : balanceData) {
                OccurDataInfo occurInfo = getInfoObj(row);
                // Two rows with the same key leave only the later one in the map.
                returns.put(getKey(occurInfo), occurInfo);
            }
        } finally {
            if (balanceData != null) {
                balanceData.close();
            }
        }

        return returns;
    }

    /***
     * 生成Key标识
     * @param dataInfo
     * @return
     */
    private static String getKey(OccurDataInfo dataInfo) {
        // The "!" elements separate the four parts. Because the date is reduced to year, month and
        // day, rows on the same day for the same org, account and currency share one key.
        return StringUtils.join(new Serializable[]{BalanceModelLogUtil.getYearMonthDay(dataInfo.getStartDate()), "!", dataInfo.getOrgid(), "!", dataInfo.getAcctid(), "!", dataInfo.getCurrencyid()});
    }

    /***
     * 获取详细信息
     * @param row
     * @return
     */
    private static OccurDataInfo getInfoObj(Row row) {
        // Every balance row gets the same constants for the 0L, "", null and true arguments. The
        // org, account, currency, both amounts, dates and stroke carry the values that getKey and
        // isSame read.
        return BalanceModelLogUtil.buildDataInfo(0L, "", row.getLong("org"), row.getLong("account"),
                row.getLong("currency"),
                row.getBigDecimal("payamount"), row.getBigDecimal("revenueamount"), null, true,
                row.getDate("startdate"), row.getDate("enddate"), row.getInteger("stroke"));
    }
}
