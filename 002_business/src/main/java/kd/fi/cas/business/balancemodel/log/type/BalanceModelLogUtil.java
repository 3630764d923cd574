/*
 * Holds the shared helpers the log strategies use to write rows and lock bills. getInsertSql
 * builds a parameterized insert for a table and field list. executeBatch stamps fresh ids into the
 * first slot of each value array, then runs that insert once per row and fails with a business
 * exception when a row is not written. lock touches fmodifytime on the source bills in chunks. The
 * two buildDataInfo overloads, date helpers and getFilter build beans and strings.
 */
package kd.fi.cas.business.balancemodel.log.type;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.business.balancemodel.log.bean.BillDataInfo;
import kd.fi.cas.business.balancemodel.log.bean.OccurDataInfo;
import kd.fi.cas.util.DateUtils;

/**
 * 余额变更日志通用操作类
 */
public class BalanceModelLogUtil {
    private static final Log log = LogFactory.getLog(BalanceModelLogUtil.class);

    /**
     * 根据字段拼接sql语句
     *
     * @param table
     * @param fields
     * @return
     */
    public static String getInsertSql(String table, List<String> fields) {
        // For table t and fields a and b this yields insert into t (a,b)  values (? , ?), one
        // placeholder per field.
        String fieldstr = StringUtils.join(fields.toArray(), ",");
        List<String> values = new ArrayList<>(fields.size());
        fields.forEach(e -> values.add("?"));
        return StringUtils.join("insert into ", table, " (", fieldstr, ")  values (", StringUtils.join(values.toArray(), " , "), ")");
    }

    /**
     * 批量插入
     *
     * @param dbRoute
     * @param table
     * @param sql
     * @param values
     */
    public static void executeBatch(DBRoute dbRoute, String table, String sql, List<Object[]> values) {
        // A null or empty list does nothing, so no ids are requested.
        if (CollectionUtils.isEmpty(values) || values.size() == 0) {
            return;
        }
        log.info("{}executeBatch.values.size:{}", "casBalanceModelLog:", values.size());
        // Ids must be assigned before the inserts, since each row's element 0 is overwritten with
        // a generated id; the field list therefore has to start with the id column.
        doInsertObjFID(table, values);
        if (values.size() > 0 && !values.isEmpty()) {
            // Rows run one statement at a time, so a failure throws at that row after the earlier
            // rows were already executed.
            values.forEach(e -> executeSql(dbRoute, sql, e));
        }
    }

    /**
     * 执行sql
     *
     * @param route
     * @param sql
     * @param sqlvalue
     */
    private static void executeSql(DBRoute route, String sql, Object[] sqlvalue) {
        // An empty parameter array is skipped rather than run.
        if (sqlvalue == null || sqlvalue.length <= 0) {
            return;
        }
        boolean result = DB.execute(route, sql, sqlvalue);
        // A false result is logged with the SQL and its values, then turned into a KDBizException
        // that stops the remaining rows.
        if (!result) {
            log.info("{}executeSql.sqlvalue.sql:{},values:{}", "casBalanceModelLog:", sql, Arrays.toString(sqlvalue));
            throw new KDBizException(ResManager.loadKDString("sql执行错误,记录余额变更日志失败。", "BalanceModelLogUtil_1", "fi-cas-business", new Object[0]));
        }
    }

    /**
     * 根据数量批量生成long id
     *
     * @param table
     * @param values
     */
    private static void doInsertObjFID(String table, List<Object[]> values) {
        if (values != null && values.size() > 0) {
            // Requests exactly one id per row for the table, and slot i of the array goes to row
            // i.
            long[] globalIds = DBServiceHelper.genLongIds(table, values.size());
            for (int i = 0; i < values.size(); ++i) {
                if (CollectionUtils.isEmpty(values)) {
                    break;
                }
                values.get(i)[0] = globalIds[i];
            }
        }
    }

    /**
     * 根据formid 获取 表名
     *
     * @param billType
     * @return
     */
    public static String getTable(String billType) {
        // The entity alias is used as the physical table name in the lock update.
        return EntityMetadataCache.getDataEntityType(billType).getAlias();
    }

    /**
     * 锁定单据
     *
     * @param formid
     * @param dbRoute
     * @param bills
     */
    public static void lock(String formid, DBRoute dbRoute, Collection<BillDataInfo> bills) {
        if (bills.size() == 0) {
            return;
        }
        // Ids are taken in collection order; duplicates are passed on unchanged.
        List<Long> ids = new ArrayList<>(bills.size());
        for (BillDataInfo bill : bills) {
            ids.add(bill.getBillid());
        }
        lockBills(formid, dbRoute, ids);
    }

