/*
 * Part of the stand-in for the app's servers (see TalletiaServer): a small seeded set of
 * public-bike stations in Xiamen with their pillars, the JSON station searches, the
 * PBMSService.asmx XML paths (stations by position, pillars, lease) and the one tracked bike.
 */
package com.talletia.server;

import static com.talletia.server.TalletiaServer.*;

import com.talletia.server.TalletiaServer.Call;
import com.talletia.server.TalletiaServer.Fail;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all of its state in memory: the constructor seeds the stations, their pillars and the
 * bike's track, then registers one handler per path. Only lease changes anything afterwards, by
 * taking a bike off a pillar.
 */
final class Stations {
	static final String BIKE = "公共自行车";
	/**
	 * Page size for searchStation: page 1 is found stations 0 to 19, page 2 is 20 to 39.
	 */
	private static final int PAGE = 20;
	private static final long DAY = 24 * 3600 * 1000L, BIKE_STEP = 10 * 60 * 1000L;
	/** name, type, longitude, latitude. */
	private static final Object[][] SEED = {
			{ "中山公园站", BIKE, 118.0894, 24.4562 }, { "厦门大学站", BIKE, 118.0987, 24.4372 },
			{ "火车站站", BIKE, 118.1173, 24.4703 }, { "白鹭洲站", BIKE, 118.1029, 24.4745 },
			{ "会展中心站", BIKE, 118.1839, 24.4923 }, { "集美学村站", BIKE, 118.1004, 24.5805 },
			{ "湖滨停车场", "停车场", 118.1080, 24.4720 } };

	/**
	 * mgrBoxNo holds the station id and number holds the pillar's 1-based place at that station,
	 * so the pair names one pillar.
	 */
	static final class Pillar {
		String id, number, mgrBoxNo;
		boolean hasBicycle;
	}

	static final class Station {
		int id;
		String name, type, city = "厦门市";
		double lon, lat;
		final List<Pillar> pillars = new ArrayList<Pillar>();

		/**
		 * Counts pillars that still hold a bike, so it falls each time lease empties a pillar.
		 */
		int bicycles() {
			return (int) pillars.stream().filter(p -> p.hasBicycle).count();
		}
	}

	private final TalletiaServer mServer;
	private final List<Station> mStations = new ArrayList<Station>();
	/** The bike's positions, oldest first: lon, lat, time. */
	private final List<double[]> mBikePositions = new ArrayList<double[]>();

	Stations(TalletiaServer server) {
		mServer = server;
		for (Object[] seed : SEED) {
			Station station = new Station();
			// Ids are 1-based in seed order, which lets detail find a station at index id - 1.
			station.id = mStations.size() + 1;
			station.name = (String) seed[0];
			station.type = (String) seed[1];
			station.lon = (Double) seed[2];
			station.lat = (Double) seed[3];
			// Only bike stations get pillars, 4 + id % 3 of them: station 1 gets 5, station 2 gets
			// 6, station 3 gets 4. The parking lot gets none.
			for (int i = 1; station.type.equals(BIKE) && i <= 4 + station.id % 3; i++) {
				Pillar pillar = new Pillar();
				// For example, station 2's third pillar gets id "203".
				pillar.id = String.valueOf(station.id * 100 + i);
				pillar.number = String.valueOf(i);
				pillar.mgrBoxNo = String.valueOf(station.id);
				// Every pillar where (i + id) is a multiple of 3 starts empty: station 1 loses
				// pillars 2 and 5, leaving 3 bikes on 5 pillars.
				pillar.hasBicycle = (i + station.id) % 3 != 0;
				station.pillars.add(pillar);
			}
			mStations.add(station);
		}
		// two days of the bike riding a loop, one position every ten minutes
		for (long time = server.startTime - 2 * DAY; time <= server.startTime; time += BIKE_STEP) {
			// The angle comes from the time of day, so the bike goes once round a circle of 0.01
			// degrees about (118.09, 24.47) each day. A quarter into the day gives π/2, which puts
			// it at (118.09, 24.48).
			double angle = time % DAY * 2 * Math.PI / DAY;
			// The time is stored as a double and cast back to long in location.
			mBikePositions.add(new double[] { 118.09 + 0.01 * Math.cos(angle), 24.47 + 0.01 * Math.sin(angle), time });
		}
		server.route("/searchStation", this::searchStation);
		server.route("/searchStationByKeyword", this::searchByKeyword);
		server.route("/getStationDetail", this::detail);
		// The last position is the one at startTime itself: 288 steps of ten minutes make exactly
		// two days, and the loop includes both ends.
		server.route("/getBikeLocation", call -> location(mBikePositions.get(mBikePositions.size() - 1)));
		server.route("/searchBikeTrack", this::bikeTrack);
		server.route("/PBMSService.asmx/GetStationByLatLng", this::stationsByLatLng);
		server.route("/PBMSService.asmx/GetBPillarByStation", this::pillars);
		server.route("/PBMSService.asmx/Lease", this::lease);
	}

