/*
 * Keeps saved login entries (user name, stored password value, remember flag, login key) in a
 * SQLite file below the app's file root. The constructor only prepares the directory. Each write
 * method opens the file, creates the login_records table if it is missing, runs its statements and
 * closes the handle, so the methods can be called in any order. The two query methods instead
 * return a live cursor and leave their handle open in the shared db field, which getDb exposes.
 */
package com.qualelio.pwdlogin.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualelio.android.stat.QualelioLog;
import com.qualelio.android.tool.QualelioTools;

import java.io.File;

public class LoginRecordsData {
	/**
	 * Shared by all methods and reassigned on every call; after a query it still holds the
	 * connection that backs the returned cursor.
	 */
	private SQLiteDatabase db;
	private String sql;
	private String path;

	public LoginRecordsData(Context ctx) {
		// Only the directory path is fixed here; the database file itself is created by the first
		// method call, at path plus /login.db.
		path = QualelioTools.getRootFilePathHeader(ctx);
		path += File.separator + "qualelio";
		File file = new File(path);
		if (!file.exists()) {
			// mkdirs also creates missing parent folders; its result is only logged, and
			// construction goes on either way.
			boolean success = file.mkdirs();
			QualelioLog.getQualelioLog().logv("db LoginRecordsData mkdirs " + success);
		}
	}

	public void setNewTable() {
		QualelioLog.getQualelioLog().logv("db addLoginRecord");
		db = SQLiteDatabase.openOrCreateDatabase(path + "/login.db", null);
		// Columns other than id have no declared type, so SQLite keeps whatever value is bound;
		// AUTOINCREMENT ids give the insertion order that the queries sort by.
		sql = "CREATE TABLE IF NOT EXISTS login_records ( id INTEGER PRIMARY KEY AUTOINCREMENT, userName, pwd, isRemember, loginKey)";
		db.execSQL(sql);
		sql = "ALTER TABLE login_records ADD loginKey";
		db.execSQL(sql);
		db.close();
	}

	public void addLoginRecord(String userName, String pwd, String isRemember, String loginKey) {
		QualelioLog.getQualelioLog().logv("db addLoginRecord");
		db = SQLiteDatabase.openOrCreateDatabase(path + "/login.db", null);
		QualelioLog.getQualelioLog().logd("db LoginRecordsData addLoginRecord:" + path);
		sql = "CREATE TABLE IF NOT EXISTS login_records ( id INTEGER PRIMARY KEY AUTOINCREMENT, userName, pwd, isRemember, loginKey)";
		db.execSQL(sql);
		// Deleting first keeps at most one row per user name and gives the re-inserted row the
		// highest id. Example: rows 1 'a' and 2 'b'; adding 'a' again deletes id 1 and inserts id
		// 3, so getRecentLoginRecord now returns 'a'.
		sql = "DELETE FROM login_records WHERE userName=?";
		db.execSQL(sql, new String[] { userName });
		sql = "INSERT INTO " + "login_records" + " (userName,pwd,isRemember,loginKey)"
				+ " VALUES (?,?,?,?)";
		Object[] args = { userName, pwd, isRemember, loginKey };
		db.execSQL(sql, args);
		db.close();
	}

	/**
	 * 封装更新用户名
	 */
	public void updateUserNameRecord(String userName, String newName) {
		QualelioLog.getQualelioLog().logv("db updateUserNameRecord");
		db = SQLiteDatabase.openOrCreateDatabase(path + "/login.db", null);
		QualelioLog.getQualelioLog().logd("db LoginRecordsData addLoginRecord:" + path);
		sql = "CREATE TABLE IF NOT EXISTS login_records ( id INTEGER PRIMARY KEY AUTOINCREMENT, userName, pwd, isRemember, loginKey)";
		db.execSQL(sql);
		// Renames every row with the old name, and a missing name changes nothing. The row keeps
		// its id, so its place in the recency order stays the same.
		sql = "UPDATE " + "login_records" + " SET userName=? WHERE userName=?";
		Object[] args = { newName, userName };
		db.execSQL(sql, args);
		db.close();
	}

