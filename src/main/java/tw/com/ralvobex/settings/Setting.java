/*
 * Edits the user's stored profile: name, phone, mail, address, and an area and a zone picked from
 * two spinners. The profile lives in the setting table of info.db. onCreate opens the database and
 * copies the first row, if there is one, into the fields, and remembers that row's area and zone
 * indexes. The area listener rebuilds the zone spinner for the chosen area and restores the
 * remembered zone. Commit inserts through ControlSQL when the cursor is empty and otherwise
 * updates the row with id "1". Clear empties only the four text fields.
 */
package tw.com.ralvobex.settings;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;

import tw.com.ralvobex.app1999_android.MainActivity;
import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.sql.ControlSQL;
import tw.com.ralvobex.sql.SQLiteHelper;
import tw.com.ralvobex.sql.SettingStruct;
import tw.com.ralvobex.utilities.Config;
import tw.com.ralvobex.utilities.Utilities;

@Instrumented
public class Setting extends Activity {
    /**
     * Opened over the whole setting table in onCreate; commit reads its count to choose between
     * insert and update.
     */
    private Cursor cursor;// 游標
    private SQLiteHelper dbHelper;
    private SQLiteDatabase db;
    /**
     * Receives at most one item, built from the first row of the table.
     */
    ArrayList<SettingStruct> setting;
    private EditText name, tel, address, mail;
    private ImageButton commit, back, clear, mainmenu, private_web;


    public Spinner areaselector, zoneselector;
    private ArrayAdapter<CharSequence> areaadapter, zoneadapter;
    /**
     * Both stay -1 until a stored row is read; the area listener compares the area index with the
     * spinner to decide whether to keep this zone or reset it to 0.
     */
    private int _currentZoneIndex = -1;
    private int _currentAreaIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        name = (EditText) findViewById(R.id.ename);
        tel = (EditText) findViewById(R.id.etel);
        address = (EditText) findViewById(R.id.eaddress);
        mail = (EditText) findViewById(R.id.email);


        mainmenu = (ImageButton) findViewById(R.id.mainmenu);
        back = (ImageButton) findViewById(R.id.back);
        clear = (ImageButton) findViewById(R.id.clear);
        areaselector = (Spinner) findViewById(R.id.area);
        zoneselector = (Spinner) findViewById(R.id.zone);

        // The area spinner's position is what gets saved as the SECTION column, so the order of
        // this array fixes the meaning of stored values.
        areaadapter = ArrayAdapter.createFromResource(this, R.array.areaname, android.R.layout.simple_spinner_item);//設定area
        areaadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        areaselector.setAdapter(areaadapter);

        try {
            dbHelper = new SQLiteHelper(this, "info.db", null, Config.DB_VERSION);
            db = dbHelper.getWritableDatabase();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // If the helper rejects the version, it is opened again one version higher, so it
            // upgrades the database itself.
            Config.DB_VERSION = Config.DB_VERSION + 1;
            dbHelper = new SQLiteHelper(this, "info.db", null, Config.DB_VERSION);
            db = dbHelper.getWritableDatabase();
        }

        setting = new ArrayList<SettingStruct>();
        // Reads every column of every row, and the code below uses only the first row, by
        // position: 0 ID, 1 NAME, 2 TEL, 3 MAIL, 4 SECTION, 5 ZONE, 6 ADDRESS.
        cursor = db.query("setting", null, null, null, null, null, null);
        cursor.moveToFirst();

