/*
 * Keeps a title TextView and a direction TextView together.
 */
package tw.com.ralvobex.bus;

import android.widget.TextView;

class BusHolder
{
	TextView tvTitle;
	TextView tvDirection;
}
