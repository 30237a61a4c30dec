/*
 * Runs a firmware upgrade of a camera reached through CamWrapper. It starts from a file path
 * passed as the "path" intent extra. Without one, a background thread first turns the camera's
 * network on, reads the cached update JSON or fetches it, and checks the device id and version. It
 * then downloads and MD5-checks the image and posts its path back to mHandler. StartUpgradeFW
 * loads the whole image, validates it and sends a download request with length and checksum. Each
 * camera reply then reaches onStatus, is moved onto mHandler and handled by parsegetStatus. That
 * method calls SendRawData once per acknowledgement, which sends the data chunks, then a
 * zero-length packet, then the upgrade command. The transfer state is shared across these calls,
 * and any error reply tears the connection down and closes the screen.
 */
package com.britelix.ucam_twz.device.gpcam;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_twz.MainApplication;
import com.britelix.ucam_twz.MainTabActivity;
import com.britelix.ucam_twz.R;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;

import tortenia.com.GPCamLib.CamWrapper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GPFWUpgradeActivity extends Activity implements CamWrapper.CamWrapperStatusCallback {
	
	private static String TAG = "Hz-GPFWUpgradeService";
	/**
	 * The first four bytes of the image must equal one of these two strings, ignoring case, or
	 * StartUpgradeFW rejects the file.
	 */
	private static String DEVICE_FW_HEADER = "SPII";
	private static String DEVICE_FW_HEADER2 = "PGps";
	/**
	 * Message codes for mHandler: 1 carries a camera reply, 2 starts the update check, and 3
	 * carries the image path in obj, where a null obj just closes the screen.
	 */
	private static final int HANDEL_UPGRADE_CHECK = 2;
	private static final int HANDEL_UPGRADE_STATUS = 1;
    private static final int HANDEL_UPGRADE_SEND = 3;

	private ProgressBar m_DownloadBar;
	private TextView m_tvText;
	private ProgressBar m_LoadBar;
	/**
	 * The whole image is held in memory while it is sent; StartUpgradeFW fills it and SendRawData
	 * slices it.
	 */
	private byte[] m_byAryBinData = null;
	/**
	 * m_i32Index is the offset of the next byte to send and m_i32Left the bytes still unsent, so
	 * after every chunk their sum stays equal to m_i32Total.
	 */
	private int m_i32Index = 0;
	private int m_i32Left = 0;
	private int m_i32Total = 0;
	/**
	 * Set once the zero-length end packet has gone out; SendRawData and onDestroy both check it so
	 * that packet is sent only once.
	 */
	private boolean _bIsFinish = false;
	/**
	 * Set when the success reply arrives, so error replies that come afterwards are ignored
	 * instead of tearing the connection down.
	 */
	private boolean m_bExit = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_gpcam_upgrade);
		ActivityManager.get().addActivity(this);
		m_LoadBar = (ProgressBar) findViewById(R.id.upgrade_load_data);
		m_DownloadBar = (ProgressBar) findViewById(R.id.upgrade_down_data);
		m_DownloadBar.setVisibility(View.GONE);
		m_tvText = (TextView) findViewById(R.id.upgrade_text);
		setFinishOnTouchOutside(false);
		// The camera is asked to switch to mode value 3 before either the check or the direct
		// upgrade begins.
		CamWrapper.getComWrapperInstance().GPCamSendSetMode(3);
		String path = getIntent().getStringExtra("path");
		// A null or empty path goes through the handler, so the check begins after onCreate
		// returns and then runs on its own thread.
		if(TextUtils.isEmpty(path)){
			//检查更新，Handel中继续处理
			mHandler.sendEmptyMessage(HANDEL_UPGRADE_CHECK);
		}else{
			//直接升级
			StartUpgradeFW(path);
		}
	}

	@Override
	public Resources getResources() {
		// On API 25 and older the font scale is capped at 1.0 by updating the configuration in
		// place; newer versions use attachBaseContext instead.
		Resources res = super.getResources();
		Configuration config = res.getConfiguration();
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && config.fontScale > 1.0f) {
			config.fontScale = 1.0f;
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
		return res;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// On newer versions a context is built with fontScale 1.0, so layout text ignores the
		// user's font size setting.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
			Configuration configuration = newBase.getResources().getConfiguration();
			configuration.fontScale = 1.0F;
			Context context = newBase.createConfigurationContext(configuration);
			super.attachBaseContext(context);
		} else {
			super.attachBaseContext(newBase);
		}
	}
    
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
        // If the screen is destroyed mid-transfer, the zero-length packet still ends the raw data
        // stream, and the flag stops it being sent twice.
        if (_bIsFinish == false){
        	Log.e("Hz", "send data finish 1  ");
	        CamWrapper.getComWrapperInstance().GPCamSendFirmwareRawData(0,new byte[0]);
		    _bIsFinish = true;
        }
        ActivityManager.get().finishActivity(GPFWUpgradeActivity.this);
	}
	/**
	 * Index of the latest firmware-mode reply; onPause aborts this command.
	 */
	private int _i32CommandIndex = 0;
    @Override
	protected void onPause() {
		// Only while the camera status is 2 are pending commands cleared and the last one aborted;
		// the callback is then removed so a paused screen receives no replies.
		if (CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2) {
			CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
			CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
		}

		CamWrapper.getComWrapperInstance().setStatusCallback(null);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// finish() does not return early, so the status callback is still registered even when the
		// screen is closing.
		if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
			finish();
		}
		CamWrapper.getComWrapperInstance().setStatusCallback(this);
	}

	//清除缓存文件
	private void deleteGpUpateFile() {
		// Both the cached update JSON and the downloaded image directory are removed, so the next
		// check fetches fresh data.
		File upDataFile = new File(MainUtils.getCachePath(this) + "/update_gcam.json");
		if (upDataFile.exists()) {
			upDataFile.delete();
		}
		File gpCamDir = new File(MainUtils.getCachePath(this) +"/gpcamver");
		if(gpCamDir.exists()){
			MainUtils.deleteFile(gpCamDir);
		}
	}
	
    /**
     * Resets the transfer state, then loads and checks the image; each failure shows its own
     * message, clears the cache and closes the screen.
     */
    public void StartUpgradeFW(String file_path)
    {			
		m_bExit = false;
    	m_i32Total = 0;
    	m_i32Index = 0;
		_bIsFinish = false;
    	m_tvText.setText(R.string.FWUpgrade_load);
    	File  fwBinFile = new File(file_path);
    	if (!fwBinFile.exists()) {
    		Toast.makeText(GPFWUpgradeActivity.this, getResources().getString(R.string.FWUpgrade_failed1), Toast.LENGTH_SHORT).show();
    		deleteGpUpateFile();
    		finish();
    		return;
    	}
    	// Files over 10,000,000 bytes are refused, which also keeps m_i32Index*100 in SendRawData
    	// below the int limit.
    	final int FWLength = (int)fwBinFile.length();
    	if(FWLength>10000000){
    		Toast.makeText(GPFWUpgradeActivity.this, getResources().getString(R.string.FWUpgrade_failed2), Toast.LENGTH_SHORT).show();
    		deleteGpUpateFile();
    		finish();
    		return;
    	}
		DataInputStream in;
		try {
			// readFully throws if the file yields fewer bytes than its reported length, and that
			// case is handled as a read failure below.
			m_byAryBinData = new byte[FWLength];
			in = new DataInputStream(new FileInputStream(fwBinFile));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			Toast.makeText(GPFWUpgradeActivity.this, getResources().getString(R.string.FWUpgrade_failed3), Toast.LENGTH_SHORT).show();
			deleteGpUpateFile();
			finish();
			return;
		}
        try {
			in.readFully(m_byAryBinData);
		} catch (IOException e1) {
			e1.printStackTrace();
			Toast.makeText(GPFWUpgradeActivity.this, getResources().getString(R.string.FWUpgrade_failed3), Toast.LENGTH_SHORT).show();
			deleteGpUpateFile();
			finish();
			return;
		}
        if (m_byAryBinData.length <= 0) {	
    		Toast.makeText(GPFWUpgradeActivity.this, getResources().getString(R.string.FWUpgrade_failed3), Toast.LENGTH_SHORT).show();
    		deleteGpUpateFile();
    		finish();
    		return;
        }
   	    // Only the first four bytes are compared; if the encoding is unsupported, the exception is
   	    // just logged and the upgrade goes on.
   	    byte[] upgradeDataFirm = Arrays.copyOfRange(m_byAryBinData, 0, 4);
		try {
			String mFirm = new String(upgradeDataFirm, "UTF-8");
			if (!mFirm.equalsIgnoreCase(DEVICE_FW_HEADER) && !mFirm.equalsIgnoreCase(DEVICE_FW_HEADER2)) {
    			Toast.makeText(GPFWUpgradeActivity.this, getResources().getString(R.string.FWUpgrade_failed4), Toast.LENGTH_SHORT).show();
        		deleteGpUpateFile();
	    		finish();
				return;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	
	    
	    // The checksum is the sum of every byte read as unsigned and kept in a long; for example
	    // bytes 0xFF and 0x01 give 256.
	    long verifyCheckSum = 0;
        for (int i = 0; i < m_byAryBinData.length; i++) {
        	verifyCheckSum += (m_byAryBinData[i] & 0xFF);
        }
        m_i32Left  = m_byAryBinData.length;
        m_i32Total = m_byAryBinData.length;		
		m_tvText.setText(R.string.FWUpgrade_download);	
		m_LoadBar.setVisibility(View.GONE);
		m_DownloadBar.setVisibility(View.VISIBLE);
		m_DownloadBar.setMax(100);

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The camera answers this request with command id 0, and that reply triggers the first
		// SendRawData call through parsegetStatus.
		CamWrapper.getComWrapperInstance().GPCamSendFirmwareDownload(FWLength,verifyCheckSum);
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Called once per acknowledged command; progress is set from the bytes already sent, before
     * the next chunk is cut.
     */
    private void SendRawData()
    {
    	if(m_DownloadBar==null || m_i32Total==0){
    		return;
    	}
    	// Integer percentage: for example index 4096 of total 10000 gives 40.
    	int currentProcess = m_i32Index*100/m_i32Total;
    	m_DownloadBar.setProgress(currentProcess);
    	// The chunk size is 1024, or 2048 when the stored device id starts with "1167" or "1177".
    	int data_length = 1024;
		String id = GPCamPreference.get().getGpCamDeviceId();
		if(!TextUtils.isEmpty(id) && (id.startsWith("1167")||id.startsWith("1177"))){
			data_length = 2048;
		}
    	byte[] data_set = new byte[data_length];
        if (m_i32Left > 0) {	
	        // Full chunks go out while more than one chunk remains; the tail is sent with its
	        // exact length, for example 5000 bytes in 2048-byte chunks ends with 904.
	        if (m_i32Left > data_length) {
	     	   data_set = Arrays.copyOfRange(m_byAryBinData, m_i32Index, m_i32Index+data_length);
	     	   m_i32Index += data_length;
	     	   m_i32Left  -= data_length;
	        } else {
				data_length   = m_i32Left;
				data_set = Arrays.copyOfRange(m_byAryBinData, m_i32Index, m_i32Index+data_length);
				m_i32Index += data_length;
				m_i32Left  -= data_length;
	        }
	        CamWrapper.getComWrapperInstance().GPCamSendFirmwareRawData(data_length,data_set);
        } else {
        	// After the data runs out, the first acknowledgement sends the zero-length end packet
        	// and the next one sends the upgrade command.
        	if (_bIsFinish == false){
        		data_length = 0;
        		CamWrapper.getComWrapperInstance().GPCamSendFirmwareRawData(data_length, new byte[0]);
        		_bIsFinish = true;
        	} else{
        		CamWrapper.getComWrapperInstance().GPCamSendFirmwareUpgrade();
        	}
        }
    }

	@Override
	public void onStatus(int CmdIndex, int StatusType, int CmdMode, int CmdID,
			int DataSize, byte[] pData) {
		// The reply fields are packed into a Bundle so parsing and view updates run on mHandler's
		// thread rather than the caller's.
		Message msg = new Message();
		msg.what = HANDEL_UPGRADE_STATUS;
		Bundle data = new Bundle();
		data.putInt("CmdIndex", CmdIndex);
		data.putInt("CmdType", StatusType);
		data.putInt("CmdMode", CmdMode);
		data.putInt("CmdID", CmdID);
		data.putInt("DataSize", DataSize);
		data.putByteArray("Data", pData);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
    
	/**
	 * Created in a field initializer, so it uses the looper of the thread that constructs the
	 * activity.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case HANDEL_UPGRADE_STATUS:
					parsegetStatus(msg.getData());
					break;
				case HANDEL_UPGRADE_CHECK:
					StartCheckUpgrade();
					break;
				case HANDEL_UPGRADE_SEND:
					if(msg.obj==null){
						finish();
					}else{
						StartUpgradeFW((String) msg.obj);
					}
					break;
			}
		}
	};

	private void parsegetStatus(Bundle data) {
		final int CmdIndex = data.getInt("CmdIndex");
		int CmdType = data.getInt("CmdType");
		int CmdMode = data.getInt("CmdMode");
		int CmdID = data.getInt("CmdID");
		int DataSize = data.getInt("DataSize");
		byte[] pData = data.getByteArray("Data");

		//命令返回
		if (CmdType == 2) {
			//固件模式
			if (CmdMode == 5) {
				// The index is saved from every mode-5 reply so onPause can abort the command in
				// flight.
				_i32CommandIndex = CmdIndex;
				// Replies with id 0 and id 1 both advance the transfer by one SendRawData step.
				if (CmdID == 0) {
					SendRawData();
					Log.e("Hz", "send data finish GPSOCK_Firmware_CMD_Download  ");
				} else if (CmdID == 1) {
					SendRawData();
					Log.e("Hz", "send data finish GPSOCK_Firmware_CMD_SendRawData  ");
				}
				else if(CmdID == 2){
					// Id 2 means the camera accepted the upgrade: the text changes at once, the
					// link is dropped after 20 s, and the other screens close after 21 s, so the
					// disconnect runs first.
					m_bExit = true;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							m_tvText.setText(R.string.FWUpgrade_download_sucess);
						}
					});
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							CamWrapper.getComWrapperInstance().GPCamDisconnect();
							CamWrapper.getComWrapperInstance().clearStatus();
							deleteGpUpateFile();
							Toast.makeText(GPFWUpgradeActivity.this, getResources().getString(R.string.FWUpgrade_reboot), Toast.LENGTH_SHORT)
									.show();
						}
					}, 20*1000);
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							ActivityManager.get().finishOthersActivity(MainTabActivity.class);
						}
					}, 21*1000);
				}
			}
		//错误信息
		} else if (CmdType == 3) {
			// Once the upgrade has succeeded, a later error reply is ignored.
			if(m_bExit){
				return;
			}
			// The code is a little-endian 16-bit value from the first two bytes; for example
			// {0xFD, 0xFF} gives 0xFFFD.
			int errorCode = (pData[0] & 0xFF) + ((pData[1] & 0xFF) << 8);
			// Each known code is only logged; every error, known or not, falls through to the same
			// teardown below.
			switch (errorCode) {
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
				case 0xFFC0:
					Log.e(TAG, "Error_LostConnection ...");
					break;
				case 0xFFC1:
					Log.e(TAG, "Error_SocketClosed ... ");
					break;
				default:

					break;
			}
			// After an error the cache is cleared, the camera is disconnected and its status
			// cleared, then the screen closes with a failure message.
			deleteGpUpateFile();
			CamWrapper.getComWrapperInstance().GPCamDisconnect();
			CamWrapper.getComWrapperInstance().clearStatus();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(GPFWUpgradeActivity.this,getResources().getString(R.string.FWUpgrade_failed5) , Toast.LENGTH_SHORT)
							.show();
					finish();
				}
			});

		}
	}

	//检查升级包
	private static final String UPDATE_URL = "https://api.firmware-update.example/?s=Ucam.app.firmware_update";
	/**
	 * Filled by getBinInfo from the JSON keys id, url, new_version, update and md5.
	 */
	public static class GpCamBinInfo{
		public String newversion;
		public String deviceid;
		public String update;
		public String url;
		public String md5;
	}
	//执行网络连接、文件验证
	public void StartCheckUpgrade(){
		// Network and file work runs on this thread, and every view change or finish is posted
		// back to mHandler.
		new Thread(){
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						m_tvText.setText(R.string.app_update_title);
					}
				});
				//相机连接网络
				startNet();
				//等待数据连接
				try {
					// Waits one second after turning the network on, before the cache and the
					// server are used.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				//获取当前相机信息
				String deviceId = CamWrapper.getComWrapperInstance().getDeviceId();
				String currentPath =  MainUtils.getCachePath(GPFWUpgradeActivity.this)+"/update_gcam.json";
				// The cached JSON is tried first; the server is asked only when the cache is
				// missing or unusable.
				GpCamBinInfo bininfo = getBinInfo(currentPath);
				//缓存内没有升级包，从网络获取信息
				if(bininfo == null){
					if(!getupdateJsonText(GPFWUpgradeActivity.this,false)){
						bininfo = null;
					}else{
						bininfo = getBinInfo(currentPath);
					}
				}
				//检查 设备id是否为空
				if(bininfo ==null|| TextUtils.isEmpty(deviceId)||!deviceId.equals(bininfo.deviceid)){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(GPFWUpgradeActivity.this, R.string.prompt_download_failed, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
					stopNet();
					return;
				}
				//检查版本是否为最新
				if(!checkNewVersion(CamWrapper.getComWrapperInstance().getFirmware(),bininfo.newversion)){
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(GPFWUpgradeActivity.this, R.string.app_new, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
					stopNet();
					return;
				}
				//开始下载升级包
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						m_tvText.setText(R.string.prompt_download);
					}
				});
				// The image path is named after the new version, and an existing file there is
				// reused without a download but is still MD5-checked.
				String apkFile = MainUtils.getCachePath(GPFWUpgradeActivity.this)+"/gpcamver/"+bininfo.newversion;
				File updateFile = new File(apkFile);
				if(!updateFile.exists()){
					HttpUtils.downFile(GPFWUpgradeActivity.this, bininfo.url, apkFile);
				}
				// On an MD5 mismatch the whole cache is deleted, so the next attempt downloads the
				// image again.
				if(!MainUtils.checkMd5(apkFile, bininfo.md5)){
					deleteGpUpateFile();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(GPFWUpgradeActivity.this, R.string.gpcam_update_errorfile, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
					stopNet();
					return;
				}
				//下载完毕，相机断网
				stopNet();
				// Waits one second after the network is turned off, before the image is handed to
				// StartUpgradeFW.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				//更新固件
				Message msg = Message.obtain();
				// The path is sent back to mHandler, which runs StartUpgradeFW on its own thread.
				msg.what = HANDEL_UPGRADE_SEND;
				msg.obj = apkFile;
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	//连接相机WiFi时开启网络
	public void startNet(){
		// Network is turned on only when the hotspot is off, the current SSID starts with "DVR_",
		// and the device runs API 21 or newer.
		if(!WiFiManager.isWiFiApEnabled(this)){
			String current_ssid = WiFiManager.getSSID(this);
			if(!TextUtils.isEmpty(current_ssid) && current_ssid.startsWith("DVR_")){
				//相机连接开启网络
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					((MainApplication) getApplication()).SetNetWork(true);
				}
			}
		}
	}
	//取消相机连接网络
	public void stopNet(){
		// Unlike startNet, the network is removed and turned off without any check of the SSID.
		if(!WiFiManager.isWiFiApEnabled(this)){
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				MainApplication application = (MainApplication) getApplication();
				application.RemoveNetWork();
				application.SetNetWork(false);
			}
		}
	}

	//获取升级包信息
	public static boolean getupdateJsonText(Context context,boolean is_test) {
		// In test mode the id and version come from stored preferences and "method=test" is added;
		// otherwise the live camera values are sent.
		Map<String, String> params = new HashMap<>();
		String urlString = UPDATE_URL;
		if(is_test){
			String deviceid = GPCamPreference.get().getGpCamDeviceId();
			String version = GPCamPreference.get().getGpCamVersion();
			if(TextUtils.isEmpty(deviceid) || TextUtils.isEmpty(version)){
				return false;
			}
			params.put("method","test");
			params.put("root_id",deviceid);
			params.put("version",version);
		}else{
			//获取当前相机信息
			String deviceId = CamWrapper.getComWrapperInstance().getDeviceId();
			String verson = CamWrapper.getComWrapperInstance().getFirmware();
			if(TextUtils.isEmpty(deviceId)||TextUtils.isEmpty(verson)){
				return false;
			}else{
				params.put("root_id",deviceId);
				params.put("version",verson);
			}
		}
		String json_text = HttpUtils.submitText(urlString, params);
		// A response of four or fewer characters counts as none; only a response with code 1 is
		// saved, to the path that getBinInfo reads.
		if(!TextUtils.isEmpty(json_text)&&json_text.length() > 4){
			try {
				JSONObject json = new JSONObject(json_text);
				int code = json.optInt("code");
				if(code ==1){
					String path = MainUtils.getCachePath(context)+"/update_gcam.json";
					MainUtils.saveJsonText(path,json_text);
					return true;
				}else{
					return false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}
	//从文件路径读取升级信息
	public static GpCamBinInfo getBinInfo(String path){
		// Returns null for empty text, a code other than 1, or invalid JSON; a missing key throws
		// inside getString and also gives null.
		String json_text = MainUtils.getJsonText(path);
		if(!TextUtils.isEmpty(json_text)&&json_text.length() > 4){
			try {
				GpCamBinInfo bininfo = null;
				JSONObject json = new JSONObject(json_text);
				int code = json.optInt("code");
				if(code ==1){
					bininfo = new GpCamBinInfo();
					bininfo.deviceid = json.getString("id");
					bininfo.url = json.getString("url");
					bininfo.newversion = json.getString("new_version");
					bininfo.update = json.getString("update");
					bininfo.md5 = json.getString("md5");
				}
				return bininfo;
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	//检查版本更新，返回true是升级
	public static boolean checkNewVersion(String currentVersion,String newVersion) {

		// Only the part after the last underscore is compared as an integer; for example "X_105"
		// against "X_110" gives true, while equal numbers or non-numeric text give false.
		if(TextUtils.isEmpty(currentVersion)||TextUtils.isEmpty(newVersion)){
			return false;
		}
		try {
			String currentV = currentVersion.substring(currentVersion.lastIndexOf("_") + 1);
			String newV = newVersion.substring(newVersion.lastIndexOf("_") + 1);
			if(Integer.valueOf(newV) > Integer.valueOf(currentV)){
				return true;
			}else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
