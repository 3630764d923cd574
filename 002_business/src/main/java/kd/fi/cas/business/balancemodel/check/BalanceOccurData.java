/*
 * Singleton that loads journal or bank statement rows for a balance check and turns each one into
 * an OccurDataInfo in the balance table's terms. buildOccurDatas picks the entity, account field
 * and date field from the balance type and widens the requested dates to whole periods. It loads
 * the matching rows in one call and maps each row to its own period, caching period lookups by
 * day. getRefId reads reference ids whether the field holds an object, a number or text.
 */
package kd.fi.cas.business.balancemodel.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.log.bean.OccurDataInfo;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.log.type.BalanceModelLogUtil;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.DateUtils;

/**
 * 余额检查的流水数据
 * 按检查参数查询日记账/对账单流水，转换为与余额表相同口径的发生额：借方为支出金额，贷方为收入金额，开始/结束日期为所属期间。
 */
public class BalanceOccurData {

    private BalanceOccurData() {
    }

    /**
     * Holder class: the instance is created through class initialization on the first call to
     * getInstance.
     */
    static class Singleton {
        private static final BalanceOccurData INSTANCE = new BalanceOccurData();
    }

    public static BalanceOccurData getInstance() {
        return Singleton.INSTANCE;
    }

    /**
     * 查询检查区间所在期间的全部流水
     *
     * @param requestBalanceParameter 组织、账户、币别、起止日期、余额类型
     * @return 每笔流水一条
     */
    public List<OccurDataInfo> buildOccurDatas(RequestBalanceParameter requestBalanceParameter) {
        List<OccurDataInfo> returns = new ArrayList<>(16);
        Long orgId = requestBalanceParameter.getOrgId();
        String type = requestBalanceParameter.getType();
        Date startDate = requestBalanceParameter.getStartDate();
        Date endDate = requestBalanceParameter.getEndDate();
        // A missing organization, type or date returns the empty list without running any query.
        if (orgId == null || type == null || startDate == null || endDate == null) {
            return returns;
        }
        boolean isCash = BalanceType.CASH.getValue().equals(type);
        boolean isState = BalanceType.STATE.getValue().equals(type);
        // Any type code other than the cash and statement values, unknown codes included, falls
        // back to the bank journal.
        String entityName = isCash ? "cas_cashjournal" : (isState ? "cas_bankstatement" : "cas_bankjournal");
        String acctField = isCash ? "accountcash" : "accountbank";
        String dateField = isState ? "bizdate" : "bookdate";

        // 检查区间扩展到所在期间
        DynamicObject startPeriod = PeriodHelper.getPeriodByDate(orgId, startDate);
        DynamicObject endPeriod = PeriodHelper.getPeriodByDate(orgId, endDate);
        // A date that falls inside no period keeps the requested date itself as its bound.
        Date beginDate = DateUtils.getDataFormat(startPeriod == null ? startDate : startPeriod.getDate("begindate"), true);
        Date lastDate = DateUtils.getDataFormat(endPeriod == null ? endDate : endPeriod.getDate("enddate"), true);

        QFilter filter = new QFilter("org", "=", orgId)
                .and(new QFilter(dateField, ">=", beginDate))
                .and(new QFilter(dateField, "<", BalanceModelLogUtil.getNextDay(lastDate)));
        Set<Long> accountIds = requestBalanceParameter.getAccountIds();
        if (accountIds != null && !accountIds.isEmpty()) {
            // A null or empty account set adds no account filter, so every account of the
            // organization is loaded.
            filter.and(new QFilter(acctField, "in", accountIds));
        }
        if (requestBalanceParameter.getCurrencyId() != null) {
            filter.and(new QFilter("currency", "=", requestBalanceParameter.getCurrencyId()));
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityName,
                "id,billno,org," + acctField + ",currency," + dateField + ",debitamount,creditamount",
                new QFilter[]{filter});

        Map<Date, DynamicObject> periodCache = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            Date bizDate = bill.getDate(dateField);
            if (bizDate == null) {
                continue;
            }
            // Periods are cached by formatted date, so many rows on the same day cost only one
            // period lookup.
            DynamicObject period = periodCache.computeIfAbsent(DateUtils.getDataFormat(bizDate, true),
                    d -> PeriodHelper.getPeriodByDate(orgId, d));
            if (period == null) {
                // Rows dated outside any period are dropped from the result.
                continue;
            }
            BigDecimal debitAmount = bill.getBigDecimal("debitamount");
            BigDecimal creditAmount = bill.getBigDecimal("creditamount");
            // 余额表口径：对账单借方为支出、贷方为收入；日记账贷方为支出、借方为收入
            BigDecimal payAmount = isState ? debitAmount : creditAmount;
            BigDecimal revenueAmount = isState ? creditAmount : debitAmount;
            // Null amounts become zero. For example, a journal row with debit 500 and credit null
            // becomes payment 0 and revenue 500, while a statement row with the same amounts
            // becomes payment 500 and revenue 0.
            returns.add(BalanceModelLogUtil.buildDataInfo(bill.getLong("id"), bill.getString("billno"), orgId,
                    getRefId(bill, acctField), getRefId(bill, "currency"),
                    payAmount == null ? BigDecimal.ZERO : payAmount,
                    revenueAmount == null ? BigDecimal.ZERO : revenueAmount,
                    bizDate, true, period.getDate("begindate"), period.getDate("enddate"), 1));
        }
        return returns;
    }

    private static long getRefId(DynamicObject bill, String field) {
        // A reference object is first reduced to its primary key. Null or blank text gives 0, and
        // any other text must parse as a long, or Long.parseLong throws NumberFormatException.
        Object value = bill.get(field);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }
}
