/*
 * Runs the parent's search for its child as a blocking loop on the caller's thread. Each pass asks
 * the registration server for the child's IP and then handshakes with it, sleeping one second
 * after a failed pass. A shared session counter lets another thread end the loop.
 */
package Controller;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The parent's search for its child: asks the registration server for the child's IP and
 * handshakes with it, once a second, until it succeeds or is stopped.
 */
public class HandShakeController {
    private static final String TAG = "HandShakeController";
    private static final long RETRY_MS = 1000;
    private static HandShakeController m_pHandShakeController;
    // Each handshake runs while it is the newest; StopHandShake and a newer handshake end it.
    private final AtomicInteger m_iSession = new AtomicInteger();

    public static synchronized HandShakeController GetImpl() {
        if (m_pHandShakeController == null)
            m_pHandShakeController = new HandShakeController();
        return m_pHandShakeController;
    }

    /**
     * Returns the child's IP after a passed handshake, or null once stopped.
     */
    public String StartHandShake() {
        // Claims a new session number. Any later increment, from StopHandShake or from another
        // StartHandShake, ends this loop within one retry; for example, session 3 runs until the
        // counter reaches 4.
        int session = m_iSession.incrementAndGet();
        while (session == m_iSession.get()) {
            String childIp = CommManager.GetImpl().GetChildIpFromServer();
            if (childIp != null && CommManager.GetImpl().HandShake(childIp)) {
                Log.i(TAG, "Handshake passed with " + childIp);
                return childIp;
            }
            try {
                Thread.sleep(RETRY_MS);
            } catch (InterruptedException e) {
                // An interrupt also ends the search, returning null.
                return null;
            }
        }
        return null;
    }

    public void StopHandShake() {
        m_iSession.incrementAndGet();
    }
}
