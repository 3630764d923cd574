package kd.bos.entity;

/**
 * Stand-in for the Cosmic platform's main entity type: the type of a bill or of base data.
 */
public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }
}
