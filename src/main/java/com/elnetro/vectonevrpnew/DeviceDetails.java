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
	 * The battery broadcast is sticky: asking for it without a receiver hands back the last one,
	 * which the receiver reads at once, so the level returned is the current one.
	 */
	public int getBatteryLevel(){
		BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		    public void onReceive(Context context, Intent intent) {
		        int rawlevel = intent.getIntExtra("level", -1);
		        int scale = intent.getIntExtra("scale", -1);
		        if (rawlevel >= 0 && scale > 0) {
		            // Example: level 45 on scale 50 gives 90. Missing extras leave the previous
		            // value.
		            batteryLevel = (rawlevel * 100) / scale;
		        }
		        
		    }
		};
		IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent battery = ctx.registerReceiver(null, batteryFilter);
		if (battery != null) {
			batteryReceiver.onReceive(ctx, battery);
		}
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
