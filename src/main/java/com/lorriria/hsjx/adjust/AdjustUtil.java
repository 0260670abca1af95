/*
 * Reports in-app events to the Adjust SDK: two methods send fixed event tokens, and sdk2Adjust
 * sends whatever token the caller passes.
 */
package com.lorriria.hsjx.adjust;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

public class AdjustUtil {


    public void createRole() {
        AdjustEvent adjustEvent = new AdjustEvent("l9haa2");
        Adjust.trackEvent(adjustEvent);
    }

    public void register() {
        AdjustEvent adjustEvent = new AdjustEvent("6rvms5");
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * The caller supplies the token, so one method covers any event not given its own method.
     */
    public void sdk2Adjust(String eventId) {
        AdjustEvent adjustEvent = new AdjustEvent(eventId);
        Adjust.trackEvent(adjustEvent);
    }

}
