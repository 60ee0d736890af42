package tw.com.ralvobex.parking;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import tw.com.ralvobex.app1999_android.R;

/** The parking screen: parking lots and the tow-away lookup. */
public class ParkingEntry extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parkselect);
	}
}
