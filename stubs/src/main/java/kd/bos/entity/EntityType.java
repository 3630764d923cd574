package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the Cosmic platform's entity type.
 */
public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    /**
     * The property of that name; an entry not yet seen (named as entries are: "...entry...", "...entity") is
     * recorded as one, so that its row type can be had before any row is made.
     */
    public kd.bos.dataentity.metadata.IDataEntityProperty findProperty(String propName) {
        kd.bos.dataentity.metadata.IDataEntityProperty p = getProperties().get(propName);
        if (p == null && (isEntry(propName) || propName.contains("entry") || propName.endsWith("entity"))) {
            register(propName, new kd.bos.dataentity.entity.DynamicObjectCollection(getEntryType(propName), null));
            p = getProperties().get(propName);
        }
        return p;
    }
}
