/*
 * Shows one category of camera settings, picked by the "classid" extra, as a list of preferences
 * built from the menu description cached in Menu.json, and sends each user change to the camera
 * through the shared CamWrapper instance. UpdateSettingListView turns each item of the matching
 * class into an HzPreference whose behaviour depends on the item type; clicks, switches, seek bars
 * and the two popups all go through SendSetParameter or SendGetParameter, which raise a blocking
 * loading dialog before sending. Camera replies arrive through onStatus, are packed into a Message
 * for mHandler and handled in ParseGPCamStatus, which closes the loading dialog and reacts to the
 * reply. onResume registers this activity as the status callback and onBackPressed clears it
 * again. m_Dialog holds the loading dialog and mPopDialog holds at most one popup at a time.
 */
package com.britelix.ucam_twz.device.gpcam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_twz.R;
import com.britelix.ucam_twz.device.gpcam.GPCamSettingSChoiceListAdapter.SingleChoiceItem;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.MainUtils;
import com.britelix.view.HzPreference;
import com.britelix.view.HzPreferenceDesc;

import tortenia.com.GPCamLib.CamWrapper;
import tortenia.com.GPCamLib.GPJsonParse;
import tortenia.com.GPCamLib.GPJsonParse.GPJsonClassItem;
import tortenia.com.GPCamLib.GPJsonParse.GPJsonDesc;
import tortenia.com.GPCamLib.GPJsonParse.GPJsonItem;
import tortenia.com.GPCamLib.GPJsonParse.GPJsonValue;

import java.io.File;
import java.util.ArrayList;

/**
 * Receives camera replies through onStatus for as long as onResume's registration stands, and
 * handles the back button in the custom title through onClick.
 */
