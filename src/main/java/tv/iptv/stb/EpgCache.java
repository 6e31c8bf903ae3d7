/*
 * A per-channel cache of EPG data held in day-long time windows. ensureLoaded and getPrograms both
 * round a time to the start of its day. ensureLoaded either answers at once from a loaded window
 * or starts an EpgTask. The task's EpgResponseHandler stores the segments and calls
 * activity.onEpgReady. All access to the window lists is synchronized on the cache map, including
 * the handler's write and pruneCache. pruneCache also starts background refreshes of recently used
 * windows.
 */
package tv.iptv.stb;

import app.iptv.log.Logger;
import app.iptv.log.Logs;
import app.iptv.config.AppConfig;
import app.iptv.model.Segment;
import app.iptv.model.SegmentCatalog;
import app.task.EpgTask;
import app.proxy.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ott.iptv_gen2.stb.R;

public class EpgCache {
	/**
	 * Completion callback for one window's request; log receives the finished submitter, read as a
	 * SegmentCatalog.
	 */
	private class EpgResponseHandler implements Logger {
		iptvTVSTB activity;
		EpgCache owner;
		EpgWindow slot;
		int channelId;
		
		public EpgResponseHandler( iptvTVSTB activity, EpgCache owner, EpgWindow slot, int channelId ) {
			this.activity = activity;
			this.owner = owner;
			this.slot = slot;
			this.channelId = channelId;
		}

		@Override
		public void logWithValue(Object cb, String msg, Object value) {
			Logs.log( this, cb, msg, value);	
		}

		@Override
		public void log( Object submitter, String any ) {
			// The request is cleared first, so the window stops being pending even on error. A
			// window left unloaded is then discarded and fetched again by the next requestEpg.
			slot.request = null;
			if( activity.handleServerError(submitter) )
	    		return;
			SegmentCatalog catalog = (SegmentCatalog)submitter;
			if( catalog != null ) 
				if( catalog.getStatus() == null ) {
					// The results are written under the same lock that readers and pruning use, so
					// the programs, loaded flag and fetch time change together.
					synchronized (owner.cache) {
						slot.programs  = catalog.getSegments();
						slot.loaded    = true;
						slot.fetchedAt = AppUtils.currentTimeSeconds();
					}
					owner.notifyLoaded(channelId, slot);
				} else {
					activity.showError( catalog.getStatus() );
				}
			else
				activity.showToast( activity.getString( R.string.server_response_corr ), true );
		}
	}

	/**
	 * One day of guide data covering [start, end) in seconds. fetchedAt records when the data
	 * arrived, checkedAt the last use, and request is non-null while a fetch is in flight.
	 */
	public class EpgWindow {
		public boolean loaded;
		public long start, end; // seconds
		public long fetchedAt; // seconds
		public long checkedAt; // seconds
		public EpgTask request;
		public ArrayList<Segment> programs = new ArrayList<Segment>();

		public boolean isPending() {
			return request != null;
		}
	}
    private AppConfig.Settings playback = AppConfig.getInstance().getSettings();

    private iptvTVSTB activity;
    
    // Channel currently being watched
    private int  channelId = -1;
    // Time range currently being displayed (seconds since epoch)
    private long viewEnd   = 0;
    private long viewStart = 0;
	
	/**
	 * Keys are channel ids masked to their low 24 bits. The map itself is the lock for all window
	 * access.
	 */
	private HashMap< Integer, ArrayList<EpgWindow> > cache = new HashMap<Integer, ArrayList<EpgWindow> >();
	
	public EpgCache( iptvTVSTB activity ) {
		this.activity = activity;
	}
	
	/**
	 * Only a loaded window is reported. Reporting counts as a use, so checkedAt is renewed.
	 */
	private void notifyLoaded( final int channelId, final EpgWindow slot ) {
		if( slot.loaded) {
			slot.checkedAt = AppUtils.currentTimeSeconds();
			activity.onEpgReady( channelId, 
								 slot.programs,
								 slot.start,
								 slot.start);
		}    	
	}
	
