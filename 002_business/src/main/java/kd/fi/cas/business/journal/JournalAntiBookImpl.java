/*
 * Cancels the booking of cash and bank journals. A journal is validated in one of two ways.
 * validate queries init status, period, balance adjustment and cash account state on each call,
 * while validates reads the same facts from maps the caller preloads for a batch. antiBook then
 * runs inside one required transaction: it sends negated copies of the journals to the balance
 * update, deletes each journal's source relation, and runs the delete operation once per entity
 * name. Any exception marks the transaction for rollback and is rethrown.
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.errorcode.CasErrorCode;
import kd.fi.cas.business.opservice.AbstractOpService;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasBankJournalHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 取消登账：校验并删除日记账，冲回账户余额，删除与来源单据的关联关系
 */
public class JournalAntiBookImpl extends AbstractOpService {

    private static final Log logger = LogFactory.getLog(JournalAntiBookImpl.class);

    /**
     * Shared by every antiBook call on this instance to remove the journal-to-source links.
     */
    private final JournalRelationBuilder journalRelationBuilder = new JournalRelationBuilder();

    @Override
    public List<String> getSelector() {
        // Fields loaded for each journal; reverseAmounts and the checks in this class read from
        // this list.
        return Arrays.asList("id", "billno", "org", "accountbank", "accountcash", "currency", "period", "bookdate",
                "bizdate", "debitamount", "creditamount", "localamount", "direction", "ischeck", "billstatus",
                "source", "sourcebilltype", "sourcebillid", "sourcebillnumber", "sourcebillentryid");
    }

    /**
     * 单张日记账取消登账校验
     */
    @Override
    public void validate(DynamicObject journal) throws KDException {
        long orgId = DynamicObjectHelper.getPk(journal, "org");
        // An org without enabled cashier initialization is rejected before any other check runs.
        if (!SystemStatusCtrolHelper.isInitEnable(orgId)) {
            throw new KDBizException(SystemStatusCtrolHelper.getNotInitMsg(orgId));
        }
        checkNotReconciled(journal);

        DynamicObject currentPeriod = SystemStatusCtrolHelper.getCurrentPeriod(orgId);
        // Without a current period the start period is used; with neither, the period check is
        // skipped.
        if (currentPeriod == null) {
            currentPeriod = SystemStatusCtrolHelper.getStartPeriod(orgId);
        }
        if (currentPeriod != null) {
            checkPeriod(journal, PeriodHelper.getPeriodById(currentPeriod.getLong("id")));
        }

        // Bank journals go through the balance-adjustment check, where a non-empty message means
        // failure. Cash journals instead require the cash account's closestatus to be 0.
        if (isBankJournal(journal)) {
            String errorMsg = AccountBankHelper.checkBalanceAdjust(journal, false);
            if (CasHelper.isNotEmpty(errorMsg)) {
                throw new KDBizException(errorMsg);
            }
        } else {
            Long accountCashId = DynamicObjectHelper.getPk(journal, "accountcash");
            DynamicObject accountCash = QueryServiceHelper.queryOne("cas_accountcash", "id,closestatus",
                    new QFilter[]{new QFilter("id", "=", accountCashId)});
            // A missing cash account record passes this check.
            if (accountCash != null && 0 != accountCash.getInt("closestatus")) {
                throw new KDBizException(new CasErrorCode().ACCT_IS_CLOSE());
            }
        }
    }

