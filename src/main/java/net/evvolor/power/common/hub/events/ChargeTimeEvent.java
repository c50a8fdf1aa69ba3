package net.evvolor.power.common.hub.events;

/**
 * Posted by PowerConnectionReceiver: the estimated time to a full charge, and whether the device
 * is charging.
 */
public class ChargeTimeEvent {

    public final int hours;
    public final int minutes;
    public final boolean charging;

    public ChargeTimeEvent(int hours, int minutes, boolean charging) {
        this.hours = hours;
        this.minutes = minutes;
        this.charging = charging;
    }
}