public class GPCamSettingSecondaryActivity extends PreferenceActivity implements
    View.OnClickListener,
    CamWrapper.CamWrapperStatusCallback {

    /**
     * Debug information tag name
     */
    private static final String         TAG = "SettingActivity";

    /**
     * The Message.what value onStatus uses to route a camera reply into mHandler.
     */
    private static final int            HANDEL_SETTINGS_STATUS 		= 0x01;

    /**
     * Root screen that UpdateSettingListView rebuilds; preferences are found in it again by key,
     * either the item name or "desc" plus the description id.
     */
    private PreferenceScreen            mScreen;
    /**
     * Non-cancelable loading dialog shown before each send; it closes when a menu-mode status
     * reply arrives, when another loading dialog replaces it, or in onDestroy.
     */
    private AlertDialog                 m_Dialog;
    /**
     * Every class parsed from Menu.json; only the class whose i32CID equals mClassId is shown.
     */
    private ArrayList<GPJsonClassItem>  m_MenuList = null;
    GPJsonParse                         m_GPJsonParse;
    /**
     * Stays at -1 until read from the intent; any value below 1 ends the activity in onCreate.
     */
    private int                         mClassId = -1; 
    /**
     * The one popup currently open, either the choice list or the name and password dialog;
     * opening either kind first closes the previous one.
     */
    private AlertDialog mPopDialog = null;
    
    /*********************************************************************************
     * Activity callback function
     */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before super.onCreate builds the window, while the
        // custom title layout can only be set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);     
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        // The app_title layout set just above supplies the back, menu and title views looked up
        // here.
        findViewById(R.id.app_back).setOnClickListener(this);
        findViewById(R.id.app_menu).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.app_title)).setText(R.string.opt_settings);
        // Registers the activity with ActivityManager; onDestroy removes it again through
        // finishActivity.
        ActivityManager.get().addActivity(this);
        
        MainUtils.setStatusBarColor(this, getResources().getColor(R.color.app_style_bg));
        
        ListView listView = getListView();
        if (listView != null) {
        	// Zero horizontal padding lets rows reach the screen edges; the divider is 10 dp in
        	// pixels, e.g. density 2.0 gives 20 px.
        	listView.setPadding(0, listView.getPaddingTop(), 0, listView.getPaddingBottom());
        	listView.setBackgroundColor(getResources().getColor(R.color.app_style_bg));
        	listView.setDividerHeight((int)(getResources().getDisplayMetrics().density * 10));
        }
        
        // The empty screen is attached before the intent checks, so the early finish paths still
        // leave a valid preference screen.
        mScreen = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(mScreen);
        m_GPJsonParse = new GPJsonParse();
        
        Intent intent = getIntent();
        if (intent == null) {
        	finish();
        	return;
        }
        // A missing extra yields -1, which is rejected together with 0.
        mClassId = intent.getIntExtra("classid", -1);
        if (mClassId < 1) {
        	finish();
        	return;
        }
        
        // The title defaults to the settings string and is replaced only by a non-empty
        // "classtitle" extra.
        String classtitle = intent.getStringExtra("classtitle");
        if (!TextUtils.isEmpty(classtitle)) {
        	((TextView)findViewById(R.id.app_title)).setText(classtitle);
        }
        
        // The parsed list is kept in m_MenuList so that UpdateSettingListItemView can update item
        // values later without reading the file again.
        String path = MainUtils.getCacheVideoPath(this) + File.separator + "Menu.json";
        m_MenuList = m_GPJsonParse.RdLoadData(path);
        UpdateSettingListView();
    }
	
	@Override
    public Resources getResources() {
        // On API 25 and lower, every call clamps a font scale above 1 back to 1, e.g. 1.3 becomes
        // 1.0, so larger system font sizes do not change this screen's layout.
        Resources res = super.getResources();
        Configuration config= res.getConfiguration();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            if (config.fontScale > 1.0f) {
                config.fontScale = 1f;
                res.updateConfiguration(config, res.getDisplayMetrics());
            }
        }
        return res;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // On newer versions the same clamp is applied once, through a configuration context
        // created with font scale 1; getResources leaves those versions unchanged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            Configuration config = newBase.getResources().getConfiguration();
            config.fontScale = 1f;
            Context newContext = newBase.createConfigurationContext(config);
            super.attachBaseContext(newContext);
        } else {
            super.attachBaseContext(newBase);
        }
    }
	
    protected void onResume(){
        super.onResume();       
        
        // Sets this activity as the status callback on each resume, so replies to the commands
        // sent from this screen reach onStatus.
        CamWrapper.getComWrapperInstance().setStatusCallback(this);
    	CamWrapper.getComWrapperInstance().GPCamSendSetMode(3);
    }
	
	@Override
    public void onBackPressed() {
		// Pending commands are dropped and the callback is cleared before finishing, so queued
		// replies are not delivered to a closing activity.
		CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
        CamWrapper.getComWrapperInstance().setStatusCallback(null);

        super.onBackPressed();

        // The popup is closed after super.onBackPressed, so a choice or connection dialog does not
        // outlive the screen.
        if (mPopDialog != null && mPopDialog.isShowing()) {
        	mPopDialog.dismiss(); 		
        	mPopDialog = null; 			
        }
    }
	
	@Override
	protected void onDestroy() {
		// The loading dialog must be closed before the window goes away; a dialog left showing
		// would leak its window.
		if (m_Dialog != null && m_Dialog.isShowing()) {
    		m_Dialog.dismiss();
    		m_Dialog = null;
    	}
		// Drops status messages still queued, so ParseGPCamStatus never runs on a destroyed
		// activity.
		mHandler.removeCallbacksAndMessages(null);
		ActivityManager.get().finishActivity(this);
        super.onDestroy();
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.app_back:
			// The title's back arrow reuses onBackPressed, so it runs the same command-queue and
			// callback cleanup.
			onBackPressed();
			break;
			
		default:
			break;
		}
	}

	@Override
	protected void onUserLeaveHint() {	
        super.onUserLeaveHint();	
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {	
		super.onConfigurationChanged(config);
	} 
	
	/*********************************************************************************
     * Get the Camera status callback function, configure the main message mHandler
     */
	@Override
    public void onStatus(int i32CmdIndx, int u16Type, int u16Mode, int u16MessageID, int u32DataSize, byte[] data) {
        // Copies every argument into a Bundle and posts it, so all parsing and UI work happen on
        // mHandler's thread instead of the thread that delivers the callback.
        Message message = new Message();
        message.what = HANDEL_SETTINGS_STATUS;

        Bundle bundle = new Bundle();
        bundle.putInt("CmdIndex", i32CmdIndx);
        bundle.putInt("CmdType", u16Type);
        bundle.putInt("CmdMode", u16Mode);
        bundle.putInt("CmdID", u16MessageID);
        bundle.putInt("DataSize", u32DataSize);
        bundle.putByteArray("Data", data);
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

	/**
	 * Created during field initialisation with no Looper argument, so it is bound to the thread
	 * that constructs the activity, which is the main thread.
	 */
	private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
            
            switch (msg.what) {
                case HANDEL_SETTINGS_STATUS:
                {    
                	ParseGPCamStatus(msg.getData());       					          
                    break;
                }
                default:
                	break;	
            }
        } // end of handleMessage
    };
    
    /**
     * Only menu-mode status replies (mode 4) change state; other status modes are logged, and
     * error replies either log or close the screen.
     */
    private void ParseGPCamStatus(Bundle bundle) {

        int cmdType = bundle.getInt("CmdType");
        int cmdMode = bundle.getInt("CmdMode");
        int cmdID = bundle.getInt("CmdID");
        int dwSize = bundle.getInt("DataSize");
        byte[] data = bundle.getByteArray("Data");
        
        // type 2: status, type 3: error
        if( cmdType == 2 ) {
			switch( cmdMode ) {
	        case 255:
	        {
	            Log.e(TAG, "GPSOCK_MODE_Vendor ... ");
	            break;
	        }
			case 1:
	 		{
				Log.e(TAG, "GPSOCK_MODE_Record ... ");
				break;
			}
	        case 2:
	        {               	
	        	Log.e(TAG, "GPSOCK_MODE_CapturePicture ... ");
	        	break;
	        }
	        case 3:
	        {
	        	Log.e(TAG, "GPSOCK_MODE_Playback ... ");
	        	break;
	        }
	        case 4:
	        {
	        	Log.e(TAG, "GPSOCK_MODE_Menu ... ");   
	        	// Any menu-mode reply ends the loading dialog raised by SendSetParameter or
	        	// SendGetParameter, whether or not it carries anything this screen uses.
	        	if (m_Dialog != null && m_Dialog.isShowing()) {
            		m_Dialog.dismiss();
            		m_Dialog = null;
            	}
	        	
	        	// Reply to SendGetParameter: a 4-byte item id, a 4-byte payload size, then the
	        	// name, a zero byte and the password. For example, id 0x300, size 9 and payload
	        	// "cam\0pass1" give name "cam" and password "pass1".
	        	if (cmdID == 0) {
	        		if(dwSize >= 8 && data != null && data.length >= 8) {
		        		byte[] ssidbyte = new byte[4];
		        		System.arraycopy(data, 0, ssidbyte, 0, ssidbyte.length);
		        		int itype = CamWrapper.byteToInt(ssidbyte);
		        		if (itype==0x300 || itype == 0x301) {
	            			byte[] ssnamebyte = new byte[4];
	    	        		System.arraycopy(data, 4, ssnamebyte, 0, ssnamebyte.length);
	    	        		int ParaSize = CamWrapper.byteToInt(ssnamebyte);
	    	        		// Clamps the declared size to the bytes actually present after the
	    	        		// 8-byte header, e.g. dwSize 20 with a 16-byte array leaves 8.
	    	        		int available = Math.min(dwSize, data.length) - 8;
	    	        		if (ParaSize > available) {
	    	        			ParaSize = available;
	    	        		}
	    	        		String name = "";
	    	        		String pass = "";
	    	        		if (ParaSize > 0) {
	    	        			int nameindex = 0;
		    	        		// The name ends at the first zero byte or at ParaSize; if no zero
		    	        		// is found the whole payload becomes the name and the password
		    	        		// stays empty, because ParaSize minus name length minus 1 is then
		    	        		// -1.
		    	        		for (int i=0; i<ParaSize; i++) {
		    	        			if (data[8+i] == 0x0) {
		    	        				break;
		    	        			}
		    	        			nameindex++;
		    	        		}	    	        		
		    	        		byte[] name2byte = new byte[nameindex];
		    	        		System.arraycopy(data, 8, name2byte, 0, name2byte.length);
		    	        		// new String(byte[]) decodes with the platform default charset.
		    	        		name = new String(name2byte);
		    	        		if (ParaSize - name2byte.length - 1 > 0) {
		    	        			byte[] pass2byte = new byte[ParaSize-name2byte.length-1];
		    	        			System.arraycopy(data, name2byte.length+8+1, pass2byte, 0, pass2byte.length);
		    	        			pass = new String(pass2byte);
		    	        		}
	    	        		}		        		
	            			// Opens the connection dialog prefilled with the camera's current
	            			// values; the item id decides which layout it uses.
	            			showSendWifiApDialog(itype, name, pass);
		        		}
	        		}
	        		
	        	} else if (cmdID == 1) {
	        		
	        		// Reply to SendSetParameter: the parent settings screen is told to reload,
	        		// because a value may have changed.
	        		GPCamSettingsActivity.bReLoadSettings = true;    		
	        		int errcode = 0;
	        		// The result code comes from the first 4 bytes through CamWrapper.byteToInt;
	        		// with fewer bytes it stays 0, which matches no case below.
	        		if(dwSize >= 4) {
		        		byte[] ssidbyte = new byte[4];
		        		System.arraycopy(data, 0, ssidbyte, 0, ssidbyte.length);
		        		errcode = CamWrapper.byteToInt(ssidbyte);
	        		}	            		
	        		
	        		if (m_Dialog != null && m_Dialog.isShowing()) {
	            		m_Dialog.dismiss();
	            		m_Dialog = null;
	            	}
	        		
	        		// Code 1286 shows the not-supported toast only when a fifth byte exists and is
	        		// zero; codes 0x300 and 0x301, the connection name and password items, open
	        		// the preview screen once the new values are accepted.
	        		switch (errcode) {
	            		case 1286:
	            			if(dwSize > 4 && data != null && data.length > 4 && data[4] == 0x0){
	            				Toast.makeText(this, R.string.gpcam_ssly_notsupport,
	                                    Toast.LENGTH_SHORT).show();
	            			}
	        			    break;

	            		case 0x300:
	            		case 0x301:
	            		{
	            			Intent intent = new Intent();
	            			intent.setClass(this, GPCamPreviewActivity.class);
	            	        startActivity(intent);
	            			break;
	            		}
	        		}
	        		
	        	} else if(cmdID == 3) {
	        		// Announces that a description file has arrived: it reloads desc_<id>.json
	        		// into the HzPreferenceDesc that UpdateSettingListView added under the key
	        		// "desc" plus id, in answer to GPCamSendGetDesciptionFile.
	        		int DescID = 0;
	        		if(dwSize >= 4) {
		        		byte[] ssidbyte = new byte[4];
		        		System.arraycopy(data, 0, ssidbyte, 0, ssidbyte.length);
		        		DescID = CamWrapper.byteToInt(ssidbyte);
	        		}	            		
	        		
	        		if (DescID > 0) {
	        			String path = MainUtils.getCacheVideoPath(this) + File.separator + "desc_"+DescID+".json";
	        			HzPreferenceDesc hzdesc = (HzPreferenceDesc)mScreen.findPreference("desc"+DescID);      			
	        			if (hzdesc != null) {
	        				hzdesc.setData(m_GPJsonParse.RdLoadDesc(path));
	        			}
	        		}
	        	}
	        	break;
	        }              
			default:
				break;
			}		
        } else if (cmdType == 3) {  		
    		// Reads a 16-bit little-endian code from the first two bytes, e.g. data[0]=0xC0 and
    		// data[1]=0xFF give 0xFFC0, which is handled as a lost connection.
    		int errcode = (data[0]&0xFF) + ((data[1]&0xFF) << 8);		
			switch (errcode) {
				case 0xFFC0:
				{
					Log.e(TAG, "Error_LostConnection ...");
					// Lost connection and closed socket are the only error codes that disconnect
					// and close the screen; every other code is only logged.
					CamWrapper.getComWrapperInstance().GPCamDisconnect();
					finish();
		            break;
				}					
				case 0xFFFB:
				{
					Log.e(TAG, "Error_NoStorage ... ");
					break;
				}
				case 0xFFFA:
				{
					Log.e(TAG, "Error_WriteFail ... ");
					break;   
				}
				case 0xFFF9:
				{
					Log.e(TAG, "Error_GetFileListFail ... "); 
					break;
				}
				case 0xFFF8:
				{
					Log.e(TAG, "Error_GetThumbnailFail ... ");
					break;   
				}
				case 0xFFFE:
				{
					Log.e(TAG, "Error_InvalidCommand ... ");   
					break;  
				}
				case 0xFFFC:
				{
					Log.e(TAG, "Error_ModeError ... ");
					break;
				}      
				case 0xFFFD:
				{
					Log.e(TAG, "Error_RequestTimeOut ... ");
					break;
				}
				case 0xFFC1:
				{
					// a closed socket is handled like a lost connection
					Log.e(TAG, "Error_SocketClosed ... ");
					Log.e(TAG, "Error_LostConnection ...");
					CamWrapper.getComWrapperInstance().GPCamDisconnect();
					finish();
					break;
				}
				case 0xFFFF:
				{
					Log.e(TAG, "Error_ServerIsBusy ... ");
					break;
				}
				case 0xFFF7:
				{
					Log.e(TAG, "Error_FullStorage ... "); 
					break;
				}		
			}
        }		
    }
    /*********************************************************************************
     * user function
     * Item types 0-2 show their value, type 3 shows the name of the selected value
     */
    public String getSummaryFromItem (GPJsonItem item) {
    	// For type 3, every value is compared with the item's current value as strings and the
    	// name of the last match wins, so an item with current value "30" shows the strName of the
    	// value whose strDefaultValue is "30". With no match the summary stays empty.
    	String summary = "";
    	if(item.i32Type == 0 || item.i32Type == 1 || item.i32Type == 2) {
    		if(!TextUtils.isEmpty(item.strDefaultValue)) {
    			summary = item.strDefaultValue;
    			
    			int iduration = item.i32ID;
    		} else {
    			summary = "";
    		}
    	} else if(item.i32Type == 3) {
    		for(int j=0; j<item.mvalues.size(); j++) {
    			GPJsonValue value = item.mvalues.get(j);
    			if(item.strDefaultValue.equals(value.strDefaultValue)) {
    				summary = value.strName;
    			}
    		}
    	}
		
	    return summary;
    }
    /*********************************************************************************
     * user function 
     * Query the configuration file to set the secondary menu
     */
    public void UpdateSettingListView() {
    	// Clearing first lets this method run again without duplicating rows.
    	mScreen.removeAll();
    	// 1.option array:Menu
    	GPJsonClassItem classItem = null;
    	// Takes the first class whose id matches; if none does, the screen is left empty.
    	for(int i=0; i<m_MenuList.size(); i++) {
    		if (m_MenuList.get(i).i32CID==mClassId) {
    			classItem = m_MenuList.get(i);
    			break;
    		}
    	}
    	if (classItem==null) {
    		return;
    	}
    	
    	for(int i=0; i<classItem.mitems.size(); i++) {
    		final GPJsonItem item = classItem.mitems.get(i);
			// The key is the item name, which UpdateSettingListItemView uses to find this row
			// again; two items with the same name would both resolve to the first row.
			HzPreference preference = new HzPreference(this, null);
			
			preference.setTitle(getTitleFromid(item.i32ID, item.strName));
			preference.setKeyId(item.i32ID);
			preference.setKey(item.strName);
			// Type 0 only displays its value and has no click action.
			if(item.i32Type==0) {
				preference.setSummary(getSummaryFromItem(item));
			} else if(item.i32Type==1) {
				preference.setSummary(getSummaryFromItem(item));
				
		    	// Type 1 acts as a trigger: a click sends the item id with a declared size of 0
		    	// and a one-byte zero buffer.
		    	preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						byte[] bdata = new byte[1];
						bdata[0] = 0;
						SendSetParameter(item.i32ID, 0, bdata);
						return true;
					}
				});
		    	
			} else if (item.i32Type == 2) {
				// Type 2 opens a sub-dialog: the click asks the camera for its current value, and
				// the reply comes back through the cmdID 0 branch, which opens the connection
				// dialog.
				preference.setOptId(R.drawable.ic_next);
				preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// only the connection name/password entries query the device
						if (item.i32ID == 0x300 || item.i32ID == 0x301) {
							SendGetParameter(item.i32ID);
						}
						return true;
					}
				});
			} else if (item.i32Type == 3) {	
				// Type 3 picks from a fixed list of values through showChoiceDialog, and its
				// summary shows the name of the current value.
				preference.setOptId(R.drawable.ic_next);
				preference.setSummary(getSummaryFromItem(item));
				preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						showChoiceDialog(item);
						return true;
					}
				});				
			} else if (item.i32Type == 4) {
				// Type 4 is a switch that is on when the value parses to 1; the shared listener
				// reads the item id from the button's tag, so one listener serves every switch. A
				// non-numeric value throws NumberFormatException.
				preference.setOnCheckedChangeListener(mOnCheckedChangeListener);
				preference.setSwitchOn(Integer.valueOf(item.strDefaultValue)==1);
			} else if (item.i32Type == 5) {
				preference.setOnSeekBarChangeListener(mOnSeekBarChangeListener);	
				// Type 5 is a seek bar whose range runs up to i32Max and whose start position is
				// the parsed current value.
				preference.setSeekbarProgress(Integer.valueOf(item.strDefaultValue), item.i32Max);
			} 
			
			mScreen.addPreference(preference);
    	}
    	
    	// A cached copy of the description is shown at once if it has entries, and a fresh copy is
    	// then requested into the same file; its arrival is handled by the cmdID 3 branch.
    	if (classItem.DescID > 0) {
    		HzPreferenceDesc hzdesc = new HzPreferenceDesc(this, null);
    		hzdesc.setKey("desc"+classItem.DescID);    		
			mScreen.addPreference(hzdesc);
    		
    		String path = MainUtils.getCacheVideoPath(this) + File.separator + "desc_"+classItem.DescID+".json";
			ArrayList<GPJsonDesc> mDescList = m_GPJsonParse.RdLoadDesc(path);
			if (mDescList.size()>0) {
				hzdesc.setData(mDescList);
			}
			
			CamWrapper.getComWrapperInstance().GPCamSendGetDesciptionFile(classItem.DescID, path);
    	}
    }   
    
    /**
     * Returns strTitle unchanged; the id does not affect the title.
     */
    public String getTitleFromid (int i32ID, String strTitle) {
    	String title = strTitle;
    	return title;
    }    
    
    
    /**
     * Stores the new value in the in-memory menu item and refreshes that row's summary; every item
     * in the class with the given id is updated.
     */
    public void UpdateSettingListItemView(int messageID, String strvalue) {
    	// 1.option array:Menu
    	GPJsonClassItem classItem = null;
    	for(int i=0; i<m_MenuList.size(); i++) {
    		if (m_MenuList.get(i).i32CID==mClassId) {
    			classItem = m_MenuList.get(i);
    			break;
    		}
    	}
    	if (classItem==null) {
    		return;
    	}
    	
    	for(int i=0; i<classItem.mitems.size(); i++) {
    		GPJsonItem item  = classItem.mitems.get(i);
    		if (item.i32ID==messageID) {
    			item.strDefaultValue = strvalue;
    			HzPreference preference = (HzPreference)mScreen.findPreference(item.strName);
    			preference.setSummary(getSummaryFromItem(item));
    		}
    	}
    	
	}
    
    /*********************************************************************************
     * user function 
     * Listen to the option button
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {	
        	// Sends 1 for on and 0 for off with a size of 1, addressed to the item id stored in
        	// the button's tag.
        	int messageid = (Integer)buttonView.getTag();
        	if (isChecked) {
        		byte[] bdata = new byte[1];
        		bdata[0] = 1;
        		SendSetParameter(messageid, 1, bdata);
        	} else {
        		byte[] bdata = new byte[1];
        		bdata[0] = 0;
        		SendSetParameter(messageid, 1, bdata);
        	}       
        }
    };
    /*********************************************************************************
     * user function 
     * Listen to the seek bar
     */
	private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		// progress change event
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {			
		}
		// fire when drag
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		// end drag
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The value is sent once, when the drag ends, not on every progress change. The cast
			// keeps only the low byte, so progress 200 is sent as -56.
			int messageid = (Integer)seekBar.getTag();
			int progress = seekBar.getProgress();
    		byte[] bData = new byte[1];
    		bData[0] = (byte)progress;

    		int size = bData.length;
    		SendSetParameter(messageid, size, bData);
		}
	};
	/*********************************************************************************
     * user function 
     * Show single-choice dialog box
     */
    private void showChoiceDialog(final GPJsonItem item) {
    	// Closes any open popup so only one is shown at a time.
    	if (mPopDialog != null && mPopDialog.isShowing()) {
        	mPopDialog.dismiss(); 		
        	mPopDialog = null; 			
        }
    	       
        View customView = LayoutInflater.from(this).inflate(R.layout.dialog_list_dialog, null);
        TextView tvTitle2 = (TextView)customView.findViewById(R.id.dialog_title);
        customView.findViewById(R.id.dialog_msg).setVisibility(View.GONE);
        TextView tvBt1 = (TextView)customView.findViewById(R.id.dialog_bt1);
        TextView tvBt2 = (TextView)customView.findViewById(R.id.dialog_bt2);
        tvTitle2.setText(R.string.gpcam_ssly_framerate);
        tvBt1.setText(R.string.prompt_cancel);
        tvBt2.setText(R.string.prompt_ok);
        
        ListView chocelistview = (ListView)customView.findViewById(R.id.dialog_list);
        final GPCamSettingSChoiceListAdapter madapter = new GPCamSettingSChoiceListAdapter(this);
        chocelistview.setAdapter(madapter);
        // Adds one row per allowed value and checks the row whose value equals the item's current
        // value.
        for(int i=0; i<item.mvalues.size(); i++) {
			GPJsonValue value = item.mvalues.get(i);
			madapter.addItem(value.strName, value.strDefaultValue, 
					item.strDefaultValue.equals(value.strDefaultValue));
        }
        chocelistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// Tapping a row only moves the selection; nothing is sent until OK is pressed.
				madapter.setChoice(position);		
			}
		});
        
        tvBt1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mPopDialog.dismiss();
			}
		});               
        tvBt2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The chosen value is parsed as an int and encoded by CamWrapper.intToByte; the
				// summary changes only when SendSetParameter returns a positive result, so an
				// unconnected camera leaves it as it was.
				SingleChoiceItem sitem = madapter.getChoice();
				if (sitem != null) {
					byte[] bData = CamWrapper.intToByte(Integer.valueOf(sitem.value));
		    		int size = bData.length;
		    		if( SendSetParameter(item.i32ID, size, bData) > 0) {
		    			UpdateSettingListItemView(item.i32ID, sitem.value);
	    			}		
				}
				
				mPopDialog.dismiss();
			}
		});
        
        // show() comes before setContentView because the dialog's window is only set up when it is
        // shown; the width is 7/8 of the screen, e.g. 1080 px gives 945 px.
        mPopDialog = new AlertDialog.Builder(this).create();
        mPopDialog.show();
        mPopDialog.setContentView(customView);
        WindowManager.LayoutParams params = mPopDialog.getWindow().getAttributes();
        params.width = getResources().getDisplayMetrics().widthPixels*7/8;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mPopDialog.getWindow().setAttributes(params);
    }
    /*********************************************************************************
     * user function
     * Send Set parameter 
     */
    private int SendSetParameter(int messageID, int messageSize, byte[] data) {
    	// Returns 0 without sending when the camera status is not 2, showing a not-connected
    	// toast; otherwise it raises the loading dialog and returns the library's send result.
    	Log.e(TAG, "GPCamSendSetParameter ... ");
    	int ret = 0;    	
    	if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
    		Toast.makeText(this, R.string.ucam_not_connect, Toast.LENGTH_SHORT).show();
    		return ret;
    	}
    	
    	String str = getResources().getString(R.string.Setting_menu);
    	showLoadingDialog(str);		
    	ret = CamWrapper.getComWrapperInstance().GPCamSendSetParameter(messageID, messageSize, data);
		return ret;
    }
    /*********************************************************************************
     * user function
     * Send Get parameter 
     */
    private int SendGetParameter(int messageID) {
    	// Same connection check and loading dialog as SendSetParameter, but it sends a read
    	// request whose reply is handled by the cmdID 0 branch.
    	Log.e(TAG, "GPCamSendGetParameter ... ");
    	int ret = 0;    	
    	if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
    		Toast.makeText(this, R.string.ucam_not_connect, Toast.LENGTH_SHORT).show();
    		return ret;
    	}
    	
    	String str = getResources().getString(R.string.Setting_menu);
    	showLoadingDialog(str);		
    	ret = CamWrapper.getComWrapperInstance().GPCamSendGetParameter(messageID);
		return ret;
    }
    /*********************************************************************************
     * user function
     * Set the connection name and password dialog box
     */
    public void showSendWifiApDialog(final int messageID, String Name, String Pass){	       
    	
    	// Closes any open popup so only one is shown at a time.
    	if (mPopDialog != null && mPopDialog.isShowing()) {
        	mPopDialog.dismiss(); 		
        	mPopDialog = null; 			
        }
    	
        GPCamPreference.get().getGpCamLastDevice();
        		
        LayoutInflater inflater = LayoutInflater.from(this);
        View customView = inflater.inflate(R.layout.device_gpcam_setconn, null);
        
        // Item 0x300 uses the Wi-Fi layout; both layouts must provide the same view ids, because
        // the lookups below do not depend on the layout.
        if (messageID==0x300) {
        	customView = inflater.inflate(R.layout.device_gpcam_setwificonn, null);
        }
        
        TextView tvTitle2 = (TextView) customView.findViewById(R.id.dialog_title);
        
        TextView tvBtn1 = (TextView) customView.findViewById(R.id.dialog_bt1);
        TextView tvBtn2 = (TextView) customView.findViewById(R.id.dialog_bt2);
        tvTitle2.setText(R.string.gpcam_device_setconnname);
        tvBtn1.setText(R.string.prompt_no);
        tvBtn2.setText(R.string.prompt_yes);
        
        final EditText etappname =(EditText)customView.findViewById(R.id.bind_name);
        etappname.setText(Name);
        final EditText etappass =(EditText)customView.findViewById(R.id.bind_pass);
        etappass.setText(Pass);
        
        tvBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	mPopDialog.dismiss(); 		       	
            }
        });
        tvBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {  
            	if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
        			Toast.makeText(GPCamSettingSecondaryActivity.this, R.string.device_no_connected, Toast.LENGTH_LONG).show();
        			mPopDialog.dismiss(); 		
        		    return;  
        		}  
            	
            	String name = etappname.getEditableText().toString();
            	String pass = etappass.getEditableText().toString();
            	// Both fields are required, the name must be 3 to 16 characters and the password 8
            	// to 16; e.g. "cam" with "12345678" passes, while "ab" is rejected. The dialog
            	// closes in every case.
            	if ( TextUtils.isEmpty(name) || TextUtils.isEmpty(pass)) {            		
            		Toast.makeText(GPCamSettingSecondaryActivity.this, R.string.gpcam_bind_tip, Toast.LENGTH_LONG).show();
	            } else if(name.length()<3 || name.length()>16 ||  pass.length()<8 || pass.length()>16) {
	            	Toast.makeText(GPCamSettingSecondaryActivity.this, R.string.gpcam_device_setconnname_tip, Toast.LENGTH_LONG).show();
	            } else {   
	        		if (!TextUtils.isEmpty(name)&&!TextUtils.isEmpty(pass)) {
	        			
	        			// The buffer holds the name, a zero byte, the password and a zero byte,
	        			// e.g. "cam" and "12345678" give 3 + 8 + 2 = 13 bytes. Lengths are counted
	        			// in encoded bytes, not characters.
	        			byte[] Name = name.getBytes();
	        			byte[] Pass = pass.getBytes();
	        			int msgsize = Name.length + Pass.length + 2;
	        			byte[] ApBuf = new byte[msgsize];
	        			System.arraycopy(Name, 0, ApBuf, 0, Name.length);
	        			ApBuf[Name.length] = 0x0;
	        			System.arraycopy(Pass, 0, ApBuf, Name.length+1, Pass.length);
	        			ApBuf[Name.length+Pass.length+1] = 0x0;
	        			SendSetParameter(messageID, msgsize, ApBuf);

	        			// For item 0x300 the password is also stored locally under "DVR_" followed
	        			// by the new name.
	        			if (messageID==0x300) {
	        				GPCamPreference.get().setGpWiFiPassWord("DVR_"+name, pass);
	        			}
	        		}
	            }  
            	
            	mPopDialog.dismiss(); 		  		
            }
        });
        
        mPopDialog = new AlertDialog.Builder(this).create();
        mPopDialog.show();
        mPopDialog.setContentView(customView);
        // An AlertDialog created without an editable view sets FLAG_ALT_FOCUSABLE_IM; clearing it
        // lets the EditTexts in the custom view bring up the soft keyboard.
        mPopDialog.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM );
        WindowManager.LayoutParams params = mPopDialog.getWindow().getAttributes();
        params.width = getResources().getDisplayMetrics().widthPixels*7/8;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mPopDialog.getWindow().setAttributes(params);
    }
    /*********************************************************************************
     * user function
     * Show loading dialog
     */
    private void showLoadingDialog(String msg) {
    	// Replaces any loading dialog still showing; it is non-cancelable so the user cannot
    	// dismiss it with back while a command is pending, and it closes when the menu-mode reply
    	// arrives.
    	if (m_Dialog != null && m_Dialog.isShowing()) {
    		m_Dialog.dismiss();
    		m_Dialog = null;
    	}
		
    	View loadingView = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null);
    	TextView tvLoading = (TextView)loadingView.findViewById(R.id.dialog_msg);
		tvLoading.setText(msg);
    	
		m_Dialog = new AlertDialog.Builder(this).create();
		m_Dialog.setCancelable(false);
		m_Dialog.show();
        m_Dialog.setContentView(loadingView);
        WindowManager.LayoutParams params = m_Dialog.getWindow().getAttributes();
        params.width = getResources().getDisplayMetrics().widthPixels*7/8;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        m_Dialog.getWindow().setAttributes(params);
	}
}
