package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the Cosmic platform's text property: its maximum length is the platform's default for text fields
 * (255) unless set.
 */
public class TextProp extends DynamicProperty {

    private int maxLenth = 255;

    public TextProp(String name) {
        super(name);
    }

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }
}
