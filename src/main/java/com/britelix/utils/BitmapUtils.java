/*
 * Images enter by subsampled decoding of a file or as bitmaps already in memory, are resized or
 * masked into new bitmaps, and leave through the private write helper, which opens the file with
 * MainUtils.create and closes it in a finally. Save failures are printed and swallowed, so callers
 * cannot tell whether a file was written.
 */
package com.britelix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.io.OutputStream;

/**
 * Decoding, scaling and saving of images. Null-safe: a null bitmap is ignored or gives null.
 */
public class BitmapUtils {

    /** Saves as PNG when png is true, else as JPEG (quality 90); parent directories are made. */
    public static void saveBitmap(String path, Bitmap bmp, boolean png) {
        // PNG is lossless, so the encoder ignores the quality passed with it.
        write(path, bmp, png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, png ? 100 : 90);
    }

    /** Scales to w x h and saves as JPEG at the given quality. */
    public static void saveBitmap(String path, Bitmap bmp, int w, int h, int quality) {
        // Bitmap.createScaledBitmap throws for a non-positive size, so such a call writes nothing.
        if (bmp == null || w <= 0 || h <= 0) {
            return;
        }
        // Scaled to exactly w x h, so a 4000x3000 photo saved at 320x320 is stretched; scaleBitmap
        // keeps proportions.
        write(path, Bitmap.createScaledBitmap(bmp, w, h, true), Bitmap.CompressFormat.JPEG, quality);
    }

    private static void write(String path, Bitmap bmp, Bitmap.CompressFormat format, int quality) {
        if (path == null || bmp == null) {
            return;
        }
        try {
            OutputStream out = MainUtils.create(path);
            try {
                bmp.compress(format, quality, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Writes data[0..len) (a JPEG already encoded) to the file. */
    public static void savejpgfile(String path, byte[] data, int len) {
        if (path == null || data == null) {
            return;
        }
        try {
            OutputStream out = MainUtils.create(path);
            try {
                // A len beyond the array is clamped to data.length, so only the array's own bytes
                // are written.
                out.write(data, 0, Math.min(len, data.length));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Decodes the file subsampled to about w x h at most; null when it is missing or unreadable. */
    public static Bitmap createPictureThumbnail(String path, int w, int h) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // Bounds-only pass: it returns no bitmap but fills outWidth and outHeight from the file
        // header.
        BitmapFactory.decodeFile(path, opts);
        int sample = 1;
        if (w > 0 && h > 0) {
            // Doubles the sample while halving again would still leave either side at or above the
            // target; e.g. 4000x3000 with 500x500 stops at 8 (4000/16 = 250 and 3000/16 = 187,
            // both below 500), decoding 500x375.
            while (opts.outWidth / (sample * 2) >= w || opts.outHeight / (sample * 2) >= h) {
                sample *= 2;
            }
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }

    /** Scales to fit inside w x h, keeping the aspect ratio. */
    public static Bitmap scaleBitmap(Bitmap bmp, int w, int h) {
        if (bmp == null || w <= 0 || h <= 0 || bmp.getWidth() <= 0 || bmp.getHeight() <= 0) {
            return bmp;
        }
        float scale = Math.min((float) w / bmp.getWidth(), (float) h / bmp.getHeight());
        // max(1, ...) keeps a very thin side from rounding to 0, e.g. 1000x1 into 100x100 gives
        // scale 0.1 and height 1, not 0; a box larger than the image scales it up.
        int dw = Math.max(1, Math.round(bmp.getWidth() * scale));
        int dh = Math.max(1, Math.round(bmp.getHeight() * scale));
        return Bitmap.createScaledBitmap(bmp, dw, dh, true);
    }

    /**
     * Draws an anti-aliased opaque rounded rectangle as a mask into a new ARGB_8888 bitmap, then
     * paints the source with SRC_IN so only pixels inside the mask survive and the corners stay
     * transparent; the source bitmap is not changed.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bmp, float radiusPx) {
        if (bmp == null) {
            return null;
        }
        Bitmap out = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        canvas.drawRoundRect(new RectF(rect), radiusPx, radiusPx, paint);
        // Must come after the mask is drawn: set earlier, SRC_IN would clip the mask itself
        // against the empty canvas and nothing would show.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmp, rect, rect, paint);
        return out;
    }
}
