/*
 * Forum tab that inflates a ForumView and forwards lifecycle events, configuration changes and
 * activity results to it. Hiding the tab pauses the view. Each time the tab is shown, the network
 * is adjusted before the view resumes: a camera connection with status 2 outside AP mode is
 * dropped and cleared. Then, if the hotspot is off and Wi-Fi is joined to a DVR_ network, the
 * application's SetNetWork(true) runs on API 21 and above, or that Wi-Fi is closed on older
 * versions; with the hotspot on, RemoveNetWork runs instead.
 */
package com.britelix.ucam_twz;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.britelix.ucam_twz.forum.ForumView;
import com.britelix.utils.WiFiManager;

import tortenia.com.GPCamLib.CamWrapper;

public class TabForumFragment extends Fragment 
{
	private ForumView mForumView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{	
		mForumView = (ForumView)inflater.inflate(R.layout.community_forumview, container, false);
		
		mForumView.createFrame(this);
		
		return mForumView;
	}
	
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
		
		if (null != mForumView)
		{
			mForumView.destoryFrame();
		}
	}

	@Override
	public void onPause() 
	{	
		super.onPause();
		
		if (null != mForumView)
		{
			mForumView.pauseFrame();
		}
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		
		if (null != mForumView)
		{
			mForumView.resumeFrame();
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		
		if (null != mForumView) 
		{
			if (hidden)
			{
				mForumView.pauseFrame();
			}
			else
			{
				if(CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2 && 
				   CamWrapper.m_bApMode == false)
				{
					CamWrapper.getComWrapperInstance().GPCamDisconnect();
					CamWrapper.getComWrapperInstance().clearStatus();
				}
				
				MainApplication application = (MainApplication)getActivity().getApplication();
				if(!WiFiManager.isWiFiApEnabled(getContext()))
				{
					String szSSid = WiFiManager.getSSID(getContext());
					if(!TextUtils.isEmpty(szSSid) && szSSid.startsWith("DVR_"))
					{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
						{
							application.SetNetWork(true);
						}
						else
						{
						    WiFiManager.CloseWiFiFromSSID(getContext(), "DVR_");
						}
					}
				}
				else
                {
                    application.RemoveNetWork();
                }
				
				mForumView.resumeFrame();
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		if(mForumView != null)
		{
			mForumView.updateOrientation();
		}
	}
	
	/**
	 * Passes every result on to the view after the base handling.
	 */
	@Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(mForumView != null)
		{
			mForumView.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * In landscape, back only rotates the activity to portrait and returns false so
	 * MainTabActivity stops there; in portrait it returns true and the activity goes on to its
	 * exit logic.
	 */
	public boolean onBackPressed()
	{
		Configuration cfg = getResources().getConfiguration();
		if(cfg.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			return false;
		}
		
		return true;
	}
	
	public boolean isReadyForChange()
	{
		return true;
	}
}
