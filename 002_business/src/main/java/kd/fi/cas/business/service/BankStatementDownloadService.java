/*
 * Turns bank transaction detail rows not yet flagged as downloaded into bank statement records,
 * saves them in batches, flags the source rows, and hands each saved batch to an audit. The entry
 * points lock each organization, query only the rows of locked organizations ordered by business
 * date, and convert each row. A row is dropped when it lacks an organization or date, precedes the
 * organization's start period, or has no accounting period. Converted statements are split into
 * batches for saveAndDispose, which saves them and flags the details in new transactions.
 * Accounting periods found per organization are cached on the instance, so later rows reuse them.
 */
package kd.fi.cas.business.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelLogHelper;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.helper.BalanceAccHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * 将银行交易明细下载到银行对账单
 */
public class BankStatementDownloadService {
    private static final Log logger = LogFactory.getLog(BankStatementDownloadService.class);
    //银行对账单写入的单批次最大数量
    private static final int MAX_SAVE_COUNT = 3000;
    public BankStatementDownloadService() {
    }

    /**
     * Accounting periods already found, keyed by organization id. Only getPeriod fills and reads
     * this map, and it lasts as long as this instance, so repeated calls on the same instance
     * reuse earlier lookups.
     */
    private Map<Long, List<DynamicObject>> periodCache = new HashMap<>();

    /**
     * 下载指定组织、账号截至当天的银行交易明细
     *
     * @param orgId     组织
     * @param accountId 账号
     * @return 下载结果
     */
    public List<Object> download(long orgId, long accountId) {
        logger.info("###BankStatementDownloadService###start to download.......");
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(orgId);
        List<Long> accountIds = new ArrayList<>();
        accountIds.add(accountId);
        // The upper bound comes from the current time through DateUtils.getDataFormat. The begin
        // date passed on is null, so no lower business-date filter is built.
        Date endDate = DateUtils.getDataFormat(new Date(), false);
        logger.info("###BankStatementDownloadService###start to download.end time :{}", endDate);
        return download(orgIds, accountIds, null, endDate);
    }

