/*
 * Hosts a single fragment chosen from the "action" string extra. onCreate maps five action names
 * to five fragments and adds the match into fragment_container; onKeyDown reads the same action to
 * decide Back: not handled for ConnectWifiAP, an orientation reset or a result-returning finish
 * for FeedSoundRecord, and otherwise a finish only when the back stack is empty and the action is
 * not in a short list.
 */
package com.belberex.hp.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.greendao.model.Device;
import com.belberex.hp.fragment.CountryGetFragment;
import com.belberex.hp.fragment.DeviceDetailFragment;
import com.belberex.hp.fragment.MessageDetailFragment;
import com.belberex.hp.fragment.PairingConnectProductFragment;
import com.belberex.hp.fragment.ServiceAgreementFragment;

public class HappyPetActivity extends Activity{

    private static final String TAG = "HappyPetActivity";
	
    private FragmentManager fm = null;
    private String action = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_add_device_process);

        Log.e(TAG, "happyPetA onCreate"+this.toString());
        
        // getStringExtra gives null when the extra is absent; every equals check below is then
        // false and no fragment is added.
        action = getIntent().getStringExtra("action");
        fm = getFragmentManager();
        
        Fragment fragment = null;
        // If the layout lacks fragment_container, no transaction runs at all.
        if (findViewById(R.id.fragment_container) != null) {
            FragmentTransaction ft = fm.beginTransaction();
            
            if ("serviceAgreement".equals(action)) {
            	fragment = new ServiceAgreementFragment();
			}
            else if("ConnectWifiAP".equals(action)) {
				// Create a new Fragment to be placed in the activity layout
            	fragment = new PairingConnectProductFragment();
            }
            else if ("CountryGet".equals(action)) {
            	fragment = new CountryGetFragment();
			}
            else if ("DeviceDetail".equals(action)) {
            	fragment = new DeviceDetailFragment();
			}
            else if ("MessageDetail".equals(action)) {
            	fragment = new MessageDetailFragment();
			}
            
            // Added without addToBackStack, so this first fragment never counts in
            // getBackStackEntryCount below. An unlisted or missing action leaves the screen empty.
            if (fragment != null)
            	ft.add(R.id.fragment_container, fragment);
            ft.commit();
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The superclass runs for every key first and its result is ignored; what this method
    	// returns comes only from its own checks.
    	super.onKeyDown(keyCode, event);
    	if(keyCode == KeyEvent.KEYCODE_BACK){  
    		if ("ConnectWifiAP".equals(action)) {
    			return false;
    		}
    		else if("FeedSoundRecord".equals(action))
    		{
    			//横屏情况下，先竖回竖屏
    		    if (this.getRequestedOrientation() ==
    		            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
    		    	
    		        // In landscape, Back only turns the screen to portrait and falls through to
    		        // return false; a second Back, now in portrait, finishes.
    		        this.setRequestedOrientation(
    		                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		    } else {
    				//跳转到PetDevice_Room页面
    				Intent mIntent=new Intent();
    				// Returns the device extra from the launching intent, cast to Device, with
    				// RESULT_OK.
    				mIntent.putExtra("device", (Device)getIntent().getSerializableExtra("device"));
    				mIntent.setClass(this, RoomDetailActivity.class);
    				this.setResult(RESULT_OK, mIntent);
    				this.overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
    				this.finish();
    				return true;
    		    }
    			
    			return false;
    		}
    		else
    		{
    			StringBuffer buffer = new StringBuffer();
    			
    			buffer.append("serviceAgreement");
    			buffer.append("CountryGet");
    			buffer.append("TaobaoLogin");
    			
    			// buffer holds the joined text "serviceAgreementCountryGetTaobaoLogin", so this is
    			// a substring test: action "CountryGet" matches and Back does nothing, while
    			// "DeviceDetail" does not match and finishes. A null action becomes "null" through
    			// String.valueOf, which does not match, so it finishes too.
    			if ((getFragmentManager().getBackStackEntryCount()==0)
    				&&
    				(!buffer.toString().contains(String.valueOf(action)))
    				)
    			{
    				finish();
    				this.overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
    			}
    		}
    	}
    	// Back is reported as handled; other keys, such as volume, go on to the system.
    	return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
