/*
 * Closes a cash-management period for each checkout bill and rolls the journal balances into the
 * next period. The validators registered in onAddValidators run first, and
 * beginOperationTransaction writes one application log per bill. endOperationTransaction then
 * marks each bill closed and moves the organization to its next period. It creates the next
 * checkout record, adds the current period's cash and bank journal totals to the existing balance
 * records, and builds next-period balance records from three sources: those records, journal
 * groups that had no record, and leftover reset-initial-balance entries. The lookups use maps
 * keyed by type, org, period, currency and account, and each insert step removes keys from
 * resetData, so the steps must keep their order; balance adjustments come from the service
 * instance shared with the validator and are saved once after all bills.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.service.BalanceCalculateService;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.info.AccountAmount;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.ViewUtils;
import kd.fi.cas.validator.CheckOutAdjustValidator;
import kd.fi.cas.validator.CheckOutValidator;
import kd.fi.cas.validator.FinalCheckOutCheckValidator;

/**
 * Description: 结账操作插件<br>
 */
public class FinalCheckOutCheckOp extends AbstractOperationServicePlugIn {
    /**
     * One instance serves the whole plugin. It is handed to FinalCheckOutCheckValidator, and
     * createBalanceAdjust later saves whatever getAdjustList returns from this same object.
     */
    private BalanceCalculateService balanceCalculateService=new BalanceCalculateService();
    /**
     * Adds the bill fields that the later steps read or write, such as status, message, org and
     * period, to the field keys the operation requests.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        fields.add("auditor");
        fields.add("auditdate");
        fields.add("checkoutmsg");
        fields.add("checkoutstatus");
        fields.add("createtime");
        fields.add("creator");
        fields.add("modifier");
        fields.add("modifytime");
        fields.add("billno");
        fields.add("org");
        fields.add("period");
        fields.add("billstatus");


    }

    /**
     * The three validators are added before the base class call. Only the last one receives the
     * shared balanceCalculateService.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CheckOutValidator());
        e.addValidator(new CheckOutAdjustValidator());
        e.addValidator(new FinalCheckOutCheckValidator(balanceCalculateService));
        super.onAddValidators(e);
    }

    /**
     * One log entry is written per bill, looked up by primary key, before endOperationTransaction
     * does any of the closing work.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            addBatchLog(dataEntity.getPkValue());
        }
    }

    /**
     * Each bill is processed completely (status, period move and balances) before the next one.
     * Only the balance adjustment and the list of success ids are handled after the loop.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        List<DynamicObject> listCheck = new ArrayList(10);
        List<Object> listCheckPks = new ArrayList(10);
        for (int i = 0; i < e.getDataEntities().length; i++) {
            // Each bill is reloaded by id as cas_finalcheckout, so the status and message below
            // are set on the stored bill and saved at once, before the period move.
            DynamicObject finalcheckout = BusinessDataServiceHelper.loadSingle(e.getDataEntities()[i].getLong("id"),
                    "cas_finalcheckout");
            // A closed bill gets status 3 with the success message, whereas the record that
            // insertNextCheckoutRecord creates for the next period starts at status 1.
            finalcheckout.set("checkoutstatus", 3);
            finalcheckout.set("checkoutmsg",ResManager.loadKDString("结账成功。","FinalCheckOutCheckOp_0",
                    "fi-cas-opplugin", new Object[0]));
            SaveServiceHelper.save(new DynamicObject[] { finalcheckout });
            // 移动到新建的期间
            DynamicObject org = finalcheckout.getDynamicObject("org");
            long orgId = org.getLong("id");
            // The returned next period becomes the period of the new checkout record and of every
            // next-period balance record. Its id is also the period part of all map keys built
            // below.
            DynamicObject nextPeriod = SystemStatusCtrolHelper.moveToNextPeriod(orgId);
            // 把下期的结账记录插入到数据库
            insertNextCheckoutRecord(org, nextPeriod);
            // 取出结账单的已结账期间信息
            DynamicObject currentPeriod = finalcheckout.getDynamicObject("period");
            // The closed period is the bill's own period, not the one returned by
            // moveToNextPeriod. Journals and current balance records are read for this period.
            long currentPeriodId = currentPeriod.getLong("id");

            // 构造过滤条件，精准获取本期的余额记录
            QFilter orgFilter = new QFilter("org", "=", orgId);
            // Only the load of the current balance records uses these two filters. The journal
            // lists fetched next hold one total per org, account and currency.
            // updateCurrentBalance, which runs after the load, removes every total it matches to a
            // balance record, so afterwards the lists hold only accounts without a record for this
            // period; insertBalanceWithNewAccounts relies on that.
            QFilter periodFilter = new QFilter("period", "=", currentPeriodId);
            // 当前结账的现金余额信息
            List<AccountAmount> cashJournals = getCurrentCashJournals(org, currentPeriod);
            // 当前期的银行日记账余额信息
            List<AccountAmount> bankJournals = getCurrentBankJournals(org, currentPeriod);
            // 构造过滤条件，精准获取本期的余额记录
            QFilter[] filters = new QFilter[] { orgFilter, periodFilter };
            // 当前期的余额信息
            DynamicObject[] currentBalanceRecords = BusinessDataServiceHelper.load("cas_journalbalance",
                    "id, type, org, openorg, accountcash, accountbank, currency, period, monthstart, monthdebit, monthcredit, monthbalance,"
                            + " yearstart, yeardebit, yearcredit, yearbalance, isbalanced",
                    filters);
            // 为期初余额的核对结果打"是否一致"标签
            updateCurrentBalance(cashJournals, bankJournals, currentBalanceRecords);
            // resetData holds reset-initial-balance entries keyed with type 1 or 2, and initData
            // holds reconciliation-init bank entries keyed with type 3. Because the first key part
            // differs, merging them into reSetInitData never overwrites one with the other.
            // Lookups read the merged map, but only resetData loses the keys they match.
            Map<String, DynamicObject> resetData = getResetBalance(nextPeriod, finalcheckout);
            Map<String, DynamicObject> initData = getRecInit(nextPeriod, finalcheckout);
            Map<String, DynamicObject> reSetInitData = new HashMap<>();
            reSetInitData.putAll(resetData);
            reSetInitData.putAll(initData);
            // 为期初余额表添加下期数据
            insertNextBalanceWithExistedAccounts(nextPeriod, currentBalanceRecords, reSetInitData, resetData);
            // 为所有新增的账号插入余额陈述信息
            insertBalanceWithNewAccounts(finalcheckout, nextPeriod, cashJournals, bankJournals, resetData, reSetInitData);

            // Must stay after the two insert calls above. Both remove every reset key they use
            // from resetData, so only entries for accounts with neither a balance record nor
            // journal totals remain. Running this earlier would add a second next-period record
            // for the same account.
            addBalanceInitData(resetData, org, nextPeriod);

            // 记录结账单，循环结束后统一生成调整单
            listCheck.add(finalcheckout);
            // Ids are collected per bill and become the operation's success ids after the loop.
            listCheckPks.add(finalcheckout.getLong("id"));
        }
        if (listCheck.size() > 0) {
            // Runs once after the loop for all closed bills, not once per bill.
            createBalanceAdjust(listCheck.toArray(new DynamicObject[0]));
        }
        getOperationResult().setSuccessPkIds(listCheckPks);
    }

    /**
     * Builds the log text from the stored bill. If no bill is found for the id, orgId stays 0 and
     * the number, name and period stay empty, yet a log entry is still written. When the operate
     * option carries both clientType and clientIP, they are first copied into the request context,
     * because addAppLog reads the client type and IP from there.
     */
    private void addBatchLog(Object finalCheckOutId) {
        long orgId = 0;
        String orgNumber = "";
        String orgName = "";
        String currentPeriod = "";
        DynamicObject fCheckOutBill = null;
        DynamicObject[] fCheckOutBills = BusinessDataServiceHelper.load(new Object[]{finalCheckOutId},
                EntityMetadataCache.getDataEntityType("cas_finalcheckout"));
        if (fCheckOutBills != null && fCheckOutBills.length > 0) {
            fCheckOutBill = fCheckOutBills[0];
            orgId = fCheckOutBill.getDynamicObject("org").getLong("id");
        }

        String opDesc = "";
        if (fCheckOutBill != null) {
            orgNumber = fCheckOutBill.getDynamicObject("org").getString("number");
            orgName = fCheckOutBill.getDynamicObject("org").getString("name");
            currentPeriod = fCheckOutBill.getDynamicObject("period").getString("name");
        }
        // Fills the localized template with the org number, the org name and the period name, in
        // that order.
        opDesc = String.format(ResManager.loadKDString("%1$s%2$s%3$s结账成功","FinalCheckOutCheckOp_8",
                "fi-cas-opplugin", new Object[0]),orgNumber,orgName,currentPeriod);
        if (operateOption.containsVariable("clientType") && operateOption.containsVariable("clientIP")) {
            RequestContext.get().setClient(operateOption.getVariableValue("clientType"));
            RequestContext.get().setLoginIP(operateOption.getVariableValue("clientIP"));
        }
        addAppLog(opDesc, orgId);
    }

