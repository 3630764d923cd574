/*
 * Mutable implementation of ISingleTaskContext that stores the source entity type in one field.
 * The field stays null until the setter is called, and FormulaGetHandle tolerates that.
 */
package kd.fi.cas.builder;

import kd.bos.entity.MainEntityType;

/**
 * 单次取数任务的上下文
 */
public class SingleTaskContext implements ISingleTaskContext {

    private MainEntityType srcEntityType;

    @Override
    public MainEntityType getSrcEntityType() {
        return srcEntityType;
    }

    @Override
    public void setSrcEntityType(MainEntityType srcEntityType) {
        this.srcEntityType = srcEntityType;
    }
}
