package kd.fi.cas.business.recpayrule.api;

import java.util.List;

import kd.fi.cas.business.recpayrule.bean.MatchResultBean;

/**
 * Matches transaction details, given by id, against receipt and payment rules; only matchAndSave
 * is meant to persist the outcome.
 */
public interface IRecPayRuleApiService {

    /**
     * 流水规则匹配（不更新数据）
     *
     * @param detailIds 流水ID
     * @return 匹配结果
     */
    List<MatchResultBean> match(Object[] detailIds);

    /**
     * 流水规则匹配(更新流水数据)
     *
     * @param detailIds 流水ID
     * @return 匹配结果
     */
    List<MatchResultBean> matchAndSave(Object[] detailIds);


    /**
     * 通知计收流水自动认领，用于调用 交易类型 流水匹配（不更新数据）
     *
     * @param detailIds 流水ID
     * @return 匹配结果
     */
    List<MatchResultBean> matchNoticeClaim(Object[] detailIds);
}
