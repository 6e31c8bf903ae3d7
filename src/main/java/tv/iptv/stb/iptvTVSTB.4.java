package tv.iptv.stb;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import app.iptv.config.AppConfig;
import app.iptv.log.Logger;
import app.iptv.log.Logs;
import app.iptv.model.MediaCollection;
import app.iptv.model.SectionList;
import app.iptv.model2.Session;
import app.task.ChannelOrVodTask;
import app.proxy.AppUtils;
import app.proxy.Log2;
import com.survivingwithandroid.weather.lib.WeatherClient;
import com.survivingwithandroid.weather.lib.WeatherConfig;
import com.survivingwithandroid.weather.lib.client.okhttp.WeatherDefaultClient;
import com.survivingwithandroid.weather.lib.exception.WeatherProviderInstantiationException;
import com.survivingwithandroid.weather.lib.provider.openweathermap.OpenweathermapSafeProviderType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import ott.iptv_gen2.stb.R;

public class iptvTVSTB extends FragmentActivity {
	private String logTag = "iptvSTB";
	// pages
	protected Screen currentPage;
	protected Screen previousPage;
	// views
	protected HashMap<Screen, Fragment> fragments;
	public final Handler handler;
	protected FrameLayout dimOverlay;
	private TextView timeView;
	protected TextView messageView;
	protected MainMenuFragment currentItem;
	protected TvFragment tvScreen;
	protected VodFragment channelAdapter2;
	protected LoginFragment categoryAdapter2;
	protected SettingsFragment appState;
	// state
	private Session session;
	private Logger apiClient;
	private BasePlayerView player;
	private SectionList channelGroups;
	private ArrayList<MediaCollection> channelList;
	private ChannelListAdapter channelAdapter;
	private EpgAdapter favorites;
	private ChannelCategoryAdapter categoryAdapter;
	private boolean active;
	private EpgCache epgLoader;
	private long lastPlayTime2;
	private Runnable refreshTask;
	private Boolean mutedFlag;
	private Boolean isMuted;
	private int pendingChannelId;
	private int retryCount2;
	private AppConfig.Settings playState;
	AutoUpdater backgroundHelper;
	private boolean connectPending;
	// weather
	private WeatherClient weatherClient;
	private WeatherConfig weatherConfig;
	public enum Screen {
		SP_LOGIN, SP_MAIN, SP_TV, SP_VOD, SP_SETTINGS
	}
	private int activeIndex;
	private long lastKeyDownTime;
	private long idleStart;
	private Runnable keyDispatchTask;

	public iptvTVSTB() {
		this.pendingChannelId = 0;
		this.lastPlayTime2 = 0L;
		this.currentPage = Screen.SP_MAIN;
		this.previousPage = Screen.SP_MAIN;
		this.retryCount2 = 0;
		this.fragments = new HashMap<Screen, Fragment>();
		this.channelGroups = null;
		this.channelList = new ArrayList<MediaCollection>();
		this.active = false;
		this.handler = new Handler();
		this.epgLoader = new EpgCache(this);
		this.refreshTask = new Runnable() {
			@Override
			public void run() {
				iptvTVSTB.this.epgLoader.pruneCache();
				// The task reschedules itself every 60 s. The first run is 10 s after onStart, and
				// onStop removes it.
				iptvTVSTB.this.handler.postDelayed(this, 60000L);
			}
		};
		this.isMuted = this.mutedFlag = false;
		this.playState = AppConfig.getInstance().getSettings();
		this.backgroundHelper = null;
		this.connectPending = false;
		this.activeIndex = 0;
		this.lastKeyDownTime = 0L;
		this.idleStart = 0L;
		// replays a key press that was throttled in dispatchKeyEvent
		this.keyDispatchTask = new Runnable() {
			@Override
			public void run() {
				// The replayed event is a bare down event with the remembered key code. It passes
				// through dispatchKeyEvent again and is accepted because the window has closed by
				// then.
				if (iptvTVSTB.this.activeIndex > 0) {
					KeyEvent event = new KeyEvent(0, iptvTVSTB.this.activeIndex);
					iptvTVSTB.this.dispatchKeyEvent(event);
				}
			}
		};
		this.errorCount = 0;
		this.lastKeyCode = 0;
		this.activeRequest2 = null;
		this.playbackSpeed = 1.0f;
	}

