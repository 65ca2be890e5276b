package com.prinevia.zips.zcloud;

import com.google.protobuf.InvalidProtocolBufferException;
import com.prinevia.cloud.proto.CloudProtocol;
import com.prinevia.zips.internal.ZipsInternal;

/**
 * Serializes events for Zcloud.notifyEvent and reads the events the native layer hands to
 * Zcloud.runnerEvent.
 */
public class ZEventHelper {
    private final CloudProtocol.Event event;

    private ZEventHelper(CloudProtocol.Event event) {
        this.event = event;
    }

    public static ZEventHelper getEventHelper(byte[] eventData) throws InvalidProtocolBufferException {
        return new ZEventHelper(CloudProtocol.Event.parseFrom(eventData));
    }

    public static byte[] toByteArray(CloudProtocol.Event event) {
        return event.toByteArray();
    }

    /** The internal event name from the header. */
    public ZipsInternal.zips_event_names getZipsInternalEventName() {
        return event.getHeader().getZipsInternalEventName();
    }

    /** The internal event payload. */
    public ZipsInternal.zIPSEvent getZipsInternalEvent() {
        return event.getZipsInternalEvent();
    }
}
