/*
 * Shows a paged list of question titles from a JSON web service, with a category spinner and a
 * search field that both narrow the list. With a connection, onCreate builds the list, shows a
 * progress dialog and requests the categories, whose reply fills the spinner; choosing a spinner
 * entry clears the list and requests page 1 for that category. Pressing Enter with text clears the
 * list and requests page 1 for that text across all categories, and tapping the footer row appends
 * the next page with the current kind and text. Titles and their entries are appended together per
 * reply item, so a tapped row opens the detail screen with the matching entry's keys.
 */
package tw.com.ralvobex.faq;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralvobex.app1999_android.MainActivity;
import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.network.HttpHelper;
import tw.com.ralvobex.utilities.App;
import tw.com.ralvobex.utilities.Config;
import tw.com.ralvobex.utilities.NoDefaultSpinner;
import tw.com.ralvobex.utilities.Utilities;

@Instrumented
public class FAQActivity extends Activity{

	/**
	 * Base endpoint: the category, list and detail requests add their own query parameters to this
	 * address.
	 */
	static final String FAQ_QUERY = "https://soweb.kcg.gov.tw/JsonAPI.aspx";
	private NoDefaultSpinner _categorySpinner;
	private ListView _faqListView;
	private EditText _queryText;
	private Handler _handler;
	/**
	 * Titles shown by the list; the adapter keeps this same list object, so it is only cleared and
	 * appended in place, never replaced.
	 */
	private ArrayList<String> _faqTitleList;
	private ProgressDialog _progressDialog;
	private FAQListViewAdapter _faqAdapter;
	/**
	 * 1-based page sent as Page; reset to 1 for a new search or category and raised by one per
	 * footer tap.
	 */
	private Integer _currentPage = 1;	
	/**
	 * Kind value for list requests; "0" means no Kind parameter is sent, which lists every
	 * category.
	 */
	private String _currentKind = "0";
	/**
	 * Spinner position last chosen; position 0 is the catch-all entry seeded before the category
	 * request.
	 */
	private Integer _currentCategory = 0;
	/**
	 * Taken from the first item of the latest non-empty list reply and sent to the detail screen
	 * with whichever row is tapped, whatever page that row came from.
	 */
	private String _currentSessionCode = "";
	/**
	 * Search text reused by footer taps; cleared when a category is chosen.
	 */
	private String _currentQueryStr = "";
	/**
	 * Category entries in spinner order: index 0 is the catch-all with id "0", then one per reply
	 * item, so a spinner position indexes this list directly.
	 */
	private ArrayList<CategoryEntity> _category;
	/**
	 * Entries parallel to _faqTitleList: index i holds the keys for the title at index i.
	 */
	private ArrayList<FAQEntity> _faq;
	/**
	 * Spinner labels, kept in the same order as _category.
	 */
	private ArrayList<String> _categoryArray;
    ImageButton call1999, camera, setting, map; 
    PopupWindow mPop;
    RelativeLayout mRoot;
	private ImageButton mainmenu;
	/**
	 * Footer row inflated once; it is in the list only while the last reply was a full page.
	 */
	View footerView;
	private ImageButton back;

	/**
	 * Creates the shared lists before onCreate, so the adapter and the reply parsers all work on
	 * these same objects.
	 */
	public FAQActivity() {
		_faqTitleList = new ArrayList<String>();
		_category = new ArrayList<CategoryEntity>();
		_faq = new ArrayList<FAQEntity>();
		_categoryArray = new ArrayList<String>();  
	}
	
