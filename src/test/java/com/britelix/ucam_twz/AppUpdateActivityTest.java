/*
 * Exercises the update screen against the backend, which offers version 1.0.11 with release notes
 * and an apk. Each test prepares the apk path first: a file with the wrong content, an exact copy,
 * or a newer installed version. open waits for the update panel and checks which button label the
 * screen chose for that state. assertInstallIntent then checks the started view intent and that
 * the file on disk matches the server's copy byte for byte.
 */
package com.britelix.ucam_twz;

import static com.britelix.ucam_twz.TestSupport.nextStarted;
import static com.britelix.ucam_twz.TestSupport.str;
import static com.britelix.ucam_twz.TestSupport.waitFor;
import static com.britelix.ucam_twz.TestSupport.waitForToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.britelix.utils.MainUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import stubs.server.BackendServer;

/** The update dialog: download with progress, the md5 check, the install intent, and the version rule. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateActivityTest {
    /**
     * The path the activity checks and downloads to. It is set in setUp and seeded by the tests
     * before the screen opens.
     */
    private File apk;

    @Before
    public void setUp() {
        BackendServer.start();
        // FileProvider keeps its roots in a static cache, which outlives each test's own temp folders
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        apk = new File(MainUtils.getUpdatePath(RuntimeEnvironment.getApplication()), "ucam_twz.apk");
    }

    private AppUpdateActivity open(String buttonText) {
        AppUpdateActivity a = Robolectric.buildActivity(AppUpdateActivity.class).setup().get();
        TextView ok = a.findViewById(R.id.button_ok);
        // The panel appears only after the version query returns, so the version and label are
        // read once it shows.
        waitFor(() -> a.findViewById(R.id.app_update).getVisibility() == View.VISIBLE);
        assertEquals("1.0.11", ((TextView) a.findViewById(R.id.app_version)).getText().toString());
        // The label tells which path the screen chose: update now when the file is bad, install
        // when it matches.
        assertEquals(buttonText, ok.getText().toString());
        return a;
    }

    private void assertInstallIntent(AppUpdateActivity a) throws Exception {
        // Installation goes through ACTION_VIEW with the apk MIME type and a content URI from the
        // app's FileProvider authority, not through a file path.
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.britelix.ucam_twz.fileProvider", install.getData().getAuthority());
        // Comparing with the server's file shows the full, correct file ended up on disk.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/ucam_twz.apk").toPath()), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void downloadsChecksMd5AndInstalls() throws Exception {
        apk.getParentFile().mkdirs();
        // These bytes differ from the server's apk, so their md5 cannot match the advertised one.
        Files.write(apk.toPath(), "not the advertised apk".getBytes());
        // a file that fails the md5 check is not offered for install: it is downloaded again
        AppUpdateActivity a = open(str(R.string.prompt_update_now));
        assertEquals("1. Faster album\n2. Fixes for the forum", ((TextView) a.findViewById(R.id.text_update)).getText().toString());
        a.findViewById(R.id.button_ok).performClick();
        // The button row hides as soon as the download starts.
        assertEquals(View.GONE, a.findViewById(R.id.button_ll).getVisibility());
        // The activity finishes after handing off the install, so this waits for the download to
        // end.
        waitFor(a::isFinishing);
        assertEquals(100, ((ProgressBar) a.findViewById(R.id.progress_download)).getProgress());
        assertInstallIntent(a);
    }

    @Test
    public void aDownloadedApkWithTheRightMd5InstallsAtOnce() throws Exception {
        apk.getParentFile().mkdirs();
        // An exact copy matches the advertised md5, so the screen offers install without
        // downloading.
        Files.copy(new File("stubs/server/files/ucam_twz.apk").toPath(), apk.toPath());
        AppUpdateActivity a = open(str(R.string.prompt_install));
        a.findViewById(R.id.button_ok).performClick();
        assertInstallIntent(a);
    }

    @Test
    public void noNewerVersionSaysSoAndCloses() {
        // Sets the installed versionCode to 11, which the screen treats as already current.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 11;
        AppUpdateActivity a = Robolectric.buildActivity(AppUpdateActivity.class).setup().get();
        waitForToast(str(R.string.app_new));
        // Neither an install nor any other activity is started.
        assertFalse(nextStarted() != null);
        waitFor(a::isFinishing);
    }
}
