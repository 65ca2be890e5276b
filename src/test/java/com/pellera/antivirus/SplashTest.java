package com.pellera.antivirus;

import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import com.pellera.antivirus.utils.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void splashFindsItsViews() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertNotNull(splash.findViewById(R.id.progress));
        assertNotNull((TextView) splash.findViewById(R.id.progress_status));
    }
}
