package net.evvolor.power.model;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * An installed app as lists show it. The icon is not serialized: it is loaded again where shown.
 */
public class AppInfo implements Serializable {

    public String name;
    public String packageName;
    public transient Drawable icon;
}
