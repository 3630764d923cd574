/*
 * Wraps a mutable string-keyed map of operation parameters.
 */
package kd.fi.cas.param;

import java.util.HashMap;
import java.util.Map;

/**
 * 操作参数集合
 */
public class ParamMap {

    private Map<String, Object> params = new HashMap<>(16);

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Returns null both for a missing key and for a key stored with a null value.
     */
    public Object get(String key) {
        return params.get(key);
    }

    public void put(String key, Object value) {
        params.put(key, value);
    }
}
