package kd.fi.cas.business.recpayrule;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.cas.business.recpayrule.bean.MatchBean;

/**
 * 规则匹配的数据来源：待匹配的单据及所用规则
 */
public interface IMatchDataTransfer {

    /**
     * 待匹配单据的实体标识
     */
    String getNumber();

    /**
     * 待匹配单据查询的字段
     */
    List<String> getSelectPropList();

    /**
     * 按组织和规则分组的待匹配数据
     */
    List<MatchBean> buildMatchBean();

    /**
     * 规则条件取数用的单据字段
     *
     * @param bill 待匹配单据
     * @return 字段标识 -> 属性
     */
    Map<String, DynamicProperty> buildFilterProperties(DynamicObject bill);
}
