/*
 * Reports whether the device has any network connection, reaching the ConnectivityManager through
 * the Context given at construction.
 */
package tw.com.ralvobex.app1999_android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 確認網路連線狀態
 */
public class ConnectionDetector {
    private Context _context;

    // Constructor
    public ConnectionDetector(Context context) {
        this._context = context;
    }

    /**
     * 檢查網路
     */
    public boolean isConnectingToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) _context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true on the first network in CONNECTED state; a missing service, a null list or
        // no connected network all give false.
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
