package kd.fi.cas.business.journal;

import java.util.Date;
import java.util.List;

/**
 * 银行交易明细下载为银行日记账
 */
public interface IBankJournalDownload {

    /**
     * 将授权组织、银行账户在日期范围内的银行交易明细下载为银行日记账
     *
     * @param orgIds     组织
     * @param accountIds 银行账户
     * @param beginDate  开始日期
     * @param endDate    结束日期
     * @return 保存成功的银行日记账id
     */
    List<Object> download(List<Long> orgIds, List<Long> accountIds, Date beginDate, Date endDate);
}
