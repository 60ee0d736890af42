/*
 * Lets the user look up service cases. On creation it lists the cases stored locally in the
 * work_data table of info.db, newest ID first. A search posts the keyword to a remote query
 * service on a background thread, and if results come back, parserdata swaps the list for the
 * parsed cases. Tapping a row in either list opens CallCenterQueryDetail with that row's fields in
 * a Bundle. The worker thread and the UI thread share the repost field and the progress dialog,
 * and every path through post dismisses the dialog through _handler.
 */
package tw.com.ralvobex.question;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import tw.com.ralvobex.app1999_android.MainActivity;
import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.sql.SQLiteHelper;
import tw.com.ralvobex.utilities.App;
import tw.com.ralvobex.utilities.Config;
import tw.com.ralvobex.utilities.Utilities;

@Instrumented

public class CallCenterQuery extends Activity {
	/**
	 * Passed through Config.serverUrl in post to build the request target for each search.
	 */
	public static final String uriAPI = "https://work1999.kcg.gov.tw/api/KSEFrom_Api.asmx/Query_EFlowForm";
	private EditText keyword; 
	private Button search;
	private Cursor cursor;
	private SimpleAdapter simpleAdapter;
	private ListView reportlistView;
	/**
	 * Created on the UI thread in onCreate, so dismissProgressDialog can post dialog work to it
	 * from the worker thread.
	 */
	private Handler _handler;
	ImageButton camera,call1999, map, setting;
	PopupWindow mPop;
	RelativeLayout mRoot;
	private ImageButton mainmenu;
	private ImageButton back;
	/**
	 * Either "1" or "2", set by searchButtonClick just before the worker thread reads it as the
	 * QueryType.
	 */
	private String searchtype;
	
