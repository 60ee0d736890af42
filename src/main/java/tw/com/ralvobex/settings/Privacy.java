/*
 * Shows a privacy page bundled in the app's assets inside a WebView, and keeps any link it follows
 * inside the same view. The main-menu button is wired through the shared Utilities helper. The
 * back button vibrates and closes the screen. Start and stop are reported to the New Relic
 * application state monitor.
 */
package tw.com.ralvobex.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import tw.com.ralvobex.app1999_android.MainActivity;
import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.utilities.Utilities;

@Instrumented
public class Privacy extends Activity {
    ImageButton mainmenu, back, camera, map, call1999, setting;
    WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.private_web);


        mainmenu = (ImageButton) findViewById(R.id.mainmenu);
        back = (ImageButton) findViewById(R.id.back);
        webView = (WebView) findViewById(R.id.privacy_webview);
        // Loading the URL here and returning true keeps link navigation in this WebView rather
        // than handing it to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl("file:///android_asset/Privacy.html");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        Utilities.mainMenuButtonClick(mainmenu, this, MainActivity.class);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Utilities.vibratePhone();
                Privacy.this.finish();
            }
        });


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with activityStopped in onStop, so the monitor sees when this activity is
        // visible.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