	/**
	 * 封装更新密码
	 */
	public void updateUserPwdRecord(String userName, String pwd) {
		QualelioLog.getQualelioLog().logv("db updateUserPwdRecord");
		db = SQLiteDatabase.openOrCreateDatabase(path + "/login.db", null);
		QualelioLog.getQualelioLog().logd("db LoginRecordsData addLoginRecord:" + path);
		sql = "CREATE TABLE IF NOT EXISTS login_records ( id INTEGER PRIMARY KEY AUTOINCREMENT, userName, pwd, isRemember, loginKey)";
		db.execSQL(sql);
		// Stores pwd exactly as given; any hashing is the caller's job, as in the QQ login path.
		sql = "UPDATE " + "login_records" + " SET pwd=? WHERE userName=?";
		Object[] args = { pwd, userName };
		db.execSQL(sql, args);
		db.close();
	}

	public void updateUserTypeRecord(String userName, String isRemember) {
		QualelioLog.getQualelioLog().logv("db updateUserTypeRecord");
		db = SQLiteDatabase.openOrCreateDatabase(path + "/login.db", null);
		QualelioLog.getQualelioLog().logd(" db LoginRecordsData addLoginRecord:" + path);
		sql = "CREATE TABLE IF NOT EXISTS login_records ( id INTEGER PRIMARY KEY AUTOINCREMENT, userName, pwd, isRemember, loginKey)";
		db.execSQL(sql);
		sql = "UPDATE " + "login_records" + " SET isRemember=? WHERE userName=?";
		Object[] args = { isRemember, userName };
		db.execSQL(sql, args);
		db.close();
	}

	/**
	 * 获取历史登录记录
	 */
	public Cursor getAllLoginRecords() {
		QualelioLog.getQualelioLog().logv("db getAllLoginRecords");
		db = SQLiteDatabase.openOrCreateDatabase(path + "/login.db", null);
		sql = "CREATE TABLE IF NOT EXISTS login_records ( id INTEGER PRIMARY KEY AUTOINCREMENT, userName, pwd, isRemember, loginKey)";
		db.execSQL(sql);

		// Newest first. The handle is left open because closing it would end the cursor; a later
		// call on this object replaces the db field with a new handle.
		sql = "SELECT * FROM login_records ORDER BY id DESC";
		Cursor cursor = db.rawQuery(sql, null);
		return cursor;
	}

	/**
	 * 删除历史登录记录（用户名）
	 */
	public void deleteLoginRecord(String userName) {
		QualelioLog.getQualelioLog().logv("db deleteLoginRecord");
		db = SQLiteDatabase.openOrCreateDatabase(path + "/login.db", null);
		sql = "CREATE TABLE IF NOT EXISTS login_records ( id INTEGER PRIMARY KEY AUTOINCREMENT, userName, pwd, isRemember, loginKey)";
		db.execSQL(sql);

		sql = "DELETE FROM" + " login_records" + " WHERE userName=?";
		db.execSQL(sql, new String[] { userName });
		db.close();
	}

	public void deleteLoginRecords() {
		QualelioLog.getQualelioLog().logv("db deleteLoginRecords");
		db = SQLiteDatabase.openOrCreateDatabase(path + "/login.db", null);
		sql = "CREATE TABLE IF NOT EXISTS login_records ( id INTEGER PRIMARY KEY AUTOINCREMENT, userName, pwd, isRemember, loginKey)";
		db.execSQL(sql);

		// Empties the table but keeps it; AUTOINCREMENT ids continue from the old maximum instead
		// of starting again at 1.
		sql = "DELETE FROM" + " login_records";
		db.execSQL(sql);
		db.close();
	}

	/**
	 * 获取最近登录的用户信息
	 * 
	 * @return 数据库游标
	 */
	public Cursor getRecentLoginRecord() {
		QualelioLog.getQualelioLog().logv("db getRecentLoginRecord");
		db = SQLiteDatabase.openOrCreateDatabase(path + "/login.db", null);
		sql = "CREATE TABLE IF NOT EXISTS login_records ( id INTEGER PRIMARY KEY AUTOINCREMENT, userName, pwd, isRemember, loginKey)";
		db.execSQL(sql);
		// Returns at most the one row with the highest id; on an empty table the cursor has no
		// rows, so callers need to check moveToFirst.
		sql = "SELECT * FROM login_records ORDER BY id DESC LIMIT 1";
		Cursor cursor = db.rawQuery(sql, null);
		return cursor;
	}

	/**
	 * Returns whichever handle the last method opened; it is already closed unless that method was
	 * one of the two queries.
	 */
	public SQLiteDatabase getDb() {
		return db;
	}
}
