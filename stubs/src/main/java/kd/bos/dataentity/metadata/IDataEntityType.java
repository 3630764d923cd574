package kd.bos.dataentity.metadata;

/**
 * Stand-in for the Cosmic platform's entity type interface: a named type.
 */
public interface IDataEntityType {

    String getName();
}
