/*
 * Java side of the native cloud library. It declares the native entry points and wraps protobuf
 * commands and events into CloudProtocol envelopes, which it passes down as bytes. Serialized
 * commands and events come back through cloudCommand and runnerEvent, are parsed, and are handed
 * to the shared commandInterpreter and eventInterpreter, with errors logged rather than thrown.
 * The static initializer loads the "zcloud" library and calls setApp(0). Java runs it before any
 * static member of the class is used, so every native call made through this class finds the
 * library loaded.
 */
package com.prinevia.zips;

import com.prinevia.cloud.proto.CloudProtocol;
import com.prinevia.zanti.proto.ZantiProtocol;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.CommandDispatcher;
import com.prinevia.zdetection.internal.EventDispatcher;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZCommandHelper;
import com.prinevia.zips.zcloud.ZEventHelper;
import com.prinevia.zips.zcloud.ZipsZcloud;

public class Zcloud {

    /**
     * These native methods have no Java body. They are bound at run time to the loaded library,
     * and calling one whose symbol the library lacks throws UnsatisfiedLinkError.
     */
    public static native void init();

    public static native void init(String resourceDir, String cloudDataDir);

    public static native long decryptionAndEncryption(int v);

    public static native int resetPassword(String s);

    public static native void notifyScreenOn();

    public static native void notifyScreenOff();

    public static native int login(String ip);

    public static native String loginWithActivationId(String token);

    public static native String loginForGood(String token);

    public static native String login(String usr, String pass);

    public static native String loginWithInTune(String user, String jwtToken);

    public static native long getFileHash(String filepath);

    public static native void setVersion(String v1, String v2, String v3, String v4);

    public static native void setUniqueDeviceId(String deviceID);

    public static native void setVerboseLevel(int verbose);

    public static native void setTrackingIds(String zipsDeviceId, String zIapId);

    public static native void setSecureCommunicationChannel(String cert, String pem);

    public static native void setCommunicationChannel(String ip);

    public static native void setLocalPath(String path);

    public static native void setTenantId(String tenantId);

    public static native void setApp(int n);

    public static native void setSyncRate(int rate);

    public static native void sendSync();

    public static native void setConnectionState(int state);

    public static native void terminate();

    public static native void logout();

    // test APIs
    public static native long testRunActiveNetwork();

    public static native long testSHAFile(String path);

    public static native long testSHAHash(String buffer);

    public static native long getSHA256Hash(String string);

    public static native long testScanFile(String path);

    public static native long testLoadingClassifier(int verbose);

    public static native long testInitilizeDetection();

    public static native long testCaptivePortal();

    public static native long testShutdown();

    public static native long testAPKParser(String apk);

    public static native long testAPKParserTR(String apk);

    public static native long testEncryption(int level);

    public static native long testSSLMITM();
    public static native long testCertPinEnforcedShouldSucceed(int level);
    public static native long testCertPinEnforcedShouldSucceed2(int level);

    public static native long testCertPinEncorcedShoudFail(int level);
    public static native long testCertPinEnforcedShouldFailException(int level);

    public static native long testCertPinNotEnforced(int level);

    // calling this forces the static initializer to load the library
    public static void no_op_load() {
        // Zips calls this from its own static block, so its natives are resolved only after this
        // library has been loaded.
        ZLog.d("Loading libzcloud", "class", Zcloud.class.getName());
    }

    /* Native method that sends a serialized Protobuf command object
     * to the cloud native layer.
     * Note:  Use notifyCommandObj instead
     */
    public static native void notifyCommand(byte[] command);

    /**
     * Serializes through ZCommandHelper.toByteArray and hands the bytes to notifyCommand.
     * sendCommand does exactly the same.
     */
    public static void notifyCommandObj(CloudProtocol.Command command) {
        notifyCommand(ZCommandHelper.toByteArray(command));
    }

    /* Native method that sends a serialized Protobuf event object
     * to the cloud native layer.
     * Note:  Use notifyEventObj instead
     */
    public static native void notifyEvent(byte[] event);

    /**
     * Same pattern for events via ZEventHelper.toByteArray. sendEvent is equivalent.
     */
    public static void notifyEventObj(CloudProtocol.Event event) {
        notifyEvent(ZEventHelper.toByteArray(event));
    }

    public static void sendCommand(CloudProtocol.Command command) {
        notifyCommand(ZCommandHelper.toByteArray(command));
    }

    public static void sendEvent(CloudProtocol.Event event) {
        notifyEvent(ZEventHelper.toByteArray(event));
    }

    /**
     * Each notify wrapper pairs a header type with the matching payload field of the envelope:
     * here ZIPS_INTERNAL_EVENT with setZipsInternalEvent. If the pair is changed, both sides must
     * be changed together.
     */
    public static void notifyZipsEvent(ZipsInternal.zips_event_names new_name, ZipsInternal.zIPSEvent new_event) {
        CloudProtocol.EventHeader header = CloudProtocol.EventHeader
                .newBuilder()
                .setType(CloudProtocol.EventType.ZIPS_INTERNAL_EVENT)
                .setZipsInternalEventName(new_name)
                .build();

        CloudProtocol.Event send_event = CloudProtocol.Event
                .newBuilder()
                .setHeader(header)
                .setZipsInternalEvent(new_event)
                .build();

        notifyEventObj(send_event);
    }

