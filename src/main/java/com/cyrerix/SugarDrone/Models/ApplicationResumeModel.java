package com.cyrerix.SugarDrone.Models;

import java.io.File;

/**
 * Resume sent with an application, as a chosen file or as typed text.
 */
public class ApplicationResumeModel {

	private File file;
	private String text;

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