        Log.d("number", String.valueOf(cursor.getCount()));
        // On an empty table the cursor has no current row, so this check keeps the getString calls
        // from running.
        if (cursor.getCount() >= 1) {
            SettingStruct item = new SettingStruct();
            item.ID = cursor.getString(0);
            item.NAME = cursor.getString(1);
            item.TEL = cursor.getString(2);
            item.MAIL = cursor.getString(3);
            item.SECTION = cursor.getInt(4);
            item.ZONE = cursor.getInt(5);
            item.ADDRESS = cursor.getString(6);
            setting.add(item);
            Log.v("settinhsize", String.valueOf(setting.size()));
            name.setText(cursor.getString(1));
            tel.setText(cursor.getString(2));
            mail.setText(cursor.getString(3));
            areaselector.setSelection(cursor.getInt(4));		//focus到area
            _currentAreaIndex = cursor.getInt(4);
            // The zone is only remembered here, not selected, because the zone spinner gets no
            // adapter until the area listener builds one.
            _currentZoneIndex = cursor.getInt(5);
            address.setText(item.ADDRESS);
        }

        // The listeners are set after the stored indexes, so the first area callback finds the
        // same area and keeps the stored zone instead of resetting it.
        areaselector.setOnItemSelectedListener(new areaOnSelectorListener());
        zoneselector.setOnItemSelectedListener(new zoneOnSelectorListener());
        mainmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.vibratePhone();
                // Opens MainActivity and finishes this screen; edits not yet committed are
                // dropped.
                Intent aintent = new Intent(Setting.this, MainActivity.class);
                startActivity(aintent);
                finish();
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Setting.this.finish();
                Utilities.vibratePhone();
            }
        });


        clear = (ImageButton) findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Utilities.vibratePhone();
                name.setText("");
                tel.setText("");
                address.setText("");
                mail.setText("");
            }
        });

        commit = (ImageButton) findViewById(R.id.commit);
        commit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Utilities.vibratePhone();
                String newname = name.getText().toString();
                String newtel = tel.getText().toString();
                String newmail = mail.getText().toString();
                // Spinner positions are saved as plain indexes; for example, the third area and
                // the first zone are stored as 2 and 0.
                Integer newsection = areaselector.getSelectedItemPosition();
                Integer newzone = zoneselector.getSelectedItemPosition();
                String newaddress = address.getText().toString();
                // The count comes from the cursor opened in onCreate, re-read after an insert so a
                // second commit on the same screen updates the row instead of inserting again.
                if (cursor.getCount() == 0) {
                    ControlSQL.insertSettingFile(Setting.this, newname, newtel, newmail, newsection, newzone, newaddress);
                    cursor = db.query("setting", null, null, null, null, null, null);
                } else {
                    // The update always targets the row whose id is "1", not the ID read into
                    // item.ID.
                    String id = "1";
                    ControlSQL.updateSettingFile(Setting.this, id, newname, newtel, newmail, newsection, newzone, newaddress);
                }
            }
        });


    }

    /**
     * Takes a View so it has the shape of a layout click handler; it opens Privacy on top of this
     * screen without finishing it.
     */
    public void privateButtonCLick(View v) {
        Utilities.vibratePhone();
        Intent aintent = new Intent(Setting.this, Privacy.class);
        startActivity(aintent);
    }

    /**
     * Example: with a stored area of 3 and zone of 5, the first callback at position 3 matches
     * _currentAreaIndex, so zone 5 is selected. If the user then picks area 1, the index changes
     * to 1 and the zone resets to 0.
     */
    public class areaOnSelectorListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Integer area = position;
            // Config.zone_resource_ids is indexed by area position, so it needs one entry for each
            // item in the area array.
            zoneadapter = ArrayAdapter.createFromResource(Setting.this, Config.zone_resource_ids[area], android.R.layout.simple_spinner_item);
            zoneadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            zoneselector.setAdapter(zoneadapter);
            if (_currentAreaIndex != areaselector.getSelectedItemPosition()) {
                _currentAreaIndex = areaselector.getSelectedItemPosition();
                _currentZoneIndex = 0;
            }
            zoneselector.setSelection(_currentZoneIndex);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    public class zoneOnSelectorListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            // Keeps the remembered zone current, so a repeated area callback for the same area
            // restores the user's latest choice rather than the stored one.
            _currentZoneIndex = zoneselector.getSelectedItemPosition();
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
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
}
