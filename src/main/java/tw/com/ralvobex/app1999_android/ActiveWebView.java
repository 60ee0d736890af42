/*
 * Shows a fixed web page in a WebView with JavaScript on, keeps every link the page opens inside
 * the same view, and offers a main menu button that returns to MainActivity. onStart and onStop
 * report visibility to ApplicationStateMonitor in matching pairs.
 */
package tw.com.ralvobex.app1999_android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import tw.com.ralvobex.utilities.Utilities;


@Instrumented
public class ActiveWebView extends Activity {
    WebView webView;
    ImageButton call1999, map, camera, setting, mainmenu;


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actweb);

        // Setup main menu and navigation menu button
        mainmenu = (ImageButton) findViewById(R.id.mainmenu);
        // floating navigation buttons
        call1999 = (ImageButton) findViewById(R.id.call1999);
        map = (ImageButton) findViewById(R.id.map);
        camera = (ImageButton) findViewById(R.id.camera);
        setting = (ImageButton) findViewById(R.id.setting);

        webView = (WebView) findViewById(R.id.parking_fee);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // A colour value with zero alpha makes the view transparent, so the layout behind it shows
        // until the page paints.
        webView.setBackgroundColor(0x00000000);

        // A chrome client lets the page's JavaScript dialogs and similar browser requests be
        // handled instead of dropped.
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            // Loading the URL here and returning true keeps navigation in this WebView rather than
            // handing links to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

        });
        webView.loadUrl("http://app1999.kcg.gov.tw/mobile/active/active.html");
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        // Opens MainActivity and then finishes this activity, so going back from the main screen
        // does not return here.
        mainmenu.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ActiveWebView.this, MainActivity.class);
                Utilities.vibratePhone();
                startActivity(intent);
                ActiveWebView.this.finish();
            }
        });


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
