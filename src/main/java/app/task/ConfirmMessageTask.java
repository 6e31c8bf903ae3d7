/*
 * Confirms a message with the server. The worker posts the stored params to confirm_message in the
 * background, parses the reply with ResponseParser into a BaseEntry, and delivers it, or null with
 * message set, on the UI thread.
 */
package app.task;

import android.app.Activity;
import android.os.AsyncTask;

import cz.msebera.android.httpclient.HttpResponse;

import api.Api;

import app.iptv.log.Logger;
import app.iptv.model.BaseEntry;
import app.iptv.parser.ResponseParser;
import app.proxy.Log2;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import ott.iptv_gen2.stb.R;

public class ConfirmMessageTask extends BaseTask {

	public ConfirmMessageTask(Activity activity, Logger listener, Map<String, String> params) {
		taskName = "ConfirmMessageTask";
		this.listener = listener;
		this.activity = activity;
		this.params = params;
	}
	
	public void start() {		
		BaseTask.execute(new ConfirmWorker());
	}
	
	private class ConfirmWorker extends AsyncTask<Void, HttpResponse, Object> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Void... params) {
			Api.Response response = Api.confirmMessage(ConfirmMessageTask.this.params);
			return parseConfirm(response);
		}

		@Override
		public void onPostExecute(Object response) {
			deliverResult(response);
		}
		
		/**
		 * Api.confirmMessage always returns a Response, but on failure it has ok false and a null
		 * stream, which leads here to not_resp; server_response_corr is used only when the reader
		 * could not be built.
		 */
		private BaseEntry parseConfirm(Api.Response response) {
			BaseEntry baseResponse = null;
			if (response != null && response.isOk() && response.getStream() != null) {
				JsonReader jsonReader = null;
				try {
					jsonReader = new JsonReader(new InputStreamReader(response.getStream(), "UTF-8"));
				} catch (IOException e) {
					Log2.error(taskName, e.toString());
				}
				if (jsonReader != null) {
					baseResponse = ResponseParser.parse(jsonReader);
				}
				else message = activity.getString(R.string.server_response_corr);						
			} else {
				message = activity.getString(R.string.not_resp);
			}
			return baseResponse; 
		}
	}
}
