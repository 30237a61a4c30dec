/*
 * Opens MainTabActivity through openMain, switches to the user tab and tests its fragment against
 * the stub backend. It covers the name and counts, the list of rows and where each row or link
 * leads, log out, the guest variant, and QR-code login. open() keeps the fragment view and its
 * rows container, and clears earlier started activities, so nextStarted() only sees what the
 * test's own clicks start. Native graphics mode gives real pixel data for the arrow check.
 */
package com.britelix.ucam_twz;

import static com.britelix.ucam_twz.TestSupport.backend;
import static com.britelix.ucam_twz.TestSupport.loginAs;
import static com.britelix.ucam_twz.TestSupport.nextStarted;
import static com.britelix.ucam_twz.TestSupport.openMain;
import static com.britelix.ucam_twz.TestSupport.str;
import static com.britelix.ucam_twz.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.britelix.ucam_twz.device.gpcam.GPCamPreference;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import stubs.server.BackendServer;

/** The Me tab: the user and counts, its links and rows, log in / log out, and the QR login. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeTabTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainTabActivity main;
    private View me;
    private ViewGroup rows;

    @Before
    public void setUp() {
        backend();
    }

    private void open(boolean guest) {
        main = openMain(guest);
        main.findViewById(R.id.tab_user).performClick();
        // idle() runs the fragment transaction from the tab click before the fragment is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        me = main.getSupportFragmentManager().findFragmentById(R.id.fragement_user).getView();
        rows = me.findViewById(R.id.user_sv_ll);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private void clickRow(String title) {
        rows.getChildAt(rowTitles().indexOf(title)).performClick();
    }

    private String text(int id) {
        return ((TextView) me.findViewById(id)).getText().toString();
    }

    private Intent clicked(int id) {
        me.findViewById(id).performClick();
        return nextStarted();
    }

    /**
     * A GPCam version is stored before the tab opens. The wait needs both the user name and all
     * seven rows, since both arrive after asynchronous loads.
     */
    private void openLoggedIn() throws Exception {
        loginAs("tester");
        GPCamPreference.get().setGpCamVersion("DVR_V1.0.2");
        open(false);
        waitFor(() -> "Tester".equals(text(R.id.user_name)) && rows.getChildCount() == 7);
    }

    @Test
    public void showsTheUserTheCountsAndTheRows() throws Exception {
        openLoggedIn();
        assertEquals("5", text(R.id.user_postnum));
        assertEquals("1", text(R.id.user_followernum));
        assertEquals("2", text(R.id.user_followingnum));
        assertEquals("4", text(R.id.user_likenum));
        // The cloud count shows in parentheses with a space on each side.
        assertEquals(" (2) ", text(R.id.user_cloundnum));
        assertEquals(View.GONE, me.findViewById(R.id.user_viplogo).getVisibility());
        assertEquals(Arrays.asList("Rear camera kit", "32 GB memory card", "相册", "消息提醒", "教程与帮助",
                "关于", "退出登录"), rowTitles());
        // each row's arrow is a dark shape that shows on the white row
        Bitmap arrow = ((BitmapDrawable) ((ImageView) rows.getChildAt(0).findViewById(R.id.next)).getDrawable()).getBitmap();
        // Counts pixels with alpha above 200 and red below 0x80. There must be more of them than
        // the bitmap is wide; a 24-px-wide arrow, for example, needs at least 25.
        int dark = 0;
        for (int y = 0; y < arrow.getHeight(); y++) {
            for (int x = 0; x < arrow.getWidth(); x++) {
                int c = arrow.getPixel(x, y);
                dark += Color.alpha(c) > 200 && Color.red(c) < 0x80 ? 1 : 0;
            }
        }
        assertTrue(dark > arrow.getWidth());
        clickRow("Rear camera kit");
        // The test runtime has no browser, so the external row shows a toast instead of opening a
        // page.
        assertEquals("未找到默认浏览器", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLinksOpenTheirScreens() throws Exception {
        openLoggedIn();
        // Each entry lists a view id, a class under the app package, and the expected type extra.
        Object[][] links = {
            {R.id.user_postnum_ll, "forum.ForumWorksActivity", 0}, {R.id.user_likenum_ll, "forum.ForumWorksActivity", 1},
            {R.id.user_followernum_ll, "forum.ForumUsersActivity", 0}, {R.id.user_followingnum_ll, "forum.ForumUsersActivity", 1},
        };
        for (Object[] link : links) {
            Intent intent = clicked((Integer) link[0]);
            assertEquals("com.britelix.ucam_twz." + link[1], intent.getComponent().getClassName());
            assertEquals(link[2], intent.getIntExtra("type", -1));
            // Each screen gets user_id 1, the logged-in tester's id.
            assertEquals("1", intent.getStringExtra("user_id"));
        }
        assertTrue(clicked(R.id.user_clound_ll).hasExtra("userinfo"));
        assertTrue(clicked(R.id.user_icon).getComponent().getClassName().endsWith("ForumUserInfoActivity"));
        clickRow("消息提醒");
        assertEquals(2, nextStarted().getIntExtra("type", -1));
        clickRow("教程与帮助");
        assertEquals(2, nextStarted().getIntExtra("viewtype", -1));
        clickRow("关于");
        assertEquals(AppActivity.class.getName(), nextStarted().getComponent().getClassName());
        clickRow("相册");
        assertEquals(TabPhotoActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void logOutClearsTheSessionAndReturnsToLogin() throws Exception {
        openLoggedIn();
        clickRow("退出登录");
        // dialog_bt2 confirms the exit prompt. Confirming clears the token and id to empty
        // strings, starts login in a new task and finishes main.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bt2);
        assertEquals(str(R.string.prompt_exit), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText());
        dialog.performClick();
        assertEquals("", AppPreference.get().getUserToken());
        assertEquals("", AppPreference.get().getUserId());
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void aGuestGetsTheLogInRowAndNoScan() {
        // The agreement is accepted first. A guest then sees four rows, and the scan button only
        // shows a log-in prompt.
        AppPreference.get().setUserAgreement(true);
        open(true);
        assertEquals("游客", text(R.id.user_name));
        assertEquals(Arrays.asList("相册", "教程与帮助", "关于", "登录"), rowTitles());
        me.findViewById(R.id.qrcode_search).performClick();
        assertEquals(str(R.string.forum_please_login), ShadowToast.getTextOfLatestToast());
        clickRow("登录");
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private void scan(String text) throws Exception {
        // Encodes the text as a 240 by 240 QR matrix and writes it as a black-on-white PNG. The
        // capture screen is given that picture through the capture.image system property.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File picture = tmp.newFile();
        ImageIO.write(image, "png", picture);
        System.setProperty("capture.image", picture.getPath());
        me.findViewById(R.id.qrcode_search).performClick();
        // The scan button starts CaptureActivity for a result. The test builds it, checks that it
        // ended with RESULT_OK, and feeds its result intent back to main.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), request.intent.getComponent().getClassName());
        Activity capture = Robolectric.buildActivity(CaptureActivity.class, request.intent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
    }

    @Test
    public void aScannedLoginCodeAuthorisesTheWebLogin() throws Exception {
        openLoggedIn();
        // The code carries an http link, but the authorising request must go out over https.
        scan("http://api.vendor.example/api/ucam/qr-auth.php?sid=42");
        // the app-update notice may come between, so each scan looks for its own toast
        waitFor(() -> ShadowToast.showedToast("扫码登录成功"));
        assertEquals("https", BackendServer.schemeOf("/api/ucam/qr-auth.php"));
        // A different path on the same host, and the same path on another host, both give the QR
        // error toast.
        for (String other : new String[] {"http://api.vendor.example/something-else", "http://localhost/api/ucam/qr-auth.php?sid=42"}) {
            ShadowToast.reset();
            scan(other);
            waitFor(() -> ShadowToast.showedToast(str(R.string.client_qrcodeerror)));
        }
    }
}