	/**
	 * Searches every station in turn and gives null when no pillar matches; lease reports that as
	 * result 1.
	 */
	Pillar pillar(String mgrBoxNo, String number) {
		for (Station station : mStations) {
			for (Pillar pillar : station.pillars) {
				if (pillar.mgrBoxNo.equals(mgrBoxNo) && pillar.number.equals(number)) {
					return pillar;
				}
			}
		}
		return null;
	}

	/** Metres between two points. */
	private static double distance(double lon1, double lat1, double lon2, double lat2) {
		// Great-circle distance on a sphere of radius 6371000 m: 0.01 degrees of latitude comes to
		// about 1112 m.
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private List<Station> byDistance(double lon, double lat) {
		// Sorts a copy, so mStations keeps the id order that detail relies on.
		List<Station> stations = new ArrayList<Station>(mStations);
		stations.sort(Comparator.comparingDouble(s -> distance(lon, lat, s.lon, s.lat)));
		return stations;
	}

	private JSONObject stations(List<Station> stations) throws JSONException {
		JSONArray array = new JSONArray();
		for (Station station : stations) {
			// The parking lot has no pillars, so all three of its counts are 0.
			JSONObject data = new JSONObject().put("status", "正常").put("BPillarCount", station.pillars.size())
					.put("EmptyBPillarCount", station.pillars.size() - station.bicycles())
					.put("UsefulBicycleCount", station.bicycles());
			array.put(new JSONObject().put("id", station.id).put("name", station.name).put("type", station.type)
					.put("lon", station.lon).put("lat", station.lat).put("data", data));
		}
		return new JSONObject().put("stations", array);
	}

	private Object searchStation(Call call) throws JSONException {
		// With no lon and lat the search centres on (0, 0), where no seeded station lies within
		// the default 3000 m.
		double lon = call.decimal("lon", 0), lat = call.decimal("lat", 0), radius = call.decimal("radius", 3000);
		String city = call.text("city", "");
		// The page is at least 1. Both subList bounds are capped at the list size, so a page past
		// the end is empty: 7 found and page 2 gives subList(7, 7).
		int page = Math.max(1, (int) call.number("page", 1));
		List<Station> found = new ArrayList<Station>();
		for (Station station : byDistance(lon, lat)) {
			// An empty city skips the city test. Otherwise both cities must give equal
			// config.cityKey values.
			if (distance(lon, lat, station.lon, station.lat) <= radius
					&& (city.length() == 0 || mServer.config.cityKey(city).equals(mServer.config.cityKey(station.city)))) {
				found.add(station);
			}
		}
		return stations(found.subList(Math.min(found.size(), (page - 1) * PAGE), Math.min(found.size(), page * PAGE)));
	}

	private Object searchByKeyword(Call call) throws JSONException {
		// This is a case-sensitive substring match, and an empty keyword matches every station.
		String keyword = call.text("keyword", "").trim();
		List<Station> found = new ArrayList<Station>();
		for (Station station : mStations) {
			if (station.name.contains(keyword)) {
				found.add(station);
			}
		}
		return stations(found);
	}

	private Object detail(Call call) throws JSONException {
		long id = call.number("station_id", 0);
		// An id of 0 or below, or one beyond the station count, ends in a Fail with BAD_PARAM.
		Station station = id > 0 && id <= mStations.size() ? mStations.get((int) id - 1) : null;
		if (station == null) {
			throw new Fail(BAD_PARAM, "站点不存在");
		}
		// UsefulBPillarCount here is the count of empty pillars.
		return new JSONObject().put("BPillarCount", station.pillars.size()).put("BicycleCount", station.bicycles())
				.put("UsefulBPillarCount", station.pillars.size() - station.bicycles());
	}

	private static JSONObject location(double[] position) throws JSONException {
		// type and accuracy are fixed for every position.
		return new JSONObject().put("lon", position[0]).put("lat", position[1]).put("time", (long) position[2])
				.put("type", 1).put("accuracy", 10);
	}

	/** The bike's positions on the day that starts at "time". */
	private Object bikeTrack(Call call) throws JSONException {
		// The window is [time, time + DAY) and need not start at midnight. For example, startTime
		// - DAY gives 144 positions, because startTime itself is left out.
		long from = call.number("time", 0);
		JSONArray track = new JSONArray();
		for (double[] position : mBikePositions) {
			if (position[2] >= from && position[2] < from + DAY) {
				track.put(location(position));
			}
		}
		return new JSONObject().put("track", track);
	}

	private static String dataSet(StringBuilder rows) {
		// Rows are inserted as they are; element has already escaped their text.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<DataSet xmlns=\"http://tempuri.org/\"><NewDataSet xmlns=\"\">"
				+ rows + "</NewDataSet></DataSet>";
	}

	private static void element(StringBuilder xml, String tag, Object value) {
		// & is replaced first so that the &lt; and &gt; added after it are not escaped again.
		String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		xml.append('<').append(tag).append('>').append(text).append("</").append(tag).append('>');
	}

	private Object stationsByLatLng(Call call) {
		// Lat and Lng are read with capital letters; Total defaults to 10.
		double lat = call.decimal("Lat", 0), lon = call.decimal("Lng", 0);
		long total = call.number("Total", 10);
		StringBuilder rows = new StringBuilder();
		for (Station station : byDistance(lon, lat)) {
			// Because && stops early, only bike stations use up Total. The parking lot is passed
			// over without counting, and a Total of 0 or less gives no rows.
			if (station.type.equals(BIKE) && total-- > 0) {
				rows.append("<MyTable>");
				element(rows, "ID", station.id);
				element(rows, "StationNo", station.id);
				element(rows, "StationName", station.name);
				element(rows, "Location", station.city + station.name);
				element(rows, "Longitude", station.lon);
				element(rows, "Latitude", station.lat);
				element(rows, "Status", 1);
				// Rounded metres from the requested point.
				element(rows, "Distance", Math.round(distance(lon, lat, station.lon, station.lat)));
				rows.append("</MyTable>");
			}
		}
		return dataSet(rows);
	}

	/** The pillars of the station named by StationID, or of every station when none is named. */
	private Object pillars(Call call) {
		String stationId = call.text("StationID", "");
		StringBuilder rows = new StringBuilder();
		for (Station station : mStations) {
			for (Pillar pillar : station.pillars) {
				// StationID is compared as a string, so "02" matches no station.
				if (stationId.length() == 0 || stationId.equals(String.valueOf(station.id))) {
					rows.append("<MyTable>");
					element(rows, "ID", pillar.id);
					element(rows, "BPillarNo", pillar.number);
					element(rows, "Status", 1);
					// HasBicycle is written as true or false, while BicycleStatus gives the same
					// fact as 1 or 0.
					element(rows, "HasBicycle", pillar.hasBicycle);
					element(rows, "MgrBoxNo", pillar.mgrBoxNo);
					element(rows, "BicycleStatus", pillar.hasBicycle ? 1 : 0);
					element(rows, "MgrBoxStatus", 1);
					rows.append("</MyTable>");
				}
			}
		}
		return dataSet(rows);
	}

	/** Unlocks the pillar's bike. Result 0 done, 1 no such pillar, 2 no bike there, 3 bad phone or password. */
	private Object lease(Call call) {
		Pillar pillar = pillar(call.text("MgrBoxNo", ""), call.text("BPillarNo", ""));
		int result;
		// The phone number must be 11 digits starting with 1. Any non-empty password passes. A bad
		// phone or password gives 3 even when the pillar is also unknown.
		if (!call.text("PhoneNo", "").matches("1\\d{10}") || call.text("Password", "").length() == 0) {
			result = 3;
		} else if (pillar == null) {
			result = 1;
		} else if (!pillar.hasBicycle) {
			result = 2;
		} else {
			// Once emptied, a pillar stays empty: a second lease of it gives 2, and the station's
			// counts drop by one.
			pillar.hasBicycle = false;
			result = 0;
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<int xmlns=\"http://tempuri.org/\">" + result + "</int>";
	}
}
