package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;

import com.prinevia.zdetection.internal.command.ZipsCommandHandler;
import com.prinevia.zips.zcloud.ZipsZcloud;

public class WipeCommand implements ZipsCommandHandler {

    /**
     * Allows the receiver to know which command is able to handle.
     *
     * @return The command.
     */
    @Override
    public ZipsZcloud.zips_command_names forCommand() {
        return ZipsZcloud.zips_command_names.COMMAND_WIPE;
    }

    /**
     * Handles the zcloud command received from zcloud.
     *
     * @param context The context.
     * @param command The zips command.
     */
    @Override
    public void handle(Context context, ZipsZcloud.zIPSCommand command, String commandId) {

        //no action is taken for this command
    }
}
