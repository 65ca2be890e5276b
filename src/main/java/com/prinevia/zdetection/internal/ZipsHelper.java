/*
 * Packs notifications for Zcloud into protocol buffer messages and hands them over: a command
 * telling it to fetch commands from a URL, an event asking it to update its files, and a
 * serialized event carrying this app's push token. Each message is built and stamped per call, and
 * nothing is kept between calls.
 */
package com.prinevia.zdetection.internal;

import android.content.Context;

import com.prinevia.protocol.events.EventProtos;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;

public class ZipsHelper {
    /**
     * Nests the URL and the current time in a push-notification message, wraps that in a command,
     * and dispatches it under the push-notification command name.
     */
    public static void alertZcloudCommands(String commandsUrl) {
        ZLog.i("Alerting zcloud to fetch commands", "url", commandsUrl);

        ZipsInternal.zCommandPushNotification pushNotification =
            ZipsInternal.zCommandPushNotification.newBuilder()
                .setCommandsUrl(commandsUrl)
                .setTimestamp(System.currentTimeMillis())
                .build();
        ZipsInternal.zIPSCommand command =
            ZipsInternal.zIPSCommand.newBuilder()
                .setResponsePushNotification(pushNotification)
                .build();
        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_PUSH_NOTIFICATION,command);
    }

    public static void notifyZcloudUpdateDatabase() {
        // The update-files action carries only the current timestamp.
        ZipsInternal.zIPSEvent event =
            ZipsInternal.zIPSEvent.newBuilder()
                .setActionUpdateFiles(
                    ZipsInternal.zEventUpdateFiles.newBuilder()
                        .setTimestamp(System.currentTimeMillis()))
                .build();
        Zcloud.notifyZipsEvent(ZipsInternal.zips_event_names.EVENT_UPDATE_FILES,event);
    }

    /**
     * Send an event with the push token.
     */
    public static void sendPushTokenToZcloud(Context context, String pushToken) {
        // The token type is fixed to the Android push token kind, and the package name comes from
        // the given context.
        EventProtos.PushToken eventPushToken =
            EventProtos.PushToken.newBuilder()
                .setToken(pushToken)
                .setPackageName(context.getPackageName())
                .setTokenType(EventProtos.PushToken.TokenType.ANDROID_PUSH_TOKEN)
            .build();

        EventProtos.GenericEvent genericEvent = EventProtos.GenericEvent.newBuilder()
            .setPushToken(eventPushToken)
            .build();

        EventProtos.EventHeader header = EventProtos.EventHeader.newBuilder()
            .setEventType(EventProtos.EventType.GENERIC_EVENT)
            .setEventName(EventProtos.EventName.EVENT_PUSH_TOKEN)
            .build();

        // The header names the event and the generic body holds the token; the pair is handed over
        // as serialized bytes rather than as a message object.
        Zcloud.notifyEvent(EventProtos.Event.newBuilder().setHeader(header).setGenericEvent(genericEvent).build().toByteArray());
    }
}
