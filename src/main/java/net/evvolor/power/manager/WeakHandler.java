package net.evvolor.power.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that hands its messages to a receiver it holds weakly, so a pending message
 * does not keep the receiver alive.
 */
public class WeakHandler extends Handler {

    public interface MessageReceiver {
        void handleMessage(Message msg);
    }

    private final WeakReference<MessageReceiver> receiver;

    public WeakHandler(MessageReceiver receiver) {
        super(Looper.getMainLooper());
        this.receiver = new WeakReference<>(receiver);
    }

    @Override
    public void handleMessage(Message msg) {
        MessageReceiver target = receiver.get();
        if (target != null) {
            target.handleMessage(msg);
        }
    }
}
