/*
 * Sends HTTP GET or POST requests to the ERP server with Apache Commons HttpClient and reports the
 * outcome to an Android Handler. request runs requestPost or requestGet on a new thread, maps the
 * string they return to a what code, and sends one Message to the caller's handler. Both request
 * helpers return the body text on HTTP 200, the text "-1" when the connection could not be made,
 * and "0" for any other failure, so callers read these sentinels rather than exceptions.
 * Credentials come from the shared ErpConstants values, which must be filled in before a request
 * runs. getAPNType separately reports the current network type.
 */
package com.welteren.erp.operate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welteren.erp.constants.ErpConstants;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpOperate {
    private static final String TAG=HttpOperate.class.getSimpleName();
    /**
     * Timeouts in milliseconds: CONNECT_TIMEOUT bounds opening the connection, and REQUEST_TIMEOUT
     * is applied as the socket read timeout (SO_TIMEOUT).
     */
    private static final int CONNECT_TIMEOUT=3000;
    private static final int REQUEST_TIMEOUT=5000;
    public static final int METHOD_GET=1;
    public static final int METHOD_POST=2;
    /**
     * These three values double as the Message.what codes sent by request. The first two, as text,
     * also serve as the sentinel results of requestGet and requestPost.
     */
    public static final int NETWORK_FAILED=-1;
    public static final int REQUEST_FAILED=0;
    public static final int REQUEST_SUCCESS=1;
    /**
     * Returns at once, because the work happens on a fresh thread and the result arrives through
     * handler on whichever thread that handler's Looper runs. Any methodType other than
     * METHOD_POST is sent as a GET.
     */
    public static void request(final Handler handler,final String url,final int methodType,final String jsonData){
        new Thread(new Runnable() {
            public void run() {
                Message msg=handler.obtainMessage();
                msg.what=NETWORK_FAILED;
                String result="";
                if(methodType==METHOD_POST){
                    result=requestPost(url,jsonData);
                }else{
                    result=requestGet(url,jsonData);
                }
                if(String.valueOf(NETWORK_FAILED).equals(result)){
                    msg.what=NETWORK_FAILED;
                }else if(String.valueOf(REQUEST_FAILED).equals(result)){
                    msg.what=REQUEST_FAILED;
                    // On a failed request the message carries a fixed JSON-like body with code 1,
                    // so a receiver that parses obj and checks code sees a non-zero code. On
                    // NETWORK_FAILED, obj stays null.
                    msg.obj="{code:1,data:0,error:\"server or data exception\"}";
                }else{
                    msg.what=REQUEST_SUCCESS;
                    msg.obj=result;
                }
                msg.sendToTarget();
            }
        }).start();
    }

    public static String requestGet(String serverUrl,String jsonData){
        String result=String.valueOf(REQUEST_FAILED);
        try {
            // Passing true makes the connection manager close the connection after each release,
            // so every call opens a fresh connection. The client is built per call and shares
            // nothing between requests.
            HttpClient httpClient=new HttpClient(new SimpleHttpConnectionManager(true));
            // Digest authentication with the ErpConstants username and password is set up only
            // when a username is present, and AuthScope.ANY offers the credentials to any host and
            // realm.
            if(ErpConstants.WELTEREN_USERNAME!=null){
                List<String> authPrefs = new ArrayList<String>();
                authPrefs.add(AuthPolicy.DIGEST);
                httpClient.getParams().setParameter(AuthPolicy.AUTH_SCHEME_PRIORITY, authPrefs);
                httpClient.getState().setCredentials(
                        AuthScope.ANY,
                        new UsernamePasswordCredentials(ErpConstants.WELTEREN_USERNAME, ErpConstants.WELTEREN_PASSWORD)
                );
            }
            GetMethod getMethod=new GetMethod(serverUrl);
            getMethod.setRequestHeader("Content-Type","application/json;charset=utf-8;");
            httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(CONNECT_TIMEOUT);
            httpClient.getParams().setContentCharset("UTF-8");
            httpClient.getParams().setParameter(HttpMethodParams.SO_TIMEOUT, REQUEST_TIMEOUT);
            getMethod.getParams().setParameter(HttpMethodParams.SO_TIMEOUT,REQUEST_TIMEOUT);
            // Non-empty jsonData is flattened into query parameters: each top-level key becomes a
            // name and getString gives its value, so {"id":7,"type":"a"} gives id=7&type=a, in the
            // order the keys iterator yields. Malformed JSON is only logged, and the request goes
            // out without a query string.
            if(jsonData!=null && !"".equals(jsonData)){
                try {
                    JSONObject obj=new JSONObject(jsonData);
                    Iterator<String> it=obj.keys();
                    NameValuePair[] pairs=new NameValuePair[obj.length()];
                    int i=0;
                    while(it.hasNext()){
                        String key=it.next();
                        String value=obj.getString(key);
                        NameValuePair pair=new NameValuePair(key,value);
                        pairs[i++]=pair;
                    }
                    getMethod.setQueryString(pairs);
                } catch (JSONException e) {
                    Log.e(TAG,e.toString(),e);
                }
            }
            // Only status 200 counts as success; any other status leaves result at "0" without
            // reading the body.
            if(httpClient.executeMethod(getMethod)==HttpStatus.SC_OK){
                result=getMethod.getResponseBodyAsString();
                Log.e(TAG,result);
            }
            getMethod.releaseConnection();
        }catch (ConnectTimeoutException e){
            Log.e(TAG,e.toString(),e);
            result=String.valueOf(NETWORK_FAILED);
        }catch (ConnectException e){
            Log.e(TAG,e.toString(),e);
            result=String.valueOf(NETWORK_FAILED);
        } catch (Exception e) {
            Log.e(TAG,e.toString(),e);
        }
        return result;
    }

    public static String requestPost(String serverUrl,String jsonData){
        String result=String.valueOf(REQUEST_FAILED);
        try {
            HttpClient httpClient=new HttpClient(new SimpleHttpConnectionManager(true));
            if(ErpConstants.WELTEREN_USERNAME!=null){
                List<String> authPrefs = new ArrayList<String>();
                authPrefs.add(AuthPolicy.DIGEST);
                httpClient.getParams().setParameter(AuthPolicy.AUTH_SCHEME_PRIORITY, authPrefs);
                httpClient.getState().setCredentials(
                        AuthScope.ANY,
                        new UsernamePasswordCredentials(ErpConstants.WELTEREN_USERNAME, ErpConstants.WELTEREN_PASSWORD)
                );
            }
            PostMethod postMethod=new PostMethod(serverUrl);
            postMethod.setRequestHeader("Content-Type","application/json;charset=utf-8;");
            httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(CONNECT_TIMEOUT);
            httpClient.getParams().setContentCharset("UTF-8");
            httpClient.getParams().setParameter(HttpMethodParams.SO_TIMEOUT, REQUEST_TIMEOUT);
            postMethod.getParams().setParameter(HttpMethodParams.SO_TIMEOUT,REQUEST_TIMEOUT);
            // Unlike requestGet, the JSON text is sent unchanged as the request body, declared as
            // application/json in UTF-8. Null or empty jsonData posts with no body.
            if(jsonData!=null && !"".equals(jsonData)){
                RequestEntity requestEntity=new StringRequestEntity(jsonData,"application/json","UTF-8");
                postMethod.setRequestEntity(requestEntity);
            }
            if(httpClient.executeMethod(postMethod)==HttpStatus.SC_OK){
                result=postMethod.getResponseBodyAsString();
            }
            postMethod.releaseConnection();
        }catch (ConnectTimeoutException e){
            Log.e(TAG,e.toString(),e);
            result=String.valueOf(NETWORK_FAILED);
        }catch (ConnectException e){
            Log.e(TAG,e.toString(),e);
            result=String.valueOf(NETWORK_FAILED);
        } catch (Exception e) {
            Log.e(TAG,e.toString(),e);
        }
        return result;
    }

    /** The type of the active network (ConnectivityManager.TYPE_*), or -1 when there is none. */
    public static int getAPNType(Context context){
        ConnectivityManager manager=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info=manager.getActiveNetworkInfo();
        // A network that exists but is not connected is reported the same way as no network, with
        // NETWORK_FAILED.
        if(info==null || !info.isConnected()){
            return NETWORK_FAILED;
        }
        return info.getType();
    }
}
