/*
 * Confirms the alert dialog that appears in the settings app, following the same two-step protocol
 * as the force stop rule. filterResult fills matchedNodes from the dialog, and matches then clicks
 * the first of those nodes that accepts a click. Buttons are first sought by view id and then by
 * confirm text. Unlike the force stop rule, the package is checked before the window class, so a
 * foreign package yields 1 even if it shows a dialog.
 */
package net.evvolor.power.module.acc;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

public class OkBtnRuleImpl implements EventRule {

    private OkBtnFilter filter = new OkBtnFilter();

    private OkBtnPerformer performer = new OkBtnPerformer();

    /**
     * Written by OkBtnFilter and read by OkBtnPerformer; it is cleared at the start of every
     * accept call.
     */
    private List<AccessibilityNodeInfo> matchedNodes = new ArrayList<AccessibilityNodeInfo>();

    private Context appContext;

    public OkBtnRuleImpl(Context context) {
        this.appContext = context.getApplicationContext();
    }

    @Override
    public boolean matches(AccessibilityEvent event) {
        Log.d("ChargeAcc", "OkBtnEventRuleImpl applyPerformer enter");
        return performer.performClick(event, appContext);
    }

    @Override
    public int filterResult(AccessibilityEvent event) {
        Log.d("ChargeAcc", "OkBtnEventRuleImpl applyFilter enter");
        // Returns 0 when a settings event is not an alert dialog, 2 when buttons were found, and 1
        // otherwise.
        return filter.accept(event, appContext);
    }

    @Override
    public String getPackageName() {
        return AccessibilityUtils.getDetailsPackageName(appContext);
    }

    class OkBtnFilter {

        @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
        public int accept(AccessibilityEvent event, Context context) {
            Log.d("ChargeAcc", "OkBtnEventRuleImpl accept enter");
            String packageName = (String) event.getPackageName();
            String className = (String) event.getClassName();
            Log.d("ChargeAcc", "OkBtnEventRuleImpl accept packageName:" + packageName);
            Log.d("ChargeAcc", "OkBtnEventRuleImpl accept className:" + className);
            matchedNodes.clear();

            // A non-settings package rejects with 1 before the class is looked at.
            if (!AccessibilityUtils.isSettingsPackage(appContext, packageName)) {
                Log.d("ChargeAcc", "OkBtnEventRuleImpl accept packageName:" + packageName);
                Log.d("ChargeAcc", "OkBtnEventRuleImpl accept SETTINGS:" + AccessibilityUtils.getDetailsPackageName(appContext));
                return 1;
            }

            if (!AccessibilityUtils.isAlertDialog(className)) {
                Log.d("ChargeAcc", "OkBtnEventRuleImpl is not match accept className:" + className);
                return 0;
            }

            AccessibilityNodeInfo nodeInfo = event.getSource();
            if (nodeInfo == null) {
                Log.d("ChargeAcc", "OkBtnEventRuleImpl accessibility ok btn event source is null");
                return 1;
            }

            List<AccessibilityNodeInfo> matchedNodeInfos;
            int sdk = android.os.Build.VERSION.SDK_INT;
            if (sdk >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // The view id search is only possible from JELLY_BEAN_MR2 on, so older devices go
                // straight to the text search below.
                matchedNodeInfos = AccessibilityUtils.findNodesByViewIds(nodeInfo, AccessibilityUtils.getOkViewIds());
                if (matchedNodeInfos != null && !matchedNodeInfos.isEmpty()) {
                    matchedNodes.addAll(matchedNodeInfos);
                    Log.d("ChargeAcc", "OkBtnEventRuleImpl find ok btn by id , total find " + matchedNodes.size());
                }
            }
            // An id search that found zero or more than one node is discarded. For example, two id
            // matches are cleared and replaced by the text matches, and if the text search finds
            // nothing the filter returns 1.
            if (sdk >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && (matchedNodes.isEmpty() || matchedNodes.size() > 1)) {
                matchedNodes.clear();
                matchedNodeInfos = AccessibilityUtils.findNodesByTexts(nodeInfo, AccessibilityUtils.getConfirmTexts(context));
                if (matchedNodeInfos != null && !matchedNodeInfos.isEmpty()) {
                    matchedNodes.addAll(matchedNodeInfos);
                }
            }
            if (!matchedNodes.isEmpty()) {
                return 2;
            }
            Log.d("ChargeAcc", "OkBtnEventRuleImpl ok btn node list is empty");
            return 1;
        }
    }

    class OkBtnPerformer {

        @TargetApi(android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        public boolean performClick(AccessibilityEvent event, Context context) {
            // Below ICS the click action is not attempted and the result is false.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                return false;
            }
            // Clicks the candidates in order until one accepts; if none does, the rule reports
            // failure.
            for (AccessibilityNodeInfo node : matchedNodes) {
                if (node.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
                    return true;
                }
            }
            Log.d("ChargeAcc", "OkBtnEventRuleImpl perform ok btn failed");
            return false;
        }
    }

}
