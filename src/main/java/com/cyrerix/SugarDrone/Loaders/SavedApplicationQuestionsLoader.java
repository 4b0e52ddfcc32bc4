/*
 * Stores the user's answers to application questions in a content-provider table keyed by the
 * question text. Both get and set first check the save-answers preference: when it is off, reads
 * return an empty string and writes do nothing. delete clears every row whatever the preference.
 */
package com.cyrerix.SugarDrone.Loaders;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.cyrerix.SugarDrone.Utils.AppPreferences;

public class SavedApplicationQuestionsLoader {

	/**
	 * Returns an empty string when saving is off or no row matches the question. If several rows
	 * match, the first one the cursor returns is used.
	 */
	public static String getAnswerForQuestion(Context context, String question) {
        String answer = "";
		if (AppPreferences.getShouldSaveApplicationAnswers(context)) {
	        ContentResolver cr = context.getContentResolver();
	        Uri uri = Uri.parse("content://com.cyrerix.SugarDrone.SavedApplicationQuestions/savedApplicationQuestions/");
	        Cursor cursor = cr.query(uri, null, "question = ?", new String[]{ question }, null);
	        if (cursor.moveToFirst()) {
	        	answer = cursor.getString(cursor.getColumnIndex("answer"));
			}
	        cursor.close();
		}
        return answer;
	}
	
	/**
	 * Deleting the question's rows before inserting replaces any earlier answer, so repeated saves
	 * leave one row per question.
	 */
	public static void setAnswerForQuestion(Context context, String question, String answer) {
		if (AppPreferences.getShouldSaveApplicationAnswers(context)) {
	        ContentResolver cr = context.getContentResolver();
	        Uri uri = Uri.parse("content://com.cyrerix.SugarDrone.SavedApplicationQuestions/savedApplicationQuestions/");
	        cr.delete(uri, "question = ?", new String[]{ question });
	        
	        ContentValues values = new ContentValues();
	        values.put("question", question);
	        values.put("answer", answer);
	        
	        context.getContentResolver().insert(uri, values);
		}
	}
	
	/**
	 * Runs whatever the save preference is set to, so stored answers can be cleared even while
	 * saving is off.
	 */
	public static void delete(Context context) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse("content://com.cyrerix.SugarDrone.SavedApplicationQuestions/savedApplicationQuestions/");
        cr.delete(uri, null, null);
	}	

}