	public void restorePlayback() {
		iptvTVSTB.this.markIdleStart();
		if (iptvTVSTB.this.currentPage == Screen.SP_TV) {
			if (iptvTVSTB.this.playState.playingChannel > 0) {
				iptvTVSTB.this.scheduleRetry();
			}
		} else if (iptvTVSTB.this.currentPage == Screen.SP_VOD) {
			iptvTVSTB.this.channelAdapter2.playNextEpisode();
		}

	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// The configured context wrapper is applied only on API 24 and above.
		super.attachBaseContext(Build.VERSION.SDK_INT >= 24 ? AppConfig.getInstance().wrapContext(newBase) : newBase);
	}

	public void scheduleRetry() {
		this.markIdleStart();
		// forceRefresh marks a deliberate pause, so no retry is scheduled while it is set.
		if (this.playState.forceRefresh) return;
		++this.retryCount2;
		if (this.retryCount2 >= 20) {
			return;
		}
		// back off the retry delay as failures accumulate
		long n = 500L;
		if (this.retryCount2 > 10) {
			n = 10000L;
		} else if (this.retryCount2 > 5) {
			n = 5000L;
		} else if (this.retryCount2 > 3) {
			n = 2500L;
		}
		AppUtils.prepareRetry();
		this.handler.postDelayed(this.epgRefreshTask, n);
	}

	public void refreshVodState() {
		if (this.currentPage == Screen.SP_VOD) {
			this.channelAdapter2.hideLoading();
		}

	}

	public void stopAndSavePosition() {
		if (this.isPlayable() && this.player != null && (this.playState.playingChannel > 0 || this.playState.playingVod > 0) && !this.playState.forceRefresh) {
			// VOD is not paused while its duration is still unknown (zero or less), so no position
			// is saved for it.
			if (this.currentPage == Screen.SP_VOD && this.player.getDuration() <= 0L) {
				return;
			}
			this.setControlsVisible(false);
			// forceRefresh is set before the refresh callback is removed. This blocks
			// scheduleRetry from requeueing it.
			this.playState.forceRefresh = true;
			this.playState.lastUpdateTime = AppUtils.currentTimeMillis();
			this.savePlaybackState();
			this.handler.removeCallbacks(this.epgRefreshTask);
			this.player.pausePlayback();
		}

	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		Log2.log(this.logTag, "dispatchKeyEvent " + Integer.toString(event.getKeyCode()) + " " + this.currentPage.name());
		this.hideOverlays();
		// While isMuted is set, every key is consumed. It only refreshes the idle timestamps and
		// wakes the screen.
		if (this.isMuted) {
			this.idleStart = this.lastKeyDownTime = AppUtils.currentTimeMillis();
			this.wakeUpIfSleeping();
			return true;
		}

		if (event.getAction() == 0) {
			long t = AppUtils.currentTimeMillis();
			// throttle repeated presses of the same key
			if (this.activeIndex == event.getKeyCode() && this.lastKeyDownTime > 0L) {
				// A first press (repeat count 0) that follows the previous one within maxBufferMs
				// is rewritten with repeat count 1. Handlers then treat quick re-presses like
				// auto-repeat.
				if (event.getRepeatCount() == 0 && t - this.lastKeyDownTime < (long)this.playState.maxBufferMs) {
					event = new KeyEvent(event, event.getEventTime(), 1);
				}
				if (t - this.lastKeyDownTime < (long)this.playState.bufferStepMs) {
					Log2.log(this.logTag, "skip key " + Integer.toString(event.getKeyCode()));
					// This is the time left until the bufferStepMs window closes, plus 2 ms. With
					// a bufferStepMs of 300 and 200 ms elapsed, n = 300 - 200 + 2 = 102.
					long n = (long)this.playState.bufferStepMs - (t - this.lastKeyDownTime) + 2;
					// A replay is queued only when the wait is under half of bufferStepMs. With
					// 300 and 100 ms elapsed, n is 202, which is not under 150, so the press is
					// dropped with no replay.
					if (n > 0L && n < this.playState.bufferStepMs / 2) {
						// Only one replay is ever pending. A newer skipped press replaces the
						// older one.
						this.handler.removeCallbacks(this.keyDispatchTask);
						this.handler.postDelayed(this.keyDispatchTask, n);
					}
					return true;
				}
			}
			this.activeIndex = event.getKeyCode();
			this.lastKeyDownTime = t;
			this.idleStart = t;
		}


		// Any event that gets past the throttle cancels a queued replay, so a stale key is not
		// injected after a real one.
		this.handler.removeCallbacks(this.keyDispatchTask);
		switch (event.getKeyCode()) {
			// On the TV page, the D-pad keys go straight to onKeyDown/onKeyUp only when no list is
			// shown and fullscreen is normal, in on-screen controls or in seek. In all other cases
			// they fall through to normal focus navigation.
			case 19: case 20: case 21: case 22: case 23: 
			if (this.currentPage != Screen.SP_TV || this.tvScreen.isListsVisible() || 
				!this.tvScreen.isFullscreenNormal() && this.tvScreen.getFullscreenState() != TvFragment.FullscreenState.TVFS_ONSCREEN_CONTROLS && 
				this.tvScreen.getFullscreenState() != TvFragment.FullscreenState.TVFS_SEEK) break;
			if (event.getAction() == 0) {
				this.onKeyDown(event.getKeyCode(), event);
			} else if (event.getAction() == 1) {
				this.onKeyUp(event.getKeyCode(), event);
			}
			return true;
			// Page up and page down are always taken over on the TV page.
			case 92: case 93: 
			if (this.currentPage != Screen.SP_TV) break;
			if (event.getAction() == 0) {
				this.onKeyDown(event.getKeyCode(), event);
			} else if (event.getAction() == 1) {
				this.onKeyUp(event.getKeyCode(), event);
			}
			return true;
		}


		return super.dispatchKeyEvent(event);
	}