    /**
     * Writes a single application log entry for cas_finalcheckout. The business app id is resolved
     * through the entity's metadata app id, and the user, IP and client type come from the current
     * request context.
     */
    private void addAppLog(String opDesc, long orgId) {
        String appId = EntityMetadataCache.getDataEntityType("cas_finalcheckout").getAppId();
        String id = AppMetadataCache.getAppInfo(appId).getId();
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setBizAppID(id);
        appLogInfo.setBizObjID("cas_finalcheckout");
        appLogInfo.setOpDescription(opDesc);
        appLogInfo.setOpName(ResManager.loadKDString("结账","FinalCheckOutCheckOp_9",
                "fi-cas-opplugin", new Object[0]));
        appLogInfo.setOpTime(TimeServiceHelper.now());
        appLogInfo.setOrgID(orgId);
        appLogInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        appLogInfo.setClientType(RequestContext.get().getClient());
        List<AppLogInfo> list = new ArrayList<>();
        list.add(appLogInfo);
        LogServiceHelper.addBatchLog(list);
    }

    /**
     * Receives resetData after the insert steps have removed their matched keys, so each remaining
     * entry gets a fresh next-period record. An empty map returns without saving.
     */
    private void addBalanceInitData(Map<String, DynamicObject> resetData, DynamicObject org, DynamicObject nextPeriod) {
        if (resetData.size() == 0) {
            return;
        }
        // 为未匹配到余额记录的期初重设分录生成下期余额表记录
        List<DynamicObject> saveBalances = new ArrayList<>();
        for (DynamicObject reset : resetData.values()) {
            String type = reset.getString("type");
            // Only entries typed cash go to createCash; every other type, bank included, is built
            // by createBank.
            if ("cash".equals(type)) {
                saveBalances.add(createCash(reset, org, nextPeriod));
            } else {
                saveBalances.add(createBank(reset, org, nextPeriod));
            }
        }
        // All leftover entries are saved in a single call.
        SaveServiceHelper.save(saveBalances.toArray(new DynamicObject[0]));

    }

    /**
     * 生成下期的结账记录
     *
     * @param org
     * @param nextPeriod
     */
    private void insertNextCheckoutRecord(DynamicObject org, DynamicObject nextPeriod) {
        // 取出下期结账记录的动态对象
        DynamicObject nextFinalcheckout = BusinessDataServiceHelper.newDynamicObject("cas_finalcheckout");
        // The next-period bill starts at status 1 with a creator, creation time, org and period.
        // It is saved on its own at once, separately from the balance saves.
        DynamicObjectHelper.setValue(nextFinalcheckout, "checkoutstatus", 1);

        DynamicObjectHelper.setValue(nextFinalcheckout, "creator", CasHelper.getCurrentUser());
        DynamicObjectHelper.setValue(nextFinalcheckout, "createtime", new Date());
        // 组织
        DynamicObjectHelper.setValue(nextFinalcheckout, "org", org);
        // 期间就是下期
        DynamicObjectHelper.setValue(nextFinalcheckout, "period", nextPeriod);
        SaveServiceHelper.save(new DynamicObject[] { nextFinalcheckout });
    }

