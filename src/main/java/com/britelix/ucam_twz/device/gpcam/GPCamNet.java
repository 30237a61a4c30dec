/*
 * Finds cameras on the local network and supplies location text for them. A main-thread Handler
 * runs three self-rescheduling jobs, all started by registerWiFiReceiver: a 15-second Wi‑Fi scan
 * that adds SSIDs starting with "DVR_" to the CamWrapper AP list, an "ip neigh" shell query
 * repeated every 10 or 60 seconds, and a 30-second check that restarts the UDP listener. The
 * listener runs on its own HandlerThread, binds port 8080 and records each "GPLUS" announcement as
 * a MAC/IP pair in the CamWrapper device list. Wi‑Fi and hotspot broadcasts clear both lists and
 * the stored server address, then restart the listener. getGpsValue formats the latest fix from
 * the AMap client or the system LocationManager.
 */
package com.britelix.ucam_twz.device.gpcam;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.britelix.termexec.ShellTermSession;
import com.britelix.ucam_twz.MainApplication;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;

import tortenia.com.GPCamLib.CamWrapper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;

public class GPCamNet {
	private static final String TAG = "Hz-GPCamNet";

	/**
	 * Size of the receive buffer; a longer datagram is cut to this length by
	 * DatagramSocket.receive.
	 */
	private static final int MAX_DATA_PACKET_LENGTH	= 1024;
	/**
	 * mWIFIReceiver turns this action into an immediate HANDEL_UPDATE_EXECIP run, outside the
	 * timer.
	 */
	public static final String ACTION_UPDATE_EXECIP = "com.britelix.ucam_phone.device.gpcam.ACTION_UPDATE_EXECIP";
	/**
	 * Message codes for mHandler; each job reposts its own code, so it keeps repeating until the
	 * messages are removed.
	 */
	private static final int HANDEL_UPDATE_WIFILIST = 1;
	private static final int HANDEL_UPDATE_EXECIP = 2;
	private static final int HANDEL_CHECK_SERVER = 3;
	private Context mContext;

	/**
	 * Created lazily while the hotspot is on and the app is in the foreground, and finished and
	 * dropped otherwise.
	 */
	private ShellTermSession termSession;
	private HandlerThread mDatagramServerThread = null;
	private Handler mDatagramServerHandler = null;
	private DatagramServerRunnable mDatagramServerRunnable = null;
	/**
	 * Pairs register and unregister calls so that repeated calls do nothing.
	 */
	private boolean mbRegisterWiFiReceiver = false;
	private LocationManager mLocationManager;
	private Location mLastLocation = null;
	/**
	 * True only while system location updates are requested; removeGpsLocation relies on it before
	 * touching mLocationManager.
	 */
	private boolean  mbAddGps = false;

	private AMapLocationClient mLocationClient = null;
	private AMapLocation mLastAMapLocation = null;
	/**
	 * True from startLocation until removeAMapLocation; getGpsValue only reads AMap fixes while it
	 * is set.
	 */
	private boolean  mbAddAMapGps = false;

