package kd.bos.form;

/**
 * Stand-in for the Cosmic platform's page cache: text values of one page.
 */
public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