	public void resumePlayback() {
		if (this.hasSavedPosition() && this.currentPage == Screen.SP_TV) {
			if (this.tvScreen.getCurrentChannelId() <= 0) {
				this.tvScreen.selectChannel(this.playState.playingChannelId);
			}
			this.iptvTVSTB_playChannel(this.playState.playingChannelId, this.playState.lastGmt);
			// The saved channel and time are cleared after use, so the resume happens only once.
			this.playState.playingChannelId = 0;
			this.playState.lastGmt = 0L;
			if (!this.tvScreen.isListsVisible()) {
				this.showInfoBanner();
			}
		} else if (this.hasBookmark() && this.currentPage == Screen.SP_VOD) {
			this.loadVod(this.playState.lastVodId);
		}

	}

	public void nextChannel() {
		if (this.playState.playingChannel > 0) {
			int n = this.channelAdapter.getChannelPosition(this.playState.playingChannel);
			if (n >= 0 && n < this.channelAdapter.getCount()) {
				boolean canWrap = true;
				// The scan wraps past the end at most once and skips rows whose view type is not
				// 1.
				while (true) {
					if (++n >= this.channelAdapter.getCount()) {
						if (canWrap) {
							canWrap = false;
							n = 0;
						} else break;
					}
					if (this.channelAdapter.getItemViewType(n) != 1) continue;
					break;
				}
				this.iptvTVSTB_playChannel((int)this.channelAdapter.getItemId(n), 0L);
				this.tuneChannel((int)this.channelAdapter.getItemId(n));
			}
		}

	}

	public void previousChannel() {
		if (this.playState.playingChannel > 0) {
			int n = this.channelAdapter.getChannelPosition(this.playState.playingChannel);
			if (n >= 0 && n < this.channelAdapter.getCount()) {
				boolean canWrap = true;
				while (true) {
					// The same scan runs backwards, wrapping once from the first row to the last.
					if (--n < 0) {
						if (canWrap) {
							canWrap = false;
							n = this.channelAdapter.getCount() - 1;
						} else break;
					}
					if (this.channelAdapter.getItemViewType(n) != 1) continue;
					break;
				}
				this.iptvTVSTB_playChannel((int)this.channelAdapter.getItemId(n), 0L);
				this.tuneChannel((int)this.channelAdapter.getItemId(n));
			}
		}

	}

	public void loadVod(int vodId) {
		if (this.player != null) {
			this.player.selectTrack(-1);
		}
		this.markIdleStart();
		this.playState.lastVodId = 0;
		this.playState.playingVod = vodId;
		this.playState.playingVodTime = 0L;
		this.playState.forceRefresh = false;
		this.playState.lastUpdateTime = 0L;
		this.playState.serverTimeOffset = 0L;
		Map<String, String> params = new HashMap<String, String>();
		params.put("fileid", Integer.toString(vodId));
		// Only one VOD request is kept. Starting a new one cancels the previous one so its
		// response cannot take over.
		if (this.activeRequest2 != null) {
			this.activeRequest2.cancel();
		}
		this.activeRequest2 = new ChannelOrVodTask(this, this.vodResponseHandler, params, "vod", false);
		this.activeRequest2.start();
	}

