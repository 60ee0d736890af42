/*
 * Shows the rows of the local SQLite table "mail" as a newest-first list and opens a detail screen
 * for a tapped row. onCreate binds the views, builds the popup that the shared bottom-bar handlers
 * need and wires the back and main-menu buttons. It then calls fetchDataFromDatabase, which opens
 * the database, copies the cursor rows into a list of maps, binds them through a SimpleAdapter and
 * closes the cursor, database and helper before returning. A tap passes the row's ID to ControlSQL
 * and sends its fields as string extras to MayorMailDetail. onStart and onStop report the
 * activity's lifecycle to the performance agent's state monitor.
 */
package tw.com.ralvobex.mail;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.com.ralvobex.app1999_android.MainActivity;
import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.sql.ControlSQL;
import tw.com.ralvobex.sql.MailStruct;
import tw.com.ralvobex.sql.SQLiteHelper;
import tw.com.ralvobex.utilities.Config;
import tw.com.ralvobex.utilities.Utilities;

@Instrumented
public class MayorMailList extends Activity {

    ImageButton call1999, map, camera, setting;
    RelativeLayout mRoot;
    PopupWindow mPop;
    private TextView title, mail_id, date, notyet;
    private SQLiteHelper dbHelper;
    private SQLiteDatabase db;
    private Cursor cursor;
    ArrayList<MailStruct> mailstruct;
    private ImageButton mainmenu, back;
    private SimpleAdapter simpleAdapter;
    private ListView listView;
    private ProgressDialog _progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maillist);
        listView = (ListView) findViewById(R.id.maillist);
        title = (TextView) findViewById(R.id.title);
        mail_id = (TextView) findViewById(R.id.mail_id);
        date = (TextView) findViewById(R.id.date);
        notyet = (TextView) findViewById(R.id.notyet);
        back = (ImageButton) findViewById(R.id.back);
        mainmenu = (ImageButton) findViewById(R.id.mainmenu);
        call1999 = (ImageButton) findViewById(R.id.call1999);
        map = (ImageButton) findViewById(R.id.map);
        camera = (ImageButton) findViewById(R.id.camera);
        setting = (ImageButton) findViewById(R.id.setting);

        mRoot = (RelativeLayout) findViewById(R.id.main);
        // The popup has to exist before the next call, because Utilities.setupBottomFunctionEvent
        // receives the mPop reference itself, and a null here is what the bottom buttons would
        // get.
        initPopMenu();
        if (mPop != null && mPop.isShowing())
        {
            mPop.dismiss();
        }

        Utilities.setupBottomFunctionEvent(call1999, map, camera, setting, this, mPop, mRoot);
        Utilities.mainMenuButtonClick(mainmenu, this, MainActivity.class);

        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MayorMailList.this.finish();
                Utilities.vibratePhone();
            }
        });

        // Runs last because it writes into listView and notyet, which are only looked up above.
        fetchDataFromDatabase();
    }

    private void initPopMenu() {
        // The null check keeps a single popup per activity instance if this is called again.
        if (mPop == null) {
            View popView = getLayoutInflater().inflate(R.layout.camera_pup,
                    null);
            mPop = new PopupWindow(popView,
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.WRAP_CONTENT);
            Utilities.initPopMenu(getApplication(), mPop);
        }
    }

    public void OnStart() {
        super.onStart();
    }

    /**
     * Called only from onCreate, so the list shows the table as it was when the activity was
     * created; whatever it opened is closed in the finally block.
     */
    void fetchDataFromDatabase() {
        try {
            dbHelper = new SQLiteHelper(MayorMailList.this, "info.db", null,
                    Config.DB_VERSION);
            db = dbHelper.getWritableDatabase();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // Config.DB_VERSION is shared static state, so the raised number stays for every later
            // helper opened in this process, not just for the retry here.
            Config.DB_VERSION++;
            // reopened at the raised version, so the helper itself upgrades from the stored one
            dbHelper = new SQLiteHelper(MayorMailList.this, "info.db", null,
                    Config.DB_VERSION);
            db = dbHelper.getWritableDatabase();
        }
        mailstruct = new ArrayList<MailStruct>();
        try {
            // "ID DESC" puts the largest ID first: with IDs 1, 2 and 3 stored, the list shows 3,
            // 2, 1, and position 0 is the row with ID 3.
            cursor = db.query("mail", null, null, null, null, null, "ID DESC");

            if (cursor != null) {
                // On an empty table getCount is 0, so the loop is skipped and an empty adapter is
                // still bound, leaving the "not yet" placeholder visible.
                cursor.moveToFirst();
                List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
                // The placeholder layout and its text are hidden only when at least one row came
                // back; nothing here shows them again.
                if (cursor.getCount() >= 1) {
                    LinearLayout layout = (LinearLayout) findViewById(R.id.notyetlayout);
                    layout.setVisibility(View.GONE);
                    notyet.setVisibility(View.GONE);
                }
                // Columns are read by position: 0 row ID, 1 case number, 2 mail ID, 3 receive
                // flag, 4 creation date, 5 title, 6 body text. A change in the table's column
                // order changes what each key holds.
                for (int i = 0; i < cursor.getCount(); i++) {
                    Map<String, Object> item = new HashMap<String, Object>();
                    item.put("ID",
                            cursor.getString(0));
                    // A case number of "0" is shown as the localized not-yet text, and that text,
                    // not "0", is what later goes out as the CASE_ID extra.
                    if (cursor.getString(1).equals(
                            "0")) {
                        item.put("Case_ID",
                                getResources().getString(
                                        R.string.mail_casenotyet));
                    } else {
                        item.put("Case_ID",
                                cursor.getString(1));
                    }

                    item.put("Mail_ID",
                            cursor.getString(2));
                    // unread mails ("0") get the "new" icon
                    if (cursor.getString(3).equals(
                            "0")) {
                        item.put("image", R.drawable.u360_p4_new);
                    } else {
                        item.put("image", R.drawable.u360_p4_read);
                    }
                    item.put("Receive",
                            cursor.getString(3));
                    item.put("Create_Date",
                            cursor.getString(4));
                    item.put("Title",
                            cursor.getString(5));
                    item.put("Context",
                            cursor.getString(6));
                    items.add(item);
                    Log.v("items", String.valueOf(item));
                    cursor.moveToNext();
                }
                // Only image, Title, Case_ID and Create_Date are drawn in each row; Receive,
                // Mail_ID and Context ride along in the map for the click handler.
                simpleAdapter = new SimpleAdapter(MayorMailList.this, items,
                        R.layout.mailcontent, new String[] {
                        "image", "Title",
                        "Case_ID", "Create_Date" },
                        new int[] { R.id.mail_image, R.id.title, R.id.mail_id,
                                R.id.date });
                listView.setAdapter(simpleAdapter);
                listView.setSelection(0);
                simpleAdapter.notifyDataSetChanged();
                // The handler reads items, the same list the adapter shows, so the clicked
                // position indexes the matching map.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        Utilities.vibratePhone();
                        Intent intent = new Intent(MayorMailList.this,
                                MayorMailDetail.class);
                        // The row ID goes to ControlSQL before the detail screen starts, so the
                        // row is updated from this list rather than from the detail screen.
                        ControlSQL
                                .updateMailreceive(
                                        MayorMailList.this,
                                        String.valueOf(items.get(position).get(
                                                "ID")));
                        // Every value is passed through String.valueOf, so the extras are plain
                        // strings under upper-case keys.
                        Bundle bundle = new Bundle();
                        bundle.putString("CASE_ID", String.valueOf(items
                                .get(position).get("Case_ID")));
                        bundle.putString("TITLE", String.valueOf(items
                                .get(position).get("Title")));
                        bundle.putString("MAIL_ID", String.valueOf(items
                                .get(position).get("Mail_ID")));
                        bundle.putString("DATE", String.valueOf(items.get(
                                position).get("Create_Date")));
                        bundle.putString("CONTEXT", String.valueOf(items.get(
                                position).get("Context")));
                        intent.putExtras(bundle);
                        MayorMailList.this.startActivity(intent);
                    }
                });
            }

        } catch (Exception e) {
            // A failure inside the query or the row loop is only logged; because binding happens
            // after the loop, such a failure leaves the list without an adapter.
            e.printStackTrace();
        } finally {
            // The database and helper are closed also when the query failed. The list keeps
            // working after this because the adapter holds copied strings, not the cursor.
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
                // Closing the helper under the same check relies on dbHelper being assigned
                // whenever db is.
                dbHelper.close();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports the start to the monitor after the framework's own onStart, pairing with
        // activityStopped in onStop.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
