/*
 * Loads the VOD genre list. The worker posts the stored params to vod_genres in the background and
 * parses the body with a new GenreParser into a RankedCatalog. The result, or null with message
 * set, goes to deliverResult on the UI thread.
 */
package app.task;

import android.app.Activity;
import android.os.AsyncTask;

import cz.msebera.android.httpclient.HttpResponse;

import api.Api;

import app.iptv.log.Logger;
import app.iptv.model.RankedCatalog;
import app.iptv.parser.GenreParser;
import app.proxy.Log2;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import ott.iptv_gen2.stb.R;

public class GenresTask extends BaseTask {
	
	public GenresTask(Activity activity, Logger listener, Map<String, String> params) {
		taskName = "GenresTask";
		this.listener = listener;
		this.activity = activity;
		this.params = params;
	}

	public void start() {
		BaseTask.execute(new GenresWorker());
	}
	
	private class GenresWorker extends AsyncTask<Object, HttpResponse, Object> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {
			Api.Response response = Api.vodGenres(GenresTask.this.params);
			return parseGenres(response);
		}

		@Override
		public void onPostExecute(Object response) {
			deliverResult(response);
		}

		/**
		 * genres stays null on every failure path; message tells not_resp, for a failed or non-200
		 * request, apart from server_response_corr, for a reader that could not be built.
		 */
		private RankedCatalog parseGenres(Api.Response response) {
			RankedCatalog genres = null;
			if (response != null && response.isOk() && response.getStream() != null) {
				JsonReader jsonReader = null;
				try {
					jsonReader = new JsonReader(new InputStreamReader(response.getStream(), "UTF-8"));
				} catch (IOException e) {
					Log2.error(taskName, e.toString());
				}
				if (jsonReader != null) {
					// A fresh GenreParser is created for each parse, unlike the static parsers
					// used by the other tasks.
					genres = new GenreParser().parse(jsonReader);
				}
				else message = activity.getString(R.string.server_response_corr);
			}
			else message = activity.getString(R.string.not_resp);
			return genres;
		}
	}
}
