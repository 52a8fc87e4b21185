/*
 * Persists DownloadInfo rows in one SQLite table, keyed in practice by _adtype. The database is
 * either a file under FileUtil.getDataDir or the one DownloadDbHelper manages. Each public method
 * creates a fresh helper and connection through openDatabase and runs its statement. It then
 * closes the cursor, database and helper in a finally block, so no connection outlives a call.
 * save picks update or insert by calling exists on the item's type first. Failures are printed and
 * swallowed instead of thrown, so callers see only false, null or an unchanged table.
 */
package com.tencent.exmobwin.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.exmobwin.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class DownloadDbService {

	private final static String TAG = "DownloadDbService";
	private Context context = null;
	private boolean useExternalDb = true;

	public DownloadDbService(Context context, boolean useExternalDb) {
		this.context = context;
		this.useExternalDb = useExternalDb;
	}

	/**
	 * With useExternalDb the file database bypasses the helper, so DownloadDbHelper.CREATE_SQL
	 * runs only on the open that creates the file; an existing file is opened as-is. Otherwise the
	 * helper supplies a writable database. An IOException from createNewFile reaches the caller's
	 * catch.
	 */
	private SQLiteDatabase openDatabase(DownloadDbHelper dbHelper) throws IOException {

		SQLiteDatabase db = null;
		String dataUri = "";

		if (useExternalDb) {
			dataUri = FileUtil.getDataDir();
			File file = new File(dataUri, DownloadDbHelper.DB_NAME);
			if (!file.exists()) {
				// The directories must exist before createNewFile, or it fails on a fresh data
				// directory.
				File path = new File(dataUri);
				if (!path.exists()) {
					path.mkdirs();
				}
				file.createNewFile();
				db = SQLiteDatabase.openOrCreateDatabase(file, null);

				if (db != null) {
					db.execSQL(DownloadDbHelper.CREATE_SQL);
				}
			} else {
				db = SQLiteDatabase.openOrCreateDatabase(file, null);
			}
		} else {
			db = dbHelper.getWritableDatabase();
		}

		return db;
	}

	public void insert(DownloadInfo item) {
		String sql = "insert into " + DownloadDbHelper.TABLE_NAME
				+ "(_adtype, _name, _url, _md5, _len, _storepath, _version, _offset, _pluginStatus, _modifytime)"
				+ "values(?,?,?,?,?,?,?,?,?,?)";
		SQLiteDatabase db = null;
		DownloadDbHelper dbHelper = null;

		try {
			dbHelper = new DownloadDbHelper(context);
			db = openDatabase(dbHelper);
			if (db != null) {
				
				// The same timestamp goes into the row and back onto the item, so the caller's
				// object matches what was stored.
				String modifyTime = "" + System.currentTimeMillis();
				item.setModifyTime(modifyTime);
				
				// If execSQL throws, setTransactionSuccessful is skipped, and the endTransaction
				// call in finally rolls the insert back.
				db.beginTransaction();
				db.execSQL(sql, new Object[] { item.getType(), item.getName(),
						item.getUrl(), item.getMd5(), item.getLength(),
						item.getPath(), item.getVersion(),
						item.getOffset(), item.getStatus(), modifyTime });
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.endTransaction();
					db.close();
				}
				if (dbHelper != null) {
					dbHelper.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public void update(DownloadInfo item) {
		String sql = "update "
				+ DownloadDbHelper.TABLE_NAME
				+ " set _name=?, _url=?, _md5=?, _len=?, _storepath=?, _version=?, _offset=?, _pluginStatus=?, _modifytime=? where _adtype=? ";
		SQLiteDatabase db = null;
		DownloadDbHelper dbHelper = null;

		try {
			dbHelper = new DownloadDbHelper(context);
			db = openDatabase(dbHelper);
			if (db != null) {
				
				String modifyTime = "" + System.currentTimeMillis();
				item.setModifyTime(modifyTime);
				
				db.beginTransaction();
				// Binds the nine SET values first and item.getType() last, matching the WHERE
				// placeholder. Every column but _adtype is rewritten in the rows that have that
				// type.
				db.execSQL(
						sql,
						new Object[] { item.getName(), item.getUrl(),
								item.getMd5(), item.getLength(),
								item.getPath(), item.getVersion(),
								item.getOffset(), item.getStatus(), modifyTime,
								item.getType() });
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.endTransaction();
					db.close();
				}
				if (dbHelper != null) {
					dbHelper.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Example: an item of type 3 updates the row with _adtype 3 if one exists, otherwise it is
	 * inserted. The check and the write use separate connections.
	 */
	public void save(DownloadInfo item) {
		if (exists(item.getType())) {
			update(item);
		} else {
			insert(item);
		}
	}

	/**
	 * Reports whether any row has this type. A null database or any exception leaves count at 0,
	 * so a failed lookup returns false and makes save insert.
	 */
	public boolean exists(int adType) {
		String sql = "select * from " + DownloadDbHelper.TABLE_NAME
				+ " where _adtype=?";
		String[] params = { String.valueOf(adType) };
		SQLiteDatabase db = null;
		DownloadDbHelper dbHelper = null;
		Cursor cursor = null;
		int count = 0;

		try {
			dbHelper = new DownloadDbHelper(context);
			db = openDatabase(dbHelper);
			if (db == null) {
				return false;
			}
			cursor = db.rawQuery(sql, params);
			count = cursor.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
				if (dbHelper != null) {
					dbHelper.close();
				}
			} catch (Exception e) {
			}
		}

		if (count == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns null when no row matches or on error. _modifytime is not read back into the result.
	 */
	public DownloadInfo query(int adType) {
		String sql = "select * from " + DownloadDbHelper.TABLE_NAME
				+ " where _adtype=?";
		String[] params = { String.valueOf(adType) };
		SQLiteDatabase db = null;
		DownloadDbHelper dbHelper = null;
		Cursor cursor = null;
		DownloadInfo downloadInfo = null;

		try {
			dbHelper = new DownloadDbHelper(context);
			db = openDatabase(dbHelper);
			if (db != null) {
				cursor = db.rawQuery(sql, params);
				if (cursor.getCount() != 0) {
					// The cursor starts before the first row, so this single step lands on the
					// first match; any further matches are ignored.
					cursor.moveToNext();
					downloadInfo = new DownloadInfo();
					downloadInfo.setType(cursor.getInt(cursor
							.getColumnIndex("_adtype")));
					downloadInfo.setName(cursor.getString(cursor
							.getColumnIndex("_name")));
					downloadInfo.setUrl(cursor.getString(cursor
							.getColumnIndex("_url")));
					downloadInfo.setMd5(cursor.getString(cursor
							.getColumnIndex("_md5")));
					downloadInfo.setLength(cursor.getInt(cursor
							.getColumnIndex("_len")));
					downloadInfo.setPath(cursor.getString(cursor
							.getColumnIndex("_storepath")));
					downloadInfo.setVersion(cursor.getString(cursor
							.getColumnIndex("_version")));
					downloadInfo.setOffset(cursor.getInt(cursor
							.getColumnIndex("_offset")));
					downloadInfo.setStatus(cursor.getInt(cursor
									.getColumnIndex("_pluginStatus")));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
				if (dbHelper != null) {
					dbHelper.close();
				}
			} catch (Exception e) {
			}
		}

		return downloadInfo;
	}

	/**
	 * Rows come back sorted by _adtype ascending. If an exception occurs mid-read, the rows added
	 * before it are still returned.
	 */
	public ArrayList queryAll() {
		ArrayList ret = new ArrayList();
		String sql = "select * from " + DownloadDbHelper.TABLE_NAME
				+ " order by _adtype asc";
		SQLiteDatabase db = null;
		DownloadDbHelper dbHelper = null;
		Cursor cursor = null;

		try {
			dbHelper = new DownloadDbHelper(context);
			db = openDatabase(dbHelper);
			if (db != null) {
				cursor = db.rawQuery(sql, null);
				while (cursor.moveToNext()) {
					DownloadInfo downloadInfo = new DownloadInfo();
					downloadInfo.setType(cursor.getInt(cursor
							.getColumnIndex("_adtype")));
					downloadInfo.setName(cursor.getString(cursor
							.getColumnIndex("_name")));
					downloadInfo.setUrl(cursor.getString(cursor
							.getColumnIndex("_url")));
					downloadInfo.setMd5(cursor.getString(cursor
							.getColumnIndex("_md5")));
					downloadInfo.setLength(cursor.getInt(cursor
							.getColumnIndex("_len")));
					downloadInfo.setPath(cursor.getString(cursor
							.getColumnIndex("_storepath")));
					downloadInfo.setVersion(cursor.getString(cursor
							.getColumnIndex("_version")));
					downloadInfo.setOffset(cursor.getInt(cursor
							.getColumnIndex("_offset")));
					downloadInfo.setStatus(cursor.getInt(cursor
									.getColumnIndex("_pluginStatus")));
					ret.add(downloadInfo);
				}
			} else {
				// Returning here still runs the finally block, so the helper is closed; callers
				// must handle null as well as an empty list.
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
				if (dbHelper != null) {
					dbHelper.close();
				}
			} catch (Exception e) {
			}
		}

		return ret;
	}
}
