package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Stand-in for the Cosmic platform's reference-data provider: fills the referenced objects of new objects.
 */
@FunctionalInterface
public interface IRefrencedataProvider {

    void fillReferenceData(Object[] dataEntities, IDataEntityType type);
}