    /**
     * 批量取消登账校验：组织启用信息、期间、系统参数、余额调节表、账户状态均已预先查好
     *
     * @param periodsMap       期间id -> 期间
     * @param orgInitMap       组织id -> 出纳初始化
     * @param journal          日记账
     * @param bankResultMap    银行账户id_组织id -> 可用（委托授权）
     * @param systemParamsMap  组织id -> 系统参数
     * @param balanceResultMap 组织_账户_币别 -> 最后一张余额调节表
     * @param cashResultMap    已关闭的现金账户id
     */
    public void validates(Map<Object, DynamicObject> periodsMap, Map<String, DynamicObject> orgInitMap, DynamicObject journal,
                          Map<String, Boolean> bankResultMap, Map<String, Map<String, Object>> systemParamsMap,
                          Map<String, DynamicObject> balanceResultMap, Set<Long> cashResultMap) {
        long orgId = DynamicObjectHelper.getPk(journal, "org");
        String orgIdStr = String.valueOf(orgId);
        DynamicObject orgInit = orgInitMap.get(orgIdStr);
        // orgInitMap is keyed by the org id as a string, and a missing entry means the org is not
        // initialized.
        if (orgInit == null) {
            throw new KDBizException(SystemStatusCtrolHelper.getNotInitMsg(orgId));
        }
        checkNotReconciled(journal);

        DynamicObject period = orgInit.getDynamicObject("currentperiod");
        if (period == null) {
            period = orgInit.getDynamicObject("startperiod");
        }
        if (period != null) {
            // The preloaded period is preferred; the period on the init record is used when the
            // map lacks it.
            DynamicObject currentPeriod = periodsMap.get(period.getPkValue());
            checkPeriod(journal, currentPeriod == null ? period : currentPeriod);
        }

        if (isBankJournal(journal)) {
            Long accountBankId = DynamicObjectHelper.getPk(journal, "accountbank");
            // When the map is given, the key is accountId_orgId, for example 101_5, and an absent
            // key means the org may not use the account. A null map or an empty account id skips
            // this check.
            if (!CasHelper.isEmpty(accountBankId) && bankResultMap != null
                    && !bankResultMap.containsKey(accountBankId + "_" + orgIdStr)) {
                throw new KDBizException(new CasErrorCode().ORG_NOT_ACCTAUTH());
            }
            Map<String, Object> params = systemParamsMap == null ? null : systemParamsMap.get(orgIdStr);
            Object cs095 = params == null ? null : params.get("cs095");
            // cs095 counts as true only when it is stored as Boolean true or as the string "true".
            // Anything else, including a missing parameter, is false.
            boolean notCheckAdjust = cs095 instanceof Boolean ? (Boolean) cs095 : "true".equals(cs095);
            String errorMsg = AccountBankHelper.checkBalanceAdjust(journal, false, notCheckAdjust,
                    balanceResultMap == null ? new LinkedHashMap<>() : balanceResultMap);
            if (CasHelper.isNotEmpty(errorMsg)) {
                throw new KDBizException(errorMsg);
            }
        } else {
            Long accountCashId = DynamicObjectHelper.getPk(journal, "accountcash");
            // cashResultMap holds the ids of closed cash accounts; a null set skips the check.
            if (cashResultMap != null && cashResultMap.contains(accountCashId)) {
                throw new KDBizException(new CasErrorCode().ACCT_IS_CLOSE());
            }
        }
    }

    /**
     * 取消登账：校验后删除日记账
     */
    @Override
    public void process(DynamicObject[] journals) throws KDException {
        if (EmptyUtil.isEmpty(journals)) {
            return;
        }
        // The parent processing runs first, and the deletion follows only if it does not throw.
        super.process(journals);
        antiBook(journals);
    }

    /**
     * 批量取消登账（已批量校验过）：删除指定实体的日记账
     *
     * @param journals   日记账
     * @param entityName 日记账实体标识
     */
    public void processes(DynamicObject[] journals, String entityName) {
        if (EmptyUtil.isEmpty(journals)) {
            return;
        }
        List<DynamicObject> sameType = new ArrayList<>(journals.length);
        for (DynamicObject journal : journals) {
            // A null entity name keeps every journal. Otherwise, journals of other entities are
            // left out without any error.
            if (entityName == null || entityName.equals(journal.getDataEntityType().getName())) {
                sameType.add(journal);
            }
        }
        antiBook(sameType.toArray(new DynamicObject[0]));
    }

