/*
 * Drives the remote-control screen under Robolectric against the stub backend: each test logs in
 * as tester, builds the activity and waits for the seeded device id before pressing any button.
 * sendAndWait clicks a command button and reads the two log rows that command is expected to add,
 * the send confirmation and the execution result, joined by "|". The second test swaps in an
 * expired token so the command is refused, and checks that a toast gives the reason while the log
 * stays empty.
 */
package com.britelix.ucam_twz.device.gpcam;

import static com.britelix.ucam_twz.TestSupport.loginAs;
import static com.britelix.ucam_twz.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.britelix.ucam_twz.AppPreference;
import com.britelix.ucam_twz.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class GpCamRemoteActivityTest {
    private GpCamRemoteActivity a;
    private ListView log;

    @Before
    public void login() throws Exception {
        loginAs("tester");
        a = Robolectric.buildActivity(GpCamRemoteActivity.class).setup().get();
        log = (ListView) a.findViewById(R.id.rmeote_listview);
        // This wait keeps every test from clicking before the device has loaded; the buttons are
        // pressed only after this text matches.
        waitFor(() -> "DVR-0001-TESTER".equals(text(R.id.rmeote_uuid)));
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String sendAndWait(int button) throws Exception {
        // The count taken first locates the new rows at before and before + 1: an empty log gives
        // rows 0 and 1, and the second command in a test reads rows 2 and 3.
        int before = log.getAdapter().getCount();
        a.findViewById(button).performClick();
        // Exactly two new rows are awaited, so a command that logs one row or three never
        // satisfies this wait.
        waitFor(() -> log.getAdapter().getCount() == before + 2);
        TextView sent = (TextView) log.getAdapter().getView(before, null, log).findViewById(R.id.msg);
        TextView done = (TextView) log.getAdapter().getView(before + 1, null, log).findViewById(R.id.msg);
        return sent.getText() + "|" + done.getText();
    }

    @Test
    public void commandsGoThroughTheBackendAndTheirResultsAreLogged() throws Exception {
        // Commands are sent only once the preview holds a decoded bitmap.
        waitFor(() -> ((ImageView) a.findViewById(R.id.remote_image)).getDrawable() instanceof BitmapDrawable);
        assertEquals("发送拍照成功！|拍照执行成功", sendAndWait(R.id.remote_takepicture));
        assertEquals("发送切换摄像头成功！|切换摄像头执行成功", sendAndWait(R.id.remote_switchcam));
        // The stub server also records the scheme each call came over, so this checks the send
        // went over https.
        assertEquals("https", BackendServer.schemeOf("Ucam.command.send_by_user"));
    }

    @Test
    public void aRefusedCommandIsToldWithItsReason() throws Exception {
        // The token changes after setup, so the device has already loaded with a valid one and
        // only the restart call is refused.
        AppPreference.get().setUserToken("expired");
        a.findViewById(R.id.remote_restart).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("发送重启失败 用户验证失败!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, log.getAdapter().getCount());
    }
}
