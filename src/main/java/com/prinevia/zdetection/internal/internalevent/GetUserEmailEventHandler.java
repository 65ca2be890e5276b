package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.zdetection.internal.commandhandler.CommandHandler;
import com.prinevia.zips.internal.ZipsInternal;

/**
 * The event handler to handle {@code EVENT_GET_USER_EMAIL} from the <em>Cloud</em>.
 */
public class GetUserEmailEventHandler implements CommandHandler {

  @Override
  public ZipsInternal.zips_event_names getEventName() {
    return ZipsInternal.zips_event_names.EVENT_GET_USER_EMAIL;
  }

  /**
   * The event is recognised so it has a handler, but nothing is done and no command is sent back
   * to the cloud.
   */
  @Override
  public void handle(Context context, ZipsInternal.zIPSEvent carrier, String connectionToken) {
    // Nothing is done for this event.
  }
}
