package tw.com.ralvobex.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.newrelic.agent.android.instrumentation.Instrumentation;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import tw.com.ralvobex.app1999_android.R;

public class Config {
    /**
     * This is read when Config is first loaded, so any use of Config before App.onCreate leaves it
     * null for the life of the process, and haveInternet would then throw.
     */
    public static Context context = App.getContext();

    // trace flag
    public static Boolean TRACE = true;
    //server url
    public static final String SERVER_URL = "http://203.0.113.10/k1999/jts.php";
    // GCM tag
    public static String GCM_TAG = "K1999_GCM_TAG";
    // FAQ detail page tag
    public static String FAQ_TAG = "FAQ_TAG";
    // camera tag
    public static String CAMERA_TAG = "CAMERA_TAG";
    // camera upload tag
    public static String CAMERA_UPLOAD_TAG = "CAMERA_UPLOAD_TAG";
    // motion data upload tag
    public static String MOTION_TAG = "MOTION_TAG";
    // diaster tag for 里民防災
    public static String DIASTER_TAG = "DIASTER_TAG";
    // pdf viewer tag for 里民防災＿pdf檔內容
    public static String PDFVIEWER_TAG = "PDFVIEWER_TAG";
    // precaution file download tag for 里民防災
    public static String PRECAUTION_DOWNLOAD_TAG = "PRECAUTION_DOWNLOAD_TAG";
    // mayor mail tag
    public static String MAYOR_MAIL_TAG = "MAYOR_MAIL_TAG";
    // mayor mail fragment location tab tag
    public static String LOCATION_TAG = "LOCATION_TAG";
    // mayor mail fragment marker tab tag
    public static String MARKER_TAG = "MARKER_TAG";
    // mayer mail info window tag
    public static String INFO_WINDOW_TAG = "INFO_WINDOW_TAG";
    // mayor mail camera temp file uri
    public static Uri MAYOR_CAMERA_TEMP_URI = null;
    // work query camera temp file uri
    public static Uri WORK_CAMERA_TEMP_URI = null;
    // mail query camera temp file uri
    public static Uri MA_CAMERA_TEMP_URI = null;
    // setting tag
    public static String SETTINGS_TAG = "SETTINGS_TAG";

    // Google PROJECT ID
    public static final String SENDER_ID = "YOUR_SENDER_ID";

    public static final String MAIL_CHECK_URL = "http://203.0.113.10/k1999/mailsta.php";
    public static final String MAIL_CHECK_REPLY_URL= "http://203.0.113.10/k1999/repch.php";

    // camera activity result code
    public static final int CAMERA_REQUEST_CODE = 10;
    public static final int CAMERA_CANCEL_CODE = 11;
    // faq detail activity result code
    public static final int FAQ_DETAIL_REQUEST_CODE = 12;
    //PdfView
    public static final int PDF_REQUEST_CODE = 13;

    // work query activity result code
    public static final int WORK_REQUEST_CODE = 14;
    //work query
    public static final int WORK_QUERY_CODE = 15;

    // database version
    public static int DB_VERSION = 1;

    // check internet reachability
    public static boolean haveInternet() {
        // Reports true only when an active network exists and is both connected and available;
        // having no active network counts as offline.
        boolean result = false;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            result = false;
        } else {
            if(!info.isAvailable()) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    // outside-server setting: when the system property "server" is set (e.g. http://127.0.0.1:8099),
    // a request's scheme and host are replaced by it and its path and query are kept
    public static String serverUrl(String url) {
        String server = System.getProperty("server");
        if (server == null || server.length() == 0) return url;
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return path < 0 ? server : server + url.substring(path);
    }

    // check if server is reachable
    public static boolean isConnectedToServer(String address, int timeout) {
        try{
            URL myUrl = new URL(address);
            // The connection is wrapped by the New Relic instrumentation, so these checks appear
            // in its monitoring. The timeout applies to connecting only, and true means a
            // connection was opened, not that any response was read; it is closed again.
            URLConnection connection = Instrumentation.openConnection(myUrl.openConnection());
            connection.setConnectTimeout(timeout);
            connection.connect();
            if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    // shared handler
    public static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Holds 38 entries in fixed order, so a position in this array selects one array resource;
     * reordering it changes which resource each position maps to.
     */
    public static int[] zone_resource_ids = {R.array.array_1, R.array.array_2, R.array.array_3, R.array.array_4, R.array.array_5, R.array.array_6, R.array.array_7, R.array.array_8, R.array.array_9, R.array.array_10, R.array.array_11, R.array.array_12, R.array.array_13, R.array.array_14, R.array.array_15, R.array.array_16, R.array.array_17, R.array.array_18, R.array.array_19, R.array.array_20, R.array.array_21, R.array.array_22, R.array.array_23, R.array.array_24, R.array.array_25, R.array.array_26, R.array.array_27, R.array.array_28, R.array.array_29, R.array.array_30, R.array.array_31, R.array.array_32, R.array.array_33, R.array.array_34, R.array.array_35, R.array.array_36, R.array.array_37, R.array.array_38};
    public static String PRECAUTION_HOST = "http://files.example/precaution/files/";

    // grid fragment badge value
    public static Integer mailBadgeValue = 0;
    public static Integer workBadgeValue = 0;
    public static Integer newsBadgeValue = 0;
    // grid fragment button names
    public static String BtnMail =  "市長信箱";
    public static String BtnQuestion =  "報修派工";
    public static String BtnNews =  "市政新聞";
    public static String BtnActivity =  "活動資訊";
    public static String BtnTraffic =  "交通資訊";
    public static String BtnProtect =  "里民防災";
    public static String BtnCall1999 =  "直撥1999";
    public static String BtnServiceMap =  "服務地圖";
    public static String BtnCamera =  "花媽相機";
    public static String BtnSetting =  "相關設定";
    // mail fragment button names
    public static String BtnMailMayor = "寫信給市長";
    public static String BtnFAQ = "市政FAQ";
    public static String BtnMailResponseLookup = "信件回覆查詢";
    // question fragment button names
    public static String BtnRepairRequest = "報修";
    public static String BtnRepairReportLookup = "派工查詢";
    // traffic fragment button names
    public static String BtnKRT = "捷運";
    public static String BtnBus = "公車";
    public static String BtnBike = "腳踏車";
    public static String BtnParkAndTowaway = "停車拖吊";
    // parking and towaway fragment button names
    public static String BtnParkingLotInfo = "停車場資訊";
    public static String BtnParkingFeeQuery = "停車收費查詢";
    public static String BtnTrafficViolations = "違規查詢";
    public static String BtnTowawayQuery = "拖吊查詢";
}
