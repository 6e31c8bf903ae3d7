/*
 * Backs a channel list whose rows are one flat sequence, built by setGroups, of group headers each
 * followed by that group's channels. Row kind decides everything: MediaInfo rows are enabled
 * channel rows of view type 1, and MediaCollection rows are disabled headers of type 0. The lookup
 * methods scan the flat list, matching channels on getFrameRate() and headers on getTotal().
 * Channel rows take their highlight and playing marks from the shared AppConfig settings and the
 * adapter's focus flag, and change notices go to observers kept in the adapter's own list.
 */
package tv.iptv.stb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;

import app.iptv.config.AppConfig;

import app.iptv.model.MediaCollection;
import app.iptv.model.MediaInfo;

import app.proxy.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ott.iptv_gen2.stb.R;

public class ChannelListAdapter extends BaseAdapter {

	/**
	 * Observers registered through this adapter are held here. The overridden notifyDataSetChanged
	 * notifies them instead of the base class's own observable.
	 */
	private ArrayList<DataSetObserver> observers = new ArrayList<DataSetObserver>();

	/**
	 * Holds MediaCollection headers and MediaInfo channels mixed together in display order.
	 * setGroups is the only method that writes it.
	 */
	private ArrayList<Object> items = new ArrayList<Object>();
	private boolean hasFocus = false;
	private Context context;
	private AppConfig.Settings settings;

	/**
	 * settings is fetched once here, so every getView call reads pendingChannel and playingChannel
	 * from this same settings object.
	 */
	public ChannelListAdapter(Context ctx, iptvTVSTB activity)
	{
		context = ctx;
		settings = AppConfig.getInstance().getSettings();
	}

