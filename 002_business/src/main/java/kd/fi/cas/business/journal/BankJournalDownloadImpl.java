/*
 * Queries transaction details that have not yet been downloaded, limited to the given orgs,
 * optional accounts and business-date range and ordered by bizdate. Each row is converted into a
 * bank journal, and all journals are then saved together, with saved ids collected into the
 * returned list. One timestamp batch number and one per-org system status map are shared by every
 * row in a run. Rows for which the conversion returns null are dropped.
 */
package kd.fi.cas.business.journal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;

/**
 * 将银行交易明细下载为银行日记账：未下载过的交易明细逐条转换为银行日记账，保存后标记交易明细已下载
 */
public class BankJournalDownloadImpl extends AbstractBankJournalDownload {

    private static final Log logger = LogFactory.getLog(BankJournalDownloadImpl.class);

    /**
     * Every column the download builder reads from the row; a new builder field needs its column
     * added here.
     */
    private static final String SELECT_PROPERTIES = "id,billno,company,accountbank,currency,bizdate,biztime,description,"
            + "debitamount,creditamount,oppunit,oppbanknumber,oppbank,bankcheckflag,businessbillnum";

    @Override
    public List<Object> download(List<Long> orgIds, List<Long> accountIds, Date beginDate, Date endDate) {
        List<Object> resultIds = new ArrayList<>();
        // No orgs means no query and an empty result.
        if (orgIds == null || orgIds.isEmpty()) {
            return resultIds;
        }
        Map<String, DynamicObject> casInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(new HashSet<>(orgIds));
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cas_bankjournal");
        // A second-precision timestamp that serves as the batch number for every journal in this
        // run.
        String batchNoTime = DateUtils.formatString(new Date(), "yyyyMMddHHmmss");
        List<DynamicObject> bankJournals = new ArrayList<>();
        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), BankJournalDownloadBuilder.SOURCE_BILL_TYPE,
                SELECT_PROPERTIES, getTransDetailFilters(orgIds, accountIds, beginDate, endDate), "bizdate");
        try {
            for (Row data : dataSet) {
                DynamicObject bankJournal = convert2BankJournal(data, entityType, casInitMap, beginDate, batchNoTime);
                if (bankJournal != null) {
                    bankJournals.add(bankJournal);
                }
            }
        } finally {
            // The data set is closed even when a conversion throws.
            dataSet.close();
        }
        logger.info("download bank journals from trans details, count:" + bankJournals.size());
        try {
            saveAndWriteBack(bankJournals.toArray(new DynamicObject[0]), resultIds);
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            logger.error("download bank journals error:", e);
            throw new KDBizException(String.format(ResManager.loadKDString("银行交易明细下载银行日记账失败：%s",
                    "BankJournalDownloadImpl_0", "fi-cas-business"), e.getMessage()));
        }
        return resultIds;
    }

    /**
     * 未下载过银行日记账的交易明细：组织、账户、业务日期范围内
     */
    private QFilter[] getTransDetailFilters(List<Long> orgIds, List<Long> accountIds, Date beginDate, Date endDate) {
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("company", "in", orgIds));
        // Only details whose isdownbankjournal is "0" are picked up.
        filters.add(new QFilter("isdownbankjournal", "=", "0"));
        // The account filter is added only for a non-empty list, so null or empty means all
        // accounts of the orgs.
        if (accountIds != null && !accountIds.isEmpty()) {
            filters.add(new QFilter("accountbank", "in", accountIds));
        }
        if (beginDate != null) {
            // Each date bound is optional, and the begin date is truncated before the comparison.
            filters.add(new QFilter("bizdate", ">=", DateUtils.truncateDate(beginDate)));
        }
        if (endDate != null) {
            filters.add(new QFilter("bizdate", "<=", DateUtils.getDataFormat(endDate, false)));
        }
        return filters.toArray(new QFilter[0]);
    }
}
