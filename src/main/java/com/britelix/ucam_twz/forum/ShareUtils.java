/*
 * Wraps the WeChat OpenSDK and the Tencent QQ SDK behind one object that shares local images, web
 * links and videos. Call regToWX or regToQQ (or the matching setter) first, because every share
 * method uses the iwxapi or tencent field directly. Each WeChat method builds a WXMediaMessage
 * around one media object and may attach a 100x100 PNG thumbnail made by bmpToByteArray. It then
 * wraps the message in a SendMessageToWX.Req with a timestamped transaction tag and a scene, and
 * returns what sendReq returns. The QQ methods fill a Bundle with string keys and pass it to
 * tencent, and results arrive only through the given IUiListener.
 */
package com.britelix.ucam_twz.forum;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class ShareUtils {

    /**
     * Created by regToWX or injected through setIwxapi; every WeChat share method dereferences it
     * without a check.
     */
    private IWXAPI iwxapi;
    /**
     * Created by regToQQ or injected through setTencent; every QQ and Qzone share method
     * dereferences it without a check.
     */
    private Tencent tencent;

    /**
     * Both the factory call and registerApp read the id from getWxAppId, so they always use the
     * same id.
     */
    public boolean regToWX(Context context) {
        iwxapi = WXAPIFactory.createWXAPI(context, getWxAppId(), true); // 第二个参数是指你应用在微信开放平台上的AppID，即Appid
        iwxapi.registerApp(getWxAppId());
        // The API object stays stored even when this returns false, so callers must check the
        // result before sharing.
        return iwxapi.isWXAppInstalled();
    }

    public boolean regToQQ(Context context) {
        tencent = Tencent.createInstance(getQqAppId(), context);
        // As with regToWX, the instance is kept even when QQ is not installed, and the result only
        // reports installation.
        return tencent.isQQInstalled(context);
    }

    public ShareUtils() {
    }

    public IWXAPI getIwxapi() {
        return iwxapi;
    }

    public void setIwxapi(IWXAPI iwxapi) {
        this.iwxapi = iwxapi;
    }

    public Tencent getTencent() {
        return tencent;
    }

    public void setTencent(Tencent tencent) {
        this.tencent = tencent;
    }

    // 数据转换相关方法
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        // Every thumbnail path in this class calls this with needRecycle true, so the bitmap
        // passed in must not be used afterwards.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the Android API ignores the quality value of 100 here.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        // Recycling happens only after compress has read the pixels; recycling first would leave
        // nothing to encode.
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 分享到微信会话
     */
    public boolean shareImageToWXSceneSession(String path) {
        // Only the image path is sent, with no thumbData, unlike shareImageToWXSceneTimeline,
        // which also builds a thumbnail from the same file.
        WXImageObject imgObj = new WXImageObject();
        imgObj.setImagePath(path);
        WXMediaMessage msg = new WXMediaMessage(imgObj);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        return iwxapi.sendReq(req);
    }

    public boolean shareUrlToWXSceneSession(String url, String thumbPath, String title, String content) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = content;
        // decodeFile returns null for a missing or undecodable path, and the message is then sent
        // without thumbData.
        Bitmap thumb = BitmapFactory.decodeFile(thumbPath);
        if (thumb != null) {
            // createScaledBitmap may return the same object when the source is already 100x100, so
            // thumb is only recycled here when it is a separate bitmap from bmp.
            Bitmap bmp = Bitmap.createScaledBitmap(thumb, 100, 100, true);
            if (bmp != thumb) thumb.recycle();
            // The scaled copy is recycled inside bmpToByteArray, so after this line neither bitmap
            // is usable.
            msg.thumbData = bmpToByteArray(bmp, true);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        return iwxapi.sendReq(req);
    }

    public boolean shareVideoToWXSceneSession(String url, String thumbPath, String title, String content) {
        WXVideoObject video = new WXVideoObject();
        // The session share fills videoLowBandUrl, while shareVideoToWXSceneTimeline fills
        // videoUrl.
        video.videoLowBandUrl = url;
        WXMediaMessage msg = new WXMediaMessage(video);
        msg.title = title;
        msg.description = content;
        Bitmap thumb = BitmapFactory.decodeFile(thumbPath);
        if (thumb != null) {
            Bitmap bmp = Bitmap.createScaledBitmap(thumb, 100, 100, true);
            if (bmp != thumb) thumb.recycle();
            msg.thumbData = bmpToByteArray(bmp, true);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("video");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        return iwxapi.sendReq(req);
    }

    private String buildTransaction(String type) {
        // The tag is the type followed by the current milliseconds, for example "video" at 1234 ms
        // gives "video1234", and a null type gives just "1234".
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * 分享到微信朋友圈
     */
    public boolean shareImageToWXSceneTimeline(String path) {
        // 初始化一个WXImageObject对象
        WXImageObject imgObj = new WXImageObject();
        // 设置图片本地路径
        imgObj.setImagePath(path);
        // 用WXImageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage(imgObj);
        // 设置缩略图
        int width = 100;// 宽
        int height = 100;// 高
        // The full image at the shared path is decoded a second time here, only to build the
        // thumbnail.
        Bitmap bmp = BitmapFactory.decodeFile(path);
        if (bmp != null) {
            // Both sides are forced to 100, so the aspect ratio is not kept: a 400x200 image
            // becomes a squashed 100x100 thumbnail.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, width, height, true);
            msg.thumbData = bmpToByteArray(thumbBmp, true);
        }
        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        // 调用api接口发送数据到微信
        return iwxapi.sendReq(req);
    }

    /**
     * 分享到微信朋友圈
     *
     * @param url       链接地址
     * @param thumbPath 缩略图路径
     * @param title     标题
     * @param content   内容
     */
    public boolean shareUrlToWXSceneTimeline(String url, String thumbPath, String title, String content) {
        // 初始化一个WXWebpageObject，填写url
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        // 用 WXWebpageObject 对象初始化一个 WXMediaMessage 对象
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = content;
        // 加载缩略图
        Bitmap thumb = BitmapFactory.decodeFile(thumbPath);
        if (thumb != null) {
            int len = 100;
            Bitmap bmp = Bitmap.createScaledBitmap(thumb, len, len, true);
            if (bmp != thumb) thumb.recycle();
            msg.thumbData = bmpToByteArray(bmp, true); // 设置缩略图
        }
        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;

        // 调用api接口发送数据到微信
        return iwxapi.sendReq(req);
    }

    /**
     * 发送视频
     *
     * @param url       视频地址
     * @param thumbPath 缩略图路径
     * @param title     标题
     * @param content   内容
     */
    public boolean shareVideoToWXSceneTimeline(String url, String thumbPath, String title, String content) {
        WXVideoObject video = new WXVideoObject();
        video.videoUrl = url;
        WXMediaMessage msg = new WXMediaMessage(video);
        msg.title = title;
        msg.description = content;
        // 加载缩略图
        Bitmap thumb = BitmapFactory.decodeFile(thumbPath);
        if (thumb != null) {
            int len = 100;
            Bitmap bmp = Bitmap.createScaledBitmap(thumb, len, len, true);
            if (bmp != thumb) thumb.recycle();
            msg.thumbData = bmpToByteArray(bmp, true); // 设置缩略图
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("video");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        return iwxapi.sendReq(req);
    }

    /**
     * 分享图片至QQ好友
     *
     * @param imgPath 图片路径
     */
    public void shareImageToQQ(Activity activity, String imgPath, IUiListener listener) {
        /**分享到QQ*/
        Bundle params = new Bundle();
        // The image is given as a local file path under imageLocalUrl, and no title, summary or
        // target link is set.
        params.putString("imageLocalUrl", imgPath);
        // 类型：5 为纯图片
        params.putInt("req_type", 5);
        tencent.shareToQQ(activity, params, listener);
    }

    public void shareToQQ(Activity activity, String url, String imgUrl, String title, String content, IUiListener listener) {
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", content);
        params.putString("targetUrl", url);
        // This method puts a local path under imageLocalUrl, while shareImageToQQFromUrl puts a
        // remote address under imageUrl.
        params.putString("imageLocalUrl", imgUrl);
        tencent.shareToQQ(activity, params, listener);
    }

    public void shareImageToQQFromUrl(Activity activity, String url, String imgUrl, String title, String content, IUiListener listener) {
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", content);
        params.putString("targetUrl", url);
        // Apart from this key, the bundle is identical to the one in shareToQQ.
        params.putString("imageUrl", imgUrl);
        tencent.shareToQQ(activity, params, listener);
    }

    /**
     * 分享照片至QQ空间
     *
     * @param imgPath  图片路径
     */
    public void shareImageToQzone(Activity activity, String imgPath, IUiListener listener) {
        Bundle params = new Bundle();
        params.putString("imageLocalUrl", imgPath);
        params.putInt("req_type", 5);
        // QzoneShare 1:自动打开qzone
        params.putInt("cflag", 1);
        tencent.shareToQQ(activity, params, listener);
    }

    public void shareToQzone(Activity activity, String url, String imgUrl, String title, String content, IUiListener listener) {
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", content);
        params.putString("targetUrl", url);
        // shareToQzone expects imageUrl as a string list, so the single image is wrapped in a
        // one-element list.
        ArrayList<String> imageUrls = new ArrayList<String>();
        imageUrls.add(imgUrl);
        params.putStringArrayList("imageUrl", imageUrls);
        tencent.shareToQzone(activity, params, listener);
    }

    public String getQqAppId() {
        // regToQQ reads this id, and getWxAppId serves regToWX in the same way.
        return "YOUR_QQ_APP_ID";
    }

    public String getWxAppId() {
        return "YOUR_WX_APP_ID";
    }
}