	/**
	 * Static, so a value raised by the IllegalArgumentException recovery in setupLocalWorkDataList
	 * stays in use for later instances in the same process.
	 */
	private static int DB_VERSION = 1;   
	private SQLiteDatabase db;   
	private SQLiteHelper dbHelper; 
	/**
	 * Response body after the &gt;/&lt; unescaping; written by post on the worker thread and read
	 * by parserdata on the UI thread.
	 */
	String repost;
    
    
	/**
	 * Created anew by each searchButtonClick; dismissProgressDialog dereferences it, so a search
	 * must have started before any dismissal.
	 */
	private ProgressDialog _progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.question_search);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		_handler = new Handler();
		keyword = (EditText)this.findViewById(R.id.keyword);
		search=(Button) this.findViewById(R.id.search);
		call1999=(ImageButton)this.findViewById(R.id.call1999);
		map=(ImageButton)this.findViewById(R.id.map);
		camera=(ImageButton)this.findViewById(R.id.camera);
		setting=(ImageButton)this.findViewById(R.id.setting);

		reportlistView = (ListView)findViewById(R.id.questionlist);
		mRoot = (RelativeLayout)this.findViewById(R.id.main);
		
        mainmenu =(ImageButton)this.findViewById(R.id.mainmenu);
        back = (ImageButton)this.findViewById(R.id.back);
        
        // The popup is built only once per instance; a popup that is already showing is closed.
        initPopMenu();
		if(mPop!=null&&mPop.isShowing()){
			mPop.dismiss();
		}
		
		// Each time the screen is created, a prompt dialog appears whose single button only closes
		// it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);			
		builder.setMessage(getApplicationContext().getString(R.string.question_search))
		.setPositiveButton(getApplicationContext().getString(R.string.search_start), new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int id){
				dialog.cancel();	
			}
		});
		builder.show();
		
        // Fills the list from the local database before any search, so the screen opens with the
        // stored cases.
        setupLocalWorkDataList();
        Utilities.setupBottomFunctionEvent(call1999, map, camera, setting, this, mPop, mRoot);
        Utilities.mainMenuButtonClick(mainmenu, this, MainActivity.class);
        
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Utilities.vibratePhone();
                finish();
            }
        });
	}
	/**
	 * Click handler for the search button. It shows the progress dialog, hides the keyboard, picks
	 * the query type and starts a thread that runs post.
	 */
	public void searchButtonClick(View v){
		Utilities.vibratePhone();
		// The dialog is shown before the empty check, so the empty branch has to dismiss it
		// itself.
		_progressDialog = ProgressDialog.show(this, "",this.getResources().getString(R.string.onprocessing));
	    final String key=keyword.getText().toString();
	    InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
	    // An empty keyword only shows a toast; no request is sent.
	    if(keyword.getText().toString().equals("")){
        	Toast.makeText(this, "keywords is null", Toast.LENGTH_LONG).show();
        	_progressDialog.dismiss();
        	return;



        }
	    // Query type 1 needs exactly 12 characters beginning with INS in any case: "INS123456789"
	    // and "ins123456789" give "1", while "INS12" (length 5) or "ABC123456789" give "2".
	    if(key.length()==12){
	    	if(key.substring(0, 3).equalsIgnoreCase("INS")){
	    		searchtype="1";
	    	}else{
	    		searchtype="2";
	    	}
	    }else{
	    	searchtype="2";
	    }


	    // The network call runs off the UI thread; its results come back through runOnUiThread and
	    // _handler.
	    Thread thread = new Thread(new Runnable() {

	        @Override
	        public void run() {
	        	 post(key,searchtype);

	        }
	    });
	    thread.start();
	}
	/**
	 * Opens info.db through SQLiteHelper, reads every work_data row ordered by ID descending,
	 * builds one map per row and binds five of its keys to the reportcontent row layout. The
	 * finally block closes the cursor and the helper, so the adapter and the click listener work
	 * only from the copied maps.
	 */
	private void setupLocalWorkDataList() {
		try {
			dbHelper = new SQLiteHelper(this, "info.db", null, DB_VERSION);   
			db = dbHelper.getWritableDatabase(); 			
			cursor = db.query("work_data", null, null, null, null, null, "ID DESC");
			
		
			if(cursor != null) {
				// Columns are read by fixed position (1, 3, 5, 6, 7, 9, 10 and 12 to 15), so the
				// table's column order must match these indexes.
				cursor.moveToFirst();
				List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		        
				if(cursor.getCount() != 0) {
					for(int i = 0 ;i < cursor.getCount(); i++ ) {
						Map<String, Object> item = new HashMap<String, Object>();	
						String  titletemp ;
						
						item.put("fileno",cursor.getString(1));
						item.put("zipcodename",cursor.getString(3));
						item.put("informnoname", cursor.getString(5));
						item.put("informnonameitem", cursor.getString(6));
						// Literal "null" text, newlines and spaces are removed. A result over 40
						// characters is cut to 38 plus "...", so 50 characters become 41 and
						// exactly 40 stay as they are. An empty result becomes a single space.
						titletemp=cursor.getString(7).replace("null", "");
						titletemp=titletemp.replace("\n", "");
						titletemp=titletemp.replace(" ", "");
						if(titletemp.length() != 0 && titletemp.length()>40 ){
							titletemp=titletemp.substring(0, 38)+"...";	
							item.put("remark",titletemp);							
		   				}else if(titletemp.length() ==0){
		   					titletemp=" ";
		   					item.put("remark",titletemp);
		   				}else{
		   					item.put("remark",titletemp);
		   				}						
						item.put("incometime",cursor.getString(9));						
						// Column 10 holding the text "null" is shown as a blank.
						if(cursor.getString(10).equals("null")){
							item.put("replyunitname", " ");
						}
						else{
							item.put("replyunitname", cursor.getString(10));
						}
						item.put("address", cursor.getString(12));
						item.put("close_date", cursor.getString(13));
						item.put("status", cursor.getString(14));	
						item.put("bossremark", cursor.getString(15));
						items.add(item);
						cursor.moveToNext();
					}
					simpleAdapter = new SimpleAdapter(this, items, R.layout.reportcontent, 
							new String[]{"fileno","replyunitname","zipcodename","remark","incometime"},
							new int[] { R.id.fileno, R.id.replyunitname,R.id.zipcodename,R.id.remark,R.id.incometime});
					reportlistView.setAdapter(simpleAdapter);
					// The position passed to the listener indexes the items list, whose order is
					// the same as the adapter rows.
					reportlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {    //讀取詳細資料 資料庫
							Utilities.vibratePhone();
							final Intent intent=new Intent();
							Log.d("items", String.valueOf(items.get(arg2)));
							Bundle bundle=new Bundle();
							bundle.putString("fileno", String.valueOf(items.get(arg2).get("fileno")));
							bundle.putString("replyunitname", String.valueOf(items.get(arg2).get("replyunitname")));
							bundle.putString("zipcodename", String.valueOf(items.get(arg2).get("zipcodename")));
							bundle.putString("remark", String.valueOf(items.get(arg2).get("remark")));
							bundle.putString("incometime", String.valueOf(items.get(arg2).get("incometime")));
							bundle.putString("informnonameitem", String.valueOf(items.get(arg2).get("informnonameitem")));
							bundle.putString("address", String.valueOf(items.get(arg2).get("address")));							
							bundle.putString("close_date", String.valueOf(items.get(arg2).get("close_date")));
							bundle.putString("status", String.valueOf(items.get(arg2).get("status")));
							String bossremarkok=" ";
							// String.valueOf turns a missing or null value into "null", so both
							// that and a stored "null" text send a single space.
							if(!String.valueOf(items.get(arg2).get("bossremark")).equals("null")){
								bossremarkok=String.valueOf(items.get(arg2).get("bossremark"));
							}
							
							bundle.putString("bossremark", bossremarkok);
							intent.putExtras(bundle);
					    	intent.setClass(CallCenterQuery.this, CallCenterQueryDetail.class);
							CallCenterQuery.this.startActivity(intent);
						}
					});
				}		
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			// The helper is opened again at the raised version, so it upgrades the database itself.
			DB_VERSION++;
			dbHelper = new SQLiteHelper(this, "info.db", null, DB_VERSION);
			db = dbHelper.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// This also runs after the IllegalArgumentException branch has reopened the database,
			// so the helper it opened is closed here.
			if(cursor!=null)
				cursor.close();
			if(dbHelper!=null)
				dbHelper.close();
		}
	}
	/**
	 * Wraps the query type and the HTML-encoded keyword in a small XML document and posts it as
	 * the form field strXmlIn in UTF-8. On HTTP 200 it unescapes the body and extracts the text
	 * between the first rtnMessage tags. If that text equals the no-result string it shows a
	 * toast; otherwise it hands the body to parserdata on the UI thread.
	 */
	private String post(String key,String searchtype){
		   HttpPost httpRequest=new HttpPost(Config.serverUrl(uriAPI));
		   List <NameValuePair> params=new ArrayList <NameValuePair>();
		   // QueryType 1: INS-prefixed case number, 2: other keywords
		   String strSoap="<root>"+
		   			"<QueryType>"+
		   			searchtype+"</QueryType>"+
		   			"<QueryString>"+
		   			TextUtils.htmlEncode(key)+"</QueryString>"+
		   			"</root>";
			   
			   
		   	params.add(new BasicNameValuePair("strXmlIn", strSoap));
		    try { 
		    	String[] nodata2;
		    	httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));		    	 
		    	DefaultHttpClient httpClient= new DefaultHttpClient();
		    	HttpResponse httpResponse = !(httpClient instanceof HttpClient) ? httpClient.execute(httpRequest) : Instrumentation.execute(httpClient, httpRequest);
		    	if(httpResponse.getStatusLine().getStatusCode()==200){
		    		String strResult=EntityUtils.toString(httpResponse.getEntity());
		    		Log.d("repost1", strResult);
		    		// The body carries the inner XML entity-escaped; unescaping &gt; and &lt;
		    		// turns the rtnMessage tags back into markup that can be split on.
		    		repost=strResult.replace("&gt;", ">");
		    		repost=repost.replace("&lt;", "<");
		    		// A body with no rtnMessage tag makes nodata[1] throw; the generic catch below
		    		// then shows the exception message and dismisses the dialog.
		    		String[] nodata=repost.split("<rtnMessage>");
		    		nodata2=nodata[1].split("</rtnMessage>");
		    		// The dialog is dismissed before branching, and parserdata dismisses it again
		    		// after building the list.
		    		dismissProgressDialog();
		    		Log.d("Report", nodata2[0]);		    		
		    		Log.d("Resource", App.getContext().getResources().getString(R.string.report_query_no_result));
		    		
		    		// Only an exact match with the report_query_no_result resource counts as no
		    		// data; any other message goes to parserdata.
		    		if(nodata2[0].equals(App.getContext().getResources().getString(R.string.report_query_no_result))){
		    			
		    			runOnUiThread(new Runnable() {                           

		    			    @Override
		    			    public void run() {

		    			        Toast.makeText(CallCenterQuery.this, CallCenterQuery.this.getApplicationContext().getString(R.string.question_nodata) , Toast.LENGTH_SHORT).show();
		    			    }
		    			});
		    			
		    		}else{		    			
		    			
		    			runOnUiThread(new Runnable() {                           
		    			    @Override
		    			    public void run() {
                           
		    			    	// Receives the whole unescaped body, not just the rtnMessage text.
		    			    	parserdata(repost);
		    	

		    			    }
		    			});
		    			
		    		}

		    	}else{
		    		// A status other than 200 only dismisses the dialog and shows no message.
		    		dismissProgressDialog();
		    	}
		    } catch (final ClientProtocolException e) { 
		    	runOnUiThread(new Runnable() {
		    		@Override
		    		public void run() {
		    			Toast.makeText(CallCenterQuery.this, String.valueOf(e.getMessage()),
		    					Toast.LENGTH_SHORT).show();
		    		}
		    	});
		        e.printStackTrace();
		        dismissProgressDialog();
		    } catch (final IOException e) {
		    	runOnUiThread(new Runnable() {
		    		@Override
		    		public void run() {
		    			Toast.makeText(CallCenterQuery.this, String.valueOf(e.getMessage()),
		    					Toast.LENGTH_SHORT).show();
		    		}
		    	});
		        e.printStackTrace();
		        dismissProgressDialog();
		    }catch (final Exception e) {
		    	runOnUiThread(new Runnable() {
		    		@Override
		    		public void run() {
		    			Toast.makeText(CallCenterQuery.this, String.valueOf(e.getMessage()),
		    					Toast.LENGTH_SHORT).show();
		    		}
		    	});
		        e.printStackTrace();
		        dismissProgressDialog();
		    }
		    return null;
	}
	/**
	 * Touches views, so it must run on the UI thread, as post ensures. It parses the response
	 * stored in repost with CallCenterQueryParser, builds rows using the same remark rules as the
	 * local list and replaces the list's adapter and click listener.
	 */
	public void parserdata(String report){
		List<CallCenterQueryBean> qbok = CallCenterQueryParser.parser(repost); 

		reportlistView = (ListView)findViewById(R.id.questionlist);
	

		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        
			// An empty parse result yields an empty adapter, which clears the list.
			for(int i = 0 ;i < qbok.size(); i++ ){
				Map<String, Object> item = new HashMap<String, Object>();	
				String  titletemp ;
				
				item.put("fileno",qbok.get(i).getFileNo());
				item.put("replyunitname",qbok.get(i).getReplyUnitName());				
				item.put("zipcodename", qbok.get(i).getZipCodeName());
				
				// replace is called on the remark, so each parsed bean must carry a non-null
				// remark.
				titletemp=qbok.get(i).getRemark().replace("null", "");
				titletemp=titletemp.replace("\n", "");
				titletemp=titletemp.replace(" ", "");
				if(titletemp.length() != 0 && titletemp.length()>40 ){
					titletemp=titletemp.substring(0, 38)+"...";	
					item.put("remark",titletemp);							
   				}else if(titletemp.length() ==0){
   					titletemp=" ";
   					item.put("remark",titletemp);
   				}else{
   					item.put("remark",titletemp);
   				}
				item.put("incometime", qbok.get(i).getInComeTime());
				items.add(item);
				
	          } //for
				
			dismissProgressDialog();
				
			simpleAdapter = new SimpleAdapter(this, items, R.layout.reportcontent, 
					new String[]{"fileno","replyunitname","zipcodename","remark","incometime"},
					new int[] { R.id.fileno, R.id.replyunitname,R.id.zipcodename,R.id.remark,R.id.incometime});
			reportlistView.setAdapter(simpleAdapter);
			reportlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					Utilities.vibratePhone();
					final Intent intent=new Intent();
					Bundle bundle=new Bundle();
					// "self" is set to "0" only for search results; rows from the local database
					// send no such key.
					bundle.putString("self", "0");
					bundle.putString("fileno", qbok.get(arg2).getFileNo());
					bundle.putString("replyunitname", qbok.get(arg2).getReplyUnitName());
					bundle.putString("zipcodename", qbok.get(arg2).getZipCodeName());
					// The detail screen gets the full remark with "null" removed, not the
					// 38-character cut shown in the row. Local rows pass the cut version instead.
					String remarkok=qbok.get(arg2).getRemark().replace("null", "");
					bundle.putString("remark", remarkok);
					bundle.putString("incometime", qbok.get(arg2).getInComeTime());
					bundle.putString("informnonameitem", qbok.get(arg2).getInformNo());
					bundle.putString("address", qbok.get(arg2).getAddress());							
					bundle.putString("close_date",qbok.get(arg2).getClose_Date());
					bundle.putString("status", qbok.get(arg2).getStatus());
					String bossremarkok=" ";
					// A null boss remark becomes a single space; otherwise literal "null" text is
					// removed from it.
					if(qbok.get(arg2).getBossRemark()!=null){
						bossremarkok=qbok.get(arg2).getBossRemark().replace("null", "");
					}
					
					bundle.putString("bossremark", bossremarkok);
					intent.putExtras(bundle);
			    	intent.setClass(CallCenterQuery.this, CallCenterQueryDetail.class);
					CallCenterQuery.this.startActivity(intent);
				}
			});
				
	}
	/**
	 * Inflates the camera_pup layout into a full-width popup only when none exists yet, then lets
	 * Utilities.initPopMenu configure it.
	 */
	private void initPopMenu() {
		if(mPop == null){
			mPop = new PopupWindow(this.getLayoutInflater().inflate(R.layout.camera_pup, null),LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			Utilities.initPopMenu(this, mPop);
		}
	}
	/**
	 * Posts to the handler so the worker thread can call it; the dismissal itself runs on the UI
	 * thread.
	 */
	void dismissProgressDialog() {
		_handler.post(new Runnable() {
			public void run() {
				_progressDialog.dismiss();
			}
		});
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
