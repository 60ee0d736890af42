/*
 * Shows estimated arrival times for the stops of one bus route, split into two directions.
 * onCreate reads the route name, direction label and an optional direction code from the intent
 * extras, then requests the estimate service with the URL-encoded route name. Each response is
 * parsed by BusDataReader.sortToList into maps named by busKey, and checkDirection splits them
 * into goDirection and backDirection, one of which showListView binds to the list. A timer calls
 * updateInfo every minute to repeat the request, and the direction button swaps between the two
 * lists. onDestroy stops the timer and cancels both pending requests.
 */
package tw.com.ralvobex.bus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import tw.com.ralvobex.app1999_android.MainActivity;
import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.network.HttpHelper;
import tw.com.ralvobex.utilities.Utilities;

@Instrumented
public class BusStatusDetail extends Activity {

    private static final String TAG = "BusStatusDetail";
    private ListView _listView;
    private BusStatusDetailAdapter _adapter;
    private TextView busDirection, busName;
    private ImageButton back, mainmenu, call1999,
            camera, map, setting,
            btnDirection;
    HttpHelper _httpHelper, _httpHelperBusU;
    /**
     * The encoded route name is appended straight after the trailing query parameter.
     */
    final String BUS_STATUS_URL = "http://203.0.113.10/ksbus/API/GetEstimateTime.aspx?Routeid=";
    PopupWindow mPop;
    private LinearLayout _linLay;
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Only "2" starts on the back list; any other value, including the empty default when the
     * extra is absent, starts on the go list.
     */
    private String go_or_back = "";
    /**
     * True while the go list is shown and false while the back list is shown; updateInfo reads it
     * so a refresh keeps the user's choice.
     */
    boolean btnDirectionFlag = true;
    RelativeLayout mRoot;

    /**
     * Builds the popup only once; it is then passed to the bottom bar setup so those buttons can
     * use it.
     */
    private void initPopMenu() {
        if (mPop == null) {

            mPop = new PopupWindow(getLayoutInflater().inflate(
                    R.layout.camera_pup, null), ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            Utilities.initPopMenu(this, mPop);
        }
    }

    /**
     * checkDirection and the adapter look records up by these exact strings ("Go Or Back", "Lane
     * Name", "Estimate Time1", "Estimate Time2", "UnKnow"), so renaming an entry breaks those
     * lookups.
     */
    String[] busKey = {"Lane Name", "Go Or Back", "Lane Num", "Estimate Time1", "Estimate Time2", "UnKnow", "Lane Lon", "Lane Lat"};
    /**
     * busStatusInfo holds only the latest parse and is emptied by checkDirection; the two
     * direction lists are reused, cleared and refilled on every response, and the adapter keeps a
     * reference to whichever one is shown.
     */
    List<Map<String, String>> busStatusInfo = new ArrayList<Map<String, String>>();
    List<Map<String, String>> backDirection = new ArrayList<Map<String, String>>();
    List<Map<String, String>> goDirection = new ArrayList<Map<String, String>>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bus_action_list);

        call1999 = (ImageButton) findViewById(R.id.call1999);
        map = (ImageButton) findViewById(R.id.map);
        camera = (ImageButton) findViewById(R.id.camera);
        setting = (ImageButton) findViewById(R.id.setting);

        mRoot = (RelativeLayout) findViewById(R.id.main);

        back = (ImageButton) findViewById(R.id.back);
        btnDirection = (ImageButton) findViewById(R.id.direction);
        busName = (TextView) findViewById(R.id.bus_name);
        busDirection = (TextView) findViewById(R.id.bus_direction);

        _linLay = (LinearLayout) findViewById(R.id.progress_wheel);
        _listView = (ListView) findViewById(R.id.list_action);

        initPopMenu();

