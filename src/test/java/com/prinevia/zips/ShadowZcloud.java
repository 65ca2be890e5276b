package com.prinevia.zips;

import com.prinevia.cloud.proto.CloudProtocol;
import com.prinevia.zdetection.internal.CommandDispatcher;
import com.prinevia.zdetection.internal.EventDispatcher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes the engine's place for tests that read what the SDK sends it: keeps each command and event
 * handed to notifyCommand / notifyEvent. The library is not loaded; the other natives do nothing.
 */
@Implements(Zcloud.class)
public class ShadowZcloud {
    public static final List<CloudProtocol.Command> commands = new CopyOnWriteArrayList<>();
    public static final List<CloudProtocol.Event> events = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void __staticInitializer__() {
        Zcloud.commandInterpreter = new CommandDispatcher();
        Zcloud.eventInterpreter = new EventDispatcher();
    }

    @Implementation
    protected static void notifyCommand(byte[] command) throws Exception {
        commands.add(CloudProtocol.Command.parseFrom(command));
    }

    @Implementation
    protected static void notifyEvent(byte[] event) throws Exception {
        events.add(CloudProtocol.Event.parseFrom(event));
    }

    /** Zips' natives live in the same library: without it they do nothing. */
    @Implements(Zips.class)
    public static class ShadowZips {
    }
}