    /**
     * 锁定单据
     *
     * @param formid
     * @param dbRoute
     * @param bills
     */
    private static void lockBills(String formid, DBRoute dbRoute, List<Long> bills) {
        if (bills.size() == 0) {
            return;
        }
        // More than 999 ids only logs a warning; the work is still done in chunks.
        if (bills.size() > 999) {
            // 如果单据超过999，记录警告日志
            log.warn("casBalanceModelLog:" + "bill locked size: " + bills.size());
        }
        // Chunks of 999 cap each IN list: 2500 ids run as 999, 999 and 502 placeholders. The
        // update makes the database hold row locks on those bills for the current transaction.
        Lists.partition(bills, 999).forEach(subBills -> {
            StringBuilder sql = new StringBuilder(String.format("update %1$s set fmodifytime = now() where fid in ", BalanceModelLogUtil.getTable(formid)));
            List<Long> ids = new ArrayList<>(subBills.size());
            for (int i = 0; i < subBills.size(); i++) {
                // Writes an opening parenthesis before the first placeholder and a comma before
                // each later one; the closing one is added at execute time.
                sql.append(i > 0 ? ',' : '(').append('?');
                ids.add(subBills.get(i));
            }
            DB.execute(dbRoute, sql.append(')').toString(), ids.toArray(new Long[0]));
        });
    }

    /**
     * 获取长整型字符串查询过滤条件
     *
     * @param ids
     * @return
     */
    public static String getFilter(List<Long> ids) {
        // For ids 1, 2 and 3 this gives 1,2,3 with no spaces or quotes.
        return ids.stream().map(String::valueOf)
                .collect(Collectors.joining(","));
    }

    /**
     * 构建 BillDataInfo
     *
     * @param billid
     * @param billNo
     * @param orgid
     * @param acctId
     * @param currencyId
     * @param debitAmount
     * @param creditAmount
     * @param bizDate
     * @param period
     * @param fromDatabase
     * @return
     */
    public static BillDataInfo buildDataInfo(long billid, String billNo, long orgid, long acctId, long currencyId, BigDecimal debitAmount,
                                             BigDecimal creditAmount, Date bizDate, Long period, boolean fromDatabase) {
        // bizDate is stored as the book date; the debit and credit are kept as given, with no sign
        // handling.
        BillDataInfo datainfo = new BillDataInfo();
        datainfo.setBillid(billid);
        datainfo.setBillNo(billNo);
        datainfo.setOrgid(orgid);
        datainfo.setAcctid(acctId);
        datainfo.setCurrencyid(currencyId);
        datainfo.setCreditamount(creditAmount);
        datainfo.setDebitamount(debitAmount);
        datainfo.setBookdate(bizDate);
        datainfo.setPeriod(period);
        datainfo.setFromDatabase(fromDatabase);
        return datainfo;
    }

    /**
     * 构建 OccurDataInfo
     *
     * @param billid
     * @param billNo
     * @param orgid
     * @param acctId
     * @param currencyId
     * @param debitAmount
     * @param creditAmount
     * @param bizDate
     * @param fromDatabase
     * @param startDate
     * @param endDate
     * @param count
     * @return
     */
    public static OccurDataInfo buildDataInfo(long billid, String billNo, long orgid, long acctId, long currencyId, BigDecimal debitAmount,
                                              BigDecimal creditAmount, Date bizDate, boolean fromDatabase,
                                              Date startDate, Date endDate, int count) {
        // Unlike the BillDataInfo overload there is no period; the date range and count are stored
        // instead.
        OccurDataInfo datainfo = new OccurDataInfo();
        datainfo.setBillid(billid);
        datainfo.setBillNo(billNo);
        datainfo.setOrgid(orgid);
        datainfo.setAcctid(acctId);
        datainfo.setCurrencyid(currencyId);
        datainfo.setCreditamount(creditAmount);
        datainfo.setDebitamount(debitAmount);
        datainfo.setBookdate(bizDate);
        datainfo.setFromDatabase(fromDatabase);
        datainfo.setStartDate(startDate);
        datainfo.setEndDate(endDate);
        datainfo.setCount(count);
        return datainfo;
    }

    /**
     * 返回日期+1
     *
     * @param day
     * @return
     */
    public static Date getNextDay(Date day) {
        // Adds one day through DateUtils.
        return DateUtils.getNextDay(day, 1);
    }

    /**
     * 获取年月日
     *
     * @param day
     * @return
     */
    public static String getYearMonthDay(Date day) {
        // Joins year, month and day from DateUtils with dots between them.
        return StringUtils.join(DateUtils.getYear(day), ".", DateUtils.getMonth(day), ".", DateUtils.getDay(day));
    }
}
