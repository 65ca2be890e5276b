package com.prinevia.zdetection.internal.commandhandler;

import android.content.Context;

import com.prinevia.zips.internal.ZipsInternal;

/**
 * A handler for one internal zips event; EventDispatcher picks it by getEventName().
 */
public interface CommandHandler {
    ZipsInternal.zips_event_names getEventName();

    void handle(Context context, ZipsInternal.zIPSEvent carrier, String connectionToken);
}
