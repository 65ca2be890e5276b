/*
 * Routes internal engine events to handlers, keyed by the event name each reports through
 * getEventName. The map is built once, in the constructor, from six handlers. Unknown names are
 * logged and dropped.
 */
package com.prinevia.zdetection.internal;

import android.content.Context;

import com.prinevia.zdetection.internal.commandhandler.CommandHandler;
import com.prinevia.zdetection.internal.internalevent.GetUserEmailEventHandler;
import com.prinevia.zdetection.internal.internalevent.GetVersionDataEventHandler;
import com.prinevia.zdetection.internal.internalevent.ListAccessPointsEventHandler;
import com.prinevia.zdetection.internal.internalevent.ListInstalledAppsEventHandler;
import com.prinevia.zdetection.internal.internalevent.ReportAttackEventHandler;
import com.prinevia.zdetection.internal.internalevent.UpdateNativeStateEventHandler;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.internal.ZipsInternal;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands each internal event that Zcloud.runnerEvent receives to the handler for its name.
 */
public class EventDispatcher {
    private final Map<ZipsInternal.zips_event_names, CommandHandler> handlers =
            new HashMap<ZipsInternal.zips_event_names, CommandHandler>();

    public EventDispatcher() {
        for (CommandHandler handler : new CommandHandler[]{new ListAccessPointsEventHandler(),
                new ListInstalledAppsEventHandler(), new GetVersionDataEventHandler(),
                new GetUserEmailEventHandler(), new UpdateNativeStateEventHandler(),
                new ReportAttackEventHandler()}) {
            // A handler that repeats another's event name replaces it, since the later put wins.
            handlers.put(handler.getEventName(), handler);
        }
    }

    public void dispatchEvent(Context context, ZipsInternal.zips_event_names name, ZipsInternal.zIPSEvent event) {
        // Lookups run on the caller's thread without locking; the map is written only in the
        // constructor, so concurrent dispatches only read it.
        CommandHandler handler = handlers.get(name);
        if (handler == null) {
            ZLog.i("EventDispatcher: no handler for event", "event", name);
            return;
        }
        // No connection token exists on this path, so handlers always receive null for it and must
        // cope with that.
        handler.handle(context, event, null);
    }
}
