package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Stand-in for the Cosmic platform's entity type: a name, and the names of entries whose rows it knows.
 */
public class DynamicObjectType implements kd.bos.dataentity.metadata.IDataEntityType {

    private String name;
    private final Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicObjectType> declaredRefs = new LinkedHashMap<>();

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

    /** The display name: the entity name here. */
    public kd.bos.dataentity.entity.ILocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(name);
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propName) {
        IDataEntityProperty p = properties.get(propName);
        return p instanceof DynamicProperty ? (DynamicProperty) p : null;
    }

    /** Records a property the first time an object of this type is given it. */
    public void register(String propName) {
        if (!properties.containsKey(propName)) {
            properties.add(new DynamicProperty(propName));
        }
    }

    /**
     * Records a property with the kind its value shows: rows (an entry), a referenced object (base data), text; a
     * plain property recorded before is given its kind when a value of that kind comes.
     */
    public void register(String propName, Object value) {
        IDataEntityProperty known = properties.get(propName);
        if (known != null && known.getClass() != DynamicProperty.class) {
            return;
        }
        DynamicProperty typed = null;
        if (value instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
            typed = new kd.bos.entity.property.EntryProp(propName, getEntryType(propName));
        } else if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            typed = new kd.bos.entity.property.BasedataProp(propName,
                    ((kd.bos.dataentity.entity.DynamicObject) value).getDynamicObjectType());
        } else if (value instanceof String || value instanceof kd.bos.dataentity.entity.ILocaleString) {
            typed = new kd.bos.entity.property.TextProp(propName);
        }
        if (typed == null) {
            register(propName);
            return;
        }
        if (known != null) {
            properties.remove(known);
        }
        properties.add(typed);
    }

    /**
     * Declares a base data field (from the settings file's "entities" section, as the platform's metadata knows it):
     * an id set on the field, or on its "_id" companion, becomes a reference to that entity's object.
     */
    public void declareRef(String propName, DynamicObjectType refType) {
        declaredRefs.put(propName.toLowerCase(), refType);
        IDataEntityProperty known = properties.get(propName);
        if (known != null) {
            properties.remove(known);
        }
        properties.add(new kd.bos.entity.property.BasedataProp(propName, refType));
    }

    /** The referenced entity's type of a declared base data field, or null. */
    public DynamicObjectType getDeclaredRef(String propName) {
        return declaredRefs.isEmpty() || propName == null ? null : declaredRefs.get(propName.toLowerCase());
    }

    public boolean isEntry(String propName) {
        return entryTypes.containsKey(propName.toLowerCase());
    }

    public DynamicObjectType getEntryType(String entryName) {
        return entryTypes.computeIfAbsent(entryName.toLowerCase(), DynamicObjectType::new);
    }

    public Object createInstance() {
        return new kd.bos.dataentity.entity.DynamicObject(this);
    }
}
