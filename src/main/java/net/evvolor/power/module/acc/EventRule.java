/*
 * A rule tied to one package that classifies and handles accessibility events.
 */
package net.evvolor.power.module.acc;

import android.view.accessibility.AccessibilityEvent;

public interface EventRule {

    String getPackageName();

    int filterResult(AccessibilityEvent event);

    boolean matches(AccessibilityEvent event);

}
