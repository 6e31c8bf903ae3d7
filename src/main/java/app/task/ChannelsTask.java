/*
 * Loads the channel list. start runs a worker that posts the stored params to the channel_list
 * endpoint off the UI thread. The worker parses the body with ChannelParser2.readChannels into a
 * SectionList and passes it, or null, to deliverResult on the UI thread.
 */
package app.task;

import android.app.Activity;
import android.os.AsyncTask;

import api.Api;

import app.iptv.log.Logger;
import app.iptv.model.SectionList;
import app.iptv.parser.ChannelParser2;
import app.proxy.Log2;

import com.google.gson.stream.JsonReader;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import ott.iptv_gen2.stb.R;

public class ChannelsTask extends BaseTask {

	public ChannelsTask(Activity activity, Map<String, String> params, Logger listener) {
		this.listener = listener;
		this.activity = activity;
		this.params = params;
	}

	public void start() {
		BaseTask.execute(new ChannelsWorker());
	}

	private class ChannelsWorker extends AsyncTask<Object, Void, Object> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {
			Api.Response response = Api.channelList(ChannelsTask.this.params);
			return parseChannels(response);
		}

		@Override
		public void onPostExecute(Object response) {
			deliverResult(response);
		}

		/**
		 * When the request failed or did not return 200, message is set to the not_resp string and
		 * null is returned, so deliverResult reports that text; a reader that could not be created
		 * gives server_response_corr.
		 */
		private SectionList parseChannels(Api.Response response) {
			SectionList channelList = null;
			if (response != null && response.isOk() &&  response.getStream() != null) {
				JsonReader jsonReader = null;
				try {
					jsonReader = new JsonReader(new InputStreamReader(response.getStream(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					Log2.error("ChannelsTask", e.getMessage());
				}
				if (jsonReader != null) {
					// Times only the parse step, in milliseconds, for the debug log.
					long start_time = System.currentTimeMillis();
					channelList = ChannelParser2.readChannels(jsonReader);
					Log2.debug("ChannelsTask","Parsing time (ms) : "+(System.currentTimeMillis()-start_time));
				}
				else message = ChannelsTask.this.activity.getString(R.string.server_response_corr);
			}
			else message = ChannelsTask.this.activity.getString(R.string.not_resp);
			return channelList;
		}
	}
}
