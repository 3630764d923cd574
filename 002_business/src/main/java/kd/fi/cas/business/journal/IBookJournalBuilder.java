package kd.fi.cas.business.journal;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 日记账构建器：把业务单据转换为银行/现金日记账
 */
public interface IBookJournalBuilder {

    /**
     * 单张业务单据生成的日记账
     *
     * @param billObject 业务单据
     * @return 日记账列表
     */
    List<DynamicObject> getJournalList(DynamicObject billObject);

    /**
     * 多张业务单据生成的日记账
     *
     * @param billColl 业务单据集合
     * @return 日记账列表
     */
    List<DynamicObject> getJournalList(DynamicObjectCollection billColl);

    /**
     * 多张业务单据生成的日记账，按业务单据id分组，出错的单据记入 errorResult
     *
     * @param billColl    业务单据集合
     * @param errorResult 出错的业务单据id及异常
     * @return 业务单据id -> 日记账列表
     */
    Map<Long, List<DynamicObject>> getJournalList(DynamicObjectCollection billColl, Map<Long, Exception> errorResult);
}
