/*
 * Keeps a user's résumés in step between a remote XML résumé service and a local content-provider
 * table. Remote reads build a query-string URL, fetch the response bytes and walk them with
 * XMLNode paths; loadList gets the owned résumé IDs and then calls loadSingle once per ID for the
 * title and text. upload creates a placeholder résumé remotely, posts the file against the
 * returned ID, and on success fetches that résumé and inserts it locally, while replaceDoc posts a
 * new file to an existing ID and swaps the local row. Every local method uses the same resume
 * content URI and the columns externalId, title and text, and writes also set rowCreated.
 */
package com.cyrerix.SugarDrone.Loaders;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.cyrerix.SugarDrone.Models.ListedResumeModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.API;
import com.cyrerix.SugarDrone.Utils.DateConvert;
import com.cyrerix.SugarDrone.Utils.Utility;
import com.cyrerix.SugarDrone.Utils.XMLNode;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ListedResumeLoader {

	/**
	 * Makes one request for the list and then one loadSingle request per résumé, so a user with 4
	 * résumés costs 5 requests. Résumés whose ExternalID is missing or empty are skipped, and the
	 * result keeps the order the XML lists them in.
	 */
	public static List<ListedResumeModel> loadList(String externalUserIDParam) {
		
		String url = Utility.getAPIDomainForDeviceLocale() + "/v2/resume/ownall";
		url = API.appendQueryString(url, "DeveloperKey", SocratesApp.getAppResources().getString(R.string.cb_api_key));
		url = API.appendQueryString(url, "SiteID", SocratesApp.getSiteId());
		url = API.appendQueryString(url, "ExternalUserID", externalUserIDParam);
		url = API.appendQueryString(url, "HostSite", Utility.getDeviceHostSite());
		byte[] apiResponseBytes = API.getBytesForURLRequest(url);
		
		XMLNode rootNode = new XMLNode(apiResponseBytes);
		List<ListedResumeModel> resumes = new ArrayList<ListedResumeModel>();
		
		List<XMLNode> resumeNodes = rootNode.nodesForXpath("./ResponseOwnResumes/Resumes/Resume");
		SocratesApp.log("Resumes found: " + resumeNodes.size());
		for (XMLNode resumeNode : resumeNodes) {
			XMLNode externalIdNode = resumeNode.nodeForXpath("./ExternalID");
			if (externalIdNode != null && !Utility.isStringNullOrEmpty(externalIdNode.getElementStringValue())) {
				ListedResumeModel resume = ListedResumeLoader.loadSingle(externalUserIDParam, externalIdNode.getElementStringValue());
				resumes.add(resume);
			}
		}
		
		return resumes;
		
	}
	
	/**
	 * Returns a new model rather than null, even when the response holds no résumé. Title and text
	 * are set only when their elements exist and are non-empty; otherwise they keep the model's
	 * defaults.
	 */
	public static ListedResumeModel loadSingle(String externalUserIDParam, String externalIdParam) {
		
		String url = Utility.getAPIDomainForDeviceLocale() + "/v2/resume/retrieve";
		url = API.appendQueryString(url, "DeveloperKey", SocratesApp.getAppResources().getString(R.string.cb_api_key));
		url = API.appendQueryString(url, "SiteID", SocratesApp.getSiteId());
		url = API.appendQueryString(url, "ExternalUserID", externalUserIDParam);
		url = API.appendQueryString(url, "ExternalID", externalIdParam);
		url = API.appendQueryString(url, "HostSite", Utility.getDeviceHostSite());
		byte[] apiResponseBytes = API.getBytesForURLRequest(url);
		
		XMLNode rootNode = new XMLNode(apiResponseBytes);
		
		ListedResumeModel resume = new ListedResumeModel();
		
		// The ID comes from the argument, not the response, so it is set even if the lookup found
		// nothing.
		resume.setExternalId(externalIdParam);		
		XMLNode node = rootNode.nodeForXpath("./ResponseRetrieve/Resume/Title");
		if (node != null && !Utility.isStringNullOrEmpty(node.getElementStringValue())) {
			resume.setTitle(node.getElementStringValue());
		}	
		node = rootNode.nodeForXpath("./ResponseRetrieve/Resume/ResumeText");
		if (node != null && !Utility.isStringNullOrEmpty(node.getElementStringValue())) {
			resume.setText(node.getElementStringValue());
		}
		
		return resume;
		
	}
	
	/**
	 * Does nothing for a null or empty list. One ContentValues is built per résumé, in list order,
	 * and all rows go to the provider in a single bulkInsert call. Each row gets its own new
	 * Date(), so the timestamps can differ slightly across the batch.
	 */
	public static void bulkInsert(Context context, List<ListedResumeModel> resumes) {
        if (resumes != null && resumes.size() > 0) {
	        ContentValues[] values = new ContentValues[resumes.size()];
	        for (int i = 0; i < resumes.size(); i++) {
	        	ListedResumeModel resume = resumes.get(i);
	        	ContentValues cv = new ContentValues();
	        	cv.put("rowCreated", DateConvert.ToSqlString(new Date()));
	        	cv.put("externalId", resume.getExternalId());
	        	cv.put("title", resume.getTitle());
	        	cv.put("text", resume.getText());
	
	        	values[i] = cv;
	        }
	
	        ContentResolver cr = context.getContentResolver();
	        // The same URI string is repeated in every local method, so a change to it must be
	        // made in each of them.
	        Uri resume = Uri.parse("content://com.cyrerix.SugarDrone.Resume/resume/");
	        cr.bulkInsert(resume, values);
        }
	}	
	
	/**
	 * No existing row for this externalId is removed first, which is why replaceDoc deletes the
	 * old row before calling this.
	 */
	public static void insert(Context context, ListedResumeModel resume) {
    	ContentValues cv = new ContentValues();
    	cv.put("rowCreated", DateConvert.ToSqlString(new Date()));
    	cv.put("externalId", resume.getExternalId());
    	cv.put("title", resume.getTitle());
    	cv.put("text", resume.getText());

        ContentResolver cr = context.getContentResolver();
        Uri resumeUri = Uri.parse("content://com.cyrerix.SugarDrone.Resume/resume/");
        cr.insert(resumeUri, cv);		
	}	
	
	/**
	 * Reads back every row in cursor order, with externalId, title and text only; rowCreated is
	 * not read. The column names must match the keys written by insert and bulkInsert.
	 */
	public static List<ListedResumeModel> select(Context context) {
		
        List<ListedResumeModel> resumes = new ArrayList<ListedResumeModel>();
        ContentResolver cr = context.getContentResolver();
        Uri resumeUri = Uri.parse("content://com.cyrerix.SugarDrone.Resume/resume/");
        Cursor cursor = cr.query(resumeUri, null, null, null, null);
        // moveToFirst is false on an empty cursor, so the do-while body never runs without a row
        // and an empty list is returned.
        if (cursor.moveToFirst()) {
        	do
        	{
        		ListedResumeModel resume = new ListedResumeModel();
        		resume.setExternalId(cursor.getString(cursor.getColumnIndex("externalId")));
        		resume.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        		resume.setText(cursor.getString(cursor.getColumnIndex("text")));
        		resumes.add(resume);
        	} while (cursor.moveToNext());

        }
        cursor.close();
        
		return resumes;
		
	}
	
	/**
	 * Returns an empty model, not null, when no row matches. If several rows share the ID, only
	 * the first row the cursor returns is used.
	 */
	public static ListedResumeModel select(Context context, String externalId) {
		
		ListedResumeModel resume = new ListedResumeModel();
		
        ContentResolver cr = context.getContentResolver();
        Uri resumeUri = Uri.parse("content://com.cyrerix.SugarDrone.Resume/resume/");
        Cursor cursor = cr.query(resumeUri, null, "externalId = ?", new String[]{ externalId }, null);
        if (cursor.moveToFirst()) {
        	resume.setExternalId(cursor.getString(cursor.getColumnIndex("externalId")));
        	resume.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        	resume.setText(cursor.getString(cursor.getColumnIndex("text")));
        }
        cursor.close();
        
        return resume;
        
	}
	
	/**
	 * A null selection removes every row in the résumé table.
	 */
	public static void delete(Context context) {
		
        ContentResolver cr = context.getContentResolver();
        Uri resumeUri = Uri.parse("content://com.cyrerix.SugarDrone.Resume/resume/");        
        cr.delete(resumeUri, null, null);
		
	}

	/**
	 * The ID is passed as a bound argument rather than concatenated into the selection.
	 */
	public static void delete(Context context, String externalId) {
		
        ContentResolver cr = context.getContentResolver();
        Uri resumeUri = Uri.parse("content://com.cyrerix.SugarDrone.Resume/resume/");
        cr.delete(resumeUri, "externalId = ?", new String[]{ externalId });
		
	}	
	
	/**
	 * The server result decides the local step: only a Status element equal to exactly "Success"
	 * (case-sensitive) sets the return value to true and removes the local row. A missing node or
	 * any other status leaves the local copy and returns false.
	 */
	public static boolean deleteRemote(Context context, String externalUserId, String externalResumeId) {
		
		boolean successful = false;
		
    	// LinkedHashMap keeps the parameters in insertion order when buildPayload turns them into
    	// the POST body.
    	Map<String, String> data = new LinkedHashMap<String, String>();
    	data.put("DeveloperKey", SocratesApp.getAppResources().getString(R.string.cb_api_key));
    	data.put("Test", "false");
    	data.put("ExternalUserID", externalUserId);
    	data.put("ExternalID", externalResumeId);

		String url = Utility.getAPIDomainForDeviceLocale();
		String payload = API.buildPayload(data);
		
		String deleteApiUrl = url + "/v2/resume/delete";
		byte[] apiResponseData = API.getBytesForURLPost(deleteApiUrl, payload);
			
		// return result
		XMLNode rootNode = new XMLNode(apiResponseData);
		XMLNode resultNode = rootNode.nodeForXpath("./ResponseResumeDelete/Status");
		
		if (resultNode != null && resultNode.getElementStringValue().equals("Success")) {
			successful = true;
		}
			
		if (successful == true) {
			delete(context, externalResumeId);
		}

		return successful;
		
	}
	
	/**
	 * MAX_RESUMES is produced only by upload, when the create step reports the résumé limit;
	 * replaceDoc returns only SUCCESS or UNKNOWN_ERROR.
	 */
	public enum ResumeUploadResult {
		SUCCESS,
		MAX_RESUMES,
		UNKNOWN_ERROR;
	}
	
	public static ResumeUploadResult upload(Context context, String externalUserId, String fileName, File resumeFile, String title, boolean isPublic) {
		
		// Stays UNKNOWN_ERROR unless the create step reports the limit or the file upload returns
		// Success.
		ResumeUploadResult result = ResumeUploadResult.UNKNOWN_ERROR;
		
		String url = Utility.getAPIDomainForDeviceLocale();
		
		String createApiUrl = url + "/v2/resume/create";
		byte[] apiResponseData;
		// An empty externalId means the create step gave no ID; the upload step and the cleanup in
		// the catch block both test it, so neither runs without an ID.
		String externalId = "";
		
		try {
			
			// create the resume
	    	Map<String, String> createResumeData = new LinkedHashMap<String, String>();
	    	createResumeData.put("DeveloperKey", SocratesApp.getAppResources().getString(R.string.cb_api_key));
	    	createResumeData.put("Test", "false");
	    	createResumeData.put("ExternalUserID", externalUserId);
	    	createResumeData.put("Title", title);
	    	createResumeData.put("Visibility", (isPublic) ? "Public" : "Private");
	    	createResumeData.put("ShowContactInfo", (isPublic) ? "true" : "false");
	    	createResumeData.put("DesiredJobTypes", "ETFE,ETPE,ETCT,ETIN,ETTS");
	    	createResumeData.put("Languages", "");
	    	createResumeData.put("CustomValues", "");
	    	createResumeData.put("CompanyExperiences", "");
	    	createResumeData.put("Educations", "");
	    	// The résumé is created with placeholder text; the document itself is sent by the
	    	// separate upload request below.
	    	createResumeData.put("ResumeText", "Incomplete");
	    	createResumeData.put("HostSite", Utility.getDeviceHostSite());
			
			apiResponseData = API.getBytesForURLPost(createApiUrl, API.buildPayload(createResumeData));
	
			// return the externalId of the created resume
			XMLNode resultNode = new XMLNode(apiResponseData);
			// Any Error element stops the ID from being read, so no upload follows. Matching is
			// done on lowercased text, so a message containing "Exceeded the maximum number of
			// resumes" still yields MAX_RESUMES, while any other error leaves UNKNOWN_ERROR.
			List<XMLNode> errorNodes = resultNode.nodesForXpath("./Errors/Error");
			if (errorNodes != null && errorNodes.size() > 0) {
				for (XMLNode errorNode : errorNodes) {
					String error = errorNode.getElementStringValue().toLowerCase();
					if (error.contains("exceeded the maximum number of resumes")) {
						result = ResumeUploadResult.MAX_RESUMES;
					}
				}
			} else {
				externalId = resultNode.nodeForXpath("./ResponseResumeCreate/ResponseExternalID").getElementStringValue();
			}
			
			// upload the resume
			if (!Utility.isStringNullOrEmpty(externalId)) {
				// This URL is assembled by hand: only FileName is URL-encoded, and the key, user
				// ID and résumé ID are appended as they are.
				String uploadApiUrl = String.format("%s/v2/resume/upload?DeveloperKey=", url);
				uploadApiUrl += SocratesApp.getAppResources().getString(R.string.cb_api_key);
				uploadApiUrl += "&ExternalUserID=";
				uploadApiUrl += externalUserId;
				uploadApiUrl += "&FileName=";
				uploadApiUrl += URLEncoder.encode(fileName, "UTF-8");
				uploadApiUrl += "&ExternalID=";
				uploadApiUrl += externalId;
				apiResponseData = API.postFileToURL(uploadApiUrl, resumeFile);
		
				resultNode = new XMLNode(apiResponseData);
				resultNode = resultNode.nodeForXpath("./ResponseResumeUpload/Status");
				// A status other than Success throws, so control reaches the catch block and its
				// remote delete of the created résumé.
				if (resultNode.getElementStringValue().equals("Success")) {
					result = ResumeUploadResult.SUCCESS;
				} else {
					throw new Exception("Error uploading resume");
				}
			}
			
		} catch (Exception e) {
			// remove the half-created resume from the server
			if (!Utility.isStringNullOrEmpty(externalId)) {
				// A failed cleanup is ignored, and the result stays UNKNOWN_ERROR.
				try {
					deleteRemote(context, externalUserId, externalId);
				} catch (Exception e1) {
				}
			}
		}

		// get the new resume & insert it into the local db
		if (result == ResumeUploadResult.SUCCESS) {
			// The fresh copy is looked up with the signed-in user's external ID from
			// SocratesApp.USER, not the externalUserId argument. If no model comes back, a full
			// résumé sync is used instead.
			ListedResumeModel newResume = ListedResumeLoader.loadSingle(SocratesApp.USER.getExternalId(), externalId);
			if (newResume != null) {
				ListedResumeLoader.insert(context, newResume);
			} else {
				Utility.syncResumes(context);
			}
		}

		return result;
		
	}

	/**
	 * Posts a new file against an existing résumé ID, with no create step and no remote cleanup on
	 * failure. An empty ID returns UNKNOWN_ERROR without any request. Only
	 * UnsupportedEncodingException is caught here, so any other exception from the request or
	 * parsing reaches the caller.
	 */
	public static ResumeUploadResult replaceDoc(Context context, String externalUserId, String externalId, String fileName, File resumeFile, String title, boolean isPublic) {
		
		ResumeUploadResult result = ResumeUploadResult.UNKNOWN_ERROR;
		
		String url = Utility.getAPIDomainForDeviceLocale();
		
		byte[] apiResponseData;
		
		try {
			
			// upload the resume
			if (!Utility.isStringNullOrEmpty(externalId)) {
				String uploadApiUrl = String.format("%s/v2/resume/upload?DeveloperKey=", url);
				uploadApiUrl += SocratesApp.getAppResources().getString(R.string.cb_api_key);
				uploadApiUrl += "&ExternalUserID=";
				uploadApiUrl += externalUserId;
				uploadApiUrl += "&FileName=";
				uploadApiUrl += URLEncoder.encode(fileName, "UTF-8");
				uploadApiUrl += "&ExternalID=";
				uploadApiUrl += externalId;
				apiResponseData = API.postFileToURL(uploadApiUrl, resumeFile);
		
				XMLNode rootNode = new XMLNode(apiResponseData);
				XMLNode statusNode = rootNode.nodeForXpath("./ResponseResumeUpload/Status");
				if (statusNode != null && statusNode.getElementStringValue().equals("Success")) {
					result = ResumeUploadResult.SUCCESS;
				} else {
					result = ResumeUploadResult.UNKNOWN_ERROR;
				}
				
			}
			
		} catch (UnsupportedEncodingException e) {
			result = ResumeUploadResult.UNKNOWN_ERROR;
		}

		// get the new resume & insert it into the local db
		if (result == ResumeUploadResult.SUCCESS) {
			ListedResumeModel newResume = ListedResumeLoader.loadSingle(SocratesApp.USER.getExternalId(), externalId);
			if (newResume != null) {
				// Deleting before inserting leaves the local table with one fresh row for this ID
				// instead of the old one plus the new one.
				ListedResumeLoader.delete(context, externalId);
				ListedResumeLoader.insert(context, newResume);
			} else {
				Utility.syncResumes(context);
			}
		}

		return result;
		
	}	

}
