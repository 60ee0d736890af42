package tw.com.ralvobex.mrt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralvobex.app1999_android.MainActivity;
import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.network.HttpHelper;
import tw.com.ralvobex.utilities.Utilities;

/**
 * Shows live arrival times for one MRT station plus one C-Bike rental station, refreshed every
 * minute. Expects extras "Chinese", "Id", "Number", "BikeId", "MrtLat" and "MrtLon"; with no
 * extras the first getString call throws.
 */
@Instrumented
public class MrtMapDetail extends Activity {

    // Log.d() TAG
    private static final String TAG = "MrtMapDetail";

    // Variables for MrtMapDetail
    private ImageButton busInfo;                       // busInfo button

    // Variables for MrtMapDetail
    Bundle _bundle;
    private LinearLayout _linLay;

    private TableLayout _oTLay, _rTLay;

    private TextView station_plat1_o;
    private TextView netxt_min_plat1_o;
    private TextView sec_min_plat1_o;
    private TextView station_plat2_o;
    private TextView netxt_min_plat2_o;
    private TextView sec_min_plat2_o;

    private TextView station_plat1, station_plat2,
            netxt_min_plat1,
            sec_min_plat1,
            netxt_min_plat2,
            sec_min_plat2,
            bike_station_name,
            bike_count,
            bike_avaivable,
            mrtName;
    private JSONArray _mrtArray;
    Map<String, String> bikeMap = new HashMap<>();
    final String MRT_URL = "http://203.0.113.10/k1999/link.php?sid=";
    public static final String BIKE_URL = "http://www.c-bike.com.tw/xml/stationlist.aspx";

    // semaphore lets the UI update only after both MRT and bike responses have arrived
    boolean semaphore = true, mrtLineSemaphore = false;
    HttpHelper _httpHelperMrt = new HttpHelper(), _httpHelperBike = new HttpHelper(),
            _httpHelperMrtU, _httpHelperBikeU;
    List<Map<String, String>> bikeList = new ArrayList<>();

    String responseStr;
    private Timer mTimer;
    private TimerTask mTimerTask;

