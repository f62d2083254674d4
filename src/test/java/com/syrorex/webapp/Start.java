/*
 * Launches the app as a launcher would and returns its main screen, both for this class's printing
 * test and for every LaunchedApp test. launch() asks the package manager for the launch intent.
 * follow() builds the activity that intent names, takes the activity it started next and builds
 * WebActivity from that intent, then idles the main looper so posted work has run. idleUntil()
 * lets tests wait on work off the main thread. main() runs the start test under JUnit and exits
 * with 0 on success and 1 otherwise.
 */
package com.syrorex.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.os.Looper;

import com.syrorex.webapp.activity.WebActivity;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

// Starts the app in its host, Robolectric, as Android would: the manifest's launcher activity, followed to
// the main screen, and prints what that screen shows. Not a test; the tests start the app through launch().
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    public static WebActivity launch() throws ClassNotFoundException {
        // The package manager resolves the manifest's launcher activity; it returns null when
        // there is none, and follow would then throw.
        return follow(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    // Starts the splash screen that the intent names and follows it to the main screen
    @SuppressWarnings("unchecked")
    public static WebActivity follow(Intent splashIntent) throws ClassNotFoundException {
        // The intent carries only the component's class name, so the class is loaded by name; the
        // unchecked cast assumes it is an Activity.
        Class<? extends Activity> splash = (Class<? extends Activity>) Class.forName(splashIntent.getComponent().getClassName());
        Robolectric.buildActivity(splash, splashIntent).setup();
        // This reads only what the first activity started during its setup; if it started nothing
        // by then, next is null.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    // Runs the main looper until done holds, while background work (a download, a request) goes on
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls at most 400 times at 25 ms, about ten seconds, and returns quietly if done never
        // holds, so callers must check their result afterwards. done is tested before each sleep,
        // so a condition already true costs no wait.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void start() throws ClassNotFoundException {
        WebActivity activity = launch();
        ShadowWebView webView = shadowOf(activity.webView);
        System.out.println("Main screen: " + activity.getClass().getSimpleName());
        System.out.println("Page loaded: " + webView.getLastLoadedUrl());
        // getClass() throws NullPointerException if either bridge object is missing, which fails
        // this run.
        System.out.println("Bridge objects: " + WebActivity.JAVASCRIPT_NAME + " -> "
                + webView.getJavascriptInterface(WebActivity.JAVASCRIPT_NAME).getClass().getSimpleName()
                + ", Android -> " + webView.getJavascriptInterface("Android").getClass().getSimpleName());
        View toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + (toolbar.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", back " + (activity.findViewById(R.id.button_back).isEnabled() ? "enabled" : "disabled")
                + ", forward " + (activity.findViewById(R.id.button_forward).isEnabled() ? "enabled" : "disabled"));
    }
}
