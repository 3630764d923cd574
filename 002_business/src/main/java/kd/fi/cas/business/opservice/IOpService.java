/*
 * Contract for an operation service driven by an operation plugin: it names the fields to load,
 * receives the bills and parameters through prepare, then validates and processes them either one
 * bill at a time or as a batch.
 */
package kd.fi.cas.business.opservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDException;
import kd.fi.cas.param.ParamMap;

/**
 * 单据操作服务：操作插件加载字段、校验、执行业务处理时调用
 */
public interface IOpService {

    /**
     * 操作需要加载的字段
     */
    List<String> getSelector();

    /**
     * 操作执行前传入本次操作的单据和参数
     */
    void prepare(ExtendedDataEntity[] dataEntities, ParamMap param);

    /**
     * Same as the ExtendedDataEntity overload, but takes bills that are already unwrapped.
     */
    void prepare(DynamicObject[] dataEntities, ParamMap param);

    /**
     * 单张单据校验，不通过时抛出异常
     */
    void validate(DynamicObject info) throws KDException;

    /**
     * 批量校验，返回校验不通过的单据id及错误信息
     */
    Map<Long, String> validate(DynamicObject[] infos);

    /**
     * 单张单据业务处理
     */
    void process(DynamicObject info) throws KDException;

    /**
     * 批量业务处理
     */
    void process(DynamicObject[] infos) throws KDException;
}
