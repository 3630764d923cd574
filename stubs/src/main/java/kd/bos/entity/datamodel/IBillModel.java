package kd.bos.entity.datamodel;

/**
 * Stand-in for the Cosmic platform's bill data model: a data model that can take a new bill (from a draw).
 */
public interface IBillModel extends IDataModel {

    void push(Object dataEntity);
}
