/*
 * Checks that the battery screen turns a camera's battery record into a chart and start and end
 * times, reading results back the way a person would: from the drawn dots, axis labels and text
 * views, not from the activity's fields. Each record starts with a header whose first six bytes
 * give year minus 2000, month, day, hour, minute and second. Voltage samples start at byte 8. A
 * real record is fetched from the emulated camera over its status callback; hand-made records
 * cover gaps, a lone sample, a missing record and long records.
 */
package com.britelix.ucam_twz.device.gpcam;

import static com.britelix.ucam_twz.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.britelix.ucam_twz.R;
import com.britelix.ucam_twz.device.CamTestEnv;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tortenia.com.GPCamLib.CamWrapper;

@RunWith(RobolectricTestRunner.class)
public class GpCamBatteryStatusActivityTest {
    @Rule
    public final CamTestEnv camera = new CamTestEnv();

    /**
     * Passes the record under "data" and its length under "datalen", and runs the activity through
     * create, start and resume with setup(), so the chart and time fields are filled before this
     * returns.
     */
    private GpCamBatteryStatusActivity show(byte[] record) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GpCamBatteryStatusActivity.class);
        i.putExtra("data", record);
        i.putExtra("datalen", record.length);
        return Robolectric.buildActivity(GpCamBatteryStatusActivity.class, i).setup().get();
    }

    /**
     * The chart as drawn, read as a person reads it: per dot its voltage (its height against the
     * labelled y axis) and its hour (the label under it; the chart is made wide enough for every label).
     */
    private static List<float[]> plotted(GpCamBatteryStatusActivity a) {
        View chart = a.findViewById(R.id.line_graphic);
        // A fixed 4000 x 400 layout gives every hour label its own x, which the hour lookup below
        // depends on.
        chart.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 4000, 400);
        final List<float[]> lines = new ArrayList<float[]>();
        final List<float[]> dots = new ArrayList<float[]>();
        final List<Object[]> labels = new ArrayList<Object[]>();
        // The canvas subclass only records coordinates. It draws no pixels for the overridden
        // calls, so the bitmap is only there to satisfy the Canvas constructor.
        chart.draw(new Canvas(Bitmap.createBitmap(4000, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint p) {
                lines.add(new float[]{x0, y0, x1, y1});
            }

            @Override
            public void drawCircle(float x, float y, float r, Paint p) {
                dots.add(new float[]{x, y});
            }

            @Override
            public void drawText(String text, float x, float y, Paint p) {
                // Every text the chart draws is parsed as a number, so any non-numeric label would
                // throw NumberFormatException here and fail the test.
                labels.add(new Object[]{Float.parseFloat(text), x, y});
            }
        });
        // the y axis is the first line; its labels stand left of it, the hours under the dots
        float left = lines.get(0)[0];
        // The first line must run from the top of the axis down to its bottom. top is its start y
        // and bottom its end y, and the interpolation below assumes bottom is greater than top.
        float top = lines.get(0)[1];
        float bottom = lines.get(0)[3];
        Object[] low = null;
        Object[] high = null;
        // Only labels left of the axis count as voltage labels. low is the one drawn lowest
        // (largest y) and high the one drawn highest (smallest y). With no such labels both stay
        // null and the volts formula throws.
        for (Object[] l : labels) {
            if ((Float) l[1] < left && (low == null || (Float) l[2] > (Float) low[2])) {
                low = l;
            }
            if ((Float) l[1] < left && (high == null || (Float) l[2] < (Float) high[2])) {
                high = l;
            }
        }
        List<float[]> points = new ArrayList<float[]>();
        for (float[] d : dots) {
            float hour = Float.NaN;
            for (Object[] l : labels) {
                // Exact float equality with the dot's x. The last matching label wins, and a dot
                // with no label under it keeps NaN as its hour.
                if ((Float) l[1] == d[0]) {
                    hour = (Float) l[0];
                }
            }
            // Linear reading against the axis. For example, low 10, high 14, bottom 380, top 20
            // and a dot at y 200 give 10 + 4 × 180 / 360 = 12 V.
            float volts = (Float) low[0] + ((Float) high[0] - (Float) low[0]) * (bottom - d[1]) / (bottom - top);
            points.add(new float[]{volts, hour});
        }
        return points;
    }

    private static String text(GpCamBatteryStatusActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void cameraBatteryRecordIsCharted() throws Exception {
        CamWrapper cam = camera.connect();
        final byte[][] reply = new byte[1][];
        // Keeps only the reply whose type, mode and id match these values. The one-slot array lets
        // the lambda store it while the test thread polls.
        cam.setStatusCallback((idx, type, mode, id, size, data) -> {
            if (type == 2 && mode == 255 && id == 1) {
                reply[0] = data;
            }
        });
        cam.GPCamSendGetSslyBattery();
        waitFor(() -> reply[0] != null);
        // Removes the callback so later status traffic on this camera does not write into reply.
        cam.setStatusCallback(null);
        // As the live view hands it over: the record of size int32@12 that starts at byte 16.
        int size = CamWrapper.byteToInt(Arrays.copyOfRange(reply[0], 12, 16));
        // Takes size bytes starting at byte 16, so a reply shorter than 16 + size makes
        // copyOfRange pad with zeros.
        byte[] record = Arrays.copyOfRange(reply[0], 16, 16 + size);

        GpCamBatteryStatusActivity a = show(record);
        List<float[]> points = plotted(a);
        // The fetched record yields 24 dots. The last one is at hour 11.5, which fits samples half
        // an hour apart starting at hour 0.
        assertEquals(24, points.size());
        assertEquals(12.6f, points.get(0)[0], 0.001f);
        assertEquals(12.2f, points.get(23)[0], 0.001f);
        assertEquals(11.5f, points.get(23)[1], 0.001f);
        // Built from the raw header bytes without zero padding, which is the form the start field
        // must show.
        String start = (record[0] + 2000) + "/" + record[1] + "/" + record[2] + " " + record[3] + ":" + record[4] + ":" + record[5];
        assertEquals(start, text(a, R.id.start_time));
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // The end field is zero padded by SimpleDateFormat, unlike the start field, and lies
        // exactly 12 hours after the start.
        assertEquals(f.format(f.parse(start).getTime() + 12 * 3600 * 1000L), text(a, R.id.end_time));
    }

    @Test
    public void recordsAreDecodedByTheirRules() {
        // gaps keep their place and are not plotted
        GpCamBatteryStatusActivity a = show(new byte[]{24, 3, 1, 22, 0, 0, 0, 0, 25, (byte) 0xFF, 23, (byte) 0xFF});
        // Samples 25, 0xFF, 23, 0xFF. Each byte b reads as 10 + b / 10 V, so 25 gives 12.5 V at
        // hour 0. The gap keeps its half-hour slot, so 23 gives 12.3 V at hour 1, and both 0xFF
        // slots draw nothing.
        List<float[]> points = plotted(a);
        assertEquals(2, points.size());
        assertArrayEquals(new float[]{12.5f, 0f}, points.get(0), 0.001f);
        assertArrayEquals(new float[]{12.3f, 1f}, points.get(1), 0.001f);
        assertEquals("2024/3/1 22:0:0", text(a, R.id.start_time));
        // Zero padded, and one hour after the 22:00 start.
        assertEquals("2024/03/01 23:00:00", text(a, R.id.end_time));

        // one sample has no times, and no record leaves the chart empty
        a = show(new byte[]{24, 3, 1, 22, 0, 0, 0, 0, 25});
        // One sample still draws one dot, but the start field falls back to "----".
        assertEquals(1, plotted(a).size());
        assertEquals("----", text(a, R.id.start_time));
        // A first byte of -1 means no record, so nothing is plotted even though two sample bytes
        // follow.
        assertEquals(0, plotted(show(new byte[]{-1, 0, 0, 0, 0, 0, 0, 0, 25, 25})).size());

        // long records keep each voltage once, then repeats up to 24 points
        byte[] rec = new byte[8 + 40];
        // Only the date bytes are set; time bytes stay 0. Samples run from byte 8 to byte 47.
        rec[0] = 24;
        rec[1] = 3;
        rec[2] = 1;
        for (int i = 0; i < 40; i++) {
            rec[8 + i] = (byte) (i < 30 ? 20 : 21 + i - 30); // 30 x 12.0 V, then 12.1 .. 13.0 V
        }
        points = plotted(show(rec));
        // 24 slots minus the ten distinct values 12.1 to 13.0 leaves 14 slots for 12.0 V. So
        // indexes 0 to 13 read 12.0, index 14 reads 12.1 and index 23 reads 13.0.
        assertEquals(24, points.size());
        assertEquals(12.0f, points.get(13)[0], 0.001f);
        assertEquals(12.1f, points.get(14)[0], 0.001f);
        assertEquals(13.0f, points.get(23)[0], 0.001f);
    }
}
