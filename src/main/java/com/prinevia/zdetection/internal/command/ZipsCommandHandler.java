package com.prinevia.zdetection.internal.command;

import android.content.Context;

import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * A handler for one zips command from the cloud; CommandDispatcher picks it by forCommand().
 */
public interface ZipsCommandHandler {
    ZipsZcloud.zips_command_names forCommand();

    void handle(Context context, ZipsZcloud.zIPSCommand command, String commandId);
}
