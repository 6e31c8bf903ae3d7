/*
 * Builds the settings screen as a six-page ViewPager linked to a NavigationTabBar, with every page
 * view inflated once in onCreateView and handed out by the pager adapter. Local controls write
 * straight into the shared AppConfig.Settings object, which is only stored by settings.save() when
 * the fragment is hidden. The account-page spinners instead edit the session's MainData and push
 * it at once through a SettingsSaveTask. onCreateView must run before onHiddenChanged(false),
 * because populateSettings uses the widgets it assigns. A download speed test and the app's own
 * update each run in an AsyncTask that disables its button and enables it again when done.
 */
package tv.iptv.stb;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.ext.ffmpeg.FfmpegLibrary;

import devlight.io.library.ntb.NavigationTabBar;

import app.iptv.config.AppConfig;
import app.iptv.config.ServerConfig;
import app.iptv.log.Logger;
import app.iptv.log.Logs;
import app.iptv.model.LabeledEntry;
import app.iptv.model2.ArchiveResponse;
import app.iptv.model2.EpgResponse;
import app.iptv.model2.MainData;
import app.iptv.model.session.IpDescription;
import app.iptv.model2.SeriesResponse;
import app.iptv.model2.Session;
import app.iptv.model2.VodInfo;
import app.iptv.model2.VodResponse;
import app.proxy.AppUtils;
import app.task.SetNewPasswordTask;
import app.task.SettingsSaveTask;

import ott.iptv_gen2.stb.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * ValidFragment lint is suppressed because the fragment is built with a constructor that takes the
 * activity rather than the no-argument one.
 */
@SuppressLint("ValidFragment")
public class SettingsFragment extends Fragment implements Logger {

	/**
	 * The same Settings object that AppConfig hands out to the rest of the app, so every listener
	 * below changes live settings in place.
	 */
	private AppConfig.Settings settings = AppConfig.getInstance().getSettings();
	/**
	 * Set by the language, density and timeshift handlers and cleared on each onCreateView; this
	 * class never reads it.
	 */
	Boolean settingsChanged = false;
	private iptvTVSTB	activity;
	ViewPager settingsPager;
    NavigationTabBar navigationTabBar;

    /**
     * The six page roots, inflated into the pager's layout params but attached only when
     * SettingsPagerAdapter.instantiateItem adds them.
     */
    View accountView, playerView, uiView, rcView, otherView, updateView;

    Spinner  playerSpinner, remoteSpinner, densitySpinner, languageSpinner,
            sleepTimeoutSpinner, weatherUnitsSpinner, serverSpinner, bufferingSpinner, bitrateSpinner, timeshiftSpinner,
            urlSpinner;

    ToggleButton downmixToggle, agcToggle, ac3Toggle, surfaceToggle, proxyToggle, rcNumToggle, rcOkInfoToggle, rcLongOkOscToggle, rcLongBackDelToggle, autoUpdateToggle;


	Button 	accountChangeButton, speedTestButton, updateButton, parentalCodeButton;
	RelativeLayout surfaceLayout, proxyLayout, 	downmixLayout, agcLayout, ac3Layout;

	TextView accountLabel;
    /**
     * The server-backed settings from the current Session, refreshed in populateSettings; when
     * null the four server spinners stay disabled and their handlers do nothing.
     */
    MainData settingsSource;
	/**
	 * Non-null only while a test is running, which lets the start button ignore repeat clicks;
	 * reset by onPostExecute, onCancelled and onHiddenChanged.
	 */
	private SpeedTestTask speedTestTask = null;
    /**
     * Raised each time the fragment is shown so that the next hide calls settings.save() once.
     */
    boolean needsSave = false;

	public SettingsFragment(iptvTVSTB activity) {
		this.activity = activity;
	}

	/**
	 * Serves the pre-inflated page views by position; the order here must match the order of the
	 * tab models built at the end of onCreateView.
	 */
	public class SettingsPagerAdapter extends PagerAdapter {
		private SettingsFragment fragment;
		
		public SettingsPagerAdapter(SettingsFragment f){
			fragment = f;
		}
		@Override
		public int getCount() { return 6;}

		/**
		 * The page view itself is the key object returned by instantiateItem, so an identity check
		 * is enough.
		 */
		@Override public boolean isViewFromObject(View arg0, Object arg1) {			return arg0 == arg1;		}

