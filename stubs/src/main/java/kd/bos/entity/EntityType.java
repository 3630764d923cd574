package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the Cosmic platform's entity type.
 */
public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }
}
