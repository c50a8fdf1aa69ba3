/*
 * Contract for components that take rules and handle accessibility events.
 */
package net.evvolor.power.module.acc;

import android.view.accessibility.AccessibilityEvent;

public interface EventProcessor {

    int addRules(Iterable<EventRule> rules);

    boolean processEvent(AccessibilityEvent event);

}
