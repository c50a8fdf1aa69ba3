/*
 * Builds the event processor for an accessibility type: type 0 yields a ForceStopEventProcessor
 * holding a ForceStopRuleImpl then an OkBtnRuleImpl, and any other type yields null.
 */
package net.evvolor.power.module.acc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class EventProcessorFactory {

    public static EventProcessor create(Context context, int accessibilityType, AccessibilityServiceImpl.EventCallback listener) {
        switch (accessibilityType) {
            // force-stop accessibility type
            case 0:
                return createProcessor(context, listener);
            default:
                break;
        }
        return null;
    }

    private static EventProcessor createProcessor(Context context, AccessibilityServiceImpl.EventCallback listener) {
        EventProcessor processor = new ForceStopEventProcessor(context, listener);
        List<EventRule> rules = new ArrayList<EventRule>();
        // Rule order matters, because each transaction tries its rules in the order they were
        // added.
        rules.add(new ForceStopRuleImpl(context));
        rules.add(new OkBtnRuleImpl(context));
        processor.addRules(rules);
        return processor;
    }

}
