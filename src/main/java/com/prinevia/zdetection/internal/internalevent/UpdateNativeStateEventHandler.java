/*
 * Maps the cloud's native-engine state event onto the SDK's engine state: not running becomes
 * NOT_DETECTING and running becomes DETECTING. Any other state is logged and otherwise ignored.
 * The change is applied through the Zcloud runner service, which ServiceHelper obtains.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.internal.commandhandler.CommandHandler;
import com.prinevia.zdetection.service.ServiceHelper;
import com.prinevia.zdetection.service.ZcloudRunnable;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.internal.ZipsInternal;

/**
 * The event handler to handle {@code zEventUpdateNativeState} from the <em>Cloud</em>.
 */
public class UpdateNativeStateEventHandler implements CommandHandler {

    /**
     * The update happens inside runOnBind, once ServiceHelper supplies the bound service. The
     * state parameter is final so the anonymous runnable can capture it.
     */
    private void updateEngineState(Context context, final ZEngineState state) {
        ServiceHelper.runOnZcloudService(context, new ZcloudRunnable() {
            @Override
            public void runOnBind(ZcloudRunnerService service) {
                service.updateDetectionState(null , state, null);
            }
        } );
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_UPDATE_NATIVE_STATE;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent carrier, String connectionToken) {
        ZipsInternal.zEventUpdateNativeState event = carrier.getActionUpdateNativeState();
        ZLog.i( "Running command: UpdateNativeState", "state", event.getState() );
        if ( event.getState() == ZipsInternal.NativeState.DETECTION_ENGINE_NOT_RUNNING ) {
            ZLog.i( "UpdateNativeState: NOT_DETECTING" );
            updateEngineState( context, ZEngineState.NOT_DETECTING );
        } else if ( event.getState() == ZipsInternal.NativeState.DETECTION_ENGINE_RUNNING ) {
            ZLog.i( "UpdateNativeState: DETECTING" );
            updateEngineState( context, ZEngineState.DETECTING );
        }
    }

}
