/*
 * Exercises the camera settings screens against the simulated camera: the main list, a sub-page
 * opened by class id, the WiFi name and password dialog, a refused switch and a lost connection.
 * Each change is checked by polling the card's .gpcam properties file under the setting's numeric
 * key, so a test passes only once the value has reached the camera. Before each test, connect
 * links the camera and sets the static bReLoadSettings flag, so the screen loads its settings
 * afresh rather than reusing an earlier test's.
 */
package com.britelix.ucam_twz.device.gpcam;

import static com.britelix.ucam_twz.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.britelix.ucam_twz.R;
import com.britelix.ucam_twz.device.CamTestEnv;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;


@RunWith(RobolectricTestRunner.class)
public class GPCamSettingsActivityTest {
    @Rule
    public final CamTestEnv camera = new CamTestEnv();

    @Before
    public void connect() throws Exception {
        camera.connect();
        // Static, so it would otherwise keep the last test's value.
        GPCamSettingsActivity.bReLoadSettings = true;
    }

    /** A value the camera keeps on its card, or null. */
    private String setting(String key) {
        Properties p = new Properties();
        // Any failure, including a missing file, yields null, and waitSetting then simply keeps
        // polling.
        try (FileInputStream in = new FileInputStream(new File(camera.card, ".gpcam"))) {
            p.load(in);
        } catch (Exception e) {
            return null;
        }
        return p.getProperty(key);
    }

    private void waitSetting(String key, String value) throws Exception {
        // Calls equals on the expected value, so a null setting never matches.
        waitFor(() -> value.equals(setting(key)));
    }

    private static <T extends PreferenceActivity> T waitList(T a, int count) throws Exception {
        // Rows appear only after the settings arrive; the main screen settles at 11.
        waitFor(() -> a.getPreferenceScreen().getPreferenceCount() == count);
        return a;
    }

    private static View row(PreferenceActivity a, int i) {
        // Builds the row's view straight from its Preference, so the switch or slider inside can
        // be used.
        return a.getPreferenceScreen().getPreference(i).getView(null, a.getListView());
    }

    private static void click(PreferenceActivity a, int i) {
        // Calls the screen's item-click handler as a tap on row i would, passing no view.
        a.getPreferenceScreen().onItemClick(a.getListView(), null, i, i);
    }

