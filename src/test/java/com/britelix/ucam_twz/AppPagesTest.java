/*
 * Robolectric tests of the About screen (AppActivity) and the web page screen
 * (AppWebViewActivity), run against the stub backend started once for the class. They check the
 * name and version text, the position and size of the custom title bar, which URL viewtype 2
 * loads, and that the back button finishes each screen. A third test checks that the page screen
 * closes at once without a viewtype.
 */
package com.britelix.ucam_twz;

import static com.britelix.ucam_twz.TestSupport.str;
import static com.britelix.ucam_twz.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import stubs.server.BackendServer;

/** The About screen and the web pages screen. */
@RunWith(RobolectricTestRunner.class)
public class AppPagesTest {
    @BeforeClass
    public static void server() {
        BackendServer.start();
    }

    @Test
    public void aboutShowsNameAndVersion() {
        AppActivity about = Robolectric.buildActivity(AppActivity.class).setup().get();
        ArrayList<View> name = new ArrayList<>();
        // findViewsWithText collects every view whose text contains the given string, ignoring
        // case. The first match must read exactly UCam.
        about.getWindow().getDecorView().findViewsWithText(name, "UCam", View.FIND_VIEWS_WITH_TEXT);
        assertEquals("UCam", ((TextView) name.get(0)).getText().toString());
        assertEquals("版本 1.0.10", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        assertEquals(str(R.string.app_about), ((TextView) about.findViewById(R.id.app_title)).getText().toString());
        // the custom title spans the screen at its top, at its own height
        View bar = (View) about.findViewById(R.id.app_title).getParent();
        assertEquals(0, bar.getLeft());
        assertEquals(0, bar.getTop());
        assertEquals(about.getWindow().getDecorView().getWidth(), bar.getWidth());
        // Height is 48 dp converted to pixels. At density 1.0 that is 48 px; at density 2.0 it is
        // 96 px.
        assertEquals(Math.round(48 * about.getResources().getDisplayMetrics().density), bar.getHeight());
        about.findViewById(R.id.app_back).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void webPageLoadsAfterTheReachabilityCheck() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppWebViewActivity.class).putExtra("viewtype", 2);
        AppWebViewActivity page = Robolectric.buildActivity(AppWebViewActivity.class, intent).setup().get();
        assertEquals(str(R.string.forum_user_jszc), ((TextView) page.findViewById(R.id.app_title)).getText().toString());
        // The menu button is hidden, not gone, on this page type.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.app_menu).getVisibility());
        WebView web = page.findViewById(R.id.suport_webview);
        // The page loads only after an asynchronous reachability check, so the test waits for any
        // load before checking which URL it was.
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals("https://api.vendor.example/ucam/help/dcamera/wifi_technicalsupport.html", shadowOf(web).getLastLoadedUrl());
        page.findViewById(R.id.app_back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void webPageWithoutTypeCloses() {
        // With no viewtype extra, the screen finishes straight after setup.
        AppWebViewActivity page = Robolectric.buildActivity(AppWebViewActivity.class).setup().get();
        assertTrue(page.isFinishing());
    }
}
