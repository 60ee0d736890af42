/*
 * Holds the three text views of one activity list row: event, period and location.
 */
package tw.com.ralvobex.activity;

import android.widget.TextView;

//ViewHolder.java
class ViewHolder {
    TextView tvEvent;
    TextView tvPeriod;
    TextView tvLocation;
}
