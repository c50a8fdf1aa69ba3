/*
 * Keeps one mutable holder per class key in a static map. Every getInstance call with the same
 * class returns the same holder and shares its value until clear is called.
 */
package net.evvolor.power.util;

import java.util.HashMap;
import java.util.Map;

/**
 * @ClassName: SingletonHolder
 * @Description: 对象封装单例
 */
public class SingletonHolder<T> {

    private T value;

    private static final Map<Class<?>, SingletonHolder<?>> instances = new HashMap<>();

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> SingletonHolder<T> getInstance(Class<T> clz) {
        SingletonHolder<?> instance = instances.get(clz);
        if (instance == null) {

            instance = new SingletonHolder();
            instances.put(clz, instance);
        }
        return (SingletonHolder<T>) instance;
    }

    public T getValue() {
        return value;
    }

    public void clear() {
        this.value = null;
        // Removing the map entry makes the next getInstance for that class create a fresh, empty
        // holder.
        instances.values().remove(this);
    }

    public void setValue(T value) {
        this.value = value;
    }
}
