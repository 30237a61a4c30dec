/*
 * Lists nearby Wi-Fi networks whose SSID starts with "DVR_", lets the user enter a password for
 * one, joins it and then opens GPCamPreviewActivity. Scanning and joining each run on their own
 * worker thread (WiFIListThread, ConnectWiFIThread). Each thread polls WiFiManager with sleeps and
 * posts its result to mHandler, which updates WIFiAdapter, hides the shared loading dialog and may
 * start the preview. onResume starts a scan, and onPause asks running threads to stop. Text is
 * kept at font scale 1 on every API level.
 */
package com.britelix.ucam_twz.device;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_twz.AppPreference;
import com.britelix.ucam_twz.R;
import com.britelix.ucam_twz.device.gpcam.GPCamPreference;
import com.britelix.ucam_twz.device.gpcam.GPCamPreviewActivity;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;

import java.util.ArrayList;
import java.util.List;

public class DeviceWiFiModeActivity extends Activity implements View.OnClickListener
{
	private ListView		mWifiListView;
	/**
	 * Created during construction on the main thread, so runnables the worker threads post here
	 * run on the UI thread and may touch views and the adapter.
	 */
	private Handler			mHandler = new Handler();
	/**
	 * Holds at most one dialog: showLoadingDialog replaces any visible one and hideLoadingDialog
	 * clears the reference.
	 */
	private AlertDialog		mProgressDialog;
	private WIFiAdapter		mWIFiAdapter;
	private WiFIListThread	mWiFiListThread;
	private ConnectWiFIThread	mConnectWiFIThread;
	/**
	 * Request code checked again in onRequestPermissionsResult to match the callback to this
	 * request.
	 */
	private static final int PERMISSION_CODES = 1002;
	private static final String[]	PERMISSIONS = 
	{
		Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION
	};

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		// Must run before setContentView; the custom title layout is installed after the content
		// view is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_wifimode);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
		// Registered with the app-wide ActivityManager here and removed from it in onDestroy.
		ActivityManager.get().addActivity(this);
		MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));
		findViewById(R.id.app_back).setOnClickListener(this);
		findViewById(R.id.app_menu).setVisibility(View.GONE);
		TextView tvTitle = (TextView)findViewById(R.id.app_title);
		tvTitle.setText(R.string.device_wifi_mode);
		
		findViewById(R.id.wifi_refresh).setOnClickListener(this);
		findViewById(R.id.wifi_search).setOnClickListener(this);
		
		mWifiListView = (ListView)findViewById(R.id.wifi_list);
		mWIFiAdapter = new WIFiAdapter(this);
		mWifiListView.setAdapter(mWIFiAdapter);
		// Tapping a row moves the highlight, which turns that row into the password form in
		// getView.
		mWifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				mWIFiAdapter.setHighLightPosition(position);
			}
		});
	}

	/**
	 * On API 25 and below, any font scale above 1 is reset to 1 in the shared configuration each
	 * time resources are fetched. Newer levels get the same effect from attachBaseContext.
	 */
	@Override public Resources getResources()
	{
		Resources res = super.getResources();
		Configuration config = res.getConfiguration();
		if(Build.VERSION.SDK_INT <= 25)
		{
			if(config.fontScale > 1)
			{
				config.fontScale = 1;
				res.updateConfiguration(config, res.getDisplayMetrics());
			}
		}
		return res;
	}
	
	@Override protected void attachBaseContext(Context newBase)
	{	
		// Above API 25 the base context is replaced by one built from a configuration with
		// fontScale 1, so all resources of this activity ignore the system font size.
		if(Build.VERSION.SDK_INT > 25)
		{
			Configuration configuration = newBase.getResources().getConfiguration();
			configuration.fontScale = 1;
			Context context = newBase.createConfigurationContext(configuration);
			super.attachBaseContext(context);
		}
		else
		{
			super.attachBaseContext(newBase);
		}
	}
	
	@Override protected void onDestroy()
	{
		super.onDestroy();
		ActivityManager.get().finishActivity(this);
	}
	
	/**
	 * stopThread only sets an exit flag that the polling loops check. Dropping the reference lets
	 * the next updateWifiList or connectSSID start a new thread.
	 */
	@Override protected void onPause()
	{
		super.onPause();

		if(null != mWiFiListThread && mWiFiListThread.isRunning())
		{
			mWiFiListThread.stopThread();
			mWiFiListThread = null;
		}

		if(null != mConnectWiFIThread && mConnectWiFIThread.isRunning())
		{
			mConnectWiFIThread.stopThread();
			mConnectWiFIThread = null;
		}
	}
	
	@Override protected void onResume()
	{
		// Runs on every return, including from the system Wi-Fi settings opened by wifi_search, so
		// the list is rescanned each time. On API 23+ location permission is requested first,
		// since scan results depend on it.
		super.onResume();
		if (Build.VERSION.SDK_INT >= 23)
			requestPermission();
		updateWifiList();
	}
	
	@Override public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.app_back:
			{
				onBackPressed();
			}
			break;
		case R.id.wifi_refresh:
			{
				updateWifiList();
			}
			break;
		case R.id.wifi_search:
			{
				try
				{
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_WIFI_SETTINGS);
					startActivity(intent);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			break;
		default:
		}
	}
	
	/**
	 * Any visible dialog is dismissed first, so only one spinner shows even when a scan and a
	 * connect overlap.
	 */
	private void showLoadingDialog(String content)
	{
		if(mProgressDialog != null && mProgressDialog.isShowing())
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		LayoutInflater inflater = LayoutInflater.from(DeviceWiFiModeActivity.this);
     	View view = inflater.inflate(R.layout.dialog_loading, null);
     	((TextView)view.findViewById(R.id.dialog_msg)).setText(content);
        mProgressDialog = new AlertDialog.Builder(DeviceWiFiModeActivity.this).create();
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        // Content is set after show() because AlertDialog installs its own layout when first shown
        // and would replace an earlier view.
        mProgressDialog.setContentView(view);
		WindowManager.LayoutParams lp = mProgressDialog.getWindow().getAttributes();
		// Dialog takes three quarters of the screen width, e.g. 1080 px wide gives 810 px.
		lp.width = getResources().getDisplayMetrics().widthPixels*3/4;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mProgressDialog.getWindow().setAttributes(lp);
	}
	
	public void hideLoadingDialog()
	{
		if(mProgressDialog != null && mProgressDialog.isShowing())
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	/**
	 * Ignored while a scan is still running, so repeated refresh taps don't start parallel scans.
	 */
	public void updateWifiList()
	{
		if(null != mWiFiListThread && mWiFiListThread.isRunning())
			return;
		
		showLoadingDialog(getResources().getString(R.string.device_scaning));
		
		mWiFiListThread = new WiFIListThread();
		mWiFiListThread.startThread();
	}

	/**
	 * Both SSID and password must be non-empty, and only one join attempt runs at a time.
	 */
	public void connectSSID(String SSID, String pass)
	{
		if(TextUtils.isEmpty(SSID) || TextUtils.isEmpty(pass))
			return;

		if(null != mConnectWiFIThread && mConnectWiFIThread.isRunning())
			return;

		showLoadingDialog(getResources().getString(R.string.client_conn_loading));
		
		mConnectWiFIThread = new ConnectWiFIThread(SSID, pass);
		mConnectWiFIThread.startThread();
	}
	
	/**
	 * Backs the list with plain SSID strings. Only the highlighted row shows the password field
	 * and connect button, and all other rows show the SSID alone.
	 */
	public class WIFiAdapter extends BaseAdapter
	{
		private List<String>	mWifiList = new ArrayList<String>();
		/**
		 * Starts at 0, so after each scan the first network shows the password form until another
		 * row is tapped.
		 */
		private int				mHighLightPosition = 0;
		private LayoutInflater	mInflater;
		private Activity		mActivity;

		public void addWifi(String SSID)
		{
			mWifiList.add(SSID);
		}

		public void clear()
		{
			mWifiList.clear();
			mHighLightPosition = 0;
		}

		private class ViewHolder
		{
			ViewGroup	mConnectFrame;
			ViewGroup	mStatusFrame;
			TextView	mSSID1;
			EditText	mPass;
			TextView	mSSID2;
		}

		/**
		 * Clamps into the list range before redrawing, e.g. with 3 entries position 5 becomes 2
		 * and -1 becomes 0.
		 */
		public void setHighLightPosition(int position)
		{
			mHighLightPosition = position;
			if(mHighLightPosition < 0)
				mHighLightPosition = 0;
			if(mHighLightPosition >= mWifiList.size())
				mHighLightPosition = mWifiList.size()-1;
			
			notifyDataSetChanged();
		}

		WIFiAdapter(Activity context)
		{
			this.mActivity = context;
			mInflater = LayoutInflater.from(mActivity);
		}

		@Override
		public int getCount()
		{
			return mWifiList.size();
		}

		@Override
		public Object getItem(int position)
		{
			if (position < 0 || mWifiList.size() == 0 || mWifiList.size() <= position)
				return null;
			
			return mWifiList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.activity_device_wifilistitem, null);
                holder.mConnectFrame = (ViewGroup)convertView.findViewById(R.id.wifi_connect);
                holder.mSSID1 = (TextView)convertView.findViewById(R.id.ssidname1);
                holder.mStatusFrame = (ViewGroup)convertView.findViewById(R.id.wifi_status);
                holder.mSSID2 = (TextView)convertView.findViewById(R.id.ssidname2);
                holder.mPass = (EditText)convertView.findViewById(R.id.ssidpass);
                // Listener is attached once per inflated row and finds its holder through the
                // button's tag. A recycled row therefore always connects with the SSID and
                // password currently bound to it.
                convertView.findViewById(R.id.ssidconnect).setOnClickListener(new View.OnClickListener()
				{
					@Override public void onClick(View arg0)
					{
						ViewHolder holder = (ViewHolder)arg0.getTag();
						connectSSID(holder.mSSID2.getText().toString(), holder.mPass.getEditableText().toString());
					}
				});
                convertView.setTag(holder);
				convertView.findViewById(R.id.ssidconnect).setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.mStatusFrame.setTag(position);

            // Keyboard is hidden on every bind, so redraws after a highlight change close any open
            // input.
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(holder.mPass.getWindowToken(), 0);
            
			String SSID = mWifiList.get(position);
            // Highlighted row puts the SSID into mSSID2, the field the connect button reads, while
            // other rows show it in mSSID1 only.
            if(position == mHighLightPosition)
            {
            	holder.mConnectFrame.setVisibility(View.VISIBLE);
            	holder.mStatusFrame.setVisibility(View.GONE);
            	holder.mSSID2.setText(SSID);
            }
            else
            {
                holder.mSSID1.setText(SSID);
            	holder.mConnectFrame.setVisibility(View.GONE);
            	holder.mStatusFrame.setVisibility(View.VISIBLE);
            }
            return convertView;
		}
	}
	
	/**
	 * Joins one network and reports on the UI thread. Success is judged only by comparing the
	 * current SSID with the requested one.
	 */
	class ConnectWiFIThread extends Thread
	{
		private String mSSID;
		private String mPass;
		private boolean	mbRunning = false;
		private boolean	mbExit = false;

		ConnectWiFIThread(String SSID, String pass)
		{
			mSSID = SSID;
			mPass = pass;
		}
		
		@Override
		public void run()
		{
			mbRunning = true;
			String ssid = WiFiManager.getSSID(DeviceWiFiModeActivity.this);
			if(!mSSID.equals(ssid))
			{
				// Network is always added as WPA with the entered password.
				WiFiManager.addWiFiNetwork(DeviceWiFiModeActivity.this, mSSID, mPass, WiFiManager.WifiSecurityType.WIFICIPHER_WPA);

				// Post-decrement with >= 0 allows 16 checks 200 ms apart, about 3.2 s, ending
				// early on exit or once the SSID matches.
				int retry = 15;
				while (retry-- >= 0 && !mbExit && !mSSID.equals(ssid))
				{
					try
					{
						sleep(200);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}

					ssid = WiFiManager.getSSID(DeviceWiFiModeActivity.this);
				}
			}
			else
			{
				// Already on the requested network: a short wait, then the post below reports
				// success.
				try
				{
					sleep(500);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

			// After the loop, ssid may still be some other network. Any SSID other than the
			// requested one counts as failure below, so the entered credentials are saved and the
			// preview opened only once the requested network is joined.
			final String fssid = ssid;
			mHandler.post(new Runnable()
			{
				@Override public void run()
				{
					hideLoadingDialog();
					
					if(!mSSID.equals(fssid))
						Toast.makeText(DeviceWiFiModeActivity.this, getResources().getString(R.string.ucam_not_connect), Toast.LENGTH_LONG).show();
					else
					{
						// Server name and password are saved only after a confirmed join, keyed by
						// SSID.
						GPCamPreference.get().setServerName(mSSID);
						GPCamPreference.get().setGpWiFiPassWord(mSSID, mPass);
						try
						{
							Intent intent = new Intent();
							intent.setClass(DeviceWiFiModeActivity.this, GPCamPreviewActivity.class);
							// CLEAR_TOP clears any activities above an existing preview instance.
							// finish() then removes this screen from the back stack.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							AppPreference.get().setDeviceSelectFirst(false);
							finish();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			});

			mbRunning = false;
		}
		
		public boolean isRunning()
		{
			return mbRunning;
		}
		
		public void stopThread()
		{
			mbExit = true;
		}
		
		public void startThread()
		{
			mbExit = false;
			start();
		}
	}

	/**
	 * Turns Wi-Fi on if needed, scans, and collects "DVR_" SSIDs, then hands the list to the
	 * adapter on the UI thread.
	 */
	class WiFIListThread extends Thread
	{
		private boolean	mbRunning = false;
		private boolean	mbExit = false;

		@Override
		public void run()
		{
			mbRunning = true;
			final List<String> ssidlist = new ArrayList<String>();
			
			if(!WiFiManager.isWiFiEnabled(DeviceWiFiModeActivity.this))
				WiFiManager.openWiFi(DeviceWiFiModeActivity.this);

			// Waits up to 50 × 100 ms, about 5 s, for Wi-Fi to report enabled. The scan is started
			// after the loop in either case.
			int retry = 50;
			while (retry-- > 0 && !mbExit && !WiFiManager.isWiFiEnabled(DeviceWiFiModeActivity.this))
			{
				try
				{
					sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			
			WiFiManager.scanWifiList(DeviceWiFiModeActivity.this);
			// Gives the scan half a second before the first read of results.
			try
			{
				sleep(500);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			List<ScanResult> scanlist = WiFiManager.getWifiList(DeviceWiFiModeActivity.this);
			// An empty result is re-read up to 10 times 400 ms apart, about 4 s more.
			retry = 10;
			while (retry-- > 0 && !mbExit && scanlist.size() == 0)
			{
				try
				{
					sleep(400);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				
				scanlist = WiFiManager.getWifiList(DeviceWiFiModeActivity.this);
			}
			
			for(int i=0;i<scanlist.size() && !mbExit;i++)
			{
				ScanResult sc = scanlist.get(i);
				// Only SSIDs with the "DVR_" prefix are listed; empty SSIDs, such as hidden
				// networks, are skipped.
				if(!TextUtils.isEmpty(sc.SSID) && sc.SSID.startsWith("DVR_"))
					ssidlist.add(sc.SSID);
			}
			
			mHandler.post(new Runnable()
			{
				@Override public void run()
				{
					// Adapter is cleared and refilled on the UI thread, which also resets the
					// highlight to 0.
					mWIFiAdapter.clear();
					for(int i=0;i<ssidlist.size();i++)
					{
						mWIFiAdapter.addWifi(ssidlist.get(i));
					}
					mWIFiAdapter.notifyDataSetChanged();
					hideLoadingDialog();
					
					// When nothing was found but the phone is already joined to a "DVR_" network,
					// the preview opens directly, and the return skips the GPS hint.
					if(ssidlist.size() == 0)
					{
						String ssid = WiFiManager.getSSID(DeviceWiFiModeActivity.this);
						if(!TextUtils.isEmpty(ssid) && ssid.startsWith("DVR_"))
						{
							try
							{
								Intent intent = new Intent();
								intent.setClass(DeviceWiFiModeActivity.this, GPCamPreviewActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								AppPreference.get().setDeviceSelectFirst(false);
								finish();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							return;
						}
					}
					
					// An empty scan with location services off shows a hint to turn GPS on,
					// because Android can withhold scan results while location is off.
					if(ssidlist.size() == 0 && !MainUtils.isGpsEnabled(DeviceWiFiModeActivity.this))
						Toast.makeText(DeviceWiFiModeActivity.this, getResources().getString(R.string.open_gps), Toast.LENGTH_LONG).show();
				}
			});
			
			mbRunning = false;
		}
		
		public boolean isRunning()
		{
			return mbRunning;
		}
		
		public void stopThread()
		{
			mbExit = true;
		}
		
		public void startThread()
		{
			mbExit = false;
			start();
		}
	}

	/**
	 * Requests only the location permissions not yet granted and makes no call when both are
	 * already held.
	 */
	@TargetApi(23) private void requestPermission(){
		List<String> applyPermissions = new ArrayList<>();
		for (String permission:PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(this, permission)
					!= PackageManager.PERMISSION_GRANTED) {
				applyPermissions.add(permission);
			}
		}
		if (applyPermissions.size() > 0) {
			requestPermissions(applyPermissions.toArray(new String[applyPermissions.size()]),
					PERMISSION_CODES);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Any single denial in the result shows one long toast; nothing else changes and scanning
		// continues.
		if (requestCode == PERMISSION_CODES && grantResults.length > 0) {
			boolean isAllGranted = true;
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
					isAllGranted = false;
				}
			}
			if (!isAllGranted) {
				Toast.makeText(this, "您取消了部分权限， 部分功能将无法正常使用， 影响app的体验！",
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
