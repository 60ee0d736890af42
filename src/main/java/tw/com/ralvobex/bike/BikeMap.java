package tw.com.ralvobex.bike;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import tw.com.ralvobex.app1999_android.R;

/** The C-Bike stations on a map. */
public class BikeMap extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bike_map);
	}
}
