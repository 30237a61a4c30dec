/*
 * Drives one full launch inside a single Robolectric test. It starts the backend, builds the
 * package's launch activity, clicks through the agreement dialog and login form, then polls until
 * the login starts another activity and builds that one. After about six more seconds it draws the
 * decor view into a bitmap and walks the view tree for visible text, writing both under target.
 * start builds activities, run advances the main looper and real time together, and collect
 * gathers the texts.
 */
package com.britelix.ucam_twz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

import stubs.server.BackendServer;

/**
 * Starts the app the way the host (Robolectric) does; not a test, so the normal test run leaves it out (its
 * name matches no test pattern). Run: mvn -B test -Dtest=AppLauncher
 * With the backend stand-in and the camera stand-in (in-process) it launches the manifest's LAUNCHER activity,
 * accepts the user agreement, logs in as the seeded user tester, lets the main screen load, then writes the
 * decor view drawn to target/app-main.png and the texts shown to target/app-main.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        BackendServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the manifest's launcher activity, and setup() takes
        // it through create, start, resume and visible.
        ActivityController<? extends Activity> first = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Activity login = first.get();
        // the user: accepts the agreement, types a seeded user's name and password, taps Log in
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bt2).performClick();
        ((EditText) login.findViewById(R.id.login_username)).setText("tester");
        ((EditText) login.findViewById(R.id.login_password)).setText("123456");
        login.findViewById(R.id.login_sumbit).performClick();
        Intent next = null;
        // Polls for up to 20 s of wall time because the login reply arrives from another thread.
        // Each round advances 100 ms and then checks whether an activity was started.
        for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; ) {
            run(100);
            next = shadowOf(app).getNextStartedActivity();
        }
        if (next == null) {
            throw new AssertionError("the login did not go on");
        }
        // Robolectric only records started intents, so the next screen is built here from the
        // intent.
        ActivityController<? extends Activity> second = start(next);
        // The first activity is paused and stopped as a real switch would do, and destroyed only
        // if it finished itself.
        first.pause().stop();
        if (login.isFinishing()) {
            first.destroy();
        }
        // 60 rounds of 100 ms give the main screen about six seconds to load its data.
        for (int i = 0; i < 60; i++) {
            run(100);
        }
        View decor = second.get().getWindow().getDecorView();
        // The decor size follows the configured screen: 360x640 dp at xhdpi, which is 720x1280 px.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", "app-main.png"))) {
            // The quality argument has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder(second.get().getClass().getName()).append('\n');
        collect(decor, texts);
        try (PrintWriter out = new PrintWriter(new File("target", "app-main.txt"), "UTF-8")) {
            out.print(texts);
        }
        System.out.println(texts + "screenshot: target/app-main.png");
    }

    private static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        // The intent must name an explicit component. Its class is loaded and checked to be an
        // Activity before it is built.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Lets the main thread run for ms of its clock while the app's worker threads do their calls. */
    private static void run(long ms) throws InterruptedException {
        // Idling the looper runs posted main-thread work, and the sleep gives real threads the
        // same time so their results can be posted back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(ms);
    }

    private static void collect(View view, StringBuilder texts) {
        // Hidden subtrees are skipped whole, since isShown is false under any invisible ancestor.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out, so an unlabelled TextView adds no blank line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
