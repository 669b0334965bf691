package com.talletia.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Table names, column names and content URIs shared by TalletiaProvider and TalletiaSQLiteOpenHelper.
 * The provider maps a URI path such as "track" to the table "talletia_track".
 */
public final class Constants {
	public static final String AUTHORITY = "com.talletia.Talletia";
	public static final String SCHEME = "content";
	
	public static final class Track {
		public static final String TABLE_NAME = "track";
		public static final Uri URI = getContentUri(TABLE_NAME);

		public interface TrackColumns extends BaseColumns {
			String ID = "id";
			String TIMESTAMP = "timestamp";
			String TYPE = "type";
			String TRIP_ID = "trip_id";
			String UID = "uid";
			String USERNAME = "username";
			String USER_AVATAR = "user_avatar";
			String DISTANCE = "distance";
			String DURATION = "duration";
			String MAX_SPEED = "max_speed";
			String PROVINCE = "province";
			String CITY = "city";
			String TITLE = "title";
			String DESCRIPTION = "description";
			String COVER = "cover";
			String LIKE = "like";
			String LIKE_COUNT = "like_count";
			String COMMENT_COUNT = "comment_count";
			String VISIT_COUNT = "visit_count";
			String FAVORITE = "favorite";
			String TRACK = "track";
			String STATUS = "status";
			String DATA_FROM = "data_from";
			String TIMESTAMP2 = "timestamp2";
			String CREATE_TIME = "create_time";
			String PRIVACY = "privacy";
			
			/**
			 * Cursor positions for a full-row query with a null projection. They follow the column
			 * order of the create statement in TalletiaSQLiteOpenHelper.onCreate, not the order of
			 * the names above. Upgraded databases get data_from, timestamp2, create_time and
			 * privacy appended in that order, so positions 23 to 26 hold there too.
			 */
			int _ID_INDEX = 0;
			int ID_INDEX = 1;
			int TYPE_INDEX = 2;
			int TRIP_ID_INDEX = 3;
			int UID_INDEX = 4;
			int USERNAME_INDEX = 5;
			int USER_AVATAR_INDEX = 6;
			int DISTANCE_INDEX = 7;
			int DURATION_INDEX = 8;
			int MAX_SPEED_INDEX = 9;
			int PROVINCE_INDEX = 10;
			int CITY_INDEX = 11;
			int TITLE_INDEX = 12;
			int DESCRIPTION_INDEX = 13;
			int TRACK_INDEX = 14;
			int COVER_INDEX = 15;
			int TIMESTAMP_INDEX = 16;
			int VISIT_COUNT_INDEX = 17;
			int LIKE_COUNT_INDEX = 18;
			int COMMENT_COUNT_INDEX = 19;
			int FAVORITE_INDEX = 20;
			int LIKE_INDEX = 21;
			int STATUS_INDEX = 22;
			int DATA_FROM_INDEX = 23;
			int TIMESTAMP2_INDEX = 24;
			int CREATE_TIME_INDEX = 25;
			int PRIVACY_INDEX = 26;
		}
	}
	
	public static final class Photo {
		public static final String TABLE_NAME = "photo";
		public static final Uri URI = getContentUri(TABLE_NAME);

		public interface PhotoColumns extends BaseColumns {
			String ID = "id";
			String TRACK_ID = "track_id";
			String LAT = "lat";
			String LON = "lon";
			String URL = "url";
			String DESCRIPTION = "description";
			String TIMESTAMP = "timestamp";
			String STATUS = "status";
			
			/**
			 * Full-row cursor positions for the photo table; position 2 is the track_id column.
			 */
			int _ID_INDEX = 0;
			int ID_INDEX = 1;
			int RECORD_ID_INDEX = 2;
			int LAT_INDEX = 3;
			int LON_INDEX = 4;
			int URL_INDEX = 5;
			int DESCRIPTION_INDEX = 6;
			int TIMESTAMP_INDEX = 7;
			int STATUS_INDEX = 8;
		}
	}
	
	public static final class Location{
		public static final String TABLE_NAME = "location";
		public static final Uri URI = getContentUri(TABLE_NAME);
		
		public interface LocationColumns extends BaseColumns {
			String TRACK_ID = "track_id";
			String LAT = "lat";
			String LON = "lon";
			String TIMESTAMP = "timestamp";
			
			/**
			 * These start at 1 because _id occupies position 0 in the location table.
			 */
			int TRACK_ID_INDEX = 1;
			int LAT_INDEX = 2;
			int LON_INDEX = 3;
			int TIMESTAMP_INDEX = 4;
		}
	}
	
	/**
	 * The path is appended without encoding, so it must already be a valid encoded segment. A
	 * slash inside it produces further segments.
	 */
	public static Uri getContentUri(String path) {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(SCHEME);
		builder.authority(AUTHORITY);
		builder.appendEncodedPath(path);
		return builder.build();
	}
	
	public static Uri getContentUri(String path1,String path2) {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(SCHEME);
		builder.authority(AUTHORITY);
		builder.appendEncodedPath(path1);
		builder.appendEncodedPath(path2);
		return builder.build();
	}
	
	public final static int TALLETIA_TYPE_REMOTE = 0;
	public final static int TALLETIA_TYPE_HOT = 1;
	public final static int TALLETIA_TYPE_CITY = 2;
	public final static int TALLETIA_TYPE_FAVORITE = 3;
	public final static int TALLETIA_TYPE_LOCAL = 4;
	
	/**
	 * Values of the track status column; the schema default is 0.
	 */
	public final static int TALLETIA_STATUS_SYNC = 0; //已同步
	public final static int TALLETIA_STATUS_UPLOAD = 1; //待上传
	public final static int TALLETIA_STATUS_UPDATE = 2; //待更新
	public final static int TALLETIA_STATUS_UPDATE_PHOTO = 3; //待更新图片
	public final static int TALLETIA_STATUS_DELETE = 4; //待删除
	
	/**
	 * Values of the data_from column. A fresh table defaults to 1, and the version 3 upgrade gives
	 * existing rows TALLETIA_FROM_ANDROID.
	 */
	public final static int TALLETIA_FROM_UNKNOWN = -1;
	public final static int TALLETIA_FROM_ANDROID = 1;
	public final static int TALLETIA_FROM_WATCH = 2;
	public final static int TALLETIA_FROM_BIKE = 4;
}
