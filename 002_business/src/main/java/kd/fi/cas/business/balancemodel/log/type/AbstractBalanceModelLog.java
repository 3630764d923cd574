/*
 * Turns saved or deleted bills into rows of a balance change log table and writes them in one
 * batch insert. doBalanceModelLog drives the flow: the subclass's buildBillInfos maps bills to
 * BillDataInfo rows. When isNeedOldData is set, buildOldValues reads what the same bills logged
 * before and adds reversal rows, then buildValues adds one row per bill. Subclass constructors
 * choose the table, field list and reversal flag, and getInstance sets formId. The operate field
 * is written at the start of each call and read later by getExtendObjs, so an instance serves one
 * call at a time.
 */
package kd.fi.cas.business.balancemodel.log.type;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.balancemodel.log.bean.BillDataInfo;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.consts.DBRouteConst;

/**
 * 余额变更日志记录模板
 * 由单据构建变更数据，按日志表字段拼装取值后批量写入日志表。
 * 共有字段：fid、组织、银行账户、现金账户、币别、金额、是否已处理、创建时间，其余字段由 getExtendObjs 追加（默认为发生额日志的字段，其他日志由子类覆盖）。
 */
public abstract class AbstractBalanceModelLog implements IBalanceModelLog {
    private static final Log logger = LogFactory.getLog(AbstractBalanceModelLog.class);

    /**
     * 当前单据标识，由实现类的 getInstance 设置
     */
    protected String formId;

    /**
     * 日志表
     */
    protected String logTable;

    /**
     * 日志表插入字段，顺序与取值顺序一致
     */
    protected List<String> insertFields;

    /**
     * 是否需要冲销单据已记录的日志（单据修改、删除时先按原日志冲销）
     */
    protected boolean isNeedOldData;

    /**
     * 当前操作类型
     */
    protected OperateType operate;

    /**
     * Reversal rows enter values before the new rows, so an edit shows in the log as the old total
     * negated followed by the new amount. For example, a bank journal raised from a debit of 100
     * to 150 writes 100/1 on add, then -100/-1 and 150/1. A null or empty bill array, or no built
     * rows, writes nothing.
     */
    @Override
    public void doBalanceModelLog(DynamicObject[] bills, OperateType operate) {
        if (bills == null || bills.length == 0) {
            return;
        }
        // Stored before any row is built, because getExtendObjs writes operate.getValue() into
        // every new row.
        this.operate = operate;
        Collection<BillDataInfo> billInfos = buildBillInfos(bills);
        if (billInfos == null || billInfos.isEmpty()) {
            return;
        }
        DBRoute dbRoute = DBRouteConst.cas;
        // Only DELETE counts as a delete, so an edit logged again with ADD writes positive
        // amounts.
        boolean isDel = isDeleteBalance(operate);
        List<Object[]> values = new ArrayList<>(billInfos.size());
        Set<Long> loggedBillIds = new HashSet<>(billInfos.size());
        if (isNeedOldData) {
            // The lock call and the read of old logs happen only for subclasses that set
            // isNeedOldData. buildOldValues fills loggedBillIds as a side effect.
            BalanceModelLogUtil.lock(formId, dbRoute, billInfos);
            values.addAll(buildOldValues(dbRoute, billInfos, loggedBillIds));
        }
        for (BillDataInfo row : billInfos) {
            // 已记录过日志的单据删除时，冲销原日志即可
            if (isDel && loggedBillIds.contains(row.getBillid())) {
                continue;
            }
            values.add(buildValues(row, isDel));
        }
        logger.info("{}formId:{},operate:{},logTable:{},size:{}", BalanceModelLogConstant.LOG_PREFIX, formId, operate,
                logTable, values.size());
        // insertFields gives both the column list of the insert and the order of every values
        // array, so buildValues, getExtendObjs and buildOldValues must all follow it.
        BalanceModelLogUtil.executeBatch(dbRoute, logTable, BalanceModelLogUtil.getInsertSql(logTable, insertFields), values);
    }

    /**
     * 由单据构建变更数据
     */
    protected abstract Collection<BillDataInfo> buildBillInfos(DynamicObject[] bills);

    /**
     * 变更金额（未按删除取反）
     */
    protected abstract BigDecimal getAmount(BillDataInfo row);

    /**
     * buildOldValues reads this only from the first row and filters old logs by it, so all rows of
     * one call should share one type.
     */
    protected abstract BalanceType getBalanceType(BillDataInfo row);

    /**
     * 是否需要反向记录（金额取反、笔数减一）：删除时
     */
    protected boolean isDeleteBalance(OperateType operate) {
        switch (operate) {
            case DELETE: return true;
            default: return false;
        }
    }