    /**
     * 创建余额调整单
     *
     */
    private void createBalanceAdjust(DynamicObject[] finalcheckouts) {
        // The option variable existdjut, when present, is a comma-separated list of adjustment
        // bill ids, and these are deleted before new ones are saved. For example, 101,102 deletes
        // ids 101 and 102. Each part goes through Long.parseLong, so a blank or non-numeric part
        // throws NumberFormatException.
        String existdjuts = this.getOption().getVariableValue("existdjut");
        if (!StringUtils.isEmpty(existdjuts)) {
            DeleteServiceHelper.delete("cas_balanceadjust", new QFilter[]{
                    new QFilter("id", "in",
                            Arrays.asList(existdjuts.split(",")).stream()
                                    .mapToLong(Long::parseLong).toArray())});
        }
        // Each adjustment in the list from the shared service is passed through
        // BalanceAdjustHelper.setDiffAndBankCg. An empty list ends the method without a save.
        List<DynamicObject> adjustDtList = balanceCalculateService.getAdjustList();
        adjustDtList.forEach(dy-> BalanceAdjustHelper.setDiffAndBankCg(dy));
        if (adjustDtList.size() == 0) {
            return;
        }
        SaveServiceHelper.save(adjustDtList.toArray(new DynamicObject[0]));
    }

    /**
     * 为新的出纳账号添加本期和下期余额表记录，因为新账号并不存在余额陈述表信息
     * 
     * @param currentCheckoutRecord
     * @param nextPeriod
     * @param cashJournals
     * @param bankJournals
     */
    private void insertBalanceWithNewAccounts(DynamicObject currentCheckoutRecord, DynamicObject nextPeriod,
            List<AccountAmount> cashJournals, List<AccountAmount> bankJournals,
            Map<String, DynamicObject> resetData, Map<String, DynamicObject> reSetInitData) {
        // By this point the journal lists hold only groups that updateCurrentBalance did not
        // match. Each such group gets two records, one for the closed period and one for the next,
        // and all of them go into one list and one save.
        List<DynamicObject> balanceRecords = new LinkedList<>();
        // 取出所有新增的现金账户，这些账户在余额表中都没有记录
        for (AccountAmount journal : cashJournals) {
            // 插入本期记录
            DynamicObject journalBalance = createCurrentBalanceWithNewAccounts(currentCheckoutRecord, journal);
            balanceRecords.add(journalBalance);
            // 插入下期的余额表记录 还要看看有没有期初录入的
            DynamicObject nextJournalBalance = createNextBalanceWithNewAccounts(currentCheckoutRecord, nextPeriod, journal,
                    resetData, reSetInitData);
            balanceRecords.add(nextJournalBalance);
        }
        // Bank groups are handled exactly like cash groups. createBaseBalance decides between cash
        // and bank from the journal source.
        for(AccountAmount journal : bankJournals) {
            // 插入本期记录
            DynamicObject journalBalance = createCurrentBalanceWithNewAccounts(currentCheckoutRecord, journal);
            balanceRecords.add(journalBalance);
            // 插入下期的余额表记录
            DynamicObject nextJournalBalance = createNextBalanceWithNewAccounts(currentCheckoutRecord, nextPeriod, journal,
                    resetData, reSetInitData);
            balanceRecords.add(nextJournalBalance);
        }
        // 插入余额表信息
        SaveServiceHelper.save(balanceRecords.toArray(new DynamicObject[0]));
    }

    /**
     * 为下期插入新账号的余额表记录，月初金额=本期借方-本期贷方，存在期初录入时再加上期初余额。
     * @param finalcheckout
     * @param nextPeriod
     * @param journal
     * @return
     */
    private DynamicObject createNextBalanceWithNewAccounts(DynamicObject finalcheckout, DynamicObject nextPeriod,
            AccountAmount journal, Map<String, DynamicObject> resetData, Map<String, DynamicObject> reSetInitData) {
        // The next-period start equals the closed period's movement, because the closed-period
        // record for a new account starts at zero. For example, debit 500 and credit 200 give 300.
        BigDecimal debitAmount = journal.getDebitAmount();
        BigDecimal creditAmount = journal.getCreditAmount();
        DynamicObject nextJournalBalance = createBaseBalance(journal);
        boolean isCash = "cas_cashjournal".equals(journal.getSource());
        // The type is 1 for cash and 2 for bank. The key can therefore match only a reset entry
        // from getResetBalance, never a type 3 init entry.
        String typeNumber = isCash ? "1" : "2";
        DynamicObject resetDynamic;
        // The org in the key comes from the journal total, while the org set on the record below
        // comes from the bill.
        String keyMap = getMapKay(typeNumber,String.valueOf(journal.getOrg()),String.valueOf(nextPeriod.getLong("id")),String.valueOf(journal.getCurrency()),String.valueOf(journal.getAccount()));
        resetDynamic = reSetInitData.get(keyMap);
        // Removing the key stops addBalanceInitData from creating a second record for this
        // account.
        resetData.remove(keyMap);

        BigDecimal monthstart = debitAmount.subtract(creditAmount);
        BigDecimal monthbalance = debitAmount.subtract(creditAmount);
        // With a reset entry, its initial balance is added. Initbalance 1000 with debit 500 and
        // credit 200 gives 1300 for both month start and month balance.
        if(EmptyUtil.isNoEmpty(resetDynamic)){
            //存在了期初录入的记录
            BigDecimal initMonthStart = resetDynamic.getBigDecimal("initbalance");
            monthstart = initMonthStart.add(debitAmount).subtract(creditAmount);
            monthbalance = monthstart;
        }
        DynamicObjectHelper.setValue(nextJournalBalance, "org", finalcheckout.getDynamicObject("org"));
        DynamicObjectHelper.setValue(nextJournalBalance, "period", nextPeriod);

        // 月初金额
        DynamicObjectHelper.setValue(nextJournalBalance, "monthstart",  monthstart );
        // 月借方金额
        DynamicObjectHelper.setValue(nextJournalBalance, "monthdebit", 0);
        // 月贷方金额
        DynamicObjectHelper.setValue(nextJournalBalance, "monthcredit", 0);
        // 月余额
        DynamicObjectHelper.setValue(nextJournalBalance, "monthbalance", monthbalance );

        // When the next period has period number 1, year start equals month start and the year
        // totals are zero. Otherwise year start is 0 and year debit and credit carry the closed
        // period's amounts. With debit 500 and credit 200, the next record has year debit 500,
        // year credit 200 and year balance 300.
        if (nextPeriod.getInt("periodnumber") == 1) {
            // 年初金额
            DynamicObjectHelper.setValue(nextJournalBalance, "yearstart", monthstart);
            // 年借方金额
            DynamicObjectHelper.setValue(nextJournalBalance, "yeardebit", 0);
            // 年贷方金额
            DynamicObjectHelper.setValue(nextJournalBalance, "yearcredit", 0);
            // 年余额
            DynamicObjectHelper.setValue(nextJournalBalance, "yearbalance", monthbalance);
        } else {
            // 年初金额
            DynamicObjectHelper.setValue(nextJournalBalance, "yearstart", 0);
            // 年借方金额
            DynamicObjectHelper.setValue(nextJournalBalance, "yeardebit", debitAmount);
            // 年贷方金额
            DynamicObjectHelper.setValue(nextJournalBalance, "yearcredit", creditAmount);
            // 年余额
            DynamicObjectHelper.setValue(nextJournalBalance, "yearbalance", monthbalance);
        }

        // Next-period records start as not reconciled, while the closed-period record built by
        // createCurrentBalanceWithNewAccounts is marked 1.
        DynamicObjectHelper.setValue(nextJournalBalance, "isbalanced", "0");
        return nextJournalBalance;
    }

