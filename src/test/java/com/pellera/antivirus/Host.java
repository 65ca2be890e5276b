package com.pellera.antivirus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.HandlerThread;
import android.os.Looper;

import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Does the host's part that Robolectric leaves out: creates the provider and the services that the app starts or
 * binds, runs the stand-in servers of stubs/ and lets the main looper and the SDK's threads run.
 */
public final class Host {

    private Host() {
    }

    /** Creates the manifest's content provider, as Android does at process start (Robolectric: at first use). */
    public static void startProviders() {
        Robolectric.setupContentProvider(ZDetectionProvider.class);
    }

    /**
     * Creates the service and hands its binder to whoever binds it, as Android would; the binder is handed on before
     * onCreate, so that a bind made while it runs reaches the service.
     */
    public static <T extends Service> T service(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<T> controller = Robolectric.buildService(serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, serviceClass), controller.get().onBind(new Intent(app, serviceClass)));
        return controller.create().get();
    }

    /**
     * Destroys the service and waits for its handler threads to end, then runs on the main looper what they left,
     * such as the bind of the engine's last state event, so that none of it reaches the next test.
     */
    public static void destroy(Service service) throws Exception {
        service.onDestroy();
        for (Field field : service.getClass().getDeclaredFields()) {
            if (field.getType() == HandlerThread.class) {
                field.setAccessible(true);
                ((HandlerThread) field.get(service)).join(10000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs a package whose APK is the given file, as the package manager would list it. */
    public static void installApp(String packageName, String label, String apkPath) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apkPath;
        info.applicationInfo.publicSourceDir = apkPath;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Starts a stand-in server of stubs/ on a free port of 127.0.0.1 and returns its base URL. */
    public static String standIn(String source, String... args) throws Exception {
        java.util.List<String> command = new java.util.ArrayList<>(java.util.Arrays.asList(
                System.getProperty("java.home") + "/bin/java", source, "0"));
        command.addAll(java.util.Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        return "http://127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1);
    }

    /** Lets the main looper and the background threads run for the given time. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
