package com.britelix.ucam_twz.device.gpcam;

import static com.britelix.ucam_twz.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.britelix.ucam_twz.R;
import com.britelix.ucam_twz.device.CamTestEnv;
import com.britelix.view.DrawLineChart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import tortenia.com.GPCamLib.CamWrapper;

@RunWith(RobolectricTestRunner.class)
public class GpCamBatteryStatusActivityTest {
    @Rule
    public final CamTestEnv camera = new CamTestEnv();

    private GpCamBatteryStatusActivity show(byte[] record) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GpCamBatteryStatusActivity.class);
        i.putExtra("data", record);
        i.putExtra("datalen", record.length);
        return Robolectric.buildActivity(GpCamBatteryStatusActivity.class, i).setup().get();
    }

    private static Float[] chart(GpCamBatteryStatusActivity a, String field) throws Exception {
        Field f = DrawLineChart.class.getDeclaredField(field);
        f.setAccessible(true);
        return (Float[]) f.get(a.findViewById(R.id.line_graphic));
    }

    private static String text(GpCamBatteryStatusActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void cameraBatteryRecordIsCharted() throws Exception {
        CamWrapper cam = camera.connect();
        final byte[][] reply = new byte[1][];
        cam.setStatusCallback((idx, type, mode, id, size, data) -> {
            if (type == 2 && mode == 255 && id == 1) {
                reply[0] = data;
            }
        });
        cam.GPCamSendGetSslyBattery();
        waitFor(() -> reply[0] != null);
        cam.setStatusCallback(null);
        // As the live view hands it over: the record of size int32@12 that starts at byte 16.
        int size = CamWrapper.byteToInt(Arrays.copyOfRange(reply[0], 12, 16));
        byte[] record = Arrays.copyOfRange(reply[0], 16, 16 + size);

        GpCamBatteryStatusActivity a = show(record);
        Float[] volts = chart(a, "mValues");
        assertEquals(24, volts.length);
        assertEquals(12.6f, volts[0], 0.001f);
        assertEquals(12.2f, volts[23], 0.001f);
        assertEquals(11.5f, chart(a, "mNames")[23], 0.001f);
        String start = (record[0] + 2000) + "/" + record[1] + "/" + record[2] + " " + record[3] + ":" + record[4] + ":" + record[5];
        assertEquals(start, text(a, R.id.start_time));
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        assertEquals(f.format(f.parse(start).getTime() + 12 * 3600 * 1000L), text(a, R.id.end_time));
    }

    @Test
    public void gapsKeepTheirPlaceAndAreNotPlotted() throws Exception {
        byte[] rec = {24, 3, 1, 22, 0, 0, 0, 0, 25, (byte) 0xFF, 23, (byte) 0xFF};
        GpCamBatteryStatusActivity a = show(rec);
        assertArrayEquals(new Float[]{12.5f, 12.3f}, chart(a, "mValues"));
        assertArrayEquals(new Float[]{0f, 1f}, chart(a, "mNames"));
        assertEquals("2024/3/1 22:0:0", text(a, R.id.start_time));
        assertEquals("2024/03/01 23:00:00", text(a, R.id.end_time));
    }

    @Test
    public void oneSampleHasNoTimesAndNoRecordLeavesTheChartEmpty() throws Exception {
        GpCamBatteryStatusActivity a = show(new byte[]{24, 3, 1, 22, 0, 0, 0, 0, 25});
        assertEquals(1, chart(a, "mValues").length);
        assertEquals("----", text(a, R.id.start_time));
        a = show(new byte[]{-1, 0, 0, 0, 0, 0, 0, 0, 25, 25});
        assertEquals(0, chart(a, "mValues").length);
    }

    @Test
    public void longRecordsKeepEachVoltageOnceThenRepeatsUpTo24Points() throws Exception {
        byte[] rec = new byte[8 + 40];
        rec[0] = 24;
        rec[1] = 3;
        rec[2] = 1;
        for (int i = 0; i < 40; i++) {
            rec[8 + i] = (byte) (i < 30 ? 20 : 21 + i - 30); // 30 x 12.0 V, then 12.1 .. 13.0 V
        }
        Float[] volts = chart(show(rec), "mValues");
        assertEquals(24, volts.length);
        assertEquals(12.0f, volts[13], 0.001f);
        assertEquals(12.1f, volts[14], 0.001f);
        assertEquals(13.0f, volts[23], 0.001f);
    }
}
