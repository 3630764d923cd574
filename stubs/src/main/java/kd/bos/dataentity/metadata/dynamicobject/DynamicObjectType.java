package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Stand-in for the Cosmic platform's entity type: a name, and the names of entries whose rows it knows.
 */
public class DynamicObjectType {

    private String name;
    private final Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String propName) {
        return properties.get(propName);
    }

    /** Records a property the first time an object of this type is given it. */
    public void register(String propName) {
        if (!properties.containsKey(propName)) {
            properties.add(new DynamicProperty(propName));
        }
    }

    public boolean isEntry(String propName) {
        return entryTypes.containsKey(propName);
    }

    public DynamicObjectType getEntryType(String entryName) {
        return entryTypes.computeIfAbsent(entryName, DynamicObjectType::new);
    }

    public Object createInstance() {
        return new kd.bos.dataentity.entity.DynamicObject(this);
    }
}