    /**
     * 将传入的授权组织、银行账户的银行交易明细下载到银行对账单
     *
     * @return 保存成功的银行对账单id
     */
    public List<Object> download(List<Long> orgIds, List<Long> accountIds, Date beginDate, Date endDate) {
        List<Object> idList = new ArrayList<>();

        // Mutex keys are organization ids as strings, so the lock for each organization is
        // requested and released on its own under the same resource and operation names.
        List<String> orgIdStrList = orgIds.stream().map(String::valueOf).collect(Collectors.toList());
        List<String> requestIds = new ArrayList<>(orgIds.size());
        List<Long> requestFailIds = new ArrayList<>(orgIds.size());
        // The result maps each requested key to whether its lock was obtained. Only obtained keys
        // go into requestIds, which is also the list released in the finally block, so locks this
        // call did not get are not released here.
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(orgIdStrList, "am_acctbank_schedule", "downbankstatement");
        try {
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                if (Boolean.TRUE.equals(entry.getValue())) {
                    requestIds.add(key);
                } else {
                    requestFailIds.add(Long.valueOf(key));
                }
            }
            logger.info("\u52a0\u9501\u6210\u529f\u7684\u7ec4\u7ec7\uff1a{}", requestIds);
            logger.info("\u52a0\u9501\u5931\u8d25\u7684\u7ec4\u7ec7\uff1a{}", requestFailIds);
            // Only organizations whose lock succeeded are queried. Rows of the other organizations
            // keep their download flag at 0, so a later run still picks them up.
            List<Long> lockSucceedOrgIds = requestIds.stream().filter(StringUtils::isNotBlank).map(Long::valueOf).collect(Collectors.toList());
            QFilter[] filters = getTransDetailFilters(lockSucceedOrgIds, accountIds, beginDate, endDate);
            //选择银行交易明细的字段
            String selectProperties = "id,billno,company,accountbank,currency,bizdate,description,debitamount,creditamount,"
                    + "transbalance,oppunit,oppbanknumber,oppbank,biztype,bankcheckflag,detailid,sortno,bizrefno,businessbillnum,biztime,bankdetailno";
            // System status and reconciliation periods are looked up for every requested
            // organization, including those whose lock failed. Later lookups are by organization
            // id, so the extra entries are simply never read.
            Map<String, DynamicObject> casInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(new HashSet<>(orgIds));
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cas_bankstatement");
            List<DynamicObject> bankStates = new ArrayList<>();
            //获取各组织对账方案的对账期间
            DynamicObject[] recDecArray = BalanceAccHelper.balanceAccByOrgIds(new HashSet<>(orgIds));
            Map<Long, DynamicObject> orgRecDecPeriod = new HashMap<>(16);
            // Builds a map from organization id to its reconciliation period. If two schemes come
            // back for one organization, the later one overwrites the earlier.
            for (DynamicObject recDec : recDecArray) {
                DynamicObject org = recDec.getDynamicObject("org");
                DynamicObject period = recDec.getDynamicObject("recperiod");
                Long orgId = org.getLong("id");
                orgRecDecPeriod.put(orgId, period);
            }
            // Rows arrive ordered by business date. Try-with-resources closes the DataSet even
            // when a conversion throws.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bei_transdetail_cas", selectProperties, filters, "bizdate")) {
                for (Row data : dataSet) {
                    DynamicObject bankStatement = conversionToBankStatement(data, entityType, casInitMap, orgRecDecPeriod);
                    if (null != bankStatement) {
                        bankStates.add(bankStatement);
                    }
                }
            }
            // With no convertible rows, nothing is saved and the empty idList is returned.
            if (EmptyUtil.isNoEmpty(bankStates)) {
                idList = batchProcess(bankStates);
            }
        } catch (Exception e) {
            // The failure is logged and rethrown unchanged, so the caller sees the original
            // exception.
            logger.error(e);
            throw e;
        } finally {
            // Runs on success and on failure, releasing only the locks this call obtained.
            MutexServiceHelper.batchRelease(requestIds, "am_acctbank_schedule", "downbankstatement");
        }
        return idList;
    }

    /**
     * 业务日期所在期间早于组织对账期间时，对账单无效
     */
    public Boolean getValid(Map<Long, DynamicObject> orgRecDecPeriod, Long orgId, Date bookDate) {
        // A statement is marked invalid only when its organization has a reconciliation period and
        // PeriodHelper.before puts the business date's period ahead of it. For example, with a
        // reconciliation period of March, a February date gives false, while a March or April date
        // gives true. Without a reconciliation period, or without a period for the date, the
        // result stays true.
        Boolean isValid = true;
        DynamicObject recPeriod = orgRecDecPeriod.get(orgId);
        if (EmptyUtil.isNoEmpty(recPeriod)) {
            DynamicObject periodByDate = getPeriod(orgId, bookDate);
            if (EmptyUtil.isNoEmpty(periodByDate) && PeriodHelper.before(periodByDate, recPeriod)) {
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * 获取银行交易明细的查询条件
     *
     * @return 查询条件
     */
    private QFilter[] getTransDetailFilters(List<Long> orgIds, List<Long> accountIds, Date beginDate, Date endDate) {
        // Only rows whose download flag is still 0 are read. saveAndDispose sets the flag to 1
        // after saving, which keeps flagged rows out of later runs.
        QFilter itemDownloadStateFilter = new QFilter("isDownToBankState", "=", "0");
        QFilter itemAccTypeFilter = new QFilter("company", "in", orgIds);
        // The returned array always has five slots. The account, begin-date and end-date slots
        // hold null when the account list is empty or the date is null.
        QFilter itemAccountFilter = null;
        if (!accountIds.isEmpty()) {
            itemAccountFilter = new QFilter("accountbank", "in", accountIds);
        }
        QFilter beginBizDateFilter = null;
        if (beginDate != null) {
            beginBizDateFilter = new QFilter("bizdate", ">=", beginDate);
        }
        QFilter endBizDateFilter = null;
        if (endDate != null) {
            endBizDateFilter = new QFilter("bizdate", "<=", endDate);
        }
        return new QFilter[]{itemAccTypeFilter, itemDownloadStateFilter, beginBizDateFilter, endBizDateFilter, itemAccountFilter};
    }

    /**
     * 将银行交易明细转换为银行对账单
     *
     * @param data       银行交易明细数据
     * @param entityType 实体对象
     * @return 转换后的银行对账单
     */
    private DynamicObject conversionToBankStatement(Row data, MainEntityType entityType, Map<String, DynamicObject> casInitMap, Map<Long, DynamicObject> orgRecDecPeriod) {
        Date beginDate = data.getDate("bizdate");
        DynamicObject bankState = new DynamicObject(entityType);
        Long orgId = data.getLong("company");
        Date bizDate = data.getDate("bizdate");
        //组织或业务日期为空时跳过
        if (orgId == null || bizDate == null) {
            return null;
        }
        // casInitMap is keyed by the organization id as a string. Organizations without a status
        // record or start period are skipped, and so are rows dated before the start period's
        // begin date.
        DynamicObject casInit = casInitMap.get(String.valueOf(orgId));
        if (EmptyUtil.isEmpty(casInit) || EmptyUtil.isEmpty(casInit.getDynamicObject("startperiod"))) {
            return null;
        }
        Date startperiodBeginDate = casInit.getDynamicObject("startperiod").getDate("begindate");
        if (null != beginDate && beginDate.before(startperiodBeginDate)) {
            return null;
        }
        if (bizDate.before(startperiodBeginDate)) {
            return null;
        }
        //通过业务日期+组织获取会计期间
        DynamicObject period = getPeriod(orgId, bizDate);
        // With no accounting period for the date, the row is only logged and skipped. Its detail
        // stays unflagged, so the next run reads it again.
        if (period == null) {
            logger.info(String.format(ResManager.loadKDString("\u65e5\u671f[%s]\u6ca1\u6709\u5bf9\u5e94\u7684\u4f1a\u8ba1\u671f\u95f4\uff0c\u8bf7\u5148\u7ef4\u62a4\u4f1a\u8ba1\u671f\u95f4", "BankStatementDownloadService_0", "fi-cas-business", new Object[0]), data.get("bizdate")));
            return null;
        }
        DynamicObjectHelper.setValue(bankState, "period", period);
        DynamicObjectHelper.setValue(bankState, "org", orgId);
        // Each statement gets its own bill number from DB.genStringId for the T_cas_BankStatement
        // table.
        DynamicObjectHelper.setValue(bankState, "billno", DB.genStringId("T_cas_BankStatement"));
        DynamicObjectHelper.setValue(bankState, "billstatus", "B");
        DynamicObjectHelper.setValue(bankState, "accountbank", data.get("accountbank"));
        DynamicObjectHelper.setValue(bankState, "currency", data.get("currency"));
        DynamicObjectHelper.setValue(bankState, "bizdate", bizDate);
        String description = data.getString("description");
        // The description is cut to at most 255 characters. A 300-character text keeps characters
        // 0 to 254; shorter text is unchanged.
        if(description!=null){
            description = description.substring(0,Math.min(255,description.length()));
        }
        DynamicObjectHelper.setValue(bankState, "description", description);
        DynamicObjectHelper.setValue(bankState, "settlementtype", null);
        DynamicObjectHelper.setValue(bankState, "settlementnumber", data.get("businessbillnum"));
        DynamicObjectHelper.setValue(bankState, "debitamount", data.get("debitamount"));
        DynamicObjectHelper.setValue(bankState, "creditamount", data.get("creditamount"));
        // Direction is 1 when the debit amount is non-zero and 2 otherwise. For example, debit
        // 500.00 with credit 0 gives 1, and debit 0 with credit 500.00 gives 2. The debit amount
        // has to be non-null here, because doubleValue is called on it.
        int direction = data.getBigDecimal("debitamount").doubleValue() != 0 ? 1 : 2;
        DynamicObjectHelper.setValue(bankState, "direction", direction);
        DynamicObjectHelper.setValue(bankState, "balanceamt", data.get("transbalance"));
        DynamicObjectHelper.setValue(bankState, "sequencenumber", data.get("sortno"));
        DynamicObjectHelper.setValue(bankState, "tradenumber", data.get("bizrefno"));
        DynamicObjectHelper.setValue(bankState, "cashier", null);
        DynamicObjectHelper.setValue(bankState, "vouchernumber", data.get("businessbillnum"));
        DynamicObjectHelper.setValue(bankState, "oppunit", data.get("oppunit"));
        DynamicObjectHelper.setValue(bankState, "oppaccountnumber", data.get("oppbanknumber"));
        DynamicObjectHelper.setValue(bankState, "oppbank", data.get("oppbank"));
        DynamicObjectHelper.setValue(bankState, "biztype", data.get("biztype"));
        DynamicObjectHelper.setValue(bankState, "ischeck", 0);
        DynamicObjectHelper.setValue(bankState, "source", 1);
        // sourcebillid keeps the transaction detail id. saveAndDispose reads it back to flag the
        // source row as downloaded.
        DynamicObjectHelper.setValue(bankState, "sourcebillid", data.get("id"));
        DynamicObjectHelper.setValue(bankState, "createtime", new Date());
        DynamicObjectHelper.setValue(bankState, "bankcheckflag", data.get("bankcheckflag"));
        DynamicObjectHelper.setValue(bankState, "bankvouvherno", data.get("detailid"));
        DynamicObjectHelper.setValue(bankState, "bankdetailno", data.get("bankdetailno"));
        DynamicObjectHelper.setValue(bankState, "transtime", data.get("biztime"));
        DynamicObjectHelper.setValue(bankState, "isvalid", getValid(orgRecDecPeriod, orgId, bizDate));
        return bankState;
    }


    /**
     * 银行对账单批量保存并审核，每批保存完成后，则将银行交易明细的已下载标记为1
     *
     * @param bankStates 银行对账单列表
     */
    private List<Object> batchProcess(final List<DynamicObject> bankStates) {
        // Statements are cut into consecutive batches of at most MAX_SAVE_COUNT, and each batch
        // goes through its own saveAndDispose call. Saved ids are appended in batch order, so a
        // failing batch stops the loop and the batches after it are never saved.
        List<Object> result = new LinkedList<>();
        List<DynamicObject> onceSaveList = new ArrayList<>(MAX_SAVE_COUNT);
        for(int i = 0 ; i< bankStates.size(); i++){
            // A batch is flushed before the current statement is added, so that statement starts
            // the next batch.
            if ((i + 1) % MAX_SAVE_COUNT == 0) {
                List<Object> onceSaveResult = saveAndDispose(onceSaveList.toArray(new DynamicObject[] {}));
                result.addAll(onceSaveResult);
                onceSaveList = new ArrayList<>(MAX_SAVE_COUNT);
            }
            onceSaveList.add(bankStates.get(i));
        }
        // Saves whatever was collected after the last flush.
        if (!onceSaveList.isEmpty()){
            List<Object> onceSaveResult = saveAndDispose(onceSaveList.toArray(new DynamicObject[] {}));
            result.addAll(onceSaveResult);
        }
        return result;
    }

    /**
     * Saves one batch and flags its source details inside a new transaction. Only when that block
     * ends without an exception does it hand an audit of the saved ids to a thread pool, and then
     * it returns those ids.
     */
    private List<Object> saveAndDispose(DynamicObject[] bankStates){
        List<Object> savedPks = new LinkedList<>();
        try (TXHandle tx = TX.requiresNew()) {
            try {
                //批量保存
                Object[] result = SaveServiceHelper.save(bankStates);
                // The balance-model log is written inside the same outer transaction. If the
                // logging fails, the catch below marks the save for rollback.
                BalanceModelLogHelper.doBalanceModelLog(bankStates, OperateType.ADD);
                // The download-flag update runs in a further new transaction on the TMC database
                // route, separate from the statement save.
                try (TXHandle tmcTx = TX.requiresNew()){
                    //保存成功后，将对应的银行交易明细标记为已下载
                    List<Object[]> transIds = new LinkedList<>();
                    for (DynamicObject statement : bankStates) {
                        transIds.add(new Object[]{statement.getLong("sourcebillid")});
                    }
                    // Each parameter row holds one detail id, so the batch runs the update once
                    // per saved statement.
                    String sql = "update t_bei_transdetail set FisDownToBankState=1 where fid = ?";
                    DB.executeBatch(DBRouteConst.TMC, sql, transIds);
                }
                // Ids are read from the objects returned by save, which are cast to DynamicObject.
                for (int j = 0; j < result.length; j++) {
                    DynamicObject obj = (DynamicObject) result[j];
                    savedPks.add(obj.getLong("id"));
                }

            } catch (Exception e) {
                logger.error("saveAndDispose", e);
                // markRollback标记，异常会被抛到client端
                tx.markRollback();
                throw e;
            }
        }
        // This line is reached only if the transaction block did not throw. The audit of the saved
        // ids is submitted to a thread pool together with the current request context.
        ThreadPools.executeOnceIncludeRequestContext(ResManager.loadKDString("\u5bf9\u8d26\u5355\u7535\u5b50\u5f52\u6863", "BankStatementDownloadService_1", "fi-cas-business", new Object[0]),
                () -> OperateServiceHelper.execOperateWithoutThrow("audit", "cas_bankstatement", savedPks.toArray(),
                        OperateOption.create()));
        return savedPks;
    }

    /**
     * Looks through the organization's cached periods for one whose begin and end dates enclose
     * bizDate, with both ends inclusive. On a miss it asks PeriodHelper.getPeriodByDate and
     * appends any non-null result. For example, with January 1 to 31 cached, January 31 is a hit,
     * while February 3 triggers a query and caches February's period. A null result is not cached,
     * so such dates are queried on every call.
     */
    private DynamicObject getPeriod(Long orgId, Date bizDate) {
        List<DynamicObject> periodList = periodCache.get(orgId);
        if (periodList !=null){
            for(DynamicObject period :periodList){
                if(null == period){
                    continue;
                }
                Date beginDate = period.getDate("begindate");
                Date endDate = period.getDate("enddate");
                if(bizDate.compareTo(beginDate)>=0 && bizDate.compareTo(endDate)<=0){
                    return period;
                }
            }
        }
        DynamicObject period = PeriodHelper.getPeriodByDate(orgId, bizDate);
        if(periodList ==null){
            periodList = new ArrayList<>();
            periodCache.put(orgId,periodList);
        }
        if(null != period){
            periodList.add(period);
        }
        return period;
    }

}