	/**
	 * Channel 0 is ignored, and other ids keep only their low 24 bits, so 0x01000005 maps to 5. If
	 * a loaded window covers dt, it is answered directly. If the window is pending, nothing
	 * happens. A window that is neither is replaced. A forced call keeps the existing window and
	 * its programmes while fetching again.
	 */
	private void requestEpg( int cid, long dt, boolean isForce ) {
		if( cid == 0 )
			return;
		int channelId = cid & 0xffffff;
		
		synchronized ( cache ) {
			// Locate channel cache
			ArrayList<EpgWindow> windows = cache.get(channelId);
			// Find time window
			EpgWindow wnd = null;
			if( windows != null ) {
				for( EpgWindow item: windows ) {
					if( dt >= item.start &&
						dt <  item.end ) {
						wnd = item;
						break;
					}
				}
			} else {
				windows = new ArrayList<EpgCache.EpgWindow>(); 
				cache.put(channelId, windows);
			}
			if( wnd != null && !isForce ) {
				if( wnd.loaded ) {
					wnd.checkedAt = AppUtils.currentTimeSeconds();
					activity.onEpgReady( channelId, 
							 			 wnd.programs,
							 			 wnd.start,
							 			 wnd.start);
					return;
				}
				if( wnd.isPending() ) 
					return; /* Wait previous request complete */
				windows.remove(wnd); // remove
				wnd = null;
			}
			// A forced refresh reuses the existing window
			if( wnd == null ) {
				wnd = new EpgWindow();
				windows.add( wnd );
				
				wnd.loaded = false;
			}

			HashMap<String, String> params;
			params = new HashMap<String, String>();
			params.put( "cid",   Integer.toString( channelId ) );
			// The requested time is dt shifted back by the channel duration that the activity
			// reports for this channel.
			params.put( "dtime", Long.toString( dt - activity.getChannelDuration( channelId ) ) );
			params.put( "ifp", "1" );
			
			// Each window spans 24 hours from dt. Because callers pass a day start D, the window
			// is [D, D+86400).
			wnd.start = dt;
			wnd.end   = dt + 3600 * 24;
			wnd.checkedAt = AppUtils.currentTimeSeconds();
			
			EpgTask task = new EpgTask( activity, new EpgResponseHandler( activity, this, wnd, channelId ), params, false );
			wnd.request = task;
			task.start();
		}
		
	}

	/**
	 * Returns the cache's own list for the window covering dt, or null when no such window exists
	 * yet.
	 */
	private ArrayList<Segment> findPrograms( int cid, long dt ) {
		int channelId = cid & 0xffffff;
		
		ArrayList<Segment> result = null;
		synchronized ( cache ) {
			// Locate channel cache
			ArrayList<EpgWindow> windows = cache.get( channelId );
			// Find time window
			EpgWindow wnd = null;
			if( windows != null ) {
				for( EpgWindow item: windows ) {
					if( dt >= item.start &&
						dt <  item.end ) {
						wnd = item;
						break;
					}
				}
			}
			if( wnd != null ) {
				result = wnd.programs;
			}
		}
		return result;
	}
	
	/**
	 * Remove old records
	 */
	public void pruneCache() {
		// The lock is reentrant, so requestEpg can be called here. Its forced call reuses the
		// matched window and does not change the list being iterated. Example: a window checked
		// 300 s ago and fetched 2000 s ago is refreshed and kept.
		synchronized ( cache ) {
			long now = AppUtils.currentTimeSeconds();
			Iterator<Map.Entry<Integer, ArrayList<EpgWindow>>> pos = cache.entrySet().iterator();
			while( pos.hasNext() ) {
				Map.Entry<Integer, ArrayList<EpgWindow>> channelCache = pos.next();
				ArrayList<EpgWindow> windows = channelCache.getValue();
				// Remove stale windows
				if( windows != null ) {
					Iterator<EpgWindow> epgPos = windows.iterator();
					while( epgPos.hasNext() ) {
						EpgWindow item = epgPos.next();
						if( !item.isPending() ) {
							boolean removable = true;
							// Windows used within the last hour are kept if loaded. Those used
							// within 10 minutes are also refreshed when their data is over 30
							// minutes old.
							if( now - item.checkedAt < 3600 ) {
								if( now - item.checkedAt <= 600 /* Do not refresh if not accessed for 10 minutes */ ) {
									if( now - item.fetchedAt > 1800 ) {
										requestEpg( channelCache.getKey(), item.start, true );
									}
								}
								removable = !item.loaded;
							}
							if( removable ) {
								// A removable window is still kept if it covers the watched
								// channel's displayed range, or lies within 3 hours of the
								// playback position on the playing channel.
								if( (channelCache.getKey().intValue() != channelId || // Not currently watching channel
									 viewStart < item.start ||                        // No date tab open
									 viewEnd > item.end
									)
									&&
									(channelCache.getKey().intValue() != playback.playingChannel ||
								     playback.getCurrentPosition() + 3*60*60 < item.start ||
									 playback.getCurrentPosition() - 3*60*60 > item.end 
								 	)
								 ) {
									epgPos.remove();
								}
							}
						}
					}
				}
				// Remove entire channel if no windows left
				if( windows == null || windows.size() == 0 ) pos.remove();
				
			}
		}
	}
	
	/**
	 * The method will return immediately, callback event will
	 * be fired when loading complete.
	 * @param dt  Time to start programs at - seconds from 1/1/1970
	 */
	public void ensureLoaded( int cid, long dt ) {
		// Rounding to the day start makes every request for the same day map to one window.
		requestEpg( cid, AppUtils.dayStartSecondsOf(dt), false );
	}
	
	/**
	 * Program records
	 * 
	 * @param dt Time seconds from 1/1/1970
	 */
	public ArrayList<Segment> getPrograms( int cid, long dt ) {
		// The same day rounding as ensureLoaded, so the lookup finds the window that ensureLoaded
		// created.
		return findPrograms( cid, AppUtils.dayStartSecondsOf(dt) );
	}
}
