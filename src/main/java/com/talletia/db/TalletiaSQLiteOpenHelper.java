/*
 * Creates and migrates the SQLite schema behind the provider: three tables named "talletia_" plus
 * the table names in Constants. onCreate writes the newest layout in one pass. onUpgrade moves an
 * old database forward one version at a time: each block handles a single oldVersion, increments
 * it and lets control reach the next block, so a version-1 database runs every step in order.
 * Column names come from Constants, whose cursor index constants depend on the column order
 * written here.
 */
package com.talletia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TalletiaSQLiteOpenHelper extends SQLiteOpenHelper {
	/**
	 * onUpgrade has steps for stored versions 1 through 7, so 8 is the newest layout it reaches.
	 * SQLiteOpenHelper calls onUpgrade whenever the stored version is lower than this value.
	 */
	public final static int DATABASE_VERSION = 8;
	public final static String DB_NAME = "talletia.db";
	
	private Context mContext;

	public TalletiaSQLiteOpenHelper(Context context) {
		// The null CursorFactory means queries return SQLite's default cursor type.
		super(context, DB_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The column order must stay in step with the TrackColumns index constants 0 to 26. By
		// SQLite's type-name rules "long" gets NUMERIC affinity, "double" and "float" get REAL,
		// and "varchar(n)" gets TEXT with no length limit enforced.
		String sqlTrack = "Create table talletia_"+Constants.Track.TABLE_NAME+" (_id integer primary key autoincrement, " +
				Constants.Track.TrackColumns.ID+" long," + 
				Constants.Track.TrackColumns.TYPE+" integer," +
				Constants.Track.TrackColumns.TRIP_ID+" integer," +
				Constants.Track.TrackColumns.UID+" integer," +
				Constants.Track.TrackColumns.USERNAME+" varchar(20)," +
				Constants.Track.TrackColumns.USER_AVATAR+" varchar(200)," +
				Constants.Track.TrackColumns.DISTANCE+" integer," +
				Constants.Track.TrackColumns.DURATION+" integer," +
				Constants.Track.TrackColumns.MAX_SPEED+" float," +
				Constants.Track.TrackColumns.PROVINCE+" varchar(20)," +
				Constants.Track.TrackColumns.CITY+" varchar(20)," +
				Constants.Track.TrackColumns.TITLE+" varchar(50)," +
				Constants.Track.TrackColumns.DESCRIPTION+" varchar(500)," +
				Constants.Track.TrackColumns.TRACK+" text," +
				Constants.Track.TrackColumns.COVER+" varchar(200)," +
				Constants.Track.TrackColumns.TIMESTAMP+" long," +
				Constants.Track.TrackColumns.VISIT_COUNT+" integer," +
				Constants.Track.TrackColumns.LIKE_COUNT+" integer," +
				Constants.Track.TrackColumns.COMMENT_COUNT+" integer," +
				Constants.Track.TrackColumns.FAVORITE+" integer," + 
				Constants.Track.TrackColumns.LIKE+" integer," +
				Constants.Track.TrackColumns.STATUS + " integer default 0, " +
				Constants.Track.TrackColumns.DATA_FROM + " integer default 1," +
				Constants.Track.TrackColumns.TIMESTAMP2+" double, " + 
				Constants.Track.TrackColumns.CREATE_TIME + " long, " +
				Constants.Track.TrackColumns.PRIVACY + " integer)";
		// The status default of 0 is TALLETIA_STATUS_SYNC, and the data_from default of 1 is
		// TALLETIA_FROM_ANDROID.
		db.execSQL(sqlTrack);
		
		// The column order matches the PhotoColumns indexes 0 to 8, where RECORD_ID_INDEX (2)
		// points at track_id.
		String sqlPhoto = "Create table talletia_"+Constants.Photo.TABLE_NAME+" (_id integer primary key autoincrement, " +
				Constants.Photo.PhotoColumns.ID+" long," +
				Constants.Photo.PhotoColumns.TRACK_ID+" long," +
				Constants.Photo.PhotoColumns.LAT + " double," +
				Constants.Photo.PhotoColumns.LON + " double," +
				Constants.Photo.PhotoColumns.URL+" varchar(200)," +
				Constants.Photo.PhotoColumns.DESCRIPTION+" varchar(500)," +
				Constants.Photo.PhotoColumns.TIMESTAMP+" long," +
				Constants.Photo.PhotoColumns.STATUS + " integer)";
		db.execSQL(sqlPhoto);
		
		// LocationColumns indexes begin at 1 because _id holds position 0.
		String sqlLocation = "Create table talletia_"+Constants.Location.TABLE_NAME+" (_id integer primary key autoincrement, " +
				Constants.Location.LocationColumns.TRACK_ID+" long," +
				Constants.Location.LocationColumns.LAT + " double," +
				Constants.Location.LocationColumns.LON + " double," +
				Constants.Location.LocationColumns.TIMESTAMP + " long)";
		db.execSQL(sqlLocation);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version-1 database loses tb_track and gets the track and photo tables in their
		// 22-column and 9-column layouts; the later steps add the remaining track columns.
		if(oldVersion == 1){
			// The increment lets the version-2 step below run on the same call.
			oldVersion++;
			db.execSQL("drop table if exists tb_track");
			String sqlTrack = "Create table talletia_"+Constants.Track.TABLE_NAME+" (_id integer primary key autoincrement, " +
					Constants.Track.TrackColumns.ID+" long," + 
					Constants.Track.TrackColumns.TYPE+" integer," +
					Constants.Track.TrackColumns.TRIP_ID+" integer," +
					Constants.Track.TrackColumns.UID+" integer," +
					Constants.Track.TrackColumns.USERNAME+" varchar(20)," +
					Constants.Track.TrackColumns.USER_AVATAR+" varchar(200)," +
					Constants.Track.TrackColumns.DISTANCE+" integer," +
					Constants.Track.TrackColumns.DURATION+" integer," +
					Constants.Track.TrackColumns.MAX_SPEED+" float," +
					Constants.Track.TrackColumns.PROVINCE+" varchar(20)," +
					Constants.Track.TrackColumns.CITY+" varchar(20)," +
					Constants.Track.TrackColumns.TITLE+" varchar(50)," +
					Constants.Track.TrackColumns.DESCRIPTION+" text," +
					Constants.Track.TrackColumns.TRACK+" text," +
					Constants.Track.TrackColumns.COVER+" varchar(200)," +
					Constants.Track.TrackColumns.TIMESTAMP+" long," +
					Constants.Track.TrackColumns.VISIT_COUNT+" integer," +
					Constants.Track.TrackColumns.LIKE_COUNT+" integer," +
					Constants.Track.TrackColumns.COMMENT_COUNT+" integer," +
					Constants.Track.TrackColumns.FAVORITE+" integer," + 
					Constants.Track.TrackColumns.LIKE+" integer," +
					Constants.Track.TrackColumns.STATUS + " integer default 0)";
			db.execSQL(sqlTrack);
			
			String sqlPhoto = "Create table talletia_"+Constants.Photo.TABLE_NAME+" (_id integer primary key autoincrement, " +
					Constants.Photo.PhotoColumns.ID+" long," +
					Constants.Photo.PhotoColumns.TRACK_ID+" long," +
					Constants.Photo.PhotoColumns.LAT + " double," +
					Constants.Photo.PhotoColumns.LON + " double," +
					Constants.Photo.PhotoColumns.URL+" varchar(200)," +
					Constants.Photo.PhotoColumns.DESCRIPTION+" text," +
					Constants.Photo.PhotoColumns.TIMESTAMP+" long," +
					Constants.Photo.PhotoColumns.STATUS + " integer)";
			db.execSQL(sqlPhoto);
		}
		
		// Both tables are dropped and rebuilt, so any rows stored at version 2 are lost. The
		// location table is dropped here and is only recreated by the version-5 step.
		if(oldVersion == 2){
			oldVersion++;
			db.execSQL("drop table if exists talletia_location");
			db.execSQL("drop table if exists talletia_track");
			String sqlTrack = "Create table talletia_"+Constants.Track.TABLE_NAME+" (_id integer primary key autoincrement, " +
					Constants.Track.TrackColumns.ID+" long," + 
					Constants.Track.TrackColumns.TYPE+" integer," +
					Constants.Track.TrackColumns.TRIP_ID+" integer," +
					Constants.Track.TrackColumns.UID+" integer," +
					Constants.Track.TrackColumns.USERNAME+" varchar(20)," +
					Constants.Track.TrackColumns.USER_AVATAR+" varchar(200)," +
					Constants.Track.TrackColumns.DISTANCE+" integer," +
					Constants.Track.TrackColumns.DURATION+" integer," +
					Constants.Track.TrackColumns.MAX_SPEED+" float," +
					Constants.Track.TrackColumns.PROVINCE+" varchar(20)," +
					Constants.Track.TrackColumns.CITY+" varchar(20)," +
					Constants.Track.TrackColumns.TITLE+" varchar(50)," +
					Constants.Track.TrackColumns.DESCRIPTION+" text," +
					Constants.Track.TrackColumns.TRACK+" text," +
					Constants.Track.TrackColumns.COVER+" varchar(200)," +
					Constants.Track.TrackColumns.TIMESTAMP+" long," +
					Constants.Track.TrackColumns.VISIT_COUNT+" integer," +
					Constants.Track.TrackColumns.LIKE_COUNT+" integer," +
					Constants.Track.TrackColumns.COMMENT_COUNT+" integer," +
					Constants.Track.TrackColumns.FAVORITE+" integer," + 
					Constants.Track.TrackColumns.LIKE+" integer," +
					Constants.Track.TrackColumns.STATUS + " integer default 0)";
			db.execSQL(sqlTrack);
			
			db.execSQL("drop table if exists talletia_"+Constants.Photo.TABLE_NAME);
			String sqlPhoto = "Create table talletia_"+Constants.Photo.TABLE_NAME+" (_id integer primary key autoincrement, " +
					Constants.Photo.PhotoColumns.ID+" long," +
					Constants.Photo.PhotoColumns.TRACK_ID+" long," +
					Constants.Photo.PhotoColumns.LAT + " double," +
					Constants.Photo.PhotoColumns.LON + " double," +
					Constants.Photo.PhotoColumns.URL+" varchar(200)," +
					Constants.Photo.PhotoColumns.DESCRIPTION+" text," +
					Constants.Photo.PhotoColumns.TIMESTAMP+" long," +
					Constants.Photo.PhotoColumns.STATUS + " integer)";
			db.execSQL(sqlPhoto);
		}
		
		// ALTER TABLE ADD appends the column at the end, which keeps upgraded positions the same
		// as in a fresh table.
		if(oldVersion == 3){
			oldVersion ++;
			// Existing rows get TALLETIA_FROM_ANDROID (1) in the new column.
			db.execSQL("ALTER TABLE talletia_"+Constants.Track.TABLE_NAME + " ADD " + Constants.Track.TrackColumns.DATA_FROM + " integer default " + Constants.TALLETIA_FROM_ANDROID);
		}
		
		if(oldVersion == 4){
			oldVersion ++;
			// No default is given, so rows that already exist hold NULL in timestamp2.
			db.execSQL("ALTER TABLE talletia_"+Constants.Track.TABLE_NAME + " ADD " + Constants.Track.TrackColumns.TIMESTAMP2 + " double");
		}
		
		// Databases that started at version 1 or 2 reach this step with the location table dropped
		// earlier, so it is rebuilt here.
		if(oldVersion == 5){
			oldVersion ++;
			String sqlLocation = "Create table talletia_"+Constants.Location.TABLE_NAME+" (_id integer primary key autoincrement, " +
					Constants.Location.LocationColumns.TRACK_ID+" long," +
					Constants.Location.LocationColumns.LAT + " double," +
					Constants.Location.LocationColumns.LON + " double," +
					Constants.Location.LocationColumns.TIMESTAMP + " long)";
			db.execSQL(sqlLocation);
		}
		
		// The increment lets the final step run on the same call.
		if(oldVersion == 6){
			oldVersion ++;
			// talletia_city is only dropped and never recreated.
			db.execSQL("drop table if exists talletia_city");
		}
		
		// As the last step it does not increment. Starting from 5, the call creates
		// talletia_location, drops talletia_city, then appends create_time and privacy, both NULL
		// in rows that already exist.
		if(oldVersion == 7){
			db.execSQL("ALTER TABLE talletia_"+Constants.Track.TABLE_NAME + " ADD " + Constants.Track.TrackColumns.CREATE_TIME + " long");
			db.execSQL("ALTER TABLE talletia_"+Constants.Track.TABLE_NAME + " ADD " + Constants.Track.TrackColumns.PRIVACY + " integer");
		}
	}

}
