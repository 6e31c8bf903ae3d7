/*
 * A list adapter for a day picker: each TimedFlag becomes a row with the weekday, its offset in
 * days from today, and the month and day. The row's colour comes from how that time relates to the
 * start of today. A shared selected flag sets the background of every row, and each row's view
 * carries its time as its tag.
 */
package tv.iptv.stb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.iptv.model.TimedFlag;
import app.proxy.AppUtils;

import java.util.ArrayList;

import ott.iptv_gen2.stb.R;

public class DateAdapter extends ArrayAdapter<TimedFlag> {
	private iptvTVSTB activity;

	private boolean  selected = false;
	
	public DateAdapter(iptvTVSTB activity, ArrayList<TimedFlag> days) {
		super(activity, R.layout.iptv_stb_tv_date_item, R.id.tvLine1, days );
		this.activity = activity;
	}
	
	/**
	 * The flag applies to all rows at once, and the list is redrawn only when the value really
	 * changes.
	 */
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
	    	convertView = inflater.inflate(R.layout.iptv_stb_tv_date_item, null);
	    if( selected ) {
	    	((LinearLayout)convertView.findViewById(R.id.tvcLayout)).setBackgroundResource(R.drawable.tv_selector);
	    } else {
	    	((LinearLayout)convertView.findViewById(R.id.tvcLayout)).setBackgroundResource(R.drawable.tv_selector_unfocused);
	    }
	    long time = getItem(position).getTime();
		// This is the whole number of days between the row's time and the start of today, in
		// seconds rounded to the nearest day. For example, today's start plus 2×86400 gives 2, and
		// today's start minus 86400 gives -1.
		int days = Math.round((float)(time - AppUtils.todayStartSeconds()) / (float)(24*3600));
		int color;
		// Anything less than a full day away from today's start counts as today and is shown
		// yellow. A time exactly one day ahead is not, and takes the plus-days colour.
		if( Math.abs( AppUtils.todayStartSeconds() - time ) < (24*3600) ) 
			color = 0xFFFFFF00; 
		else
			color = activity.getResources().getColor( days>0 ? R.color.iptv_color_plus_days : R.color.iptv_color_minus_days );
		TextView tvLine1 = (TextView) convertView.findViewById(R.id.tvLine1);
		TextView tvLine2 = (TextView) convertView.findViewById(R.id.tvLine2);
		tvLine1.setTextColor( color );
		tvLine2.setTextColor( color );
		// A nonzero offset is added as a suffix with an explicit plus sign when positive, for
		// example "( +2 days )". A negative number already carries its own minus sign.
		tvLine1.setText( days!=0
						   ? AppUtils.getDayOfWeek(activity, time) + ", ( " + (days>0 ? "+" : "") + Integer.toString(days) + " " + activity.getString(R.string.strDays) + " )"
						   : AppUtils.getDayOfWeek(activity, time) );
		tvLine2.setText( AppUtils.formatMonthDay( time ) );

		// The recording marker keeps its space when hidden because INVISIBLE is used, not GONE.
		convertView.findViewById(R.id.dateRec).setVisibility( getItem(position).isEnabled() ? View.VISIBLE : View.INVISIBLE );
		
		// The time is stored as a Long so a handler can recover the chosen day from the view
		// alone.
		convertView.setTag(Long.valueOf( time ) );

	    return convertView;
	}


}