    // Variables function bar
    private ImageButton call1999;                   // call1999 button
    private ImageButton map;                        // mrt map button
    private ImageButton camera;                     // camera button
    private ImageButton setting;                    // setting button
    private ImageButton back;                       // return button
    private ImageButton mainmenu;                   // mainmenu button
    PopupWindow mPop;                                     // PopMenu windows
    RelativeLayout mRoot;                           // RelativeLayout

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mrt_map_detail);

        call1999 = (ImageButton) findViewById(R.id.call1999);
        map = (ImageButton) findViewById(R.id.map);
        camera = (ImageButton) findViewById(R.id.camera);
        setting = (ImageButton) findViewById(R.id.setting);

        mRoot = (RelativeLayout) findViewById(R.id.main);

        back = (ImageButton) findViewById(R.id.back);
        busInfo = (ImageButton) findViewById(R.id.search_bus_nearby);
        _linLay = (LinearLayout) findViewById(R.id.progress_wheel);
        mrtName = (TextView) findViewById(R.id.now_lookup);

        _oTLay = (TableLayout) findViewById(R.id.orangeline);
        _rTLay = (TableLayout) findViewById(R.id.redline);

        station_plat1 = (TextView) findViewById(R.id.station_platform_1);
        station_plat2 = (TextView) findViewById(R.id.station_platform_2);

        netxt_min_plat1 = (TextView) findViewById(R.id.min_next_train_platform_1);
        netxt_min_plat2 = (TextView) findViewById(R.id.min_next_train_platform_2);

        sec_min_plat1 = (TextView) findViewById(R.id.min_2nd_train_platform_1);
        sec_min_plat2 = (TextView) findViewById(R.id.min_2nd_train_platform_2);

        bike_station_name = (TextView) findViewById(R.id.name_of_rental);
        bike_count = (TextView) findViewById(R.id.count_of_bikes);
        bike_avaivable = (TextView) findViewById(R.id.count_of_available_bikes);

        // PopUpMenu的初始化動作
        initPopMenu();

        // 隱藏PopMenu
        if (mPop != null && mPop.isShowing()) {
            mPop.dismiss();
        }

        /**
         * onClick to
         *  back button
         */
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Call Utilities class to let phone vibrate
                Utilities.vibratePhone();

                // back to MrtMap
                finish();
            }
        });

        // Set up call1999, map, camera and setting bottom buttons
        mainmenu = (ImageButton) findViewById(R.id.mainmenu);
        Utilities.setupBottomFunctionEvent(call1999, map, camera, setting, MrtMapDetail.this, mPop, mRoot);

        // mainmenu button as a big back button to MainActivity
        Utilities.mainMenuButtonClick(mainmenu, MrtMapDetail.this, MainActivity.class);

        // Extras passed in from the previous activity
        _bundle = getIntent().getExtras();

        // Set uo MrtName in Main UI
        mrtName.setText(String.format(getResources().getString(R.string.krt_station_lookup), _bundle.getString("Chinese")));

        // Initialize the line tables
        if (_bundle.getString("Id").contains("R")) {
            if (_bundle.getString("Id").contains("O")) {
                _oTLay.setVisibility(View.VISIBLE);

                station_plat1_o = (TextView) findViewById(R.id.station_platform_1_o);
                station_plat2_o = (TextView) findViewById(R.id.station_platform_2_o);

                netxt_min_plat1_o = (TextView) findViewById(R.id.min_next_train_platform_1_o);
                netxt_min_plat2_o = (TextView) findViewById(R.id.min_next_train_platform_2_o);

                sec_min_plat1_o = (TextView) findViewById(R.id.min_2nd_train_platform_1_o);
                sec_min_plat2_o = (TextView) findViewById(R.id.min_2nd_train_platform_2_o);
                // Set only when the Id holds both "R" and "O". updateUI then reads four MRT
                // records instead of two, and the orange-line TextViews are looked up only in this
                // case.
                mrtLineSemaphore = true;
            }
        } else {
            // Ids without "R" reuse the red-line table and recolour it orange rather than showing
            // the second table.
            _rTLay.setBackgroundColor(getResources().getColor(R.color.krt_orange));
        }

        // Set HTTP method of the connections to MRT and C-Bike OpenData
        _httpHelperMrt.setHTTPMethod("NUTF8");
        // Each HttpHelper is started once in getMrtBikeInfo; the timer refreshes use fresh
        // instances from updateInfo.
        _httpHelperBike.setHTTPMethod("NUTF8");

        /**
         *  Set MRT JSON callback
         *  setHTTPResponseListener ---> getResponseSuccessfully()
         */
        _httpHelperMrt.setHTTPResponseListener(new HttpHelper.HTTPResponseListener() {
            @Override
            public void getResponseSuccessfully(String _responseStr) {
                try {
                    JSONObject mrtResult = new JSONObject(_responseStr);    // To create JSON object of MRT records
                    _mrtArray = mrtResult.getJSONArray("MRT");              // To create JSON array of MRT records
                    // Logs record 0 and so throws inside the try when the "MRT" array is empty.
                    // The pairing step below still runs after a parse error, leaving _mrtArray
                    // as it was.
                    Log.d(TAG, _mrtArray.getJSONObject(0).toString());      // Show JSONObject on logcat
                } catch (Exception e) {
                    e.printStackTrace();
                }

                initialReplyArrived();
            }

            @Override
            public void getResponseFailed() {
                Log.d(TAG, "FAILED");
                // A failed request still completes the pair, so the other reply is drawn.
                initialReplyArrived();
            }
        });

        /**
         *  setHTTPResponseListener ---> getResponseSuccessfully()
         *  Set Bike XML callback
         */
        _httpHelperBike.setHTTPResponseListener(new HttpHelper.HTTPResponseListener() {
            @Override
            public void getResponseSuccessfully(String _responseStr) {
                try {
                    bikeList = XmlReaderForMrt.xmlParse(_responseStr);  // List of bike stations get from xmlParse
                    for (Map<String, String> _map : bikeList) {         // Get every station map in station list
                        // StationID is called on the map without a null check; a station entry
                        // missing that tag throws and ends the loop early. When several entries
                        // match, the last one wins.
                        if (_map.get("StationID").equals(_bundle.getString("BikeId")))  // And get bike station records
                            bikeMap = _map;                             // which equals original _bundle
                    }
                    Log.d(TAG, bikeMap.toString());                     // Show bikeMap on logcat
                } catch (Exception e) {
                    e.printStackTrace();
                }

                initialReplyArrived();
            }

            @Override
            public void getResponseFailed() {
                Log.d(TAG, "FAILED");
                // A failed request still completes the pair, so the other reply is drawn.
                initialReplyArrived();
            }
        });

        /**
         * onClick to
         * get bus info
         * of searchMrtStation near
         */
        busInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Missing coordinates come back from getDouble as 0.0 and are passed on unchanged.
                Double _lat, _lon;
                _lat = _bundle.getDouble("MrtLat");
                _lon = _bundle.getDouble("MrtLon");
                // To pass bundle to next activity
                Intent intent = new Intent(MrtMapDetail.this, MrtBusSearch.class);
                Bundle bundle = new Bundle();
                bundle.putDouble("MrtLat", _lat);
                bundle.putDouble("MrtLon", _lon);

                Utilities.vibratePhone();

                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        /**
         * mTimerTask to make sure that
         * the information is updated regularly
         * in every minute
         */
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread. updateInfo builds new helpers there, and
                // their callbacks end in updateUI.
                updateInfo(MRT_URL + _bundle.getString("Number"), BIKE_URL);
            }
        };

        // getMrtBikeInfo to
        // start HttpHelperMrt and
        // HttpHelperBike requests
        getMrtBikeInfo(MRT_URL + _bundle.getString("Number"), BIKE_URL);
        /**
         * Execute task every 60 seconds
         */
        mTimer.schedule(mTimerTask, 60000, 60000);
    }

    // To destroy elements properly to ease the burden of the system
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancel the timer first so no new refresh helpers are created while the current ones are
        // being cancelled.
        mTimer.cancel();
        _httpHelperMrt.cancel(true);
        _httpHelperMrt = null;
        _httpHelperBike.cancel(true);
        _httpHelperBike = null;
        // The refresh helpers exist only after the timer has fired at least once, hence the null
        // checks.
        if (_httpHelperMrtU != null) {
            _httpHelperMrtU.cancel(true);
            _httpHelperMrtU = null;
        }
        if (_httpHelperBikeU != null) {
            _httpHelperBikeU.cancel(true);
            _httpHelperBikeU = null;
        }
    }

    // getMrtBikeInfo to
    // start HttpHelperMrt and
    // HttpHelperBike requests
    public void getMrtBikeInfo(String _MUrl, String _BUrl) {
        try {
            // Trigger HttpHelperMrt to connect twd OpenData URL
            _httpHelperMrt.execute(_MUrl);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Trigger HttpHelperBike to connect twd OpenData URL
            _httpHelperBike.execute(_BUrl);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetch new JSON and Bike XML files from
     * MRT and C-Bike OpenDataURL,
     * update tv when responseStr back
     */
    public void updateInfo(String _MUrl, String _BUrl) {
        _httpHelperMrtU = new HttpHelper();
        _httpHelperBikeU = new HttpHelper();

        _httpHelperMrtU.setHTTPMethod("NUTF8");
        _httpHelperBikeU.setHTTPMethod("NUTF8");

        _httpHelperMrtU.setHTTPResponseListener(new HttpHelper.HTTPResponseListener() {
            // To update JSON
            @Override
            public void getResponseSuccessfully(String _responseStr) {
                try {
                    JSONObject mrtResult = new JSONObject(_responseStr);    // To create JSON object of MRT records
                    _mrtArray = mrtResult.getJSONArray("MRT");  // To create JSON array of MRT records
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Unlike the initial callbacks, this does not set semaphore back to true. After
                // the first pair, semaphore stays false from then on, so every refresh response
                // redraws on its own.
                if (!semaphore)
                    updateUI();
                else
                    semaphore = false;
            }

            /**
             * To reply when network failed
             */
            @Override
            public void getResponseFailed() {
                Log.d(TAG, "FAILED");
            }
        });

        _httpHelperBikeU.setHTTPResponseListener(new HttpHelper.HTTPResponseListener() {
            // To update Bike XML
            @Override
            public void getResponseSuccessfully(String _responseStr) {
                try {
                    bikeList = XmlReaderForMrt.xmlParse(_responseStr);  // List of bike stations get from xmlParse
                    for (Map<String, String> _map : bikeList) {         // Get every station map in station list
                        if (_map.get("StationID").equals(_bundle.getString("BikeId")))  // And get bike station records
                            bikeMap = _map;                             // which equals original _bundle
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!semaphore)
                    updateUI();
                else
                    semaphore = false;
            }

            /**
             * To reply when network failed
             */
            @Override
            public void getResponseFailed() {
                Log.d(TAG, "FAILED");
            }
        });

        try {
            // Trigger HttpHelperMrtU to connect twd OpenData URL
            _httpHelperMrtU.execute(_MUrl);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Trigger HttpHelperBikeU to connect twd OpenData URL
            _httpHelperBikeU.execute(_BUrl);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs the two initial replies, MRT and bike: only the second of them, whether it succeeded
     * or failed, hides the progress wheel and performs the first redraw.
     */
    private void initialReplyArrived() {
        if (!semaphore) {
            _linLay.setVisibility(View.GONE);
            semaphore = true;
            updateUI();
        } else
            semaphore = false;
    }

    /**
     * To update UI dynamically
     */
    private void updateUI() {
        // Record order is positional: for stations served by two lines, records 2 and 3 are the
        // red platforms and 0 and 1 the orange ones; otherwise 0 and 1 fill the single table. A
        // shorter array throws JSONException and leaves the remaining views unchanged. While no
        // valid MRT answer has come (_mrtArray null), the platform views stay as they are.
        try {
            // Setup TextView including mrt station and bike rental records
            if (mrtLineSemaphore && _mrtArray != null) {
                station_plat1.setText(_mrtArray.getJSONObject(2).getString("descr"));                   // For Main UI
                netxt_min_plat1.setText(_mrtArray.getJSONObject(2).getString("arrival"));               // For Main UI
                sec_min_plat1.setText(_mrtArray.getJSONObject(2).getString("next_arrival"));            // For Main UI
                station_plat2.setText(_mrtArray.getJSONObject(3).getString("descr"));                   // For Main UI
                netxt_min_plat2.setText(_mrtArray.getJSONObject(3).getString("arrival"));               // For Main UI
                sec_min_plat2.setText(_mrtArray.getJSONObject(3).getString("next_arrival"));            // For Main UI

                station_plat1_o.setText(_mrtArray.getJSONObject(0).getString("descr"));                   // For Main UI
                netxt_min_plat1_o.setText(_mrtArray.getJSONObject(0).getString("arrival"));               // For Main UI
                sec_min_plat1_o.setText(_mrtArray.getJSONObject(0).getString("next_arrival"));            // For Main UI
                station_plat2_o.setText(_mrtArray.getJSONObject(1).getString("descr"));                   // For Main UI
                netxt_min_plat2_o.setText(_mrtArray.getJSONObject(1).getString("arrival"));               // For Main UI
                sec_min_plat2_o.setText(_mrtArray.getJSONObject(1).getString("next_arrival"));            // For Main UI
            } else if (_mrtArray != null) {
                station_plat1.setText(_mrtArray.getJSONObject(0).getString("descr"));                   // For Main UI
                netxt_min_plat1.setText(_mrtArray.getJSONObject(0).getString("arrival"));               // For Main UI
                sec_min_plat1.setText(_mrtArray.getJSONObject(0).getString("next_arrival"));            // For Main UI
                station_plat2.setText(_mrtArray.getJSONObject(1).getString("descr"));                   // For Main UI
                netxt_min_plat2.setText(_mrtArray.getJSONObject(1).getString("arrival"));               // For Main UI
                sec_min_plat2.setText(_mrtArray.getJSONObject(1).getString("next_arrival"));            // For Main UI
            }

            // A BikeId of "0" is shown as having no bike station, with both counts set to "0".
            if (_bundle.getString("BikeId").equals("0")) {
                bike_station_name.setText(getResources().getString(R.string.krt_no_bike_station));
                bike_count.setText("0");
                bike_avaivable.setText("0");
            } else {
                // When no station matched, bikeMap keeps its last value, or is empty on first use,
                // and the views receive null text.
                bike_station_name.setText(bikeMap.get("StationName"));            // For Main UI
                bike_count.setText(bikeMap.get("StationNums1"));                  // For Main UI
                bike_avaivable.setText(bikeMap.get("StationNums2"));              // For Main UI

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }

    /**
     * initPopMenu
     */
    private void initPopMenu() {
        // Builds the popup only once; onCreate hides it if it is already showing.
        if (mPop == null) {
            View popupView = getLayoutInflater().inflate(R.layout.camera_pup, null);
            mPop = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            Utilities.initPopMenu(this, mPop);
        }
    }
}