		@Override
	    public Object instantiateItem(ViewGroup container, int position) {
	        // Defaults to the account page, so a position outside 0 to 5 still yields a view.
	        View v = fragment.accountView;
	        switch(position){
	        case 0:
	        {
	        	v = fragment.accountView;
	        	break;
	        }
	        case 1:{
	        	v = fragment.playerView;
	        	break;
	        }
	        case 2:{
	        	v = fragment.uiView;
	        	break;
	        }
	        case 3:{
	        	v = fragment.rcView;
	        	break;
	        }
	        case 4:{
	        	v = fragment.otherView;
	        	break;
	        }
	        case 5:{
	        	v = fragment.updateView;
	        	break;
	        }
	        default:
	        	break;
	        }
	        // The same view instance is added again each time the pager asks for the page, so it
	        // has to be removed in destroyItem before it can be re-added.
	        container.addView(v);
	        return v;
	    }
	    @Override public void destroyItem(ViewGroup container, int position, Object object) {
	        container.removeView((View) object);
	    }
	}
	// Speed test
	private class SpeedTestTask extends AsyncTask<String, Void, Void> {
		/**
		 * Holds the last speed or error message from the listener; it stays empty if no packet
		 * report ever arrives, and onPostExecute then shows "Error".
		 */
		private String statusText = "";
		/**
		 * Time of the last button refresh in milliseconds, used to limit progress updates to one
		 * every 250 ms.
		 */
		long lastUpdateTime = 0;
		private fr.bmartel.speedtest.SpeedTestSocket speedTester;
		@Override protected void onPreExecute() {
			speedTestButton.setEnabled(false);
			speedTestButton.setText(R.string.strTesting);
		}
		/**
		 * Downloads the path given in params[0] from AppConfig.speedTestHost and speedTestPort,
		 * and lets listener callbacks fill statusText or update the button. Any exception is
		 * swallowed, so a failed test ends in onPostExecute with whatever status, if any, was set.
		 */
		@Override
		protected Void doInBackground(String... params) {
			try {

				speedTester = new fr.bmartel.speedtest.SpeedTestSocket();
                speedTester.addSpeedTestListener(new fr.bmartel.speedtest.ISpeedTestListener() {
                    @Override
                    public void onDownloadPacketsReceived(int i, float v, float v2) {
                        // Picks the unit by size; for example v = 3,145,728 gives 3,145,728 /
                        // 1,048,576 = "3.00 Mbps", while v = 512,000 gives 512,000 / 1024 =
                        // "500.00 Kbps".
                        if (v > 1024 * 1024)
                            statusText = String.format("%.2f", v / (1024 * 1024)) + " Mbps";
                        else
                            statusText = String.format("%.2f", v / 1024) + " Kbps";
                    }

                    @Override
                    public void onUploadError(int i, String s) {

                    }

                    @Override
                    public void onDownloadError(int i, String s) {
                        statusText = "Error " + i + ". " + s;
                    }

                    @Override
                    public void onDownloadProgress(int i, float v, float v2) {
                        long time = AppUtils.currentTimeMillis();
                        // The first callback always updates because lastUpdateTime starts at 0;
                        // after that a callback arriving under 250 ms after the last shown one is
                        // dropped.
                        if (lastUpdateTime == 0 || time - lastUpdateTime >= 250) {
                            lastUpdateTime = time;
                            String appendString = "";
                            // Below 1024 no speed suffix is added, so the button shows only the
                            // testing text and the percent.
                            if (v > 1024 * 1024)
                                appendString = " (" + String.format("%.2f", v / (1024 * 1024)) + " Mbps)";
                            else if (v > 1024)
                                appendString = " (" + String.format("%.2f", v / 1024) + " Kbps)";

                            final String displayString = getString(R.string.strTesting) + Integer.toString(i) + "%" + appendString;
                            // The text is set through the activity's handler rather than directly
                            // from this callback.
                            activity.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    speedTestButton.setText(displayString);
                                }
                            });

                        }
                    }

                    @Override
                    public void onUploadPacketsReceived(int i, float v, float v2) {

                    }
                });