	public MediaInfo findChannelById(int chId) {
		for (Object it: items) {
			if (!isChannel(it))
				continue;
			MediaInfo channel = (MediaInfo) it;
			if (chId == channel.getFrameRate())
				return channel;
		}
		return null;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	public int getChannelIdByNumber(int number)
	{
		for (Object it: items) {
			if (!isChannel(it))
				continue;

			MediaInfo channel = (MediaInfo) it;
			if (number == channel.getChannels())
				return channel.getFrameRate();
		}
		return -1;
	}

	/**
	 * Returns the row of the channel matching chId. With no match it falls back to the first
	 * channel row, and it returns -1 only when there are no channels. For items [G, C(5), C(9)],
	 * chId 9 gives 2 and chId 3 gives 1.
	 */
	public int getChannelPosition(int chId)
	{
		int firstPos = -1;
		int pos = 0;
		for (Object item: items) {
			if (isChannel(item)) {
				if (firstPos == -1)
					firstPos = pos;
				MediaInfo channel = (MediaInfo) item;
				if (chId == channel.getFrameRate())
					return pos;
			}
			pos++;
		}
		return firstPos;
	}

	/**
	 * Walks back from pos, inclusive, to the nearest header and returns its getTotal(); pos must
	 * be a valid index. setGroups puts a header before every channel, so any valid pos finds one:
	 * for example, pos 2 in [G(4), C, C] gives 4.
	 */
	public int getGroupIdBefore(int pos)
	{
		for (int i = pos; i >= 0; i--)
			if (isGroup(items.get(i)))
				return ((MediaCollection) items.get(i)).getTotal();

		return -1;
	}

	public int getGroupPosition(int groupId)
	{
		int firstPos = -1;
		int pos = 0;
		for (Object it: items) {
			if (isGroup(it)) {
				if (firstPos == -1)
					firstPos = pos;
				MediaCollection coll = (MediaCollection) it;
				if (groupId == coll.getTotal())
					return pos;
			}
			pos++;
		}
		return firstPos;
	}

	public boolean isChannel(Object item)
	{
		return item instanceof MediaInfo;
	}

	public boolean isGroup(Object item)
	{
		return item instanceof MediaCollection;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * Group ids are offset by 4096 so a header and a channel with the same number get different
	 * ids. A group with getTotal() 5 gets 4101, while a channel with getFrameRate() 5 gets 5.
	 * These are the ids that hasStableIds declares stable.
	 */
	@Override
	public long getItemId(int position) {
		Object it = getItem(position);
		if (it == null)
			return 0;
		if (isChannel(it))
			return ((MediaInfo) it).getFrameRate();
		if (isGroup(it))
			return 4096 + ((MediaCollection) it).getTotal();
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		Object it = getItem(position);
		if (it == null)
			return 0;
		if (isChannel(it))
			return 1;
		if (isGroup(it))
			return 0;
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		View rowView = null;
		Object it = getItem(pos);
		if (it == null)
			return rowView;

		if (isChannel(it)) {
			MediaInfo channel = (MediaInfo) it;
			rowView = convertView;
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.iptv_stb_tv_list_item, null);
			}
			// When the list has focus, every channel row is highlighted. Without focus, only the
			// pending channel keeps a distinct background.
			if (hasFocus)
				((FrameLayout) rowView.findViewById(R.id.tvItemLayout)).setBackgroundResource(R.drawable.tv_selector);
			else if (settings.pendingChannel == channel.getFrameRate())
				((FrameLayout) rowView.findViewById(R.id.tvItemLayout)).setBackgroundResource(R.drawable.tv_selector_selected_unfocused);
			else
				((FrameLayout) rowView.findViewById(R.id.tvItemLayout)).setBackgroundResource(R.drawable.tv_selector_unfocused);

			// The playing channel gets yellow name text and a yellow number box with black digits.
			// Other rows show white names and yellow digits on a transparent box.
			int color = (settings.playingChannel == channel.getFrameRate()) ? Color.YELLOW : Color.WHITE;
			TextView tvChannelNumber = (TextView) rowView.findViewById(R.id.tvChannelNumber);
			tvChannelNumber.setText(Integer.toString(channel.getChannels()));
			tvChannelNumber.setBackgroundColor((settings.playingChannel == channel.getFrameRate()) ? Color.YELLOW : Color.TRANSPARENT);
			tvChannelNumber.setTextColor((settings.playingChannel == channel.getFrameRate()) ? Color.BLACK : Color.YELLOW);
			TextView tvChannelName = (TextView) rowView.findViewById(R.id.tvChannelName);
			tvChannelName.setText(channel.getLanguage());
			tvChannelName.setTextColor(color);

			ImageView imageView = (ImageView) rowView.findViewById(R.id.tvImage);
			// Clears the image left on a recycled row, so the previous channel's logo is not shown
			// while the new one loads.
			imageView.setImageResource(0);
			ImageLoader imLoader = ImageLoader.getInstance();
			imLoader.displayImage(channel.getFormat(), imageView, AppConfig.getInstance().getImageOptions(), AppConfig.getInstance().getImageListener());
			rowView.findViewById(R.id.tvRec).setVisibility((channel.getWidth() == 1) ? View.VISIBLE : View.INVISIBLE);
			TextView tvChannelProgramm = (TextView) rowView.findViewById(R.id.tvChannelProgramm);
			tvChannelProgramm.setText(channel.getShortTitle());
			TextView tvChannelSS = (TextView) rowView.findViewById(R.id.tvChannelSS);
			NumberProgressBar tvChannelPos = (NumberProgressBar) rowView.findViewById(R.id.tvChannelPos);
			LinearLayout tvChannelProgressLayout = (LinearLayout) rowView.findViewById(R.id.tvChannelProgressLayout);
			// getTimestamp() and getLength() are used here as start and end times in seconds since
			// the epoch. Both are printed as HH:mm, and the progress bar appears only when an end
			// time is set.
			if (channel.getTimestamp() > 0) {
				Date st = new Date(channel.getTimestamp() * 1000);
				SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.UK);
				String startTime = fmt.format(st);
				if (channel.getLength() > 0) {
					Date et = new Date(channel.getLength() * 1000);
					fmt = new SimpleDateFormat("HH:mm", Locale.UK);
					startTime += " - " + fmt.format(et);
					long curSec = AppUtils.currentTimeSeconds();
					int progress = 0;
					// Progress is clamped to 0 before the start and to 100 after the end. For
					// example, start 1000, end 4600 and current time 1900 give 900 * 100 / 3600 =
					// 25.
					if (curSec <= channel.getTimestamp())
						progress = 0;
					else if (curSec >= channel.getLength())
						progress = 100;
					else
						progress = (int) Math.ceil((curSec - channel.getTimestamp()) * 100 / (channel.getLength() - channel.getTimestamp()));
					tvChannelPos.setProgress(progress);
					tvChannelProgressLayout.setVisibility(View.VISIBLE);
				} else
					tvChannelProgressLayout.setVisibility(View.GONE);
				tvChannelSS.setText(startTime);
			} else {
				tvChannelSS.setText("");
				tvChannelProgressLayout.setVisibility(View.GONE);
			}
			tvChannelSS.setTextColor(Color.WHITE);
			tvChannelProgramm.setTextColor(Color.WHITE);

			LinearLayout tvChannelEPG = (LinearLayout) rowView.findViewById(R.id.tvChannelEPG);
			tvChannelEPG.setVisibility((channel.getTitle() != null) ? View.VISIBLE : View.GONE);

			return rowView;
		}
		if (isGroup(it)) {
			MediaCollection group = (MediaCollection) it;
			rowView = convertView;
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.iptv_stb_tv_group_item, null);
			}
			((TextView) rowView.findViewById(R.id.tvGroupName)).setText(group.getLabel());
			return rowView;
		}
		return rowView;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public void setHasFocus(boolean value) {
		if (hasFocus != value) {
			hasFocus = value;
			notifyDataSetChanged();
		}
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Rebuilds the flat list. Groups with no entries are dropped, and each remaining group is
	 * added as a header followed by its channels, so A{1,2}, B{}, C{3} becomes [A, 1, 2, C, 3].
	 */
	public void setGroups(List<MediaCollection> groups)
	{
		items.clear();
		for (MediaCollection group: groups) {
			if (group.getEntries().size() <= 0)
				continue;
			items.add(group);
			for (MediaInfo channel: group.getEntries())
				items.add(channel);
		}
		notifyDataSetChanged();
	}

	@Override
	public boolean isEmpty() {
		return items.isEmpty();
	}

	/**
	 * Only channel rows can be selected or clicked, which is why areAllItemsEnabled returns false.
	 */
	@Override
	public boolean isEnabled(int position) {
		Object it = getItem(position);
		return (it != null && isChannel(it));
	}

	@SuppressLint("NewApi")
	@Override
	public void notifyDataSetChanged()
	{
		for (DataSetObserver obs: observers)
			obs.onChanged();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
		observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		observers.remove(observer);
	}
}
