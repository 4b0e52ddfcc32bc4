package com.cyrerix.SugarDrone.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.AppPreferences;

/**
 * Registered by SocratesApp for the system's connectivity changes. While network-state
 * notifications are enabled it sends SocratesApp.NetworkStateDisconnected once when the network is
 * lost, and SocratesApp.NetworkStateConnected when it comes back after that.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!AppPreferences.getNetworkStateChangeNotificationsEnabled(context)) {
			return;
		}
		NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		boolean connected = networkInfo != null && networkInfo.isConnected();
		boolean didShowDisconnected = AppPreferences.getDidPreviouslyShowNetworkDisconnectedMessage(context);
		if (!connected && !didShowDisconnected) {
			AppPreferences.setDidPreviouslyShowNetworkDisconnectedMessage(context, true);
			context.sendBroadcast(new Intent(SocratesApp.NetworkStateDisconnected));
		} else if (connected && didShowDisconnected) {
			AppPreferences.setDidPreviouslyShowNetworkDisconnectedMessage(context, false);
			context.sendBroadcast(new Intent(SocratesApp.NetworkStateConnected));
		}
	}
}
