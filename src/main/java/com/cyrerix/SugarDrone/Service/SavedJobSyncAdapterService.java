package com.cyrerix.SugarDrone.Service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.cyrerix.SugarDrone.Loaders.SavedJobLoader;
import com.cyrerix.SugarDrone.Models.ListedSavedJobModel;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.Utility;

import java.util.List;

public class SavedJobSyncAdapterService extends IntentService {

    public SavedJobSyncAdapterService() {
        super("SavedJobSyncAdapterService");
    }

    /**
     * The general algorithm is
     * 1. Sync all locally created saved jobs
     * 2. Sync all locally deleted saved jobs
     * 3. Unify the sync call response list with the original list of locally created saved jobs
     * 4. Unify the unified list with locally deleted saved jobs
     * 5. Delete everything in local db and replace with unified, synced list
     */
    @Override
    public void onHandleIntent(Intent intent) {
        if (SocratesApp.checkAndLoadUser(this)) {
            String externalUserId = SocratesApp.USER.getExternalId();
            // With a "savedJobDID" extra, only that local row is pushed to the server. There are
            // no broadcasts, no reconciliation and no SyncState reset.
            String did = intent.getStringExtra("savedJobDID");
            if (!Utility.isStringNullOrEmpty(did)) {
                Uri savedJobUri = Uri.parse("content://com.cyrerix.SugarDrone.SavedJob/savedJob/");
                // The DID is escaped with sqlEscapeString before it goes into the selection.
                List<ListedSavedJobModel> newlyCreatedList = SavedJobLoader.select(this, savedJobUri, null, "did = " + DatabaseUtils.sqlEscapeString(did), null, null);
                SavedJobLoader.insertRemote(externalUserId, false, newlyCreatedList, "", false);
            } else {
                Intent startBroadcastIntent = new Intent("SyncSavedJobStart");
                sendBroadcast(startBroadcastIntent);

                //Sync all locally created saved jobs
                Uri savedJobUri = Uri.parse("content://com.cyrerix.SugarDrone.SavedJob/savedJob/");
                // Both local lists are read before any remote call, and they are reused for
                // reconciliation below.
                List<ListedSavedJobModel> newlyCreatedList = SavedJobLoader.select(this, savedJobUri, null, "isDelete = 0 AND isLocal = 1", null, null);
                boolean isLocalCreatedSync = SavedJobLoader.insertRemote(externalUserId, false, newlyCreatedList, "", false);
                SocratesApp.log("syncing local saved jobs: " + isLocalCreatedSync);
                //Sync all locally deleted saved jobs
                List<ListedSavedJobModel> localDeletedList = SavedJobLoader.select(this, savedJobUri, null, "isApplied = 0 AND isDelete = 1 AND isLocal = 1", null, null);
                boolean isLocalDeletedSync = SavedJobLoader.deleteRemote(externalUserId, false, localDeletedList);
                SocratesApp.log("syncing local deleted jobs: " + isLocalDeletedSync);
                //Load from server
                List<ListedSavedJobModel> finalList = SavedJobLoader.loadRemoteList(externalUserId);

                // A null or empty server list skips every local write, so pending local rows stay
                // as they are. The end broadcast is still sent.
                if (finalList != null && finalList.size() > 0) {
                    //Unify the sync call response list with the original list of locally created saved jobs
                    for (ListedSavedJobModel localJob : newlyCreatedList) {
                        // Matching by indexOf and contains follows ListedSavedJobModel equality.
                        int index = finalList.indexOf(localJob);
                        if (index == -1) {
							/*
							 * This local job is NOT found in the final list.
							 * Change local flag to false if the sync succeeded and then add it to the final list
							 */
                            if (isLocalCreatedSync) {
                                localJob.setIsLocal(false);
                            }
                            // If the push failed, the job stays marked local, so a later sync
                            // retries it.
                            finalList.add(localJob);
                        } else {
                             /*
                             * This local job IS found in the final list (BUT could be in deleted list)
							 * Need to override certain parameters in the final list if there was an
							 * application for this job, and mark it local
							 */
                            if (localJob.getIsApplied()) {
                                // An applied local job overrides the server copy's details and
                                // stays local. The applied date becomes the later of the two.
                                ListedSavedJobModel finalJob = finalList.get(index);
                                finalJob.setCompany(localJob.getCompany());
                                finalJob.setLocation(localJob.getLocation());
                                finalJob.setDescription(localJob.getDescription());
                                finalJob.setCoverLetterTitle(localJob.getCoverLetterTitle());
                                finalJob.setCoverLetterText(localJob.getCoverLetterText());
                                finalJob.setResumeTitle(localJob.getResumeTitle());
                                finalJob.setResumeText(localJob.getResumeText());
                                finalJob.setSurveyAnswer(localJob.getSurveyAnswer());
                                finalJob.setNotificationID(localJob.getNotificationID());
                                finalJob.setIsApplied(true);
                                finalJob.setIsLocal(true);
                                if (finalJob.getApplied().before(localJob.getApplied())) {
                                    finalJob.setApplied(localJob.getApplied());
                                }
                            }
                        }
                    }
                    //Unify the unified list with locally deleted saved jobs
                    for (ListedSavedJobModel finalRemoteJob : finalList) {
						/*
						 * This local delete job is found in unified list.
						 * Need to mark it as deleted in final list
						 */
                        if (localDeletedList.contains(finalRemoteJob)) {
                            // A failed remote delete leaves the row local for a retry. Either way
                            // it is stored with isDelete set.
                            if (isLocalDeletedSync) {
                                finalRemoteJob.setIsLocal(false);
                            }
                            finalRemoteJob.setIsDelete(true);
                        }
                    }

                    //Delete everything in local db and replace with unified list
                    ContentResolver cr = getContentResolver();
                    ContentValues[] contentValuesList = new ContentValues[finalList.size()];
                    ContentValues cv;

                    for (int i = 0; i < finalList.size(); i++) {
                        cv = SavedJobLoader.getContentValues(finalList.get(i));
                        contentValuesList[i] = cv;
                    }
                    // Content values are all built before the table is cleared, then the whole
                    // table is replaced in one bulk insert.
                    SavedJobLoader.delete(this);
                    cr.bulkInsert(savedJobUri, contentValuesList);
                }

                Intent endBroadcastIntent = new Intent("SyncEnd");
                sendBroadcast(endBroadcastIntent);
                SocratesApp.SyncState = "";
            }
        }
    }
}
