package kd.fi.cas.business.recpayrule;

import java.util.List;

import kd.fi.cas.business.recpayrule.bean.MatchResultBean;

/**
 * 收付款规则匹配服务
 */
public interface IRecPayRuleService {

    /**
     * 按规则匹配单据
     *
     * @return 每张单据的匹配结果
     */
    List<MatchResultBean> match();
}
