package kd.bos.dataentity.metadata.dynamicobject;

/**
 * Stand-in for the Cosmic platform's collection property: a property whose value is rows of an item type.
 */
public class DynamicCollectionProperty extends DynamicProperty {

    /** The type of the rows (the platform exposes this field). */
    public DynamicObjectType _collectionItemPropertyType;

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name);
        this._collectionItemPropertyType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return _collectionItemPropertyType;
    }

    public DynamicObjectType getItemType() {
        return _collectionItemPropertyType;
    }
}
