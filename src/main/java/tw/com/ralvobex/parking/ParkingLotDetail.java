/*
 * Shows the details of one parking lot from the string extras of the launching intent. onCreate
 * sets the title and then calls addView once per field, in a fixed order: type, address, charge,
 * sedan, pickup, motor and bike, plus free space only when the lot is marked dynamic. Each call
 * appends a white row to the detailContent layout, holding an icon chosen by the row index and the
 * text. The shared popup menu is built before the bottom bar is wired up through Utilities,
 * because that setup takes mPop and mRoot. onStart and onStop report visibility to
 * ApplicationStateMonitor.
 */
package tw.com.ralvobex.parking;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tw.com.ralvobex.app1999_android.MainActivity;
import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.network.HttpHelper;
import tw.com.ralvobex.utilities.Utilities;

@Instrumented
public class ParkingLotDetail extends Activity {
	static final String PARKING_URL="http://203.0.113.163/k1999/linkparking.php";
	HttpHelper _httpHelper;
	List<Map<String, String>> parkingList = new ArrayList<Map<String,String>>();

	PopupWindow mPop;
	RelativeLayout mRoot;
	ImageView bar1,bar2,bar3,bar4;
	private TextView 
		title,address,
		type,sedan,bike,motor,pickup,
		charge;
	private ImageButton 
		mainmenu,back,
		call1999,map,camera,setting;	
	/**
	 * Builds the popup from camera_pup only on the first call, full width and content height, so
	 * later calls reuse the same window.
	 */
	private void initPopMenu(){
		if(mPop == null) {
			mPop = new PopupWindow(getLayoutInflater().inflate(R.layout.camera_pup, null), LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			Utilities.initPopMenu(this, mPop);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parkdetail);
		title   =(TextView) findViewById(R.id.title);
		address =(TextView) findViewById(R.id.address);
			
		mainmenu  =(ImageButton) findViewById(R.id.mainmenu);
		back   	  =(ImageButton) findViewById(R.id.back);
		call1999  =(ImageButton) findViewById(R.id.call1999);
		map       =(ImageButton) findViewById(R.id.map);
		camera    =(ImageButton) findViewById(R.id.camera);
		setting   =(ImageButton) findViewById(R.id.setting);
		mRoot = (RelativeLayout)findViewById(R.id.main);

		initPopMenu();					
		// After initPopMenu, mPop is never null, so this only closes a popup that is already
		// showing.
		if (mPop != null && mPop.isShowing()) {
			mPop.dismiss();					
		}		
		// The charge and dynamic extras must be present: replace and equals are called on them
		// directly, and a missing key returns null and throws NullPointerException.
		Bundle bunde = this.getIntent().getExtras();
		title.setText(bunde.getString("title"));
		addView(0, bunde.getString("type"));
		addView(1, bunde.getString("address"));
		// Turns HTML line breaks into newlines so the TextView shows one line per break, for
		// example "A<br/>B" becomes "A", then "B" on the next line.
		addView(2, bunde.getString("charge").replace("<br/>", "\n"));
		addView(3, bunde.getString("sedan"));
		addView(4, bunde.getString("pickup"));
		addView(5, bunde.getString("motor"));
		addView(6, bunde.getString("bike"));
		// The free space row is added only when the extra is exactly "y", matched
		// case-sensitively.
		if(bunde.getString("dynamic").equals("y")){
			addView(7, bunde.getString("freespace"));
		}

		// Must run after initPopMenu, since the bottom bar is given the popup that method creates.
		Utilities.setupBottomFunctionEvent(call1999, map, camera, setting,this, mPop,  mRoot);
		Utilities.mainMenuButtonClick(mainmenu, this, MainActivity.class);
		//back click
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
				Utilities.vibratePhone();
			}
		});
	}
	/**
	 * Appends one row to detailContent; type picks the icon and decides whether a divider comes
	 * first, and rows appear in the order of the calls.
	 */
	private void addView(int type,String text){
	    LinearLayout detailContent = (LinearLayout) this.findViewById(R.id.detailContent);
	    // A divider is drawn before every row except type 0, so dividers only sit between rows
	    // when type 0 is added first.
	    if(type != 0){
	        ImageView imageView = new ImageView(ParkingLotDetail.this);
	        imageView.setImageResource(R.drawable.u360_map_form_line);
	        detailContent.addView(imageView);
	    }
	    
	    RelativeLayout nowparking = new RelativeLayout(this);
	    nowparking.setBackgroundColor(Color.WHITE);
	    ImageView nowParkimg = new ImageView(this);
	    // The fixed id 1 is what the text's RIGHT_OF rule points to, and because each row is its
	    // own RelativeLayout, the same id in every row does not clash.
	    nowParkimg.setId(1);
	    RelativeLayout.LayoutParams imglout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	    imglout.setMargins(10,0,0,0);
	    nowparking.addView(nowParkimg,imglout);

	    TextView nowparktext = new TextView(this);
	    nowparktext.setText(text);
	    nowparktext.setBackgroundDrawable(null);
	    nowparktext.setTextColor(Color.parseColor("#222222"));
	    nowparktext.setTextSize(17);
	    RelativeLayout.LayoutParams txtlout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	    txtlout.addRule(RelativeLayout.RIGHT_OF,1);
	    // These margins are in pixels, not dp: the text sits 10 px right of the icon and 20 px
	    // down.
	    txtlout.setMargins(10,20,0,0);
	    nowparking.addView(nowparktext,txtlout);
	    detailContent.addView(nowparking);
	    
	    // A type outside 0 to 7 leaves id at 0, which passes no icon resource.
	    int id = 0;
	    switch (type) {
	    case 0:
	        id =R.drawable.tinyicon_3dparking;
	        break;
	    case 1:
	        id =R.drawable.tinyicon_add;
	        break;
	    case 2:
	        id =R.drawable.tinyicon_cash;
	        break;
	    case 3:
	        id =R.drawable.tinyicon_car;
	        break;
	    case 4:
	        id =R.drawable.tinyicon_truck;
	        break;
	    case 5:
	        id =R.drawable.tinyicon_motor;
	        break;
	    case 6:
	        id =R.drawable.tinyicon_bike;
	        break;
	    case 7:
	        id =R.drawable.ui320_tinyicon_space;
	        break;
	    default:
	        break;
	    }
	    nowParkimg.setImageResource(id);
	    
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStopped in onStop, so the monitor sees each start matched by a stop.
		ApplicationStateMonitor.getInstance().activityStarted();
	}
	@Override
	protected void onStop() {
		super.onStop();
		ApplicationStateMonitor.getInstance().activityStopped();
	}			
}