    /**
     * 为新插入的出纳账户创建本期余额表记录，本期期初金额为0，期末余额=本期借方-本期贷方，影响所有余额字段
     * 
     * @param finalcheckout
     * @param journal
     * @return
     */
    private DynamicObject createCurrentBalanceWithNewAccounts(DynamicObject finalcheckout, AccountAmount journal) {
        // Month and year figures come out identical because both starts are 0. Debit 500 and
        // credit 200 give a month and year balance of 300.
        BigDecimal debitAmount = journal.getDebitAmount();
        BigDecimal creditAmount = journal.getCreditAmount();

        // Org and period come from the bill, so this record belongs to the closed period.
        DynamicObject journalBalance = createBaseBalance(journal);
        journalBalance.set("org", finalcheckout.getDynamicObject("org"));
        journalBalance.set("period", finalcheckout.getDynamicObject("period"));
        // 月初金额
        journalBalance.set("monthstart", 0);
        // 月借方金额
        journalBalance.set("monthdebit", debitAmount);
        // 月贷方金额
        journalBalance.set("monthcredit", creditAmount);
        // 月余额
        journalBalance.set("monthbalance", debitAmount.subtract(creditAmount));
        // 年初金额
        journalBalance.set("yearstart", 0);
        // 年借方金额
        journalBalance.set("yeardebit", debitAmount);
        // 年贷方金额
        journalBalance.set("yearcredit", creditAmount);
        // 年余额
        journalBalance.set("yearbalance", debitAmount.subtract(creditAmount));
        // 是否一致
        journalBalance.set("isbalanced", "1");
        return journalBalance;
    }

    /**
     * The journal source picks the kind of account. cas_cashjournal loads a cash account, any
     * other source loads a bank account, and the other account field stays null. The currency is
     * loaded by id from bd_currency, and only bank records get an opening org, taken from the bank
     * account.
     */
    private DynamicObject createBaseBalance(AccountAmount journal) {
        boolean isCash = "cas_cashjournal".equals(journal.getSource());
        DynamicObject accountCash = isCash ? AccountCashHelper.getAccountCashById(journal.getAccount()) : null;
        DynamicObject accountBank = isCash ? null : AccountBankHelper.getAccountBankById(journal.getAccount());

        DynamicObject journalBalance = BusinessDataServiceHelper.newDynamicObject("cas_journalbalance");
        // 银行账户
        journalBalance.set("accountbank", accountBank);
        // 现金账户
        journalBalance.set("accountcash", accountCash);
        // 币别
        journalBalance.set("currency",
                BusinessDataServiceHelper.loadSingle(journal.getCurrency(), "bd_currency"));
        if (accountBank != null) {
            journalBalance.set("openorg", accountBank.getDynamicObject("openorg"));
        }
        // 来源类型
        journalBalance.set("type", isCash ? "1" : "2");
        // 状态
        journalBalance.set("enable", "1");
        // 过账控制策略
        journalBalance.set("ctrlstrategy", "5");
        // 创建人
        journalBalance.set("creator", ViewUtils.getCurrentUser());
        // 创建日期
        journalBalance.set("createtime", new Date());
        return journalBalance;
    }

    /**
     * 获取当前期间的银行日记账的发生额，并按照组织、账号、币别分组。此处的期间是指已结账的期间。
     * 
     * @param org
     * @param currentPeriod
     * @return List<AccountAmount> 银行日记账的发生额
     */
    private List<AccountAmount> getCurrentBankJournals(DynamicObject org, DynamicObject currentPeriod) {
        // Groups the closed period's bank journal rows by org, account and currency and sums debit
        // and credit. For example, two rows for the same account and currency with debit 100 and
        // 50 become one entry with debit 150.
        List<AccountAmount> bankJournalList = new ArrayList<>();
        // 查询银行日记账的字段
        String bankJournalSelectors = "org,accountbank,currency,debitamount,creditamount,id";
        // 过滤条件，精准的获取该期间的银行日记账
        QFilter[] journalFilters = createFilters(org, currentPeriod);
        // Both data sets are opened in try-with-resources, so they are closed when the block ends,
        // including when mapping a row throws.
        try (DataSet bankJournalDataSet = QueryServiceHelper.queryDataSet("cas.finalcheckout.querybankjournal",
                "cas_bankjournal", bankJournalSelectors, journalFilters, null)) {
            try (DataSet groupedBankJournal =
                    bankJournalDataSet.groupBy(new String[] {"org", "accountbank", "currency"}).sum("debitamount")
                            .sum("creditamount").finish()) {
                groupedBankJournal.forEach(row -> {
                    Long bankId = row.getLong("accountbank");
                    // Groups without a bank account are skipped, so they never reach
                    // updateCurrentBalance or the new-account inserts.
                    if (!CasHelper.isEmpty(bankId)) {
                        AccountAmount acctAmount = new AccountAmount();
                        acctAmount.setSource("cas_bankjournal");
                        acctAmount.setOrg(row.getLong("org"));
                        acctAmount.setAccount(bankId);
                        acctAmount.setCurrency(row.getLong("currency"));
                        acctAmount.setDebitAmount(row.getBigDecimal("debitamount"));
                        acctAmount.setCreditAmount(row.getBigDecimal("creditamount"));
                        bankJournalList.add(acctAmount);
                    }
                });
            }

        }
        return bankJournalList;
    }

