package tv.iptv.stb;
import android.os.Handler;
import android.view.KeyEvent;
import androidx.fragment.app.FragmentActivity;
import app.iptv.config.AppConfig;
import app.iptv.model.Segment;
import app.proxy.AppUtils;
import app.proxy.Log2;
import java.util.List;

public class iptvTVSTB extends FragmentActivity {
	protected SettingsFragment appState;
	protected Screen currentPage;
	protected TvFragment tvScreen;
	protected VodFragment channelAdapter2;
	private String logTag = "iptvSTB";
	private EpgAdapter favorites;
	private int channelNumber = 0;
	public enum Screen {
		SP_LOGIN, SP_MAIN, SP_TV, SP_VOD, SP_SETTINGS
	}
	private long epgDelayStart = 0;
	private Runnable epgDelayRunnable = () -> {
		Log2.log(logTag, "epgDelay run");
		updateEpg();
	};
	private TextState epgMatcher = new TextState();

	private Runnable groupDelayTask = new Runnable() {
		@Override
		public void run() {
			Log2.log(logTag, "groupDelay run");
			tvScreen.applyGroup();
		}
	};

	public final Handler handler = new Handler();

	/**
	 * The state object is fetched once when the activity is built and shared by every handler
	 * below.
	 */
	private AppConfig.State playState = AppConfig.getInstance().getState();
	private int counter = 0;
	private long startTime = 0L;
	private long lastTime = 0L;