    private void antiBook(DynamicObject[] journals) {
        // Nothing is done when filtering leaves no journals.
        if (journals.length == 0) {
            return;
        }
        try (TXHandle tx = TX.required()) {
            try {
                // Balances are adjusted with negated copies before the relations and the journals
                // are removed.
                CasBankJournalHelper.updateBalance(reverseAmounts(journals));
                for (DynamicObject journal : journals) {
                    journalRelationBuilder.deleteRelation(journal);
                }
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                Map<String, List<Object>> idsByType = new LinkedHashMap<>();
                // Journals are grouped by entity name in first-seen order, so each entity gets a
                // single delete call.
                for (DynamicObject journal : journals) {
                    idsByType.computeIfAbsent(journal.getDataEntityType().getName(), k -> new ArrayList<>())
                            .add(journal.getPkValue());
                }
                for (Map.Entry<String, List<Object>> ids : idsByType.entrySet()) {
                    logger.info("cancel book journals, entity:" + ids.getKey() + ", ids:" + ids.getValue());
                    OperateServiceHelper.execOperate("delete", ids.getKey(), ids.getValue().toArray(), option);
                }
            } catch (Exception e) {
                logger.error("cancel book error:", e);
                // The rollback also undoes the balance update and relation deletes already done in
                // this transaction.
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 冲回余额用的日记账副本：借贷方金额取反
     */
    private DynamicObject[] reverseAmounts(DynamicObject[] journals) {
        // Copies carry the negated amounts, so the journals passed to deletion keep their values.
        // For example, debit 100 and credit null become debit -100 and credit 0.
        DynamicObject[] reversed = new DynamicObject[journals.length];
        for (int i = 0; i < journals.length; i++) {
            DynamicObject journal = journals[i];
            DynamicObject copy = new DynamicObject(journal.getDynamicObjectType());
            copy.set("org", journal.get("org"));
            copy.set("accountbank", journal.get("accountbank"));
            copy.set("accountcash", journal.get("accountcash"));
            copy.set("currency", journal.get("currency"));
            copy.set("period", journal.get("period"));
            copy.set("bookdate", journal.get("bookdate"));
            copy.set("debitamount", nvl(journal.getBigDecimal("debitamount")).negate());
            copy.set("creditamount", nvl(journal.getBigDecimal("creditamount")).negate());
            reversed[i] = copy;
        }
        return reversed;
    }

    private void checkNotReconciled(DynamicObject journal) {
        // A reconciled journal is always rejected.
        if (journal.getBoolean("ischeck")) {
            throw new KDBizException(String.format(ResManager.loadKDString("日记账%s已对账，不能取消登账。",
                    "JournalAntiBookImpl_0", "fi-cas-business"), journal.getString("billno")));
        }
    }

    /**
     * 登账日期早于出纳当前期间（已结账期间）的日记账不能取消登账
     */
    private void checkPeriod(DynamicObject journal, DynamicObject currentPeriod) {
        // No period means no restriction.
        if (currentPeriod == null) {
            return;
        }
        Date beginDate = currentPeriod.getDate("begindate");
        Date bookDate = journal.getDate("bookdate");
        // Only a book date strictly before the period's begin date fails. A journal booked on the
        // begin date itself may be cancelled, and a missing date on either side passes.
        if (beginDate != null && bookDate != null && bookDate.before(beginDate)) {
            throw new KDBizException(String.format(ResManager.loadKDString("日记账%s所在期间已结账，不能取消登账。",
                    "JournalAntiBookImpl_1", "fi-cas-business"), journal.getString("billno")));
        }
    }

    private boolean isBankJournal(DynamicObject journal) {
        // Any entity other than cas_bankjournal is treated as a cash journal.
        return "cas_bankjournal".equals(journal.getDataEntityType().getName());
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
