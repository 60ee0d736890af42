/*
 * Shows the details of one city activity, passed in through the launching Intent's extras, and
 * wires up the shared navigation controls around it. onCreate looks up every view first, builds
 * the floating popup menu, hands the bottom buttons, the popup and the root layout to Utilities,
 * then fills the text fields from the extras. onStart and onStop report the activity's visibility
 * to the ApplicationStateMonitor in matching pairs.
 */
package tw.com.ralvobex.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import tw.com.ralvobex.app1999_android.MainActivity;
import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.utilities.Utilities;

@Instrumented
public class CityActivityDetailView extends Activity {

    /**
     * Header buttons: back closes this screen, mainmenu goes to MainActivity through Utilities.
     */
    private ImageButton back, mainmenu;
    /**
     * Bottom navigation buttons, wired together with mPop and mRoot in onCreate.
     */
    ImageButton call1999, map, camera, setting;
    /**
     * Floating menu, created once by initPopMenu and kept for the life of the activity.
     */
    PopupWindow mPop;
    RelativeLayout mRoot;

    private TextView title;
    private TextView description;
    private TextView activePeriod;
    private TextView place;
    private TextView contact;

    /**
     * Builds the popup from the camera_pup layout only on the first call, full width and as tall
     * as its content; later calls reuse the existing window, and further setup of it is left to
     * Utilities.initPopMenu.
     */
    private void initPopMenu() {
        if (mPop == null) {
            LayoutInflater inflater = getLayoutInflater();
            View popview = inflater.inflate(R.layout.camera_pup, null);
            mPop = new PopupWindow(popview,
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            Utilities.initPopMenu(this, mPop);
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        //新增活動詳細內容
        title = (TextView) findViewById(R.id.title);
        description = (TextView) findViewById(R.id.description);
        activePeriod = (TextView) findViewById(R.id.activePeriod);
        place = (TextView) findViewById(R.id.place);
        contact = (TextView) findViewById(R.id.contact);
        back = (ImageButton) findViewById(R.id.back);

        // Setup main menu and navigation menu button
        mainmenu = (ImageButton) findViewById(R.id.mainmenu);
        // floating navigation buttons
        call1999 = (ImageButton) findViewById(R.id.call1999);
        map = (ImageButton) findViewById(R.id.map);
        camera = (ImageButton) findViewById(R.id.camera);
        setting = (ImageButton) findViewById(R.id.setting);
        mRoot = (RelativeLayout) findViewById(R.id.main);

        /** init floating menu Layout **/
        initPopMenu();
        // Makes sure the menu starts hidden before its buttons are wired up.
        if (mPop != null && mPop.isShowing()) {
            mPop.dismiss();
        }
        /** 處理各按鈕Click event **/
        Utilities.setupBottomFunctionEvent(call1999, map, camera, setting, this, mPop, mRoot);
        Utilities.mainMenuButtonClick(mainmenu, this, MainActivity.class);

        //回上頁
        back.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Vibrates as click feedback before closing, which returns to whatever screen
                // started this one.
                Utilities.vibratePhone();
                finish();
            }
        });
        // Every field comes from the extras keys title, contact, activePeriod, place and
        // description, so the caller must put all of them in the Intent.
        Bundle bunde = this.getIntent().getExtras();
        // The title drops all spaces and newlines, so "Spring Fair\n" shows as "SpringFair"; the
        // other fields keep their text and get a localized label in front.
        title.setText(bunde.getString("title").replace(" ", "").replace("\n", ""));
        contact.setText(this.getResources().getString(R.string.act_contact) + bunde.getString("contact"));
        activePeriod.setText(this.getResources().getString(R.string.act_date) + bunde.getString("activePeriod"));
        place.setText(this.getResources().getString(R.string.act_place) + bunde.getString("place"));
        description.setText(bunde.getString("description"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with activityStopped in onStop, so each start reported has a matching stop.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
