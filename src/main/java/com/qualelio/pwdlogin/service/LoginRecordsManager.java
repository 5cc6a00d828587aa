/*
 * Wraps LoginRecordsData and turns its cursors into LoginRecordObject lists, maps, or a single
 * object. Columns are read by position: 1 is the name, 2 the password, 3 the remember flag, and 4
 * the login key, which is read only when the cursor has five columns. Each read method closes the
 * cursor and then the database returned by getDb. Writes and deletes are passed straight through.
 */
package com.qualelio.pwdlogin.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualelio.pwdlogin.data.LoginRecordsData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginRecordsManager {
	private LoginRecordsData loginRecordsData;
	
	public LoginRecordsManager(Context context){
		loginRecordsData = new LoginRecordsData(context);
	}
	
	public void addLoginRecord(String userName, String pwd, String isRemember, 
			String loginKey){
		loginRecordsData.addLoginRecord(userName, pwd, isRemember, loginKey);
	}
	
	public List<LoginRecordObject> getAllLoginRecords(){
		List<LoginRecordObject> loginRecordList = new ArrayList<LoginRecordObject>();
		Cursor cursor = loginRecordsData.getAllLoginRecords();
		while (cursor.moveToNext()) {
			LoginRecordObject loginRecordObject = new LoginRecordObject();
			loginRecordObject.setUserName(cursor.getString(1));
			loginRecordObject.setPwd(cursor.getString(2));
			loginRecordObject.setIsRemember(cursor.getString(3));
			// With a four-column cursor, loginKey is never set on the object.
			if (cursor.getColumnCount() == 5) {
				loginRecordObject.setLoginKey(cursor.getString(4));
			}
			loginRecordList.add(loginRecordObject);
		}
		cursor.close();
		// Closed after the cursor, since the cursor reads from this database.
		SQLiteDatabase db = loginRecordsData.getDb();
		if (db != null && db.isOpen()) {
			db.close();
		}
		return loginRecordList;
	}
	
	public List<Map<String, String>> getAllLoginRecords2Map(){
		List<Map<String, String>> loginRecordList = new ArrayList<Map<String, String>>();
		Cursor cursor = loginRecordsData.getAllLoginRecords();
		while (cursor.moveToNext()) {
			Map<String,String> loginRecordMap = new HashMap<String, String>();
			loginRecordMap.put("userName", cursor.getString(1));
			loginRecordMap.put("pwd", cursor.getString(2));
			loginRecordMap.put("isRemember", cursor.getString(3));
			if (cursor.getColumnCount() == 5) {
				// The map has no "loginKey" entry at all for four-column cursors.
				loginRecordMap.put("loginKey", cursor.getString(4));
			}
			loginRecordList.add(loginRecordMap);
		}
		cursor.close();
		SQLiteDatabase db = loginRecordsData.getDb();
		if (db != null && db.isOpen()) {
			db.close();
		}
		return loginRecordList;
	}
	
	public LoginRecordObject getRecentLoginRecord(){
		LoginRecordObject loginRecordObj = null;
		
		Cursor cursor = loginRecordsData.getRecentLoginRecord();
		// Returns null when there are no rows. The object is created only when the count is
		// positive, so the loop below has something to fill.
		if (cursor.getCount()>0) {
			loginRecordObj = new LoginRecordObject();
		}
		// If there are several rows, each one overwrites the fields, and the last row's values are
		// returned.
		while (cursor.moveToNext()) {
			loginRecordObj.setUserName(cursor.getString(1));
			loginRecordObj.setPwd(cursor.getString(2));
			loginRecordObj.setIsRemember(cursor.getString(3));
			if (cursor.getColumnCount() == 5) {
				loginRecordObj.setLoginKey(cursor.getString(4));
			}  else {
				// Runs for every row read from a cursor that lacks the fifth column.
				loginRecordsData.setNewTable();
			}
		}
		cursor.close();
		SQLiteDatabase db = loginRecordsData.getDb();
		if (db != null && db.isOpen()) {
			db.close();
		}
		return loginRecordObj;
	}
	
	public void deleteLoginRecord(String userName){
		loginRecordsData.deleteLoginRecord(userName);
	}
	
	public void deleteLoginRecords(){
		loginRecordsData.deleteLoginRecords();
	}
}
