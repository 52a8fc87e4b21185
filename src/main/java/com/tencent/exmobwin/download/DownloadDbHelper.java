/*
 * SQLiteOpenHelper for the plugin download database at schema version 1; the table is created on
 * first open and an upgrade changes nothing.
 */
package com.tencent.exmobwin.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 插件下载信息数据库
 */
public class DownloadDbHelper extends SQLiteOpenHelper {

	public static final String DB_NAME = "mobwin_plugin.db";
	public static final String TABLE_NAME = "plugin_download";
	/**
	 * "if not exists" makes running the statement again harmless; _id is filled in by SQLite and
	 * each column matches a DownloadInfo field by name.
	 */
	public static final String CREATE_SQL = "create table if not exists " + TABLE_NAME
			+ "(_id integer primary key autoincrement, _adtype integer, _name text, _url text,"
			+ " _md5 text, _len integer, _storepath text, _version text, _offset integer,"
			+ " _pluginStatus integer, _modifytime text)";

	public DownloadDbHelper(Context context) {
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
