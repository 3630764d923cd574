package kd.bos.entity;

/**
 * Stand-in for the Cosmic platform's bill entity type.
 */
public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }
}
