package net.evvolor.power.util;

/**
 * @ClassName: SingletonHolder
 * @Description: 对象封装单例
 */
public class SingletonHolder<T> {

    private T value;

    private static SingletonHolder<?> instance;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> SingletonHolder<T> getInstance(Class<T> clz) {
        if (instance == null) {

            instance = new SingletonHolder();
        }
        return (SingletonHolder<T>) instance;
    }

    public T getValue() {
        return value;
    }

    public void clear() {
        this.value = null;
        instance = null;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
