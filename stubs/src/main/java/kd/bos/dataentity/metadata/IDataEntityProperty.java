package kd.bos.dataentity.metadata;

/**
 * Stand-in for the Cosmic platform's property metadata.
 */
public interface IDataEntityProperty {

    String getName();

    /** The column alias; the stand-in's properties are stored under their names. */
    default String getAlias() {
        return getName();
    }

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
