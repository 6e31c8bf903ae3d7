/*
 * Saves five settings taken from a MainData object, sending one request per setting. start() first
 * reads all five values from nested getters. It then launches one SettingsLoader per index and
 * passes the index as a string. Each loader sends keys[i] and values[i] through Api.settingsSet,
 * parses the reply with NoticeParser and delivers its own result, so deliverResult can be reached
 * up to five times. A NullPointerException anywhere in start() is caught and shown as a
 * settings_not_saved toast instead.
 */
package app.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.stream.JsonReader;
import cz.msebera.android.httpclient.HttpResponse;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import api.Api;
import app.iptv.log.Logger;
import app.iptv.model.LabeledEntry;
import app.iptv.model2.MainData;
import app.iptv.parser.NoticeParser;

import ott.iptv_gen2.stb.R;

public class SettingsSaveTask extends BaseTask {


    private MainData settings;

    /**
     * keys and values are parallel arrays: values[i] is sent under keys[i], so reordering one
     * requires reordering the other. Index 1, for example, sends stream_server with the selected
     * stream server's ip.
     */
    private String[] keys = new String[]{"http_caching", "stream_server", "timeshift", "timezone", "bitrate"};
    /**
     * Assigned in start() before any loader is created. Every loader relies on this when it
     * indexes into the array.
     */
    private String[] values;

    public SettingsSaveTask(Logger logger, Activity activity, MainData settings) {
        listener = logger;
        this.activity = activity;
        this.settings = settings;
    }

    @Override
    public void start() {
        try {
            // The whole array is evaluated before assignment. If any getter chain hits null, the
            // exception leaves values unassigned and skips the loop, so no setting is sent rather
            // than a partial set.
            values = new String[]{
                    settings.getArchive().getInfo().getTitle(),
                    settings.getEpg().getList().getName(),
                    settings.getSeries().getInfo().getTitle(),
                    settings.getInfo().getInfo().getTitle(),
                    settings.getVod().getInfo().getTitle()
            };

            // one request per setting, the index selects key and value
            for (int i = 0; i < keys.length; i++) {
                // The index travels as a String because the loader's parameter type is String, and
                // doInBackground parses it back. For i = 2 the request is var=timeshift with val
                // taken from settings.getSeries().getInfo().getTitle().
                String[] args = new String[]{String.valueOf(i)};
                SettingsLoader loader = new SettingsLoader();
                execute(loader, args);
            }
        } catch (NullPointerException e) {

            // The null check guards only the toast; with a null activity the failure passes
            // without any notice.
            if (activity != null)
                Toast.makeText(activity, activity.getString(R.string.settings_not_saved), Toast.LENGTH_SHORT).show();
        }
    }

    private class SettingsLoader extends AsyncTask<String, HttpResponse, Object> {

        private LabeledEntry parseResponse(Api.Response response) {

            LabeledEntry parsedResult = null;

            if ((response == null) || !response.isOk() || (response.getStream() == null)) {
                message = activity.getString(R.string.not_resp);
            } else {
                JsonReader reader = null;
                try {
                    reader = new JsonReader(new InputStreamReader(response.getStream(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }
                if (reader != null) {
                    parsedResult = NoticeParser.readNotice(reader);
                } else {
                    message = activity.getString(R.string.server_response_corr);
                }
            }
            return parsedResult;
        }

        @Override
        protected LabeledEntry doInBackground(String... strings) {

            String index = strings[0];

            Map<String, String> keyValue = new HashMap<>();
            // parseInt cannot fail here, because the only argument ever passed comes from
            // String.valueOf(i) in start(), with i between 0 and 4.
            keyValue.put("var", keys[Integer.parseInt(index)]);
            keyValue.put("val", values[Integer.parseInt(index)]);

            Api.Response response = Api.settingsSet(keyValue);
            return parseResponse(response);
        }

        @Override
        public void onPostExecute(Object result) {
            deliverResult(result);
        }
    }
}
