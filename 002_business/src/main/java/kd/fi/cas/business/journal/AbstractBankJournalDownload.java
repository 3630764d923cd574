/*
 * Base for bank journal downloads that turns downloaded transaction rows into bank journal objects
 * and saves them. convert2BankJournal decides per row whether a journal may be saved. It finds the
 * accounting period through a per-instance cache and builds the journal with
 * BankJournalDownloadBuilder. saveAndWriteBack then saves a batch inside nested new transactions,
 * marks the source transaction details as downloaded in the TMC database and saves the journal
 * relations. The period cache is the only state kept between calls on one instance.
 */
package kd.fi.cas.business.journal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelLogHelper;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

public abstract class AbstractBankJournalDownload implements IBankJournalDownload {
    private static final Log logger = LogFactory.getLog(AbstractBankJournalDownload.class);

    // period date cache
    private Map<Long, List<DynamicObject>> periodCache = new HashMap<>();

    /**
     * An empty array returns at once and leaves resultIds unchanged. The save, the balance-model
     * log, the TMC flag update and the relation save each run in their own new transaction. A
     * failure in the relation save marks the TMC transaction for rollback and rethrows, so the
     * outer catch also marks the journal save for rollback. Ids are appended only after all these
     * steps succeed.
     */
    protected void saveAndWriteBack(DynamicObject[] bankJournals, List<Object> resultIds) throws Exception {
        if (bankJournals.length <= 0)
            return;
        JournalRelationBuilder journalRelationBuilder = new JournalRelationBuilder();
        try {
            try (final TXHandle tx = TX.requiresNew()) {
                try {
                    final Object[] result = SaveServiceHelper.save(bankJournals);
                    BalanceModelLogHelper.doBalanceModelLog(bankJournals, OperateType.ADD);
                    try (final TXHandle tmcTx = TX.requiresNew()) {
                        List<Object[]> transIds = new LinkedList<>();
                        for (DynamicObject journal : bankJournals) {
                            // Each journal's sourcebillid is used as the fid of the
                            // t_bei_transdetail row that gets fisdownbankjournal=1, and each
                            // journal also gets a relation in the same pass.
                            transIds.add(new Object[]{(Long) journal.getLong("sourcebillid")});
                            journalRelationBuilder.addRelation(journal);
                        }
                        final String sql = "update t_bei_transdetail set fisdownbankjournal=1 where fid = ?";
                        DB.executeBatch(DBRouteConst.TMC, sql, transIds);
                        try (final TXHandle rTx = TX.requiresNew()) {
                            journalRelationBuilder.save();
                        } catch (Exception e) {
                            tmcTx.markRollback();
                            throw e;
                        }
                    }

                    // Save results are read as DynamicObjects, and their ids are appended in the
                    // order save returned them.
                    for (int j = 0; j < result.length; j++) {
                        DynamicObject obj = (DynamicObject) result[j];
                        resultIds.add(obj.getLong("id"));
                    }
                } catch (Exception e1) {
                    tx.markRollback();
                    throw e1;
                }
            }
        } catch (Exception e1) {
            throw e1;
        }
    }

