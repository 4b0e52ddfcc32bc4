/*
 * Collects what a job application submission needs (job DID, external IDs, question responses, a
 * résumé and a cover letter) and serialises it with toXML into one ApplicationObject XML document.
 * toXML writes header values taken from this model and from SocratesApp, then an optional cover
 * letter, one form of résumé and the responses. Text values are stripped of null characters and
 * wrapped by Utility.addCDataTag. The built string is logged through SocratesApp.log before it is
 * returned.
 */
package com.cyrerix.SugarDrone.Models;

import android.text.TextUtils;
import android.util.Base64;

import com.cyrerix.SugarDrone.SocratesApp;
import com.cyrerix.SugarDrone.Utils.Utility;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestApplicationModel {

	/**
	 * Starts empty; an empty or null DID is left out of the XML because toXML skips empty header
	 * values.
	 */
	private String jobDID = "";

	private String externalResumeId;
	private String externalUserId;
	private List<ResponseModel> responses;
	private ApplicationResumeModel resume;
	private CoverLetterModel coverLetter;

	private boolean isTest = false;
	private String siteID, iPathID;

	public String getiPathID() {
		return iPathID;
	}

	public void setiPathID(String iPathID) {
		this.iPathID = iPathID;
	}

	public String getExternalResumeId() {
		return externalResumeId;
	}

	public void setExternalResumeId(String externalResumeId) {
		this.externalResumeId = externalResumeId;
	}

	public String getExternalUserId() {
		return externalUserId;
	}

	public void setExternalUserId(String externalUserId) {
		this.externalUserId = externalUserId;
	}

	public String getJobDID() {
		return jobDID;
	}

	public void setJobDID(String jobDID) {
		this.jobDID = jobDID;
	}

	public boolean isTest() {
		return isTest;
	}

	public void setTest(boolean isTest) {
		this.isTest = isTest;
	}

	public String getSiteID() {
		return siteID;
	}

	public void setSiteID(String siteID) {
		this.siteID = siteID;
	}

	public List<ResponseModel> getResponses() {
		return responses;
	}

	public void setResponses(List<ResponseModel> responses) {
		this.responses = responses;
	}

	public ApplicationResumeModel getResume() {
		return resume;
	}

	public void setResume(ApplicationResumeModel resume) {
		this.resume = resume;
	}
	
	public CoverLetterModel getCoverLetter() {
		return coverLetter;
	}

	public void setCoverLetter(CoverLetterModel coverLetter) {
		this.coverLetter = coverLetter;
	}

	/**
	 * Sections follow a fixed order: header terms, CoverLetter, Resume, Responses; each later
	 * section is skipped when its data is absent.
	 */
	public String toXML() {
		StringBuilder builder = new StringBuilder();
		builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");

		builder.append("<ApplicationObject>");

		// Header values go into a HashMap, so their element order in the output follows the map's
		// iteration order rather than insertion order.
		Map<String, String> terms = new HashMap<String, String>();
		terms.put("JobDID", getJobDID());
		// Boolean.toString gives "true" or "false", so the Test element is always written.
		terms.put("Test", ((Boolean) isTest()).toString());
		terms.put("SiteID", SocratesApp.getSiteId());

		terms.put("SID", SocratesApp.getAnonymousId());
		terms.put("BID", SocratesApp.getDeviceID());

		if (!Utility.isStringNullOrEmpty(getExternalUserId())) {
			terms.put("ExternalUserID", this.getExternalUserId());
		}

		if (!Utility.isStringNullOrEmpty(getiPathID())) {
			terms.put("IPathID", this.getiPathID());
		}

		// Entries whose values Utility.isStringNullOrEmpty reports as empty produce no element;
		// for example, a blank device ID omits BID.
		for (Map.Entry<String, String> entry : terms.entrySet()) {
			if (!Utility.isStringNullOrEmpty(entry.getValue())) {
				builder.append("<" + entry.getKey() + ">")
						.append(Utility.addCDataTag(Utility
								.stripNullCharsFromString(entry.getValue())))
						.append("</" + entry.getKey() + ">");
			}
		}
		
		// The section appears only when getContent() is non-empty; the title element inside it is
		// added only for a non-empty title.
		if (getCoverLetter() != null && !Utility.isStringNullOrEmpty(getCoverLetter().getContent())) {
			builder.append("<CoverLetter>");
			builder.append("<CoverLetterText>")
					.append(Utility.addCDataTag(Utility
							.stripNullCharsFromString(getCoverLetter().getText())))
					.append("</CoverLetterText>");
			
			if (!Utility.isStringNullOrEmpty(getCoverLetter().getTitle())) {
				builder.append("<CoverLetterTitle>")
						.append(Utility.addCDataTag(Utility
								.stripNullCharsFromString(getCoverLetter().getTitle())))
						.append("</CoverLetterTitle>");
			}
			
			builder.append("</CoverLetter>");
		}

		// A résumé object takes precedence: when one is set, the external résumé ID is not written
		// even if present.
		if (getResume() != null) {
			String fileName = "Resume";
			String extension = "txt";

			String resumeText = "";
			String title = "Resume";

			// With a file, its name and extension are used and its bytes are encoded by
			// Utility.get64EncodingFileContent; a name such as "a.tar.gz" yields "gz" because the
			// last dot is used, and "cv." yields an empty extension.
			if (getResume().getFile() != null) {
				fileName = getResume().getFile().getName();
				if (fileName.contains(".")) {
					// The extension drops its dot, like the default: "cv.pdf" gives "pdf". A name
					// without a dot keeps "txt".
					extension = fileName.substring(fileName.lastIndexOf(".") + 1,
							fileName.length());
				}

				resumeText = Utility.get64EncodingFileContent(getResume()
						.getFile());
			} else {
				// Without a file, the plain text is Base64-encoded under the defaults "Resume" and
				// "txt"; Base64.DEFAULT inserts line breaks into long output, so ResumeData may
				// span several lines.
				resumeText = Base64.encodeToString(getResume().getText()
						.getBytes(), Base64.DEFAULT);
			}

			// File names may contain XML special characters such as '&'
			builder.append("<Resume>")
					.append("<ResumeFileName>").append(TextUtils.htmlEncode(fileName))
					.append("</ResumeFileName>").append("<ResumeTitle>")
					.append(title).append("</ResumeTitle>")
					.append("<ResumeExtension>").append(TextUtils.htmlEncode(extension))
					.append("</ResumeExtension>").append("<ResumeData>")
					.append(resumeText).append("</ResumeData>")
					.append("</Resume>");
		} else if (!Utility.isStringNullOrEmpty(getExternalResumeId())) {
			terms.put("ExternalResumeID", this.getExternalResumeId());
			builder.append("<Resume>");

			builder.append("<ExternalResumeID>")
					.append(getExternalResumeId()).append("</ExternalResumeID>");

			builder.append("</Resume>");
		}

		// A null or empty responses list omits the whole Responses element; each QuestionID is
		// written raw, while the response text is wrapped in CDATA.
		if (getResponses() != null && getResponses().size() > 0) {
			builder.append("<Responses>");

			for (ResponseModel rm : getResponses()) {
				builder.append("<Response>").append("<QuestionID>")
						.append(rm.getQuestionID()).append("</QuestionID>")
						.append("<ResponseText>")
						.append(Utility.addCDataTag(Utility
								.stripNullCharsFromString(rm.getResponseText())))
						.append("</ResponseText>").append("</Response>");
			}

			builder.append("</Responses>");
		}

		builder.append("</ApplicationObject>");

		SocratesApp.log("XML payload built: " + builder.toString());

		return builder.toString();
	}
}
