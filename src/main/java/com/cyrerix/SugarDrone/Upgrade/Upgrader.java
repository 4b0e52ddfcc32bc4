/*
 * Runs one-off upgrade tasks when the installed version code is higher than the last one recorded,
 * saves the new version, and logs how many tasks ran.
 */
package com.cyrerix.SugarDrone.Upgrade;

import android.content.Context;
import android.content.pm.PackageManager;

import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Upgrade.UpgradeTasks.UpgradeTask;
import com.cyrerix.SugarDrone.Utils.AppPreferences;

public class Upgrader {
	
	private UpgradeTask[] upgradeTasks = new UpgradeTask[] {
			};
	
	public void runUpgrades( Context context ) {
		try {
			
			int currentVersionCode = context.getPackageManager().getPackageInfo( context.getPackageName(), 0).versionCode;
			int lastVersionCode = AppPreferences.getLastSeenAppVersion( context );
			// The version is saved before any task runs, so a task that throws is not retried on
			// the next launch.
			AppPreferences.setLastSeenAppVersion( context, currentVersionCode );
			int upgradesRan = 0;
			
			if ( currentVersionCode > lastVersionCode ) {
				for ( UpgradeTask task : upgradeTasks ) {
					// For example, last 5 and current 8 runs a task with minimum 7 but skips
					// minimum 5 and minimum 9.
					if ( lastVersionCode < task.getMinVersionToUpgrade() && currentVersionCode >= task.getMinVersionToUpgrade() ) {
						task.runTask( context );
						upgradesRan++;
					}
				}
			}
			
			SocratesApp.logFlurry( String.format( "Upgrader - Ran %s Upgrade Tasks", upgradesRan ) );
		} catch ( PackageManager.NameNotFoundException e ) {
		} catch ( NullPointerException e ) {
		}
	}
}
