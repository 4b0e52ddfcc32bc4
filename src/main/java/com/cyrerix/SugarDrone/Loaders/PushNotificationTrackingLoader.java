/*
 * Records, per notification type, when a notification was last scheduled, in a content-provider
 * table. The update method deletes the type's rows before inserting one, so reads through the load
 * method see at most one row for that type.
 */
package com.cyrerix.SugarDrone.Loaders;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.cyrerix.SugarDrone.Models.PushNotificationTrackingModel;
import com.cyrerix.SugarDrone.Utils.DateConvert;

import java.util.Date;

public class PushNotificationTrackingLoader {

	
	/**
	 * Returns a new model with its fields left unset when no row exists for the type. The int type
	 * is matched as a string, and the stored date is parsed with DateConvert.FromSqlString, the
	 * counterpart of the ToSqlString used when writing.
	 */
	public static PushNotificationTrackingModel loadLastScheduledNotificationForType(Context context, int type) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse("content://com.cyrerix.SugarDrone.PushNotificationTracking/pushNotificationTracking/");
        Cursor cursor = cr.query(uri, null, "type = ?", new String[]{ type + "" }, null);
        
        PushNotificationTrackingModel model = new PushNotificationTrackingModel();
        if (cursor.moveToFirst()) {
        	model.setType(cursor.getString(cursor.getColumnIndex("type")));
        	model.setLastScheduledDate(DateConvert.FromSqlString(cursor.getString(cursor.getColumnIndex("lastScheduledDate"))));
		}
        cursor.close();
        
        return model;
	}
	
	/**
	 * Deleting before inserting keeps a single row per type, so repeated updates replace the date
	 * rather than adding history.
	 */
	public static void updateLastScheduledNotificationForType(Context context, int type, Date lastScheduledDate) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.parse("content://com.cyrerix.SugarDrone.PushNotificationTracking/pushNotificationTracking/");
        cr.delete(uri, "type = ?", new String[]{ type + "" });
        
        ContentValues values = new ContentValues();
        
        values.put("type", type);
        values.put("lastScheduledDate", DateConvert.ToSqlString(lastScheduledDate));
        
        context.getContentResolver().insert(uri, values);
	}	
	
}
