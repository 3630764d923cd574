package kd.bos.dataentity.metadata.dynamicobject;

/**
 * Stand-in for the Cosmic platform's complex property: a property whose value is an object of another type.
 */
public class DynamicComplexProperty extends DynamicProperty {

    private final DynamicObjectType complexType;

    public DynamicComplexProperty(String name, DynamicObjectType complexType) {
        super(name);
        this.complexType = complexType;
    }

    public DynamicObjectType getComplexType() {
        return complexType;
    }
}
