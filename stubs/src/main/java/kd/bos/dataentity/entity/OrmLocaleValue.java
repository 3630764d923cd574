package kd.bos.dataentity.entity;

/**
 * Stand-in for the Cosmic platform's stored multi-language text: one language here.
 */
public class OrmLocaleValue extends LocaleString {

    public OrmLocaleValue(String value) {
        super(value);
    }
}
