/*
 * Fetches current EPG data. The worker posts the stored params to epg_current off the UI thread
 * and parses the body with EpgParser into a CategoryCatalog. It passes that, or null with a
 * localized message, to deliverResult.
 */
package app.task;

import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import cz.msebera.android.httpclient.HttpResponse;

import api.Api;

import app.iptv.log.Logger;
import app.iptv.model.CategoryCatalog;
import app.iptv.parser.EpgParser;
import app.proxy.Log2;

import com.google.gson.stream.JsonReader;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import ott.iptv_gen2.stb.R;

public class EpgCurrentTask extends BaseTask {
	
	public EpgCurrentTask(FragmentActivity fragmentActivity, Logger listener, Map<String, String> params) {
		taskName = "EpgCurrentTask";
		this.listener = listener;
		this.activity = fragmentActivity;
		this.params = params;
	}

	@Override
	public void start() {
		BaseTask.execute(new EpgCurrentWorker());
	}	
	
	private class EpgCurrentWorker extends AsyncTask<Void, HttpResponse, Object> {
		@Override
		protected Object doInBackground(Void... params) {
			Api.Response response = Api.epgCurrent(EpgCurrentTask.this.params);
			return parseEpgCurrent(response);
		}
		
		@Override
		public void onPostExecute(Object response) {
			deliverResult(response);
		}

		private CategoryCatalog parseEpgCurrent(Api.Response response) {
			// The timer is logged before EpgParser.parse runs, so the logged figure covers reader
			// setup only, not parsing.
			long start_time = System.currentTimeMillis();
			
			if (response != null && response.isOk() && response.getStream() != null) {
				JsonReader jsonReader = null;
				try {
					jsonReader = new JsonReader(new InputStreamReader(response.getStream(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
				}
				// A null reader can only come from the swallowed encoding exception; that case
				// falls to server_response_corr.
				if (jsonReader != null) {
					Log2.debug(taskName,  String.valueOf(System.currentTimeMillis()-start_time));
					return EpgParser.parse(jsonReader);
				}
				else message = activity.getString(R.string.server_response_corr);	
			}
			else message = activity.getString(R.string.not_resp);
			return null;
		}
	}
}
