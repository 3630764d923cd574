package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the Cosmic platform's data entity base: an entity that has a type and a primary key.
 */
public abstract class DataEntityBase {

    public abstract DynamicObjectType getDataEntityType();

    public abstract Object getPkValue();
}
