package tw.com.ralvobex.map;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * ViewHolder for bus info view
 */
class BusHolder {
	
	/**
	 * Cached row views, so they are looked up only once.
	 */
	ImageView ivIcon;
	TextView tvTitle;
	TextView tvTag;
	
}
