package com.britelix.ucam_twz;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.britelix.ucam_twz.photo.TabPhotoFrame;

/**
 * Hosts the photo frame and forwards lifecycle and visibility changes to it.
 */
public class TabPhotoFragment extends Fragment {
	private TabPhotoFrame mPhotoFrame;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mPhotoFrame = (TabPhotoFrame)inflater.inflate(R.layout.photo, container,false);
		mPhotoFrame.createFrame(getActivity());
		return mPhotoFrame; 	
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(mPhotoFrame != null){
			mPhotoFrame.destoryFrame();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if(mPhotoFrame != null){
			mPhotoFrame.pauseFrame();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
        if(mPhotoFrame != null){
        	mPhotoFrame.resumeFrame();
		}
	}

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(mPhotoFrame != null){
    		// A hidden fragment is not paused by the lifecycle, so the frame is paused and resumed
    		// here as well.
    		if(hidden){
    			mPhotoFrame.pauseFrame();
    		}else{
    			mPhotoFrame.resumeFrame();
    		}
    	}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	if(mPhotoFrame != null){
    		mPhotoFrame.updateOrientation();
    	}
	}
    
    /**
     * Returns false when the back press was consumed: first a non-portrait screen is turned to
     * portrait, then edit mode is left. Only when neither applies does it return true.
     */
    public boolean onBackPressed(){
    	if(mPhotoFrame != null){
    		int ori = getResources().getConfiguration().orientation;
    		if(ori != Configuration.ORIENTATION_PORTRAIT){  
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return false;
            }	
    		if(mPhotoFrame.isEdit()){
    			mPhotoFrame.switchEdit();
            	return false;
    		}
        }
    	return true;
    }
    
    /**
     * Unlike the other calls this has no null check, so it must only run after onCreateView.
     */
    public void switchEdit(){
    	mPhotoFrame.switchEdit();
    }
    
    public boolean isEdiet(){
    	return mPhotoFrame.isEdit();
    }
    
    public boolean isReadyForChange(){
    	return true;
    }
}
