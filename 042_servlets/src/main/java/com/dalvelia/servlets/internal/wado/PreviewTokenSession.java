/*
 * Wraps one named EventManager session (TOKENS-n) that is replaced after heavy use or after four
 * minutes. getEventManager decides when a renewal is due. renewSession kills the old session
 * through the session controller of the ADMIN manager, then obtains a manager again under the same
 * id.
 */
package com.dalvelia.servlets.internal.wado;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;

/**
 * PreviewTokenSession
 */
public class PreviewTokenSession {

    protected static final int eventKillSession = EventManager.getEventId("killSession");

    protected static final long GraceInMilli = 240 * 1000; // 4 minutes.
    protected static final int MaxAccess = 50; // Use each instance up to 50 times.

    protected String sessionId;
    protected long lastAccessTimeInMilli = -1;
    protected int usedAccess = 0;

    protected EventManager man = null;

    public PreviewTokenSession(int idx) {
        sessionId = "TOKENS-" + idx;
    }

    public EventManager getEventManager() {
        long now = System.currentTimeMillis();

        // lastAccessTimeInMilli is set only on renewal, so age counts from the last renewal, not
        // the last use; the initial -1 forces a renewal on the first call. Renewal sets usedAccess
        // to 0 and the increment makes it 1, so one manager serves 51 calls and the 52nd renews
        // it.
        if (usedAccess > MaxAccess || lastAccessTimeInMilli < now - GraceInMilli) {
            renewSession();
            lastAccessTimeInMilli = now;
            usedAccess = 0;
        }

        usedAccess++;

        return man;
    }

    protected void renewSession() {

        // The kill is skipped on the first renewal, when man is still null, and when the session
        // is no longer active.
        if (man != null && EventManager.isActive(sessionId)) {
            System.out.println("{" + sessionId + "} Renew Session");

            IEvent kill = EventManager.getInstance("ADMIN").createEvent(eventKillSession);
            kill.setPayload(sessionId);
            kill.setDestination(null, "sessioncontroler");
            kill.sendSync();
        }

        man = EventManager.getInstance(sessionId);
    }

}
