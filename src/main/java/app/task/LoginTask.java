/*
 * Logs in: the worker shows a progress dialog, posts the stored params to the login endpoint,
 * which uses the HTTPS base URL, and parses the reply with SessionParser.readSession into a
 * Session. The dialog is dismissed and the Session, or null with message set, goes to
 * deliverResult on the UI thread.
 */
package app.task;

import android.app.Activity;
import android.os.AsyncTask;

import cz.msebera.android.httpclient.HttpResponse;

import api.Api;

import app.iptv.log.Logger;
import app.iptv.model2.Session;
import app.iptv.parser.SessionParser;
import app.proxy.AppUtils;
import app.proxy.Log2;

import com.google.gson.stream.JsonReader;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import ott.iptv_gen2.stb.R;

public class LoginTask extends BaseTask {

	public LoginTask(Map<String, String> params, Logger listener, Activity activity, boolean isFirstTry) {
		taskName = "LoginTask";
		this.listener = listener;
		this.params = params;
		this.activity = activity;
	}

	public void start() {
		BaseTask.execute(new LoginWorker());
	}
	
	private class LoginWorker extends AsyncTask<Object, HttpResponse, Object> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground; the dialog is dismissed in
			// onPostExecute whatever the outcome.
			AppUtils.showProgressDialog(activity);
		}

		@Override
		protected Object doInBackground(Object... params) {
			Api.Response response = Api.login(LoginTask.this.params);
			return parseLogin(response);
		}

		@Override
		public void onPostExecute(Object response) {
			AppUtils.dismissProgressDialog(activity);
			deliverResult(response);
		}

		/**
		 * Returns the parsed Session directly when a reader exists; otherwise session stays null
		 * and message says which failure occurred.
		 */
		private Session parseLogin(Api.Response response) {
			Session session = null;
			if (response != null && response.isOk() && response.getStream() != null) {
				JsonReader jsonReader = null;
				try {
					jsonReader = new JsonReader(new InputStreamReader(response.getStream(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					Log2.error(taskName, e.toString());
				}
				if (jsonReader != null) {
					return SessionParser.readSession(jsonReader);
				}
				else message = activity.getString(R.string.server_response_corr);						
			} else {
				message = activity.getString(R.string.not_resp);
			}
			return session; 
		}
	}
}
