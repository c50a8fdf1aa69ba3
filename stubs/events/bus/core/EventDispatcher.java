// Stand-in for the events.bus.core event bus: getDefault() and post(), as the hub receivers call
// them, plus register/unregister so that a post reaches someone. A registered subscriber receives,
// on the posting thread, every post whose type its public onEvent(T) methods accept.
package events.bus.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventDispatcher {

    private static final EventDispatcher DEFAULT = new EventDispatcher();

    private final List<Object> subscribers = new CopyOnWriteArrayList<>();

    public static EventDispatcher getDefault() {
        return DEFAULT;
    }

    public void register(Object subscriber) {
        if (!subscribers.contains(subscriber)) subscribers.add(subscriber);
    }

    public void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    public void post(Object event) {
        for (Object subscriber : subscribers) {
            for (Method method : subscriber.getClass().getMethods()) {
                if (!method.getName().equals("onEvent") || method.getParameterCount() != 1
                        || !method.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    method.setAccessible(true);
                    method.invoke(subscriber, event);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException("Subscriber failed on " + event, e.getCause());
                }
            }
        }
    }
}
