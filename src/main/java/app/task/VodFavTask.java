/*
 * Fetches the vodFavList listing for the given params and parses it with ChannelListParser into a
 * PagedResult. start() runs a VodFavLoader. The loader may show a progress dialog, performs the
 * request on the background thread, then dismisses the dialog under the same flag and hands the
 * result, or null with message set, to deliverResult. It differs from VodTask only in the Api call
 * it makes.
 */
package app.task;

import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.stream.JsonReader;
import cz.msebera.android.httpclient.HttpResponse;

import app.iptv.model.PagedResult;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import api.Api;
import app.iptv.log.Logger;
import app.iptv.parser.ChannelListParser;
import app.proxy.AppUtils;

import ott.iptv_gen2.stb.R;

public class VodFavTask extends BaseTask {

    /**
     * Fixed at construction and read in both onPreExecute and onPostExecute, which keeps the show
     * and dismiss calls paired.
     */
    private boolean showProgress;

    public VodFavTask(FragmentActivity activity, Map<String, String> params, Logger logger, boolean showProgress) {
        taskName = "VodFavTask";
        listener = logger;
        this.activity = activity;
        this.params = params;
        this.showProgress = showProgress;
    }

    @Override
    public void start() {
        VodFavLoader loader = new VodFavLoader();
        execute(loader);
    }

    private class VodFavLoader extends AsyncTask<Object, HttpResponse, Object> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgress) {
                AppUtils.showProgressDialog(activity);
            }
        }

        private PagedResult parseResponse(Api.Response response) {

            PagedResult parsedResult = null;
            // Each failure case here returns a null PagedResult with the not_resp message rather
            // than an empty page.
            if ((response == null) || !response.isOk() || (response.getStream() == null)) {
                message = activity.getString(R.string.not_resp);
            } else {
                JsonReader reader = null;
                try {
                    reader = new JsonReader(new InputStreamReader(response.getStream(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }
                // The reader is null only if building it threw, which leads to the
                // server_response_corr message.
                if (reader != null) {
                    parsedResult = ChannelListParser.parse(reader);
                } else {
                    message = activity.getString(R.string.server_response_corr);
                }
            }
            return parsedResult;
        }

        @Override
        protected Object doInBackground(Object... objects) {
            Api.Response response = Api.vodFavList(params);
            return parseResponse(response);
        }

        @Override
        public void onPostExecute(Object result) {
            if (showProgress) {
                AppUtils.dismissProgressDialog(activity);
            }
            // Delivery is not gated on cancellation, unlike ChannelOrVodTask.
            deliverResult(result);
        }
    }
}
