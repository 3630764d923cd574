package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the Cosmic platform's base data property: a reference to an object of a base data entity.
 */
public class BasedataProp extends DynamicComplexProperty {

    public BasedataProp(String name, DynamicObjectType complexType) {
        super(name, complexType);
    }

    public String getBaseEntityId() {
        return getComplexType().getName();
    }
}