	public long getPlaybackPosition() {
		if (this.player != null) {
			return this.player.getPosition();
		}
		return 0L;
	}

	public long getPlaybackDuration() {
		if (this.player != null) {
			return this.player.getDuration();
		}
		return 0L;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log2.log(this.logTag, "onConfigurationChanged");
		this.applyDensity();
	}

	protected void onCreate(Bundle savedInstanceState) {
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				Log2.log(iptvTVSTB.this.logTag, "Application exception " + e.getMessage());
				// The playing channel is cleared and saved before the process dies, so the stored
				// state names no channel to play.
				iptvTVSTB.this.playState.playingChannel = 0;
				iptvTVSTB.this.playState.save();
			}
		});
		this.weatherConfig = new WeatherConfig();
		try {
			this.weatherConfig.ApiKey = AppConfig.secretKey;
			this.weatherClient = new WeatherClient.ClientBuilder().attach(this).config(this.weatherConfig).provider(new OpenweathermapSafeProviderType()).httpClient(WeatherDefaultClient.class).build();
		}
		catch (WeatherProviderInstantiationException e) {
			e.printStackTrace();
		}
		this.apiClient = new Logger() {
			public void logWithValue(Object value, String msg, Object context) {
				Logs.log(this, value, msg, context);
			}

			public void log(Object value, String msg) {
				iptvTVSTB.this.active = false;
				// When handleServerError takes the response, control goes straight to the login
				// page.
				if (!iptvTVSTB.this.handleServerError(value)) {
					iptvTVSTB.this.channelGroups = (SectionList)value;
					if (iptvTVSTB.this.channelGroups != null) {
						if (iptvTVSTB.this.channelGroups.getError() == null) {
							iptvTVSTB.this.playState.favorites = AppConfig.getInstance().getFavorites();
							iptvTVSTB.this.buildChannelGroups();
							if (iptvTVSTB.this.channelList.size() > 0) {
								iptvTVSTB.this.playState.allowRetry = true;
							}
							// A saved channel or VOD bookmark is replayed 100 ms after the lists
							// are built, instead of refreshing the channel list.
							if (iptvTVSTB.this.hasSavedPosition() || iptvTVSTB.this.hasBookmark()) {
								iptvTVSTB.this.handler.postDelayed(iptvTVSTB.this.playLastChannel, 100L);
								return;
							}
							if (iptvTVSTB.this.currentPage == Screen.SP_TV) {
								iptvTVSTB.this.refreshChannelList();
							}
							return;
						}
						iptvTVSTB.this.iptvTVSTB_showError(iptvTVSTB.this.channelGroups.getError());
					} else {
						// A response that is not a SectionList, or is null, counts as corrupt and
						// also ends on the login page.
						iptvTVSTB.this.iptvTVSTB_showToast(iptvTVSTB.this.getString(R.string.server_response_corr), false);
					}
				}
				iptvTVSTB.this.showPage(Screen.SP_LOGIN);
			}
		};
		this.getWindow().setFlags(16778241, 16778241);
		this.applyDensity();
		// Passing null discards saved state, so the fragment manager does not restore old
		// fragments. All pages are rebuilt below.
		super.onCreate(null);
		this.setContentView(R.layout.iptv_stb_activity);
		this.iptvTVSTB_hideSystemUi();
		this.channelAdapter = new ChannelListAdapter(this, this);
		this.favorites = new EpgAdapter(this);
		this.categoryAdapter = new ChannelCategoryAdapter(this, this.channelList);
		this.iptvTVSTB_recreatePlayer();
		this.getWindow().setSoftInputMode(3);
		this.session = Session.getInstance();
		FrameLayout frame = (FrameLayout)this.findViewById(R.id.mainFrame);
		this.dimOverlay = (FrameLayout)this.findViewById(R.id.dimLayout);
		this.messageView = (TextView)this.findViewById(R.id.tvSleep);
		this.messageView.setVisibility(4);
		FrameLayout f = (FrameLayout)this.findViewById(R.id.fragmentsLayout);
		// All pages are added and hidden in one transaction. showPage then decides which one is
		// visible.
		FragmentTransaction mg = this.getSupportFragmentManager().beginTransaction();
		this.currentItem = new MainMenuFragment(this);
		this.fragments.put(Screen.SP_MAIN, currentItem);
		mg.add(R.id.fragmentsLayout, this.currentItem, "MAIN");
		mg.hide(this.currentItem);
		this.tvScreen = new TvFragment(this, this.channelAdapter, this.favorites, this.categoryAdapter, this.epgLoader);
		this.fragments.put(Screen.SP_TV, this.tvScreen);
		mg.add(R.id.fragmentsLayout, this.tvScreen, "TV");
		mg.hide(this.tvScreen);
		this.channelAdapter2 = new VodFragment(this);
		this.fragments.put(Screen.SP_VOD, this.channelAdapter2);
		mg.add(R.id.fragmentsLayout, this.channelAdapter2, "VOD");
		mg.hide(this.channelAdapter2);
		this.categoryAdapter2 = new LoginFragment();
		this.fragments.put(Screen.SP_LOGIN, this.categoryAdapter2);
		mg.add(R.id.fragmentsLayout, this.categoryAdapter2, "LOGIN");
		mg.hide(this.categoryAdapter2);
		this.appState = new SettingsFragment(this);
		this.fragments.put(Screen.SP_SETTINGS, this.appState);
		mg.add(R.id.fragmentsLayout, this.appState, "SETTINGS");
		mg.hide(this.appState);
		mg.commit();
		this.updateWeather2();
		this.showPage(Screen.SP_MAIN);
		this.backgroundHelper = new AutoUpdater(this);
		Log2.log(this.logTag, "onCreate finished");
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.iptv_menu, menu);
		return true;
	}

	protected void onDestroy() {
		if (this.player != null) {
			this.player.releaseViews();
			// The player is nulled after release. The position and duration getters then return 0.
			this.player = null;
		}
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log2.log(this.logTag, "onKeyDown " + Integer.toString(keyCode) + " " + this.currentPage.name());
		if (this.currentPage == Screen.SP_TV || this.currentPage == Screen.SP_VOD) {
			ArrayList<AppConfig.ChannelGroup> cg = AppConfig.getInstance().findChannelGroup(this.playState.rcType);
			if (cg != null) {
				for (AppConfig.ChannelGroup g : cg) {
					if (g.channelId != keyCode) continue;
					boolean match = true;
					if (this.currentPage == Screen.SP_TV) {
						// Each endNumber bit pair constrains the match only when one of its bits
						// is set. Bits 16 and 32 mean info shown or hidden. Bits 1 and 2 mean
						// lists shown or hidden. Bits 4 and 8 mean normal fullscreen or on-screen
						// controls, and any other state never matches.
						if ((g.endNumber & 48) != 0) {
							match = this.tvScreen.isInfoVisible() ? (g.endNumber & 16) > 0 & match : (g.endNumber & 32) > 0 & match;
						}
						if ((g.endNumber & 3) != 0) {
							match = this.tvScreen.isListsVisible() ? (g.endNumber & 1) > 0 & match : (g.endNumber & 2) > 0 & match;
						}
						if (match && (g.endNumber & 12) != 0) {
							if (this.tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_NORMAL) {
								match = (g.endNumber & 4) > 0 & match;
							} else if (this.tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_ONSCREEN_CONTROLS) {
								match = (g.endNumber & 8) > 0 & match;
							} else {
								match = false;
							}
						}
					} else if (!this.channelAdapter2.isPlaying()) {
						match = false;
					} else {
						if ((g.endNumber & 48) != 0) {
							match = this.channelAdapter2.isInfoVisible() ? (g.endNumber & 16) > 0 & match : (g.endNumber & 32) > 0 & match;
						}
						if ((g.endNumber & 3) != 0) {
							match = (g.endNumber & 2) > 0 & match;
						}
						if (match && (g.endNumber & 12) != 0) {
							if (this.channelAdapter2.getSeekState() == VodFragment.SeekState.VFSS_NONE) {
								match = (g.endNumber & 4) > 0 & match;
							} else if (this.channelAdapter2.getSeekState() == VodFragment.SeekState.VFSS_ONSCREEN) {
								match = (g.endNumber & 8) > 0 & match;
							} else {
								match = false;
							}
						}
					}
					if (!match) continue;
					// When step is zero, the key is remapped at once to startNumber.
					if (g.step == 0) {
						Log2.log(this.logTag, "Redirect key " + Integer.toString(keyCode) + " to " + Integer.toString(g.startNumber));
						return this.handleKey(g.startNumber, event.getRepeatCount() > 0);
					}
					// Otherwise the key is a long-press mapping. Repeats are swallowed, and
					// longPressTask fires after minBufferMs with step held in lastKeyCode.
					// startNumber is kept in errorCount as the short-press code.
					if (event.getRepeatCount() > 0) return true;
					Log2.log(this.logTag, "Post long key " + Integer.toString(g.step));
					this.lastKeyCode = g.step;
					this.errorCount = g.startNumber;
					this.handler.postDelayed(this.longPressTask, (long)this.playState.minBufferMs);
					return true;
				}
			}
		}
		if (this.handleKey(keyCode, event.getRepeatCount() > 0)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log2.log(this.logTag, "onKeyUp " + Integer.toString(keyCode) + " " + this.currentPage.name());
		// While lastKeyCode is set, a release cancels the long-press task. It then handles the
		// stored short-press code, or the raw key when that code is zero.
		if (this.lastKeyCode > 0) {
			this.handler.removeCallbacks(this.longPressTask);
			this.lastKeyCode = 0;
			if (this.errorCount != 0) {
				int key = this.errorCount;
				this.errorCount = 0;
				return this.handleKey(key, false);
			}
			return this.handleKey(keyCode, false);
		}
		return super.onKeyUp(keyCode, event);
	}

	public void onLoginButton(View view) {
		Session.saveCredentials(this.categoryAdapter2.loginField.getText().toString(), this.categoryAdapter2.passwordField.getText().toString());
		this.login();
	}

	public void onLoginCancel(View view) {
		// The login page can be left only when the library is ready or the user came from
		// settings.
		if (this.iptvTVSTB_isLibraryReady() || this.previousPage == Screen.SP_SETTINGS) {
			this.showPage(this.previousPage);
		}
	}

	public void onMainButtonsClick(View view) {
		// Index 0 opens VOD, 1 opens TV and 2 opens settings. Any other index does nothing.
		switch (this.currentItem.getSelectedIndex()) {
			case 0: {
				this.showPage(Screen.SP_VOD);
				break;
			}
			case 1: {
				this.showPage(Screen.SP_TV);
				break;
			}
			case 2: {
				this.showPage(Screen.SP_SETTINGS);
				break;
			}
		}

	}

	public boolean onOptionsItemSelected(MenuItem item) {
		this.showPage(Screen.SP_SETTINGS);
		return true;
	}

	public void onPause() {
		Log2.log(this.logTag, "onPause");
		if (this.backgroundHelper != null) {
			this.backgroundHelper.stop();
		}
		this.iptvTVSTB_releaseResources();
		((AudioManager)this.getSystemService("audio")).abandonAudioFocus(this.audioFocusListener);
		super.onPause();
	}

	public void onPwdCancelButton(View view) {
		this.clearPasswordState();
		this.tvScreen.cancelPassword();
	}

	public void onPwdOKButton(View view) {
		if (this.tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_PASSWORD && this.tvScreen.submitPassword()) {
			this.clearPasswordState();
			this.iptvTVSTB_playChannel(this.pendingChannelId, this.lastPlayTime2);
		}
	}

	public void onResume() {
		Log2.log(this.logTag, "Resume");
		super.onResume();
		this.applyDensity();
		((AudioManager)this.getSystemService("audio")).requestAudioFocus(this.audioFocusListener, 3, 1);
		this.resumeFromSleep();
	}

	public void onSettingsButton(View view) {
		this.showPage(Screen.SP_SETTINGS);
	}

	public void onStart() {
		super.onStart();
		this.handler.postDelayed(this.refreshTask, 10000L);
		this.iptvTVSTB_hideSystemUi();
	}

	public void onStop() {
		Log2.log(this.logTag, "onStop");
		// Every posted runnable is removed here so none of them runs against a stopped activity.
		this.handler.removeCallbacks(this.playLastChannel);
		this.handler.removeCallbacks(this.resumeTask);
		this.handler.removeCallbacks(this.startupTask);
		this.handler.removeCallbacks(this.keyDispatchTask);
		this.handler.removeCallbacks(this.clockTask);
		this.handler.removeCallbacks(this.channelNumberDone);
		this.handler.removeCallbacks(this.resumeCheckTask);
		this.handler.removeCallbacks(this.refreshTask);
		this.handler.removeCallbacks(this.longPressTask);
		this.iptvTVSTB_stopPlayback();
		super.onStop();
	}

	public void onTVButton(View view) {
		this.showPage(Screen.SP_TV);
	}

	public void onVODButton(View view) {
		this.showPage(Screen.SP_VOD);
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		this.iptvTVSTB_hideSystemUi();
	}

	private int errorCount;

	private int lastKeyCode;

	private ChannelOrVodTask activeRequest2;

	private float playbackSpeed;

}
