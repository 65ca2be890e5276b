/*
 * Shows a one-button dialog that recommends a scan, reusing the threat layout with its title and
 * message replaced.
 */
package com.pellera.antivirus.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pellera.antivirus.R;

public class AppUtil {

    public static void showScanWarning(final Context context) {
        final Dialog dialog = new Dialog(context, R.style.ThreatTheme);
        dialog.setContentView(R.layout.activity_threat);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView message = (TextView) dialog.findViewById(R.id.message);
        Button okAction = (Button) dialog.findViewById(R.id.ok_action);
        title.setText(context.getString(R.string.scan_recommend));
        message.setText(context.getString(R.string.scan_recommend_desc));
        okAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only pressing OK records PREF_FIRST_TIME as true before closing; closing the
                // dialog any other way leaves the flag unchanged.
                SharedPreferenceHelper.setSharedPreferenceBoolean(context, SharedPreferenceHelper.PREF_FIRST_TIME, true);
                dialog.dismiss();
            }
        });
        dialog.show();
    }


}
