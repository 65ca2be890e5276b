/*
 * Records Spinner selections. a(view) casts the view to Spinner and sets, as its item-selected
 * listener, an inner wrapper around the listener that com.bugfender.sdk.a.b.b.a.d(view) returns.
 * Each selection builds a message with the selected row view's id and its position and passes it
 * to the inherited a(String). The selection is then forwarded to the wrapped listener when one
 * exists, while onNothingSelected is only forwarded.
 */
package com.bugfender.sdk.a.b.c;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.bugfender.sdk.a.a.b;

public class e extends com.bugfender.sdk.a.b.c.a {

    public e(b settings, boolean isTrackStackTraceEnabled,
             boolean isStackTraceFileShortnameEnabled) {
        super(settings, isTrackStackTraceEnabled, isStackTraceFileShortnameEnabled);
    }

    @Override
    public <T extends View> void a(T view) {

        AdapterView.OnItemSelectedListener listener =
                new a(com.bugfender.sdk.a.b.b.a.d(view));

        ((Spinner) view).setOnItemSelectedListener(listener);
    }

    class a implements AdapterView.OnItemSelectedListener {

        private final AdapterView.OnItemSelectedListener b;

        private a(AdapterView.OnItemSelectedListener listener) {
            this.b = listener;
        }

        /**
         * Returns the view's id, or -1 when the selected row view is null, so the message can
         * still be built.
         */
        private int a(View v) {

            if (v != null) {
                return v.getId();
            }

            return -1;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            final StringBuilder sb = new StringBuilder();

            sb.append("OnItemSelected in Spinner");
            // The id is that of the selected row view, not of the Spinner; for example, a null row
            // at position 2 gives "OnItemSelected in Spinner with { id: -1, position: 2 }".
            sb.append(" with { id: ").append(a(view));
            sb.append(", position: ").append(position);
            sb.append(" }");

            e.this.a(sb.toString());

            if (b != null) {
                b.onItemSelected(parent, view, position, id);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            if (b != null) {
                b.onNothingSelected(parent);
            }
        }
    }
}
