/*
 * Holds one bus row's TextViews so recycled rows skip lookups.
 */
package tw.com.ralvobex.bus;

import android.widget.TextView;

class BusMapHolder {

	 TextView tvBusNum;
	 TextView tvSource;
	 TextView tvDestionation;
	 TextView tvEstimateTime;
	 TextView tvDirection;
	 TextView tvComing;
}
