/*
 * Device tab that inflates a DeviceBeginFrame and passes the fragment's lifecycle on to it: create
 * when the view is built, pause and resume with the fragment and whenever it is hidden or shown,
 * and destroy with the view. When the tab is shown while the phone's Wi-Fi hotspot is off, it
 * calls SetNetWork(false) on the application first, on API 21 and above only.
 */
package com.britelix.ucam_twz;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.britelix.ucam_twz.device.DeviceBeginFrame;
import com.britelix.utils.WiFiManager;

public class TabDeviceFragment extends Fragment 
{
	private DeviceBeginFrame mDeviceAddFrame;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{	
		mDeviceAddFrame = (DeviceBeginFrame)inflater.inflate(R.layout.device_begin_frame, container, false);
		
		mDeviceAddFrame.createFrame(getActivity());
		
		return mDeviceAddFrame;
	}
	
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
		
		if (null != mDeviceAddFrame)
		{
			mDeviceAddFrame.destoryFrame();
		}
	}

	@Override
	public void onPause() 
	{	
		super.onPause();
		
		if (null != mDeviceAddFrame)
		{
			mDeviceAddFrame.pauseFrame();
		}
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		
		if (null != mDeviceAddFrame)
		{
			mDeviceAddFrame.resumeFrame();
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		
		if (null != mDeviceAddFrame)
		{
			if (hidden)
			{
				mDeviceAddFrame.pauseFrame();
			}
			else
			{
				if(!WiFiManager.isWiFiApEnabled(getContext()))
				{
					MainApplication application = (MainApplication)getActivity().getApplication();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					{
						application.SetNetWork(false);
					}
				}
				
				mDeviceAddFrame.resumeFrame();
			}
		}
	}
	
	/**
	 * The frame decides whether back is consumed, and false tells MainTabActivity to stop there;
	 * without a frame it returns true so the activity handles the press.
	 */
	public boolean onBackPressed()
	{
		if (null != mDeviceAddFrame) 
		{
			return mDeviceAddFrame.onBackPressed();
		}
		
		return true;
	}
	
	public boolean isReadyForChange()
	{
		return true;
	}
}
