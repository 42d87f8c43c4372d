/*
 * Plain holder for an SSID, a password, an int security type and a device id, with no checks in
 * its setters. Fields left unset stay null, or 0 for the type.
 */
package com.belberex.hp.util.json;

public class AccessPointInfo {
	private String mSSID;
	private String mPassword;
	private int mSecureType;
	private String mDeviceId;
	
	public void setSSID(String SSID){
		this.mSSID = SSID;
	}
	
	public void setPassword(String password){
		this.mPassword = password;
	}
	
	public void setSecureType(int secureType){
		this.mSecureType = secureType;
	}
	
	public void setDeviceId(String deviceId){
		this.mDeviceId = deviceId;
	}
	
	public String getDeviceId(){
		return mDeviceId;
	}
	
	public String getSSID(){
		return mSSID;
	}
	
	public String getPassword(){
		return mPassword;
	}
	
	public int getSecureType(){
		return mSecureType;
	}
}
