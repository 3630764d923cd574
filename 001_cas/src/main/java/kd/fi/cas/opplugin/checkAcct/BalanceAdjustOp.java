/*
 * Builds and saves bank balance adjustment records (cas_balanceadjust) for each entity being
 * operated on, one per organization, bank account and currency. beginOperationTransaction first
 * filters entities through isCreateAdjustBalance. It then takes a distributed lock per
 * organization/account/currency and, inside its own new transaction, computes the journal and
 * statement balances. It adjusts those balances by the unchecked and already-checked statement and
 * journal records and replaces earlier saved-status records before saving the new one.
 * CreateBalanceadJust supplies the empty header (period, status, creator, bill number) that the
 * helper adjustments then fill in.
 */
package kd.fi.cas.opplugin.checkAcct;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.service.BalanceCountService;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.checkAcct.BalanceadjustValidator;

/**
 * 余额调节表生成 保存
 */
public class BalanceAdjustOp extends AbstractOperationServicePlugIn {
    /**
     * Prefix of the distributed lock key; the full key adds the organization, bank account and
     * currency primary keys, e.g. 100, 200 and 1 give "__CAS_BALANCEADJUST_DLOCK_100_200_1".
     */
    private static final String LOCK_PREFIX = "__CAS_BALANCEADJUST_DLOCK_";
    private static final Log logger = LogFactory.getLog(BalanceAdjustOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Validation runs before beginOperationTransaction, so entities reaching it have passed
        // BalanceadjustValidator.
        e.addValidator(new BalanceadjustValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        //计算余额方法
        BalanceCountService balanceSerVice = new BalanceCountService();
        for (DynamicObject info : dataEntities) {
            // Entities whose organization has no cas_rec_edc record, or whose bizdateend is
            // missing or earlier than that record's period start, are skipped with no error.
            if(!isCreateAdjustBalance(info)){
                continue;
            }
            DynamicObject org = info.getDynamicObject("org");
            DynamicObject accountBank = info.getDynamicObject("accountbank");
            DynamicObject currency = info.getDynamicObject("currency");

            // Two concurrent runs for the same organization, account and currency serialize on
            // this key; runs with any different component do not block each other.
            String key = LOCK_PREFIX + org.getPkValue() + "_" + accountBank.getPkValue() + "_" + currency.getPkValue();
            DLock dl = DLock.create(key);
            // If the lock is not obtained within the 3000 wait, the entity is skipped silently:
            // nothing is generated and no error is raised.
            if (dl.tryLock(3000)) {
                // requiresNew gives each entity its own transaction, so one entity's rollback does
                // not undo records already saved for earlier entities in the loop.
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        //查询已有余额调节表，当日存在非暂存数据时不允许继续生成
                        //过账日期
                        Date endDate = info.getDate("enddate");
                        //出纳初始化信息
                        DynamicObject initObj = SystemStatusCtrolHelper.loadCashMgtInit(org.getLong("id"));
                        DynamicObject startperiod = initObj.getDynamicObject("startperiod");
                        DynamicObject currentperiod = initObj.getDynamicObject("currentperiod");

                        QFilter filter = new QFilter("org", "=", org.getPkValue());
                        filter.and(new QFilter("bankaccount", "=", accountBank.getPkValue()));
                        filter.and(new QFilter("currency", "=", currency.getPkValue()));
                        // Covers every record from the cash start period's begin date up to the
                        // end of endDate; the same filter is reused below to delete the
                        // saved-status records in this range.
                        filter.and("bizdate", ">=", DateUtils.getDataFormat(startperiod.getDate("begindate"), true)).and(new QFilter("bizdate", "<=", DateUtils.getDataFormat(endDate, false)));
                        DynamicObject[] balances = BusinessDataServiceHelper.load("cas_balanceadjust", "id,billstatus,bizdate", new QFilter[]{filter});

                        if (balances != null && balances.length > 0) {
                            for (DynamicObject balance : balances) {
                                // Only a record on the same day as endDate blocks generation, and
                                // only when it is not in saved (draft) status. Draft records in
                                // the range are deleted and regenerated further down.
                                if (DateUtils.isSameDay(balance.getDate("bizdate"), endDate) && !BillStatusEnum.SAVE.getValue().equals(balance.getString("billstatus"))) {
                                    throw new KDBizException(ResManager.loadKDString("系统中当日余额调节表已存在非暂存数据，不允许再次生成！", "BalanceadjustValidator_4", "fi-cas-opplugin", new Object[0]));
                                }
                            }
                        }
                        //截至日（生成余额调节表）前一天所有日记账和余额的调节差额，计算调节前金额
                        Date date = DateUtils.getBeforeDate(endDate, new Date());
                        //前一天所有银行余额计算
                        BigDecimal journalbalamt = balanceSerVice.getJournalBalanceByAccount(accountBank.getLong("id"), currency.getLong("id"), date);
                        // Both balances are taken as of the date returned by getBeforeDate, so
                        // they exclude movements on endDate itself.
                        BigDecimal statmntbalamt = balanceSerVice.getStatmBalance(org.getLong("id"), accountBank.getLong("id"), currency.getLong("id"), date);
                        // 无期初
                        QFilter noInitFilter = new QFilter("period", "=", 0);
                        // 过账之前未勾对的银行日记账  过账之前的未勾对的银行对账单
                        QFilter procFilters = new QFilter("accountbank", "=", accountBank.getPkValue())
                                .and(new QFilter("currency", "=", currency.getPkValue()))
                                .and(new QFilter("ischeck", "=", "0"))
                                .and(new QFilter("isvalid", "=", "1"));
                        // These defaults keep the period = 0 condition and are used only when a
                        // billstatus option is supplied; otherwise they are replaced below by
                        // date-bounded filters.
                        QFilter noReachFilter = procFilters.copy().and(noInitFilter);
                        QFilter journalNoReachFilter = procFilters.copy().and(noInitFilter);
                        date = endDate;
                        DynamicObject period = null;
                        // Without a billstatus option, the record is dated by getBeforeDate
                        // instead of endDate, and a period is resolved. With the option, date
                        // stays endDate, period stays null and the stored period becomes 0.
                        if (!getOption().getVariables().containsKey("billstatus")) {
                            // 过账之前未勾对的银行日记账  过账之前的未勾对的银行对账单
                            date = DateUtils.getBeforeDate(endDate, new Date());
                            //组织出纳启用期间判断，判断是否有初期化过

                            if (!initObj.getBoolean("isfinishinit")) {
                                // The cash initialization must be finished before an ordinary
                                // generation; the organization name fills the %s placeholder.
                                String error = String.format(ResManager.loadKDString("组织【%s】未结束出纳/资金结算初始化，不允许生成余额调节表！",
                                        "BalanceAdjustOp_1", "fi-cas-opplugin", new Object[0]), org.getString("name"));
                                throw new KDBizException(error);
                            }
                            Date currentEndDate = currentperiod.getDate("enddate");
                            Date startDate = startperiod.getDate("begindate");
                            // Dates before the start period are rejected, dates past the current
                            // period's end fall back to the current period, and other dates look
                            // up their own period. CreateBalanceadJust later re-resolves any
                            // non-null period from the date.
                            if (date.before(startDate)) {
                                String error = String.format(ResManager.loadKDString("组织【%s】结束日期小于组织启用期间的开始日期！",
                                        "BalanceAdjustOp_0", "fi-cas-opplugin", new Object[0]), org.getString("name"));
                                throw new KDBizException(error);
                            } else if (date.after(currentEndDate)) {
                                period = currentperiod;
                            } else {
                                period = PeriodHelper.getPeriodByDate(org.getLong("id"), date);
                            }
                            // 银行对账单与银行日记账都按截至日前一天过滤
                            noReachFilter = procFilters.copy().and(new QFilter("bizDate", "<=", date));
                            // Statements are bounded on bizDate and journals on bookdate. These
                            // filters drop the period = 0 condition, so unchecked records of any
                            // period up to the date are counted.
                            journalNoReachFilter = procFilters.copy().and(new QFilter("bookdate", "<=", date));
                        }
                        // 查询之前勾对的银行对账单   银行日记账  日期为过账日期
                        List<String> stateIds = BalanceAdjustHelper.getHasCheckedByDate(org.getLong("id"), accountBank.getLong("id"), currency.getLong("id"), endDate, "cas_bankstatement");
                        // Both lists come back as strings of ids and are converted to Long for the
                        // id "in" filters below.
                        List<String> journalIds = BalanceAdjustHelper.getHasCheckedByDate(org.getLong("id"), accountBank.getLong("id"), currency.getLong("id"), endDate, "cas_bankjournal");

                        QFilter noReachFilterOther = null;
                        QFilter journalNoReachFilterOther = null;
                        // An empty list leaves the filter null, so the matching "checked"
                        // adjustment call below is skipped rather than run with an empty "in"
                        // list.
                        if (stateIds.size() > 0) {

                            List<Long> stateIdsNew = new ArrayList<>(stateIds.size());
                            stateIds.forEach(o -> {
                                stateIdsNew.add(Long.parseLong(o));
                            });

                            noReachFilterOther = new QFilter("id", "in", stateIdsNew);
                        }
                        if (journalIds.size() > 0) {


                            List<Long> journalIdsNew = new ArrayList<>(journalIds.size());
                            journalIds.forEach(o -> {
                                journalIdsNew.add(Long.parseLong(o));
                            });


                            journalNoReachFilterOther = new QFilter("id", "in", journalIdsNew);
                        }
                        // The header is created before any amounts, because every adJustAmount
                        // call takes and fills this object.
                        DynamicObject balAdjust = CreateBalanceadJust(org, period, accountBank, currency, date);

                        if (getOption().getVariables().containsKey("billstatus")) {
                            // 指定单据状态生成时，加上期初余额
                            Map<String, BigDecimal> initBalance = new BalanceCountService().getInitBalance(org.getLong("id"), accountBank.getLong("id"), currency.getLong("id"));
                            // 启用期间所有已勾兑的银行日记账金额合计和银行对账单金额合计
                            BigDecimal amountByPeriod = BalanceAdjustHelper.getAmountByPeriod(startperiod.getLong("id"), accountBank.getLong("id"), org.getLong("id"), currency.getLong("id"));
                            // With a billstatus option, opening balances and the start period's
                            // checked totals are added. E.g. journal 1000 plus period amount 200
                            // plus initial journal 50 gives 1250; statement 900 plus initial
                            // statement 80 gives 980.
                            journalbalamt = amountByPeriod.add(journalbalamt).add(initBalance.get("journal"));
                            statmntbalamt = statmntbalamt.add(initBalance.get("statm"));
                        }
                        //银行日记账过账之前的银行对账单已达账为0的金额合计 银行日记账
                        balAdjust = BalanceAdjustHelper.adJustAmount(balAdjust, journalbalamt, "cas_bankstatement", new QFilter[]{noReachFilter, new QFilter("isbank", "=", "1")}, false);
                        // The return value of this call is not reassigned to balAdjust, unlike the
                        // unchecked-record calls around it.
                        if (noReachFilterOther != null) {
                            // 过账日期之前勾对的银行日记账
                            BalanceAdjustHelper.adJustAmount(balAdjust, journalbalamt, "cas_bankstatement", new QFilter[]{noReachFilterOther, new QFilter("isbank", "=", "1")}, true);
                        }

                        //银行对账单过账之前的银行日记账已达账为0的金额合计 银行日记账
                        balAdjust = BalanceAdjustHelper.adJustAmount(balAdjust, statmntbalamt, "cas_bankjournal", new QFilter[]{journalNoReachFilter}, false);
                        if (journalNoReachFilterOther != null) {
                            // 过账日期之前勾对的银行对账单
                            BalanceAdjustHelper.adJustAmount(balAdjust, statmntbalamt, "cas_bankjournal", new QFilter[]{journalNoReachFilterOther}, true);
                        }
                        // 查询已存在的数据进行删除
                        if (balances != null && balances.length > 0) {
                            // filter is extended in place, as at its earlier and() calls, so the
                            // delete removes only saved-status records between the start period
                            // and endDate. Non-saved same-day records already stopped the run
                            // above.
                            filter.and(new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue()));
                            DeleteServiceHelper.delete("cas_balanceadjust", new QFilter[]{filter});
                        }
                        // Differences are derived after all four adjustments and before saving, so
                        // the saved record carries the final figures.
                        BalanceAdjustHelper.setDiffAndBankCg(balAdjust);
                        SaveServiceHelper.save(new DynamicObject[]{balAdjust});
                    } catch (Exception ext) {
                        // Any failure rolls back this entity's transaction. Only KDBizException is
                        // rethrown to the user; other exceptions are logged and the loop goes on
                        // with the next entity.
                        tx.markRollback();
                        logger.error(ext);
                        if (ext instanceof KDBizException) {
                            throw (KDBizException) ext;
                        }
                    }
                } finally {
                    // Unlocks after the transaction block closes, so the next holder of the key
                    // sees the committed or rolled-back state.
                    dl.unlock();
                }
            }

        }

    }

    /**
     * Builds an unsaved cas_balanceadjust header for the given organization, account, currency and
     * date; amounts are filled in later by the caller through BalanceAdjustHelper.
     */
    private DynamicObject CreateBalanceadJust(DynamicObject org, DynamicObject period, DynamicObject account, DynamicObject currency, Date date) {
        DynamicObject balAdjust = BusinessDataServiceHelper.newDynamicObject("cas_balanceadjust");
        balAdjust.set("org", org.getPkValue());
        // A non-null period only signals that a period is wanted; the actual period is looked up
        // again from the date, trying the date itself, then the day's start, then the day's end.
        if (period != null) {
            DynamicObject periodByDate = PeriodHelper.getPeriodByDate(org.getLong("id"), date);
            if (periodByDate == null) {
                Date startDate = DateUtils.getDataFormat(date, true);
                periodByDate = PeriodHelper.getPeriodByDate(org.getLong("id"), startDate);
            }
            if (periodByDate == null) {
                Date endDate = DateUtils.getDataFormat(date, false);
                periodByDate = PeriodHelper.getPeriodByDate(org.getLong("id"), endDate);
            }
            if (periodByDate == null) {
                // Reached only when a period was requested and none of the three lookups found
                // one.
                throw new KDBizException(ResManager.loadKDString("请先维护结束日期对应的的会计期间！", "BalanceadjustValidator_3", "fi-cas-opplugin", new Object[0]));

            }
            period = periodByDate;
        }

        // A null period is stored as 0, which is the same value the period = 0 filters in
        // beginOperationTransaction select.
        balAdjust.set("period", period != null ? period.getPkValue() : Integer.valueOf(0));
        balAdjust.set("bankaccount", account.getPkValue());
        balAdjust.set("currency", currency.getPkValue());
        balAdjust.set("bizdate", date);
        Map<String, String> variables = getOption().getVariables();
        String billStatus = variables.get("billstatus");
        // A missing or empty billstatus option defaults to saved status, which makes the record
        // deletable by a later regeneration.
        if (billStatus == null || "".equals(billStatus)) {
            billStatus = BillStatusEnum.SAVE.getValue();
        }
        balAdjust.set("billstatus", billStatus);
        String userID = RequestContext.get().getUserId();
        // The current user id is a string and is converted to Long for the creator field.
        balAdjust.set("creator", Long.valueOf(userID));
        balAdjust.set("createtime", new Date());
        balAdjust.set("bankaccountnumber", account.getString("bankaccountnumber"));

        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        if (codeRuleService == null) {
            // Falls back to creating the code rule implementation by class name when the service
            // factory returns none.
            codeRuleService = (ICodeRuleService) TypesContainer.createInstance("kd.bos.coderule.service.CodeRuleServiceImp");
        }
        // The number is generated against the filled header, so code rules depending on
        // organization, account or date see their values.
        String number = codeRuleService.getNumber("cas_balanceadjust", balAdjust, null);
        balAdjust.set("billno", number);

        return balAdjust;
    }

    /**
     * Gate used before any lock or query: it returns false when the organization has no
     * cas_rec_edc record or when bizdateend is null or earlier than that record's recperiod begin
     * date.
     */
    private Boolean isCreateAdjustBalance(DynamicObject bankVc) {
        DynamicObject org = bankVc.getDynamicObject("org");
        //组织判断
        QFilter filterRecEdc = new QFilter("org", "=", org.getPkValue());
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("cas_rec_edc",
                "id, recperiod", new QFilter[]{filterRecEdc});

        if (EmptyUtil.isEmpty(dynamicObject)) {
            return false;
        }
        // bizdateend is read here, while beginOperationTransaction dates the adjustment from
        // enddate.
        Date dateEnd = bankVc.getDate("bizdateend");
        DynamicObject startPeriod = dynamicObject.getDynamicObject("recperiod");
        Date startPeriodBegin = startPeriod.getDate("begindate");
        if (dateEnd == null) {
            return false;
        }
        // A bizdateend equal to the period's begin date passes; only strictly earlier dates are
        // rejected.
        if (dateEnd.compareTo(startPeriodBegin) < 0) {
            return false;
        }
        return true;
    }
}
