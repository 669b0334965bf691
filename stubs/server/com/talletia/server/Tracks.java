/*
 * Part of the stand-in for the app's servers (see TalletiaServer): ride records and articles with
 * their points and photos, the timelines, likes, favourites, comments, shares, messages and the
 * achievements computed from a user's records.
 */
package com.talletia.server;

import static com.talletia.server.TalletiaServer.*;

import com.talletia.server.TalletiaServer.Call;
import com.talletia.server.TalletiaServer.Fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Tracks {
	private static final int PAGE = 10, LIKE_PAGE = 20;
	private static final double[] MILESTONES = { 0, 50, 200, 1000, 5000 };
	private static final String[] MILESTONE_NAMES = { "新手上路", "骑行入门", "骑行达人", "骑行高手", "骑行大师" };

	static final class Track {
		int id, uid, distance, duration, calorie, from, privacy, visits, tripId = -1;
		double maxSpeed, aveSpeed;
		String title, desc, startTime, endTime, createTime, city, province;
		final List<double[]> points = new ArrayList<double[]>();
		final List<Photo> photos = new ArrayList<Photo>();
		/** uid of each liker, oldest first. */
		final Map<Integer, String> likes = new LinkedHashMap<Integer, String>();
		final Map<String, Integer> shares = new HashMap<String, Integer>();
	}

	static final class Photo {
		int id, uid, trackId;
		String url, desc, dateTime;
	}

	static final class Comment {
		int id, trackId, uid, replyUid;
		String content, time;
	}

	static final class Favourite {
		int id, uid, trackId;
	}

	static final class Message {
		int id, to, type, actor, trackId;
		String content, time;
		boolean read;
	}

	private final TalletiaServer mServer;
	private final TreeMap<Integer, Track> mTracks = new TreeMap<Integer, Track>();
	private final Map<Integer, Photo> mPhotos = new HashMap<Integer, Photo>();
	private final TreeMap<Integer, Comment> mComments = new TreeMap<Integer, Comment>();
	private final TreeMap<Integer, Favourite> mFavourites = new TreeMap<Integer, Favourite>();
	private final TreeMap<Integer, Message> mMessages = new TreeMap<Integer, Message>();
	private int mTrackSeq, mPhotoSeq, mCommentSeq, mFavouriteSeq, mMessageSeq;

	Tracks(TalletiaServer server) {
		mServer = server;
		server.route("/preUploadPhoto", call -> uploadPhoto(call, false));
		server.route("/uploadPhoto", call -> uploadPhoto(call, true));
		server.route("/updatePhoto", this::updatePhoto);
		server.route("/deletePhoto", this::deletePhoto);
		server.route("/uploadTrack", call -> create(call, "start_time", "end_time", "fromCity"));
		server.route("/uploadArticle", call -> create(call, "start_time", "end_time", "fromCity"));
		server.route("/uploadRideTrack", call -> create(call, "date_time", "date_time2", "city"));
		server.route("/updateRideTrack", this::updateTrack);
		server.route("/deleteTrack", this::deleteTrack);
		server.route("/getRideTracksTimeLine", this::timeline);
		server.route("/getFavoriteTracks", call -> new JSONObject().put("tracks",
				favourites((int) call.number("uid", 0), call.number("last_id", 0), call.viewer())));
		server.route("/getRideTrackDetail", this::detail);
		server.route("/likeTrack", this::like);
		server.route("/getRideTrackLikeList", this::likeList);
		server.route("/favoriteTrack", this::favourite);
		server.route("/comment", this::comment);
		server.route("/getComments", call -> new JSONObject().put("comments",
				comments(find(call.number("track_id", 0)).id, (int) call.number("last_id", 0))));
		server.route("/deleteComment", this::deleteComment);
		server.route("/shareTrack", this::share);
		server.route("/getMessageTimeLine", this::messages);
		server.route("/getUnreadMessageCount", call -> {
			int uid = call.uid();
			return new JSONObject().put("count", mMessages.values().stream().filter(m -> m.to == uid && !m.read).count());
		});
		server.route("/getUserAchievement", this::achievement);
	}

	int rideMeters(int uid) {
		return mTracks.values().stream().filter(t -> t.uid == uid).mapToInt(t -> t.distance).sum();
	}

	int shareCount(long trackId) {
		Track track = mTracks.get(id(trackId));
		return track == null ? 0 : track.shares.values().stream().mapToInt(Integer::intValue).sum();
	}

	private static int id(long id) {
		return id > 0 && id <= Integer.MAX_VALUE ? (int) id : 0;
	}

	private Track find(long trackId) {
		Track track = mTracks.get(id(trackId));
		if (track == null) {
			throw new Fail(RECORD_NOT_EXISTS, "记录不存在");
		}
		return track;
	}

	/** The track, if it exists and the viewer may see it (another user's private track is hidden). */
	private Track visible(long trackId, int viewer) {
		Track track = mTracks.get(id(trackId));
		if (track == null || (track.privacy == 1 && track.uid != viewer)) {
			throw new Fail(RECORD_NOT_EXISTS, "记录不存在");
		}
		return track;
	}

	private Track owned(long trackId, int uid) {
		Track track = find(trackId);
		if (track.uid != uid) {
			throw new Fail(AUTHZ_FAILED, "没有权限");
		}
		return track;
	}

	private Object uploadPhoto(Call call, boolean attach) throws JSONException {
		int uid = call.uid();
		Track track = attach ? owned(call.number("track_id", 0), uid) : null;
		if (call.file == null) {
			throw new Fail(SAVE_PHOTO_FAILED, "保存图片失败");
		}
		Photo photo = new Photo();
		photo.id = ++mPhotoSeq;
		photo.uid = uid;
		photo.url = mServer.storeFile("photo_" + photo.id + ".jpg", call.file);
		photo.desc = call.text("desc", "");
		photo.dateTime = call.text("date_time", now());
		mPhotos.put(photo.id, photo);
		if (track != null) {
			photo.trackId = track.id;
			track.photos.add(photo);
		}
		return photo(photo);
	}

	private Object updatePhoto(Call call) throws JSONException {
		int uid = call.uid();
		Photo photo = mPhotos.get(id(call.number(call.text("photo_id") != null ? "photo_id" : "id", 0)));
		if (photo == null) {
			throw new Fail(RECORD_NOT_EXISTS, "照片不存在");
		}
		if (photo.uid != uid) {
			throw new Fail(AUTHZ_FAILED, "没有权限");
		}
		photo.desc = call.text("desc", photo.desc);
		photo.dateTime = call.text("date_time", photo.dateTime);
		if (call.file != null) {
			photo.url = mServer.storeFile("photo_" + photo.id + ".jpg", call.file);
		}
		return photo(photo);
	}

	private Object deletePhoto(Call call) {
		int uid = call.uid();
		Photo photo = mPhotos.get(id(call.number("photo_id", 0)));
		if (photo == null) {
			throw new Fail(RECORD_NOT_EXISTS, "照片不存在");
		}
		if (photo.uid != uid) {
			throw new Fail(AUTHZ_FAILED, "没有权限");
		}
		mPhotos.remove(photo.id);
		Track track = mTracks.get(photo.trackId);
		if (track != null) {
			track.photos.remove(photo);
		}
		return null;
	}

	/** uploadTrack, uploadArticle and uploadRideTrack: a new record owned by the token's user. */
	private Object create(Call call, String startKey, String endKey, String cityKey) throws JSONException {
		Track track = new Track();
		track.uid = call.uid();
		track.title = call.text("title", "");
		track.desc = call.text("desc", "");
		track.distance = (int) call.number("distance", 0);
		track.duration = (int) call.number("duration", 0);
		track.maxSpeed = call.decimal("max_speed", 0);
		track.aveSpeed = call.decimal("ave_speed", track.duration > 0 ? track.distance * 3.6 / track.duration : 0);
		track.calorie = (int) call.number("calorie", 0);
		track.startTime = call.text(startKey, "");
		track.endTime = call.text(endKey, "");
		track.createTime = call.text("create_time", now());
		track.city = call.text(cityKey, "");
		track.province = call.text("province", "");
		track.from = (int) call.number("from", 1);
		track.privacy = call.number("privacy", 0) == 1 ? 1 : 0;
		track.tripId = (int) call.number("trip_id", -1);
		JSONArray points = call.body.optJSONArray("track");
		for (int i = 0; points != null && i < points.length(); i++) {
			JSONObject point = points.getJSONObject(i);
			track.points.add(new double[] { point.getDouble("lat"), point.getDouble("lon") });
		}
		JSONArray photoIds = call.body.optJSONArray("imgId");
		for (int i = 0; photoIds != null && i < photoIds.length(); i++) {
			Photo photo = mPhotos.get(id(photoIds.optLong(i)));
			if (photo != null && photo.uid == track.uid && photo.trackId == 0) {
				track.photos.add(photo);
			}
		}
		track.id = ++mTrackSeq;
		for (Photo photo : track.photos) {
			photo.trackId = track.id;
		}
		mTracks.put(track.id, track);
		return new JSONObject().put("id", track.id);
	}

	private Object updateTrack(Call call) throws JSONException {
		Track track = owned(call.number("track_id", 0), call.uid());
		track.title = call.text("title", track.title);
		track.privacy = call.number("privacy", track.privacy) == 1 ? 1 : 0;
		return new JSONObject().put("id", track.id);
	}

	private Object deleteTrack(Call call) {
		Track track = owned(call.number("track_id", 0), call.uid());
		mTracks.remove(track.id);
		mPhotos.values().removeIf(p -> p.trackId == track.id);
		mComments.values().removeIf(c -> c.trackId == track.id);
		mFavourites.values().removeIf(f -> f.trackId == track.id);
		mMessages.values().removeIf(m -> m.trackId == track.id);
		return null;
	}

	/** Filter types: 0 a user's records, 1 hot, 2 a city's, 3 a user's favourites. */
	private Object timeline(Call call) throws JSONException {
		int viewer = call.viewer(), type = (int) call.number("filter_type", 0), uid = (int) call.number("uid", 0);
		long lastId = call.number("last_id", 0);
		String city = call.text("city", "");
		if (type == 3) {
			return new JSONObject().put("tracks", favourites(uid, lastId, viewer));
		}
		JSONArray tracks = new JSONArray();
		if (type == 1) {
			int page = Math.max(1, (int) call.number("page", 1));
			List<Track> hot = new ArrayList<Track>();
			for (Track track : mTracks.descendingMap().values()) {
				if (track.privacy == 0 && sameCity(track.city, city)) {
					hot.add(track);
				}
			}
			hot.sort(Comparator.comparingInt(this::popularity).reversed());
			for (Track track : hot.subList(Math.min(hot.size(), (page - 1) * PAGE), Math.min(hot.size(), page * PAGE))) {
				tracks.put(record(track, viewer));
			}
			JSONObject reply = new JSONObject().put("tracks", tracks);
			return page == 1 ? reply.put("topics", mServer.config.topics()) : reply;
		}
		for (Track track : mTracks.descendingMap().values()) {
			boolean listed = type == 0 ? track.uid == uid && (track.privacy == 0 || viewer == uid)
					: track.privacy == 0 && sameCity(track.city, city);
			if (listed && (lastId <= 0 || track.id < lastId) && tracks.length() < PAGE) {
				tracks.put(record(track, viewer));
			}
		}
		return new JSONObject().put("tracks", tracks);
	}

	private JSONArray favourites(int uid, long lastId, int viewer) throws JSONException {
		JSONArray tracks = new JSONArray();
		for (Favourite favourite : mFavourites.descendingMap().values()) {
			Track track = mTracks.get(favourite.trackId);
			if (favourite.uid == uid && (lastId <= 0 || favourite.id < lastId) && tracks.length() < PAGE
					&& (track.privacy == 0 || track.uid == viewer)) {
				tracks.put(record(track, viewer).put("display_order", favourite.id));
			}
		}
		return tracks;
	}

	private int popularity(Track track) {
		return track.likes.size() * 3 + commentCount(track.id) * 2 + track.visits;
	}

	/** Cities match loosely: with or without the trailing 市, or by the English name. */
	private boolean sameCity(String trackCity, String filter) {
		return filter.length() == 0 || mServer.config.cityKey(trackCity).equals(mServer.config.cityKey(filter));
	}

	private int commentCount(int trackId) {
		return (int) mComments.values().stream().filter(c -> c.trackId == trackId).count();
	}

	private Favourite favouriteOf(int uid, int trackId) {
		return mFavourites.values().stream().filter(f -> f.uid == uid && f.trackId == trackId).findFirst().orElse(null);
	}

	/** A record as the lists show it (API.md 2.1). */
	private JSONObject record(Track track, int viewer) throws JSONException {
		JSONObject json = new JSONObject().put("id", track.id).put("trip_id", track.tripId).put("title", track.title)
				.put("desc", track.desc).put("distance", track.distance).put("duration", track.duration)
				.put("max_speed", track.maxSpeed).put("date_time", track.startTime).put("end_time", track.endTime)
				.put("create_time", track.createTime).put("cover_image", track.photos.isEmpty() ? "" : track.photos.get(0).url)
				.put("city", track.city);
		return mServer.accounts.putUser(json, track.uid).put("like_count", track.likes.size())
				.put("like_state", track.likes.containsKey(viewer) ? 1 : 0).put("comment_count", commentCount(track.id))
				.put("visit_count", track.visits).put("is_favorited", favouriteOf(viewer, track.id) != null ? 1 : 0)
				.put("from", track.from).put("calorie", track.calorie).put("hasTracks", !track.points.isEmpty())
				.put("privacy", track.privacy).put("display_order", track.id);
	}

	private JSONObject photo(Photo photo) throws JSONException {
		return new JSONObject().put("id", photo.id).put("url", photo.url).put("track_id", photo.trackId)
				.put("desc", photo.desc).put("date_time", photo.dateTime);
	}

	private Object detail(Call call) throws JSONException {
		int viewer = call.viewer();
		Track track = visible(call.number("trackId", call.number("track_id", 0)), viewer);
		track.visits++;
		JSONArray points = new JSONArray(), photos = new JSONArray();
		for (double[] point : track.points) {
			points.put(new JSONObject().put("lat", point[0]).put("lon", point[1]));
		}
		for (Photo photo : track.photos) {
			photos.put(photo(photo));
		}
		return record(track, viewer).put("tracks", points).put("photos", photos).put("like", likers(track, 1))
				.put("comments", comments(track.id, 0));
	}

	/** One page (1-based) of the track's likers, newest first. */
	private JSONArray likers(Track track, int page) throws JSONException {
		List<Integer> uids = new ArrayList<Integer>(track.likes.keySet());
		Collections.reverse(uids);
		JSONArray likers = new JSONArray();
		for (int i = (page - 1) * LIKE_PAGE; i >= 0 && i < Math.min(uids.size(), page * LIKE_PAGE); i++) {
			likers.put(mServer.accounts.putUser(new JSONObject(), uids.get(i)));
		}
		return likers;
	}

	private Object like(Call call) throws JSONException {
		int uid = call.uid(), state = (int) call.number("new_state", 1);
		Track track = visible(call.number("track_id", 0), uid);
		if (state != 1) {
			track.likes.remove(uid);
		} else if (track.likes.put(uid, now()) == null && track.uid != uid) {
			message(track.uid, 1, uid, track.id, "");
		}
		return new JSONObject().put("like_count", track.likes.size()).put("new_state", state);
	}

	private Object likeList(Call call) throws JSONException {
		Track track = visible(call.number("trackId", 0), call.viewer());
		return new JSONObject().put("like", likers(track, Math.max(1, (int) call.number("page", 1))));
	}

	private Object favourite(Call call) throws JSONException {
		int uid = call.uid();
		Track track = visible(call.number("track_id", 0), uid);
		Favourite favourite = favouriteOf(uid, track.id);
		if (call.number("new_state", 1) == 0) {
			if (favourite != null) {
				mFavourites.remove(favourite.id);
			}
			return new JSONObject().put("new_state", 0);
		}
		if (favourite == null) {
			favourite = new Favourite();
			favourite.id = ++mFavouriteSeq;
			favourite.uid = uid;
			favourite.trackId = track.id;
			mFavourites.put(favourite.id, favourite);
		}
		return new JSONObject().put("new_state", 1);
	}

	private Object comment(Call call) throws JSONException {
		int uid = call.uid(), replyUid = (int) call.number("reply_uid", 0);
		Track track = visible(call.number("track_id", 0), uid);
		String content = call.text("content", "");
		if (content.trim().length() == 0 || (replyUid != 0 && mServer.accounts.user(replyUid) == null)) {
			throw new Fail(BAD_PARAM, "参数错误");
		}
		Comment comment = new Comment();
		comment.id = ++mCommentSeq;
		comment.trackId = track.id;
		comment.uid = uid;
		comment.replyUid = replyUid;
		comment.content = content;
		comment.time = now();
		mComments.put(comment.id, comment);
		if (track.uid != uid) {
			message(track.uid, 0, uid, track.id, content);
		}
		if (replyUid != 0 && replyUid != uid && replyUid != track.uid) {
			message(replyUid, 0, uid, track.id, content);
		}
		return new JSONObject().put("comments", comments(track.id, 0)).put("count", commentCount(track.id));
	}

	/** The page of the track's comments after lastId (0: the first page), newest first. */
	private JSONArray comments(int trackId, int lastId) throws JSONException {
		JSONArray comments = new JSONArray();
		for (Comment comment : mComments.descendingMap().values()) {
			if (comment.trackId == trackId && (lastId <= 0 || comment.id < lastId) && comments.length() < PAGE) {
				Accounts.User replied = mServer.accounts.user(comment.replyUid);
				comments.put(mServer.accounts.putUser(new JSONObject(), comment.uid).put("id", comment.id)
						.put("track_id", trackId).put("content", comment.content).put("addTime", comment.time)
						.put("reply_uid", comment.replyUid).put("reply_username", replied == null ? "" : replied.name));
			}
		}
		return comments;
	}

	private Object deleteComment(Call call) throws JSONException {
		int uid = call.uid();
		Comment comment = mComments.get(id(call.number("id", 0)));
		if (comment == null) {
			throw new Fail(RECORD_NOT_EXISTS, "评论不存在");
		}
		if (comment.uid != uid && mTracks.get(comment.trackId).uid != uid) {
			throw new Fail(AUTHZ_FAILED, "没有权限");
		}
		mComments.remove(comment.id);
		return new JSONObject().put("id", comment.id);
	}

	private Object share(Call call) {
		Track track = find(call.number("tid", 0));
		track.shares.merge(call.text("type", ""), 1, Integer::sum);
		return null;
	}

	private void message(int to, int type, int actor, int trackId, String content) {
		Message message = new Message();
		message.id = ++mMessageSeq;
		message.to = to;
		message.type = type;
		message.actor = actor;
		message.trackId = trackId;
		message.content = content;
		message.time = now();
		mMessages.put(message.id, message);
	}

	/** The token user's messages after last_id, newest first; those answered become read. */
	private Object messages(Call call) throws JSONException {
		int uid = call.uid(), lastId = (int) call.number("last_id", 0);
		JSONArray messages = new JSONArray();
		for (Message message : mMessages.descendingMap().values()) {
			if (message.to == uid && (lastId <= 0 || message.id < lastId) && messages.length() < LIKE_PAGE) {
				Track track = mTracks.get(message.trackId);
				message.read = true;
				messages.put(mServer.accounts.putUser(new JSONObject(), message.actor).put("id", message.id)
						.put("type", message.type).put("addTime", message.time).put("track_id", message.trackId)
						.put("content", message.content)
						.put("cover", track == null || track.photos.isEmpty() ? "" : track.photos.get(0).url));
			}
		}
		return new JSONObject().put("messages", messages);
	}

	private Object achievement(Call call) throws JSONException {
		int uid = (int) call.number("uid", 0);
		if (mServer.accounts.user(uid) == null) {
			throw new Fail(USER_NOT_EXISTS, "用户不存在");
		}
		long meters = 0, seconds = 0;
		double maxSpeed = 0;
		for (Track track : mTracks.values()) {
			if (track.uid == uid) {
				meters += track.distance;
				seconds += track.duration;
				maxSpeed = Math.max(maxSpeed, track.maxSpeed);
			}
		}
		double km = meters / 1000.0, aveSpeed = seconds > 0 ? meters * 3.6 / seconds : 0;
		int level = 0;
		while (level + 1 < MILESTONES.length && km >= MILESTONES[level + 1]) {
			level++;
		}
		double toNext = level + 1 < MILESTONES.length ? MILESTONES[level + 1] - km : 0;
		return new JSONObject().put("ride_mile", km).put("milestone", MILESTONE_NAMES[level])
				.put("to_next_milestone", toNext).put("max_speed", maxSpeed).put("max_speed_desc", speedDesc(maxSpeed))
				.put("ave_speed", aveSpeed).put("ave_speed_desc", speedDesc(aveSpeed));
	}

	private static String speedDesc(double kmh) {
		return kmh < 15 ? "悠闲" : kmh < 25 ? "稳健" : kmh < 35 ? "迅捷" : "风驰电掣";
	}
}