    /**
     * 获取当前期间的现金账户日记账的发生额，并按照账号、币别、组织分组。此处的期间是指已结账的期间
     * 
     * @param org
     * @param currentPeriod
     * @return List<AccountAmount> 现金日记账的发生额
     */
    private List<AccountAmount> getCurrentCashJournals(DynamicObject org, DynamicObject currentPeriod) {
        // Uses the same grouping and summing as the bank query, but over cash journals and the
        // cash account, and groups without a cash account are dropped. The different order of the
        // grouping fields does not change the groups.
        List<AccountAmount> cashJournalList = new ArrayList<>();
        // 查询现金日记账的字段
        String cashJournalSelectors = "accountcash,currency,debitamount,creditamount,org,id";
        // 过滤条件，精准的获取该期间的现金日记账
        QFilter[] journalFilters = createFilters(org, currentPeriod);
        try (DataSet cashJournalDataSet = QueryServiceHelper.queryDataSet("cas.finalcheckout.querycashjournal",
                "cas_cashjournal", cashJournalSelectors, journalFilters, null)) {
            try (DataSet groupedCashJournal =
                    cashJournalDataSet.groupBy(new String[] {"accountcash", "currency", "org"}).sum("debitamount")
                            .sum("creditamount").finish()) {
                groupedCashJournal.forEach(row -> {
                    Long cashId = row.getLong("accountcash");
                    if (!CasHelper.isEmpty(cashId)) {
                        AccountAmount acctAmount = new AccountAmount();
                        acctAmount.setSource("cas_cashjournal");
                        acctAmount.setAccount(cashId);
                        acctAmount.setOrg(row.getLong("org"));
                        acctAmount.setCurrency(row.getLong("currency"));
                        acctAmount.setDebitAmount(row.getBigDecimal("debitamount"));
                        acctAmount.setCreditAmount(row.getBigDecimal("creditamount"));
                        cashJournalList.add(acctAmount);
                    }
                });
            }

        }
        return cashJournalList;
    }

    /**
     * Collects the entries of cas_resetinitbalance bills with billstatus C for this org whose
     * reset period is the next period. Discarded entries are skipped, cash entries get key type 1
     * and bank entries get type 2. An entry with the same key as an earlier one replaces it, so
     * the last loaded entry wins.
     */
    private Map<String, DynamicObject> getResetBalance(DynamicObject nextPeriod,
                                                       DynamicObject finalcheckout) {
        Map<String, DynamicObject> resetData = new HashMap<>(8);

        DynamicObject org = finalcheckout.getDynamicObject("org");
        long orgId = org.getLong("id");

        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter periodFilter = new QFilter("resetinitbalperiod", "=", nextPeriod.getPkValue());
        QFilter stausFlter = new QFilter("billstatus", "=", "C");
        QFilter[] filters = new QFilter[] {orgFilter, periodFilter, stausFlter};
        DynamicObject[] resetBalanceBills = BusinessDataServiceHelper.load("cas_resetinitbalance",
                "id, entryentity.cash_accountcash, entryentity.bank_accountbank,org,resetinitbalperiod, "
                        + "entryentity.type, entryentity.currency, entryentity.discarded, entryentity.initbalance",
                filters);
        // A null array returns the empty map; an empty array simply skips the loop.
        if (resetBalanceBills == null) {
            return resetData;
        }
        for (DynamicObject resetBalanceBill : resetBalanceBills) {
            DynamicObjectCollection entryEntity = resetBalanceBill.getDynamicObjectCollection("entryentity");
            if (entryEntity == null || entryEntity.size() == 0) {
                continue;
            }
            for (DynamicObject entry : entryEntity) {
                Boolean discard = entry.getBoolean("discarded");
                if (discard) {
                    continue;
                }
                String type = entry.getString("type");
                String typeNumber = "";
                Long accountId = null;
                // An entry typed neither cash nor bank keeps an empty type and a null account,
                // which gives a key such as _100_200_1_null.
                if ("cash".equals(type)) {
                    typeNumber = "1";
                    accountId = entry.getDynamicObject("cash_accountcash").getLong("id");
                } else if ("bank".equals(type)) {
                    typeNumber = "2";
                    accountId = entry.getDynamicObject("bank_accountbank").getLong("id");
                }
                Long currencyId = entry.getDynamicObject("currency").getLong("id");
                String keyMap = getMapKay(typeNumber,String.valueOf(orgId),String.valueOf(nextPeriod.getLong("id"))
                        ,String.valueOf(currencyId),String.valueOf(accountId));
                resetData.put(keyMap,entry);
            }
        }
        return resetData;
    }

    /**
     * Loads the single cas_rec_init bill for this org that has isfinishinit set and whose init
     * period is the next period. Each bank entry is keyed with type 3, org, next period, currency
     * and account. If there is no bill or it has no entries, the map is empty.
     */
    private Map<String, DynamicObject> getRecInit(DynamicObject nextPeriod, DynamicObject finalcheckout) {
        Map<String, DynamicObject> initData = new HashMap<>(8);
        DynamicObject org = finalcheckout.getDynamicObject("org");
        long orgId = org.getLong("id");
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter filterFinish = new QFilter("isfinishinit", "=", true);

        QFilter initPeriodFilter = new QFilter("initperiod", "=", nextPeriod.getPkValue());
        QFilter[] filter = new QFilter[] {orgFilter, initPeriodFilter, filterFinish};
        DynamicObject recInitObject = BusinessDataServiceHelper.loadSingle("cas_rec_init",
                "id, isfinishinit,entrybank, entrybank.bank_statementbalance,entrybank.bank_statementdebit,"
                        + "entrybank.bank_statementcredit, entrybank.bank_accountbank, entrybank.bank_currency",
                filter);
        if (recInitObject == null) {
            return initData;
        }
        DynamicObjectCollection dynamicObjectCollection = recInitObject.getDynamicObjectCollection("entrybank");
        if(dynamicObjectCollection==null||dynamicObjectCollection.size()==0){
            return initData;
        }
        for (DynamicObject entry : dynamicObjectCollection) {
            DynamicObject currency = entry.getDynamicObject("bank_currency");
            DynamicObject account = entry.getDynamicObject("bank_accountbank");
            // Entries missing a currency or a bank account cannot form a key and are skipped.
            if (currency == null || account == null) {
                continue;
            }
            Long currencyId = currency.getLong("id");
            Long accountId = account.getLong("id");
            String keyMap = getMapKay("3",String.valueOf(orgId),String.valueOf(nextPeriod.getLong("id"))
                    ,String.valueOf(currencyId),String.valueOf(accountId));
            initData.put(keyMap,entry);
        }
        return initData;
    }

