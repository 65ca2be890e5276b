/*
 * Turns a CloudProtocol command into its protobuf bytes for Zcloud.notifyCommand.
 */
package com.prinevia.zips.zcloud;

import com.prinevia.cloud.proto.CloudProtocol;

/**
 * Serializes commands for Zcloud.notifyCommand.
 */
public class ZCommandHelper {
    public static byte[] toByteArray(CloudProtocol.Command command) {
        return command.toByteArray();
    }
}