    /**
     * Returns null when the row has no company or no bizdate, or when checkSaveInfo refuses the
     * row. It throws KDBizException when no accounting period covers bizdate; otherwise it returns
     * the built journal.
     */
    protected DynamicObject convert2BankJournal(Row data, MainEntityType entityType, Map<String, DynamicObject> casInitMap, Date beginDate, String batchNoTime) {
        Long orgId = data.getLong("company");
        Date bizDate = data.getDate("bizdate");

        Long account = data.getLong("accountbank");
        Long currency = data.getLong("currency");

        if (orgId != null && bizDate != null) {

            if (!checkSaveInfo(orgId, account, currency, bizDate))
                return null;

            final DynamicObject period = getPeriod(orgId, bizDate);
            if (period == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("日期[%s]没有对应的会计期间，请先维护会计期间", "BankStatementDownloadService_0", "fi-cas-business"),
                        data.get("bizdate")));
            }
            final DynamicObject bankJournal = new BankJournalDownloadBuilder(entityType, data).setOrganizationInfo().setAmount().setDate().setPeriod(period).setAccount().setBillInfo().setBasicInfo(batchNoTime)
                    .build();
            return bankJournal;

        }
        return null;
    }

    /**
     * 是否允许保存流水信息，如果出纳没有启用，或业务日期早于当前期间的开始日期，则不允许保存出纳银行流水信息；
     * 如果当前组织，账户，币别有最后一张的余额调节表，则银行日记账业务日期必须大于等于该单据的业务日期，
     * 否则不允许保存
     */
    private boolean checkSaveInfo(Long orgId, Long account, Long currency, Date bookDate) {
        // The cutoff is the current period's begin date, or the start period's begin date when
        // there is no current period.
        Date currentPeriodBegin = null;
        if (!SystemStatusCtrolHelper.isInitEnable(orgId)){
            logger.info("The cas_cashmgtinit is no data");
            return false;
        }
        DynamicObject systemStatusCtrol = SystemStatusCtrolHelper.getSystemStatusCtrol(orgId);
        DynamicObject currentperiod = systemStatusCtrol.getDynamicObject("currentperiod");
        if (currentperiod != null){
            currentPeriodBegin = currentperiod.getDate("begindate");
        }else {
            currentPeriodBegin = systemStatusCtrol.getDate("startperiod.begindate");
        }
        // 参数cs095未开启时，以最后一张余额调节表的业务日期作为截止日期
        Date balanceDate = null;
        // When cs095 is on, the balance adjustment check is skipped entirely and balanceDate stays
        // null.
        boolean parameterBoolean = SystemParameterHelper.getParameterBoolean(orgId, "cs095");
        if (!parameterBoolean) {
            //获取最后一张余额调节表
            DynamicObject balanceAdust = BalanceAdjustHelper.getLastBalanceAdjust(orgId, account, currency);
            // Only a last adjustment in audit or submit status supplies a cutoff; any other status
            // leaves balanceDate null.
            if (balanceAdust != null && (BillStatusEnum.AUDIT.getValue()
                    .equals(balanceAdust.getString("billstatus")) || BillStatusEnum.SUBMIT.getValue().equals(balanceAdust.getString("billstatus"))))
                balanceDate = balanceAdust.getDate("bizdate");
        }
        // A book date on the period's first day gives compareTo 0 and passes, while one day
        // earlier returns false.
        if (bookDate.compareTo(currentPeriodBegin) < 0) {
            logger.info("Accounting date less than the first data of cashier begin!");
            return false;
        }
        // A balance adjustment dated the same day as the book date passes; one dated a day later
        // rejects the row.
        if (balanceDate != null && balanceDate.compareTo(bookDate) > 0) {
            logger.info("Business data more than account date!");
            return false;
        }
        return true;
    }

    /**
     * Scans the cached periods for the organization using inclusive begin and end dates. On a miss
     * it asks PeriodHelper and appends a non-null result. A null result is not cached, so a date
     * with no period is looked up again each time, although the organization still gets an empty
     * list.
     */
    private DynamicObject getPeriod(Long orgId, Date bizDate) {
        List<DynamicObject> periodList = periodCache.get(orgId);
        if (periodList != null) {
            for (DynamicObject period : periodList) {
                if (period == null) {
                    continue;
                }
                Date beginDate = period.getDate("begindate");
                Date endDate = period.getDate("enddate");
                if (bizDate.compareTo(beginDate) >= 0 && bizDate.compareTo(endDate) <= 0) {
                    return period;
                }
            }
        }
        final DynamicObject period = PeriodHelper.getPeriodByDate(orgId, bizDate);
        if (periodList == null) {
            periodList = new ArrayList<>();
            periodCache.put(orgId, periodList);
        }
        if (period != null) {
            periodList.add(period);
        }
        return period;
    }
}
