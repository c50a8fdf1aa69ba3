/*
 * Drives an accessibility-based force stop on the system app-details screen. The rule supports
 * EventRule's two-step protocol: filterResult inspects the event and fills matchedNodes, then
 * matches clicks one of those nodes, so filterResult must run first for the same event. The filter
 * looks for the force stop button by text first and falls back to view ids. It reports 0 for a
 * window of the wrong class, 1 for other rejections, and 2 when candidates are waiting to be
 * clicked.
 */
package net.evvolor.power.module.acc;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

public class ForceStopRuleImpl implements EventRule {

    private ForceStopFilter filter = new ForceStopFilter();

    private ForceStopPerformer performer = new ForceStopPerformer();

    /**
     * Shared between the filter and the performer, so performClick only ever sees nodes found by
     * the most recent accept call.
     */
    private List<AccessibilityNodeInfo> matchedNodes = new ArrayList<AccessibilityNodeInfo>();

    private Context appContext;

    public ForceStopRuleImpl(Context context) {
        // Keeping only the application context stops the rule from holding a shorter-lived context
        // such as an activity.
        this.appContext = context.getApplicationContext();
    }

    @Override
    public boolean matches(AccessibilityEvent event) {
        Log.d("ChargeAcc", "ForceStopEventRuleImpl applyPerformer enter");

        return performer.performClick(event, appContext);
    }

    @Override
    public int filterResult(AccessibilityEvent event) {
        Log.d("ChargeAcc", "ForceStopEventRuleImpl applyFilter enter");
        return filter.accept(event, appContext);
    }

    @Override
    public String getPackageName() {
        return AccessibilityUtils.getDetailsPackageName(appContext);
    }

    class ForceStopFilter {

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        public int accept(AccessibilityEvent event, Context context) {
            String packageName = (String) event.getPackageName();
            String className = (String) event.getClassName();
            Log.d("ChargeAcc", "ForceStopEventRuleImpl accept packageName:" + packageName);
            Log.d("ChargeAcc", "ForceStopEventRuleImpl accept className:" + className);
            // Clearing first means an event rejected below never leaves nodes from an earlier
            // event for performClick to click.
            matchedNodes.clear();

            ComponentName cn = AccessibilityUtils.getDetailsComponentName(appContext);
            // The class check comes before the package check, so a wrong window yields 0 even when
            // the package also differs.
            if (!AccessibilityUtils.isDetailsActivity(cn.getClassName(), className)) {
                Log.d("ChargeAcc", "ForceStopEventRuleImpl accept className:" + className);
                Log.d("ChargeAcc", "ForceStopEventRuleImpl accept windowName:" + cn.getClassName());
                return 0;
            }

            if (!AccessibilityUtils.isSamePackageName(cn.getPackageName(), packageName)) {
                Log.d("ChargeAcc", "ForceStopEventRuleImpl accept packageName:" + packageName);
                Log.d("ChargeAcc", "ForceStopEventRuleImpl accept SETTINGS:" + cn.getPackageName());
                return 1;
            }

            AccessibilityNodeInfo nodeInfo = event.getSource();
            if (nodeInfo == null) {
                Log.d("ChargeAcc", "ForceStopEventRuleImpl accessibility force stop event source is null");
                return 1;
            }

            // The list was emptied just above, so on ICS and later this search runs on every call
            // that reaches it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && (matchedNodes.isEmpty() || matchedNodes.size() > 1)) {
                matchedNodes.clear();
                List<AccessibilityNodeInfo> matchedNodeInfos = AccessibilityUtils.findNodesByTexts(nodeInfo, AccessibilityUtils.getForceStopTexts(context));
                if (matchedNodeInfos == null || matchedNodeInfos.isEmpty()) {
                    // View ids are used only when the text search found nothing, or returned null.
                    matchedNodeInfos = AccessibilityUtils.findNodesByViewIds(nodeInfo, AccessibilityUtils.getForceStopViewIds(context));
                }
                if (matchedNodeInfos != null && !matchedNodeInfos.isEmpty()) {
                    matchedNodes.addAll(matchedNodeInfos);
                }
            }

            // A single disabled match rejects with 1 so no click is tried; when two or more nodes
            // matched, their enabled state is not checked.
            if (matchedNodes.size() == 1 && !matchedNodes.get(0).isEnabled()) {
                Log.d("ChargeAcc", "ForceStopEventRuleImpl node not enabled and return reject");
                return 1;
            }
            if (!matchedNodes.isEmpty()) {
                return 2;
            }

            Log.d("ChargeAcc", "ForceStopEventRuleImpl target node list is null");
            Log.d("ChargeAcc", "ForceStopEventRuleImpl not matched the condition to find force stop btn");
            return 1;
        }
    }

    class ForceStopPerformer {

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        public boolean performClick(AccessibilityEvent event, Context context) {
            Log.d("ChargeAcc", "ForceStopEventRuleImpl perform enter");
            for (AccessibilityNodeInfo node : matchedNodes) {
                if (node.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
                    return true;
                }
            }
            Log.d("ChargeAcc", "ForceStopEventRuleImpl perform force stop btn failed");
            return false;
        }
    }
}