    /**
     * 为期初余额表插入下期余额。
     * @param nextPeriod
     * @param currentBalanceRecords
     */
    private void insertNextBalanceWithExistedAccounts(DynamicObject nextPeriod,
                                                      DynamicObject[] currentBalanceRecords
            , Map<String, DynamicObject> reSetInitData,
                                                      Map<String, DynamicObject> resetData) {
        // Builds one next-period record per current balance record. The records arrive already
        // updated in memory by updateCurrentBalance, so their month balance is the closed period's
        // closing balance.
        List<DynamicObject> nextBalanceRecords = new ArrayList<>(1);
        for (DynamicObject balanceRecord : currentBalanceRecords) {
            String typeNumber = balanceRecord.getString("type");
            Long orgId = balanceRecord.getDynamicObject("org").getLong("id");
            Long currencyId = balanceRecord.getDynamicObject("currency").getLong("id");
            Long accountId = null ;
            DynamicObject resetDynamic;
            DynamicObject cashDynamic = balanceRecord.getDynamicObject("accountcash");
            DynamicObject bankDynamic = balanceRecord.getDynamicObject("accountbank");
            // Type 1 takes the cash account, and types 2 and 3 take the bank account. If the
            // matching account is empty, accountId stays null and the key ends in null.
            if("1".equals(typeNumber)&&EmptyUtil.isNoEmpty(cashDynamic)){
                accountId = cashDynamic.getLong("id");
            }else if(EmptyUtil.isNoEmpty(bankDynamic)&&
                    ("2".equals(typeNumber)||"3".equals(typeNumber))){
                accountId = balanceRecord.getDynamicObject("accountbank").getLong("id");
            }
            String keyMap = getMapKay(typeNumber,String.valueOf(orgId),String.valueOf(nextPeriod.getLong("id"))
                    ,String.valueOf(currencyId),String.valueOf(accountId));
            // The key's type decides which map can match: types 1 and 2 reach reset entries, and
            // type 3 reaches reconciliation-init entries. Only resetData drops the key, so
            // addBalanceInitData later skips this account.
            resetDynamic = reSetInitData.get(keyMap);
            resetData.remove(keyMap);
            // Without a match the closing balance carries over: a monthbalance of 800 gives a next
            // month start and month balance of 800.
            BigDecimal monthstart = balanceRecord.getBigDecimal("monthbalance");
            BigDecimal monthbalance  = balanceRecord.getBigDecimal("monthbalance");
            BigDecimal yearstart = balanceRecord.getBigDecimal("yearstart");
            BigDecimal yeardebit = balanceRecord.getBigDecimal("yeardebit");
            BigDecimal yearcredit = balanceRecord.getBigDecimal("yearcredit");
            BigDecimal yearbalance = balanceRecord.getBigDecimal("yearbalance");
            if(EmptyUtil.isNoEmpty(resetDynamic)){
                // A match replaces both values. Reset entries supply initbalance and type 3
                // entries supply bank_statementbalance; for example, initbalance 1000 makes the
                // start and balance 1000 instead of 800.
                if(!"3".equals(typeNumber)){
                    monthstart = resetDynamic.getBigDecimal("initbalance");
                    monthbalance = monthstart;
                }else{
                    monthstart = resetDynamic.getBigDecimal("bank_statementbalance");
                    monthbalance = monthstart;
                }
            }
            DynamicObject nextJournalBalance = BusinessDataServiceHelper.newDynamicObject("cas_journalbalance");
            // 余额表类型与当前保持一致
            DynamicObjectHelper.setValue(nextJournalBalance, "type", balanceRecord.get("type"));
            // 未停用
            DynamicObjectHelper.setValue(nextJournalBalance, "enable", "1");
            // 过账控制策略
            DynamicObjectHelper.setValue(nextJournalBalance, "ctrlstrategy", "5");
            // 创建人、创建时间
            DynamicObjectHelper.setValue(nextJournalBalance, "creator", ViewUtils.getCurrentUser());
            DynamicObjectHelper.setValue(nextJournalBalance, "createtime", new Date());

            // 为新记录设置基本信息
            DynamicObjectHelper.setValue(nextJournalBalance, "org", balanceRecord.get("org"));
            // 银行账户所属组织也要保证信息正确
            DynamicObjectHelper.setValue(nextJournalBalance, "openorg", balanceRecord.get("openorg"));
            // 将其期间设置为下期
            DynamicObjectHelper.setValue(nextJournalBalance, "period", nextPeriod);

            DynamicObjectHelper.setValue(nextJournalBalance, "accountcash", balanceRecord.get("accountcash"));
            DynamicObjectHelper.setValue(nextJournalBalance, "accountbank", balanceRecord.get("accountbank"));
            DynamicObjectHelper.setValue(nextJournalBalance, "currency", balanceRecord.get("currency"));
            // 月初金额
            DynamicObjectHelper.setValue(nextJournalBalance, "monthstart", monthstart);
            // 月借方金额
            DynamicObjectHelper.setValue(nextJournalBalance, "monthdebit", 0);
            // 月贷方金额
            DynamicObjectHelper.setValue(nextJournalBalance, "monthcredit", 0);
            // 月余额
            DynamicObjectHelper.setValue(nextJournalBalance, "monthbalance", monthbalance);
            // For period number 1, the year restarts from the month balance with zero year totals.
            // Otherwise all four year fields are copied unchanged from the current record, so a
            // matched entry changes the month figures but not yearbalance.
            if (nextPeriod.getInt("periodnumber") == 1) {
                // 年初金额
                DynamicObjectHelper.setValue(nextJournalBalance, "yearstart", monthbalance);
                // 年借方金额
                DynamicObjectHelper.setValue(nextJournalBalance, "yeardebit", 0);
                // 年贷方金额
                DynamicObjectHelper.setValue(nextJournalBalance, "yearcredit", 0);
                // 年余额
                DynamicObjectHelper.setValue(nextJournalBalance, "yearbalance", monthbalance);
            } else {
                // 年初金额
                DynamicObjectHelper.setValue(nextJournalBalance, "yearstart", yearstart);
                // 年借方金额
                DynamicObjectHelper.setValue(nextJournalBalance, "yeardebit", yeardebit);
                // 年贷方金额
                DynamicObjectHelper.setValue(nextJournalBalance, "yearcredit", yearcredit);
                // 年余额
                DynamicObjectHelper.setValue(nextJournalBalance, "yearbalance", yearbalance);
            }

            // Every next-period record starts unreconciled, and all of them are saved in a single
            // call after the loop.
            DynamicObjectHelper.setValue(nextJournalBalance, "isbalanced", "0");
            nextBalanceRecords.add(nextJournalBalance);
        }

        // 统一提交余额表记录
        SaveServiceHelper.save(nextBalanceRecords.toArray(new DynamicObject[0]));

    }

