package org.obvodex.android.util.concurrent;

import android.os.Handler;
import android.os.Message;

/**
 * Countdown implementation which notifies its ticks and its end to a {@link Handler}.
 * 
 */

public final class LicenseChecker
        extends Countdown {
    private Handler handler;
    
    /**
     * Constructor.
     * 
     * @param remainingSeconds configured countdown.
     * @param h Handler to which the events will be notified.
     */
    
    public LicenseChecker(int remainingSeconds, Handler h) {
        super(remainingSeconds);
        this.handler = h;
    }
    
    /**
     * Called on the ticker thread. Receivers tell the end from a tick by the what codes 2049 and
     * 1794.
     */
    @Override
    public final void onFinish() {
        /* End of the countdown */
        handler.sendEmptyMessage(2049);
    }
    
    @Override
    public final void onTick(int remainingSeconds) {
        /* Tick, the remaining seconds being carried by arg1 */
        Message msg = Message.obtain();
        msg.what = 1794;
        msg.arg1 = remainingSeconds;
        handler.sendMessage(msg);
    }
}
