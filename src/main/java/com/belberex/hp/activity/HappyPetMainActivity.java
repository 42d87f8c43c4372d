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
import com.belberex.hp.fragment.AboutHappyPetFragment;
import com.belberex.hp.fragment.EquipmentManagementFragment;
import com.belberex.hp.fragment.FeedSoundRecordFragment;
import com.belberex.hp.fragment.HelpFeedBackFragment;
import com.belberex.hp.fragment.PairingIntroductionFragment;
import com.belberex.hp.fragment.PetDetailInfoFragment;
import com.belberex.hp.fragment.PictureFolderFragment;
import com.belberex.hp.fragment.VersionInfoFragment;

public class HappyPetMainActivity extends Activity{

    private FragmentManager fm = null;
    private String action = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_add_device_process);
        
        action = getIntent().getStringExtra("action");
        fm = getFragmentManager();
        
        Fragment fragment = null;
        if (findViewById(R.id.fragment_container) != null) {
            FragmentTransaction ft = fm.beginTransaction();
            // Same dispatch as HappyPetActivity, with a different set of actions; "ServiceMessage"
            // and an unlisted or missing action pick no fragment and leave the screen empty.
            if ("addDevice".equals(action)) {
				// Create a new Fragment to be placed in the activity layout
            	fragment = new PairingIntroductionFragment();
            } else if ("aboutHappyPet".equals(action)) {
				// Create a new Fragment to be placed in the activity layout
            	fragment = new AboutHappyPetFragment();
            } else if ("helpFeedBack".equals(action)) {
				// Create a new Fragment to be placed in the activity layout
            	fragment = new HelpFeedBackFragment();
            } else if ("showPetInfo".equals(action)) {
				// Create a new Fragment to be placed in the activity layout
            	fragment = new PetDetailInfoFragment();
            } else if ("ServiceMessage".equals(action)) {
            	
            } else if ("PictureFolder".equals(action)) {
				// Create a new Fragment to be placed in the activity layout
            	fragment = new PictureFolderFragment();
            } else if ("FeedSoundRecord".equals(action)) {
				// Create a new Fragment to be placed in the activity layout
            	fragment = new FeedSoundRecordFragment();
            } else if ("versionInfo".equals(action)) {
				// Create a new Fragment to be placed in the activity layout
            	fragment = new VersionInfoFragment();
            } else if ("equipment".equals(action)) {
				// Create a new Fragment to be placed in the activity layout
            	fragment = new EquipmentManagementFragment();
            }
            
            // Added without addToBackStack, so this first fragment is not counted by
            // getBackStackEntryCount in onKeyDown.
            if (fragment != null)
            	ft.add(R.id.fragment_container, fragment);
            ft.commit();
        }

		Log.e("", this.toString());
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The base handler runs first; the return value below decides whether back counts as
    	// handled.
    	super.onKeyDown(keyCode, event);
    	if(keyCode == KeyEvent.KEYCODE_BACK){  
    		// Only FeedSoundRecord gets the rotate-then-return handling; every other action uses
    		// the close rule in the else branch.
    		if("FeedSoundRecord".equals(action))
    		{
    			//横屏情况下，先竖回竖屏
    		    if (this.getRequestedOrientation() ==
    		            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
    		    	
    		        // In landscape the first back press only rotates to portrait and returns
    		        // false; a later press in portrait leaves.
    		        this.setRequestedOrientation(
    		                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		    } else {
    				//跳转到PetDevice_Room页面
    				Intent mIntent=new Intent();
    				mIntent.putExtra("device", (Device)getIntent().getSerializableExtra("device"));
    				mIntent.setClass(this, RoomDetailActivity.class);
    				// The result must be set before finish() so the calling screen receives the
    				// device this screen was opened with.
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
    			
    			// Close only when no fragment was pushed and action is not a listed name.
    			// contains() checks substrings of the joined text, so "CountryGet" or a fragment
    			// of it such as "Login" also keeps the screen open.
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
    	// Back is reported as handled here; other keys, such as volume, go on to the system.
    	return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