    /**
     * Builds a type 1 next-period record from a leftover cash reset entry. Initbalance is used as
     * month start, month balance, year start and year balance, with zero movements, whatever the
     * period number.
     */
    private DynamicObject createCash(DynamicObject entryCash, DynamicObject org, DynamicObject nextPeriod) {
        DynamicObject journalBalance = BusinessDataServiceHelper.newDynamicObject("cas_journalbalance");
        // 来源类型
        DynamicObjectHelper.setValue(journalBalance, "type", "1");
        // 状态
        DynamicObjectHelper.setValue(journalBalance, "enable", 1);
        // 过账控制策略
        DynamicObjectHelper.setValue(journalBalance, "ctrlstrategy", 5);
        // 创建人
        DynamicObjectHelper.setValue(journalBalance, "creator", ViewUtils.getCurrentUser());
        // 创建日期
        DynamicObjectHelper.setValue(journalBalance, "createtime", new Date());

        DynamicObjectHelper.setValue(journalBalance, "org", org);
        DynamicObjectHelper.setValue(journalBalance, "period", nextPeriod);

        DynamicObjectHelper.setValue(journalBalance, "accountcash", entryCash.getDynamicObject("cash_accountcash"));
        DynamicObjectHelper.setValue(journalBalance, "currency", entryCash.getDynamicObject("currency"));
        // 月初金额
        DynamicObjectHelper.setValue(journalBalance, "monthstart", entryCash.getBigDecimal("initbalance"));
        // 月借方金额
        DynamicObjectHelper.setValue(journalBalance, "monthdebit", new BigDecimal(0));
        // 月贷方金额
        DynamicObjectHelper.setValue(journalBalance, "monthcredit", new BigDecimal(0));
        // 月余额
        DynamicObjectHelper.setValue(journalBalance, "monthbalance", entryCash.getBigDecimal("initbalance"));
        DynamicObjectHelper.setValue(journalBalance, "yearstart", entryCash.getBigDecimal("initbalance"));
        DynamicObjectHelper.setValue(journalBalance, "yeardebit", BigDecimal.ZERO);
        DynamicObjectHelper.setValue(journalBalance, "yearcredit", BigDecimal.ZERO);
        DynamicObjectHelper.setValue(journalBalance, "yearbalance", entryCash.getBigDecimal("initbalance"));
        DynamicObjectHelper.setValue(journalBalance, "isbalanced", 0);
        return journalBalance;
    }

    /**
     * Works like createCash for bank entries, with type 2 and the opening org read from the
     * entry's bank account. Subtracting and adding zero leaves the year start equal to
     * initbalance.
     */
    private DynamicObject createBank(DynamicObject entryBank, DynamicObject org, DynamicObject nextPeriod) {
        DynamicObject journalBalance = BusinessDataServiceHelper.newDynamicObject("cas_journalbalance");
        // 来源类型
        DynamicObjectHelper.setValue(journalBalance, "type", "2");
        // 状态
        DynamicObjectHelper.setValue(journalBalance, "enable", 1);
        // 过账控制策略
        DynamicObjectHelper.setValue(journalBalance, "ctrlstrategy", 5);
        // 创建人
        DynamicObjectHelper.setValue(journalBalance, "creator", ViewUtils.getCurrentUser());
        // 创建日期
        DynamicObjectHelper.setValue(journalBalance, "createtime", new Date());

        DynamicObjectHelper.setValue(journalBalance, "org", org);
        DynamicObjectHelper.setValue(journalBalance, "period", nextPeriod);

        DynamicObjectHelper.setValue(journalBalance, "accountbank", entryBank.getDynamicObject("bank_accountbank"));
        DynamicObjectHelper.setValue(journalBalance, "currency", entryBank.getDynamicObject("currency"));
        // 月初金额
        DynamicObjectHelper.setValue(journalBalance, "monthstart", entryBank.getBigDecimal("initbalance"));
        // 月借方金额
        DynamicObjectHelper.setValue(journalBalance, "monthdebit", new BigDecimal(0));
        // 月贷方金额
        DynamicObjectHelper.setValue(journalBalance, "monthcredit", new BigDecimal(0));
        // 月余额
        DynamicObjectHelper.setValue(journalBalance, "monthbalance", entryBank.getBigDecimal("initbalance"));

        DynamicObjectHelper.setValue(journalBalance, "yearstart",  entryBank.getBigDecimal("initbalance")
        .subtract(BigDecimal.ZERO).add(BigDecimal.ZERO));
        DynamicObjectHelper.setValue(journalBalance, "yeardebit", BigDecimal.ZERO);
        DynamicObjectHelper.setValue(journalBalance, "yearcredit", BigDecimal.ZERO);
        DynamicObjectHelper.setValue(journalBalance, "yearbalance", entryBank.getBigDecimal("initbalance"));
        // The entry's bank account must be present here, because its openorg is read without a
        // null check.
        DynamicObjectHelper.setValue(journalBalance, "openorg",
                entryBank.getDynamicObject("bank_accountbank").getDynamicObject("openorg"));
        DynamicObjectHelper.setValue(journalBalance, "isbalanced", 0);
        return journalBalance;
    }

