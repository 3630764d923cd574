package kd.bos.entity.operate;

/**
 * Stand-in for the Cosmic platform's bill status values: A saved, B submitted, C audited.
 */
public enum EnumBillStatus {
    A, B, C
}