    /**
     * 按 insertFields 拼装一行取值，fid 在批量插入时生成
     */
    protected Object[] buildValues(BillDataInfo row, boolean isDel) {
        List<Object> valueLst = new ArrayList<>(insertFields.size());
        // A cash row puts the account id in the cash-account column and 0 in the bank-account
        // column. Every other type does the reverse.
        boolean isCash = getBalanceType(row) == BalanceType.CASH;
        BigDecimal amount = getAmount(row);
        if (amount == null) {
            amount = BigDecimal.ZERO;
        }
        valueLst.add(0L);
        valueLst.add(row.getOrgid());
        valueLst.add(isCash ? 0L : row.getAcctid());
        valueLst.add(isCash ? row.getAcctid() : 0L);
        valueLst.add(row.getCurrencyid());
        valueLst.add(isDel ? amount.negate() : amount);
        valueLst.add("0");
        valueLst.add(new Date());
        getExtendObjs(valueLst, row, isDel);
        // Enum values become their toString text before the batch insert. A bank journal debit of
        // 100 gives 0, org, account, 0, currency, 100, "0", now, then the extended fields.
        return valueLst.stream().map(v -> v instanceof Enum ? v.toString() : v).toArray();
    }

    /**
     * 追加共有字段之后的字段取值，顺序与 insertFields 一致
     * 默认为发生额日志的扩展字段：业务日期、借贷方向、来源单据、笔数、操作类型、余额类型
     */
    protected void getExtendObjs(List<Object> valueLst, BillDataInfo row, boolean isDel) {
        valueLst.add(row.getBookdate());
        // The direction flag is "1" when the debit is nonzero and "0" otherwise, so a credit-only
        // bill gets "0". The count is 1, or -1 on delete, matching the sign of the amount.
        valueLst.add(row.getDebitamount() != null && row.getDebitamount().compareTo(BigDecimal.ZERO) != 0 ? "1" : "0");
        valueLst.add(row.getBillid());
        valueLst.add(row.getBillNo());
        valueLst.add(isDel ? -1 : 1);
        valueLst.add(operate.getValue());
        valueLst.add(getBalanceType(row).getValue());
    }

