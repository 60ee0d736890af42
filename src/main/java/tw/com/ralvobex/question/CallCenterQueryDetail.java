/*
 * Shows the details of one case from the Intent extras that CallCenterQuery's list click listeners
 * fill. It wires the same bottom function bar, popup and main-menu button as the search screen,
 * and back closes this screen. Which fields are displayed depends on whether the address extra is
 * a single space.
 */
package tw.com.ralvobex.question;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import tw.com.ralvobex.app1999_android.MainActivity;
import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.utilities.Utilities;

@Instrumented

public class CallCenterQueryDetail extends Activity {
	private TextView fileno;
	private TextView replyunitname;
	private TextView zipcodename;
	private TextView remark;
	private TextView incometime;
	private TextView informno;
	private TextView address;
	private TextView close_date;
	private TextView status;
	private TextView bossremark;
	private ImageButton back;
	ImageButton camera,call1999, map, setting;
	PopupWindow mPop;
    RelativeLayout mRoot;
	private ImageButton mainmenu;
	@Override
	public void  onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.reportdetail);	
	    
		fileno = (TextView)this.findViewById(R.id.fileno);
		replyunitname = (TextView)this.findViewById(R.id.replyunitname);
		zipcodename = (TextView)this.findViewById(R.id.zipcodename);
		remark = (TextView)this.findViewById(R.id.remark);
		incometime = (TextView)this.findViewById(R.id.incometime);
		informno = (TextView)this.findViewById(R.id.informno);
		address = (TextView)this.findViewById(R.id.address);
		close_date = (TextView)this.findViewById(R.id.close_date);
		status = (TextView)this.findViewById(R.id.status);	
		bossremark = (TextView)this.findViewById(R.id.bossremark);
		back = (ImageButton)this.findViewById(R.id.back);
		mainmenu = (ImageButton)this.findViewById(R.id.mainmenu);
		
		call1999=(ImageButton)this.findViewById(R.id.call1999);
		map=(ImageButton)this.findViewById(R.id.map);
		camera=(ImageButton)this.findViewById(R.id.camera);
		setting=(ImageButton)this.findViewById(R.id.setting);
		
		mRoot = (RelativeLayout)this.findViewById(R.id.main);
		
		// The popup is built once per instance, and a popup that is already showing is closed.
		initPopMenu();
		if(mPop!=null&&mPop.isShowing()){
			mPop.dismiss();
		}
		
		Utilities.setupBottomFunctionEvent(call1999, map, camera, setting, this, mPop, mRoot);
		Utilities.mainMenuButtonClick(mainmenu, this, MainActivity.class);
        
		
		back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Utilities.vibratePhone();
            	finish();
            }
        });
		
		
		// The extras bundle must exist, and remark must always be present because replace is
		// called on it. bossremark is needed only when the full view is shown.
		Bundle bunde = this.getIntent().getExtras();
		Log.d("unit", String.valueOf(bunde.getString("replyunitname")));
		// An address of exactly one space selects the short view: address, close date, status and
		// boss remark are left unset and the Reply section is hidden with GONE.
		if(bunde.getString("address").equals(" ")){
			fileno.setText(bunde.getString("fileno"));
			informno.setText(bunde.getString("informnonameitem"));
			incometime.setText(bunde.getString("incometime"));
			replyunitname.setText(bunde.getString("replyunitname"));
			zipcodename.setText(bunde.getString("zipcodename"));
			// Newlines and spaces are removed before display, so "a b\nc" shows as "abc".
			remark.setText(bunde.getString("remark").replace("\n", "").replace(" ", ""));
			LinearLayout reply=(LinearLayout)this.findViewById(R.id.Reply);
			reply.setVisibility(View.GONE);
		}else{
			fileno.setText(bunde.getString("fileno"));
			replyunitname.setText(bunde.getString("replyunitname"));
			zipcodename.setText(bunde.getString("zipcodename"));
			remark.setText(bunde.getString("remark").replace("\n", "").replace(" ", ""));
			incometime.setText(bunde.getString("incometime"));
			informno.setText(bunde.getString("informnonameitem"));
			address.setText(bunde.getString("address"));
			close_date.setText(bunde.getString("close_date"));
			status.setText(bunde.getString("status"));	
			// Both callers always put a non-null bossremark, either a single space or text, so
			// replace has a value to work on here.
			bossremark.setText(bunde.getString("bossremark").replace("\n", "").replace(" ", ""));
		}
	}
	/**
	 * Same one-time popup setup as the search screen, using the camera_pup layout at full width.
	 */
	private void initPopMenu() {
		if(mPop == null){
			mPop = new PopupWindow(this.getLayoutInflater().inflate(R.layout.camera_pup, null),LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			Utilities.initPopMenu(this, mPop);
		}
	}
	/**
	 * Reports this activity's start to ApplicationStateMonitor; onStop reports the matching stop.
	 */
	@Override 
	protected void onStart() {
		super.onStart();
		ApplicationStateMonitor.getInstance().activityStarted();
	}
	
	@Override
	protected  void onStop() {
		super.onStop();
		ApplicationStateMonitor.getInstance().activityStopped();
	}
}
