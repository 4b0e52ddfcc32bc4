/*
 * Replaces the locally stored cover letters with the list fetched for the loaded user, bracketed
 * by a SyncCoverLetterStart and a SyncEnd broadcast. When no user loads, nothing runs, not even
 * the broadcasts.
 */
package com.cyrerix.SugarDrone.Service;

import android.app.IntentService;
import android.content.Intent;

import com.cyrerix.SugarDrone.Loaders.ListedCoverLetterLoader;
import com.cyrerix.SugarDrone.Models.ListedCoverLetterModel;
import com.cyrerix.SugarDrone.SocratesApp;

import java.util.List;

public class CoverLetterSyncAdapterService extends IntentService {

    public CoverLetterSyncAdapterService() {
        super("CoverLetterSyncAdapterService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if(SocratesApp.checkAndLoadUser(this)) {
            String externalUserId = SocratesApp.USER.getExternalId();
            Intent startBroadcastIntent = new Intent("SyncCoverLetterStart");
            sendBroadcast(startBroadcastIntent);

            List<ListedCoverLetterModel> coverLetters = ListedCoverLetterLoader.loadList(externalUserId);
            // A null list leaves the stored letters untouched. An empty non-null list clears them
            // all, because delete runs before an insert loop that adds nothing.
            if(coverLetters != null) {
                ListedCoverLetterLoader.delete(this);
                for(ListedCoverLetterModel currentCoverLetter : coverLetters) {
                    ListedCoverLetterLoader.insert(this, currentCoverLetter);
                }
            }

            Intent endBroadcastIntent = new Intent("SyncEnd");
            sendBroadcast(endBroadcastIntent);
            // The shared sync state is cleared only after the end broadcast has been sent.
            SocratesApp.SyncState = "";
        }
    }
}