    /**
     * 将现金日记账、银行日记账的发生额统计结果更新到余额陈述表中的本期数据
     * 
     * @param cashJournalList
     * @param bankJournalList
     * @param currentBalanceRecords
     */
    private void updateCurrentBalance(List<AccountAmount> cashJournalList, List<AccountAmount> bankJournalList,
            DynamicObject[] currentBalanceRecords) {
        // Marks every loaded current-period record as reconciled, including type 3 records, whose
        // amounts are otherwise left as loaded. Type 1 records are matched against the cash totals
        // and type 2 records against the bank totals. Records without an account change only in
        // the flag. All records are saved together at the end.
        for (DynamicObject balanceRecord : currentBalanceRecords) {
            String type = balanceRecord.getString("type");
            balanceRecord.set("isbalanced", "1");
            if (type.equals("3")) {
                continue;
            }
            long currencyId = balanceRecord.getDynamicObject("currency").getLong("id");
            // 获取余额记录的组织
            Long orgId = balanceRecord.getDynamicObject("org").getLong("id");
            // 现金账号
            if (type.equals("1")) {
                DynamicObject accountBank = balanceRecord.getDynamicObject("accountcash");
                if (accountBank != null) {
                    updateCurrentBalance(cashJournalList, balanceRecord, orgId, currencyId, accountBank.getLong("id"));
                }

            } else if (type.equals("2")) {
                // 银行账号
                // 获取余额记录对应的账号
                DynamicObject acountBank = balanceRecord.getDynamicObject("accountbank");
                if (acountBank != null) {
                    long accountId = acountBank.getLong("id");
                    updateCurrentBalance(bankJournalList, balanceRecord, orgId, currencyId, accountId);
                }

            }

        }
        // 更新
        SaveServiceHelper.save(currentBalanceRecords);

    }

    /**
     * Finds the first total with the same org, account and currency. The month figures are
     * replaced by that total, and the year totals are increased by it. Month start 1000, debit 300
     * and credit 100 give a month balance of 1200. Year debit 2000 and year credit 500 become 2300
     * and 600, and with a year start of 0 the year balance is 1700. If no total matches, the
     * record keeps its values.
     */
    private void updateCurrentBalance(List<AccountAmount> journals, DynamicObject journalbalance, Long orgId,
            long currencyId, long accountId) {
        for (AccountAmount journal : journals) {
            if (orgId.longValue() != journal.getOrg() || accountId != journal.getAccount()
                    || currencyId != journal.getCurrency()) {
                continue;
            }
            journalbalance.set("monthdebit", journal.getDebitAmount());
            journalbalance.set("monthcredit", journal.getCreditAmount());
            // Month balance is start minus credit plus debit, read back from the values just set,
            // so the two sets above must come first.
            journalbalance.set("monthbalance",
                    journalbalance.getBigDecimal("monthstart").subtract(journalbalance.getBigDecimal("monthcredit"))
                            .add(journalbalance.getBigDecimal("monthdebit")));

            journalbalance.set("yeardebit",
                    journalbalance.getBigDecimal("yeardebit").add(journalbalance.getBigDecimal("monthdebit")));
            journalbalance.set("yearcredit",
                    journalbalance.getBigDecimal("yearcredit").add(journalbalance.getBigDecimal("monthcredit")));
            // Year balance uses the year totals updated just above, so it already includes this
            // month.
            journalbalance.set("yearbalance",
                    journalbalance.getBigDecimal("yearstart").subtract(journalbalance.getBigDecimal("yearcredit"))
                            .add(journalbalance.getBigDecimal("yeardebit")));
            // 更新完后，将其直接删除
            journals.remove(journal);
            // The matched total was removed just above, and breaking right away stops the for-each
            // from going on over the changed list. That removal is how the caller is left with
            // only the totals that had no record.
            break;
        }

    }

    /**
     * Equality filters on org id and period id, shared by both journal queries.
     */
    private QFilter[] createFilters(DynamicObject org, DynamicObject period) {
        QFilter orgFilter = new QFilter("org", "=", org.getLong("id"));
        QFilter periodFilter = new QFilter("period", "=", period.getLong("id"));
        return new QFilter[] {orgFilter, periodFilter};
    }

    /***
     * 修复本期余额表的余额信息
     * 
     * @param currentPeriod
     * @param org
     */
    public DynamicObject[] fixCurrentBalance(DynamicObject currentPeriod, DynamicObject org) {
        // Repeats the current-period part of endOperationTransaction for one org and period. It
        // totals the journals, loads that period's balance records, updates and saves them, and
        // returns the updated array. It neither moves the period nor creates next-period records.
        long orgId = org.getLong("id");
        // 取出已结账期间的编号
        long currentPeriodId = currentPeriod.getLong("id");

        // 构造过滤条件，精准获取本期的余额记录
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter periodFilter = new QFilter("period", "=", currentPeriodId);
        // 当前结账的现金余额信息
        List<AccountAmount> cashJournals = getCurrentCashJournals(org, currentPeriod);
        // 当前期的银行日记账余额信息
        List<AccountAmount> bankJournals = getCurrentBankJournals(org, currentPeriod);
        // 构造过滤条件，精准获取本期的余额记录
        QFilter[] filters = new QFilter[] {orgFilter, periodFilter};
        // 当前期的余额信息
        DynamicObject[] currentBalanceRecords = BusinessDataServiceHelper.load("cas_journalbalance",
                "id, type, org, openorg, accountcash, accountbank, currency, period, monthstart, monthdebit, monthcredit, monthbalance,"
                        + " yearstart, yeardebit, yearcredit, yearbalance, isbalanced",
                filters);
        // 将余额陈述信息填入与之对应的本期余额陈述信息中
        updateCurrentBalance(cashJournals, bankJournals, currentBalanceRecords);

        return currentBalanceRecords;
    }



    /**
     * Joins the parts with underscores and cuts off the trailing one, so 1, 100, 200, 1 and 300
     * give 1_100_200_1_300. Every caller passes five parts in the order type, org, period,
     * currency, account, and a null id appears as the text null.
     */
    private String getMapKay(String... part){
        StringBuilder sb = new StringBuilder();
        for (String s: part) {
            sb.append(s);
            sb.append("_");
        }
        String result = sb.substring(0,sb.lastIndexOf("_"));
        return result;
    }

}
