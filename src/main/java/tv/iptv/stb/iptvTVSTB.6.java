package tv.iptv.stb;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.iptv.config.AppConfig;
import app.iptv.model.SectionList;
import tv.iptv.stb.EpgAdapter;
import app.proxy.AppUtils;
import app.proxy.Log2;
import app.iptv.proxy.ProxyIdleMonitor;
import app.proxy.ProxyServer;
import java.io.IOException;
import java.util.HashMap;

public class iptvTVSTB extends FragmentActivity{
	private SectionList channelGroups = null;
	private EpgAdapter favorites;

	private String logTag="iptvSTB";
	private AppConfig.Session session = AppConfig.getInstance().getSession();
	protected HashMap<Screen, Fragment> fragments = new HashMap<Screen, Fragment>();
	protected VodPlayer channelAdapter2;
	protected MessageSink categoryAdapter2;
	private SectionListAdapter categoryAdapter;
	private ChannelListAdapter channelAdapter;
	private BasePlayerView player;
	private TextView titleView;
	private TextView timeView;
	private boolean actionPending = false;
	private long lastActionTime = 0L;
	private Boolean isMuted=false; 
	private Boolean isPaused=false;


	public final Handler handler=new Handler();
	public enum StreamType {SST_TS, SST_HLS, SST_MP4}
	/**
	 * Player view backed by MediaPlayer. The local ProxyServer is started when this view is built,
	 * but only transport streams use it, and only when enableProxy is true.
	 */
	private class MediaPlayerPlayback extends BasePlayerView implements
			SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
			MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener,
			MediaPlayer.OnErrorListener, ProxyIdleMonitor.Listener
	{

		private boolean proxyEnabled;
		private ProxyServer proxy;
		private MediaPlayer mediaPlayer;



		MediaPlayerPlayback(Context context, boolean enableProxy)
		{
			super(context);
			proxyEnabled = enableProxy;
			proxy = new ProxyServer();
			proxy.start(3600000,new ProxyIdleMonitor(handler,this,0L));
			initPlayer();
		}
		private void initPlayer()
		{
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener(){

				@Override
				public boolean onInfo(MediaPlayer p1, int p2, int p3) {
					Log2.logInfo(logTag, "onInfo = " + p2);
					switch (p2)
					{
						// 702 is MEDIA_INFO_BUFFERING_END and 3 is
						// MEDIA_INFO_VIDEO_RENDERING_START. Either one stamps loginTime and shows
						// the video. Buffering start (701) changes nothing.
						case 702:
						case 3:
							iptvTVSTB.this.session.loginTime=AppUtils.elapsedRealtimeSeconds();
							videoContainer.setVisibility(View.VISIBLE);
							break;
						case 701:
							break;
						default:
							break;
					}
					return false;
				}

			});
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setScreenOnWhilePlaying(true);
		}
		private void beginVideo()
		{
			Log2.logInfo(logTag, "startVideoPlayback");

			if (hasVideoSize == true)
				updateVideoLayout();

			mediaPlayer.start();
		}

		@Override
		public boolean isPlayerActive()
		{
			return mediaPlayer != null && mediaPlayer.isPlaying();
		}

		@Override
		public void pausePlayback()
		{
			if (mediaPlayer != null && mediaPlayer.isPlaying() && isPrepared)
			{
				mediaPlayer.pause();
				// The proxy is throttled while paused and unthrottled again in resumePlayback and
				// startPlayback.
				proxy.enableThrottle();
				releaseWakeLock();
			}

		}

		@Override
		public void startPlayback(String url, long position, StreamType type)
		{
			// Nothing happens until the surface exists. Calls made before then are dropped, not
			// queued.
			if (surfaceReady)
			{
				try
				{
					proxy.disableThrottle();
					// Cleared here so loginTime is set again only when the new stream starts
					// rendering.
					iptvTVSTB.this.session.loginTime=0;
					hasVideoSize = false;
					videoWidth=0;
					videoHeight=0;
					isPrepared = false;
					aspectRatio = 1.0f;
					// reset() returns the player to the idle state, which setDataSource needs on
					// every call after the first.
					mediaPlayer.reset();
					if (surfaceView != null)
					{
						mediaPlayer.setDisplay(surfaceHolder);
					}
					else
					{
						mediaPlayer.setSurface(new Surface(textureView.getSurfaceTexture()));
					}

					// transport streams go through the local proxy when it is enabled
					if (type == StreamType.SST_TS && proxyEnabled)
					{
						mediaPlayer.setDataSource(iptvTVSTB.this, Uri.parse(proxy.toProxyUrl(url)));
					}
					else
					{
						mediaPlayer.setDataSource(iptvTVSTB.this, Uri.parse(url));
					}

					mediaPlayer.prepareAsync();
					// The wake lock is taken only after prepareAsync succeeds. An IOException
					// leaves it unheld.
					acquireWakeLock();
				}
				catch (IOException e)
				{
					Log2.logError(logTag, "Can not create player" + e.toString());
				}
			}
		}