    /**
     * Pairs ZIPS_EVENT with setZipsEvent. The overload is chosen by the ZipsZcloud or ZipsInternal
     * argument types.
     */
    public static void notifyZipsEvent(ZipsZcloud.zips_event_names new_name, ZipsZcloud.zIPSEvent new_event) {
        CloudProtocol.EventHeader header = CloudProtocol.EventHeader
                .newBuilder()
                .setType(CloudProtocol.EventType.ZIPS_EVENT)
                .setZipsEventName(new_name)
                .build();

        CloudProtocol.Event send_event = CloudProtocol.Event
                .newBuilder()
                .setHeader(header)
                .setZipsEvent(new_event)
                .build();
        notifyEventObj(send_event);
    }


    /**
     * Pairs ZIPS_INTERNAL_COMMAND with setZipsInternalCommand in a CommandHeader, then sends the
     * result through notifyCommandObj.
     */
    public static void notifyZipsCommand(ZipsInternal.zips_command_names new_name, ZipsInternal.zIPSCommand new_command) {
        CloudProtocol.CommandHeader header = CloudProtocol.CommandHeader
                .newBuilder()
                .setType(CloudProtocol.CommandType.ZIPS_INTERNAL_COMMAND)
                .setTypeName("")
                .setZipsInternalCommandName(new_name)
                .build();

        CloudProtocol.Command notify_command = CloudProtocol.Command
                .newBuilder()
                .setHeader(header)
                .setZipsInternalCommand(new_command)
                .build();
        notifyCommandObj(notify_command);
    }

    /**
     * Pairs ZANTI_COMMAND with setZantiCommand, built the same way as notifyZipsCommand.
     */
    public static void notifyZantiCommand(ZantiProtocol.ZantiCommandName new_name, ZantiProtocol.ZantiCommand new_command) {
        CloudProtocol.CommandHeader header = CloudProtocol.CommandHeader
                .newBuilder()
                .setType(CloudProtocol.CommandType.ZANTI_COMMAND)
                .setTypeName("")
                .setZantiCommandName(new_name)
                .build();

        CloudProtocol.Command notify_command = CloudProtocol.Command
                .newBuilder()
                .setHeader(header)
                .setZantiCommand(new_command)
                .build();

        notifyCommandObj(notify_command);
    }

    /**
     * Pairs ZANTI_EVENT with setZantiEvent.
     */
    public static void notifyZantiEvent(ZantiProtocol.ZantiEventName new_name, ZantiProtocol.ZantiEvent new_event) {
        CloudProtocol.EventHeader header = CloudProtocol.EventHeader
                .newBuilder()
                .setType(CloudProtocol.EventType.ZANTI_EVENT)
                .setZantiEventName(new_name)
                .build();

        CloudProtocol.Event send_event = CloudProtocol.Event
                .newBuilder()
                .setHeader(header)
                .setZantiEvent(new_event)
                .build();

        notifyEventObj(send_event);
    }

    /**
     * Only the parsed event's internal event name and payload are passed on, to eventInterpreter,
     * along with the app context from ZDetectionInternal. Any exception from parsing or dispatch
     * is logged and swallowed.
     */
    public static void runnerEvent(byte[] buffer) {
        ZLog.i("[*] Received an event", "bytes", buffer.length);

        try {
            ZEventHelper event = ZEventHelper.getEventHelper(buffer);
            ZLog.i("[*] " + event.getZipsInternalEventName());
            eventInterpreter.dispatchEvent(ZDetectionInternal.getAppContext(), event.getZipsInternalEventName(), event.getZipsInternalEvent());
        } catch (Exception e) {
            ZLog.errorException("[*] Data received is not a valid protobuf command", e);
        }

    }

    /**
     * These field initializers come before the static block, so both dispatchers exist before the
     * library is loaded. They are public and not final, so runnerEvent and cloudCommand use
     * whatever instance is assigned when they run.
     */
    public  static  CommandDispatcher commandInterpreter = new CommandDispatcher();
    public  static  EventDispatcher eventInterpreter = new EventDispatcher();

    /**
     * Parses the payload with CommandHelper and branches on its type. ZIPS_COMMAND goes to
     * dispatchCommand together with the command id, and GENERIC_COMMAND goes to
     * dispatchNativeCommand. Any other type matches no case and is ignored. Exceptions are logged,
     * not rethrown.
     */
    public static void cloudCommand(byte[] commandPayload) {
        ZLog.i("[*] Received a command from the cloud", "bytes", commandPayload.length);

        try {
            CommandHelper command = CommandHelper.getCommandHelper(commandPayload);

            CloudProtocol.CommandType commandType = command.getCommandType();
            switch (commandType) {
                case ZIPS_COMMAND:
                    ZLog.i("Received Zips Command", "type", command.getZipsCommand());
                    commandInterpreter.dispatchCommand(ZDetectionInternal.getAppContext(), command.getZipsCommand(),command.getZipsCmd(), command.getCommandId());
                    break;
                case GENERIC_COMMAND:
                    ZLog.i("Received Generic Command", "type", command.getGenericType());
                    commandInterpreter.dispatchNativeCommand(ZDetectionInternal.getAppContext(), command.getGenericType(),command.getGeneralCmd());
                    break;
            }

        } catch (Exception e) {
            ZLog.errorException("[*] Data received is not a valid protobuf command", e);
        }
    }

    public static native String loginWithIam(String domain, String accessToken, String projectId, String iamToken);

    static {

        // setApp(0) is the first native call and must follow loadLibrary, because native methods
        // cannot be bound before the library is loaded.
        ZLog.i("Zcloud", "loading zcloud");
	System.loadLibrary("zcloud");

        Zcloud.setApp(0);
    }
}
