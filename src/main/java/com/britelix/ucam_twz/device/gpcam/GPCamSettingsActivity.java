/*
 * Shows a camera's settings as a preference list built from a JSON menu file in the app's cache
 * folder. Taps, switches and seek-bar releases become set-parameter commands sent through the
 * shared CamWrapper instance. onCreate opens a non-cancelable loading dialog. onResume registers
 * this activity as the status callback, then either asks the device for Menu.json or, when the
 * status is not 2, loads the cached copy. Device replies arrive in onStatus and are posted to
 * mHandler, so ParseGPCamStatus runs on the main thread, where it reloads the list, closes the
 * loading dialog or finishes the activity.
 */
package com.britelix.ucam_twz.device.gpcam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_twz.R;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;
import com.britelix.view.HzPreference;

import tortenia.com.GPCamLib.CamWrapper;
import tortenia.com.GPCamLib.GPJsonParse;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CamWrapperStatusCallback so the camera library can report command results; onResume
 * registers this instance and onBackPressed clears the registration.
 */
public class GPCamSettingsActivity extends PreferenceActivity implements View.OnClickListener,
        CamWrapper.CamWrapperStatusCallback {

    /**
     * Root screen created in onCreate; UpdateSettingListView empties and refills it each time a
     * menu is loaded.
     */
    private PreferenceScreen mScreen;

    /**
     * Public and static, so its value outlives any single instance. It starts true and is set
     * false when a menu-file ack arrives; while it is true, onResume requests Menu.json again even
     * if a list is already loaded.
     */
    public static boolean bReLoadSettings = true;

    private final static String TAG = "SettingActivity";
    /**
     * Message code used by onStatus and matched in mHandler.
     */
    private final static int HANDEL_SETTINGS_STATUS = 1;

    GPJsonParse m_GPJsonParse;
    /**
     * Parsed top-level menu entries. It is null until the first RdLoadData call, and
     * UpdateSettingListView iterates it directly, so it must be loaded before the list is built.
     */
    private ArrayList<GPJsonParse.GPJsonClassItem> m_MenuList = null;
    /**
     * Set in onCreate to the cache video folder plus "Menu.json", the same file name onResume
     * requests from the device.
     */
    private String m_strFilePath = "";

    /**
     * Holds whichever choice or confirm dialog is open; showChoiceDialog and showMessageDialog
     * dismiss the previous one before creating a new one.
     */
    private AlertDialog mPopDialog = null;
    /**
     * The loading dialog from showLoadingDialog; it is closed by acks, by errors and by the
     * cached-load path in onResume.
     */
    private AlertDialog m_Dialog = null;
    /**
     * Read by the delayed runnable in onCreate; while it is false, the loading dialog becomes
     * cancelable after 10 seconds.
     */
    private boolean m_bDismiss = false;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        // A custom title must be requested before content is set, and PreferenceActivity sets its
        // content in super.onCreate, so this call has to come first.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        // Inflates app_title into the title bar; the findViewById calls below find their views in
        // that layout.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        findViewById(R.id.app_back).setOnClickListener(this);
        findViewById(R.id.app_menu).setOnClickListener(this);
        // The menu button starts hidden and becomes visible only after the ten-tap sequence on the
        // version row.
        findViewById(R.id.app_menu).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.app_title)).setText(R.string.opt_settings);
        // Registers with ActivityManager; onDestroy calls finishActivity to undo this.
        ActivityManager.get().addActivity(this);
        MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));

        ListView v = getListView();
        if (v != null) {
            v.setPadding(0, v.getPaddingTop(), 0, v.getPaddingBottom());
            v.setBackgroundColor(getResources().getColor(R.color.app_style_bg));
            // Divider height is 10 dp converted to pixels, e.g. density 3.0 gives 30 px.
            v.setDividerHeight((int) (10 * getResources().getDisplayMetrics().density));
        }

        // The screen starts empty and is filled once the menu data is available.
        mScreen = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(mScreen);

        m_GPJsonParse = new GPJsonParse();

        m_strFilePath = MainUtils.getCacheVideoPath(GPCamSettingsActivity.this) + File.separator + "Menu.json";

        // showLoadingDialog makes this dialog non-cancelable, so the user cannot dismiss it until
        // an ack, the cached-load path or the 10-second runnable allows it.
        showLoadingDialog(getResources().getString(R.string.Getting_menu));
        // let the user cancel the loading dialog after 10 seconds
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // When m_bDismiss is set, the dialog keeps its non-cancelable state.
                if (m_bDismiss) {
                    return;
                }
                ((GPCamSettingsActivity) GPCamSettingsActivity.this).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads m_Dialog when the runnable fires, so if showLoadingDialog has
                        // replaced the dialog by then (e.g. for a setting change), the newer
                        // dialog is the one made cancelable.
                        if (m_Dialog != null && m_Dialog.isShowing()) {
                            m_Dialog.setCancelable(true);
                        }

                    }
                });

            }
        }, 10000);

    }


    /**
     * On API 25 and below, caps the font scale at 1 by changing the shared configuration on each
     * call. A user scale of 1.3 becomes 1.0, while 0.85 is left unchanged.
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();

        if (Build.VERSION.SDK_INT <= 25) {
            if (configuration.fontScale > 1.f) {
                configuration.fontScale = 1.f;
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            }
        }

        return resources;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Above API 25, swaps in a context whose fontScale is exactly 1, so both larger and
        // smaller user scales are reset; getResources then finds no scale above 1 to change.
        if (Build.VERSION.SDK_INT > 25) {
            // keep text at the default font scale
            Configuration configurationHZ = newBase.getResources().getConfiguration();
            configurationHZ.fontScale = 1.f;
            super.attachBaseContext(newBase.createConfigurationContext(configurationHZ));
        } else {
            super.attachBaseContext(newBase);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers on each resume so replies are delivered to this instance.
        CamWrapper.getComWrapperInstance().setStatusCallback(this);

        // Status 2 is the state in which the other handlers allow commands; in that state the menu
        // is fetched from the device, otherwise the cached file is used.
        if (CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2) {
            try {
                // Waits 500 ms before the mode command is sent.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            CamWrapper.getComWrapperInstance().GPCamSendSetMode(3);
            // The file is requested only when no list exists yet or the static flag asks for a
            // reload; otherwise the list already shown stays as it is.
            if (m_MenuList == null || bReLoadSettings == true) {
                CamWrapper.getComWrapperInstance().SetGPCamSendGetParameterFile("Menu.json");
            }
        } else {
            // Cached path: loads whatever Menu.json is on disk and closes the loading dialog at
            // once, since no device reply will come to close it.
            m_MenuList = m_GPJsonParse.RdLoadData(m_strFilePath);
            UpdateSettingListView();
            if (m_Dialog != null && m_Dialog.isShowing()) {
                m_Dialog.dismiss();
                m_Dialog = null;
            }
        }
        return;
    }


    @Override
    public void onBackPressed() {
        // Clears queued commands and unregisters the callback before leaving, so later replies do
        // not reach a finishing activity.
        CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
        CamWrapper.getComWrapperInstance().setStatusCallback(null);
        super.onBackPressed();
        Log.e(TAG, "onBackPressed GPCamClearCommandQueue");

        // Dismisses both dialogs so no dialog window outlives the activity.
        if (mPopDialog != null && mPopDialog.isShowing()) {
            mPopDialog.dismiss();
            mPopDialog = null;
        }
        if (m_Dialog != null && m_Dialog.isShowing()) {
            m_Dialog.dismiss();
            m_Dialog = null;
        }
    }


    @Override
    protected void onDestroy() {
        // Drops the pending 10-second runnable and any queued status messages so none of them run
        // after destruction.
        mHandler.removeCallbacksAndMessages(null);
        ActivityManager.get().finishActivity(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_back: {
                // The title-bar back button goes through onBackPressed, so both exit paths clear
                // the command queue and the callback.
                onBackPressed();
                break;
            }
            case R.id.app_menu: {
                // Dialog reached only through the hidden menu button. The positive button upgrades
                // from a local file, the neutral button downloads a file and the negative button
                // only closes the dialog.
                new AlertDialog.Builder(this)
                        .setMessage("测试固件升级，非专业人员请勿使用， 否则会造成机器无法正常使用。强制使用造成的后果请自行承担，谢谢！")
                        .setPositiveButton("本地升级", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any status other than 2 gets the not-connected toast and no
                                // upgrade.
                                if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
                                    Toast.makeText(GPCamSettingsActivity.this, R.string.device_no_connected, Toast.LENGTH_LONG).show();
                                    return;
                                }

                                // Looks in MEDIA_FOLDER first and then in cache/gpcamver, which is
                                // where the online download writes, so a downloaded file is found
                                // here.
                                File file = new File(MainUtils.MEDIA_FOLDER + File.separator + "sica_wifidvr_upgrade.bin");
                                if (!file.exists()) {
                                    file = new File(MainUtils.getCachePath(GPCamSettingsActivity.this) + "/gpcamver/sica_wifidvr_upgrade.bin");
                                }

                                // The chosen absolute path is passed as the "path" extra to
                                // GPFWUpgradeActivity.
                                if (file.exists()) {
                                    Intent intent = new Intent();
                                    intent.setClass(GPCamSettingsActivity.this, GPFWUpgradeActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("path", file.getAbsolutePath());
                                    startActivity(intent);
                                } else {
                                    // Shows the app_new toast when neither location has the file.
                                    Toast.makeText(GPCamSettingsActivity.this, R.string.app_new, Toast.LENGTH_SHORT).show();
                                }

                            }
                        }).setNeutralButton("在线下载", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Network and file work runs off the main thread, and every toast
                                // is posted back through mHandler.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        String cachejsonfile = MainUtils.getCachePath(GPCamSettingsActivity.this) + "/update_gcam.json";
                                        String deviceid = GPCamPreference.get().getGpCamDeviceId();
                                        String oldversion = GPCamPreference.get().getGpCamVersion();
                                        // When getupdateJsonText reports success, the firmware
                                        // info is read from update_gcam.json in the cache folder.
                                        if (GPFWUpgradeActivity.getupdateJsonText(GPCamSettingsActivity.this, true)) {
                                            GPFWUpgradeActivity.GpCamBinInfo info = GPFWUpgradeActivity.getBinInfo(cachejsonfile);
                                            // Downloads only if the info parsed, the stored device
                                            // ID is non-empty and matches the info's ID, and
                                            // checkNewVersion accepts the new version; any other
                                            // outcome falls through to the app_new toast.
                                            if (info != null
                                                    && !TextUtils.isEmpty(deviceid)
                                                    && deviceid.equals(info.deviceid)
                                                    && GPFWUpgradeActivity.checkNewVersion(oldversion, info.newversion)) {
                                                String binfile = MainUtils.getCachePath(GPCamSettingsActivity.this) + "/gpcamver/sica_wifidvr_upgrade.bin";
                                                File file = new File(binfile);
                                                // Removes an earlier file first, so the MD5 check
                                                // below sees only the bytes just downloaded.
                                                if (file.exists()) {
                                                    file.delete();
                                                }

                                                HttpUtils.downFile(GPCamSettingsActivity.this, info.url, binfile);
                                                // On an MD5 mismatch the file is deleted, so the
                                                // local-upgrade button will not pick it up.
                                                if (!MainUtils.checkMd5(binfile, info.md5)) {
                                                    file.delete();
                                                    mHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(
                                                                    GPCamSettingsActivity.this,
                                                                    R.string.gpcam_update_errorfile,
                                                                    Toast.LENGTH_SHORT).show();
                                                        }
                                                    });

                                                } else {
                                                    mHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(
                                                                    GPCamSettingsActivity.this,
                                                                    R.string.file_down_successful,
                                                                    Toast.LENGTH_SHORT).show();
                                                        }
                                                    });

                                                }
                                                // Returns early so the app_new toast below is not
                                                // shown after a download attempt.
                                                return;
                                            }
                                        }

                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(GPCamSettingsActivity.this, R.string.app_new, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }.start();
                            }
                        })
                        .setNegativeButton(R.string.prompt_no, null).show();
                break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Created without a looper argument, so it binds to the thread that builds the activity, the
     * main thread. That moves ParseGPCamStatus onto the UI thread whatever thread the library
     * calls onStatus from.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case HANDEL_SETTINGS_STATUS: {
                    ParseGPCamStatus(msg.getData());
                }
                break;
                default:
                    break;
            }
        }
    };

    public void onStatus(int nCmdIndex, int nCmdType, int nCmdMode,
                         int nCmdID, int bufLen, byte[] buf) {
        // Packs every callback argument into a Bundle under the keys that ParseGPCamStatus reads
        // back.
        Message msg = new Message();
        msg.what = HANDEL_SETTINGS_STATUS;
        Bundle b = new Bundle();
        b.putInt("CmdIndex", nCmdIndex);
        b.putInt("CmdType", nCmdType);
        b.putInt("CmdMode", nCmdMode);
        b.putInt("CmdID", nCmdID);
        b.putInt("DataSize", bufLen);
        b.putByteArray("Data", buf);
        msg.setData(b);
        mHandler.sendMessage(msg);
    }

    /**
     * Dispatches on type first, then on mode and command ID. Only a few combinations change the
     * UI; the rest only log.
     */
    private void ParseGPCamStatus(Bundle b) {
        int nCmdIndex = b.getInt("CmdIndex");
        int nCmdType = b.getInt("CmdType");
        int nCmdMode = b.getInt("CmdMode");
        int nCmdID = b.getInt("CmdID");
        int nDataSize = b.getInt("DataSize");
        byte[] data = b.getByteArray("Data");

        // type 2: ack
        if (nCmdType == 2) {
            switch (nCmdMode) {
                case 0: {
                    // menu file received
                    if (nCmdID == 2) {
                        // Clearing the flag stops the next onResume from requesting the file
                        // again. The list is then rebuilt from the file now on disk.
                        bReLoadSettings = false;
                        m_MenuList = m_GPJsonParse.RdLoadData(m_strFilePath);
                        UpdateSettingListView();
                        if (m_Dialog != null && m_Dialog.isShowing()) {
                            m_Dialog.dismiss();
                            m_Dialog = null;
                        }
                    }
                    break;
                }
                case 0xFF: {
                    Log.e(TAG, "GPSOCK_MODE_Vendor ... ");
                    break;
                }
                case 4: {
                    Log.e(TAG, "GPSOCK_MODE_Menu ... ");
                    // A set-parameter ack closes the loading dialog opened by SendSetParameter.
                    // The size check stops the four-byte copy from reading past a shorter buffer.
                    if (nCmdID == 1) {//setParameterAck

                        if (nDataSize >= 4) {
                            byte data4[] = new byte[4];
                            System.arraycopy(data, 0, data4, 0, 4);
                            CamWrapper.byteToInt(data4);
                        }
                        if (m_Dialog != null && m_Dialog.isShowing()) {
                            m_Dialog.dismiss();
                            m_Dialog = null;
                        }
                    }
                    break;
                }
                case 1: {
                    Log.e(TAG, "GPSOCK_MODE_Record ... ");
                    break;
                }
                case 2: {
                    Log.e(TAG, "GPSOCK_MODE_CapturePicture ... ");
                    break;
                }
                case 3: {
                    Log.e(TAG, "GPSOCK_MODE_Playback ... ");
                    break;
                }
                default:
                    break;
            }
        } else if (nCmdType == 3) {
            // type 3: error
            int nErrorCode = (0x00FF & data[0]) + ((0x00FF & data[1]) << 8);
            // Errors for mode 4 with command ID 0 or 1 close the loading dialog, so the user is
            // not left behind a non-cancelable dialog.
            if ((nCmdMode == 4)
                    && (nCmdID == 0 || nCmdID == 1)) {
                if (m_Dialog != null && m_Dialog.isShowing()) {
                    m_Dialog.dismiss();
                    m_Dialog = null;
                }
            }

            switch (nErrorCode) {
                case 0xFFFF:
                    Log.e(TAG, "Error_ServerIsBusy ... ");
                    break;
                case 0xFFFE:
                    Log.e(TAG, "Error_InvalidCommand ... ");
                    break;
                case 0xFFFD:
                    Log.e(TAG, "Error_RequestTimeOut ... ");
                    break;
                case 0xFFFC:
                    Log.e(TAG, "Error_ModeError ... ");
                    break;
                case 0xFFFB:
                    Log.e(TAG, "Error_NoStorage ... ");
                    break;
                case 0xFFFA:
                    Log.e(TAG, "Error_WriteFail ... ");
                    break;
                case 0xFFF9:
                    Log.e(TAG, "Error_GetFileListFail ... ");
                    break;
                case 0xFFF8:
                    Log.e(TAG, "Error_GetThumbnailFail ... ");
                    break;
                case 0xFFF7:
                    Log.e(TAG, "Error_FullStorage ... ");
                    break;
                // This case has no break, so it logs both messages and then disconnects and
                // finishes, the same as 0xFFC0. The codes above it only log.
                case 0xFFC1:
                    Log.e(TAG, "Error_SocketClosed ... ");
                case 0xFFC0:
                    Log.e(TAG, "Error_LostConnection ...");
                    CamWrapper.getComWrapperInstance().GPCamDisconnect();
                    finish();
            }
        }
    }

    /**
     * Maps class IDs 1 to 9 to localized titles; any other ID returns the passed-in name
     * unchanged, e.g. cid 10 returns strName.
     */
    public String getTitleFromCid(int cid, String title) {
        switch (cid) {
            case 1:
                title = getResources().getString(R.string.gpcam_soundsettings);
                break;
            case 2:
                title = getResources().getString(R.string.gpcam_imagesettings);
                break;
            case 3:
                title = getResources().getString(R.string.gpcam_voicesettings);
                break;
            case 4:
                title = getResources().getString(R.string.gpcam_cloudsettings);
                break;
            case 5:
                title = getResources().getString(R.string.gpcam_safesettings);
                break;
            case 6:
                title = getResources().getString(R.string.gpcam_ssly);
                break;
            case 7:
                title = getResources().getString(R.string.gpcam_format);
                break;
            case 8:
                title = getResources().getString(R.string.gpcam_device_connname);
                break;
            case 9:
                title = getResources().getString(R.string.gpcam_gj_version);
                break;
        }
        return title;
    }

    /**
     * Types 0 to 2 show the default value text, except that ID 7 always shows the format-SD
     * string. Type 3 shows the name of the sub-item whose value equals the class default; the last
     * match wins, and no match leaves the summary empty. Other types get an empty summary.
     */
    public String getSummaryFromItem(final GPJsonParse.GPJsonClassItem classitem) {
        String summary = "";
        if (classitem.i32Type == 0 || classitem.i32Type == 1 || classitem.i32Type == 2) {
            if (!TextUtils.isEmpty(classitem.strDefaultValue)) {
                summary = classitem.strDefaultValue;
            }

            switch (classitem.i32ID) {
                case 7:
                    summary = getResources().getString(R.string.gpcam_format_sd);
                    break;
                default:
                    break;
            }
        } else if (classitem.i32Type == 3) {//choice
            for (int i = 0; i < classitem.mitems.size(); i++) {
                GPJsonParse.GPJsonItem subitemdata = classitem.mitems.get(i);
                if (classitem.strDefaultValue.equals(subitemdata.strDefaultValue)) {
                    summary = subitemdata.strName;
                }
            }
        }
        return summary;
    }

    /**
     * Rebuilds the list from scratch: it clears the screen, adds one HzPreference per menu entry,
     * then adds a fixed firmware-update entry at the end. m_MenuList must be non-null.
     */
    public void UpdateSettingListView() {
        mScreen.removeAll();
        for (int j = 0; j < m_MenuList.size(); j++) {
            final GPJsonParse.GPJsonClassItem classitem = m_MenuList.get(j);
            HzPreference mPref = new HzPreference(this, null);
            mPref.setTitle(getTitleFromCid(classitem.i32CID, classitem.strName));
            mPref.setKeyId(classitem.i32ID);

            int iconid = getIconIdFromCid(classitem.i32CID);
            // getIconIdFromCid returns 0 for unknown class IDs, which means no icon is set.
            if (iconid > 0) {
                mPref.setIcon(iconid);
            }

            // Type 0 entries only display text; their click listener acts only on class 9, the tap
            // counter below.
            if (classitem.i32Type == 0) {
                mPref.setSummary(getSummaryFromItem(classitem));
                mPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // ten quick taps on the version item reveal the upgrade menu
                        if (classitem.i32CID == 9) {
                            // Each tap increments the count, and the first tap records the start
                            // time. For taps 1 to 9, a gap over 1000 ms since the previous tap
                            // resets the count; otherwise the start time moves to this tap, so the
                            // limit applies to each gap and not to the total. Example: taps every
                            // 300 ms reveal the menu on the tenth tap at 2700 ms.
                            ViewTitleClickCnt++;
                            if (ViewTitleClickCnt == 1) {
                                ViewTitleClickStartTime = System.currentTimeMillis();
                            }

                            if (ViewTitleClickCnt <= 9) {
                                ViewTitleClickStopTime = System.currentTimeMillis();
                                if ((ViewTitleClickStopTime - ViewTitleClickStartTime) > 1000) {
                                    ViewTitleClickStartTime = 0;
                                    ViewTitleClickStopTime = 0;
                                    ViewTitleClickCnt = 0;
                                } else {
                                    ViewTitleClickStartTime = ViewTitleClickStopTime;
                                }
                            }

                            // On the tenth tap the count resets in either case, but the menu
                            // button appears only if this last gap was also within one second.
                            if (ViewTitleClickCnt >= 10) {
                                ViewTitleClickStopTime = System.currentTimeMillis();
                                if ((ViewTitleClickStopTime - ViewTitleClickStartTime) > 1000) {
                                    ViewTitleClickStartTime = 0;
                                    ViewTitleClickStopTime = 0;
                                    ViewTitleClickCnt = 0;
                                } else {
                                    ViewTitleClickStartTime = 0;
                                    ViewTitleClickStopTime = 0;
                                    ViewTitleClickCnt = 0;
                                    findViewById(R.id.app_menu).setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        return true;
                    }
                });
            } else if (classitem.i32Type == 1) {
                // Type 1 is a one-shot action. Class 7 asks for confirmation first; other classes
                // send a single zero byte for the item ID at once.
                mPref.setOptId(R.drawable.ic_next);
                mPref.setSummary(getSummaryFromItem(classitem));
                mPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (classitem.i32CID == 7) {
                            showMessageDialog(classitem.i32ID, classitem.strName, classitem.strDefaultValue);
                        } else {
                            byte[] buf = new byte[1];
                            buf[0] = (byte) 0x0000;
                            SendSetParameter(classitem.i32ID, 1, buf);
                        }
                        return true;
                    }
                });
            } else if (classitem.i32Type == 2) {
                // Type 2 consumes the click and does nothing else.
                mPref.setOptId(R.drawable.ic_next);
                mPref.setSummary(getSummaryFromItem(classitem));
                mPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        return true;
                    }
                });
            } else if (classitem.i32Type == 3) {
                // Type 3 opens a single-choice dialog; nothing is sent until its OK button is
                // pressed.
                mPref.setOptId(R.drawable.ic_next);
                mPref.setSummary(getSummaryFromItem(classitem));
                mPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showChoiceDialog(classitem);
                        return true;
                    }
                });
            } else if (classitem.i32Type == 4) {
                // Type 4 is a switch that is on only when the default value parses to 1; a
                // non-numeric default makes Integer.valueOf throw NumberFormatException.
                mPref.setOnCheckedChangeListener(mOnCheckedChangeListener);
                mPref.setSwitchOn(Integer.valueOf(classitem.strDefaultValue) == 1);
            } else if (classitem.i32Type == 5) {
                mPref.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
                // Type 5 is a seek bar whose progress is the parsed default value and whose
                // maximum is i32Max.
                mPref.setSeekbarProgress(Integer.valueOf(classitem.strDefaultValue), classitem.i32Max);
            } else if (classitem.i32Type == 0xff) {
                // Type 0xff opens GPCamSettingSecondaryActivity for this class ID, passing the
                // same title that this row shows.
                mPref.setOptId(R.drawable.ic_next);
                mPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intentTo = new Intent();
                        intentTo.setClass(GPCamSettingsActivity.this, GPCamSettingSecondaryActivity.class);
                        intentTo.putExtra("classid", classitem.i32CID);
                        intentTo.putExtra("classtitle", getTitleFromCid(classitem.i32CID, classitem.strName));
                        startActivity(intentTo);
                        return true;
                    }
                });
            }
            mScreen.addPreference(mPref);
        }

        // The firmware-update entry is added on every rebuild, whatever the menu contains.
        HzPreference mHelpPref = new HzPreference(this, null);
        mHelpPref.setOptId(R.drawable.ic_next);
        mHelpPref.setIcon(R.drawable.ic_device_update);
        mHelpPref.setTitle(R.string.gpcam_gj_update);
        mHelpPref.setSummary(R.string.app_update_title);
        mHelpPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Returns false when the status is not 2, so no upgrade check starts.
                if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
                    Toast.makeText(GPCamSettingsActivity.this, R.string.device_no_connected, Toast.LENGTH_LONG).show();
                    return false;
                }

                // When m_bApMode is set, the check runs in the background like the online
                // download, but it uses CamWrapper's device ID and firmware version. The upgrade
                // activity is started without a path extra and only when a newer version matches;
                // otherwise it opens directly.
                if (CamWrapper.m_bApMode) {
                    new Thread() {
                        @Override
                        public void run() {
                            String cachejsonfile = MainUtils.getCachePath(GPCamSettingsActivity.this) + "/update_gcam.json";
                            if (GPFWUpgradeActivity.getupdateJsonText(GPCamSettingsActivity.this, false)) {
                                GPFWUpgradeActivity.GpCamBinInfo info = GPFWUpgradeActivity.getBinInfo(cachejsonfile);
                                if (info != null
                                        && !TextUtils.isEmpty(CamWrapper.m_DeviceId)
                                        && CamWrapper.m_DeviceId.equals(info.deviceid)
                                        && GPFWUpgradeActivity.checkNewVersion(CamWrapper.getComWrapperInstance().getFirmware(), info.newversion)) {
                                    Intent intent = new Intent();
                                    intent.setClass(GPCamSettingsActivity.this, GPFWUpgradeActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    return;
                                }
                            }

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(GPCamSettingsActivity.this, R.string.app_new, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }.start();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(GPCamSettingsActivity.this, GPFWUpgradeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                return true;
            }
        });
        mScreen.addPreference(mHelpPref);
    }


    //============================================================================================
    private void showChoiceDialog(final GPJsonParse.GPJsonClassItem classitem) {
        if (mPopDialog != null && mPopDialog.isShowing()) {
            mPopDialog.dismiss();
            mPopDialog = null;
        }

        final LayoutInflater inflater = LayoutInflater.from(this);
        View contentView = inflater.inflate(R.layout.dialog_list_dialog, null);
        TextView tv = (TextView) contentView.findViewById(R.id.dialog_title);
        TextView tv_msg = (TextView) contentView.findViewById(R.id.dialog_msg);
        tv_msg.setVisibility(View.GONE);
        TextView bt1 = (TextView) contentView.findViewById(R.id.dialog_bt1);
        TextView bt2 = (TextView) contentView.findViewById(R.id.dialog_bt2);

        tv.setText(R.string.gpcam_ssly_framerate);

        bt1.setText(R.string.prompt_cancel);
        bt2.setText(R.string.prompt_ok);

        final ListView alsm_list = (ListView) contentView.findViewById(R.id.dialog_list);

        final GPCamSettingSChoiceListAdapter settingsadapter = new GPCamSettingSChoiceListAdapter(this);
        alsm_list.setAdapter(settingsadapter);

        for (int s = 0; s < classitem.mitems.size(); s++) {
            GPJsonParse.GPJsonItem subitemdata = classitem.mitems.get(s);
            settingsadapter.addItem(subitemdata.strName, subitemdata.strDefaultValue, classitem.strDefaultValue.equals(subitemdata.strDefaultValue));
        }

        alsm_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selecting a row only changes the adapter's choice; the OK button sends it.
                settingsadapter.setChoice(position);
            }
        });
        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopDialog.dismiss();
            }
        });

        bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GPCamSettingSChoiceListAdapter.SingleChoiceItem items = settingsadapter.getChoice();
                if (items != null) {
                    // The chosen value is sent as its string bytes, e.g. "30" gives two bytes, so
                    // dataSize is the byte length and not the number value.
                    byte[] tmpBuf = items.value.getBytes();
                    SendSetParameter(classitem.i32ID, tmpBuf.length, tmpBuf);
                }

                mPopDialog.dismiss();
            }
        });

        // setContentView is called after show, so the custom layout replaces the dialog's own
        // content.
        mPopDialog = new AlertDialog.Builder(this).create();
        mPopDialog.show();
        mPopDialog.setContentView(contentView);

        WindowManager.LayoutParams param = mPopDialog.getWindow().getAttributes();
        // The dialog takes 7/8 of the screen width, e.g. 1080 px gives 945 px; its height wraps
        // the content.
        param.width = (getResources().getDisplayMetrics().widthPixels) * 7 / 8;
        param.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mPopDialog.getWindow().setAttributes(param);
    }


    /**
     * Confirm dialog used for class 7 items. Cancel only closes it; OK sends a single zero byte
     * for the given ID.
     */
    private void showMessageDialog(final int id, final String title, final String strText) {

        if (mPopDialog != null && mPopDialog.isShowing()) {
            mPopDialog.dismiss();
            mPopDialog = null;
        }

        final LayoutInflater inflater = LayoutInflater.from(this);
        View contentView = inflater.inflate(R.layout.message_dialog, null);
        TextView tv = (TextView) contentView.findViewById(R.id.dialog_title);
        TextView tv_msg = (TextView) contentView.findViewById(R.id.dialog_msg);
        TextView bt1 = (TextView) contentView.findViewById(R.id.dialog_bt1);
        TextView bt2 = (TextView) contentView.findViewById(R.id.dialog_bt2);

        bt1.setText(R.string.prompt_cancel);
        bt2.setText(R.string.prompt_ok);

        tv.setText(title);
        tv_msg.setText(strText);

        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopDialog.dismiss();
                mPopDialog = null;
            }
        });


        bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte[] buf = new byte[1];
                buf[0] = (byte) 0x0000;
                SendSetParameter(id, 1, buf);

                mPopDialog.dismiss();
                mPopDialog = null;
            }
        });


        mPopDialog = new AlertDialog.Builder(this).create();
        mPopDialog.show();
        mPopDialog.setContentView(contentView);

        WindowManager.LayoutParams param = mPopDialog.getWindow().getAttributes();
        param.width = (getResources().getDisplayMetrics().widthPixels) * 7 / 8;
        param.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mPopDialog.getWindow().setAttributes(param);
    }

    /**
     * Checks run in this order: connection status, then the SD requirement for ID 519, then the
     * loading dialog, then the send. Returns 0 when a check fails, otherwise the value returned by
     * GPCamSendSetParameter.
     */
    private int SendSetParameter(int cmdID, int dataSize, byte[] data) {

        int  ret = 0;

        Log.e(TAG, "GPCamSendSetParameter ... ");
        if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
            Toast.makeText(GPCamSettingsActivity.this, R.string.ucam_not_connect, Toast.LENGTH_SHORT).show();
            return 0;
        }

        // this setting needs an SD card in the device
        if (cmdID == 519 && CamWrapper.m_bHasSD == false) {
            Toast.makeText(GPCamSettingsActivity.this, R.string.ucam_file_nosd, Toast.LENGTH_SHORT).show();
            return 0;
        }

        // ParseGPCamStatus closes this dialog on a mode 4 set ack or on a mode 4 error for ID 0 or
        // 1.
        showLoadingDialog(getResources().getString(R.string.Setting_menu));
        ret = CamWrapper.getComWrapperInstance().GPCamSendSetParameter(cmdID, dataSize, data);
        return ret;
    }

    //============================================================================================
    private void showLoadingDialog(final String text) {
        if (m_Dialog != null && m_Dialog.isShowing()) {
            m_Dialog.dismiss();
            m_Dialog = null;
        }

        final LayoutInflater inflater = LayoutInflater.from(this);
        View contentView = inflater.inflate(R.layout.dialog_loading, null);

        TextView dialog_msg = (TextView) contentView.findViewById(R.id.dialog_msg);
        dialog_msg.setText(text);

        m_Dialog = new AlertDialog.Builder(this).create();
        m_Dialog.setCancelable(false);
        m_Dialog.show();
        m_Dialog.setContentView(contentView);

        WindowManager.LayoutParams param = m_Dialog.getWindow().getAttributes();
        param.width = (getResources().getDisplayMetrics().widthPixels) * 7 / 8;
        param.height = WindowManager.LayoutParams.WRAP_CONTENT;
        m_Dialog.getWindow().setAttributes(param);
    }

    /**
     * Returns a drawable for class IDs 1 to 9 and 0 for any other ID; UpdateSettingListView sets
     * an icon only when the value is above 0.
     */
    public int getIconIdFromCid(int cid) {
        int id = 0;
        switch (cid) {
            case 1:
                id = R.drawable.ic_device_sound;
                break;
            case 2:
                id = R.drawable.ic_device_image;
                break;
            case 3:
                id = R.drawable.ic_device_voice;
                break;
            case 4:
                id = R.drawable.ic_device_cloud;
                break;
            case 5:
                id = R.drawable.ic_device_safe;
                break;
            case 6:
                id = R.drawable.ic_device_ssly;
                break;
            case 7:
                id = R.drawable.ic_device_format;
                break;
            case 8:
                id = R.drawable.ic_device_bind;
                break;
            case 9:
                id = R.drawable.ic_device_version;
                break;
        }
        return id;
    }


    //============================================================================================

    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            int settingId = (Integer) buttonView.getTag();
            if (isChecked) {
                byte[] buf = new byte[1];
                buf[0] = (byte) 0x0001;
                SendSetParameter(settingId, 1, buf);
            } else {
                byte[] buf = new byte[1];
                buf[0] = (byte) 0x0000;
                SendSetParameter(settingId, 1, buf);
            }
        }
    };

    /**
     * Sends only when the touch ends, not while dragging, so one drag gives one command.
     */
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int settingId = (Integer) seekBar.getTag();
            byte[] buf = new byte[1];
            // Progress is cast to a single byte: 200 becomes 0xC8, a negative Java byte with the
            // same bits.
            buf[0] = (byte) seekBar.getProgress();
            SendSetParameter(settingId, 1, buf);
        }
    };

    //============================================================
    long ViewTitleClickCnt = 0;
    /**
     * Together with ViewTitleClickCnt, holds the tap-sequence state that only the class-9 listener
     * reads and resets.
     */
    long ViewTitleClickStartTime = 0;
    long ViewTitleClickStopTime = 0;

    //============================================================
}
