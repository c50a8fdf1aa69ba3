/*
 * A scan listener that also receives size changes and a prepare step.
 */
package net.evvolor.power.module.clean.presenter;

public abstract class ScanListenerAdapter implements ScanListener {
    public abstract void onSizeChanged(long size, int type);
    public abstract int prepare();
}
