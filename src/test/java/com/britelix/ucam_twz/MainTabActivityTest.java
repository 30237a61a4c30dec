/*
 * Drives MainTabActivity through TestSupport against the local BackendServer. It covers which tab
 * a logged-in user or a guest lands on, the rights and avatar fetched after login, and the forum
 * tab being refused to guests. It also covers the return to login without a session, the optional
 * and the forced update, and leaving with Back. setUp resets the backend for every test, and tests
 * that need a session call loginAs, which resets it again before the screen opens.
 */
package com.britelix.ucam_twz;

import static com.britelix.ucam_twz.TestSupport.backend;
import static com.britelix.ucam_twz.TestSupport.loginAs;
import static com.britelix.ucam_twz.TestSupport.nextStarted;
import static com.britelix.ucam_twz.TestSupport.openMain;
import static com.britelix.ucam_twz.TestSupport.str;
import static com.britelix.ucam_twz.TestSupport.waitFor;
import static com.britelix.ucam_twz.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentManager;

import com.britelix.utils.MainUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import stubs.server.BackendServer;

/** The main screen: its tabs and their rules, the rights call, the avatar, the update check, Back. */
@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {
    /**
     * Set by open(); tap and assertShown read it, so open must run first in each test.
     */
    private MainTabActivity main;

    @Before
    public void setUp() {
        backend();
    }

    /**
     * Drains the main looper after the click so the fragment transaction and tab selection have
     * finished before assertShown looks.
     */
    private void tap(int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainTabActivity open(boolean guest) {
        main = openMain(guest);
        return main;
    }

    /**
     * Exactly one of the three fragments may be visible. Each must be hidden unless its id equals
     * fragmentId, and the given tab view must be selected; for fragement_user, forum and device
     * are expected hidden and user shown.
     */
    private void assertShown(int fragmentId, int tabId) {
        FragmentManager fm = main.getSupportFragmentManager();
        for (int id : new int[] {R.id.fragement_forum, R.id.fragement_device, R.id.fragement_user}) {
            assertEquals(id != fragmentId, fm.findFragmentById(id).isHidden());
        }
        assertTrue(main.findViewById(tabId).isSelected());
    }

    @Test
    public void loggedInStartsOnForumGetsRightsAndAvatar() throws Exception {
        loginAs("admin");
        // Stores a login time of 0 before opening; the assertions below show the screen still
        // keeps the session and fetches the user's data.
        AppPreference.get().setLoginTime(0);
        // A login screen left open; opening the main screen must finish it, as checked further
        // down.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        open(false);
        assertShown(R.id.fragement_forum, R.id.tab_forum);
        assertTrue(login.isFinishing());
        assertEquals("中国", AppPreference.get().getUserCity());
        // The rights arrive from a background call, so they are polled; the admin user must end up
        // with all three flags set.
        waitFor(() -> AppPreference.get().getCommendpost() && AppPreference.get().getDeletepost()
                && AppPreference.get().getShowCommendExtendBar());
        File avatar = new File(MainUtils.getUpdatePath(main), "user_img.jpg");
        // The avatar is saved in the update folder as user_img.jpg; a non-empty file shows the
        // download finished.
        waitFor(() -> avatar.length() > 0);
        tap(R.id.tab_user);
        assertShown(R.id.fragement_user, R.id.tab_user);
        tap(R.id.tab_device);
        assertShown(R.id.fragement_device, R.id.tab_device);
        tap(R.id.tab_forum);
        assertShown(R.id.fragement_forum, R.id.tab_forum);
    }

    @Test
    public void aGuestStartsOnDeviceAndTheForumNeedsALogin() {
        AppPreference.get().setUserAgreement(true);
        open(true);
        assertShown(R.id.fragement_device, R.id.tab_device);
        tap(R.id.tab_forum);
        // A guest tapping the forum gets only this toast, and the device tab stays shown.
        assertEquals(str(R.string.forum_please_login), ShadowToast.getTextOfLatestToast());
        assertShown(R.id.fragement_device, R.id.tab_device);
        // For a guest a single Back finishes the screen, unlike the logged-in case in
        // backTwiceLeaves.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void withoutASessionItGoesBackToLogin() {
        // No loginAs here, so no session is stored; the screen must start LoginActivity and finish
        // itself.
        open(false);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aNewerOptionalVersionIsOnlyToasted() throws Exception {
        loginAs("tester");
        open(false);
        // Advances the main looper's clock one second before polling, so work posted with a delay
        // of up to a second gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitForToast(str(R.string.app_has_update));
        // An optional update is only announced by the toast; no activity may have been started.
        assertNull(nextStarted());
    }

    @Test
    public void aNewerForcedVersionOpensTheUpdate() throws Exception {
        loginAs("tester");
        // Makes the backend report the update as forced, after which the screen must open
        // AppUpdateActivity.
        BackendServer.setAppUpdateForce(true);
        open(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // peek leaves the intent in place, so nextStarted below still returns it.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(AppUpdateActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void backTwiceLeaves() throws Exception {
        loginAs("tester");
        open(false);
        main.onBackPressed();
        // The first Back only shows the exit prompt and keeps the activity; the second one
        // finishes it.
        assertEquals(str(R.string.prompt_exit_twotimes), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
