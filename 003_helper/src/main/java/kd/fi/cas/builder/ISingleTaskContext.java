/*
 * Holds the source entity type for one fetch task; FormulaGetHandle reads it only to name the
 * entity in debug logs.
 */
package kd.fi.cas.builder;

import kd.bos.entity.MainEntityType;

/**
 * 单次取数任务的上下文：取数的源单实体
 */
public interface ISingleTaskContext {

    MainEntityType getSrcEntityType();

    void setSrcEntityType(MainEntityType srcEntityType);
}
