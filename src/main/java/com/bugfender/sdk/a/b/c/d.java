/*
 * Records SeekBar progress changes. a(view) casts the view to SeekBar and installs an inner
 * wrapper around the listener that com.bugfender.sdk.a.b.b.a.b(view) returns. Only
 * onProgressChanged produces a message, which goes to the inherited a(String) before the call is
 * forwarded. The start-tracking and stop-tracking callbacks are only forwarded. Each callback
 * skips forwarding when the wrapped listener is null.
 */
package com.bugfender.sdk.a.b.c;

import android.view.View;
import android.widget.SeekBar;

import com.bugfender.sdk.a.a.b;

public class d extends com.bugfender.sdk.a.b.c.a {

    public d(b settings, boolean isTrackStackTraceEnabled,
             boolean isStackTraceFileShortnameEnabled) {
        super(settings, isTrackStackTraceEnabled, isStackTraceFileShortnameEnabled);
    }

    @Override
    public <T extends View> void a(T view) {

        SeekBar.OnSeekBarChangeListener listener =
                new a(com.bugfender.sdk.a.b.b.a.b(view));

        ((SeekBar) view).setOnSeekBarChangeListener(listener);
    }

   class a implements SeekBar.OnSeekBarChangeListener {

        private final SeekBar.OnSeekBarChangeListener b;

       public a(SeekBar.OnSeekBarChangeListener listener) {
           this.b = listener;
       }

       @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            final StringBuilder sb = new StringBuilder();

            sb.append("OnProgressChanged in SeekBar");
            sb.append(" with { id: ").append(seekBar.getId());
            // The progress is read from the SeekBar itself rather than from the progress argument;
            // for example, id 7 at progress 30 gives "OnProgressChanged in SeekBar with { id: 7,
            // progress: 30 }".
            sb.append(", progress: ").append(seekBar.getProgress());
            sb.append(" }");

            d.this.a(sb.toString());

            if (b != null) {
                b.onProgressChanged(seekBar, progress, fromUser);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // There is no message here, so a null wrapped listener makes this callback do nothing.
            if (b != null) {
                b.onStartTrackingTouch(seekBar);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (b != null) {
                b.onStopTrackingTouch(seekBar);
            }
        }
    }
}
