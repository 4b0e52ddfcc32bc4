package com.cyrerix.SugarDrone.Models;

import com.cyrerix.SugarDrone.Components.Forms.FormTextAreaSpinnerCombo;

/**
 * Cover letter sent with an application. content is the response (a letter DID or typed text),
 * text is the letter body.
 */
public class CoverLetterModel {

	private String content, text, title;
	private FormTextAreaSpinnerCombo.Type type;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(FormTextAreaSpinnerCombo.Type type) {
		this.type = type;
	}
}
