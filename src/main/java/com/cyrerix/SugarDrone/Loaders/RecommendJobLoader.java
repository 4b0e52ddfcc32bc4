/*
 * Fetches job recommendations from the search API, either for a job DID or for a user ID, turns
 * each result node into a ListedJobModel with load, and drops jobs whose DID is in
 * SavedJobLoader's applied-jobs set. Each public method returns null rather than an empty list
 * when nothing is left. loadRecommendFullJobByJobDID goes further and fetches the remaining DIDs
 * again through ListedJobLoader, to return its full job records instead of the short ones built
 * here.
 */
package com.cyrerix.SugarDrone.Loaders;

import com.cyrerix.SugarDrone.Models.ListedJobModel;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.API;
import com.cyrerix.SugarDrone.Utils.AppPreferences;
import com.cyrerix.SugarDrone.Utils.Utility;
import com.cyrerix.SugarDrone.Utils.XMLNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class RecommendJobLoader {
	
	/**
	 * Makes two network round trips. Example: 5 recommendations, of which 2 were applied to, send
	 * 3 DIDs to ListedJobLoader.load. It returns null when there are no recommendations, when
	 * every one was applied to, or when that second load gives null. The request also asks only
	 * for jobs marked CanBulkApply.
	 */
	public static List<ListedJobModel> loadRecommendFullJobByJobDID(String jobDID) {

		String url = Utility.getAPIDomainForSearch(SocratesApp.getContext());
		url += "/v1/recommendations/forjob";
		url = API.appendQueryString(url, "DeveloperKey", SocratesApp.getAppResources().getString(R.string.cb_api_key));
		url = API.appendQueryString(url, "SiteID", SocratesApp.getSiteId());
		url = API.appendQueryString(url, "JobDID", jobDID);
		url = API.appendQueryString(url, "ApplyRequirements", "CanBulkApply");
		url = API.appendQueryString(url, "HostSite", AppPreferences.getDefaultHostSiteForSearch(SocratesApp.getContext()));
		byte[] apiResponseBytes = API.getBytesForURLRequest(url);

		XMLNode rootNode = new XMLNode(apiResponseBytes);
		List<XMLNode> jobNodes = rootNode.nodesForXpath("./ResponseRecommendJob/RecommendJobResults/RecommendJobResult");
		List<ListedJobModel> jobs = RecommendJobLoader.load(jobNodes);
		if (jobs != null && jobs.size() > 0) {
			
			// filter out any that have already been applied to
			HashSet<String> appliedJobsHash = SavedJobLoader.getAppliedJobsHash(SocratesApp.getContext());
			List<String> recommendedJobDids = new ArrayList<String>();
			for (ListedJobModel aJob : jobs) {
				if (!appliedJobsHash.contains(aJob.getDid())) {
					recommendedJobDids.add(aJob.getDid());
				}
			}

			if (recommendedJobDids.size() > 0) {
				ListedJobLoader.JobSearchResult result = ListedJobLoader.load(recommendedJobDids);
				// The models built by load are used only for their DIDs; the jobs returned are the
				// ones ListedJobLoader produced.
				return (result != null) ? result.getJobResults() : null;
			}
		}
		
		return null;
		
	}		
	
	/**
	 * Uses one request and returns the models built by load directly, without the second lookup or
	 * the CanBulkApply filter.
	 */
	public static List<ListedJobModel> loadRecommendJobByJobDID(String jobDID) {

		String url = Utility.getAPIDomainForSearch(SocratesApp.getContext());
		url += "/v1/recommendations/forjob";
		url = API.appendQueryString(url, "DeveloperKey", SocratesApp.getAppResources().getString(R.string.cb_api_key));
		url = API.appendQueryString(url, "SiteID", SocratesApp.getSiteId());
		url = API.appendQueryString(url, "JobDID", jobDID);
		url = API.appendQueryString(url, "HostSite", AppPreferences.getDefaultHostSiteForSearch(SocratesApp.getContext()));
		byte[] apiResponseBytes = API.getBytesForURLRequest(url);

		// if we got a list of recommended jobs back, filter out any we've applied for already
		XMLNode rootNode = new XMLNode(apiResponseBytes);
		List<XMLNode> recommendedJobsNode = rootNode.nodesForXpath("./ResponseRecommendJob/RecommendJobResults");
		// This only checks that the results container exists; a container with no results still
		// leads to an empty filtered list and a null return.
		if (recommendedJobsNode.size() > 0) {
			
			// filter out any that have already been applied to
			HashSet<String> appliedJobsHash = SavedJobLoader.getAppliedJobsHash(SocratesApp.getContext());
			List<ListedJobModel> recommendedJobs = new ArrayList<ListedJobModel>();			
			List<ListedJobModel> allRecommendedJobs = load(rootNode.nodesForXpath("./ResponseRecommendJob/RecommendJobResults/RecommendJobResult"));
			for (ListedJobModel aJob : allRecommendedJobs) {
				if (!appliedJobsHash.contains(aJob.getDid())) {
					recommendedJobs.add(aJob);
				}
			}

			if (recommendedJobs.size() > 0) {
				return recommendedJobs;
			}
		}
		
		return null;
		
	}	
	
	/**
	 * Follows the same steps as loadRecommendJobByJobDID, but with the forUser endpoint, an
	 * ExternalID parameter, the ResponseRecommendUser root and the device host site rather than
	 * the search preference.
	 */
	public static List<ListedJobModel> loadRecommendJobByExternalID(String externalID) {

		String url = Utility.getAPIDomainForSearch(SocratesApp.getContext());
		url += "/v1/recommendations/forUser";
		url = API.appendQueryString(url, "DeveloperKey", SocratesApp.getAppResources().getString(R.string.cb_api_key));
		url = API.appendQueryString(url, "SiteID", SocratesApp.getSiteId());
		url = API.appendQueryString(url, "ExternalID", externalID);
		url = API.appendQueryString(url, "HostSite", Utility.getDeviceHostSite());
		byte[] apiResponseBytes = API.getBytesForURLRequest(url);
		
		// if we got a list of recommended jobs back, filter out any we've applied for already
		XMLNode rootNode = new XMLNode(apiResponseBytes);
		List<XMLNode> recommendedJobsNode = rootNode.nodesForXpath("./ResponseRecommendUser/RecommendJobResults");
		if (recommendedJobsNode.size() > 0) {
			
			// filter out any that have already been applied to
			HashSet<String> appliedJobsHash = SavedJobLoader.getAppliedJobsHash(SocratesApp.getContext());
			List<ListedJobModel> recommendedJobs = new ArrayList<ListedJobModel>();			
			List<ListedJobModel> allRecommendedJobs = load(rootNode.nodesForXpath("./ResponseRecommendUser/RecommendJobResults/RecommendJobResult"));
			for (ListedJobModel aJob : allRecommendedJobs) {
				if (!appliedJobsHash.contains(aJob.getDid())) {
					recommendedJobs.add(aJob);
				}
			}

			if (recommendedJobs.size() > 0) {
				return recommendedJobs;
			}
		}
		
		return null;
		
	}	
	
	/**
	 * Sets each field only when its node exists, so a missing node leaves that field at the
	 * model's default.
	 */
	private static List<ListedJobModel> load(List<XMLNode> jobNodes) {

		List<ListedJobModel> jobs = new ArrayList<ListedJobModel>();

		for (XMLNode jobNode : jobNodes) {
			ListedJobModel job = new ListedJobModel();
			XMLNode companyNameNode = jobNode.nodeForXpath("./Company/CompanyName");
			if (companyNameNode != null) {
				job.setCompanyName(companyNameNode.getElementStringValue());
			}			
			
			XMLNode jobDidNode = jobNode.nodeForXpath("./JobDID");
			if (jobDidNode != null) {
				job.setDid(jobDidNode.getElementStringValue());
			}
			
			XMLNode titleNode = jobNode.nodeForXpath("./Title");
			if (titleNode != null) {
				job.setTitle(titleNode.getElementStringValue());
			}
			
			XMLNode cityNode = jobNode.nodeForXpath("./Location/City");
			XMLNode stateNode = jobNode.nodeForXpath("./Location/State");
			// The location is set only when both city and state are present. For example, "Austin"
			// and "TX" give "Austin, TX"; an empty city still passes these checks and yields ",
			// TX".
			if (cityNode != null && stateNode != null && cityNode.getElementStringValue() != null && stateNode.getElementStringValue() != null) {
				job.setLocation(String.format("%s, %s", cityNode.getElementStringValue(), stateNode.getElementStringValue()));
			}
			
			XMLNode payNode = jobNode.nodeForXpath("./Pay");
			// Pay is skipped when it is missing, empty or the literal "N/A".
			if (payNode != null && !Utility.isStringNullOrEmpty(payNode.getElementStringValue()) && !payNode.getElementStringValue().equals("N/A")) {
				job.setPay(payNode.getElementStringValue());
			}

			XMLNode postingDateNode = jobNode.nodeForXpath("./PostingDate");
			if (postingDateNode != null) {
				job.setPosted(postingDateNode.getElementDateValue());
			}
			
			// Every job gets "isjobrec", and "canbequickapplied" is appended when the
			// CanBeQuickApplied element reads true.
			List<String> applyRequirements = new ArrayList<String>();
			applyRequirements.add("isjobrec");
			job.setApplyRequirements(applyRequirements);
			
			XMLNode canBeQuickAppliedNode = jobNode.nodeForXpath("./CanBeQuickApplied");
			if (canBeQuickAppliedNode != null && canBeQuickAppliedNode.getElementBooleanValue()) {
				applyRequirements.add("canbequickapplied");
			}			

			jobs.add(job);
		}

		return jobs;

	}

}
