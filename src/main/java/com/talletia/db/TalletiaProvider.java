/*
 * Routes content-URI operations on the track, photo and location tables to a SQLite database
 * opened through TalletiaSQLiteOpenHelper. Each operation matches the URI against a shared static
 * UriMatcher, builds the table name by prefixing "talletia_" to the path, and delegates to the
 * writable database. onCreate must run before any operation, because it creates the helper that
 * all four operations read.
 */
package com.talletia.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

/**
 * Exposes the talletia_ tables through the track, photo and location URIs in Constants. Unknown URIs
 * are not rejected: query and insert return null, and delete and update return 0.
 */
public class TalletiaProvider extends ContentProvider {
	private final static String TALLETIA_TABLE_PREFIX = "talletia_";
	private final static int TALLETIA_TRACK = 1000;
	private final static int TALLETIA_PHOTO = 2000;
	private final static int TALLETIA_LOCATION = 3000;
	
	/**
	 * The match codes are only compared against NO_MATCH and never switched on, so they merely
	 * have to differ from it.
	 */
	private final static UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(Constants.AUTHORITY,Constants.Track.TABLE_NAME,TALLETIA_TRACK);
		sMatcher.addURI(Constants.AUTHORITY,Constants.Photo.TABLE_NAME,TALLETIA_PHOTO);
		sMatcher.addURI(Constants.AUTHORITY,Constants.Location.TABLE_NAME,TALLETIA_LOCATION);
	}
	
	/**
	 * Set once in onCreate; a call that arrives before onCreate would find it null.
	 */
	private TalletiaSQLiteOpenHelper mSQLiteOpenHelper;
	
	@Override
	public boolean onCreate() {
		mSQLiteOpenHelper = new TalletiaSQLiteOpenHelper(getContext());
		return true;
	}

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
    		String[] selectionArgs, String sortOrder) {
    	Cursor c = null;
    	if(sMatcher.match(uri) != UriMatcher.NO_MATCH){
			List<String> pathes = uri.getPathSegments();
			// Every registered pattern has exactly one path segment, so after a match segment 0 is
			// the table suffix, e.g. "photo" becomes "talletia_photo".
			String table = TALLETIA_TABLE_PREFIX + pathes.get(0);
			// Reads also go through getWritableDatabase, and groupBy and having are always null.
			// The cursor is not closed here, so the caller owns it.
			c = mSQLiteOpenHelper.getWritableDatabase().query(table,projection, selection, selectionArgs, null, null, sortOrder);
	    }
    	return c;
    }

    @Override
    public String getType(Uri uri) {
    	return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
    	Uri contentUri = null;
    	if(sMatcher.match(uri) != UriMatcher.NO_MATCH){
    		List<String> pathes = uri.getPathSegments();
    		String table = TALLETIA_TABLE_PREFIX + pathes.get(0);
			long rowId = mSQLiteOpenHelper.getWritableDatabase().insert(table, null, values);
	        contentUri = ContentUris.withAppendedId(uri, rowId);
	    }
        return contentUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
    	int count = 0;
    	if(sMatcher.match(uri) != UriMatcher.NO_MATCH){
			List<String> pathes = uri.getPathSegments();
			String table = TALLETIA_TABLE_PREFIX + pathes.get(0);
			// A null selection removes every row of the table, and the returned count is the
			// number of rows SQLite deleted.
			count = mSQLiteOpenHelper.getWritableDatabase().delete(table, selection, selectionArgs);
	    }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
    		String[] selectionArgs) {
    	int count = 0;
    	if(sMatcher.match(uri) != UriMatcher.NO_MATCH){
			List<String> pathes = uri.getPathSegments();
			String table = TALLETIA_TABLE_PREFIX + pathes.get(0);
			// The result is the number of rows SQLite changed, which is 0 when the selection
			// matches nothing.
			count = mSQLiteOpenHelper.getWritableDatabase().update(table, values, selection, selectionArgs);
	    }
        return count;
    }
}
