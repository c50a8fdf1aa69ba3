package net.evvolor.power.common.hub.events;

/**
 * Posted by PowerConnectionReceiver: the power source just connected ("ac", "usb", "wireless") or
 * "unplugged".
 */
public class PowerSourceEvent {

    public final String source;

    public PowerSourceEvent(String source) {
        this.source = source;
    }
}
