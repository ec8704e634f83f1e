package com.elnetro.vectonevrpnew;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

public class DeviceDetails {
	private String deviceId;
	private String timeZone;
	TelephonyManager TM;
	private Context ctx;
	private int batteryLevel;
	
   public DeviceDetails(Context context){
	   ctx=context;
	   TM = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
   }
	
	/**
	 * The receiver runs after this method returns. The value returned is the one stored by an
	 * earlier broadcast, so the first call gives 0.
	 */
	public int getBatteryLevel(){
		BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		    public void onReceive(Context context, Intent intent) {
		        // Unregistering makes the receiver one-shot per call.
		        context.unregisterReceiver(this);
		        int rawlevel = intent.getIntExtra("level", -1);
		        int scale = intent.getIntExtra("scale", -1);
		        int level = -1;
		        if (rawlevel >= 0 && scale > 0) {
		            // Example: level 45 on scale 50 gives 90. Missing extras leave the previous
		            // value.
		            level = (rawlevel * 100) / scale;
		            batteryLevel=level;
		        }
		        
		    }
		};
		IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		ctx.registerReceiver(batteryReceiver, batteryFilter);
		return batteryLevel;
	}
	
	public String getDeviceId(){
		deviceId=TM.getDeviceId();
		return deviceId;
	}
	
	public String getTimeZone(){
		return timeZone;
	}
	

}
