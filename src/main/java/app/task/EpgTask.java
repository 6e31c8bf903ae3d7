/*
 * Fetches EPG data for the stored params from the epg endpoint and parses it with ProgramParser
 * into a SegmentCatalog. A progress dialog can be shown while the request runs. The result, or
 * null with a localized message, goes to deliverResult on the UI thread.
 */
package app.task;

import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import cz.msebera.android.httpclient.HttpResponse;

import api.Api;

import app.iptv.log.Logger;
import app.iptv.model.SegmentCatalog;
import app.iptv.parser.ProgramParser;
import app.proxy.AppUtils;

import com.google.gson.stream.JsonReader;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import ott.iptv_gen2.stb.R;

public class EpgTask extends BaseTask {

	/**
	 * When true, onPreExecute shows a progress dialog and onPostExecute dismisses it before
	 * delivering the result; both run on the UI thread.
	 */
	private boolean showProgress;

	public EpgTask(FragmentActivity fragmentActivity, Logger listener, Map<String, String> params, boolean progress) {
		taskName = "EpgTask";
		this.listener = listener;
		this.activity = fragmentActivity;
		this.params = params;
		showProgress = progress;
	}

	@Override
	public void start() {
		BaseTask.execute(new EpgWorker());
	}
	
	private class EpgWorker extends AsyncTask<Object, HttpResponse, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			Api.Response response = Api.epg(EpgTask.this.params);
			return parseEpg(response);
		}

		@Override
		protected void onPreExecute() {
			if(showProgress)	AppUtils.showProgressDialog(activity);
		}

		@Override
		public void onPostExecute(Object response) {
			if(showProgress)	AppUtils.dismissProgressDialog(activity);
			deliverResult(response);
		}

		/**
		 * Returns null with message set to not_resp for a failed or non-200 reply, or to
		 * server_response_corr when no reader could be made.
		 */
		private SegmentCatalog parseEpg(Api.Response response) {
			if (response != null && response.isOk() && response.getStream() != null) {
				JsonReader jsonReader = null;
				try {
					jsonReader = new JsonReader(new InputStreamReader(response.getStream(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
				}
				if (jsonReader != null) {
					return ProgramParser.parse(jsonReader);
				}
				else message = activity.getString(R.string.server_response_corr);
			}
			else message = activity.getString(R.string.not_resp);
			return null;
		}
	}

}
