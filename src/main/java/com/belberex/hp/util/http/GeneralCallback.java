/*
 * Base callback whose getReturn overloads all do nothing, so a subclass overrides only the
 * overload its caller actually invokes.
 */
package com.belberex.hp.util.http;

import com.belberex.hp.SQLiteManager.greendao.model.Device;
import com.belberex.hp.adapter.DeviceListAdapter;

import java.util.List;

public abstract class GeneralCallback {
	
    public void getReturn(String result) {
		
	}
    
    public void getReturn(boolean result) {
		
	}
    
    public void getReturn(DeviceListAdapter adapter,List<Device> list) {
		
	}
    
    
    public void getReturn() {
		
	}
}