		@Override
		public void resumePlayback()
		{
			if (mediaPlayer != null && mediaPlayer.isPlaying() == false && isPrepared)
			{
				proxy.disableThrottle();
				mediaPlayer.start();
				acquireWakeLock();
			}
		}


		@Override
		public void setAudioTrack(int streamIndex)
		{
			if (mediaPlayer != null)
				mediaPlayer.selectTrack(streamIndex);
		}

		@Override
		public void seekTo(long position)
		{
			if (mediaPlayer != null)
				mediaPlayer.seekTo((int)position);
		}


		@Override
		public void releasePlayer()
		{
			if (surfaceReady)videoContainer.setVisibility(View.INVISIBLE);
			if (mediaPlayer != null)
			{
				// A playing player gets its listeners detached first, so stop() and release() fire
				// no callbacks into this view. It is then replaced by a fresh one. An idle player
				// is only reset. Either way mediaPlayer is non-null afterwards.
				if (mediaPlayer.isPlaying())
				{
					mediaPlayer.setOnPreparedListener(null);
					mediaPlayer.setOnBufferingUpdateListener(null);
					mediaPlayer.setOnCompletionListener(null);
					mediaPlayer.setOnVideoSizeChangedListener(null);
					mediaPlayer.setOnErrorListener(null);
					mediaPlayer.stop();
					mediaPlayer.reset();
					mediaPlayer.release();

					mediaPlayer = null;
					initPlayer();
				}
				else
				{
					mediaPlayer.reset();
				}
				resetSurfaceFormat();
			}
			releaseWakeLock();
			// Drops the proxy's open client connections without stopping the proxy.
			if (proxy != null) proxy.closeClients();

		}

		@Override
		public void onVideoFormatChanged(d.b.a.a.s format) 
		{
			Log2.logInfo(logTag, "Video Format "+format.toString());
			aspectRatio = format.m;
			// Width is scaled by aspectRatio and rounded up. For example, 640 with 1.5 gives 960.
			videoWidth = (int) Math.ceil(format.h * aspectRatio);
			videoHeight = format.i;

			// The buffer size is applied only to a TextureView and only when both sides are
			// positive.
			if (textureView != null && videoHeight > 0 && videoWidth > 0)
			{
				textureView.getSurfaceTexture().setDefaultBufferSize(videoWidth, videoHeight);
			}
			updateVideoLayout();

		}

		@Override
		public void releaseViews()
		{
			proxy.stop();
			proxy=null;
			mediaPlayer = null;
			super.releaseViews();
		}

		@Override
		public void onBufferingUpdate(MediaPlayer p1, int p2)
		{
			Log2.logInfo(logTag, "onBufferingUpdate percent:" + p2);

		}


		@Override
		public void onCompletion(MediaPlayer p1)
		{
			Log2.logInfo(logTag, "onCompletion called");
         	onPlaybackReady();


		}

		@Override
		public boolean onError(MediaPlayer p1, int p2, int p3)
		{
			Log2.logError(logTag, "Error code = " + p2 + " extra code = " + p3);
			switch (p2)
			{
				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					Log2.logError(logTag, "unknown media playback error");
					break;
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					Log2.logError(logTag, "MEDIA_ERROR_SERVER_DIED");
					// A dead media server is retried, not reported as an error.
					scheduleRetry();
					return true;
				default:
					Log2.logError(logTag, "generic playback error");
			}

			// Only the extra code decides the remaining cases. Every path that reaches here ends
			// in onPlayerError.
			switch (p3)
			{
				case MediaPlayer.MEDIA_ERROR_IO:
					Log2.logError(logTag, "IO media error");
					onPlayerError();
					return true;
				case MediaPlayer.MEDIA_ERROR_MALFORMED:
					Log2.logError(logTag, "media error, malformed");
					break;
				case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
					Log2.logError(logTag, "unsupported media content");
					break;
				case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
					Log2.logError(logTag, "media timeout error");
					onPlayerError();
					return true;
				default:
					Log2.logError(logTag, "unknown playback error");
			}

			onPlayerError();

			// Returning true keeps MediaPlayer from also calling onCompletion after the error.
			return true;
		}


