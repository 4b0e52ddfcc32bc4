/*
 * For the loaded user, syncs either every resume or only the one named by the "externalResumeId"
 * extra. A SyncResumeStart broadcast comes before the sync, and a SyncEnd broadcast followed by
 * clearing the shared sync state comes after it. The full sync replaces all stored resumes with
 * the server list and fills blank titles with a default, while the single sync replaces only that
 * resume's row. In both cases a null result from the loader leaves the database unchanged.
 */
package com.cyrerix.SugarDrone.Service;

import android.app.IntentService;
import android.content.Intent;

import com.cyrerix.SugarDrone.Loaders.ListedResumeLoader;
import com.cyrerix.SugarDrone.Models.ListedResumeModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.Utility;

import java.util.List;

public class ResumeSyncAdapterService extends IntentService {

    public ResumeSyncAdapterService() {
        super("ResumeSyncAdapterService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (SocratesApp.checkAndLoadUser(this)) {
            String externalUserId = SocratesApp.USER.getExternalId();
            // A missing or empty extra selects the full sync.
            String externalResumeId = intent.getStringExtra("externalResumeId");

            Intent startBroadcastIntent = new Intent("SyncResumeStart");
            sendBroadcast(startBroadcastIntent);

            if (Utility.isStringNullOrEmpty(externalResumeId)) {
                syncAllResumes(externalUserId);
            } else {
                syncSpecificResume(externalUserId, externalResumeId);
            }

            Intent endBroadcastIntent = new Intent("SyncEnd");
            sendBroadcast(endBroadcastIntent);
            SocratesApp.SyncState = "";
        }
    }

    private void syncAllResumes(String externalUserId) {
        SocratesApp.logFlurry("Syncing All Resumes");

        List<ListedResumeModel> resumes = ListedResumeLoader.loadList(externalUserId);
        if (resumes != null) {
            /**
             * Only replace the resumes on disk if the server call returned a list.
             */
            ListedResumeLoader.delete(this);
            // An empty list still clears the table and leaves no resumes stored.
            if (!resumes.isEmpty()) {
                for (ListedResumeModel resume : resumes) {
                    // Blank titles get the default string before the bulk insert, so no inserted
                    // resume has an empty title.
                    if (Utility.isStringNullOrEmpty(resume.getTitle())) {
                        resume.setTitle(getString(R.string.default_resume_title));
                    }
                }
                ListedResumeLoader.bulkInsert(this, resumes);
            }
        }
    }

    private void syncSpecificResume(String externalUserId, String externalResumeId) {
        SocratesApp.logFlurry("Syncing Single Resume");

        ListedResumeModel resume = ListedResumeLoader.loadSingle(externalUserId, externalResumeId);
        if (resume != null) {
            /**
             * Make sure we are pulling down the most recent version of the data, especially
             * if we updated the resume.  If there was an error, don't modify the database.
             */
            ListedResumeLoader.delete(this, externalResumeId);
            ListedResumeLoader.insert(this, resume);
        }
    }
}
