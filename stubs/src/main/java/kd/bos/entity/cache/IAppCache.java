package kd.bos.entity.cache;

/**
 * Stand-in for the Cosmic platform's app cache: named values in one region.
 */
public interface IAppCache {

    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
