/*
 * Keeps a single SQLiteOpenHelper over the database file "citys.db", which holds the user's city
 * list, a hot-city catalogue seeded from an XML asset, and pushed messages. The first database
 * access creates the three tables and loads the asset through initDatabase. Later calls lazily
 * open one SQLiteDatabase, cache it in myDataBase and share it across every query method. City
 * inserts and deletes notify an optional OnChangeListener, and messages are read through an
 * in-memory list that insertMessage clears so the next read reloads it from the table.
 */
package com.melrarex.weather.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.baidu.push.PushMessage;
import com.melrarex.weather.engine.WeatherProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DBHelper extends SQLiteOpenHelper {

	private static final String TAG = "DBHelper";
	private static final String CREATE_HISTORY = "create table history( _id integer primary key autoincrement, name text, ci text, cn text);";
	private static final String CREATE_HOTCITY = "create table hotcitys( _id integer primary key autoincrement, city_id text not null, city_name text, country_id text ,country_name text,priority integer);";
	private static final String CREATE_CITY = "create table citylist( _id integer primary key autoincrement, city_id text not null, city_name text, country_id text ,country_name text ,pri integer,is_auto_add boolean,lang  text );";
	private static final String CREATE_MESSAGE = "create table message( _id integer primary key autoincrement, type integer, expired long, create_time long, title text, url text,action text,clazz text,category text);";
	/**
	 * Opened lazily by the first method that needs it and reused afterwards.
	 */
	private SQLiteDatabase myDataBase;
	private final Context mContext;

	/**
	 * True only while initDatabase is parsing the asset; exposed through isLoading().
	 */
	private boolean isLoading = false;
	private OnChangeListener listener = null;
	public static final String HOTCITY_TABLE = "hotcitys";
	public static final String CITY_TABLE = "citylist";
	public static final String MESSAGE_TABLE = "message";
	private static final String KEY_HOTID = "city_id";
	private static final String KEY_HOTNAME = "city_name";
	private static final String KEY_HOTCI = "country_id";
	private static final String KEY_HOTCN = "country_name";

	/**
	 * Raising this makes onUpgrade run on devices holding an older file; onUpgrade handles only
	 * the step from 1 to 2.
	 */
	private static final int VERSION = 2;
	private static DBHelper me;
	/**
	 * Cache for getAllMessage; null means not yet loaded or cleared by insertMessage, and it also
	 * stays null after a load that found no unexpired rows.
	 */
	private ArrayList<PushMessage> mMessage = null;

	/**
	 * Lazily builds one shared instance; the context from the first call is kept for all later
	 * calls.
	 */
	public static DBHelper getInstance(Context ctx) {
		if (me == null) {
			me = new DBHelper(ctx);
		}
		return me;
	}

	/**
	 * Constructor Takes and keeps a reference of the passed context in order
	 * to access to the application assets and resources.
	 * 
	 * @param context
	 */
	private DBHelper(Context context) {
		super(context,"citys.db",null,VERSION);
		this.mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs once, when the file does not exist yet; the tables must exist before initDatabase
		// inserts into hotcitys.
		db.execSQL(CREATE_CITY);
		db.execSQL(CREATE_HOTCITY);
		db.execSQL(CREATE_MESSAGE);
		InputStream is;
		// If the asset cannot be opened, the tables still exist but hotcitys stays empty.
		try {
			is = mContext.getAssets().open("hotcitys.xml");
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			return;
		}
		initDatabase(db, is);
		try {
			is.close();
		} catch (IOException e) {
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the exact 1 to 2 step is handled, adding is_auto_add to an existing citylist; any
		// other version pair leaves the schema untouched.
		if (oldVersion == 1 && newVersion == 2) {
			db.beginTransaction();
			try {
				db.execSQL("ALTER TABLE citylist ADD COLUMN is_auto_add boolean;");
				db.setTransactionSuccessful();
			} catch (SQLException ex) {
				Log.e(TAG, ex.getMessage(), ex);
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Expects city elements, each holding country, name, id and priority children; a city start
	 * tag clears the values and its end tag inserts one hotcitys row. nextText leaves the parser
	 * on the child's end tag, so the END_TAG branch only sees tags not read that way, such as
	 * city.
	 */
	public void initDatabase(SQLiteDatabase db, InputStream is) {
		isLoading = true;
		XmlPullParser parser;
		try {
			parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new InputStreamReader(is));

			int eventType = parser.getEventType();
			ContentValues cv = new ContentValues();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String nodeName = parser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("country".equals(nodeName)) {
						cv.put( KEY_HOTCN, parser.nextText());
					} else if ("name".equals(nodeName)) {
						cv.put(KEY_HOTNAME, parser.nextText());
					} else if ("id".equals(nodeName)) {
						cv.put(KEY_HOTID, parser.nextText());
					} else if ("priority".equals(nodeName)) {
						cv.put("priority", parser.nextText());
					}else if ("city".equals(nodeName)) {
						cv.clear();
					}
					break;
				case XmlPullParser.END_TAG:
					if ("city".equals(nodeName)) {
						db.insert(HOTCITY_TABLE, null, cv);
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		isLoading = false;
	}

	public Cursor getCities(String city_id) {
		if (myDataBase == null) {
			myDataBase = this.getReadableDatabase();
		}
		// city_id is bound as an argument; a null id matches no row
		String where = city_id == null ? " where city_id is null" : " where city_id=?";
		String[] args = city_id == null ? null : new String[] { city_id };
		return myDataBase
				.rawQuery(
						"select DISTINCT city_id,city_name,country_id,country_name,pri,is_auto_add from citylist"
								+ where +" order by pri",
						args);
	}

	/**
	 * Rows come out in pri order, the order set by insertCity and changeCityPriority.
	 */
	public Cursor getAllCities() {
		if (myDataBase == null) {
			myDataBase = this.getReadableDatabase();
		}
		return myDataBase
				.rawQuery(
						"select DISTINCT city_id,city_name,country_id,country_name,pri,is_auto_add from citylist order by pri",
						null);
	}

	public long insertCity(WeatherProvider.City city) {
		if (myDataBase == null) {
			myDataBase = this.getWritableDatabase();
		}
		int pri = 0;
		// max(pri)+1 gives the slot after the highest priority, so with pri values 0, 1 and 2
		// present the new city gets 3 and appears last.
		Cursor cursor = myDataBase.rawQuery("select max(pri)+1 from citylist",
				null);
		if (cursor.moveToFirst()) {
			pri = cursor.getInt(0);
		}
		ContentValues cv = new ContentValues();
		cv.put(KEY_HOTID, city.id);
		cv.put(KEY_HOTNAME, city.city);
		cv.put(KEY_HOTCI, city.countryId);
		cv.put(KEY_HOTCN, city.country);
		cv.put("is_auto_add", city.isAutoAdd);
		cv.put("pri", pri);
		long id = myDataBase.insert(CITY_TABLE, null, cv);
		// The listener fires only when the insert produced a row id.
		if (id > 0 && null != listener) {
			listener.onAddCity(city);
		}
		cursor.close();
		return id;
	}

	/**
	 * Rewrites pri to each city's index in the list, so list order becomes the order getAllCities
	 * returns; for example, [B, A] gives B pri 0 and A pri 1. All updates commit together in one
	 * transaction.
	 */
	public void changeCityPriority(ArrayList<WeatherProvider.City> citys) {
		if (myDataBase == null) {
			myDataBase = this.getWritableDatabase();
		}
		myDataBase.beginTransaction();
		ContentValues value = new ContentValues(1);
		for (int i = 0; i < citys.size(); i++) {
			value.clear();
			value.put("pri", i + "");
			myDataBase.update(CITY_TABLE, value, KEY_HOTID + "=?",
					new String[] { citys.get(i).id });
		}
		myDataBase.setTransactionSuccessful();
		myDataBase.endTransaction();
	}

	/**
	 * Returns the number of rows removed and notifies the listener only when at least one was
	 * removed.
	 */
	public long deleteCity(String cityId) {
		if (myDataBase == null) {
			myDataBase = this.getWritableDatabase();
		}
		long count = myDataBase.delete(CITY_TABLE, KEY_HOTID + "=?",
				new String[] { cityId });
		if (count > 0 && null != listener) {
			listener.onRemoveCity(cityId);
		}
		return count;
	}

	/**
	 * Highest priority first, as loaded from the asset or written by insertHotCity.
	 */
	public Cursor getAllHotCitys() {
		if (myDataBase == null) {
			myDataBase = this.getReadableDatabase();
		}
		return myDataBase
				.rawQuery(
						"select "
								+ KEY_HOTID
								+ ","
								+ KEY_HOTNAME
								+ ","
								+ KEY_HOTCI
								+ ","
								+ KEY_HOTCN
								+ " from "
								+ HOTCITY_TABLE
								+ " order by priority desc",
						null);
	}

	/**
	 * Updates the existing hotcitys row with the same city_id, matched by its _id, or inserts a
	 * new row; returns the update count, or 1 after an insert.
	 */
	public int insertHotCity(String cityId, String cityname, String countryId,
			String countryName, int priority) {
		if (myDataBase == null) {
			myDataBase = this.getWritableDatabase();
		}
		String[] columns = new String[] { "_id", KEY_HOTID, KEY_HOTNAME,
				KEY_HOTCI, KEY_HOTCN };
		String[] whereArgs = new String[] { cityId };
		String whereClause = KEY_HOTID + "=?";
		Cursor cursor = myDataBase.query(HOTCITY_TABLE, columns, whereClause,
				whereArgs, null, null, null);
		ContentValues cv = new ContentValues(5);
		cv.put(KEY_HOTID, cityId);
		cv.put(KEY_HOTNAME, cityname);
		cv.put(KEY_HOTCI, countryId);
		cv.put(KEY_HOTCN, countryName);
		cv.put("priority", priority);
		int count = 0;
		if (cursor.moveToFirst()) {
			String id = cursor.getString(0);
			count += myDataBase.update(HOTCITY_TABLE, cv, "_id=?",
					new String[] { id });
		} else {
			myDataBase.insert(HOTCITY_TABLE, null, cv);
			count++;
		}
		cursor.close();
		return count;
	}

	/**
	 * Lets callers check whether the asset load is still in progress.
	 */
	public boolean isLoading() {
		return isLoading;
	}

	public void setOnChangeListener(OnChangeListener listener) {
		this.listener = listener;
	}

	public synchronized long insertMessage(PushMessage message) {
		// Clearing the cache first makes the next getAllMessage reload, so the new row is seen;
		// both methods hold the helper's lock, so no reload can fall between the clear and the
		// insert and keep the list without the new row.
		mMessage = null;
		if (myDataBase == null) {
			myDataBase = this.getWritableDatabase();
		}
		Cursor countCursor = myDataBase.rawQuery(
				"select count(*) from message", null);
		long current = System.currentTimeMillis();
		if (countCursor.moveToFirst()) {
			int count = countCursor.getInt(0);
			// Trimming runs only above 20 rows, before the new row is added.
			if (count > 20) {
				// drop older messages beyond the newest 19
				myDataBase
						.execSQL("delete from message where _id in (select _id from message order by create_time desc limit 10 offset 19)");
			}
			// Once the table has any row, each insert removes the messages whose expiry time is
			// before now.
			if (count >= 1) {
				myDataBase.execSQL("delete from message where expired<?",
						new Long[] { current });
			}
		}
		countCursor.close();
		
		ContentValues cv = new ContentValues(8);
		cv.put("type", message.type);
		cv.put("url", message.url);
		cv.put("title", message.title);
		cv.put("action", message.action);
		cv.put("clazz", message.clazz);
		cv.put("category", message.category);
		cv.put("expired", message.expired);
		// create_time is the insertion time, and getAllMessage sorts by it, newest first.
		cv.put("create_time", current);
		return myDataBase.insert(MESSAGE_TABLE, null, cv);
	}

	/**
	 * Served from the cache when loaded; otherwise getAllMessage queries the table, and an empty
	 * result counts as 0.
	 */
	public int getMessageCount() {
		return mMessage != null ? mMessage.size() : getAllMessage() == null ? 0
				: getAllMessage().size();
	}

	/**
	 * Returns only unexpired messages, newest first; the list stays cached until insertMessage
	 * clears it, and null rather than an empty list means none.
	 */
	public synchronized ArrayList<PushMessage> getAllMessage() {
		if (mMessage != null)
			return mMessage;
		if (myDataBase == null) {
			myDataBase = this.getReadableDatabase();
		}
		String current = System.currentTimeMillis() + "";
		Cursor cursor = myDataBase
				.rawQuery(
						"select type,url,title,action,clazz,category,expired,create_time from message where expired>? order by create_time desc",
						new String[] { current });
		if (cursor.moveToFirst()) {
			mMessage = new ArrayList<PushMessage>();
			do {
				// The column order in the select must match the PushMessage constructor arguments.
				mMessage.add(new PushMessage(cursor.getInt(0), cursor
						.getString(1), cursor.getString(2),
						cursor.getString(3), cursor.getString(4), cursor
								.getString(5), cursor.getLong(6), cursor
								.getLong(7)));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return mMessage;
	}

	/**
	 * Marks new_id as no longer auto-added, then removes every other row still flagged as
	 * auto-added, so the kept city survives the delete; no listener is notified. A boolean true is
	 * stored as 1, which the delete matches.
	 */
	public void locatedAutoAddCity(String new_id) {
		if (myDataBase == null) {
			myDataBase = this.getWritableDatabase();
		}
		ContentValues cv = new ContentValues(1);
		cv.put("is_auto_add", false);
		myDataBase.update(CITY_TABLE, cv, "city_id=?",new String[] { new_id });
		
		myDataBase.delete(CITY_TABLE,  "is_auto_add=?",new String[] { "1" });
	}
	
	/**
	 * Callback for citylist changes made through insertCity and deleteCity.
	 */
	public interface OnChangeListener {
		public void onAddCity(WeatherProvider.City city);

		public void onRemoveCity(String cityId);
	}
}
