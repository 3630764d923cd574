/*
 * Keeps one instance per class in a concurrent map and creates it on first request through the
 * class's no-argument constructor. If construction fails, the error is rethrown as
 * IllegalStateException and nothing is stored.
 */
package kd.fi.cas.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 简单的单例工厂：每个类只创建一个实例
 */
public class SimpleBeanFactory {

    private static final Map<Class<?>, Object> BEANS = new ConcurrentHashMap<>();

    public static Object getBean(Class<?> clazz) {
        return BEANS.computeIfAbsent(clazz, SimpleBeanFactory::newInstance);
    }

    private static Object newInstance(Class<?> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create bean " + clazz.getName(), e);
        }
    }
}
