/*
 * Intercepts button clicks. a(view) replaces the view's click listener with an inner wrapper
 * around the listener that com.bugfender.sdk.a.b.b.a.a(view) returns. On each click the wrapper
 * builds a text line with the view's id and button text and hands it to the inherited a(String).
 * It then forwards the click to the wrapped listener when there is one.
 */
package com.bugfender.sdk.a.b.c;

import android.view.View;
import android.widget.Button;

public class b extends com.bugfender.sdk.a.b.c.a {

    public b(com.bugfender.sdk.a.a.b settings, boolean isTrackStackTraceEnabled,
             boolean isStackTraceFileShortnameEnabled) {
        super(settings, isTrackStackTraceEnabled, isStackTraceFileShortnameEnabled);
    }

    @Override
    public <T extends View> void a(T view) {

        View.OnClickListener listener =
                new a(com.bugfender.sdk.a.b.b.a.a(view));

        view.setOnClickListener(listener);
    }

    class a implements View.OnClickListener {

        private final View.OnClickListener b;

        private a(View.OnClickListener listener) {
            this.b = listener;
        }

        @Override
        public void onClick(View v) {

            // The view must be a Button because its text goes into the message; for example, id 42
            // with text OK gives "OnClick in Button with { id: 42, text: OK }".
            Button button = (Button) v;
            final StringBuilder sb = new StringBuilder();

            sb.append("OnClick in Button");
            sb.append(" with { id: ").append(v.getId());
            sb.append(", text: ").append(button.getText());
            sb.append(" }");

            b.this.a(sb.toString());

            // A null wrapped listener means the click is only recorded and goes no further.
            if (b != null) {
                b.onClick(v);
            }
        }
    }
}
