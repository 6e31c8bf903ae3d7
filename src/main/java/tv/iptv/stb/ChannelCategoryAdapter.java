/*
 * Supplies the rows of a category list, one per MediaCollection, each showing its label and an
 * image whose URL AppConfig builds from the collection's getTotal() value. The same getTotal()
 * value is what positionOfId matches and what each row stores as its tag, and a single selected
 * flag switches the background of every row at once.
 */
package tv.iptv.stb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import app.iptv.config.AppConfig;

import app.iptv.model.MediaCollection;

import java.util.ArrayList;

import ott.iptv_gen2.stb.R;

public class ChannelCategoryAdapter extends ArrayAdapter<MediaCollection> {

	private iptvTVSTB activity;
	private boolean selected = false;
	
	public ChannelCategoryAdapter(iptvTVSTB activity, ArrayList<MediaCollection> categories) {
		super(activity, R.layout.iptv_stb_tv_cat_item, R.id.tvcName, categories);
		this.activity = activity;
	}

	/**
	 * Linear scan: when no item has getTotal() equal to groupId it returns 0, so a missing value
	 * selects the first row instead of failing. An empty adapter also gives 0.
	 */
	public int positionOfId(int groupId) {
		for (int i = 0; i < getCount(); i++)
			if (getItem(i).getTotal() == groupId)
				return i;
		return 0;
	}
	
	public void setSelected(boolean value) {
		if (selected != value) {
			selected = value;
			// getView reads the flag for every row, so all rows must be redrawn. An unchanged
			// value skips the refresh.
			notifyDataSetChanged();
		}
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (rowView == null)
			rowView = inflater.inflate(R.layout.iptv_stb_tv_cat_item, null);
		
	    if (selected)
	    	((LinearLayout) rowView.findViewById(R.id.tvcLayout)).setBackgroundResource(R.drawable.tv_selector);
	    else
	    	((LinearLayout) rowView.findViewById(R.id.tvcLayout)).setBackgroundResource(R.drawable.tv_selector_unfocused);
	    ((TextView) rowView.findViewById(R.id.tvcName)).setText(getItem(position).getLabel());
        ImageView imageView = (ImageView) rowView.findViewById(R.id.tvcImage);
        ImageLoader imLoader = ImageLoader.getInstance();
        imLoader.displayImage(AppConfig.getInstance().getGroupImageUrl(getItem(position).getTotal()), imageView, AppConfig.getInstance().getImageOptions(), AppConfig.getInstance().getImageListener()); 
        rowView.setTag(getItem(position).getTotal());
        return rowView;
	}
}