    /** Picks a row of the open choice dialog and confirms it. */
    private static void choose(int pos) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((ListView) d.findViewById(R.id.dialog_list)).performItemClick(null, pos, pos);
        d.findViewById(R.id.dialog_bt2).performClick();
    }

    @Test
    public void menuSwitchChoiceAndSlider() throws Exception {
        GPCamSettingsActivity a = waitList(Robolectric.buildActivity(GPCamSettingsActivity.class).setup().get(), 11);
        PreferenceScreen s = a.getPreferenceScreen();
        assertEquals(a.getString(R.string.gpcam_soundsettings), s.getPreference(0).getTitle());
        assertEquals("中文", s.getPreference(2).getSummary());
        assertEquals("DVR_V1.0_100", s.getPreference(8).getSummary());
        assertEquals("固件升级", s.getPreference(10).getTitle());
        // the rows' texts are light on the screen's blue
        for (int id : new int[] {android.R.id.title, android.R.id.summary}) {
            int c = ((TextView) row(a, 2).findViewById(id)).getCurrentTextColor();
            // Needs alpha above 200 and every colour channel above 200, i.e. near white; the
            // message shows the colour in hex.
            assertTrue(Integer.toHexString(c), Color.alpha(c) > 200 && Math.min(Color.red(c), Math.min(Color.green(c), Color.blue(c))) > 200);
        }

        ((Switch) row(a, 3).findViewById(android.R.id.toggle)).performClick();
        waitSetting("1281", "1");
        click(a, 2);
        // The third choice, index 2, must store 2 under key 1025.
        choose(2);
        waitSetting("1025", "2");
        SeekBar bar = (SeekBar) row(a, 4).findViewById(android.R.id.progress);
        // The slider runs from 0 to 5. setProgress does not call onStopTrackingTouch, so the test
        // calls the listener itself to send the value.
        assertEquals(5, bar.getMax());
        bar.setProgress(4);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        waitSetting("1282", "4");
    }

    @Test
    public void subPageChangesAnItem() throws Exception {
        GPCamSettingsActivity a = waitList(Robolectric.buildActivity(GPCamSettingsActivity.class).setup().get(), 11);
        click(a, 0);
        Intent i = shadowOf(a).getNextStartedActivity();
        // Row 0 opens the sub-page with classid 1; the 0 default would show the extra was missing.
        assertEquals(1, i.getIntExtra("classid", 0));
        GPCamSettingSecondaryActivity s2 = waitList(
                Robolectric.buildActivity(GPCamSettingSecondaryActivity.class, i).setup().get(), 3);
        assertEquals("按键音", s2.getPreferenceScreen().getPreference(2).getTitle());
        ((Switch) row(s2, 0).findViewById(android.R.id.toggle)).performClick();
        waitSetting("257", "0");
        click(s2, 2);
        choose(2);
        waitSetting("259", "2");
        assertEquals("高", s2.getPreferenceScreen().getPreference(2).getSummary());
        // A change made on a sub-page leaves bReLoadSettings true, so the main list reloads its
        // values.
        assertTrue(GPCamSettingsActivity.bReLoadSettings);
    }

    @Test
    public void wifiNameAndPassword() throws Exception {
        waitList(Robolectric.buildActivity(GPCamSettingsActivity.class).setup().get(), 11);
        // Opens the WiFi sub-page (classid 8) directly, but only after the main list has loaded.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GPCamSettingSecondaryActivity.class)
                .putExtra("classid", 8);
        GPCamSettingSecondaryActivity s2 = waitList(
                Robolectric.buildActivity(GPCamSettingSecondaryActivity.class, i).setup().get(), 2);
        click(s2, 0);
        // The dialog opens asynchronously; the wait ends once the latest dialog has the name
        // field.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.bind_name) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        EditText name = (EditText) d.findViewById(R.id.bind_name);
        EditText pass = (EditText) d.findViewById(R.id.bind_pass);
        assertEquals("CAM001", name.getText().toString());
        assertEquals("12345678", pass.getText().toString());
        name.setText("CAR42");
        pass.setText("87654321");
        d.findViewById(R.id.dialog_bt2).performClick();
        // The name is kept under key 768 and the password under 768.pass; the test waits for the
        // password, then reads the name.
        waitSetting("768.pass", "87654321");
        assertEquals("CAR42", setting("768"));
        // The phone files the new password under DVR_ plus the new name: CAR42 becomes DVR_CAR42.
        assertEquals("87654321", GPCamPreference.get().getGpWiFiPassWord("DVR_CAR42"));
        // peek leaves the intent in the queue, so the get below still reads it.
        waitFor(() -> shadowOf(s2).peekNextStartedActivity() != null);
        assertEquals(GPCamPreviewActivity.class.getName(),
                shadowOf(s2).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void parkingRecordingWithoutCardIsRefused() throws Exception {
        waitList(Robolectric.buildActivity(GPCamSettingsActivity.class).setup().get(), 11);
        // Points the camera's card at a none folder under the card, which this test never creates.
        System.setProperty("gpcam.card", new File(camera.card, "none").getPath());
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GPCamSettingSecondaryActivity.class)
                .putExtra("classid", 6);
        GPCamSettingSecondaryActivity s2 = waitList(
                Robolectric.buildActivity(GPCamSettingSecondaryActivity.class, i).setup().get(), 3);
        ((Switch) row(s2, 0).findViewById(android.R.id.toggle)).performClick();
        // The refusal shows as the gpcam_ssly_notsupport toast.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.gpcam_ssly_notsupport),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lostConnectionClosesTheScreen() throws Exception {
        GPCamSettingsActivity a = waitList(Robolectric.buildActivity(GPCamSettingsActivity.class).setup().get(), 11);
        a.onStatus(1, 3, 4, 1, 2, new byte[]{(byte) 0xC1, (byte) 0xFF});
        // This status notice must close the screen and leave the camera's status at 0.
        waitFor(a::isFinishing);
        assertEquals(0, camera.cam.GPCamGetStatus());
    }
}
