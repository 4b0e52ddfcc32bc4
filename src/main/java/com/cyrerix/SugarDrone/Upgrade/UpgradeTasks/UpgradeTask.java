package com.cyrerix.SugarDrone.Upgrade.UpgradeTasks;

import android.content.Context;

public interface UpgradeTask {
	public void runTask( Context context );
	public int getMinVersionToUpgrade(); // the minimum version where the upgrade code was necessary, this is used get the last seen version and tell if it is below this version or not
}