	/**
	 * Created with no Looper argument, so the Handler binds to the Looper of the thread that
	 * builds this object, which must have one.
	 */
	@SuppressLint("HandlerLeak")
	private  Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HANDEL_UPDATE_WIFILIST:{
					// Clears any pending copy first, so a run triggered by a broadcast does not
					// leave two scans queued.
					mHandler.removeMessages(HANDEL_UPDATE_WIFILIST);
					int cameraStatus = CamWrapper.getComWrapperInstance().GPCamGetStatus();
					// The scan is skipped while the status is 2, but the repost below still
					// happens, so scanning resumes once the status changes.
					if ( cameraStatus != 2 ) {
						CamWrapper.getComWrapperInstance().clearDeviceApList();
						WiFiManager.scanWifiList(mContext);
						final List<ScanResult> listWifi = WiFiManager.getWifiList(mContext);
						for(int i =0; i< listWifi.size(); i++)
						{
							ScanResult result = listWifi.get(i);
							if ( !TextUtils.isEmpty(result.SSID) && result.SSID.startsWith("DVR_") ) {
								// The UPDATE_DEVICE broadcast is sent only when the add reports
								// true.
								if ( CamWrapper.getComWrapperInstance().addToDeviceApList(result.SSID, result.SSID) == true ) {
									final Intent intent= new Intent("com.britelix.carcamera.ucam_twz.UPDATE_DEVICE");
									mContext.sendBroadcast(intent);
								}
							}
						}
					}

					mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_WIFILIST, 15000);
				} break;
				case HANDEL_UPDATE_EXECIP:{
					mHandler.removeMessages(HANDEL_UPDATE_EXECIP);
					// The shell query needs both the app in the foreground and the hotspot on; in
					// any other state the session is released.
					if ( MainApplication.isBackground == false && WiFiManager.isWiFiApEnabled(mContext) ) {
						if ( termSession == null ) {
							termSession = new ShellTermSession(mContext);
						}
						// The command's result is not read here.
						termSession.exec("ip neigh");
					}
					else {
						if ( termSession != null ) {
							// Finishing and nulling the session makes the next qualifying run
							// create a fresh one.
							termSession.finish();
							termSession = null;
						}
					}

					int cameraStatus = CamWrapper.getComWrapperInstance().GPCamGetStatus();
					// Polls every 10 s while the status is not 2, and every 60 s once it is.
					if ( cameraStatus != 2 ) {
						mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_EXECIP, 10000);
					}
					else {
						mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_EXECIP, 60000);
					}
				}break;
				case HANDEL_CHECK_SERVER: {
					// isRunning is false both before the loop starts and after it ends.
					// startDatagramServer also refuses while the previous runnable is unfinished,
					// so a listener that is still starting is not duplicated.
					if ( isDatagramServerRunning() == false ) {
						startDatagramServer();
					}
					mHandler.sendEmptyMessageDelayed(HANDEL_CHECK_SERVER, 30*1000);
				} break;
			}
		}
	};

	final BroadcastReceiver mWIFIReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ( WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action) ) {
				int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
				// When Wi‑Fi comes on, the list is rescanned at once, known devices and the saved
				// server address are forgotten, listeners are notified, and the UDP listener is
				// restarted.
				if ( state == WifiManager.WIFI_STATE_ENABLED ) {
					mHandler.sendEmptyMessage(HANDEL_UPDATE_WIFILIST);
					CamWrapper.getComWrapperInstance().clearDeviceList();
					CamWrapper.getComWrapperInstance().clearDeviceApList();
					GPCamPreference.get().setServerAddr("");
					final Intent intentUserInfo= new Intent("com.britelix.carcamera.ucam_twz.UPDATE_DEVICE");
					mContext.sendBroadcast(intentUserInfo);

					startDatagramServer();
				}
			}
			else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action) ) {
				int state = intent.getIntExtra("wifi_state", -1);
				// 13: hotspot enabled
				if ( state == 13 ) {
					CamWrapper.getComWrapperInstance().clearDeviceList();
					CamWrapper.getComWrapperInstance().clearDeviceApList();
					GPCamPreference.get().setServerAddr("");
					final Intent intentUserInfo= new Intent("com.britelix.carcamera.ucam_twz.UPDATE_DEVICE");
					mContext.sendBroadcast(intentUserInfo);

					startDatagramServer();
				}
			}
			else if (ACTION_UPDATE_EXECIP.equals(action) ) {
				mHandler.sendEmptyMessage(HANDEL_UPDATE_EXECIP);
			}
		}
	};

	/**
	 * Nothing runs until registerWiFiReceiver is called.
	 */
	public GPCamNet(Context context) {
		mContext = context;
	}
	
	/**
	 * Registers for Wi‑Fi, hotspot and ACTION_UPDATE_EXECIP broadcasts and starts each of the
	 * three jobs once. A second call before unregisterWiFiReceiver does nothing.
	 */
	public void registerWiFiReceiver() {
		if ( mbRegisterWiFiReceiver == false ) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
			filter.addAction(ACTION_UPDATE_EXECIP);
			mContext.registerReceiver(mWIFIReceiver, filter);
			mbRegisterWiFiReceiver = true;

			mHandler.removeMessages(HANDEL_UPDATE_EXECIP);
			mHandler.sendEmptyMessage(HANDEL_UPDATE_EXECIP);

			mHandler.removeMessages(HANDEL_UPDATE_WIFILIST);
			mHandler.sendEmptyMessage(HANDEL_UPDATE_WIFILIST);

			mHandler.removeMessages(HANDEL_CHECK_SERVER);
			mHandler.sendEmptyMessage(HANDEL_CHECK_SERVER);
		}
	}

	/**
	 * removeCallbacksAndMessages(null) drops everything still queued on mHandler. The UDP listener
	 * and location updates keep running until their own stop methods are called.
	 */
	public void unregisterWiFiReceiver() {
		if ( mbRegisterWiFiReceiver == true ) {
			mContext.unregisterReceiver(mWIFIReceiver);
			mbRegisterWiFiReceiver = false;
			mHandler.removeMessages(HANDEL_UPDATE_EXECIP);
			mHandler.removeMessages(HANDEL_UPDATE_WIFILIST);
			mHandler.removeMessages(HANDEL_CHECK_SERVER);
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Starts only when Wi‑Fi or the hotspot is on, and only when there is no earlier runnable or
	 * it has finished. The HandlerThread is reused across restarts, but a new runnable is needed
	 * because a finished one stays finished.
	 */
	public void startDatagramServer() {
		if ( WiFiManager.isWiFiEnabled(mContext) == false && WiFiManager.isWiFiApEnabled(mContext) == false ) {
			return;
		}

		if ( mDatagramServerRunnable != null && !mDatagramServerRunnable.isFinished() ) {
			return;
		}
		if(mDatagramServerThread == null){
			mDatagramServerThread = new HandlerThread("DatagramServerHandlerThread");
			mDatagramServerThread.start();
			mDatagramServerHandler = new Handler(mDatagramServerThread.getLooper());
		}
		mDatagramServerRunnable = new DatagramServerRunnable();
		mDatagramServerHandler.post(mDatagramServerRunnable);

		Log.e(TAG, "startDatagramServer");
	}

	public boolean isDatagramServerRunning() {
		if(mDatagramServerRunnable != null && mDatagramServerRunnable.isRunning()) {
			return true;
		} 
		return false;
	}

	/**
	 * close sets the exit flag and closes the socket, so a blocked receive throws and the loop
	 * ends. The thread is then quit and all three references cleared. The thread and runnable are
	 * assigned together in startDatagramServer, so a non-null thread implies a runnable.
	 */
	public	void	stopDatagramServer(){
		if(mDatagramServerThread == null)
			return;

		mDatagramServerRunnable.close();
		mDatagramServerHandler.removeCallbacks(mDatagramServerRunnable);
		mDatagramServerThread.quit();
		mDatagramServerThread = null;
		mDatagramServerHandler = null;
		mDatagramServerRunnable = null;
	}

	/**
	 * A disabled GPS provider only triggers a toast; the best enabled provider that meets the
	 * criteria is still used. The last known fix seeds mLastLocation, and updates are requested
	 * every 2000 ms with no minimum distance, delivered on the calling thread's Looper.
	 */
	public void addGpsLocation() {
		if ( mbAddGps ) {
			return;
		}
		if ( mLocationManager == null ) {
			mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		}
		if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
			Toast.makeText(mContext, "gps not open", Toast.LENGTH_SHORT).show();
		}
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(true);
		criteria.setBearingRequired(true);
		criteria.setSpeedRequired(true);
		criteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		String provider = mLocationManager.getBestProvider(criteria, true);
		// getBestProvider with enabledOnly true gives null when no provider is enabled; mbAddGps
		// then stays false, and removeGpsLocation does nothing.
		if ( !TextUtils.isEmpty(provider)) {
			mLastLocation = mLocationManager.getLastKnownLocation(provider);
			mLocationManager.requestLocationUpdates(provider, 2000, 0, mLocationListener);
			mbAddGps = true;
		}
		else {
			mbAddGps = false;
			Log.e(TAG, "location provider is null");
		}
	}

	public void removeGpsLocation(){
		if ( mbAddGps ){
			mLocationManager.removeUpdates(mLocationListener);
			mbAddGps = false;
		}
	}

	/**
	 * Returns "lon lat speed" with speed in km/h, preferring an AMap fix, then a system fix, then
	 * a fixed all-zero string.
	 */
	public String getGpsValue() {
		String gps = null;
		if ( mbAddAMapGps ) {
			if (mLastAMapLocation != null ) {

				double speed = mLastAMapLocation.getSpeed();
				// Converts m/s to km/h and rounds up below: 2.6 m/s gives 9.36, which becomes 10.
				speed = speed * 3.6;
				double lat = mLastAMapLocation.getLatitude();
				double lon = mLastAMapLocation.getLongitude();
				// A position of exactly 0,0 counts as no fix and leaves gps null, so the system
				// fix or the default is used.
				if( lat != 0.0 || lon != 0.0){
					String strLon = MainUtils.changeLon(lon);
					String strLat = MainUtils.changeLat(lat);
					gps = strLon + " " + strLat + " " + (int)Math.ceil(speed);
				}
				// The fix is consumed even when it was 0,0, so each fix is reported at most once;
				// until a new one arrives, the next call falls through.
				mLastAMapLocation = null;
			}
		}

		// Used only when the AMap path produced nothing.
		if ( TextUtils.isEmpty(gps) && mbAddGps ) {
			if (mLastLocation != null ) {

				double speed = mLastLocation.getSpeed();
				speed = speed * 3.6;
				double lat = mLastLocation.getLatitude();
				double lon = mLastLocation.getLongitude();
				if( lat != 0.0 || lon != 0.0){
					String strLon = MainUtils.changeLon(lon);
					String strLat = MainUtils.changeLat(lat);
					gps = strLon + " " + strLat + " " + (int)Math.ceil(speed);
				}
				mLastLocation = null;
			}
		}

		if ( TextUtils.isEmpty(gps) ) {
			gps = "E000.00.00 N00.00.00 0";
		}
		return gps;
	}

	/**
	 * Reuses an existing client and asks for high-accuracy fixes every 2000 ms with caching off.
	 * The listener only stores the newest fix for getGpsValue to consume.
	 */
	public void addAMapLocation() {
		if ( mbAddAMapGps ) {
			return;
		}
		if ( mLocationClient == null ) {
			mLocationClient = new AMapLocationClient(mContext.getApplicationContext());
		}
		//初始化定位参数
		AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
		mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		mLocationOption.setInterval(2000);
		mLocationOption.setNeedAddress(true);
		mLocationOption.setLocationCacheEnable(false);
		mLocationClient.setLocationOption(mLocationOption);
		mLocationClient.setLocationListener(new AMapLocationListener() {
			@Override
			public void onLocationChanged(AMapLocation aMapLocation) {
				mLastAMapLocation = aMapLocation;
			}
		});
		mLocationClient.startLocation();
		mbAddAMapGps = true;
	}

	public void removeAMapLocation() {
		if (mbAddAMapGps	) {
			// onDestroy releases the client and the reference is dropped, so a later
			// addAMapLocation creates a new instance.
			mLocationClient.onDestroy();
			mLocationClient = null;
			mbAddAMapGps = false;
		}
	}

	/**
	 * Only keeps the latest non-null fix; the status and provider callbacks are deliberately
	 * empty.
	 */
	private LocationListener mLocationListener = new LocationListener() {
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		
		@Override
		public void onProviderEnabled(String provider) {
		}
		
		@Override
		public void onProviderDisabled(String provider) {
		}
		
		@Override
		public void onLocationChanged(Location location) {
			if ( location == null ) {
				return;
			}
			mLastLocation = location;
		}
	};
	
	/**
	 * Each instance runs once on the server HandlerThread. mbDatagramServerFinished is set last,
	 * after the socket is released, and the volatile flag lets the main thread see it.
	 */
	class DatagramServerRunnable implements Runnable{

		private boolean mbDatagramServerExitFlag = false;
		private boolean mbDatagramServerRunning = false;
		private volatile boolean mbDatagramServerFinished = false;
		DatagramSocket mDatagramSocket = null;
		@Override
		public void run() {
			String msgReceive;
			
			try {
				// The device list is cleared at start, so it only holds devices that announce
				// after this listener began.
				CamWrapper.getComWrapperInstance().clearDeviceList();
				final Intent intent= new Intent("com.britelix.carcamera.ucam_twz.UPDATE_DEVICE");
				mContext.sendBroadcast(intent);

				// The socket is created unbound so that SO_REUSEADDR can be set before bind; the
				// option has no effect once the socket is bound.
				mDatagramSocket = new DatagramSocket(null);
		
				mDatagramSocket.setReuseAddress(true);
				SocketAddress socketAddress = new InetSocketAddress(8080);
				mDatagramSocket.bind(socketAddress);
			
				// The 6 s timeout wakes receive regularly so the loop can recheck the exit flag; a
				// timeout just continues.
				mDatagramSocket.setSoTimeout(6000);
		
				final byte[] dataRecv = new byte[MAX_DATA_PACKET_LENGTH];

				DatagramPacket packetRecv = new DatagramPacket(dataRecv, dataRecv.length);
			
				while (mbDatagramServerExitFlag == false) 
				{
					mbDatagramServerRunning = true;
					try{
						mDatagramSocket.receive(packetRecv); 
					} catch (SocketTimeoutException c){
						continue;
					} catch(Exception e){
						e.printStackTrace();
						Log.d(TAG, "recv msg error");
						break;
					}

					msgReceive = new String(packetRecv.getData());
					msgReceive = msgReceive.trim();

					// getData returns the whole receive buffer. Bytes 0–4 hold "GPLUS", 5–8 the
					// IPv4 octets and 9–14 the MAC.
					byte[] data = packetRecv.getData();
					// "GPLUS" header, then IPv4 address and MAC address of the device
					if (data != null && data.length > 9
							&& data[0] == 'G' && data[1] == 'P' && data[2] == 'L' && data[3] == 'U' && data[4] == 'S') {
						if (data.length > 16) {
							String ipAddress = String.format("%d.%d.%d.%d", (int)(data[5]&0xff), (int)(data[6]&0xff), (int)(data[7]&0xff), (int)(data[8]&0xff));

							String wifiMac = String.format("%02x:%02x:%02x:%02x:%02x:%02x",(int)(data[9]&0xff), (int)(data[10]&0xff), (int)(data[11]&0xff), (int)(data[12]&0xff), (int)(data[13]&0xff), (int)(data[14]&0xff));
							CamWrapper.getComWrapperInstance().addToDeviceList(wifiMac, ipAddress);

							// Reuses the UPDATE_DEVICE intent built at the start of run.
							mContext.sendBroadcast(intent);
						}
					}
				}
			
			} catch (SocketException e) {
				// Reached when creating, configuring or binding the socket fails, for example when
				// port 8080 cannot be bound.
				e.printStackTrace();
				// Wait for 1 minute before the server may be started again.
				try {
					Thread.sleep(60000);
				} catch (InterruptedException e1)  {
					e1.printStackTrace();
				}
			}

			// Runs after both a normal exit and a failure, so the port is released before the
			// runnable reports finished.
			if ( mDatagramSocket != null ) {
				if ( !mDatagramSocket.isClosed() ) {
					mDatagramSocket.close();
				}
				mDatagramSocket = null;
			}
			mbDatagramServerRunning = false;
			mbDatagramServerFinished = true;
		}	
		
		public boolean isRunning() {
			return mbDatagramServerRunning;
		}

		public boolean isFinished() {
			return mbDatagramServerFinished;
		}

		/**
		 * Called from another thread; closing the socket unblocks a pending receive, which does
		 * not wait for the next timeout.
		 */
		public void close() {
			mbDatagramServerExitFlag = true;
			if ( mDatagramSocket != null ) {
				if ( !mDatagramSocket.isClosed() ) {
					mDatagramSocket.close();
				}
			}
		}
	};
}
