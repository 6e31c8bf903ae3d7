/*
 * A list adapter for a channel's programme guide. setData replaces the segments and stores the
 * recording window and the reference start time that getView uses later. Each row shows the start
 * time, the name up to its first carriage return, and a record marker when isRecordable passes.
 * The time field is highlighted yellow for the programme airing now, and black on yellow for the
 * one holding the current playback position on the played channel. The shared selected flag sets
 * the background of every row.
 */
package tv.iptv.stb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.iptv.config.AppConfig;
import app.iptv.model.Segment;
import app.proxy.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import ott.iptv_gen2.stb.R;

public class EpgAdapter extends ArrayAdapter<Segment> {
	private iptvTVSTB activity;
	private boolean  selected = false;

	/**
	 * This is the global playback settings object, read on every getView for the playback position
	 * and the playing and pending channels.
	 */
	private AppConfig.Settings playback = AppConfig.getInstance().getSettings();
	
	private boolean recordingEnabled;
	private int recordHours;
	
	private long startTime;

	public EpgAdapter(iptvTVSTB activity) {
		super(activity, R.layout.iptv_stb_epg_item, R.id.epgName, new ArrayList<Segment>() );
		this.activity = activity;
	}
	
	/**
	 * Times are seconds and are scaled to milliseconds, always shown as 24-hour HH:mm. A programme
	 * that starts before startTime, such as one that began the evening before, is shown in
	 * parentheses, for example "(23:30)".
	 */
	private String formatTime( long time ) {
		Date date = new Date(time*(long)1000);
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.UK);

		if( time < startTime ) 
			return "(" + formatter.format( date ) + ")";
		else
			return formatter.format( date );
	}
	
	public boolean canRecord( Segment item ) {
		return isRecordable( item, AppUtils.currentTimeSeconds() );
	}
	
	/**
	 * A segment is recordable when it started more than 20 s before cur, recording is enabled, and
	 * it started within the last recordHours hours. For example, with cur=100000 and
	 * recordHours=24, the start must lie strictly between 13600 and 99980.
	 */
	public boolean isRecordable( Segment item, long cur ) {
		return cur > item.getStartOffset() + 20 
				&&
	           recordingEnabled
	           &&
	           item.getStartOffset() > cur - (long)(recordHours*3600);
	}
	
	/**
	 * These values are read by getView and formatTime, so they take effect on the next redraw. All
	 * previous rows are dropped before the new segments are added.
	 */
	public void setData( ArrayList<Segment> segments, long startTime, boolean recordingEnabled, int recordHours ) {
		this.recordingEnabled = recordingEnabled;
		this.recordHours = recordHours;
		this.startTime = startTime;
		clear();
		addAll(segments);
	}
	
	public void setSelected( boolean b ) {
		if( selected != b ) {
			selected = b;
			notifyDataSetChanged();
		}
	}

	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    if (convertView == null) 
	    	convertView = inflater.inflate(R.layout.iptv_stb_epg_item, null);
	    
	    if( selected )
	    	((FrameLayout)convertView.findViewById(R.id.epgItemLayout)).setBackgroundResource(R.drawable.tv_selector);
	    else
	    	((FrameLayout)convertView.findViewById(R.id.epgItemLayout)).setBackgroundResource(R.drawable.tv_selector_unfocused_clear);

	    // The clock is read once, so the record marker and the "airing now" colour are judged
	    // against the same instant.
	    long now = AppUtils.currentTimeSeconds(); 

		if( isRecordable( getItem(position), now ) )
			convertView.findViewById(R.id.epgRec).setVisibility( View.VISIBLE );
		else
			convertView.findViewById(R.id.epgRec).setVisibility( View.INVISIBLE );

		TextView tvTime = (TextView)convertView.findViewById(R.id.epgTime);
		if( position < getCount() ) {
		    if( now >= getItem(position).getAdjustedStart() &&
		    	now < getItem(position).getAdjustedEnd() ) {
			    tvTime.setTextColor( 0xFFFFFF00 );
			} else {
			    tvTime.setTextColor( 0xFFFFFFFF );
			}
		    tvTime.setBackgroundColor( 0 );
		    // The playback highlight is applied after the airing-now colour and overrides it. It
		    // needs a positive position and the playing channel equal to the pending one.
		    long playTime = playback.getCurrentPosition(); 
		    if( playTime > 0 &&
		    	playback.playingChannel == playback.pendingChannel &&
	    	    playTime >= getItem(position).getAdjustedStart() &&
	    	    playTime < getItem(position).getAdjustedEnd() ) {
		    	tvTime.setTextColor( 0xFF000000 );
		    	tvTime.setBackgroundColor( 0xFFFFFF00 );
		    }
		} else {
		    tvTime.setTextColor( 0xFFFFFFFF );
		    tvTime.setBackgroundColor( 0 );
		}
	 
		String name = getItem(position).getName();
		// Only the text before the first carriage return (0x0d) is shown, so the guide keeps to a
		// single line.
		int i = name.indexOf( 0x0d );
		if( i>=0 ) name = name.substring(0,i);
		
		((TextView)convertView.findViewById(R.id.epgName)).setText(name);
		// The tag carries the row position so a handler can find the segment from the view.
		convertView.setTag(Integer.valueOf( position ) );

		tvTime.setText( formatTime( getItem(position).getAdjustedStart() ) );

	    return convertView;
	}


}
