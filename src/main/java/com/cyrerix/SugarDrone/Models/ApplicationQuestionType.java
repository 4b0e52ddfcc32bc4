/*
 * Lists the four categories that application questions are grouped by.
 */
package com.cyrerix.SugarDrone.Models;

public enum ApplicationQuestionType {
	Basic,
	JobSpecific,
	ContactInfo,
	Screener
}
