/*
 * Picks a random title string from JSON title data, preferring data cached through
 * SharedPreferencesTools and falling back to bundled raw resources when the cache is empty.
 * randomTitle reads the hot-title object and uses its titles while the current time lies inside
 * its window and a random draw passes its rate; otherwise it draws from the usual-title array.
 */
package com.talletia.tools;

import android.content.Context;

import com.talletia.Talletia.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TitleLibTools {
	
	public static String getHotTitles(Context context){
		String data = SharedPreferencesTools.getHotTitles(context);
		// The cached getter returns "" when nothing is stored, so an empty cache loads the bundled
		// resource instead.
		if (data.length()==0)
			data = readRawResource(context, R.raw.hot_titles);
		return data;
	}
	
	public static String getUsualTitles(Context context){
		String data = SharedPreferencesTools.getUsualTitles(context);
		if (data.length()==0)
			data = readRawResource(context, R.raw.usual_titles);
		return data;
	}
	
	/**
	 * Copies the stream into memory in 4096-byte chunks and decodes it with the platform default
	 * charset; on IOException the result stays "".
	 */
	public static String readRawResource(Context context, int res_id) {
		String result = "";
		byte[] buffer = new byte[4096];
		InputStream input = context.getResources().openRawResource(res_id);
		ByteArrayOutputStream output = new ByteArrayOutputStream(buffer.length);
		try {
			for (;;) {
				int size = input.read(buffer);
				if (size == -1)
					break;
				output.write(buffer, 0, size);
			}
			input.close();
			result = new String(output.toByteArray());
		} catch (IOException e) {
		}
		return result;
	}

	/**
	 * get random title, from hot titles while they are in effect,
	 * otherwise from usual titles.
	 * 
	 */
	public static String randomTitle(Context context) {
		String title = "";
		double rate_chosen = Math.random();
		try {
			String hot_titles = TitleLibTools.getHotTitles(context);
			if (hot_titles.length() > 0) {
				JSONObject jhot = new JSONObject(hot_titles);
				long from = jhot.getLong("from");
				long to = jhot.getLong("to");
				long current = System.currentTimeMillis();
				double rate = jhot.getDouble("rate");
				// from and to are compared with epoch milliseconds. Example: with rate 0.3, the
				// hot list is used on about 30% of calls inside the window.
				if(current>from
								&&current<to
								&&rate>rate_chosen){
					JSONArray jarr = jhot.getJSONArray("titles");
					title = jarr.getString(random(jarr.length()));
				}else{
					JSONArray jarr = new JSONArray(
							TitleLibTools.getUsualTitles(context));
					title = jarr.getString(random(jarr.length()));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return title;
	}
	
	/**
	 * Scales Math.random from [0, 1) to [0, total) and truncates it; the min keeps the index at
	 * most total-1. An empty array gives -1, so getString throws and randomTitle returns "".
	 */
	private static int random(int total){
		int random = (int) (total*Math.random());
		return Math.min(random, total-1);
	}

}
