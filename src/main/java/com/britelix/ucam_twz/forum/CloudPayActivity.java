/*
 * Shows a payment QR code. It reads the "code_url" extra from the launching intent, closes if that
 * extra is missing or empty, and encodes it with ZXing into an 800x800 bitmap that goes into the
 * image view. It registers itself with ActivityManager in onCreate and calls finishActivity in
 * onDestroy. It holds font scale at 1.0 through getResources on API 25 and below, and through
 * attachBaseContext above that. A static helper draws a logo, scaled and centered, over a copy of
 * a bitmap.
 */
package com.britelix.ucam_twz.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.britelix.ucam_twz.R;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.MainUtils;

import java.util.Hashtable;

public class CloudPayActivity extends Activity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before setContentView; setFeatureInt then fills the
        // custom title with its layout.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_cloud_pay);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        ActivityManager.get().addActivity(this);
        MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));

        findViewById(R.id.app_back).setOnClickListener(this);
        findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.app_title)).setText("支付二维码");

        Intent intent = this.getIntent();
        if (intent == null){
            finish();
            return;
        }
        String code_url = intent.getStringExtra("code_url");
        // TextUtils.isEmpty treats both null and "" as empty, so neither case reaches the encoder.
        if (TextUtils.isEmpty(code_url)){
            finish();
            return;
        }

        Bitmap logo = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_about);
        // The result is 800x800 pixels with a UTF-8 character set hint, black modules on white.
        Bitmap code = createQRCodeBitmap(code_url, 800, 800, "UTF-8", Color.BLACK, Color.WHITE, logo, 0.2f);

        ImageView qr_image = (ImageView) this.findViewById(R.id.qr_image);
        qr_image.setImageBitmap(code);
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        // On API 25 and below, only a scale above 1 is clamped, and this runs on every call, so
        // smaller system font scales pass through.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            if (configuration.fontScale > 1) {
                configuration.fontScale = (float) 1.0;
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            }
        }
        return resources;
    }

    @Override
    protected void attachBaseContext(android.content.Context newBase) {
        // Above API 25, any system font scale, larger or smaller, is replaced with 1.0 in a new
        // configuration context before it is attached.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            final Configuration configuration = newBase.getResources().getConfiguration();
            configuration.fontScale = (float) 1.0;
            final Context context = newBase.createConfigurationContext(configuration);
            super.attachBaseContext(context);
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the addActivity registration made in onCreate.
        ActivityManager.get().finishActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.app_back:
                onBackPressed();
                break;
            // The menu view is hidden in onCreate, so this case does nothing.
            case R.id.app_menu:
                break;
        }
    }

    /**
     * 生成二维码Bitmap
     *
     * @param content       内容
     * @param widthPix      图片宽度
     * @param heightPix     图片高度
     * @param character_set 编码字符集
     * @param forecolor     前景色
     * @param backcolor     背景色
     * @param logoBm        Logo图标（未使用）
     * @param logo_percent  Logo比例（未使用）
     * @return 生成的二维码Bitmap，失败时返回null
     */
    public static Bitmap createQRCodeBitmap(String content, int widthPix, int heightPix,
                                            String character_set, int forecolor, int backcolor,
                                            Bitmap logoBm, float logo_percent) {
        if (TextUtils.isEmpty(content)) {
            // 内容为空或为null时不生成二维码
            return null;
        }
        // 宽与高不能小于0
        if (widthPix < 0 || heightPix < 0) {
            // Only negative sizes are rejected here; zero passes on to the encoder.
            return null;
        }
        try {
            /** 1.设置二维码相关配置 */
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            // 设置编码字符集
            if (!TextUtils.isEmpty(character_set))
                hints.put(EncodeHintType.CHARACTER_SET, character_set);

            /** 2.生成二维码 */
            QRCodeWriter writer = new QRCodeWriter();
            // The encoder scales the code to the requested size, so the loops below read exactly
            // widthPix by heightPix cells.
            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, widthPix, heightPix, hints);

            /** 3.创建像素数组,并根据BitMatrix(位矩阵)对象为数组元素赋颜色值 */
            int[] pixels = new int[widthPix * heightPix];
            for (int row = 0; row < heightPix; row++) {
                for (int column = 0; column < widthPix; column++) {
                    // BitMatrix.get takes column then row, and pixels is row-major: with width
                    // 800, row 2 and column 5 land at index 1605.
                    if (bitMatrix.get(column, row)) {
                        pixels[row * widthPix + column] = forecolor;//黑色色块像素设置
                    } else {
                        pixels[row * widthPix + column] = backcolor;//白色色块像素设置
                    }
                }
            }

            /** 4.创建Bitmap对象,根据像素数组设置Bitmap每个像素点的颜色值,并返回Bitmap对象 */
            Bitmap bitmap = Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888);
            // A stride of widthPix maps each run of widthPix array entries to one bitmap row.
            bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix);
            return bitmap;
        } catch (WriterException e) {
            // The exception is logged, and control falls through to return null.
            e.printStackTrace();
        }
        return null;
    }

    private static Bitmap addLogo(Bitmap src_bm, Bitmap logo_bm, float logo_percent) {
        if (src_bm == null)
            return null;

        if (logo_bm == null)
            return src_bm;

        // A fraction outside 0 to 1 is reset to 0.2, so the logo spans a fifth of each side.
        if (logo_percent < 0 || logo_percent > 1) {
            logo_percent = 0.2f;
        }

        int src_width = src_bm.getWidth();
        int src_height = src_bm.getHeight();
        int logo_width = logo_bm.getWidth();
        int logo_height = logo_bm.getHeight();
        // To create the result, mutable
        Bitmap result_bm = Bitmap.createBitmap(src_width, src_height, Bitmap.Config.ARGB_8888);
        // Drawing happens on a new ARGB_8888 bitmap, so src_bm itself is not painted on.
        Canvas canvas = new Canvas(result_bm);
        // draw the src bitmap
        canvas.drawBitmap(src_bm, 0f, 0f, null);
        // draw the logo bitmap
        canvas.scale(src_width * logo_percent / logo_width,
                src_height * logo_percent / logo_height, src_width / 2, src_height / 2);
        // The logo is placed centered in unscaled coordinates, and the scale pivots on the center,
        // so it stays centered. For example, with an 800 source, a 100 logo and 0.2, the scale is
        // 1.6. The logo is drawn at 350 to 450, and this becomes 320 to 480, a 160-pixel span.
        canvas.drawBitmap(logo_bm, src_width / 2 - logo_width / 2, src_height / 2 - logo_height / 2, null);
        return result_bm;
    }
}
