/*
 * Runs the Upgrader's tasks while holding a partial wake lock and logs a success or error
 * analytics event. Any Exception from the upgrades is caught and only logged, and the finally
 * block releases the lock on every path.
 */
package com.cyrerix.SugarDrone.Service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Upgrade.Upgrader;

public class RunUpgradeTasksService extends IntentService {

    public RunUpgradeTasksService() {
        super("RunUpgradeTasksService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        PowerManager.WakeLock wakeLock = null;
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RunUpgradeTasksService");
            wakeLock.acquire();

            Upgrader upgrader = new Upgrader();
            upgrader.runUpgrades(this);

            // The success event is reached only when runUpgrades returns without throwing.
            SocratesApp.logFlurry("RunUpgradeTasksService - Successfully Ran Upgrade Service");
        } catch (Exception e) {
            SocratesApp.logFlurry("RunUpgradeTasksService - Error Running Upgrade Service");
        } finally {
            if (wakeLock != null) {
                wakeLock.release();
            }
        }
    }
}
