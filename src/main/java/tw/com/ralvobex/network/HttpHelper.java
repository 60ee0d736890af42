/*
 * Runs one HTTP GET or POST against a server path on a background thread and hands the body text
 * to a listener on the UI thread. Every instance shares one static HttpClient, which the first
 * constructor call creates through MySSLSocketFactory. The listener, the parameters and the method
 * must be set before execute(). doInBackground resolves the path through Config.serverUrl and
 * picks a request helper from _method. onPostExecute then reports a null body as a failure and any
 * other string as a success.
 */
package tw.com.ralvobex.network;

import android.os.AsyncTask;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.Instrumentation;

import tw.com.ralvobex.utilities.Config;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpHelper extends AsyncTask<String, Void, String>
{
    private static final String TAG = "HttpHelper";
    /**
     * Holds the last body returned by doInBackground, or null; each run overwrites it.
     */
    private String _resultString;
    private String _method;

    /**
     * onPostExecute calls this without checking it, so setHTTPResponseListener must be called
     * before execute().
     */
    HTTPResponseListener _responseListener;
    public interface HTTPResponseListener 
    {
        void getResponseSuccessfully(String responseContent);
        void getResponseFailed();
    }
    private List<NameValuePair> _params;
    /**
     * A single client shared by every HttpHelper, so connection setup is done only once per
     * process.
     */
    private static HttpClient _httpClient = null;
	/**
	 * Leaves _method null, so setHTTPMethod must be called before execute() because doInBackground
	 * calls _method.equals.
	 */
	public HttpHelper()
	{
    	if (_httpClient == null)
    		_httpClient = MySSLSocketFactory.createMyHttpClient();
	}
    public HttpHelper(String url, String method)
    {
    	if (_httpClient == null)
    		_httpClient = MySSLSocketFactory.createMyHttpClient();
        _method = method;
        _params = null;
    }
    public void setHTTPResponseListener(HTTPResponseListener httpResponseListener)
    {
        _responseListener = httpResponseListener;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        
    }
    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);

        // A null body means the request threw, had no entity or was a POST without parameters; an
        // empty string still counts as success.
        if (null == result)
            _responseListener.getResponseFailed();
        else
            _responseListener.getResponseSuccessfully(result);
    }
    /**
     * GET requests send these as a query string and POST requests send them as a form body; null
     * or empty means no query for GET and no request at all for POST.
     */
    public void setParams(List<NameValuePair> incNameValuePairs)
    {
        this._params = incNameValuePairs;
    }
    public void setHTTPMethod(String method)
    {
    	_method = method;
    }
    @Override
    protected String doInBackground(String ...urls)
    {
        // Only the first argument is read; it is a path that Config.serverUrl turns into the full
        // address.
        String _urlString = Config.serverUrl(urls[0]);

        Log.v(TAG, _urlString);
        Log.v(TAG, _method);
        // Method names are case-sensitive: only "post" posts and only "NUTF8" selects the
        // undecoded GET; any other value, for example "get", takes the GET that reads an
        // undeclared charset as UTF-8.
        if (_method.equals("post")) {
            _resultString = post_url_contents(_urlString, _params);
        }
        else if (_method.equals("NUTF8")) {
        	_resultString = get_url_contents(_urlString, _params,"NUTF8");
        }
        else {
        	_resultString = get_url_contents(_urlString, _params);
        }
        return _resultString;
    }

    /**
     * The third argument is only an overload marker and is never read. The body is returned
     * exactly as EntityUtils decoded it, with its default for a body that declares no charset.
     */
    private String get_url_contents(String url, List<NameValuePair> params, String test) {
        HttpEntity _resultEntity;
        try {
        	// Example: with params a=1 and b="x y" the request URL becomes url?a=1&b=x+y, encoded
        	// as UTF-8.
        	StringBuilder sb = new StringBuilder(url);
            if (params != null && params.size() != 0)
            {
            	sb.append("?");
            	sb.append(URLEncodedUtils.format(params, "UTF-8"));
            }
            HttpGet _httpget = new HttpGet(sb.toString());
            HttpClient client = _httpClient;
    		HttpResponse resp = null;
            // A non-null client always takes the Instrumentation.execute branch, which runs the
            // request through the monitoring agent's wrapper.
            if (client instanceof HttpClient)
        		resp =  Instrumentation.execute(client, _httpget);
            else
        		resp =  client.execute(_httpget);
            _resultEntity = resp.getEntity();
            if (_resultEntity != null) {
            	   return EntityUtils.toString(_resultEntity);
            }
        } catch (Exception e) {
            // Any network, protocol or decoding exception is printed and turned into the null
            // return below.
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Same request as the overload above; only the decoding of a body that declares no charset
     * differs.
     */
    private String get_url_contents(String url, List<NameValuePair> params) {
        HttpEntity _resultEntity;
        try {
        	StringBuilder sb = new StringBuilder(url);
            if (params != null && params.size() != 0)
            {
            	sb.append("?");
            	sb.append(URLEncodedUtils.format(params, "UTF-8"));
            }
            HttpGet _httpget = new HttpGet(sb.toString());
            HttpClient client = _httpClient;
    		HttpResponse resp = null;
            if (client instanceof HttpClient)
        		resp =  Instrumentation.execute(client, _httpget);
            else
        		resp =  client.execute(_httpget);
            _resultEntity = resp.getEntity();
            if (_resultEntity != null) {
                // A declared charset is used as declared; a body sent without one is read as
                // UTF-8.
                return EntityUtils.toString(_resultEntity, "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String post_url_contents(String url, List<NameValuePair> params)
    {
        HttpEntity _resultEntity;
        try {
            HttpPost _httPost = new HttpPost(url);
            // Without parameters no request is sent and null is returned, so the listener gets
            // getResponseFailed.
            if (params != null && params.size() > 0)
            {
                // Parameters go in the body as application/x-www-form-urlencoded text encoded as
                // UTF-8.
                _httPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            }
            else
            {
            	return null;
            }
            HttpClient client = _httpClient;
    		HttpResponse resp = null;
            if (client instanceof HttpClient)
        		resp =  Instrumentation.execute(client, _httPost);
            else
        		resp =  client.execute(_httPost);
            _resultEntity = resp.getEntity();
            if (_resultEntity != null) {
                // Unlike the default GET, no UTF-8 fallback is passed here, so an undeclared
                // charset uses EntityUtils' own default.
                return EntityUtils.toString(_resultEntity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
