/*
 * Records checked-state changes of compound buttons. a(view) casts the view to CompoundButton and
 * installs an inner wrapper around the listener that com.bugfender.sdk.a.b.b.a.c(view) returns. On
 * each change the wrapper passes a message with the button id and the new state to the inherited
 * a(String). It then forwards the change to the wrapped listener if that listener is not null.
 */
package com.bugfender.sdk.a.b.c;

import android.view.View;
import android.widget.CompoundButton;

import com.bugfender.sdk.a.a.b;

public class f extends com.bugfender.sdk.a.b.c.a {

    public f(b settings, boolean isTrackStackTraceEnabled,
             boolean isStackTraceFileShortnameEnabled) {
        super(settings, isTrackStackTraceEnabled, isStackTraceFileShortnameEnabled);
    }

    @Override
    public <T extends View> void a(T view) {

        CompoundButton.OnCheckedChangeListener listener =
                new a(com.bugfender.sdk.a.b.b.a.c(view));

        ((CompoundButton) view).setOnCheckedChangeListener(listener);
    }

    class a implements CompoundButton.OnCheckedChangeListener {

        private final CompoundButton.OnCheckedChangeListener b;

        private a(CompoundButton.OnCheckedChangeListener listener) {
            this.b = listener;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            final StringBuilder sb = new StringBuilder();

            sb.append("OnCheckedChanged in CompoundButton (Switch / SwitchCompat)");
            sb.append(" with { id: ").append(buttonView.getId());
            // The state comes from the isChecked argument; for example, id 5 switched on gives
            // "... with { id: 5, checked: true }".
            sb.append(", checked: ").append(isChecked);
            sb.append(" }");

            f.this.a(sb.toString());

            if (b != null) {
                b.onCheckedChanged(buttonView, isChecked);
            }
        }
    }
}
