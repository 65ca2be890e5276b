/*
 * Inflates each app layout under AppTheme and checks, for each listed view id, that the view found
 * is an instance of the given class; check takes the ids and classes as alternating pairs after
 * the layout.
 */
package com.pellera.antivirus;

import static org.junit.Assert.assertTrue;

import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /** Each app layout inflates and holds the views the code looks up, of the classes it casts to. */
    @Test
    public void eachLayoutInflatesWithItsViews() {
        // The splash holds a progress bar and three texts; the dashboard below also holds the
        // third-party ArcProgress, which must inflate under the theme.
        check(R.layout.splash, R.id.progress, ProgressBar.class, R.id.progress_status, TextView.class,
                R.id.ask_permission, TextView.class, R.id.activation_retry, TextView.class);
        check(R.layout.dashboard, R.id.scan_progress, ArcProgress.class, R.id.threats_layout, LinearLayout.class,
                R.id.is_device_safe, LinearLayout.class, R.id.quick_scan, LinearLayout.class,
                R.id.strt_btn, TextView.class, R.id.installed_app_count, TextView.class,
                R.id.total_files_count, TextView.class, R.id.total_ram, TextView.class, R.id.total_usage, TextView.class,
                R.id.internal_storage, TextView.class, R.id.external_storage, TextView.class, R.id.threats, TextView.class,
                R.id.scanning_lbl, TextView.class, R.id.loading_text, TextView.class, R.id.rooted_text, TextView.class,
                R.id.error_text, TextView.class, R.id.authentication_text, TextView.class,
                R.id.quickscan_text, TextView.class, R.id.detection_text, TextView.class);
        check(R.layout.activity_login, R.id.arp, TextView.class, R.id.rap, TextView.class, R.id.ssl, TextView.class,
                R.id.malware, TextView.class, R.id.compromised, TextView.class, R.id.main_message, TextView.class);
        check(R.layout.activity_threats, R.id.threats_list, RecyclerView.class);
        check(R.layout.row_threat, R.id.app_name, TextView.class, R.id.attack_time, TextView.class,
                R.id.app_desc, TextView.class, R.id.on_click, TextView.class);
        check(R.layout.activity_threat, R.id.title, TextView.class, R.id.message, TextView.class, R.id.ok_action, Button.class);
    }

    private static void check(int layout, Object... idsAndClasses) {
        // Wrapping the application in AppTheme gives the views the theme's attributes; with a null
        // parent the layout's own root view is returned.
        View root = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
                .inflate(layout, null);
        // The index steps by two: idsAndClasses[i] is an id and idsAndClasses[i + 1] its class, so
        // activity_threats, given one pair, runs one round.
        for (int i = 0; i < idsAndClasses.length; i += 2) {
            View view = root.findViewById((Integer) idsAndClasses[i]);
            // The message is the id's resource name, such as threats_list, and isInstance is false
            // for null, so a missing view also fails and is named.
            assertTrue(RuntimeEnvironment.getApplication().getResources().getResourceEntryName((Integer) idsAndClasses[i]),
                    ((Class<?>) idsAndClasses[i + 1]).isInstance(view));
        }
    }
}
