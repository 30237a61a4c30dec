/*
 * Remotely controls a camera device through a web service. It finds the user's online devices,
 * shows the unread message count and a refreshing preview image, and lets buttons send numbered
 * commands whose results are then polled. Each polling loop is a message on one Handler: the
 * message starts a request on HttpUtils.sThreadPool, the result is posted back to the Handler to
 * update views, and the loop sends itself again after a delay. onResume starts the loops and
 * onPause stops them. mCurUserUuid is the shared device selection, and the image, status and
 * command requests run only after it is set.
 */
package com.britelix.ucam_twz.device.gpcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_twz.AppPreference;
import com.britelix.ucam_twz.MainApplication;
import com.britelix.ucam_twz.R;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;

import tortenia.com.GPCamLib.CamWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GpCamRemoteActivity extends Activity implements View.OnClickListener {

    /**
     * Message codes for the Handler. Each code drives one self-repeating polling loop.
     */
    private static final int HANDEL_UPDATE_USER = 1;
    private static final int HANDEL_UPDATE_MSGNUM = 2;
    private static final int HANDEL_UPDATE_CMDSTATUS = 3;
    private static final int HANDEL_GETREMOTE_IMAGE = 4;

    /**
     * The device-choice dialog. It is kept so the polling loop does not open a second one while it
     * shows, and so onDestroy can dismiss it.
     */
    private AlertDialog mPopDialog = null;

    /**
     * The uuid of the selected device, empty until one is picked. Background tasks read it, and it
     * is written from both the pool thread and the UI thread.
     */
    private String mCurUserUuid;
    private TextView tvCurDevice;
    private ProgressBar mStatusProgress;
    private ListView mListView;
    private GPCamRemoteMsgAdapter mListAdapter;
    /**
     * Set once a non-null preview bitmap has been shown.
     */
    private boolean bPreViewImage = false;
    /**
     * True between onResume and onPause. The Handler drops loop messages while it is false.
     */
    private boolean mActive = false;
    /**
     * Built without a Looper argument, so it binds to the thread that creates the activity, the
     * main thread. That is why runnables posted to it may touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // This check covers only messages handled here, not posted Runnables. Loop messages
            // that background tasks send after onPause are discarded, so no loop can re-arm once
            // the activity is paused.
            if (!mActive)
                return;
            switch (msg.what) {
                case HANDEL_UPDATE_USER:
                    //布置获取在线设备
                    if (!TextUtils.isEmpty(mCurUserUuid)) {
                        // Once a device is selected, no query is made. The loop only keeps ticking
                        // every 2 s, and removeMessages first stops two timers from running side
                        // by side.
                        mHandler.removeMessages(HANDEL_UPDATE_USER);
                        mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_USER, 2000);
                    } else {
                        HttpUtils.sThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                Map<String, String> paramsMap = new HashMap<>();
                                paramsMap.put("user_name", AppPreference.get().getUserName());
                                paramsMap.put("user_token", AppPreference.get().getUserToken());
                                String text = HttpUtils.submitText("https://api.remote-cam.example/?s=Ucam.command.get_online", paramsMap);
                                final ArrayList<String> devicelist = new ArrayList<>();
                                // Replies of four characters or fewer are skipped before JSON
                                // parsing, and only code 1 counts as success. Blank entries in
                                // deviceList are dropped.
                                if (!TextUtils.isEmpty(text) && text.length() > 4) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(text);
                                        int code = jsonObject.optInt("code");
                                        if (code == 1) {
                                            JSONArray jsonArray = jsonObject.getJSONArray("deviceList");
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                String device = jsonArray.getString(i);
                                                if (!TextUtils.isEmpty(device)) {
                                                    devicelist.add(device);
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Example: the entries "A" and "B" give size 2, so a choice dialog
                                // opens. The entries "A" and "" give size 1, so "A" is selected
                                // automatically and the image loop starts. An empty list changes
                                // nothing.
                                if (devicelist.size() == 1) {
                                    mCurUserUuid = devicelist.get(0);
                                    mHandler.sendEmptyMessage(HANDEL_GETREMOTE_IMAGE);
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mStatusProgress.setVisibility(View.INVISIBLE);
                                            tvCurDevice.setText(mCurUserUuid);
                                        }
                                    });
                                } else if (devicelist.size() > 1) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The loop re-arms every 2 s even while the dialog is
                                            // open. This check keeps a second dialog from stacking
                                            // on top of the first.
                                            if (mPopDialog == null || !mPopDialog.isShowing()) {
                                                showChoiceDialog(devicelist);
                                            }
                                        }
                                    });
                                }
                                // This runs after any outcome. If a device was just chosen, the
                                // next tick takes the cheap branch above.
                                mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_USER, 2000);
                            }
                        });
                    }
                    break;
                // Polls the unread count every 5 s. The next tick is scheduled here on the UI
                // thread, not when the reply arrives, so a request slower than 5 s can overlap the
                // next one.
                case HANDEL_UPDATE_MSGNUM:
                    //布置获取消息命令
                    HttpUtils.sThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            Map<String, String> paramsMap = new HashMap<>();
                            paramsMap.put("user_name", AppPreference.get().getUserName());
                            paramsMap.put("user_token", AppPreference.get().getUserToken());
                            String text = HttpUtils.submitText("https://api.remote-cam.example/?s=Ucam.command.get_user_unread_count", paramsMap);
                            // Stays 0 on an empty, short, unparsable or non-1 reply, so the label
                            // then shows 0.
                            int count = 0;
                            if (!TextUtils.isEmpty(text) && text.length() > 4) {
                                try {
                                    JSONObject jsonObject = new JSONObject(text);
                                    int code = jsonObject.optInt("code");
                                    if (code == 1) {
                                        count = jsonObject.optInt("count");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            final int fcount = count;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    TextView textView = findViewById(R.id.rmeote_msgnum);
                                    textView.setText(fcount + "");
                                }
                            });
                        }
                    });
                    mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_MSGNUM, 5000);
                    break;
                // Polls the result of the last sent command every 500 ms until the service answers
                // with code 1. It then adds one result line and stops, so each successful send
                // gets one result line.
                case HANDEL_UPDATE_CMDSTATUS:
                    //布置设备命令状态
                    mHandler.removeMessages(HANDEL_UPDATE_CMDSTATUS);
                    HttpUtils.sThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            // With no device selected the task returns without re-arming, which
                            // ends this loop.
                            if (TextUtils.isEmpty(mCurUserUuid))
                                return;
                            Map<String, String> paramsMap = new HashMap<>();
                            paramsMap.put("user_name", AppPreference.get().getUserName());
                            paramsMap.put("user_token", AppPreference.get().getUserToken());
                            paramsMap.put("uuid", mCurUserUuid);
                            String text = HttpUtils.submitText("https://api.remote-cam.example/?s=Ucam.command.get_result_user", paramsMap);
                            int code = 0;
                            int cmd = 0;
                            int ds = 0;
                            String exec_time = "";
                            if (!TextUtils.isEmpty(text) && text.length() > 4) {
                                try {
                                    JSONObject jsonObject = new JSONObject(text);
                                    code = jsonObject.optInt("code");
                                    if (code == 1) {
                                        cmd = jsonObject.optInt("cmd");
                                        ds = jsonObject.optInt("ds");
                                        // Status 3 reads its time from time_out, and every other
                                        // status reads it from exec_time.
                                        if (ds == 3) {
                                            exec_time = jsonObject.optString("time_out");
                                        } else {
                                            exec_time = jsonObject.optString("exec_time");
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (code == 1) {
                                final int fcmd = cmd;
                                final int fdstatus = ds;
                                final String ftime = exec_time;
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mStatusProgress.setVisibility(View.INVISIBLE);
                                        // The line is the command label followed by the status
                                        // label. For example, cmd 3 and ds 2 give the photo label
                                        // followed by the success label.
                                        mListAdapter.addItem(getCmdString(fcmd) + getStatusString(fdstatus), ftime, false);
                                        // Posted to the list view so the selection runs after the
                                        // adapter change is applied. It scrolls to the newest
                                        // line.
                                        mListView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mListView.setSelection(mListAdapter.getCount() - 1);
                                            }
                                        });
                                    }
                                });
                            } else {
                                // Any reply other than code 1, including a failed request, retries
                                // after 500 ms.
                                mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CMDSTATUS, 500);
                            }
                        }
                    });
                    break;
                // Preview loop. It fetches one image and shows it if it is non-null; a null result
                // leaves the previous image on screen.
                case HANDEL_GETREMOTE_IMAGE:
                    //布置获取预览图像
                    mHandler.removeMessages(HANDEL_GETREMOTE_IMAGE);
                    HttpUtils.sThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (TextUtils.isEmpty(mCurUserUuid))
                                return;
                            Map<String, String> paramsMap = new HashMap<>();
                            paramsMap.put("user_name", AppPreference.get().getUserName());
                            paramsMap.put("user_token", AppPreference.get().getUserToken());
                            paramsMap.put("uuid", mCurUserUuid);

                            final Bitmap bmp = HttpUtils.getBitmapFormPost("https://api.remote-cam.example/?s=Ucam.commandImg.user_get_image", paramsMap);

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ImageView imageView = findViewById(R.id.remote_image);
                                    if (bmp != null) {
                                        imageView.setImageBitmap(bmp);
                                        bPreViewImage = true;
                                    }
                                }
                            });

                            // Re-armed from the background task after the fetch returns, so image
                            // requests never overlap. Each next fetch starts 100 ms after the
                            // previous one ends.
                            mHandler.sendEmptyMessageDelayed(HANDEL_GETREMOTE_IMAGE, 100);
                        }
                    });
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires requestWindowFeature before setContentView, and setFeatureInt for the
        // custom title after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gpcam_remote);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);

        ActivityManager.get().addActivity(this);

        MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));

        View back_button = findViewById(R.id.app_back);
        back_button.setOnClickListener(this);
        View menu_button = findViewById(R.id.app_menu);
        menu_button.setVisibility(View.INVISIBLE);
        TextView textView = findViewById(R.id.app_title);
        textView.setText(R.string.gpcam_remote_title);

        // The image height is 9/16 of the shorter screen side. On 1080x1920, min is 1080 and
        // 1080*9/16 = 607 px after integer division.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int min = Math.min(metrics.heightPixels, metrics.widthPixels);
        int height = min * 9 / 16;
        ImageView imageView = findViewById(R.id.remote_image);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        lp.height = height;
        imageView.setLayoutParams(lp);

        tvCurDevice = findViewById(R.id.rmeote_uuid);
        mStatusProgress = findViewById(R.id.rmeote_progress);
        mListView = findViewById(R.id.rmeote_listview);
        mListAdapter = new GPCamRemoteMsgAdapter(this);
        mListView.setAdapter(mListAdapter);

        findViewById(R.id.remote_takepicture).setOnClickListener(this);
        findViewById(R.id.remote_restart).setOnClickListener(this);
        findViewById(R.id.remote_lock).setOnClickListener(this);
        findViewById(R.id.remote_live).setOnClickListener(this);
        findViewById(R.id.remote_switchcam).setOnClickListener(this);

        // When the camera library reports status 2, its connection is closed and its status
        // cleared before remote control starts.
        int status = CamWrapper.getComWrapperInstance().GPCamGetStatus();
        if (status == 2) {
            CamWrapper.getComWrapperInstance().GPCamDisconnect();
            CamWrapper.getComWrapperInstance().clearStatus();
        }

        // Runs only when this phone is not hosting a hotspot and is joined to a network whose SSID
        // starts with "DVR_". From API 21 the application's SetNetWork(true) is called; below
        // that, that Wi-Fi is closed.
        if (!WiFiManager.isWiFiApEnabled(this)) {
            String ssid = WiFiManager.getSSID(this);
            if(!TextUtils.isEmpty(ssid) && ssid.startsWith("DVR_")) {
                if (Build.VERSION.SDK_INT >= 21) {
                    ((MainApplication) getApplication()).SetNetWork(true);
                } else {
                    WiFiManager.CloseWiFiFromSSID(this, "DVR_");
                }
            }
        }
    }

    /**
     * Caps fontScale at 1 on API 25 and lower by changing the shared configuration in place. For
     * example, a user scale of 1.3 becomes 1. The >1 check means the update runs only while the
     * scale is still above 1.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            if (config.fontScale > 1) {
                config.fontScale = 1;
                res.updateConfiguration(config, res.getDisplayMetrics());
            }
        }
        return res;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Above API 25 the base context is replaced with one whose configuration has fontScale 1,
        // so getResources needs no change there.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            Configuration configuration = newBase.getResources().getConfiguration();
            configuration.fontScale = 1;
            Context context = newBase.createConfigurationContext(configuration);
            super.attachBaseContext(context);
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManager.get().finishActivity(this);
        // A dialog still showing would be attached to a window that is going away, so it is
        // dismissed here.
        if (mPopDialog != null && mPopDialog.isShowing()) {
            mPopDialog.dismiss();
            mPopDialog = null;
        }
        // Mirrors onCreate. When not hosting a hotspot, RemoveNetWork is called, and on API 21+
        // SetNetWork(false) is also called.
        if (!WiFiManager.isWiFiApEnabled(this)) {
            MainApplication mainApplication = (MainApplication) getApplication();
            mainApplication.RemoveNetWork();
            if (Build.VERSION.SDK_INT >= 21)
                mainApplication.SetNetWork(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is cleared first and the queue emptied, which stops every polling loop.
        mActive = false;
        mHandler.removeCallbacksAndMessages(null);
        // Command 4 with param 0 stops the live stream. Its success path still sends
        // HANDEL_UPDATE_CMDSTATUS, but mActive is now false, so that message is dropped.
        sendRemoteCmd(4, 0); //关闭实时流
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag must be true before the sends below, or their messages would be dropped. The
        // command-status loop is not started here; only a successful send starts it.
        mActive = true;
        // Shown while the device list is being fetched. It is hidden once a device is selected or
        // a command result arrives.
        mStatusProgress.setVisibility(View.VISIBLE);
        mHandler.sendEmptyMessage(HANDEL_UPDATE_USER);
        mHandler.sendEmptyMessage(HANDEL_UPDATE_MSGNUM);
        mHandler.sendEmptyMessage(HANDEL_GETREMOTE_IMAGE);
    }

    @Override
    public void onClick(View v) {
        // Each button maps to a command number and param for sendRemoteCmd. Live uses command 4
        // with param 1, and onPause sends 4 with param 0.
        switch (v.getId()) {
            case R.id.app_back:
                onBackPressed();
                break;
            case R.id.app_menu:
                break;
            case R.id.remote_live:
                sendRemoteCmd(4, 1); //打开实时流
                break;
            case R.id.remote_lock:
                //加锁当前视频
                sendRemoteCmd(6, 0);
                break;
            case R.id.remote_restart:
                //重新启动
                sendRemoteCmd(2,0);
                break;
            case R.id.remote_switchcam:
                //切换摄像头
                sendRemoteCmd(10,0);
                break;
            case R.id.remote_takepicture:
                //拍照
                sendRemoteCmd(3, 0);
                break;
        }
    }


    /**
     * Sends one command for the selected device on the thread pool. On code 1 it adds a "sent"
     * line stamped with send_time, shows the progress bar and starts the status loop. Otherwise it
     * shows a toast built from getCodeString.
     */
    private void sendRemoteCmd(final int cmd, final int param) {
        // With no device selected it only shows a "device offline" toast on the calling thread,
        // and nothing is sent.
        if (TextUtils.isEmpty(mCurUserUuid)) {
            Toast.makeText(this, "设备不在线", Toast.LENGTH_SHORT).show();
            return;
        }
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put("user_name", AppPreference.get().getUserName());
                paramsMap.put("user_token", AppPreference.get().getUserToken());
                paramsMap.put("cmd", cmd + "");
                paramsMap.put("param", param + "");
                paramsMap.put("uuid", mCurUserUuid);
                String text = HttpUtils.submitText("https://api.remote-cam.example/?s=Ucam.command.send_by_user", paramsMap);
                int code = 0;
                String send_time = "";
                if (!TextUtils.isEmpty(text) && text.length() > 4) {
                    try {
                        JSONObject jsonObject = new JSONObject(text);
                        // code is read before send_time. If send_time is missing, the exception
                        // leaves code at 1, so the send still counts as a success, with an empty
                        // time.
                        code = jsonObject.optInt("code");
                        send_time = jsonObject.getString("send_time");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (code == 1) {
                    final String ftime = send_time;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mStatusProgress.setVisibility(View.VISIBLE);
                            mListAdapter.addItem("发送" + getCmdString(cmd) + "成功！", ftime, true);
                            mListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mListView.setSelection(mListAdapter.getCount() - 1);
                                }
                            });
                        }
                    });
                    // Handler messages may be sent from the pool thread. The status loop's
                    // removeMessages keeps repeated sends from stacking timers.
                    mHandler.sendEmptyMessage(HANDEL_UPDATE_CMDSTATUS);
                } else {
                    // For example, code 103 adds the repeat-command text to the toast. Code 0,
                    // from an empty or unparsable reply, adds an empty suffix.
                    final int fcode = code;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GpCamRemoteActivity.this, "发送" + getCmdString(cmd) + "失败 " + getCodeString(fcode), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Lists each uuid as both the label and the value of a single-choice item. Confirm with a
     * choice selects that device and starts the image loop. Cancel, or confirm with nothing
     * chosen, schedules another device-list check after 2 s.
     */
    private void showChoiceDialog(final ArrayList<String> list) {
        // Any earlier dialog is dismissed so only one is tracked in mPopDialog.
        if (mPopDialog != null && mPopDialog.isShowing()) {
            mPopDialog.dismiss();
            mPopDialog = null;
        }
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_list_dialog, null);
        TextView title = (TextView) contentView.findViewById(R.id.dialog_title);
        View msg = contentView.findViewById(R.id.dialog_msg);
        msg.setVisibility(View.GONE);
        TextView cancel = (TextView) contentView.findViewById(R.id.dialog_bt1);
        TextView ensure = (TextView) contentView.findViewById(R.id.dialog_bt2);
        title.setText(R.string.gpcam_ssly_framerate);
        cancel.setText(R.string.prompt_cancel);
        ensure.setText(R.string.prompt_ok);

        ListView listView = (ListView) contentView.findViewById(R.id.dialog_list);
        final GPCamSettingSChoiceListAdapter adapter = new GPCamSettingSChoiceListAdapter(this);
        listView.setAdapter(adapter);

        int size = list.size();
        for (int i = 0; i < size; i++) {
            String name = list.get(i);
            adapter.addItem(name, name, false);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap only marks the choice; nothing is applied until the confirm button.
                adapter.setChoice(position);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopDialog.dismiss();
                mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_USER, 2000);
            }
        });

        ensure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GPCamSettingSChoiceListAdapter.SingleChoiceItem choiceItem = adapter.getChoice();
                if (choiceItem != null) {
                    mCurUserUuid = choiceItem.value;
                    mHandler.sendEmptyMessage(HANDEL_GETREMOTE_IMAGE);
                    mStatusProgress.setVisibility(View.INVISIBLE);
                    tvCurDevice.setText(mCurUserUuid);
                } else {
                    mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_USER, 2000);
                }
                mPopDialog.dismiss();
            }
        });

        // The content view is set after show(), and the window is then sized to 7/8 of the screen
        // width. For example, 1080 px gives 945 px, with the height wrapping the content.
        mPopDialog = new AlertDialog.Builder(this).create();
        mPopDialog.show();
        mPopDialog.setContentView(contentView);
        android.view.WindowManager.LayoutParams layoutParams = mPopDialog.getWindow().getAttributes();
        int width = getResources().getDisplayMetrics().widthPixels;
        layoutParams.width = width * 7 / 8;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mPopDialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Maps a command number to its display label. It covers the numbers the buttons send plus 1,
     * and any other number gets the unknown-command label.
     */
    private String getCmdString(int cmd) {
        String cmdStr = "未知命令";
        switch (cmd) {
            case 1:
                cmdStr = "关机";
                break;
            case 2:
                cmdStr = "重启";
                break;
            case 3:
                cmdStr = "拍照";
                break;
            case 4:
                cmdStr = "打开实时流";
                break;
            case 6:
                cmdStr = "加锁当前视频";
                break;
            case 10:
                cmdStr = "切换摄像头";
                break;
        }
        return cmdStr;
    }

    /**
     * Maps a service error code to toast text. Codes not listed, including 0, give an empty
     * string.
     */
    private String getCodeString(int code) {
        String codeStr = "";
        switch (code) {
            case 2:
                codeStr = "用户验证失败!";
                break;
            case 100:
                codeStr = "设备不在线!";
                break;
            case 101:
                codeStr = "用户不在线";
                break;
            case 102:
                codeStr = "已发送命令未完成！";
                break;
            case 103:
                codeStr = "重复命令！";
                break;
            case 201:
                codeStr = "查询失败！";
                break;
            case 202:
                codeStr = "执行失败！";
                break;
            case 203:
                codeStr = "无数据！";
                break;
        }
        return codeStr;
    }

    /**
     * Maps a device status to result text. Statuses 3 and 4 break without assigning, so they keep
     * the initial label, meaning failed because the device is offline. Any unlisted status gets
     * the unknown-result label.
     */
    private String getStatusString(int status) {
        String statusStr = "执行失败，设备不在线";
        switch (status) {
            case 2:
                statusStr = "执行成功";
                break;
            case 3:
            case 4:
                break;
            case 10:
                statusStr = "执行失败";
                break;
            case 11:
                statusStr = "执行失败, 未插入SD卡";
                break;
            default:
                statusStr = "未知结果";
                break;
        }
        return statusStr;
    }
}
