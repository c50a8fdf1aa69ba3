/*
 * Mutable record of one running package, merged from its processes and services, holding display
 * data, pids, services, summed memory and selection and protection flags.
 */
package net.evvolor.power.module.acc;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * process item
 */
public class ProcessItem {
    public String packageName;
    public String label;
    public Drawable icon;
    public boolean selected;
    public boolean protectedItem;
    public boolean system;
    public boolean visible;
    public int memory;
    public ArrayList<Integer> pids = new ArrayList<Integer>();
    public ArrayList<ComponentName> services = new ArrayList<ComponentName>();
}
