/*
 * Checks that buying storage creates an unpaid order shown as a QR code. After login, the purchase
 * screen loads three packages, and the third is marked recommended and selected. Submitting starts
 * the pay screen with the order's code URL. That screen is built from the started intent, its QR
 * image is decoded with ZXing and must give back the same URL, and the backend then reports the
 * order with status "0".
 */
package com.britelix.ucam_twz.forum;

import static com.britelix.ucam_twz.TestSupport.call;
import static com.britelix.ucam_twz.TestSupport.loginAs;
import static com.britelix.ucam_twz.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.britelix.ucam_twz.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CloudUpdateSpaceActivityTest {

    @Test
    public void buysAPackageAsAnUnpaidOrderShownAsAQrCode() throws Exception {
        loginAs("tester");
        final CloudUpdateSpaceActivity act = Robolectric.buildActivity(CloudUpdateSpaceActivity.class).setup().get();
        final GridView grid = (GridView) act.findViewById(R.id.cloud_buy_goods_grid);
        // the seed's three packages; the last one is recommended and chosen
        waitFor(() -> grid.getChildCount() == 3 && grid.getChildAt(2).findViewById(R.id.cloud_item_frame).isSelected());
        // Only the chosen package's price and recommend badge are checked; the other two are only
        // counted.
        assertEquals("199.00", ((TextView) grid.getChildAt(2).findViewById(R.id.price_discount)).getText().toString());
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.volume_recommend).getVisibility());

        // no WeChat on this phone: the order is paid by scanning its QR code elsewhere
        act.findViewById(R.id.cloud_buy_submit).performClick();
        final ShadowActivity shadow = Shadows.shadowOf(act);
        Intent[] started = new Intent[1];
        // The one-slot array lets the lambda keep the intent it took, because
        // getNextStartedActivity removes each intent from the queue as it returns it.
        waitFor(() -> (started[0] = shadow.getNextStartedActivity()) != null);
        assertEquals(CloudPayActivity.class.getName(), started[0].getComponent().getClassName());
        String codeUrl = started[0].getStringExtra("code_url");

        // Building the pay screen from the started intent gives it the same code_url extra the
        // submit step produced.
        CloudPayActivity pay = Robolectric.buildActivity(CloudPayActivity.class, started[0]).setup().get();
        Bitmap qr = ((BitmapDrawable) ((ImageView) pay.findViewById(R.id.qr_image)).getDrawable()).getBitmap();
        // The bitmap's ARGB pixels are copied row by row into one array, which RGBLuminanceSource
        // reads as a width by height image.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // The decoded text must equal the URL exactly, so the image encodes nothing else.
        assertEquals(codeUrl, decoded);

        JSONObject order = call("Ucam.order.order_details", "prepayid", codeUrl);
        // The code URL also identifies the order: looking it up as prepayid succeeds with code 1
        // and reports status "0".
        assertEquals(1, order.getInt("code"));
        assertEquals("0", order.getString("status"));
    }
}
