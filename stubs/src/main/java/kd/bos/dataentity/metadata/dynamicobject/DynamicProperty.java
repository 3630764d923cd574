package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the Cosmic platform's property: a name that reads and writes the same name on an object.
 */
public class DynamicProperty implements IDataEntityProperty {

    private final String name;

    /** Whether the field must be filled in (the platform keeps this on field properties). */
    private boolean mustInput;

    public DynamicProperty(String name) {
        this.name = name;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }
}
