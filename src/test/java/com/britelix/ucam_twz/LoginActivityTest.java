/*
 * Drives LoginActivity under Robolectric against the stub backend, reached through backend()
 * before each test. open() stores the agreement flag and builds the screen. Tests then fill fields
 * and click by view id, and check toasts, started intents and AppPreference. waitFor and
 * waitForToast cover steps that finish on background threads. nextStarted returns the next started
 * intent, or null when none was started. BackendServer records the codes it sent and the scheme of
 * each call, so tests can check both.
 */
package com.britelix.ucam_twz;

import static com.britelix.ucam_twz.TestSupport.backend;
import static com.britelix.ucam_twz.TestSupport.nextStarted;
import static com.britelix.ucam_twz.TestSupport.str;
import static com.britelix.ucam_twz.TestSupport.waitFor;
import static com.britelix.ucam_twz.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stubs.server.BackendServer;

/** The launcher: agreement, log in, register, reset, the other ways in, and the stored login. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private LoginActivity login;

    @Before
    public void setUp() {
        backend();
    }

    private LoginActivity open(boolean agreed) {
        // The flag is stored before setup(), because the tests check for the agreement dialog
        // straight after the screen is built.
        AppPreference.get().setUserAgreement(agreed);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        return login;
    }

    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    private void click(int id) {
        login.findViewById(id).performClick();
    }

    /** Clicks a panel switch and lets its fade run to the end. */
    private void switchPanel(int id, int panel) {
        click(id);
        // Two seconds of main-looper time lets the fade finish before visibility is asserted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, login.findViewById(panel).getVisibility());
    }

    private void assertStartedMain() {
        // Login completes off the main thread, so the test polls until an activity start is
        // recorded before taking it.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent main = nextStarted();
        assertEquals(MainTabActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void theAgreementGatesTheWaysInUntilAccepted() throws Exception {
        open(false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView page = dialog.findViewById(R.id.suport_webview);
        assertEquals("https://api.camera-service.example/ucam/ddyhxy.html?productid=100001", shadowOf(page).getLastLoadedUrl());
        // the online page fails: the offline copy, which names the dialog's buttons as they read
        shadowOf(page).getWebViewClient().onReceivedError(page, null, null);
        assertEquals("file:///android_asset/yhxy.html", shadowOf(page).getLastLoadedUrl());
        String offline = new String(login.getAssets().open("yhxy.html").readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(offline, offline.contains("“" + str(R.string.prompt_accept) + "”")
                && offline.contains("“" + str(R.string.prompt_cancel) + "”"));
        type(R.id.login_username, "tester");
        type(R.id.login_password, "123456");
        // While the agreement is unaccepted, each way in (the register submit included) is refused
        // with the same toast. reset() ties each assertion to the toast from its own click.
        for (int id : new int[] {R.id.login_sumbit, R.id.guest_login, R.id.wx_login, R.id.qq_login, R.id.regedit_sumbit}) {
            ShadowToast.reset();
            click(id);
            assertEquals(str(R.string.prompt_noaccept_yhxyyszc), ShadowToast.getTextOfLatestToast());
        }
        assertNull(nextStarted());
        // The accept button closes the dialog, stores the flag and switches the checkbox image.
        // After that, guest login starts main at once without waiting.
        dialog.findViewById(R.id.dialog_bt2).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(AppPreference.get().getUserAgreement());
        assertEquals(R.drawable.ic_check_yes, shadowOf(((ImageView) login.findViewById(R.id.ddcl_login_xkxy_check)).getDrawable()).getCreatedFromResId());
        click(R.id.guest_login);
        assertEquals(MainTabActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void refusingTheAgreementLeaves() {
        open(false);
        // The refuse button finishes the launcher.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bt1).performClick();
        assertTrue(login.isFinishing());
    }

    @Test
    public void logsInWithNameAndPassword() {
        open(true);
        assertNull(ShadowDialog.getLatestDialog());
        type(R.id.login_username, "tester");
        type(R.id.login_password, "123456");
        click(R.id.login_sumbit);
        // The submit button stays disabled while the login request runs.
        assertFalse(login.findViewById(R.id.login_sumbit).isEnabled());
        assertStartedMain();
        assertEquals("1", AppPreference.get().getUserId());
        assertEquals("tester", AppPreference.get().getUserName());
        // The stub issues a 32-character token. The login call must go over https, and the login
        // time is stored in seconds, within a minute of now.
        assertEquals(32, AppPreference.get().getUserToken().length());
        assertEquals("https", BackendServer.schemeOf("Ucam.login.login"));
        assertTrue(System.currentTimeMillis() / 1000 - AppPreference.get().getLoginTime() < 60);
    }

    @Test
    public void emptyOrBadFieldsAreRefused() {
        open(true);
        // Checks run in order: an empty name first, then an empty password. A wrong password then
        // reaches the server and is refused, and the button is enabled again.
        click(R.id.login_sumbit);
        assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
        type(R.id.login_username, "tester");
        click(R.id.login_sumbit);
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        type(R.id.login_password, "wrong");
        click(R.id.login_sumbit);
        waitForToast("用户名或密码错误");
        assertTrue(login.findViewById(R.id.login_sumbit).isEnabled());
        // A 10-digit number, a 12-digit number, a plain word and an address without a dot in its
        // domain are all refused before any request, so each toast is checked without waiting. The
        // 11-digit number in registersWithACode passes.
        for (String bad : new String[] {"1380000000", "138000000012", "abc", "a@b"}) {
            type(R.id.regedit_username, bad);
            click(R.id.regedit_getyanzhenma);
            assertEquals("手机号/邮箱不合法", ShadowToast.getTextOfLatestToast());
        }
        // For registration, the password is checked before the code.
        type(R.id.regedit_username, "new@mail.example");
        click(R.id.regedit_sumbit);
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        type(R.id.regedit_password, "abc123");
        click(R.id.regedit_sumbit);
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void registersWithACode() {
        open(true);
        switchPanel(R.id.login_regedit, R.id.community_user_regedit);
        type(R.id.regedit_username, "13900000009");
        click(R.id.regedit_getyanzhenma);
        // The code button is disabled while the code is sent. The code itself is read back from
        // the stub with lastCode.
        assertFalse(login.findViewById(R.id.regedit_getyanzhenma).isEnabled());
        waitForToast("验证码已发送");
        type(R.id.regedit_password, "abc123");
        type(R.id.regedit_yanzhenma, BackendServer.lastCode("13900000009"));
        click(R.id.regedit_sumbit);
        assertStartedMain();
        assertEquals("13900000009", AppPreference.get().getUserName());
        assertEquals("https", BackendServer.schemeOf("Ucam.user.reg"));
        // A successful registration starts main and finishes the launcher.
        assertTrue(login.isFinishing());
    }

    @Test
    public void resetsThePasswordThenLogsInWithIt() {
        open(true);
        switchPanel(R.id.login_forget, R.id.community_user_reset);
        type(R.id.reset_username, "13800000001");
        click(R.id.reset_getyanzhenma);
        waitForToast("验证码已发送");
        type(R.id.reset_password, "654321");
        type(R.id.reset_yanzhenma, BackendServer.lastCode("13800000001"));
        click(R.id.reset_sumbit);
        waitForToast("密码已重置，请重新登录");
        // After a reset, the login panel returns and the reset panel is gone. The new password
        // 654321 then logs tester in.
        waitFor(() -> login.findViewById(R.id.community_user_login).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, login.findViewById(R.id.community_user_reset).getVisibility());
        assertEquals("https", BackendServer.schemeOf("Ucam.user.password"));
        type(R.id.login_username, "tester");
        type(R.id.login_password, "654321");
        click(R.id.login_sumbit);
        assertStartedMain();
    }

    @Test
    public void showsAndHidesThePassword() {
        EditText password = open(true).findViewById(R.id.login_password);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        // Each tap toggles the eye button's selected state and switches the field between hidden
        // and plain text.
        click(R.id.login_password_show);
        assertTrue(login.findViewById(R.id.login_password_show).isSelected());
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        click(R.id.login_password_show);
        assertFalse(login.findViewById(R.id.login_password_show).isSelected());
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void guestGoesInWithoutAnAccount() {
        open(true);
        click(R.id.guest_login);
        Intent main = nextStarted();
        assertEquals(MainTabActivity.class.getName(), main.getComponent().getClassName());
        // A guest start carries guestuser=true to main.
        assertTrue(main.getBooleanExtra("guestuser", false));
    }

    @Test
    public void licenceAndPrivacyPages() {
        open(true);
        click(R.id.ddcl_xkxy_login);
        // The licence link opens viewtype 4 and the privacy link opens viewtype 5.
        assertEquals(4, nextStarted().getIntExtra("viewtype", 0));
        click(R.id.ddcl_yszc_regedit);
        Intent privacy = nextStarted();
        assertEquals(AppWebViewActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals(5, privacy.getIntExtra("viewtype", 0));
    }

    @Test
    public void weChatIsNotInstalled() {
        open(true);
        click(R.id.wx_login);
        // WeChat is not installed in the test runtime, so the screen shows its not-installed
        // toast.
        waitForToast("未安装微信！");
    }

    @Test
    public void qqIsNotAvailable() {
        open(true);
        click(R.id.qq_login);
        waitForToast("登录失败");
        // A failed QQ login enables the button again and starts nothing.
        assertTrue(login.findViewById(R.id.qq_login).isEnabled());
        assertNull(nextStarted());
    }

    /**
     * Stores an id, a token and a login time ageSeconds in the past, then opens with the agreement
     * accepted, so only the age decides what happens.
     */
    private void storedLogin(long ageSeconds) {
        AppPreference.get().setUserId("1");
        AppPreference.get().setUserToken("stored-token");
        AppPreference.get().setLoginTime(System.currentTimeMillis() / 1000 - ageSeconds);
        open(true);
    }

    @Test
    public void aStoredLoginUnder30DaysGoesStraightOn() {
        // 29 days is 2,505,600 s, under the limit: main starts and the launcher finishes with no
        // input.
        storedLogin(29L * 86400);
        assertEquals(MainTabActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void aStoredLoginOver30DaysMustLogInAgain() {
        // 30 days plus a minute is 2,592,060 s, over the limit: nothing starts and the screen
        // stays open.
        storedLogin(30L * 86400 + 60);
        assertNull(nextStarted());
        assertFalse(login.isFinishing());
    }
}