	/**
	 * Wires views and buttons first, then builds the list only when online; offline it shows an
	 * alert and leaves _faqAdapter null, which the Enter handler checks before acting.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq);
		
        // Pans the window when the keyboard opens instead of resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// Created on the UI thread in onCreate, so runnables posted by dismissProgressDialog run
		// on that thread.
		_handler = new Handler();
		findViewsByResourceID();
		initPopMenu();
    	if(mPop != null && mPop.isShowing())
    		mPop.dismiss();
        Utilities.setupBottomFunctionEvent(call1999, map, camera, setting, FAQActivity.this, mPop, mRoot);
		Utilities.mainMenuButtonClick(mainmenu, getApplication(),MainActivity.class);
        
		back.setOnClickListener(new View.OnClickListener() 
        {	
			@Override
			public void onClick(View v) {
				finish();
				Utilities.vibratePhone();
			}
        });
		
		_queryText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Runs only on the key-down half of Enter, so one press sends one search, and only
				// when the list was built (not when the screen opened offline).
				// Returning false lets the field handle the key too.
				if( (keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN) && _faqAdapter != null) {
					// 关闭软键盘
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(_queryText.getWindowToken(), 0);
					// The lists are cleared before the text check, so Enter on an empty field
					// empties the list without sending any request.
					resetFAQArrayList();
					
					if( _queryText.getText().toString().length() > 0 ) {
						_currentQueryStr = _queryText.getText().toString();
						_currentPage = 1;
						// A search drops the category filter: Kind "0" sends no Kind parameter,
						// even if the spinner still shows a category.
						_currentKind = "0";
						// 开始查询
						fetFaqRequest( 1, "0", _currentQueryStr);
					}
				}
				return false ;
			}
		});

		if (true == Config.haveInternet()) {
			initialization();		
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getApplicationContext().getString(R.string.network_connection_error)).setPositiveButton(getApplicationContext().getString(R.string.fb_ok), new DialogInterface.OnClickListener()
			{ 
				public void onClick(DialogInterface dialog, int id)
				{ 
					dialog.cancel();
				}
			});
			builder.show();
		}
	}
	

	@Override
	protected void onStart() {
		// Reports the start to ApplicationStateMonitor; onStop reports the matching stop.
		ApplicationStateMonitor.getInstance().activityStarted();

		super.onStart();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A dialog still waiting for a reply goes with the screen.
		if (_progressDialog != null && _progressDialog.isShowing())
			_progressDialog.dismiss();
	}

	/**
	 * Adding the hidden footer before setAdapter and removing it afterwards lets later
	 * addFooterView calls work on platform versions that accept footers only when one was present
	 * as the adapter was set.
	 */
	void initialization() {
		
		// This dialog stays up until a reply handler calls dismissProgressDialog.
		_progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.onprocessing));
		fetchCategoryRequest();	
		footerView.setVisibility(View.INVISIBLE);
		_faqListView.addFooterView(footerView);

		// The adapter receives _faqTitleList itself, so notifyDataSetChanged after appending is
		// enough to show new rows.
		_faqAdapter = new FAQListViewAdapter(App.getContext(), _faqTitleList);
		_faqListView.setAdapter(_faqAdapter);
		
		_faqListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The footer row loads the next page
				if(position == _faqTitleList.size()) {
					_currentPage = _currentPage + 1;			
					// The next page of a search keeps its query text.
					fetFaqRequest(_currentPage, _currentKind, _currentQueryStr);
				}
				else {
					Utilities.vibratePhone();
					// Any position below the footer index matches the same index in _faq, since
					// both lists are filled item by item together.
					String _selectedValue = _faqTitleList.get(position);
					Log.d(Config.FAQ_TAG, "Select item -> " + _selectedValue);
					
					Intent intent = new Intent(FAQActivity.this,FAQdetail.class);
					FAQEntity _faqEntity = _faq.get(position);
					Bundle b = new Bundle();
					// Keys are resource strings; the detail screen reads the same resource keys
					// back from its extras.
					b.putString(App.getContext().getString(R.string.SessionCode), _currentSessionCode);
					b.putString(App.getContext().getString(R.string.SeqNo), _faqEntity.getSeqNo());
					b.putString(App.getContext().getString(R.string.OrgNo), _faqEntity.getOrgNo());
					b.putString(App.getContext().getString(R.string.PubUnit), _faqEntity.getPubUnit());
					intent.putExtras(b);
					startActivityForResult(intent, Config.FAQ_DETAIL_REQUEST_CODE);
				}
			}
			
		});			
		_faqListView.removeFooterView(footerView);
		footerView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Empties both parallel lists together so their indices stay aligned, then refreshes the view;
	 * needs _faqAdapter, so it runs only after initialization.
	 */
	void resetFAQArrayList() {
		_faqTitleList.clear();
		_faq.clear();
		_faqAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Seeds index 0 of both category lists with the catch-all entry (id "0") before requesting, so
	 * the spinner has that entry even when the reply is rejected; the reply appends the real
	 * categories after it.
	 */
	void fetchCategoryRequest() {
		// Null when called outside initialization, which shows the dialog itself before calling
		// here.
		if(_progressDialog == null)
			_progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.onprocessing));
		
		// The list request that a spinner selection triggers adds the footer back only if its
		// reply is a full page.
		_faqListView.removeFooterView(footerView);

		_categoryArray.add(App.getContext().getString(R.string.UndefineKey));

		CategoryEntity _entity = new CategoryEntity();

		_entity.setUnitId("0");
		_entity.setUnitName(App.getContext().getString(R.string.UndefineKey));
		_category.add(_entity);
		
		HttpHelper _httpHelper = new HttpHelper();
		_httpHelper.setHTTPMethod("NUTF8");
        _httpHelper.setHTTPResponseListener(new HttpHelper.HTTPResponseListener() {
        	
        	public void getResponseSuccessfully(String response) {
        		
        		Log.d(Config.FAQ_TAG, response);
        		// 解析JSON，填入列表
        		initCategorySpinner(response);
        	}
        	
        	// On failure the dialog is dismissed and populateSpinner is not called, so the spinner
        	// gets no adapter.
        	public void getResponseFailed() {
        		Log.d(Config.FAQ_TAG, "FAILED");
        		dismissProgressDialog();
        	}
        });
        
        try {
        	// An empty Type value asks for the category list; its reply goes to
        	// initCategorySpinner.
        	String uri = FAQ_QUERY + "?" + "Type=";
        	_httpHelper.execute(uri);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends one list request and appends its reply to the current lists; callers that start over
	 * clear the lists first, while a footer tap does not, so pages accumulate.
	 */
	void fetFaqRequest(Integer page, String kind, String query) {
		HttpHelper _httpHelper = new HttpHelper();
		_httpHelper.setHTTPMethod("NUTF8");
		
		if(Config.TRACE)
			Log.d("page", String.valueOf(page));
		if(Config.TRACE)	
			Log.d("key", kind);
			
		// Removing the footer before sending keeps it from being tapped again while this page is
		// pending; setupFAQList re-adds it for a full page.
		_faqListView.removeFooterView(footerView);

		_httpHelper.setHTTPResponseListener(new HttpHelper.HTTPResponseListener() {
        	
        	public void getResponseSuccessfully(String response) {
        		
        		Log.d(Config.FAQ_TAG, response);
        		// 解析JSON，填入列表
        		setupFAQList(response);
        		// The dialog shown at start is dismissed by the first list reply, success or
        		// failure, or by a category request that fails.
        		dismissProgressDialog();
        	}
        	
        	public void getResponseFailed() {
        		Log.d(Config.FAQ_TAG, "FAILED");
        		dismissProgressDialog();
        	}
        });
        
        try {
        	// For example page 2, kind "5" and query "abc" give Type=Mast&Page=2&Str=abc&Kind=5
        	// after the base address; with query null and kind "0" only Type and Page are sent.
        	String uri = FAQ_QUERY + "?" + "Type=Mast" + "&Page=" + page;
        	if(query != null  && query.length() > 0)
        		uri = uri.concat("&Str=" + URLEncoder.encode(query, "UTF-8"));
        	if(!kind.equals("0"))
        		uri = uri.concat("&Kind=" + kind);
        			
 			_httpHelper.execute(uri);        	
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Starts a fresh category listing: clears the search text, resets the page, empties the lists
	 * and maps the spinner position to a Kind. Position 0 maps to "0"; position 3 sends the unitId
	 * of _category.get(3), the third category from the reply.
	 */
	private void querybyCategory(int index) {
		
		Log.d(Config.FAQ_TAG, "SPINNER Index -> " + String.valueOf(index));
		// Clearing the stored text too keeps a later footer tap from carrying an old search into
		// this category.
		_queryText.setText("");
		_currentQueryStr = "";
		
		_currentPage = 1;
		_currentCategory = index;
		resetFAQArrayList();
		Log.d("page", String.valueOf(_currentCategory));
		if(_currentCategory > 0) {
			_currentKind = _category.get(_currentCategory).getUnitId();
		}
		else {
			_currentKind = "0";
		}
		fetFaqRequest(_currentPage, _currentKind, null);
		if(_currentPage == 1)
			_queryText.setText("");
	}
	
	/**
	 * Shows _categoryArray as the spinner labels; each selection passes its position to
	 * querybyCategory, which indexes _category because both lists share one order.
	 */
	private void populateSpinner() {
		ArrayAdapter<String> _adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, _categoryArray);
		_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
	 	_categorySpinner.setAdapter(_adapter);
		_categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				querybyCategory(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
	}
	
	private void initCategorySpinner(String response) {
		try {
			JSONObject _jsonObject = new JSONObject(response);
			
			// An RS of 1 marks success. Any other value, or a reply that is not JSON, leaves only
			// the catch-all category in the spinner, whose selection still requests the list.
			if(_jsonObject.getInt("RS") == 1) {
				JSONArray _jsonArray = _jsonObject.getJSONArray("Data");
				for(int i = 0; i < _jsonArray.length(); i++) {
					JSONObject _item = _jsonArray.getJSONObject(i); 
					
					CategoryEntity _entity = new CategoryEntity();
					
					// Key names come from string resources; a missing key throws JSONException,
					// and the catch still populates the spinner with the entries added before it.
					_entity.setUnitId(_item.getString(App.getContext().getString(R.string.KindID)));
					_entity.setUnitName(_item.getString(App.getContext().getString(R.string.KindName)));
					_category.add(_entity);
					_categoryArray.add(_item.getString(App.getContext().getString(R.string.KindName)));
				}
				
				// populate category
				populateSpinner();
			}
			else {
				Log.d(Config.FAQ_TAG, "Fetch category data error");
				populateSpinner();
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			populateSpinner();
		}
	}

	/**
	 * Parses one page reply: stores the session code, toggles the footer by page size, and appends
	 * each title and entry in the same order. A non-1 RS or unparseable reply leaves the lists
	 * unchanged; a bad item mid-loop keeps the items appended before it.
	 */
	private void setupFAQList(String response) {
		
		try {
			JSONObject _jsonObject = new JSONObject(response);
			
			if(_jsonObject.getInt("RS") == 1) {
				JSONArray _jsonArray = _jsonObject.getJSONArray("Data");
				
				if(_jsonArray.length() > 0) {
					JSONObject _firstItem = _jsonArray.getJSONObject(0);
					// Only the first item's session code is kept, replacing the one from any
					// earlier page.
					_currentSessionCode = _firstItem.getString(App.getContext().getString(R.string.SessionCode));
				}
				Log.d("count", String.valueOf(_jsonArray.length()));
					
				// A full page of 20 means more may follow
				if(_jsonArray.length() == 20) {
					// fetFaqRequest removed the footer before sending, so it is added at most
					// once; with 20 rows the footer sits at position 20, and tapping it requests
					// the next page.
					_faqListView.addFooterView(footerView);
				}	
				else if(_jsonArray.length() < 20) {
					// A shorter page is the last one; a reply of 7 items drops the footer so no
					// further page can be requested.
					_faqListView.removeFooterView(footerView);
				}
				
				for(int i = 0; i < _jsonArray.length(); i++) {
					JSONObject _item = _jsonArray.getJSONObject(i); 
					_faqTitleList.add(_item.getString(App.getContext().getString(R.string.ContentKey)));
					
					FAQEntity _faqEntity = new FAQEntity();
					_faqEntity.setSeqNo(_item.getString(App.getContext().getString(R.string.SeqNo)));
					_faqEntity.setOrgNo(_item.getString(App.getContext().getString(R.string.OrgNo)));
					_faqEntity.setPubUnit(_item.getString(App.getContext().getString(R.string.PubUnit)));
					_faq.add(_faqEntity);
				}
				// One refresh after the whole page is appended, rather than one per item.
				_faqAdapter.notifyDataSetChanged();
			}
			else {
				Log.d(Config.FAQ_TAG, "Fetch faq data error");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts the dismissal to the handler made in onCreate, so it runs on the UI thread whichever
	 * thread calls the response listener.
	 */
	void dismissProgressDialog() {
		_handler.post(new Runnable() {

			@Override
			public void run() {
				_progressDialog.dismiss();
			}
			
		});
	}
	
	/**
	 * Creates the popup only once, full width and content height, from the camera_pup layout, then
	 * hands it to Utilities for setup.
	 */
	private void initPopMenu()
	{
		if (mPop == null) {   
            mPop = new PopupWindow(getLayoutInflater().inflate(
                    R.layout.camera_pup, null), LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);               
            Utilities.initPopMenu(FAQActivity.this, mPop);
        }
	}

    private void findViewsByResourceID() {
    	_categorySpinner = (NoDefaultSpinner)findViewById(R.id.categorySpinner);
		_faqListView = (ListView)findViewById(R.id.faqContent);
		_queryText = (EditText)findViewById(R.id.queryField);
		call1999 = (ImageButton) findViewById(R.id.call1999);
		map = (ImageButton) findViewById(R.id.map);
		camera = (ImageButton) findViewById(R.id.camera);
		setting = (ImageButton) findViewById(R.id.setting);
		mainmenu = (ImageButton)findViewById(R.id.mainmenu);
		back = (ImageButton) findViewById(R.id.back);
		mRoot = (RelativeLayout) findViewById(R.id.main);
		
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent so it can later be attached to the list as a footer.
		footerView =  inflater.inflate(R.layout.list_footer, null, false);
    }
    
	@Override
	protected void onStop() {
		super.onStop();
		ApplicationStateMonitor.getInstance().activityStopped();
	}
}
