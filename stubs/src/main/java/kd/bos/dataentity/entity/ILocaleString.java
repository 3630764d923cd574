package kd.bos.dataentity.entity;

/**
 * Stand-in for the Cosmic platform's multi-language text.
 */
public interface ILocaleString {

    String getLocaleValue();
}
