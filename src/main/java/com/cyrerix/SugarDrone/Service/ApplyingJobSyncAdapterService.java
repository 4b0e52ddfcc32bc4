/*
 * Runs once per intent on the IntentService worker thread. It loads the queued rows from
 * ApplicationLoader as a map from resume id to rows and sends each row. It then logs one analytics
 * event per resume group, updates the try counts of failed rows and ends with a single delete
 * built from one SQL where clause. Two id lists are shared across all groups: every processed row
 * goes into the sent list, and failed rows still under the retry limit go into the keep list that
 * the delete excludes.
 */
package com.cyrerix.SugarDrone.Service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.cyrerix.SugarDrone.Loaders.ApplicationLoader;
import com.cyrerix.SugarDrone.Models.ApplyingJobModel;
import com.cyrerix.SugarDrone.Models.RequestApplicationModel;
import com.cyrerix.SugarDrone.SocratesApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sends queued job applications grouped by resume, then deletes every sent row except failed
 * ones that still have retries left. Rows queued while sending are left for the next run.
 */
public class ApplyingJobSyncAdapterService extends IntentService {

    /**
     * The name passed to super names the worker thread that IntentService creates.
     */
    public ApplyingJobSyncAdapterService() {
        super("ApplyingJobSyncAdapterService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays empty when no user loads, so registered groups are then sent with an empty
        // external user id.
        String externalUserId = "";
        if (SocratesApp.checkAndLoadUser(this)) {
            externalUserId = SocratesApp.USER.getExternalId();
        }
        Map<String, List<ApplyingJobModel>> applyingJobsAsGroups = ApplicationLoader
                .selectApplyingJobsGroupByResume(this);
        // Ids of rows whose send failed and whose try count is still below 5 after this run; these
        // survive the delete.
        List<Integer> applyingJobRowIds = new ArrayList<>();
        // Ids of every row handled in this run, successful or not; the delete is limited to these,
        // so rows queued meanwhile are untouched.
        List<Integer> sentRowIds = new ArrayList<>();
        for (String externalResumeId : applyingJobsAsGroups.keySet()) {
            List<ApplyingJobModel> currentJobs = applyingJobsAsGroups.get(externalResumeId);
            // dids and programmaticRequests are parallel arrays indexed like currentJobs, so index
            // i in each refers to the same row.
            String[] dids = new String[currentJobs.size()];
            String[] programmaticRequests = new String[currentJobs.size()];
            for (int i = 0; i < currentJobs.size(); i++) {
                dids[i] = currentJobs.get(i).getDid();
                programmaticRequests[i] = currentJobs.get(i).getRequestXML();
            }
            List<String> failedDids = new ArrayList<>();
            // The "FAKE" group, logged as anonymous, is posted from each row's stored request XML
            // rather than from a request model.
            if (externalResumeId.equals("FAKE")) {
                for (int i = 0; i < programmaticRequests.length; i++) {
                    String programmaticRequest = programmaticRequests[i];
                    String did = dids[i];
                    ApplicationLoader.ApplicationStatus applied = ApplicationLoader
                            .sendApplication(programmaticRequest);
                    // Any status other than Complete counts as a failure and records the row's
                    // DID.
                    if (applied != ApplicationLoader.ApplicationStatus.Complete) {
                        failedDids.add(did);
                    }
                }
            } else {
                // Registered groups build one request model per DID from the resume id, the user
                // id, a fixed path id and the debug flag.
                for (int i = 0; i < dids.length; i++) {
                    String did = dids[i];
                    RequestApplicationModel requestApplicationModel = new RequestApplicationModel();
                    requestApplicationModel.setExternalResumeId(externalResumeId);
                    requestApplicationModel.setExternalUserId(externalUserId);
                    requestApplicationModel.setiPathID("ANRBA");
                    // The request is flagged as a test whenever the app runs in debug.
                    requestApplicationModel.setTest(SocratesApp.isDebug(this));
                    requestApplicationModel.setJobDID(did);
                    ApplicationLoader.ApplicationStatus applied = ApplicationLoader
                            .sendApplication(requestApplicationModel);
                    if (applied != ApplicationLoader.ApplicationStatus.Complete) {
                        failedDids.add(did);
                    }
                }
            }
            // Each resume group yields exactly one analytics event, failed if any single row in it
            // failed.
            if (failedDids != null && failedDids.size() > 0) {
                if (externalResumeId.equals("FAKE")) {
                    SocratesApp.logFlurry("Bulk Apply Anonymous - failed");
                } else {
                    SocratesApp.logFlurry("Bulk Apply Registered - failed");
                }
            } else {
                if (externalResumeId.equals("FAKE")) {
                    SocratesApp.logFlurry("Bulk Apply Anonymous - succeeded");
                } else {
                    SocratesApp.logFlurry("Bulk Apply Registered - succeeded");
                }
            }
            for (ApplyingJobModel currentJob : currentJobs) {
                sentRowIds.add(currentJob.getRowId());
                // A failed row's try count is raised and saved before the limit check. For
                // example, a row at 3 becomes 4 and is kept, while a row at 4 becomes 5, is saved,
                // and is then deleted with the other sent rows.
                if (failedDids != null && failedDids.size() > 0) {
                    for (String failedDid : failedDids) {
                        if (currentJob.getDid().equals(failedDid)) {
                            currentJob.setTryCount(currentJob.getTryCount() + 1);
                            ApplicationLoader.updateApplyingJob(this, currentJob);
                            if (currentJob.getTryCount() < 5) {
                                applyingJobRowIds.add(currentJob.getRowId());
                            }
                        }
                    }
                }
            }
        }
        // Only the rows sent above are deleted, and kept row ids are excluded from them.
        String whereCause = "rowId IN (" + TextUtils.join(",", sentRowIds) + ")";
        // Example: sent ids 7, 8, 9 with 8 kept gives "rowId IN (7,8,9) AND rowId NOT IN (8)".
        if (applyingJobRowIds.size() > 0) {
            String rowIds = TextUtils.join(",", applyingJobRowIds);
            whereCause += " AND rowId NOT IN (" + rowIds + ")";
        }
        ApplicationLoader.deleteApplyingJobs(this, whereCause);
    }
}