	// Re-posts itself every second for as long as seekOrResume() asks for it
	private Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			if (seekOrResume()) {
				handler.postDelayed(progressTicker, 1000L);
			}
		}
	};

	/**
	 * Only the TV, VOD and settings pages take keys here; the login and main pages always get
	 * false.
	 */
	public boolean handleKey(int keyCode, boolean isRepeat) {
		switch (currentPage) {
			case SP_TV:
				return onTvKey(keyCode, isRepeat);
			case SP_VOD:
				return onVodKey(keyCode, isRepeat);
			case SP_SETTINGS:
				return onSettingsKey(keyCode);
			default:
				return false;
		}
	}

	private boolean onTvKey(int keyCode, boolean isRepeat) {
		switch (keyCode) {
			case 40:
			case 67:
				if (isRepeat) return true;
				resumeLastChannel();
				return true;
			case 41:
			case 66:
			case 172:
			case 23:
				if (isRepeat) return true;
				if (tvScreen.isFullscreenNormal() && !tvScreen.isListVisible()) {
					tvScreen.showList();
					return true;
				}
				// In seek state the pending screen state task is replaced by an immediate run.
				if (tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_SEEK) {
					handler.removeCallbacks(screenStateTask);
					handler.post(screenStateTask);
					return true;
				}
				// In states other than normal and on-screen controls, the key is consumed and does
				// nothing.
				if (tvScreen.getFullscreenState() != TvFragment.FullscreenState.TVFS_ONSCREEN_CONTROLS) {
					return true;
				}
				tvScreen.selectControl(4);
				handleKey(85, isRepeat);
				tvScreen.updateControls();
				return false;
			case 43:
			case 82:
			case 176:
			case 84:
				if (isRepeat) return true;
				// Key 84 (KEYCODE_SEARCH) skips the controls toggle, so with the list hidden it
				// reaches the EPG filter branch in normal fullscreen.
				if (!tvScreen.isListVisible() && keyCode != KeyEvent.KEYCODE_SEARCH) {
					if (tvScreen.isFullscreenNormal()) {
						tvScreen.setFullscreenState(TvFragment.FullscreenState.TVFS_ONSCREEN_CONTROLS);
					} else if (tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_ONSCREEN_CONTROLS) {
						tvScreen.setFullscreenState(TvFragment.FullscreenState.TVFS_NORMAL);
					}
				} else if (tvScreen.isFullscreenNormal()) {
					// An empty filter is seeded from the selected program, but only in EPG list
					// mode with a named program; a non-empty filter is cleared.
					if (epgMatcher.isEmpty2()) {
						if (tvScreen.getListMode() == TvFragment.ListMode.TVL_EPG) {
							tvScreen.prepareEpgSearch();
							Segment curProgram = tvScreen.getSelectedProgram();
							if (curProgram != null && curProgram.getName() != null) {
								epgMatcher.label = firstLine(curProgram.getName());
								epgMatcher.text = normalizeTitle(curProgram.getName());
								tvScreen.showEpgFilter();
							}
						}
					} else {
						epgMatcher.reset();
						tvScreen.hideEpgFilter();
					}
					// A delayed EPG update is cancelled before the synchronous reload so it cannot
					// run again on the same list.
					handler.removeCallbacks(epgDelayRunnable);
					clearEpg();
					updateEpg();
				}
				return true;
			case 44:
			case 85:
			case 126:
				if (isRepeat) return true;
				// forceRefresh chooses checkPlaybackTimeout for play/pause; the pause-only key 127
				// does nothing while forceRefresh is set.
				if (this.playState.forceRefresh) {
					checkPlaybackTimeout();
				} else {
					stopAndSavePosition();
				}
				tvScreen.updateControls();
				return true;
			case 127:
				if (isRepeat) return true;
				if (!this.playState.forceRefresh) {
					stopAndSavePosition();
				}
				tvScreen.updateControls();
				return true;
			case 93:
			case 88:
			case 167:
				if (isRepeat) return true;
				if (!tvScreen.isListVisible() && (tvScreen.isFullscreenNormal() || tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_ONSCREEN_CONTROLS)) {
					Log2.log(logTag, "CDOWN");
					previousChannel();
				} else if (tvScreen.isFullscreenNormal() && tvScreen.isListVisible()) {
					if (tvScreen.getListMode() == TvFragment.ListMode.TVL_EPG) {
						tvScreen.onEpgPageDown();
						// A day change needs the last row visible and a selection past row 0;
						// otherwise the selection jumps to the last visible row, which acts as
						// page down.
						if (tvScreen.epgList.getSelectedItemPosition() > 0 && tvScreen.epgList.getLastVisiblePosition() >= this.favorites.getCount() - 1) {
							// EPG day changes are limited to one per second of elapsed realtime,
							// so a held key cannot skip many days.
							if (AppUtils.elapsedRealtimeSeconds() - epgDelayStart >= 1) {
								tvScreen.nextEpgDay();
								clearEpg();
								updateEpg();
								epgDelayStart = AppUtils.elapsedRealtimeSeconds();
							}
						} else if (this.favorites.getCount() > 0) {
							tvScreen.epgList.setSelection(tvScreen.epgList.getLastVisiblePosition());
						}
					} else {
						// Channel and category lists page through a synthetic PAGE_DOWN handed to
						// the list itself.
						KeyEvent nextKey = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN);
						if (tvScreen.getListMode() == TvFragment.ListMode.TVL_CHANNELS) {
							tvScreen.channelList.onKeyDown(nextKey.getKeyCode(), nextKey);
						} else if (tvScreen.getListMode() == TvFragment.ListMode.TVL_CATEGORIES) {
							tvScreen.categoryList.onKeyDown(nextKey.getKeyCode(), nextKey);
						}
					}
				}
				return true;
			case 92:
			case 87:
			case 166:
				if (isRepeat) return true;
				if (!tvScreen.isListVisible() && (tvScreen.isFullscreenNormal() || tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_ONSCREEN_CONTROLS)) {
					Log2.log(logTag, "CUP");
					nextChannel();
				} else if (tvScreen.isFullscreenNormal() && tvScreen.isListVisible()) {
					if (tvScreen.getListMode() == TvFragment.ListMode.TVL_EPG) {
						if (tvScreen.epgList.getFirstVisiblePosition() <= 0) {
							if (AppUtils.elapsedRealtimeSeconds() - epgDelayStart >= 1) {
								tvScreen.previousEpgDay();
								clearEpg();
								updateEpg();
								epgDelayStart = AppUtils.elapsedRealtimeSeconds();
							}
						} else if (this.favorites.getCount() > 0) {
							// Puts the first visible row near the bottom to page up. Example: list
							// height 600 and row height 50 give an offset of 600 - 130 = 470.
							tvScreen.epgList.setSelectionFromTop(tvScreen.epgList.getFirstVisiblePosition(), tvScreen.epgList.getHeight() - (int) (tvScreen.epgList.getSelectedView().getHeight() * 2.6f));
						}
					} else {
						KeyEvent prevKey = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_UP);
						if (tvScreen.getListMode() == TvFragment.ListMode.TVL_CHANNELS) {
							tvScreen.channelList.onKeyDown(prevKey.getKeyCode(), prevKey);
						} else if (tvScreen.getListMode() == TvFragment.ListMode.TVL_CATEGORIES) {
							tvScreen.categoryList.onKeyDown(prevKey.getKeyCode(), prevKey);
						}
					}
				}
				return true;
			case 4:
			case 47:
			case 86:
				if (isRepeat) return true;
				// Back unwinds one level per press: dates to EPG, then list, seek, password and
				// controls, and only then saves the position and leaves to the main page.
				if (tvScreen.isListVisible()) {
					if (tvScreen.getListMode() == TvFragment.ListMode.TVL_DATES) {
						tvScreen.setListMode(TvFragment.ListMode.TVL_EPG);
					} else {
						// Both periodic tasks stop before the list hides, so neither runs with the
						// list gone.
						handler.removeCallbacks(progressTicker);
						handler.removeCallbacks(resumeCheckTask);
						tvScreen.hideList();
					}
				} else if (tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_SEEK) {
					resetPlaybackState();
				} else if (tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_PASSWORD) {
					clearPasswordState();
				} else if (tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_ONSCREEN_CONTROLS) {
					tvScreen.setFullscreenState(TvFragment.FullscreenState.TVFS_NORMAL);
				} else {
					// The playing channel and time are copied into the last-watched fields before
					// saving, so the main page sees them.
					updatePlaybackPosition(true);
					playState.lastVodId = playState.playingChannel;
					playState.lastGmt = playState.playingGmt;
					playState.save();
					showPage(Screen.SP_MAIN);
				}
				return true;
			case 37:
			case 165:
				if (isRepeat) return true;
				if (!tvScreen.isListVisible() && (tvScreen.isFullscreenNormal() || tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_ONSCREEN_CONTROLS)) {
					if (!tvScreen.isInfoVisible()) {
						tvScreen.setInfoData(playState.playingChannel, playState.getCurrentPosition());
						tvScreen.loadInfo(playState.playingChannel);
						tvScreen.showInfo();
						// The resume check is cancelled before the progress ticker starts, so only
						// one of them runs while info is shown.
						handler.removeCallbacks(resumeCheckTask);
						handler.postDelayed(progressTicker, 1000);
					} else {
						handler.removeCallbacks(resumeCheckTask);
						handler.removeCallbacks(progressTicker);
						tvScreen.hideInfo();
						tvScreen.hideList();
					}
				}
				return true;
			case 54:
			case 255:
			case 168:
			case 169:
				if (isRepeat) return true;
				if (!tvScreen.isListVisible() && (tvScreen.isFullscreenNormal() || tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_ONSCREEN_CONTROLS)) {
					nextZoomMode();
				}
				return true;
			// Unlike most keys, audio track and captions are not filtered for repeats, so a held
			// key keeps cycling.
			case 29:
			case 222:
				nextAudioTrack();
				return true;
			case 31:
				cycleCaptions();
				return true;
			case 34:
			case 174:
				if (isRepeat) return true;
				if (tvScreen.isListVisible() && tvScreen.getListMode() == TvFragment.ListMode.TVL_CHANNELS) {
					tvScreen.updateFavoriteMark();
					// bit 0x2000000 marks a favorite, the low 24 bits hold the channel id
					int channel = this.playState.pendingChannel;
					List<Integer> favoriteList = this.playState.favorites;
					int newId;
					if ((channel & 0x2000000) > 0) {
						// The id is boxed on purpose: List<Integer>.remove(int) would remove by
						// index, while remove(Object) removes the matching channel id.
						favoriteList.remove(new Integer(this.playState.pendingChannel & 0xffffff));
						newId = this.playState.pendingChannel & 0xffffff;
					} else {
						if (!favoriteList.contains(channel)) {
							this.playState.favorites.add(this.playState.pendingChannel);
						}
						newId = this.playState.pendingChannel | 0x2000000;
					}
					this.playState.pendingChannel = newId;
					AppConfig.getInstance().saveFavorites(this.playState.favorites);
					buildChannelGroups();
					refreshChannelList();
				}
				return true;
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
				if (isRepeat) return true;
				if (tvScreen.isFullscreenNormal() || tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_CHANNEL_NUM) {
					handler.removeCallbacks(channelNumberDone);
					if (tvScreen.isFullscreenNormal()) {
						channelNumber = keyCode - KeyEvent.KEYCODE_0;
						tvScreen.setFullscreenState(TvFragment.FullscreenState.TVFS_CHANNEL_NUM);
					} else {
						// The first digit starts a new number and later digits append, so 4 then 2
						// gives 42.
						channelNumber = channelNumber * 10 + (keyCode - KeyEvent.KEYCODE_0);
					}
					tvScreen.showChannelNumber(channelNumber);

					// Each digit cancels and re-posts the commit, so entry ends 3 s after the last
					// digit, or at once when the number passes 1000 (e.g. 1,0,0,1 gives 1001).
					handler.postDelayed(channelNumberDone, channelNumber > 1000 ? 0 : 3000);
				}
				return true;
			// Arrow keys are not filtered for repeats either, so holding one keeps seeking by the
			// same step.
			case 19:
				if (tvScreen.isFullscreenNormal() && tvScreen.isListVisible() && tvScreen.getListMode() == TvFragment.ListMode.TVL_EPG) {
					if (AppUtils.elapsedRealtimeSeconds() - epgDelayStart >= 1 && tvScreen.epgList.getSelectedItemPosition() <= 0) {
						tvScreen.previousEpgDay();
						clearEpg();
						updateEpg();
						epgDelayStart = AppUtils.elapsedRealtimeSeconds();
					}
				} else if (tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_PASSWORD) {
					return false;
				} else if (tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_ONSCREEN_CONTROLS) {
					tvScreen.selectControl(2);
					handleKey(222, isRepeat);
					tvScreen.updateControls();
					return false;
				} else {
					seekBy(60);
				}
				return true;
			case 20:
				Log2.log(logTag, "DOWN " + tvScreen.getFullscreenState().toString());
				// Moves to the next day only when the selection is on the last EPG row.
				if (tvScreen.isFullscreenNormal() && tvScreen.isListVisible() && tvScreen.getListMode() == TvFragment.ListMode.TVL_EPG) {
					if (AppUtils.elapsedRealtimeSeconds() - epgDelayStart >= 1 && tvScreen.epgList.getSelectedItemPosition() >= favorites.getCount() - 1) {
						tvScreen.nextEpgDay();
						clearEpg();
						updateEpg();
						epgDelayStart = AppUtils.elapsedRealtimeSeconds();
					}
				} else if (tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_PASSWORD) {
					return false;
				} else if (tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_ONSCREEN_CONTROLS) {
					tvScreen.selectControl(0);
					handleKey(31, isRepeat);
					tvScreen.updateControls();
					return false;
				} else {
					seekBy(-60);
				}
				return true;
			case 21:
			case 89:
				if (tvScreen.isFullscreenNormal() && tvScreen.isListVisible()) {
					if (tvScreen.getListMode() == TvFragment.ListMode.TVL_DATES) {
						tvScreen.setListMode(TvFragment.ListMode.TVL_EPG);
					} else if (tvScreen.getListMode() == TvFragment.ListMode.TVL_EPG) {
						tvScreen.setListMode(TvFragment.ListMode.TVL_CHANNELS);
					} else if (tvScreen.getListMode() == TvFragment.ListMode.TVL_CHANNELS) {
						tvScreen.setListMode(TvFragment.ListMode.TVL_CATEGORIES);
						tvScreen.showCategories();
					}
				} else if (tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_PASSWORD) {
					return false;
				} else if (tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_ONSCREEN_CONTROLS) {
					tvScreen.selectControl(1);
					handleKey(255, isRepeat);
					tvScreen.updateControls();
					return false;
				} else {
					seekBy(-10);
				}
				return true;
			case 22:
			case 90:
				if (tvScreen.isFullscreenNormal() && tvScreen.isListVisible()) {
					if (tvScreen.getListMode() == TvFragment.ListMode.TVL_EPG) {
						tvScreen.setListMode(TvFragment.ListMode.TVL_DATES);
						tvScreen.showDates();
					} else if (tvScreen.getListMode() == TvFragment.ListMode.TVL_CHANNELS) {
						tvScreen.setListMode(TvFragment.ListMode.TVL_EPG);
					} else if (tvScreen.getListMode() == TvFragment.ListMode.TVL_CATEGORIES) {
						// A pending group change is cancelled when leaving the category list, so
						// it is not applied after the channel list shows.
						handler.removeCallbacks(groupDelayTask);
						tvScreen.setListMode(TvFragment.ListMode.TVL_CHANNELS);
					}
				} else if (tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_PASSWORD) {
					return false;
				} else if (tvScreen.getFullscreenState() == TvFragment.FullscreenState.TVFS_ONSCREEN_CONTROLS) {
					tvScreen.selectControl(3);
					handleKey(165, isRepeat);
					tvScreen.updateControls();
					return false;
				} else {
					seekBy(10);
				}
				return true;
			default:
				return false;
		}
	}

	/**
	 * VOD keys act only while playing; unhandled arrows return false and stay free for normal view
	 * navigation.
	 */
	private boolean onVodKey(int keyCode, boolean isRepeat) {
		switch (keyCode) {
			case 43:
			case 82:
			case 176:
				if (isRepeat) return true;
				if (channelAdapter2.getScreen() == VodFragment.VodScreen.VFS_VIDEO) {
					if (channelAdapter2.getSeekState() == VodFragment.SeekState.VFSS_NONE) {
						channelAdapter2.setSeekState(VodFragment.SeekState.VFSS_ONSCREEN);
					} else if (channelAdapter2.getSeekState() == VodFragment.SeekState.VFSS_ONSCREEN) {
						channelAdapter2.setSeekState(VodFragment.SeekState.VFSS_NONE);
					}
				}
				return true;
			case 44:
			case 85:
			case 126:
				if (isRepeat) return true;
				if (playState.forceRefresh) {
					checkPlaybackTimeout();
				} else {
					stopAndSavePosition();
				}
				channelAdapter2.updateOnscreenButtons();
				return true;
			case 127:
				if (isRepeat) return true;
				if (!playState.forceRefresh) {
					stopAndSavePosition();
				}
				channelAdapter2.updateOnscreenButtons();
				return true;
			case 4:
			case 86:
				// Back has no repeat filter here, so a held key can walk back several screens.
				if (channelAdapter2.getScreen() == VodFragment.VodScreen.VFS_MAIN) {
					stopPlayback();
					showPage(Screen.SP_MAIN);
				} else {
					channelAdapter2.navigateBack();
				}
				return true;
			case 29:
			case 222:
				if (channelAdapter2.isPlaying()) {
					nextAudioTrack();
				}
				return true;
			case 37:
			case 165:
				if (isRepeat) return true;
				if (channelAdapter2.isPlaying()
						&& (channelAdapter2.getSeekState() == VodFragment.SeekState.VFSS_ONSCREEN
						|| channelAdapter2.getSeekState() == VodFragment.SeekState.VFSS_NONE)) {
					if (!channelAdapter2.isInfoVisible()) {
						channelAdapter2.showPlayer();
						handler.postDelayed(progressTicker, 1000);
					} else {
						handler.removeCallbacks(progressTicker);
						channelAdapter2.hidePlayerFrame();
					}
					channelAdapter2.updateOnscreenButtons();
				}
				return true;
			case 41:
			case 66:
			case 172:
			case 23:
				if (isRepeat) return true;
				if (channelAdapter2.isPlaying()) {
					if (channelAdapter2.getSeekState() == VodFragment.SeekState.VFSS_SEEK) {
						handler.removeCallbacks(screenStateTask);
						handler.post(screenStateTask);
					} else if (channelAdapter2.getSeekState() == VodFragment.SeekState.VFSS_ONSCREEN) {
						handleKey(85, isRepeat);
						channelAdapter2.updateOnscreenButtons();
						return false;
					}
				}
				return true;
			case 21:
			case 89:
				if (channelAdapter2.isPlaying()) {
					if (channelAdapter2.getSeekState() == VodFragment.SeekState.VFSS_ONSCREEN) {
						handleKey(255, isRepeat);
					} else {
						seekBy(-10);
					}
					return true;
				}
				return false;
			case 22:
			case 90:
				if (channelAdapter2.isPlaying()) {
					if (channelAdapter2.getSeekState() == VodFragment.SeekState.VFSS_ONSCREEN) {
						handleKey(165, isRepeat);
					} else {
						seekBy(10);
					}
					return true;
				}
				return false;
			case 54:
			case 255:
			case 168:
			case 169:
				if (isRepeat) return true;
				if (channelAdapter2.isPlaying()
						&& (channelAdapter2.getSeekState() == VodFragment.SeekState.VFSS_ONSCREEN
						|| channelAdapter2.getSeekState() == VodFragment.SeekState.VFSS_NONE)) {
					nextZoomMode();
				}
				return true;
			case 19:
				if (channelAdapter2.isPlaying()) {
					if (channelAdapter2.getSeekState() == VodFragment.SeekState.VFSS_ONSCREEN) {
						handleKey(222, isRepeat);
					} else {
						seekBy(60);
					}
					return true;
				}
				return false;
			case 20:
				if (channelAdapter2.isPlaying()) {
					// In the on-screen seek state, down is consumed without doing anything.
					if (channelAdapter2.getSeekState() != VodFragment.SeekState.VFSS_ONSCREEN) {
						seekBy(-60);
					}
					return true;
				}
				return false;
			default:
				return false;
		}
	}

	/**
	 * Only back (4) and key 86 are handled; other keys return false.
	 */
	private boolean onSettingsKey(int keyCode) {
		if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != 86)
			return false;
		// Settings are saved and the default groups reloaded before leaving by either path.
		this.playState.save();
		AppConfig.getInstance().loadDefaultGroups();
		// In legacy mode or after a settings change, the activity finishes and the process exits
		// instead of returning to the main page.
		if (this.playState.legacyMode || appState.settingsChanged) {
			finish();
			System.exit(0);
		} else {
			showPage(Screen.SP_MAIN);
		}
		return true;
	}

}
