/*
 * Caches one row's five text views so getView skips repeated lookups.
 */
package tw.com.ralvobex.bus;

import android.widget.TextView;

class StatusHolder {

	TextView tvBusName, tvEstimateTime, tvComing,tvBusId,tvMinText;

}
