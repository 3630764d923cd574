package kd.bos.dataentity.entity;

/**
 * Stand-in for the Cosmic platform's multi-language text: one language here.
 */
public class LocaleString implements ILocaleString {

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
