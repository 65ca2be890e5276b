/*
 * Routes cloud commands to handlers, keyed by the command name each handler reports through
 * forCommand; the map is built once, at construction. Names without a handler are logged and
 * ignored. Generic commands are also only logged, by dispatchNativeCommand.
 */
package com.prinevia.zdetection.internal;

import android.content.Context;

import com.prinevia.proto.zcloud.ZCloudProto;
import com.prinevia.zdetection.internal.command.ZipsCommandHandler;
import com.prinevia.zdetection.internal.zipscmd.BlueborneVulnerableCommand;
import com.prinevia.zdetection.internal.zipscmd.TrmUpdateCommand;
import com.prinevia.zdetection.internal.zipscmd.UpdateAppSettingsCommand;
import com.prinevia.zdetection.internal.zipscmd.WipeCommand;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands each cloud command that Zcloud.cloudCommand receives to the handler for its name.
 */
public class CommandDispatcher {
    private final Map<ZipsZcloud.zips_command_names, ZipsCommandHandler> handlers =
            new HashMap<ZipsZcloud.zips_command_names, ZipsCommandHandler>();

    public CommandDispatcher() {
        for (ZipsCommandHandler handler : new ZipsCommandHandler[]{new WipeCommand(),
                new TrmUpdateCommand(), new UpdateAppSettingsCommand(), new BlueborneVulnerableCommand()}) {
            // If two handlers report the same command, the later one in the array replaces the
            // earlier.
            handlers.put(handler.forCommand(), handler);
        }
    }

    public void dispatchCommand(Context context, ZipsZcloud.zips_command_names name,
                                ZipsZcloud.zIPSCommand command, String commandId) {
        // A null name finds no handler, because the map holds no null key, so it is logged like an
        // unknown name.
        ZipsCommandHandler handler = handlers.get(name);
        if (handler == null) {
            ZLog.i("CommandDispatcher: no handler for command", "command", name);
            return;
        }
        // The handler runs on the caller's thread, and the command id is passed along unchanged.
        handler.handle(context, command, commandId);
    }

    /**
     * No handler exists for generic commands: they are logged and dropped.
     */
    public void dispatchNativeCommand(Context context, ZCloudProto.GenericType type,
                                      ZCloudProto.GeneralCommand command) {
        ZLog.i("CommandDispatcher: no handler for generic command", "type", type);
    }
}