		@Override
		public void onPrepared(MediaPlayer p1)
		{
			Log2.logInfo(logTag, "onPrepared called");

			isPrepared = true;
			beginVideo();
			
			if (videoContainer != null) videoContainer.setVisibility(View.VISIBLE);
         	onPlaybackEnded();

		}

		@Override
		public void onVideoSizeChanged(MediaPlayer p1, int p2, int p3)
		{
			Log2.logInfo(logTag, "onVideoSizeChanged called width(" + p2 + ") or height(" + p3 + ")");
			if (p2 == 0 || p3 == 0)
			{
				Log2.logError(logTag,"invalid video width(" + p2 + ") or height(" + p3 + ")");
				// Zero sizes are ignored. A size already known from earlier still counts as valid.
				if (videoWidth != 0 && videoHeight != 0)
				{
					hasVideoSize = true;
				}
				return;
			}

			hasVideoSize = true;

			// This uses whatever aspectRatio was last set. startPlayback resets it to 1.0, so the
			// width is unscaled until a format change arrives.
			videoWidth = (int) Math.ceil(p2 * aspectRatio);
			videoHeight = p3;

			if (textureView != null && videoHeight > 0 && videoWidth > 0)
			{
				textureView.getSurfaceTexture().setDefaultBufferSize(videoWidth, videoHeight);
			}
		}

		@Override
		public AudioTrackInfo[] getAudioTracks()
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				if (mediaPlayer != null)
				{
					MediaPlayer.TrackInfo[] tracks = mediaPlayer.getTrackInfo();

					if (tracks != null)
					{
						int count = 0;

						// The first pass counts audio tracks so the result array has exact size.
						// trackIndex keeps the index in the full track list, which selectTrack
						// expects.
						for (int i = 0; i < tracks.length; i++)
						{
							if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
								count++;
						}

						if (count > 0)
						{
							AudioTrackInfo[] trackInfo = new AudioTrackInfo [count];
							int j = 0;

							for (int i = 0; i < tracks.length; i++)
							{
								if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
								{
									trackInfo[j] = new AudioTrackInfo();
									trackInfo[j].trackIndex = i;
									MediaFormat mf = tracks[i].getFormat();

									if (mf != null)
									{
										trackInfo[j].bitrate = mf.getInteger(MediaFormat.KEY_BIT_RATE);
										trackInfo[j].channelCount = mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
										trackInfo[j].language = mf.getString(MediaFormat.KEY_LANGUAGE);
										trackInfo[j].mimeType = mf.getString(MediaFormat.KEY_MIME);
										trackInfo[j].codecName = getAudioCodecName(trackInfo[j].mimeType);
									}

									trackInfo[j].buildDisplayName();
									j++;
								}
							}

							return trackInfo;
						}
					}
				}
			}
			// Null, not an empty array, when there are no audio tracks or no player.
			return null;
		}

		@Override
		public long getPosition()
		{
			if (mediaPlayer != null)
				return mediaPlayer.getCurrentPosition();
			else
				return 0;
		}

		@Override
		public long getDuration()
		{
			if (mediaPlayer != null)
				return mediaPlayer.getDuration();
			else
				return 0;
		}

		// position of the selected audio track among the audio tracks
		@Override
		public int getSelectedAudioTrack()
		{
			int result = 0;

			if (mediaPlayer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				int selectedTrack = mediaPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
				MediaPlayer.TrackInfo[] tracks = mediaPlayer.getTrackInfo();

				if (tracks != null)
				{
					// Converts the global track index into a position among audio tracks. For
					// example, with tracks [video, audio, audio] and 2 selected, the result is 1.
					// If no track is selected (-1), the result is 0, the same as for the first
					// track.
					for (int i = 0; i < selectedTrack; i++)
					{
						if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
							result++;
					}
				}
			}

			return result;
		}


	}

}
