/*
 * Wraps one parsed ZCloudCommand protobuf message and gives read-only access to its command info
 * fields (id, command type, generic type, zIPS command name) and to its general and zIPS command
 * payloads. The constructor is private, so the only way to get a helper is getCommandHelper, which
 * parses raw bytes. A malformed buffer throws InvalidProtocolBufferException there, and no helper
 * is created. The accessors only read the held message, so one helper can be queried any number of
 * times and in any order.
 */
package com.prinevia.zips;

import com.prinevia.cloud.proto.CloudProtocol;
import com.prinevia.proto.zcloud.ZCloudProto;
import com.google.protobuf.InvalidProtocolBufferException;
import com.prinevia.zips.zcloud.ZipsZcloud;

public class CommandHelper
{
    //=======================================================================================
    private ZCloudProto.ZCloudCommand        zCloudCommand;
    //=======================================================================================
    private CommandHelper(ZCloudProto.ZCloudCommand command)
    {
        zCloudCommand = command;
    }
    //=======================================================================================
    static public CommandHelper getCommandHelper(byte[] commandData) throws InvalidProtocolBufferException
    {
        // parseFrom either returns a complete message or throws, so every helper holds a non-null
        // command.
        return new CommandHelper(ZCloudProto.ZCloudCommand.parseFrom(commandData));
    }
    //=======================================================================================
    public String getCommandId() {
        // By protobuf default-value rules, an unset command info gives an empty id here and
        // default values from the other command info getters.
        return zCloudCommand.getCommandInfo().getCommandId();
    }
    //=======================================================================================
    public CloudProtocol.CommandType getCommandType() {
        return zCloudCommand.getCommandInfo().getCommandType();
    }
    //=======================================================================================
    public ZCloudProto.GeneralCommand getGeneralCmd() {
        return zCloudCommand.getGeneralCmd();

    }
    //=======================================================================================
    public ZCloudProto.GenericType getGenericType() {
        return zCloudCommand.getCommandInfo().getGenericType();
    }
    //=======================================================================================
    public ZipsZcloud.zips_command_names getZipsCommand() {
        return zCloudCommand.getCommandInfo().getZipsCommand();
    }
    //=======================================================================================
    public ZipsZcloud.zIPSCommand getZipsCmd() {
        return zCloudCommand.getZipsCmd();
    }
    //=======================================================================================
}