        if (mPop != null && mPop.isShowing()) {
            mPop.dismiss();
        }

        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utilities.vibratePhone();
                finish();
            }
        });

        mainmenu = (ImageButton) findViewById(R.id.mainmenu);

        Utilities.setupBottomFunctionEvent(call1999, map, camera, setting, BusStatusDetail.this, mPop, mRoot);
        Utilities.mainMenuButtonClick(mainmenu, BusStatusDetail.this, MainActivity.class);

        // Final so the timer task can read the route name later; onCreate requires the launching
        // intent to carry extras.
        final Bundle _bundle = getIntent().getExtras();

        busName.setText(_bundle.getString("BusName"));
        busDirection.setText(_bundle.getString("BusDirection"));
        if (_bundle.getString("Direction") != null) {
            go_or_back = _bundle.getString("Direction");
        }
        // For direction "2" the button takes the go image, offering a switch back, and the flag is
        // set to match.
        if (go_or_back.equals("2")) {
            btnDirection.setBackgroundResource(R.drawable.bus_button_go);
            btnDirectionFlag = false;
        }

        _httpHelper = new HttpHelper();
        _httpHelper.setHTTPMethod("NUTF8");
        _httpHelper.setHTTPResponseListener(new HttpHelper.HTTPResponseListener() {

            @Override
            public void getResponseSuccessfully(String response) {
                try {

                    // Err_100 and Err_200 each show a dialog whose button only closes it; the list
                    // is left as it was, which is empty on the first load.
                    if (response.contains("Err_100")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(BusStatusDetail.this);
                        builder.setTitle(getResources().getString(R.string.bus_error));
                        builder.setMessage(getResources().getString(R.string.bus_err100));
                        builder.setPositiveButton(getResources().getString(R.string.mail_back), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    } else if (response.contains("Err_200")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(BusStatusDetail.this);
                        builder.setTitle(getResources().getString(R.string.bus_error));
                        builder.setMessage(getResources().getString(R.string.bus_err200));
                        builder.setPositiveButton(getResources().getString(R.string.mail_back), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    } else {
                        busStatusInfo = BusDataReader.sortToList(response.toCharArray(), busKey);

                        checkDirection();

                        // The first load picks its list from the direction extra rather than from
                        // btnDirectionFlag.
                        if (go_or_back.equals("2")) {
                            showListView(backDirection);
                        } else {
                            showListView(goDirection);

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached after a handled error or a caught exception as well. getResponseFailed
                // hides the progress wheel too.
                _linLay.setVisibility(View.GONE);
            }

            @Override
            public void getResponseFailed() {
                Log.d("TAG", "FAILED");
                _linLay.setVisibility(View.GONE);
                Toast.makeText(BusStatusDetail.this, R.string.server_http_error, Toast.LENGTH_LONG).show();
            }
        });

        // Toggling only swaps between lists already split from the last response; it makes no
        // request.
        btnDirection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Utilities.vibratePhone();

                if (btnDirectionFlag == true) {
                    btnDirection.setBackgroundResource(R.drawable.bus_button_go);
                    btnDirectionFlag = false;
                    showListView(backDirection);
                } else {
                    btnDirection.setBackgroundResource(R.drawable.bus_button_back);
                    btnDirectionFlag = true;
                    showListView(goDirection);
                }
            }
        });

        try {
            // UTF-8 encoding makes a route name with spaces or non-ASCII characters valid in the
            // query string.
            String _encodePath = URLEncoder.encode(_bundle.getString("BusName"), "utf-8");
            _httpHelper.execute(BUS_STATUS_URL + _encodePath);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    String _path = URLEncoder.encode(_bundle.getString("BusName"), "utf-8");
                    updateInfo(BUS_STATUS_URL + _path);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        };
        // Refresh the estimates every minute
        mTimer.schedule(mTimerTask, 60000, 60000);
    }

    private boolean strspn(String go_or_back, String string) {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the timer first stops further updateInfo calls; the refresh helper is checked
        // for null because it exists only after the first tick.
        mTimer.cancel();
        _httpHelper.cancel(true);
        _httpHelper = null;
        if (_httpHelperBusU != null) {
            _httpHelperBusU.cancel(true);
            _httpHelperBusU = null;
        }
    }

    /**
     * Builds a new helper on every tick and replaces _httpHelperBusU, so onDestroy cancels only
     * the most recent refresh request.
     */
    public void updateInfo(String _url) {
        Log.d("123", "1m loop");
        _httpHelperBusU = new HttpHelper();
        _httpHelperBusU.setHTTPMethod("NUTF8");
        _httpHelperBusU.setHTTPResponseListener(new HttpHelper.HTTPResponseListener() {

            @Override
            public void getResponseSuccessfully(String response) {
                try {
                    // Any response containing "Err" is ignored silently and the current list stays
                    // on screen; refreshes never touch the progress wheel.
                    if (response.contains("Err")) {

                    } else {
                        busStatusInfo = BusDataReader.sortToList(response.toCharArray(), busKey);

                        checkDirection();

                        if (btnDirectionFlag) {
                            showListView(goDirection);
                        } else {
                            showListView(backDirection);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void getResponseFailed() {
                Log.d("BusStatusDetail", "FAILED");
            }
        });

        try {
            _httpHelperBusU.execute(_url);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new adapter is built for each call, and setSelection(0) scrolls back to the top, so every
     * refresh resets the scroll position.
     */
    public void showListView(List<Map<String, String>> showList) {
        _adapter = new BusStatusDetailAdapter(this, showList);
        _listView.setAdapter(_adapter);
        _listView.setSelection(0);
        _adapter.notifyDataSetChanged();
    }

    /**
     * Records whose "Go Or Back" is exactly "1" go to goDirection and every other value goes to
     * backDirection; for values "1", "2", "1" the go list gets two records and the back list one.
     * A record without that key throws, and both response listeners catch the exception.
     */
    public void checkDirection() {
        goDirection.clear();
        backDirection.clear();
        for (int i = 0; i < busStatusInfo.size(); i++) {
            Map<String, String> _map = busStatusInfo.get(i);
            if (_map.get("Go Or Back").equals("1")) {
                goDirection.add(_map);
            } else {
                backDirection.add(_map);
            }
        }
        // Only the outer list is emptied; its maps live on in the two direction lists.
        busStatusInfo.clear();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Reports this activity's start and stop to the application state monitor so it can track
        // foreground state.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }

}
