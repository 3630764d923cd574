/*
 * Base for automatic bank reconciliation services. doCheck must run first: it copies the request
 * into protected fields, which the query helpers then read to build filters and count candidate
 * journals. Subclasses collect check results as rows of named SQL parameters, using addEntryResult
 * for entries and their own code for header rows. They then pass these rows to updateTable, which
 * maps parameter names onto checked-result documents through two column tables, saves them, and
 * flags the matched statements and journals as checked.
 */
package kd.fi.cas.business.opservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.pojo.BankVCCheckInfo;

/**
 * 银行对账（银行流水与银行日记账自动勾对）服务基类：初始化对账条件，提供过滤条件、核对结果的保存及已核对标识
 */
public abstract class AbstractBankVCCheckService {

    /**
     * Entity names for bank statements, bank journals and saved check results.
     */
    private static final String STATEMENT = "cas_bankstatement";

    private static final String JOURNAL = "cas_bankjournal";

    private static final String CHECKED_RESULT = "cas_checkedresult";

    /**
     * 核对结果表的列与核对结果单据字段的对应关系
     */
    private static final Map<String, String> RESULT_FIELDS = new HashMap<>();

    /**
     * Maps entry parameter columns to entry row fields; fid is left out because updateTable uses
     * it to find the parent result rather than copy it.
     */
    private static final Map<String, String> ENTRY_FIELDS = new HashMap<>();

    static {
        // Keys are parameter names without the leading colon, lower-cased, as columnOf produces
        // them; a parameter with no key here is ignored.
        RESULT_FIELDS.put("fid", "id");
        RESULT_FIELDS.put("faccountbankid", "accountbank");
        RESULT_FIELDS.put("fcurrencyid", "currency");
        RESULT_FIELDS.put("fchecktype", "checktype");
        RESULT_FIELDS.put("fcompanyid", "company");
        RESULT_FIELDS.put("fstateamount", "stateamount");
        RESULT_FIELDS.put("fjournalamount", "journalamount");
        RESULT_FIELDS.put("fstatedirection", "statedirection");
        RESULT_FIELDS.put("fjournaldirection", "journaldirection");
        RESULT_FIELDS.put("fcheckdate", "checkdate");
        ENTRY_FIELDS.put("fentryid", "id");
        ENTRY_FIELDS.put("fbizobject", "bizobject");
        ENTRY_FIELDS.put("fbizobjectid", "bizobjectid");
        ENTRY_FIELDS.put("forgid", "org");
        ENTRY_FIELDS.put("fbizdate", "bizdate");
        ENTRY_FIELDS.put("famount", "amount");
        ENTRY_FIELDS.put("fdirection", "direction");
        ENTRY_FIELDS.put("fdescription", "description");
    }

    /**
     * 每次对账处理的数据量
     */
    protected int onceCount = 5000;

    protected long orgId;

    protected long accountBankId;

    protected long currencyId;

    protected String checkType;

    protected Date checkDate;

    protected Date startDate;

    protected Date endDate;

    /**
     * 对账方案：匹配字段的配置
     */
    protected DynamicObject checkScheme;

    protected BankVCCheckInfo checkInfo;

    /**
     * 初始化对账信息
     */
    public void doCheck(BankVCCheckInfo checkInfo) {
        this.checkInfo = checkInfo;
        // Missing org, account and currency ids become 0; a zero org later drops the org condition
        // from the base filter.
        this.orgId = checkInfo.getOrgId() == null ? 0L : checkInfo.getOrgId();
        this.accountBankId = checkInfo.getAccountBankId() == null ? 0L : checkInfo.getAccountBankId();
        this.currencyId = checkInfo.getCurrencyId() == null ? 0L : checkInfo.getCurrencyId();
        this.checkType = checkInfo.getCheckType();
        this.startDate = checkInfo.getStartDate();
        this.endDate = checkInfo.getEndDate();
        // With no check date given, the current time is stamped on checked rows.
        this.checkDate = checkInfo.getCheckDate() == null ? new Date() : checkInfo.getCheckDate();
        this.checkScheme = checkInfo.getCheckScheme();
        if (this.checkScheme == null) {
            // 未配置对账方案时不按匹配字段过滤
            this.checkScheme = BusinessDataServiceHelper.newDynamicObject("cas_bankcheckscheme");
        }
        // Only a positive batch size replaces the default of 5000.
        if (checkInfo.getOnceCount() > 0) {
            this.onceCount = checkInfo.getOnceCount();
        }
    }

    /**
     * 银行流水与银行日记账共同的过滤条件：同一账户、币别，期间内，未核对
     */
    protected QFilter getBaseFilter() {
        // Statements and journals are filtered on the same field names, so both entities must
        // carry them.
        QFilter filter = new QFilter("accountbank", "=", accountBankId)
                .and(new QFilter("currency", "=", currencyId))
                .and(new QFilter("ischeck", "!=", "1"));
        // Org and each date bound are added only when set, e.g. a null start date leaves the
        // period open at the lower end.
        if (orgId != 0L) {
            filter.and(new QFilter("org", "=", orgId));
        }
        if (startDate != null) {
            filter.and(new QFilter("bizdate", ">=", startDate));
        }
        if (endDate != null) {
            filter.and(new QFilter("bizdate", "<=", endDate));
        }
        return filter;
    }