				// Runs the download on this background thread and closes the socket once it
				// returns.
				speedTester.startDownload(AppConfig.speedTestHost, AppConfig.speedTestPort, params[0]);
				speedTester.closeSocket();
			} catch (Exception e) {
			}
			return null;
		}
		@Override protected void onProgressUpdate(Void... values) {	}
		/**
		 * Runs in place of onPostExecute after cancel(); it restores the start label and clears
		 * the task field so a new test can begin.
		 */
		@Override protected void onCancelled(Void result)  {
			speedTestButton.setText(R.string.strStart);
			speedTestButton.setEnabled(true);
			speedTestTask = null;
		}
		@Override protected void onPostExecute(final Void result) {
			if (statusText.equals("")) statusText = "Error";
			speedTestButton.setText(statusText);
			speedTestButton.setEnabled(true);
			speedTestTask = null;
		}
	}
	/**
	 * Passes the application context, since the task writes to the files directory and starts the
	 * installer with FLAG_ACTIVITY_NEW_TASK. The button stays disabled until
	 * UpdateTask.onPostExecute.
	 */
	public void startUpdate(){
		UpdateTask task = new UpdateTask();
		task.setContext(activity.getApplicationContext());
		task.execute(new String[]{AppConfig.updateUrl});
        if (updateButton != null) updateButton.setEnabled(false);
	}


	/**
	 * Result listener handed to SettingsSaveTask; an empty message means the sender is a
	 * LabeledEntry whose status, when present, is turned into an error toast.
	 */
	Logger settingsListener = new Logger(){

		@Override
		public void logWithValue(Object sender, String message, Object value) {
			Logs.log(this, sender, message, value);
		}

		@Override
		public void log(Object sender, String message) {
			if(activity != null) {
				// With an empty message and a non-null entry whose status is null, no toast is
				// shown.
				if(message.isEmpty()){
					LabeledEntry st = (LabeledEntry) sender;
					if(st != null) {
						if (st.getStatus() != null){
							activity.showToast(AppUtils.errorMessage(st.getStatus(), activity), true);
						}
					}else {
                        // A null sender is reported as a malformed server response.
                        activity.showToast(activity.getString(R.string.server_response_corr), true);
					}
				}else{
                    activity.showToast(message, true);
				}
			}
		}
	};

	/**
	 * Maps a remote-spinner position to the channel-group id at that position; rebuilt in
	 * populateSettings in the iteration order of channelGroups.
	 */
	private Map<Integer, Integer> rcKeyMap = new HashMap<>();
	/**
	 * Copies the current settings and session data into the widgets. Setting a selection can fire
	 * the item listeners, but each one compares against the stored value first, so re-applying the
	 * stored values changes nothing.
	 */
	private void populateSettings(){
		speedTestButton.setEnabled(true);
        speedTestButton.setText(R.string.strStart);

		int idx = 0;

        // Player types 1 and 2 map to the spinner positions with the same number; any other value
        // shows position 0.
        switch (settings.playerType)
        {
            case 1:
                playerSpinner.setSelection(1);
                break;
            case 2:
                playerSpinner.setSelection(2);
                break;
            default:
                playerSpinner.setSelection(0);
        }

        // Each group name is placed at position idx and its id is recorded for that position. The
        // stored rcType picks the initial selection: with groups ids 5, 9 and rcType 9, position 1
        // is selected. When no group matches, position 0 is selected.
        rcKeyMap.clear();
        if (!AppConfig.getInstance().channelGroups.isEmpty())
        {
            String []groups = new String[AppConfig.getInstance().channelGroups.size()];
            remoteSpinner.setEnabled(true);
            int selidx = 0;
            for(Map.Entry<AppConfig.GroupKey, ArrayList<AppConfig.ChannelGroup>> e: AppConfig.getInstance().channelGroups.entrySet()){
                groups[idx] = e.getKey().name;
                rcKeyMap.put(idx, e.getKey().id);
                if (e.getKey().id == settings.rcType)
                    selidx = idx;
                idx++;
            }
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(activity,
                    android.R.layout.simple_spinner_item, groups);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            remoteSpinner.setAdapter(adapter);
            remoteSpinner.setSelection(selidx);
        }else
            remoteSpinner.setEnabled(false);
        // rcOptions is a bit set with one toggle per bit: 1, 2, 4 and 8. For example rcOptions = 5
        // checks the numeric toggle and the long-OK toggle.
        rcNumToggle.setChecked((settings.rcOptions & 1) != 0);
        rcOkInfoToggle.setChecked((settings.rcOptions & 2) != 0);
        rcLongOkOscToggle.setChecked((settings.rcOptions & 4) != 0);
        rcLongBackDelToggle.setChecked((settings.rcOptions & 8) != 0);
        urlSpinner.setSelection(settings.urlType);
		downmixToggle.setChecked(settings.audioMode == 1);
        agcToggle.setChecked(settings.audioAgc);
        ac3Toggle.setChecked(settings.audioAc3);
        surfaceToggle.setChecked(settings.videoSurfaceType == 1);
        proxyToggle.setChecked(settings.useProxy);

		Session s = Session.getInstance();
		accountLabel.setText(Session.getSavedLogin());

		// Update density
		if (settings.density <= 0.7f)
			idx = 0;
		else if (settings.density <= 0.8f)
			idx = 1;
		else if (settings.density <= 0.9f)
			idx = 2;
		else if (settings.density <= 1.0f)
			idx = 3;
        else if (settings.density <= 1.1f)
			idx = 4;
		else if (settings.density <= 1.2f)
			idx = 5;
		else
			idx = 6;
		// The density chain above turns the stored scale into a position by upper bounds: 1.05 is
		// above 1.0 and at most 1.1, so position 4 is shown; values over 1.2 go to position 6.
		densitySpinner.setSelection(idx);
        languageSpinner.setSelection(settings.language);
        weatherUnitsSpinner.setSelection(settings.weatherUnits);
        // sleepDelay is in seconds and each position is one hour, so 7200 selects position 2;
        // anything above five hours, such as 21600, falls back to position 2.
        idx = settings.sleepDelay / 3600;
        if (idx > 5)
            idx = 2;
        sleepTimeoutSpinner.setSelection(idx);
        // The auto-update toggle is optional in the layout, so it is only set when found.
        if (autoUpdateToggle != null)
            autoUpdateToggle.setChecked(settings.autoUpdate);
        // Session data is reloaded on each show, so the server spinners reflect the latest
        // session.
        settingsSource = Session.getInstance() != null ? Session.getInstance().getData(): null;
        populateServerSpinners();
        updatePlayerLayout();
	}

    /**
     * Player type 0 exposes the surface and proxy rows; types 1 and 2 expose the downmix and AGC
     * rows instead. Hidden rows are also disabled.
     */
    private void updatePlayerLayout()
    {
        if (settings.playerType == 0)
        {
            surfaceToggle.setEnabled(true);
            proxyToggle.setEnabled(true);
            downmixToggle.setEnabled(false);
            agcToggle.setEnabled(false);
            ac3Toggle.setEnabled(false);
            surfaceLayout.setVisibility(View.VISIBLE);
            proxyLayout.setVisibility(View.VISIBLE);
            downmixLayout.setVisibility(View.GONE);
            agcLayout.setVisibility(View.GONE);
            ac3Layout.setVisibility(View.GONE);
        }else
        {
            surfaceToggle.setEnabled(false);
            proxyToggle.setEnabled(false);
            downmixToggle.setEnabled(true);
            agcToggle.setEnabled(true);
            // The AC3 row is shown only for type 2 and is enabled only when the FFmpeg extension
            // reports it is available.
            ac3Toggle.setEnabled(settings.playerType == 2 && FfmpegLibrary.isAvailable());
            surfaceLayout.setVisibility(View.GONE);
            proxyLayout.setVisibility(View.GONE);
            downmixLayout.setVisibility(View.VISIBLE);
            agcLayout.setVisibility(View.VISIBLE);
            ac3Layout.setVisibility(settings.playerType == 2 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sends the whole MainData back through SettingsSaveTask; results come back to
     * settingsListener. Nothing is sent when there is no session data.
     */
    private void saveSettings()
    {
		if(settingsSource != null)
			new SettingsSaveTask(settingsListener, activity, settingsSource).start();
    }

    /**
     * All four server spinners start disabled and are enabled only when their source has at least
     * one entry, so an empty list leaves the spinner off.
     */
    private void populateServerSpinners(){
		serverSpinner.setEnabled(false);
		timeshiftSpinner.setEnabled(false);
		bufferingSpinner.setEnabled(false);
		bitrateSpinner.setEnabled(false);

		if(settingsSource != null){
			EpgResponse epg = settingsSource.getEpg();
			IpDescription[] items = epg.getList().getPrograms();
			// Labels come from each item's name, while the selection is the item whose value
			// equals the EPG list's current name; with no match the first item is selected.
			if(items.length > 0){
				String []f = new String[items.length];
				int selectedIdx = 0;
				for(int i = 0; i < items.length; i++){
					f[i] = items[i].getName();
					if(items[i].getValue().equals(epg.getList().getName()))
						selectedIdx = i;
				}
				ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(activity,
						android.R.layout.simple_spinner_item, f);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				serverSpinner.setAdapter(adapter);
				serverSpinner.setSelection(selectedIdx);
				serverSpinner.setEnabled(true);
			}
		}
		if(settingsSource != null){
			SeriesResponse series = settingsSource.getSeries();
			// The tags are shown as they are, and the one equal to the info title is selected;
			// position 0 is used when none matches.
			if(series.getInfo().getTags().length > 0){
				String [] f = series.getInfo().getTags();
				int selectedIdx = 0;
				for(int i = 0; i < f.length; i++){
					if(f[i].equals(series.getInfo().getTitle())){
						selectedIdx = i;
						break;
					}
				}
				ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(activity,
						android.R.layout.simple_spinner_item, f);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				timeshiftSpinner.setAdapter(adapter);
				timeshiftSpinner.setSelection(selectedIdx);
				timeshiftSpinner.setEnabled(true);
			}
		}
		if(settingsSource != null){
			ArchiveResponse archive = settingsSource.getArchive();
			if(archive.getInfo().getTags().length > 0){
				// The labels are rewritten on a copy, while the selection handler calls getTags()
				// again and parses those values as milliseconds.
				String [] f = archive.getInfo().getTags().clone();
				int selectedIdx = 0;
				for(int i = 0; i < f.length; i++){
					if(f[i].equals(archive.getInfo().getTitle()))
						selectedIdx = i;
					// Numeric tags are shown in seconds with one decimal, for example "3000"
					// becomes 3000 / 1000.0 = "3.0"; a tag that is not a number keeps its text.
					try {
						int delay = Integer.parseInt(f[i]);
						f[i] = String.format("%.1f", (((double)delay) / 1000.0d));
					}catch (Exception e){}
				}
				ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(activity,
						android.R.layout.simple_spinner_item, f);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				bufferingSpinner.setAdapter(adapter);
				bufferingSpinner.setSelection(selectedIdx);
				bufferingSpinner.setEnabled(true);
			}
		}
		if(settingsSource != null){
			VodResponse vod = settingsSource.getVod();
			if(vod.getInfo().getTags().length > 0){
				// The labels are rewritten on a copy; the selection handler reads getTags() again
				// and compares the raw values with the title.
				String [] f = vod.getInfo().getTags().clone();
				int selectedIdx = 0;
				VodInfo.Attribute[] attributes = vod.getInfo().getAttributes();
				for(int i = 0; i < f.length; i++){
					if(f[i].equals(vod.getInfo().getTitle()))
						selectedIdx = i;
					try {
						// A tag is replaced by the key of the first attribute whose value equals
						// it; when that key is null, or no attribute matches, the tag text is
						// kept.
						for(int j = 0; j < attributes.length; j++){
							if(attributes[j].value != null && attributes[j].value.equals(f[i])){
								if(attributes[j].key != null)
									f[i] = attributes[j].key;
								break;
							}
						}
					}catch (Exception e){}
				}
				ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(activity,
						android.R.layout.simple_spinner_item, f);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				bitrateSpinner.setAdapter(adapter);
				bitrateSpinner.setSelection(selectedIdx);
				bitrateSpinner.setEnabled(true);
			}
		}
    }

	/**
	 * Result callback for SetNewPasswordTask. With an empty message the sender is read as a
	 * LabeledEntry: a status means an error message, no status means the parental code was
	 * changed, and a null sender means a malformed response.
	 */
	@Override
	public void log(Object sender, String message) {
		if(!message.isEmpty())
            activity.showToast(message, true);
		else{
			LabeledEntry st = (LabeledEntry)sender;
			if(st != null){
				if(st.getStatus() != null){
					activity.showToast(st.getStatus().getMessage(), true);
					return;
				}
                activity.showToast(activity.getString(R.string.strParentalCodeChanged), true);
			}else
                activity.showToast(activity.getString(R.string.server_response_corr), true);
		}

	}

	@Override
	public void logWithValue(Object sender, String message, Object value) {
		Logs.log(this, sender, message, value);

	}

    /**
     * Downloads the APK from the URL in params[0] into the app's files directory, then starts
     * installation. Any failure is stored in error and shown as a toast in onPostExecute.
     */
    public class UpdateTask extends AsyncTask<String, Void, Void>{

        /**
         * The file name is used both to build the File handed to the installer and for
         * openFileOutput, so the two refer to the same file in getFilesDir().
         */
        private String apkFileName = ServerConfig.updateApkName;
		private Context context;
		private String error;
		
		@Override
        protected Void doInBackground(String... params) {
			HttpURLConnection con = null;
			try {
	            String url = params[0];
	            URL updateUrl = new URL(url);
	
	            con = (HttpURLConnection) updateUrl.openConnection();
	            con.setRequestMethod("GET");

	            // Connecting may take up to 5 seconds and each read up to 10 seconds before an
	            // exception ends the update.
	            con.setConnectTimeout(5000);
	            con.setReadTimeout(10000);
	            con.setDoInput(true);
	            con.connect();
	            // Any status other than 200 skips the download and install and leaves error null,
	            // so no toast appears.
	            if (con.getResponseCode() == HttpURLConnection.HTTP_OK){
		            // The directory is made readable and executable for all users so that an
		            // installer outside the app can reach the file through the file Uri used
		            // before Android N.
		            File targetDirectory = new File(context.getFilesDir().getAbsolutePath());
		            targetDirectory.mkdirs();
		            targetDirectory.setReadable(true, false);
		            targetDirectory.setExecutable(true, false);
		            File toInstall = new File(targetDirectory, apkFileName);
					// Any earlier download is deleted first so the new copy starts from an empty
					// file.
					if(toInstall.exists())
						toInstall.delete();
		            // The file is opened world-readable only below Android N, where an installer
		            // outside the app opens it by path; from N on it stays private and is streamed
		            // into a PackageInstaller session.
		            int readMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Context
							.MODE_PRIVATE : Context.MODE_WORLD_READABLE; 
					try (FileOutputStream output = context.openFileOutput(apkFileName, readMode);
		                 InputStream input = new BufferedInputStream(con.getInputStream())) {
		            	byte[] buffer = new byte[4096];
		            	int read;
		            	// Copies in 4 KB chunks until read returns -1; both streams are closed by
		            	// the try-with-resources block.
		            	while ((read = input.read(buffer)) > 0) {
		            		output.write(buffer, 0, read);
		            	}
		            }
					// Before Android N the system installer is opened on the file Uri; from N on
					// the bytes are written into a full-install session instead.
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
			            Intent intent = new Intent(Intent.ACTION_VIEW);
			            intent.setDataAndType(Uri.fromFile(toInstall), "application/vnd.android.package-archive");
			            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE,true);
			            context.startActivity(intent);
					}
		            else{
			            PackageInstaller.Session session = null;
			            try {
			                PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
			                // The session is created, filled and committed in order; commit hands
			                // the install result to an activity PendingIntent built from an Intent
			                // for updateActivity with a fixed action string.
			                int sessionId = packageInstaller.createSession(new PackageInstaller.SessionParams(
			                		PackageInstaller.SessionParams.MODE_FULL_INSTALL));
			                session = packageInstaller.openSession(sessionId);
			                copyToSession(toInstall, session);

			                Intent i = new Intent(context, updateActivity.class);
			                i.setAction("com.example.android.tv.content.SESSION_API_PACKAGE_INSTALLED");
							session.commit(PendingIntent.getActivity(context, 0, i, 0).getIntentSender());
							session.close();
			            } catch (IOException e) {
			                if (session != null) {
			                    session.abandon();
			                }
			                throw new RuntimeException("Couldn't install package", e);
			            } catch (RuntimeException e) {
			                if (session != null) {
			                    session.abandon();
			                }
			                throw e;
			            }            
		            }
	            }
			}catch (Exception e){
				Log.e("UpdateAPP", "Update error! " + e.getMessage());
				error = "Update error! " + e.getMessage();
			} finally {
				if (con != null)
					con.disconnect();
			}
            return null;
        }

		/**
		 * Streams the downloaded APK into the session under the entry name "package", at offset 0
		 * with length -1 for an unknown size. It reads 16 KB at a time until end of file and
		 * closes the file and the session stream in nested finally blocks, even when a write
		 * fails.
		 */
		private void copyToSession(File srcFile, PackageInstaller.Session session) throws IOException {
		    OutputStream out = null;
		    try { 
				out = session.openWrite("package", 0, -1);
		        InputStream in = null;
		        try { 
		            in = new FileInputStream(srcFile);
		            byte[] buffer = new byte[16384];
		            int bytes;
		            while ((bytes = in.read(buffer)) >= 0) {
		                out.write(buffer, 0, bytes);
		            } 
		        } finally {
		            if (in != null) in.close();
		        } 
		    } finally {
		        if (out != null) out.close();
		    } 

		}
		
		/**
		 * Runs on the UI thread after doInBackground; it enables the update button again and shows
		 * the stored error, if any.
		 */
		@Override
		protected void onPostExecute(Void param) {
			updateButton.setEnabled(true);
			if (error != null)
				activity.showToast(error, true);
		}
		
		public void setContext(Context cxt){
			context = cxt;
		}
    };
	/**
	 * Inflates the fragment and all six pages, finds each control, and attaches listeners that
	 * write to settings or settingsSource. It then builds the tab models and links the tab bar to
	 * the pager at page 0. The widgets are filled with values only later, in populateSettings.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		settingsChanged = false;

		View v = inflater.inflate(R.layout.iptv_stb_settings_fragment, container, false);

        navigationTabBar = v.findViewById(R.id.settingsNavigation);
		settingsPager = v.findViewById(R.id.settingsPager);
		// Pages are inflated against the pager for layout params but not attached, because the
		// pager adapter attaches them itself.
		accountView = inflater.inflate(R.layout.iptv_stb_s_account, settingsPager, false);
		playerView = inflater.inflate(R.layout.iptv_stb_s_player, settingsPager, false);
        uiView = inflater.inflate(R.layout.iptv_stb_s_ui, settingsPager, false);
        rcView = inflater.inflate(R.layout.iptv_stb_s_rc, settingsPager, false);
        otherView = inflater.inflate(R.layout.iptv_stb_s_other, settingsPager, false);
        updateView = inflater.inflate(R.layout.iptv_stb_s_update, settingsPager, false);
        surfaceLayout = playerView.findViewById(R.id.laPlayerZoom);
        proxyLayout = (RelativeLayout)playerView.findViewById(R.id.laPlayerAnamorphic);
        downmixLayout = (RelativeLayout)playerView.findViewById(R.id.laPlayerDownmix);
        agcLayout = playerView.findViewById(R.id.laPlayerAGC);
        ac3Layout = (RelativeLayout)playerView.findViewById(R.id.laPlayerAC3);

		serverSpinner = (Spinner)accountView.findViewById(R.id.stAServer);
		serverSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The selected item's value becomes the EPG list name. A save is sent only when it
				// differs from the stored name, so re-selecting the current server sends nothing.
				if(settingsSource != null){
					EpgResponse epg = settingsSource.getEpg();
					IpDescription[] items = epg.getList().getPrograms();
					if(items.length > position 
							&& !settingsSource.getEpg().getList().getName().equals(items[position].getValue())){
						settingsSource.getEpg().getList().setName(items[position].getValue());
						saveSettings();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		bufferingSpinner = (Spinner)accountView.findViewById(R.id.stBufferingTime);
		bufferingSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(settingsSource != null){
					ArchiveResponse archive = settingsSource.getArchive();
					String [] items = archive.getInfo().getTags();
					// Compares against the raw tag, not the seconds label shown in the spinner, so
					// the stored title keeps the server's value.
					if(items.length > position
							&& !archive.getInfo().getTitle().equals(items[position])){
						settingsSource.getArchive().getInfo().setTitle(items[position]);
						int delay;
						// The tag is parsed as milliseconds for local buffering; a tag that is not
						// a number leaves minBufferMs as it was.
						try {
							delay = Integer.parseInt(items[position]);
						} catch (Exception e) {
							delay = settings.minBufferMs;
						}
						settings.setBuffering(delay);
						saveSettings();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {	}
		});
		bitrateSpinner = (Spinner)accountView.findViewById(R.id.stBitrate);
		bitrateSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(settingsSource != null){
					VodResponse vod = settingsSource.getVod();
					String [] items = vod.getInfo().getTags();
					if(items.length > position
							&& !vod.getInfo().getTitle().equals(items[position])){
						settingsSource.getVod().getInfo().setTitle(items[position]);
						saveSettings();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
			
		});
		timeshiftSpinner = (Spinner)accountView.findViewById(R.id.stATimeshift);
		timeshiftSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(settingsSource != null){
					String [] items = settingsSource.getSeries().getInfo().getTags();
					if(items.length > position
							&& !items[position].equals(settingsSource.getSeries().getInfo().getTitle())){
						settingsSource.getSeries().getInfo().setTitle(items[position]);
						saveSettings();
                        // Only the timeshift change, among the server-backed spinners, marks
                        // settingsChanged.
                        settingsChanged = true;
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
			
		});
		languageSpinner = uiView.findViewById(R.id.stLang);
		languageSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new language index is stored and the locale is applied at once to the
                // activity's base context.
                if(position != settings.language){
                    settings.language = position;
                    AppConfig.getInstance().applyLocale(activity.getBaseContext());
                    settingsChanged = true;
                }
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) { }
		});
        densitySpinner = (Spinner) uiView.findViewById(R.id.stDensity);
		densitySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Positions map to scale factors 0.7 to 1.3 in steps of 0.1; position 3, and any
				// unlisted position, keeps the default 1.0.
				float density = 1.0f;
				switch (position)
				{
					case 0:
						density = 0.7f;
						break;
                    case 1:
                        density = 0.8f;
                        break;
                    case 2:
                        density = 0.9f;
                        break;
                    case 4:
						density = 1.1f;
						break;
					case 5:
						density = 1.2f;
						break;
					case 6:
						density = 1.3f;
						break;
				}
				// An unchanged density does not mark settingsChanged.
				if(density != settings.density) {
					settings.density = density;
					settingsChanged = true;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
       	remoteSpinner = (Spinner)rcView.findViewById(R.id.stRC);
        remoteSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if(rcKeyMap != null){
                    // The position is turned into a channel-group id through rcKeyMap, which
                    // populateSettings builds in the same order as the adapter.
                    int idx = rcKeyMap.get(position);
                    if (settings.rcType != idx) {
                        settings.rcType = idx;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });

		rcNumToggle = (ToggleButton) rcView.findViewById(R.id.tgRCNum);
		rcNumToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Each toggle sets or clears its own bit and leaves the others alone; for example
                // with rcOptions = 6, switching this on gives 6 | 1 = 7, and off again gives 7 &
                // ~1 = 6.
                settings.rcOptions = b ?  settings.rcOptions | 1 : settings.rcOptions & ~1;
			}
		});
		rcLongOkOscToggle = (ToggleButton) rcView.findViewById(R.id.tgRCLongOkOSC);
		rcLongOkOscToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				settings.rcOptions = b ?  settings.rcOptions | 4 : settings.rcOptions & ~4;
			}
		});
		rcOkInfoToggle = (ToggleButton) rcView.findViewById(R.id.tgRCOkInfo);
		rcOkInfoToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				settings.rcOptions = b ?  settings.rcOptions | 2 : settings.rcOptions & ~2;
			}
		});
        rcLongBackDelToggle = (ToggleButton) rcView.findViewById(R.id.tgRCLongBackDel);
        rcLongBackDelToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                settings.rcOptions = b ?  settings.rcOptions | 8 : settings.rcOptions & ~8;
            }
        });

		urlSpinner = (Spinner)accountView.findViewById(R.id.stURL);
		urlSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				if (position != settings.urlType) {
                    settings.urlType = position;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) { }
		});
		playerSpinner = (Spinner)playerView.findViewById(R.id.stPlayer);
		playerSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Positions 1 and 2 become player types 1 and 2; any other position becomes type
                // 0.
                int type = 0;
				switch (position){
                    case 1:
                        type = 1;
                        break;
                    case 2:
                        type = 2;
                        break;
				}

				if (type != settings.playerType) {
                    settings.playerType = type;
                    // A real type change also sets legacyMode, as the surface and proxy toggles
                    // do.
                    settings.legacyMode = true;

                }

                // Runs on every selection, changed or not, so the visible rows always match the
                // current player type.
                updatePlayerLayout();
			}

            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        downmixToggle = (ToggleButton)playerView.findViewById(R.id.tgPlayerDownmix);
        downmixToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				int newAudioMode = b ? 1 : 0;
				if ( newAudioMode != settings.audioMode) {
                    settings.audioMode = newAudioMode;
				}
			}
		});
        agcToggle = (ToggleButton)playerView.findViewById(R.id.tgPlayerAGC);
        agcToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b !=settings.audioAgc) {
                    settings.audioAgc = b;
                }
            }
        });
        ac3Toggle = (ToggleButton)playerView.findViewById(R.id.tgPlayerAC3);
        ac3Toggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b != settings.audioAc3) {
                    settings.audioAc3 = b;
                }
            }
        });

		surfaceToggle = (ToggleButton)playerView.findViewById(R.id.tgPlayerZoom);
		surfaceToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                int newValue = b ? 1 : 0;
				// The toggle is stored as a surface type of 1 or 0; a change sets legacyMode.
				if ( newValue != settings.videoSurfaceType) {
                    settings.videoSurfaceType = newValue;
                    settings.legacyMode = true;
                }
            }
        });

        proxyToggle = (ToggleButton) playerView.findViewById(R.id.tgPlayerA);
        proxyToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (settings.useProxy != b) {
                    settings.useProxy = b;
					settings.legacyMode = true;
                }
            }
        });

        accountLabel = (TextView) accountView.findViewById(R.id.lbAccountChange);
		accountChangeButton = (Button)accountView.findViewById(R.id.btAccountChange);
		accountChangeButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Clears any reported error before the login page is shown.
				activity.reportError("");
				activity.showPage(iptvTVSTB.Screen.SP_LOGIN);
			}});
		parentalCodeButton = (Button)accountView.findViewById(R.id.btParentalCodeChange);
		parentalCodeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View source) {
				// Builds a dialog with three code fields; OK checks them in order and moves focus
				// to the first one that fails.
				LayoutInflater layoutInflater = LayoutInflater.from(activity);
                View mView = layoutInflater.inflate(R.layout.iptv_stb_parental_code, null);
                final Dialog dlg = new Dialog(activity, R.style.iptvThemeDialog);
				final EditText oldCode = (EditText) mView.findViewById(R.id.edOldCode);
				final EditText newCode = (EditText) mView.findViewById(R.id.edNewCode);
				final EditText confCode = (EditText) mView.findViewById(R.id.edCNewCode);
				dlg.setContentView(mView);
				mView.findViewById(R.id.btnOKButton).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						String oldCodeS = oldCode.getText().toString();
						String newCodeS = newCode.getText().toString();
						String confCodeS = confCode.getText().toString();
						EditText focusedEdit = null;
						if(oldCodeS.isEmpty())
							focusedEdit = oldCode;
						else{
							if(newCodeS.isEmpty())
								focusedEdit = newCode;
							else{
								// The confirmation field is flagged when it is empty or differs
								// from the new code by exact string comparison.
								if(confCodeS.isEmpty() || newCodeS.compareTo(confCodeS) != 0)
									focusedEdit = confCode;
								else{
									// The task reports back through this fragment's log method,
									// which shows the success or error toast.
									new SetNewPasswordTask(SettingsFragment.this, activity, oldCodeS, newCodeS).start();
									dlg.dismiss();
									return;
								}
							}
						}
						focusedEdit.requestFocus();
					}
				});				
				mView.findViewById(R.id.btnCancelButton).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						dlg.dismiss();
					}
				});		
				// The soft keyboard stays hidden when the dialog opens.
				dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				dlg.show();
			}
		});
        // Appends the installed versionName in parentheses to the update label; if the package
        // lookup fails, the label keeps its layout text.
        TextView lbUpdate = updateView.findViewById(R.id.lbUpdate);
        try {
            lbUpdate.setText(getString(R.string.strUpdate) + " (v" +
                    activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
		// The manual update row and the auto-update row are both forced visible.
		RelativeLayout layout = updateView.findViewById(R.id.ltUpdate);
        layout.setVisibility(View.VISIBLE);
		updateButton = updateView.findViewById(R.id.btUpdate);
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startUpdate();
			}
		});

        layout = updateView.findViewById(R.id.laAutoUpdate);
        layout.setVisibility(View.VISIBLE);

        autoUpdateToggle = updateView.findViewById(R.id.tgAutoUpdate);
        if (autoUpdateToggle != null) {
            autoUpdateToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    settings.autoUpdate = b;
                }
            });
        }

		speedTestButton = (Button)otherView.findViewById(R.id.btSpeedtest);
		speedTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click while a test is running is ignored because speedTestTask is still set.
				if(speedTestTask == null){
					speedTestTask = new SpeedTestTask();
					speedTestTask.execute(new String[]{"/speedtest/100MB.bin"});
				}
			}
		});
        sleepTimeoutSpinner = (Spinner) uiView.findViewById(R.id.stSleepTimeout);
        sleepTimeoutSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each position is one hour in seconds, for example position 3 becomes 3 × 3600 =
                // 10800; position 0 gives 0.
                int sleepTime = position * 60 * 60;
                if (sleepTime != settings.sleepDelay) {
                    settings.sleepDelay = sleepTime;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}

        });

        weatherUnitsSpinner = (Spinner) uiView.findViewById(R.id.stWeatherUnits);
        weatherUnitsSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new unit choice also asks the activity to fetch the weather again.
                if (position != settings.weatherUnits) {
                    settings.weatherUnits = position;
					activity.requestWeather();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Population
        accountView.findViewById(R.id.ltBitrate).setVisibility(View.GONE);
        Resources res = getResources();
        // One tab model per page, in the same order as the pager positions 0 to 5, all sharing one
        // selected-background color.
        ArrayList<NavigationTabBar.Model> models = new ArrayList<>();
        Drawable icon = getResources().getDrawable(R.drawable.saccount);
        NavigationTabBar.Model.Builder b = new NavigationTabBar.Model.Builder(icon, getResources().getColor(R.color.iptv_color_ntb_selected_background));
        b.title(res.getString(R.string.strSNAccount));
        models.add(b.build());
        b =  new NavigationTabBar.Model.Builder(getResources().getDrawable(R.drawable.splayer), getResources().getColor(R.color.iptv_color_ntb_selected_background));
        b.title(res.getString(R.string.strSNPlayer));
        models.add(b.build());
        b =  new NavigationTabBar.Model.Builder(getResources().getDrawable(R.drawable.sui), getResources().getColor(R.color.iptv_color_ntb_selected_background));
        b.title(res.getString(R.string.strSNUI));
        models.add(b.build());
        b =  new NavigationTabBar.Model.Builder(getResources().getDrawable(R.drawable.sremote), getResources().getColor(R.color.iptv_color_ntb_selected_background));
        b.title(res.getString(R.string.strSNRC));
        models.add(b.build());
        b =  new NavigationTabBar.Model.Builder(getResources().getDrawable(R.drawable.sother), getResources().getColor(R.color.iptv_color_ntb_selected_background));
        b.title(res.getString(R.string.strSNOther));
        models.add(b.build());
        b =  new NavigationTabBar.Model.Builder(getResources().getDrawable(R.drawable.supdate), getResources().getColor(R.color.iptv_color_ntb_selected_background));
        b.title(res.getString(R.string.strSNUpdate));
        models.add(b.build());
        // The adapter must be set before setViewPager, which links the tab bar to the pager and
        // starts on page 0.
        settingsPager.setAdapter(new SettingsPagerAdapter(this));
        navigationTabBar.setModels(models);
        navigationTabBar.setViewPager(settingsPager, 0);

        return v;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// On show, the account button takes focus and all widgets are filled again from the
		// current settings and session, and the next hide is marked to save.
		if(!hidden){
			accountChangeButton.requestFocus();
			populateSettings();
            needsSave = true;
		} else
		{	
			// A running speed test is cancelled when the screen is hidden, so its onCancelled
			// resets the button.
			if(speedTestTask != null)
			{
				speedTestTask.cancel(true);
				speedTestTask = null;
			}
			
			// Local settings are stored once per show and hide cycle; changes to server-backed
			// data were already sent by saveSettings.
			if(needsSave)
				settings.save();
			needsSave = false;
		}
	}
}
