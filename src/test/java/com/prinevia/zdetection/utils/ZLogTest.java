package com.prinevia.zdetection.utils;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** One logcat line per entry: " - " and newlines escaped in the message, arguments as key=value pairs. */
@RunWith(RobolectricTestRunner.class)
public class ZLogTest {

    @Test
    public void entryIsOneLineWithKeyValuePairs() {
        ZLog.w("scan - done\nnext", "apps", 3, "path", null);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ZDetection");
        String line = logs.get(logs.size() - 1).msg;
        assertTrue(line, line.matches("\\S+ - W - scan\\.done\\\\ next - \\(apps=3,path=null\\)"));
    }
}
