/*
 * Long-running service that, on each start command, starts GPCam networking, location listeners
 * and a GPS send to the device every 2 seconds. On request it also checks for and downloads an
 * update package. Periodic and update work is scheduled through mHandler on the main thread, and
 * the download itself runs on a new thread. Clients bind to reach the instance through
 * DeviceCoreBinder.getService, and onDestroy undoes what onStartCommand set up.
 */
package com.britelix.ucam_twz.device;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.britelix.ucam_twz.device.gpcam.GPCamNet;
import com.britelix.ucam_twz.device.gpcam.GPCamPreference;
import com.britelix.ucam_twz.device.gpcam.GPFWUpgradeActivity;
import com.britelix.utils.AppUtils;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;

import tortenia.com.GPCamLib.CamWrapper;

import java.io.File;
import java.io.IOException;

public class DeviceService extends Service {

	public final static String	DEVICE_UPDATE		= "com.britelix.carcamera.ucam_twz.UPDATE_DEVICE";	//设备核心更新服务名称（重要：请勿随意修改）
	private final static int  	HANDLE_UPDATE_GPCAM	= 1;									//处理插件升级
	private final static int  	HANDEL_UPDATE_GPS	= 2;									//处理GPS信息
	
	private DeviceCoreBinder	mBinder				= new DeviceCoreBinder();				//定义绑定变量
	private GPCamNet			mGpCamNet;															//GPCAM核心API
	
	//定义核心主线程消息处理
	@SuppressLint("HandlerLeak")
	private Handler 	mHandler			= new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			//处理插件升级
			case HANDLE_UPDATE_GPCAM:
				
				// Network and file work run off the main thread. A download happens only when the
				// JSON fetch succeeds, its update field is "1", the target file is absent and
				// inside gpcamver, and checkNewVersion accepts the new version against the stored
				// one; a file failing the MD5 check is deleted.
				Thread thread	= new Thread(){

					@Override
					public void run() {
						//检查更新到指定目录
						boolean flageJson=GPFWUpgradeActivity.getupdateJsonText(DeviceService.this, false);
						if(flageJson){
							String upJsonPath=MainUtils.getCachePath(DeviceService.this)
									+"/update_gcam.json";//1升级文件下载配置文件
							GPFWUpgradeActivity.GpCamBinInfo bin=GPFWUpgradeActivity.getBinInfo(upJsonPath);
							if(bin!=null && "1".equals(bin.update)){//需要更新
								String zipDir=MainUtils.getCachePath(DeviceService.this)
										+"/gpcamver";
								String zipPath=zipDir
										+ "/"+bin.newversion;// 下载保存路径
								File zip = new File(zipPath);
								// An existing file skips the download, and isInsideDir keeps a
								// newversion such as "../x" from writing outside gpcamver.
								if(!zip.exists() && isInsideDir(new File(zipDir), zip)){
									//当前插件版本
									String paVerStr = GPCamPreference.get().getGpCamVersion();
									//是否应该升级
									if(GPFWUpgradeActivity.checkNewVersion(paVerStr, bin.newversion)){
										HttpUtils.downFile(DeviceService.this, bin.url, zipPath);
										//校验
										if(!MainUtils.checkMd5(zipPath, bin.md5)){
											zip.delete();//删除文件
										}
									}
								}
							}
						}
					}
					
				};
				thread.start();
				
			break;
			
			//发送GPS定位信息
			case HANDEL_UPDATE_GPS:
				
				//如果GPCAM用户身份验证成功
				if(CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2 && CamWrapper.m_nModeStatus == 0){
				
					byte[] b = mGpCamNet.getGpsValue().getBytes();
					CamWrapper.getComWrapperInstance().GPCamSendGps(b, b.length);	//发送GPS信息
				}
				// Clearing pending copies before rescheduling leaves a single GPS loop even after
				// several onStartCommand calls.
				mHandler.removeMessages(HANDEL_UPDATE_GPS);
				mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_GPS, 2 * 1000);	//2秒后再次发送GPS信息
			break;
			}
		}
	};
	
	/*
	 *	绑定服务 
	 */
	@Override
	public IBinder onBind(Intent intent)
	{

		// 返回 DeviceCoreBinder 实例
		return mBinder;
	}
	
	/*
	 *	定义服务内核实例 
	 */
	public class DeviceCoreBinder extends Binder
	{
		public DeviceService getService()
		{
			return DeviceService.this;
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	@Override
	public void onCreate() {
		super.onCreate();
		// From API 26 the service runs in the foreground with a minimum-importance notification on
		// its own channel.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager notificationManager = (NotificationManager)
					getSystemService(NOTIFICATION_SERVICE);
			String CHANNEL_ONE_ID = "40";
			String CHANNEL_ONE_NAME = AppUtils.getAppName(DeviceService.this);
			NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
					CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_MIN);
			notificationManager.createNotificationChannel(notificationChannel);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(DeviceService.this, CHANNEL_ONE_ID);

			builder.setAutoCancel(true);
			Notification notification= builder.build();
			startForeground(2, notification);
		}
		// onStartCommand and onDestroy use mGpCamNet, so they rely on onCreate having run first,
		// as the service lifecycle ensures.
		mGpCamNet = new GPCamNet(this);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		//取消注册WiFi广播接收器
		mGpCamNet.unregisterWiFiReceiver();
		//停止数据广播
		mGpCamNet.stopDatagramServer();
		//释放高德地图或者谷歌地图
		mGpCamNet.removeAMapLocation();
		mGpCamNet.removeGpsLocation();
		//停止GPS信息发送
		mHandler.removeMessages(HANDEL_UPDATE_GPS);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		//启动WiFi广播接收器
		mGpCamNet.registerWiFiReceiver();
		//启动数据广播
		mGpCamNet.startDatagramServer();
		//启动GPS信息发送
		mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_GPS, 2 * 1000);
		//启动GPS定位监听（谷歌地图或者高德地图）
		mGpCamNet.addGpsLocation();
		mGpCamNet.addAMapLocation();
		
		return super.onStartCommand(intent, START_STICKY, startId);
	}

	public void checkUpdateGPCam(){
		// Replaces any pending check with one 20 ms later, so rapid calls collapse into a single
		// update thread.
		mHandler.removeMessages(HANDLE_UPDATE_GPCAM);
		mHandler.sendEmptyMessageDelayed(HANDLE_UPDATE_GPCAM, 20);
	}

	/**
	 * Canonical paths resolve ".." and links, and the appended separator stops a sibling such as
	 * "gpcamver2" from matching; an IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}
