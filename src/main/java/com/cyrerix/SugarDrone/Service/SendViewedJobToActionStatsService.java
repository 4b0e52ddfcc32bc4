/*
 * Posts a job view or job search event as JSON to the locale's jobviews endpoint and logs success
 * or failure to analytics. The event type is job_search only when the "type" extra equals that
 * string, and job_view otherwise. The job list comes from the parcelable "jobModel" DID when one
 * is present, and from the "job_dids" array otherwise. The call counts as a success only when the
 * response body, lowercased, is exactly "success".
 */
package com.cyrerix.SugarDrone.Service;

import android.app.IntentService;
import android.content.Intent;

import com.cyrerix.SugarDrone.Models.DetailedJobModel;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.API;
import com.cyrerix.SugarDrone.Utils.Utility;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class SendViewedJobToActionStatsService  extends  IntentService{

	public SendViewedJobToActionStatsService(){
		super("SendViewedJobToActionStatsService");
	}
	
	@Override
	public void onHandleIntent(Intent intent) {
        DetailedJobModel model = intent.getParcelableExtra("jobModel");
        String[] dids = intent.getStringArrayExtra("job_dids");
        String type = intent.getStringExtra("type");

		String url = Utility.getAPIDomainForDeviceLocale() + "/jobviews";
		boolean success = false;
        String content;

		//Build the JSON content
        content = "{\"host_site\": " + "\"" + Utility.getDeviceHostSite() + "\"" + ",";
        content += "\"site_property\": " + "\"AndroidAPP\",";
        if(type != null && type.equals("job_search")){
            content += "\"event_type\": " + "\"job_search\",";
        }else{
            content += "\"event_type\": " + "\"job_view\",";
        }

        // The tracking URL is added only when a model with a non-empty URL was passed.
        if(model != null && !Utility.isStringNullOrEmpty(model.getJobTrackingURL())){
            content += "\"job_tracking_url\" : " + "\"" + model.getJobTrackingURL() + "\",";
        }


        // A model DID takes priority. For example, DID "J1" gives "jobs_viewed": ["J1"], while
        // dids {"A","B"} give "job_results": ["A","B"] by joining with "\",\"".
        if(model != null && !Utility.isStringNullOrEmpty(model.getDid())) {
            content += "\"jobs_viewed\": [" + "\"" + model.getDid() + "\"]";
        }else if(dids != null){
            content += "\"job_results\": [" + "\"" + StringUtils.join(dids, "\",\"")+ "\"]";
        }
        // With neither a DID nor dids the last field still ends in a comma, which is dropped.
        content = StringUtils.removeEnd(content, ",") + "}";

		HashMap<String, String> httpPostRequestHeaders = new HashMap<String, String>();
		httpPostRequestHeaders.put("Content-Type", "application/json");
		// Sent with a JSON Content-Type header.
		byte[] responseBody = API.getBytesForURLPost(url, content, httpPostRequestHeaders);
		if(responseBody != null) {
			String response = new String(responseBody);
			// Lowercasing makes the check case-insensitive, so "Success" counts; a null body
			// leaves success false.
			if (response.toLowerCase().equals("success")){
				success = true;
			}
			SocratesApp.log(response);
		}

		// The four analytics event names split on the same type check that chose the event type in
		// the body.
		if (success){
            if(type != null && type.equals("job_search")){
                SocratesApp.logFlurry("Send Searched Jobs To ActionStats - Success");
            }else {
                SocratesApp.logFlurry("Send Viewed Jobs To ActionStats - Success");
            }
		}else{
            if(type != null && type.equals("job_search")){
                SocratesApp.logFlurry("Send Searched Jobs To ActionStats - Failure");
            }else{
                SocratesApp.logFlurry("Send Viewed Jobs To ActionStats - Failure");
            }
		}
		
	}

}
