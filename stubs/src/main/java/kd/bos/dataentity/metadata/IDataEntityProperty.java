package kd.bos.dataentity.metadata;

/**
 * Stand-in for the Cosmic platform's property metadata.
 */
public interface IDataEntityProperty {

    String getName();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
