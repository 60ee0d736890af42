/*
 * Holds a list row's stop-name view so a recycled row can skip the lookup.
 */
package tw.com.ralvobex.mrt;

import android.widget.TextView;

class MrtBusHolder {
	
    TextView tvBusName;
	
}
