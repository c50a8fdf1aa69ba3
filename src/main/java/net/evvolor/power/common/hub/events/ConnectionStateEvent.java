package net.evvolor.power.common.hub.events;

/**
 * Posted by ConnectivityReceiver: a connection ("bluetooth", "wifi", "mobile") and whether it is up.
 */
public class ConnectionStateEvent {

    public final String type;
    public final boolean connected;

    public ConnectionStateEvent(String type, boolean connected) {
        this.type = type;
        this.connected = connected;
    }
}
