/*
 * Fetches a user's cover letters from the remote API and keeps a local copy through a content
 * provider. loadList builds a query URL, downloads the XML response and turns each CoverLetter
 * element into a ListedCoverLetterModel. select, insert and delete all work on the same provider
 * URI. insert stores the created date as a SQL string through DateConvert, and select parses it
 * back the same way.
 */
package com.cyrerix.SugarDrone.Loaders;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.cyrerix.SugarDrone.Models.ListedCoverLetterModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.API;
import com.cyrerix.SugarDrone.Utils.DateConvert;
import com.cyrerix.SugarDrone.Utils.Utility;
import com.cyrerix.SugarDrone.Utils.XMLNode;

import java.util.ArrayList;
import java.util.List;

public class ListedCoverLetterLoader {
	
	/**
	 * Builds the list request from the API domain for the device locale, the developer key, the
	 * site id and the given user id, then parses the response. A response with no CoverLetter
	 * elements gives an empty list, not null.
	 */
	public static List<ListedCoverLetterModel> loadList(String externalUserId) {
		
		String url;
		byte[] data;

		url = Utility.getAPIDomainForDeviceLocale() + "/v1/coverletter/list";
		url = API.appendQueryString(url, "DeveloperKey",
				SocratesApp.getAppResources().getString(R.string.cb_api_key));
		url = API.appendQueryString(url, "SiteID", SocratesApp.getSiteId());
		url = API.appendQueryString(url, "ExternalUserID", externalUserId);

		url = API.appendQueryString(url, "HostSite", Utility.getAPIDomainForDeviceLocale());

		// The request is blocking, so this method must not run on the UI thread.
		data = API.getBytesForURLRequest(url);

		XMLNode doc = new XMLNode(data);

		List<ListedCoverLetterModel> list = new ArrayList<ListedCoverLetterModel>();

		List<XMLNode> nodes = doc
				.nodesForXpath("./ResponseListCoverLetters/CoverLetters/CoverLetter");
		XMLNode node;
		
		SocratesApp.log("Cover Letter found: " + nodes.size());

		// iterate each node
		for (XMLNode subnode : nodes) {

			// A model is added for every CoverLetter element, even if all its children are
			// missing. An absent or empty child leaves that field at the model's default instead
			// of setting it to an empty string.
			ListedCoverLetterModel item = new ListedCoverLetterModel();

			node = subnode.nodeForXpath("./CoverLetterDID");
			if (node != null) {
				if (!Utility.isStringNullOrEmpty(node.getElementStringValue())) {
					item.setDid(node.getElementStringValue());
				}
			}

			node = subnode.nodeForXpath("./CoverLetterName");
			if (node != null) {
				if (!Utility.isStringNullOrEmpty(node.getElementStringValue())) {
					item.setName(node.getElementStringValue());
				}
			}

			node = subnode.nodeForXpath("./CoverLetterText");
			if (node != null) {
				if (!Utility.isStringNullOrEmpty(node.getElementStringValue())) {
					item.setText(node.getElementStringValue());
				}
			}

			// The emptiness check is made on the string value, but the stored value comes from
			// getElementDateValue.
			node = subnode.nodeForXpath("./CreatedDate");
			if (node != null) {
				if (!Utility.isStringNullOrEmpty(node.getElementStringValue())) {
					item.setCreated(node.getElementDateValue());
				}
			}

			list.add(item);
		}

		return list;
	}
	
	
	
	

	/**
	 * Reads every row the provider returns and maps the did, name, text and created columns onto a
	 * model. An empty cursor gives an empty list.
	 */
	static public List<ListedCoverLetterModel> select(Context context) {
		
        List<ListedCoverLetterModel> results = new ArrayList<ListedCoverLetterModel>();

        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse("content://com.cyrerix.SugarDrone.CoverLetter/coverLetter/");

        Cursor cursor = cr.query(uri, null, null, null, null);
        ListedCoverLetterModel coverLetter;
        
        if(cursor.moveToFirst()) {
            do {
                coverLetter = new ListedCoverLetterModel();
        		coverLetter.setDid(cursor.getString(cursor.getColumnIndex("did")));
        		coverLetter.setName(cursor.getString(cursor.getColumnIndex("name")));
        		coverLetter.setText(cursor.getString(cursor.getColumnIndex("text")));
        		// created is stored as a SQL date string, so it goes through
        		// DateConvert.FromSqlString. This mirrors the ToSqlString call in insert.
        		coverLetter.setCreated(DateConvert.FromSqlString(cursor.getString(cursor.getColumnIndex("created"))));
        		
                results.add(coverLetter);
            } while (cursor.moveToNext());
        }
        cursor.close();
        
		return results;
	}
	
	
	
	/**
	 * Writes one cover letter as a provider row using the same column names that select reads
	 * back.
	 */
	static public void insert(Context context, ListedCoverLetterModel coverletter) {
        ContentValues values = new ContentValues();
        values.put("created", DateConvert.ToSqlString(coverletter.getCreated()));
        values.put("did", coverletter.getDid());
        values.put("name", coverletter.getName());
        values.put("text", coverletter.getText());

        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse("content://com.cyrerix.SugarDrone.CoverLetter/coverLetter/");

        cr.insert(uri, values);
	}
	
	
		
	/**
	 * Passes no selection or arguments, so the provider gets no row filter.
	 */
	static public void delete(Context context) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse("content://com.cyrerix.SugarDrone.CoverLetter/coverLetter/");

        cr.delete(uri, null, null);
	}
	
	
	
}