    /**
     * 由日记账、对账单构建发生额变更数据
     *
     * @param bills     单据
     * @param acctField 账户字段
     * @param dateField 日期字段
     * @param isCash    是否现金账户
     */
    protected Collection<BillDataInfo> buildOccurInfos(DynamicObject[] bills, String acctField, String dateField,
            boolean isCash) {
        Collection<BillDataInfo> returns = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            BillDataInfo dataInfo = buildOccurInfo(bill, acctField, dateField);
            dataInfo.setCashAcct(isCash);
            returns.add(dataInfo);
        }
        return returns;
    }

    /**
     * 发生额变更金额
     *
     * @param debitIncome true：借方为收入（正数），贷方为支出（负数）；false：借方为支出（负数），贷方为收入（正数）
     */
    protected static BigDecimal getOccurAmount(BillDataInfo row, boolean debitIncome) {
        BigDecimal debitAmount = row.getDebitamount();
        // The debit takes precedence, and the credit is used only when the debit is zero. With
        // debitIncome true, debit 100 gives 100 and credit 30 gives -30. With false, debit 120
        // gives -120 and credit 300 gives 300. buildOccurInfo passes both amounts non-null.
        if (debitAmount.compareTo(BigDecimal.ZERO) != 0) {
            return debitIncome ? debitAmount : debitAmount.negate();
        }
        return debitIncome ? row.getCreditamount().negate() : row.getCreditamount();
    }

    private BillDataInfo buildOccurInfo(DynamicObject bill, String acctField, String dateField) {
        // A period id of 0, which is what getRefId returns when it finds nothing, is passed on as
        // null.
        long periodId = getRefId(bill, "period");
        return BalanceModelLogUtil.buildDataInfo(bill.getLong("id"), bill.getString("billno"),
                getRefId(bill, "org"), getRefId(bill, acctField), getRefId(bill, "currency"),
                nvl(bill.getBigDecimal("debitamount")), nvl(bill.getBigDecimal("creditamount")),
                bill.getDate(dateField), periodId == 0L ? null : periodId,
                bill.getDataEntityState().getFromDatabase());
    }

    /**
     * 基础资料字段的id（字段值可能是对象或id）
     */
    protected static long getRefId(DynamicObject bill, String field) {
        // Takes a referenced object's primary key, a number, or a trimmed numeric string, so "42 "
        // becomes 42. Null, blank strings and other types give 0. A non-numeric string makes
        // Long.parseLong throw NumberFormatException.
        Object value = bill.get(field);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && StringUtils.isNotBlank((String) value)) {
            return Long.parseLong(((String) value).trim());
        }
        return 0L;
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * 查询单据已记录的日志，按维度汇总后生成冲销记录（金额、笔数取反）
     *
     * @param dbRoute       路由
     * @param billInfos     变更数据
     * @param loggedBillIds 返回：已记录过日志的单据
     * @return 冲销记录
     */
    private List<Object[]> buildOldValues(DBRoute dbRoute, Collection<BillDataInfo> billInfos, Set<Long> loggedBillIds) {
        List<Object[]> returns = new ArrayList<>(16);
        // Ids are de-duplicated, then queried in chunks of at most 999 through Lists.partition.
        List<Long> billIds = billInfos.stream().map(BillDataInfo::getBillid).distinct().collect(Collectors.toList());
        String balanceType = getBalanceType(billInfos.iterator().next()).getValue();
        // Every insert field except id, done flag, creation date, operate type and the summed
        // fields becomes a grouping column. Old rows are summed per distinct combination of these
        // columns. The source bill id must be among them, since each result row is read for it.
        List<String> groupFields = insertFields.stream()
                .filter(f -> !BalanceModelLogConstant.FIELD_ID.equals(f) && !BalanceModelLogConstant.FIELD_ISDO.equals(f)
                        && !BalanceModelLogConstant.FIELD_CREATDATE.equals(f)
                        && !BalanceModelLogConstant.FIELD_OPERATETYPE.equals(f)
                        && !BalanceModelLogConstant.LOGSUMFIELDS.contains(f))
                .collect(Collectors.toList());
        String groupStr = String.join(",", groupFields);
        for (List<Long> subIds : Lists.partition(billIds, 999)) {
            String sql = StringUtils.join("select ", groupStr, ", sum(", BalanceModelLogConstant.FIELD_AMOUNT, ") ",
                    BalanceModelLogConstant.FIELD_AMOUNT, ", sum(", BalanceModelLogConstant.FIELD_COUNT, ") ",
                    BalanceModelLogConstant.FIELD_COUNT, " from ", logTable, " where ",
                    BalanceModelLogConstant.FIELD_BALANCETYPE, " = ? and ", BalanceModelLogConstant.FIELD_SOURCEBILLID,
                    " in (", BalanceModelLogUtil.getFilter(subIds), ") group by ", groupStr);
            try (DataSet ds = DB.queryDataSet(getClass().getName() + ".oldLog", dbRoute, sql, new Object[]{balanceType})) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    // The bill counts as logged even when its group nets to zero. So after an add
                    // and a delete, a second delete skips the bill in doBalanceModelLog and,
                    // through the continue below, writes nothing.
                    loggedBillIds.add(row.getLong(BalanceModelLogConstant.FIELD_SOURCEBILLID));
                    BigDecimal amount = row.getBigDecimal(BalanceModelLogConstant.FIELD_AMOUNT);
                    Long count = row.getLong(BalanceModelLogConstant.FIELD_COUNT);
                    amount = amount == null ? BigDecimal.ZERO : amount;
                    int countValue = count == null ? 0 : count.intValue();
                    if (amount.compareTo(BigDecimal.ZERO) == 0 && countValue == 0) {
                        continue;
                    }
                    // A group that summed to 100 with count 1 becomes a delete row of -100 with
                    // count -1. Grouping columns are copied from the query row.
                    Object[] values = new Object[insertFields.size()];
                    for (int i = 0; i < insertFields.size(); i++) {
                        String field = insertFields.get(i);
                        switch (field) {
                            case BalanceModelLogConstant.FIELD_ID:
                                values[i] = 0L;
                                break;
                            case BalanceModelLogConstant.FIELD_AMOUNT:
                                values[i] = amount.negate();
                                break;
                            case BalanceModelLogConstant.FIELD_COUNT:
                                values[i] = -countValue;
                                break;
                            case BalanceModelLogConstant.FIELD_ISDO:
                                values[i] = "0";
                                break;
                            case BalanceModelLogConstant.FIELD_CREATDATE:
                                values[i] = new Date();
                                break;
                            case BalanceModelLogConstant.FIELD_OPERATETYPE:
                                values[i] = OperateType.DELETE.getValue();
                                break;
                            default:
                                values[i] = row.get(field);
                                break;
                        }
                    }
                    returns.add(values);
                }
            }
        }
        return returns;
    }
}
