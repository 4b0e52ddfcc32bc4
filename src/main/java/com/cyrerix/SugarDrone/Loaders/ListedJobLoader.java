/*
 * Runs job searches against the remote API and keeps track of which jobs the user has viewed. Both
 * load overloads build a query URL, fetch it with API.getBytesForURLRequest, wrap the bytes in an
 * XMLNode and pass it to parseXml, which returns a JobSearchResult. The viewed-job rows sit behind
 * a content provider URI and carry a sentToActionStats flag.
 * selectViewedJobDidsNotSentToActionStats reads the flag and setViewedJobDidsSentToActionStats
 * sets it. setListedJobMarkers merges the applied, saved and viewed DID lists onto search results.
 */
package com.cyrerix.SugarDrone.Loaders;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.cyrerix.SugarDrone.Models.ListedJobModel;
import com.cyrerix.SugarDrone.Models.ListedSavedJobModel;
import com.cyrerix.SugarDrone.Models.SearchCriteriaModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.API;
import com.cyrerix.SugarDrone.Utils.AppPreferences;
import com.cyrerix.SugarDrone.Utils.DateConvert;
import com.cyrerix.SugarDrone.Utils.Utility;
import com.cyrerix.SugarDrone.Utils.XMLNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ListedJobLoader {

	/**
	 * Looks up specific jobs by DID. The DIDs are sent as comma-separated keywords with
	 * BooleanOperator OR, so any matching job is returned. An empty list joins to an empty string,
	 * and then no request is made and null is returned.
	 */
	public static JobSearchResult load(List<String> jobDid) {

		String csvJobDid = TextUtils.join(",", jobDid.toArray());

		JobSearchResult result = null;
		if (!Utility.isStringNullOrEmpty(csvJobDid)) {

			String url = Utility.getAPIDomainForDeviceLocale() + "/v1/jobsearch";
			url = API.appendQueryString(url, "DeveloperKey",
					SocratesApp.getAppResources().getString(R.string.cb_api_key));
			url = API.appendQueryString(url, "SiteID", SocratesApp.getSiteId());
			url = API.appendQueryString(url, "Keywords", csvJobDid);
			url = API.appendQueryString(url, "HostSite",
					AppPreferences.getDefaultHostSiteForSearch(SocratesApp
							.getContext()));
			// we want OR searching
			url = API.appendQueryString(url, "BooleanOperator", "OR");

			byte[] data = API.getBytesForURLRequest(url);

			XMLNode doc = new XMLNode(data);
			// true asks parseXml to read DescriptionTeaser as well, which the criteria search
			// skips.
			result = parseXml(doc, true);
		}

		return result;
	}

	/**
	 * Same as the full overload, with company/title collapsing turned off.
	 */
	public static JobSearchResult load(SearchCriteriaModel criteria,
			int paramPageNumber, String sortParam, String sortDirection) {

		return load(criteria, paramPageNumber, sortParam, sortDirection, false);
	}

	/**
	 * Builds a criteria search for one page of results and returns null when criteria is null. It
	 * also writes the TotalCount from the response back into criteria, so the caller's criteria
	 * object changes.
	 */
	public static JobSearchResult load(SearchCriteriaModel criteria,
			int paramPageNumber, String sortParam, String sortDirection,
			boolean shouldJobCollapse) {

		JobSearchResult result = null;

		if (criteria != null) {

			// clears out results but preserves search criteria
			criteria.setTotalCount(0);

			String url = Utility.getAPIDomainForDeviceLocale() + "/v1/jobsearch";
			url = API.appendQueryString(url, "DeveloperKey", SocratesApp.getAppResources().getString(R.string.cb_api_key));
			url = API.appendQueryString(url, "SiteID", SocratesApp.getSiteId());
			url = API.appendQueryString(url,
					"PerPage",
					String.valueOf(SocratesApp.getAppResources().getInteger(
							R.integer.results_per_page)));
			url = API.appendQueryString(url, "PageNumber",
					String.valueOf(paramPageNumber));
			url = API.appendQueryString(url, "Keywords",
					criteria.getKeyword());
			url = API.appendQueryString(url, "Location",
					criteria.getLocation());
			url = API.appendQueryString(url, "ExcludeNational",
					Boolean.valueOf(criteria.getIsExcludeNationwide())
							.toString());
			url = API.appendQueryString(url, "PostedWithin",
					criteria.getDays());
			url = API.appendQueryString(url, "EmpType",
					criteria.getEmploymentType());
			url = API.appendQueryString(url, "ShowApplyRequirements", "true");
			url = API.appendQueryString(url, "Radius",
					criteria.getRadiusInMiles());

			url = API.appendQueryString(url, "HostSite",
					AppPreferences.getDefaultHostSiteForSearch(SocratesApp
							.getContext()));

			// Categories are stored as comma-separated display values. Each one is mapped to its
			// API key through SearchCriteriaLoader and rejoined, so "A,B" is sent as "keyA,keyB".
			String categories = criteria.getJobCategories();
			if (!Utility.isStringNullOrEmpty(categories)) {
				String[] parts = categories.split(",");
				List<String> apiEquivs = new ArrayList<String>();
				for (String part : parts) {
					apiEquivs
							.add(SearchCriteriaLoader.getJobCategoryKeyForValue(
									SocratesApp.getContext(), part));
				}
				url = API.appendQueryString(url, "Category",
						StringUtils.join(apiEquivs, ","));
			}

			// A grouping value means we are searching inside one collapsed group, so the company
			// filters are only sent when there is no grouping value.
			if (!Utility.isStringNullOrEmpty(criteria.getGroupingValue())) {
				url = API.appendQueryString(url, "GroupingValue",
						criteria.getGroupingValue());
			} else {
				url = API.appendQueryString(url, "CompanyName",
						criteria.getCompany());
				url = API.appendQueryString(url, "CompanyDID",
						criteria.getCompanyDID());
			}

			// Collapsing is requested only when the caller asks for it, the criteria country maps
			// to US, the default host site is US, and no company, company DID or grouping value
			// narrows the search.
			if (shouldJobCollapse
					&&
					// collapse only for US country and US host site
					Utility.getHostSiteForCountry(criteria.getCountry()).equals(
							"US")

					&& AppPreferences.getDefaultHostSiteForSearch(
							SocratesApp.getContext())
							.equals("US")

					// no collapse if company did or company are
					// populated or grouping value (within a collapsed search)
					// is populated
					&& Utility.isStringNullOrEmpty(criteria.getCompanyDID())
					&& Utility.isStringNullOrEmpty(criteria.getCompany())
					&& Utility.isStringNullOrEmpty(criteria.getGroupingValue())) {
				url = API.appendQueryString(url,
						"EnableCompanyJobTitleCollapse", "true");
				url = API.appendQueryString(url, "AdvancedGroupingMode",
						"true");
			}

			// no CountryCode when the location is a lat/long pair
			boolean sendCountry = true;
			// The location counts as a lat/long pair when it contains the sr_lat_long_seperator
			// string resource.
			if (!Utility.isStringNullOrEmpty(criteria.getLocation()) &&

					criteria.getLocation()
							.contains(
									SocratesApp.getAppResources().getString(
											R.string.sr_lat_long_seperator))) {
				sendCountry = false;
			}

			if (sendCountry) {
				url = API.appendQueryString(url, "CountryCode", Utility
						.getHostSiteForCountry(criteria.getCountry()));
			}

			// Excluding non-mobile-apply jobs asks the API to filter on the four listed apply
			// requirements.
			if (criteria.getIsExcludeNonMobileApply()) {

				url = API.appendQueryString(url, "ApplyRequirements",
						"canbulkapply,requireuserinfo,hasaoreview,hasscreener");
			}

			// sort parameters are only sent when both are given
			if (!Utility.isStringNullOrEmpty(sortParam)
					&& !Utility.isStringNullOrEmpty(sortDirection)) {

				url = API.appendQueryString(url, "OrderBy", sortParam);
				url = API.appendQueryString(url, "OrderDirection",
						sortDirection);
			}

			byte[] data = API.getBytesForURLRequest(url);

			XMLNode doc = new XMLNode(data);

			XMLNode node;

			// TotalCount is read from the document before the job nodes are parsed. If the node is
			// missing, criteria keeps the 0 set above.
			node = doc.nodeForXpath("./ResponseJobSearch/TotalCount");
			if (node != null) {
				criteria.setTotalCount(node.getElementIntegerValue());
				SocratesApp.log("Total count: "
						+ criteria.getTotalCount());
			}

			result = parseXml(doc, false);
		}
		return result;
	}

	/**
	 * Handles both response shapes. Plain results sit under Results/JobSearchResult. Collapsed
	 * results sit under GroupedJobSearchResults, with one JobSearchResultsGroup per group wrapping
	 * a JobSearchResult. When neither shape yields nodes, jobResults stays null and no location
	 * suggestions are set.
	 */
	private static JobSearchResult parseXml(XMLNode doc,
			boolean isFullVersion) {

		JobSearchResult result = new JobSearchResult();

		XMLNode node;
		XMLNode subnode;
		List<ListedJobModel> jobs = null;
		ListedJobModel item;

		// Gets both views of tree, one is for with company collapse, otherwise
		// simple
		List<XMLNode> nodes = doc
				.nodesForXpath("./ResponseJobSearch/Results");

		boolean isCollapsedView = false;
		// No Results element means the response is either grouped or empty, so the grouped path is
		// tried next.
		if (nodes.size() == 0) {
			nodes = doc
					.nodesForXpath("./ResponseJobSearch/GroupedJobSearchResults/SearchResults/JobSearchResultsGroup");
			isCollapsedView = true;
		}

		// iterate each node
		if (nodes.size() > 0) {

			jobs = new ArrayList<ListedJobModel>();

			if (isCollapsedView) {
				nodes = doc
						.nodesForXpath("./ResponseJobSearch/GroupedJobSearchResults/SearchResults/JobSearchResultsGroup");
			} else {
				// In the plain view the Results element found above is replaced by its
				// JobSearchResult children, giving one node per job.
				nodes = doc
						.nodesForXpath("./ResponseJobSearch/Results/JobSearchResult");
			}

			// Location suggestions are read from the plain Results tree in both views.
			List<XMLNode> suggestions = doc
					.nodesForXpath("./ResponseJobSearch/Results/LocationConflict/Location");
			List<String> suggestionList = new ArrayList<String>();
			for (XMLNode suggestion : suggestions) {
				suggestionList.add(suggestion.getElementStringValue());
			}
			result.setLocationSuggestions(suggestionList);

			for (XMLNode groupNode : nodes) {

				item = new ListedJobModel();
				subnode = groupNode;

				if (isCollapsedView) {

					node = subnode.nodeForXpath("./NumberJobsInGroup");
					if (node != null) {

						// NumberJobsInGroup counts the job shown plus the hidden ones, so a group
						// of 3 shows 2 additional jobs.
						item.setNumberOfAdditionalJobs(node
								.getElementIntegerValue() - 1);
					}

					node = subnode.nodeForXpath("./GroupingValue");
					if (node != null) {
						item.setGroupingValue(node.getElementStringValue());
					}

					// From here on the fields are read from the job nested in the group, so the
					// same code below serves both views.
					subnode = subnode
							.nodeForXpath("./GroupedSearchResults/JobSearchResult");
				}

				node = subnode.nodeForXpath("./Company");
				if (node != null) {

					item.setCompanyName(node.getElementStringValue());
				}

				node = subnode.nodeForXpath("./DID");
				if (node != null) {

					item.setDid(node.getElementStringValue());
				}

				node = subnode.nodeForXpath("./EmploymentType");
				if (node != null) {
					item.setEmploymentType(node.getElementStringValue());
				}

				node = subnode.nodeForXpath("./Location");
				if (node != null) {
					String location = node.getElementStringValue();

					if (!Utility.isStringNullOrEmpty(location)) {
						// A location of the form "IL - Chicago" becomes "Chicago, IL". With the
						// split limit of 2, only the first " - " separates, so "IL - Chicago -
						// Loop" becomes "Chicago - Loop, IL". Values without the separator are
						// kept as they are.
						String[] parts = location.split(" - ", 2);

						if (parts.length == 2) {
							location = String.format("%s, %s", parts[1],
									parts[0]);
						}
					}
					item.setLocation(location);
				}

				List<XMLNode> nodesList = subnode
						.nodesForXpath("./ApplyRequirements/ApplyRequirement");
				// applyRequirements is left unset when the job lists none.
				if (nodesList != null && nodesList.size() > 0) {
					List<String> applyRequirements = new ArrayList<String>();
					for (int i = 0; i < nodesList.size(); i++) {
						applyRequirements.add(nodesList.get(i)
								.getElementStringValue());
					}
					item.setApplyRequirements(applyRequirements);
				}

				// pay is only set when present and not N/A
				node = subnode.nodeForXpath("./Pay");
				if (node != null
						&& !Utility.isStringNullOrEmpty(node
								.getElementStringValue())
						&& !node.getElementStringValue().equals("N/A")) {

					item.setPay(node.getElementStringValue());
				}

				node = subnode.nodeForXpath("./PostedDate");
				if (node != null) {

					item.setPosted(node.getElementDateValue());
				}

				node = subnode.nodeForXpath("./JobTitle");
				if (node != null) {

					item.setTitle(node.getElementStringValue());
				}

				node = subnode.nodeForXpath("./JobDetailsURL");
				if (node != null) {

					item.setDetailsUrl(node.getElementStringValue());
				}

				node = subnode.nodeForXpath("./CompanyDID");
				if (node != null) {

					item.setCompanyDid(node.getElementStringValue());
				}

				XMLNode descriptionNode = null;
				// The teaser is parsed only for DID lookups (isFullVersion true), not for criteria
				// searches.
				if (isFullVersion) {

					if ((descriptionNode = subnode
							.nodeForXpath("DescriptionTeaser")) != null) {
						item.setTeaser(descriptionNode.getElementStringValue());
					}
				}
				jobs.add(item);
			}
		}

		result.setJobResults(jobs);
		return result;
	}

	/**
	 * Returns the DID of every viewed-job row, in the order the provider gives them. Used only by
	 * setListedJobMarkers.
	 */
	private static List<String> selectViewedJobDids(Context context) {
		List<String> viewedDids = new ArrayList<String>();
		ContentResolver cr = context.getContentResolver();

		Uri uri = Uri
				.parse("content://com.cyrerix.SugarDrone.ViewedJob/viewedJob/");

		Cursor cursorViewed = cr.query(uri, null, null, null,
				null);
		if (cursorViewed.moveToFirst()) {
			do {
				viewedDids.add(cursorViewed.getString(cursorViewed
						.getColumnIndex("did")));
			} while (cursorViewed.moveToNext());
		}
		cursorViewed.close();
		return viewedDids;
	}

	/**
	 * Selects only rows whose sentToActionStats equals "0". Rows marked by
	 * setViewedJobDidsSentToActionStats drop out of this result.
	 */
	public static List<String> selectViewedJobDidsNotSentToActionStats(
			Context context) {
		List<String> viewedDids = new ArrayList<String>();
		ContentResolver cr = context.getContentResolver();

		Uri uri = Uri
				.parse("content://com.cyrerix.SugarDrone.ViewedJob/viewedJob/");

		Cursor cursorViewed = cr.query(uri, null,
				"sentToActionStats = ?", new String[] { "0" }, null);
		if (cursorViewed.moveToFirst()) {
			do {
				viewedDids.add(cursorViewed.getString(cursorViewed
						.getColumnIndex("did")));
			} while (cursorViewed.moveToNext());
		}
		cursorViewed.close();
		return viewedDids;
	}

	/**
	 * Sends one update per DID, setting sentToActionStats to "1" on the rows matching that DID. An
	 * empty list makes no provider calls.
	 */
	public static void setViewedJobDidsSentToActionStats(Context context,
			List<String> dids) {

		ContentResolver cr = context.getContentResolver();
		Uri uri;

		uri = Uri
				.parse("content://com.cyrerix.SugarDrone.ViewedJob/viewedJob/");

		for (String did : dids) {
			ContentValues values = new ContentValues();
			values.put("sentToActionStats", "1");
			cr.update(uri, values, "did = ?", new String[] { did });
		}
	}

	/**
	 * Overwrites all three flags on every model, so a job missing from a list gets false rather
	 * than keeping an earlier true. Each lookup is a linear contains on a List, so the cost grows
	 * with results times stored DIDs.
	 */
	static public void setListedJobMarkers(Context context,
			List<ListedJobModel> listedJobModels) {

		// get list of all applied job DIDs
		List<ListedSavedJobModel> appliedModels = SavedJobLoader
				.selectApplied(context);
		List<String> appliedJobDids = new ArrayList<String>();
		for (ListedSavedJobModel saved : appliedModels) {
			appliedJobDids.add(saved.getDid());
		}

		// get list of all saved job DIDs
		List<ListedSavedJobModel> savedModels = SavedJobLoader
				.selectSaved(context);
		List<String> savedJobDids = new ArrayList<String>();
		for (ListedSavedJobModel saved : savedModels) {
			savedJobDids.add(saved.getDid());
		}

		// get list of all viewed job DIDs
		List<String> viewedJobDids = ListedJobLoader.selectViewedJobDids(context);

		// for each search results, mark it if it is applied/saved/viewed
		for (ListedJobModel jobModel : listedJobModels) {
			jobModel.setIsApplied(appliedJobDids.contains(jobModel.getDid()));
			jobModel.setIsSaved(savedJobDids.contains(jobModel.getDid()));
			jobModel.setIsViewed(viewedJobDids.contains(jobModel.getDid()));
		}
	}
	
	/**
	 * Holds the output of parseXml. jobResults is null when the response had no job nodes, and
	 * locationSuggestions is null in that case too.
	 */
	public static class JobSearchResult {
		private List<ListedJobModel> jobResults;
		private List<String> locationSuggestions;

		public void setJobResults(List<ListedJobModel> value) {
			this.jobResults = value;
		}

		public List<ListedJobModel> getJobResults() {
			return this.jobResults;
		}

		public void setLocationSuggestions(List<String> value) {
			this.locationSuggestions = value;
		}

		public List<String> getLocationSuggestions() {
			return this.locationSuggestions;
		}
	}

	/**
	 * Records a view of one job, stamped with the current time as a SQL date string.
	 * sentToActionStats is not set here.
	 */
	public static void insertViewed(Context context, String did) {
		ContentValues value = new ContentValues();
		value.put("rowCreated", DateConvert.ToSqlString(new Date()));
		value.put("did", did);

        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse("content://com.cyrerix.SugarDrone.ViewedJob/viewedJob/");

        cr.insert(uri, value);		
	}
	
	/**
	 * Passes no selection or arguments, so the provider gets no row filter for the viewed-job
	 * table.
	 */
	public static void deleteViewed(Context context) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse("content://com.cyrerix.SugarDrone.ViewedJob/viewedJob/");
        cr.delete(uri, null, null);
	}	
}
