package kd.bos.ext.fi.botp.enums;

/**
 * Stand-in for the finance extension's contact-unit types: the entity that each type's unit is.
 */
public enum AsstActTypeEnum {
    CUSTOMER("bd_customer"), SUPPLIER("bd_supplier"), EMPLOYEE("bos_user"), COMPANY("bos_org"), OTHER("other");

    private final String value;

    AsstActTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
