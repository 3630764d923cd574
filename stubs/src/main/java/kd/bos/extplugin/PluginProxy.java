package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import com.alibaba.fastjson.JSONArray;

import kd.bos.host.HostSettings;

/**
 * Stand-in for the Cosmic platform's extension-point proxy: the implementations that the settings file's
 * "extensions" section lists for an extension point (point name -> class names); none by default.
 */
public class PluginProxy<T> {

    private final List<T> plugins;

    private PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    @SuppressWarnings("unchecked")
    public static <T> PluginProxy<T> create(Class<T> type, String pointName) {
        List<T> plugins = new ArrayList<>();
        JSONArray classes = HostSettings.section("extensions").getJSONArray(pointName);
        if (classes != null) {
            for (Object cls : classes) {
                try {
                    plugins.add((T) Class.forName(cls.toString()).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create " + cls, e);
                }
            }
        }
        return new PluginProxy<>(plugins);
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }

    public void callAfter(java.util.function.Consumer<T> call) {
        plugins.forEach(call);
    }
}