    /**
     * 满足对账条件的日记账数量
     *
     * @param checkCondition 核对字段，为空时只按基本条件
     */
    protected int getTotalCount(String checkCondition) {
        QFilter filter = getBaseFilter();
        if (checkCondition != null && !checkCondition.trim().isEmpty()) {
            // A non-blank condition names a field, and only journals whose value of that field
            // differs from the empty string are counted.
            filter.and(new QFilter(checkCondition, "<>", ""));
        }
        // The count is the size of the loaded id list, so every matching id is fetched.
        return QueryServiceHelper.query(JOURNAL, "id", filter.toArray()).size();
    }

    /**
     * 添加一条核对结果分录
     *
     * @param obj 银行流水或日记账
     * @param bizObject 单据标识
     * @param bizObjectId 单据id
     * @param entryParamsList 分录参数
     * @param resultId 核对结果id
     * @param bizOrgId 单据组织
     */
    protected void addEntryResult(DynamicObject obj, String bizObject, long bizObjectId, List<Object[]> entryParamsList,
            long resultId, long bizOrgId) {
        BigDecimal debit = obj.getBigDecimal("debitamount");
        BigDecimal credit = obj.getBigDecimal("creditamount");
        // Direction follows whichever side is non-zero, debit first: debit 100 and credit 0 gives
        // amount 100 and debit, while debit 0 and credit 80 gives 80 and credit.
        boolean isDebit = debit.signum() != 0;
        SqlParameter[] params = new SqlParameter[9];
        // Each entry draws a fresh id, and its fid links it to the result row whose id matches
        // resultId.
        params[0] = new SqlParameter(":fentryid", java.sql.Types.BIGINT, DB.genLongId("t_cas_checkedresultentry"));
        params[1] = new SqlParameter(":fid", java.sql.Types.BIGINT, resultId);
        params[2] = new SqlParameter(":fbizobject", java.sql.Types.VARCHAR, bizObject);
        params[3] = new SqlParameter(":fbizobjectid", java.sql.Types.BIGINT, bizObjectId);
        params[4] = new SqlParameter(":forgid", java.sql.Types.BIGINT, bizOrgId);
        params[5] = new SqlParameter(":fbizdate", java.sql.Types.DATE, obj.getDate("bizdate"));
        params[6] = new SqlParameter(":famount", java.sql.Types.DECIMAL, isDebit ? debit : credit);
        params[7] = new SqlParameter(":fdirection", java.sql.Types.VARCHAR, isDebit ? "debit" : "credit");
        params[8] = new SqlParameter(":fdescription", java.sql.Types.VARCHAR, obj.getString("description"));
        entryParamsList.add(params);
    }

    /**
     * 保存核对结果，并把已勾对的银行流水和日记账标识为已核对
     */
    protected void updateTable(List<Object[]> paramsList, List<Object[]> entryParamsList, Set<Long> stateIdset,
            Set<Long> journalIdset) {
        // With no result rows there is nothing to save or mark, even if entries or ids were
        // passed.
        if (paramsList.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> results = new LinkedHashMap<>(paramsList.size());
        for (Object[] params : paramsList) {
            DynamicObject result = BusinessDataServiceHelper.newDynamicObject(CHECKED_RESULT);
            for (Object param : params) {
                SqlParameter sqlParam = (SqlParameter) param;
                // Each parameter is matched to a result field by its column name; unmapped
                // parameters are dropped.
                String field = RESULT_FIELDS.get(columnOf(sqlParam));
                if (field != null) {
                    result.set(field, sqlParam.getValue());
                }
            }
            // Results are keyed by the id taken from the fid parameter; two rows with the same id
            // keep only the later one.
            results.put(result.getLong("id"), result);
        }
        for (Object[] params : entryParamsList) {
            Map<String, Object> values = new HashMap<>();
            Long resultId = null;
            for (Object param : params) {
                SqlParameter sqlParam = (SqlParameter) param;
                String column = columnOf(sqlParam);
                // The fid parameter is not copied into the row; it only selects the parent result.
                if ("fid".equals(column)) {
                    resultId = ((Number) sqlParam.getValue()).longValue();
                } else if (ENTRY_FIELDS.containsKey(column)) {
                    values.put(ENTRY_FIELDS.get(column), sqlParam.getValue());
                }
            }
            DynamicObject result = results.get(resultId);
            // Entries whose fid matches no result row are dropped silently.
            if (result == null) {
                continue;
            }
            DynamicObjectCollection entry = result.getDynamicObjectCollection("entry");
            DynamicObject row = entry.addNew();
            values.forEach(row::set);
        }
        // Results are saved before statements and journals are flagged, so a save that throws
        // leaves nothing marked.
        SaveServiceHelper.save(results.values().toArray(new DynamicObject[0]));
        markChecked(STATEMENT, stateIdset);
        markChecked(JOURNAL, journalIdset);
    }

    private void markChecked(String entityName, Set<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        // Loads only id, ischeck and checkdate, then sets the flag and the shared check date on
        // every loaded row.
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, "id,ischeck,checkdate",
                new QFilter[] { new QFilter("id", "in", new ArrayList<>(ids)) });
        for (DynamicObject bill : bills) {
            bill.set("ischeck", Boolean.TRUE);
            bill.set("checkdate", checkDate);
        }
        SaveServiceHelper.save(bills);
    }

    private static String columnOf(SqlParameter param) {
        String name = param.getName();
        // Strips one leading colon and lower-cases the rest, e.g. ":fEntryId" becomes "fentryid".
        if (name.startsWith(":")) {
            name = name.substring(1);
        }
        return name.toLowerCase();
    }
}
