/*
 * Fetches or refreshes an SDK access token and ends a session, each through a signed HTTP GET run
 * on an AsyncTask. The public start methods build a query with getHttpParams and pass it to
 * requestToken on a worker thread. When the init or refresh task finishes, it fires the registered
 * AccountInitCallback on the main thread. requestToken stores the token, a sync time in seconds
 * and the max lock seconds in the QualelioLogin singleton, and records the outcome in initToken
 * for getInitResult. Exit builds its own signed query from the session and user id that the
 * singleton already holds.
 */
package com.qualelio.pwdlogin.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.qualelio.android.stat.QualelioLog;
import com.qualelio.pwdlogin.common.Util;

import org.json.JSONObject;

public class QualelioAccountInit {

    /**
     * Set true as soon as a fetch or refresh starts, then overwritten by requestToken with the
     * real outcome, so getInitResult returns true while a request is still running.
     */
    private boolean initToken = false;//SDK access token 获取状态

    private Context mContext;

    public QualelioAccountInit(Context mContext) {
        super();
        this.mContext = mContext;
    }

    public void initQualelioSDK(String qualelio_appId, String qualelio_appKey) {
        initToken = true;
        InitQualelioSDK initQualelioSDK = new InitQualelioSDK();
        initQualelioSDK.execute(qualelio_appId, qualelio_appKey);
    }

    public void refreshQualelioToken(String qualelio_appId, String qualelio_appKey) {
        initToken = true;
        RefreshQualelioToken refreshQualelioToken = new RefreshQualelioToken();
        refreshQualelioToken.execute(qualelio_appId, qualelio_appKey);
    }

    public void exitQualelioSDK() {
        ExitQualelioSDK exitQualelioSDK = new ExitQualelioSDK();
        exitQualelioSDK.execute();
    }

    /**
     * Returns the token only when the reply parses, has status_code "0" and carries a non-empty
     * token. Every other path returns null and clears initToken, apart from the catch case below.
     * Null or empty params skip the request, return null and leave initToken untouched.
     */
    private String requestToken(String params) {
        String token = null;
        String response = null;
        if (params != null && params.length() > 0) {
            QualelioLog.getQualelioLog().logd(
                    "QualelioAccountTool requestOrderInfo url："
                            + params);

            try {
                    response = Util.httpGet("https://account-sdk.example/account_service.php", params);
                if (response != null && response.length() > 0) {
                    QualelioLog.getQualelioLog().logd(
                            "QualelioAccountTool requestOrderInfo response length："
                                    + response.length());
                    JSONObject object = new JSONObject(response);
                    String status_code = object.optString("status_code");
                    // optString gives "" rather than null for a missing key, so the length check
                    // below is what rejects a missing token.
                    token = object.optString("token");
                    
                    System.out.println("http get token: " + (token.length() > 0 ? "received" : "empty"));
                    if (status_code != null && status_code.equals("0")) {
                        if (token != null && token.length() > 0) {
                            QualelioLogin.getInstance().setQualelio_Token(token);
                            // 设置同步时间
                            long currentTime = System.currentTimeMillis()
                                    / 1000;
                            QualelioLogin.getInstance().setCurrentTime(currentTime);
                            initToken = true;
                            
                            String externString=object.optString("extends");
                            // A missing "extends" key yields an empty string, and this constructor
                            // then throws. The catch sees that the token is already set and counts
                            // the fetch as a success, with the token and time stored but the lock
                            // seconds left unchanged.
                            JSONObject externObj=new JSONObject(externString);
                            int lockTime=externObj.optInt("max_lock_sec"); 
                            QualelioLogin.getInstance().setMaxLockSec(lockTime);
                        }else{
                            initToken = false;
                            token = null;
                        }
                    }else{
                        initToken = false;
                        token = null;
                    }
                }else{
                    initToken = false;
                    token = null;
                }
            } catch (Exception e) {
                // 回复无法解析：只有已保存token时才算成功
                initToken = token != null;
            }
        }
        return token;
    }

    /**
     * private_key is the MD5 of the current second, the literal "#qualelio#" and the app key; for
     * example, time 100 and key k hash "100#qualelio#k". The sign is the MD5 of the whole unsigned
     * query plus "&key=" and the signing key. The keys are in alphabetical order, and any change
     * to a name, value or the order changes the sign.
     */
    private String getHttpParams(String qualelio_appId, String qualelio_appKey) {
        String params = "";
        // 当前时间，单位秒
        long currentTime = System.currentTimeMillis() / 1000;
        String temp = currentTime + "#qualelio#" + qualelio_appKey;
        String privateKey = Util.MD5(temp);
        String unsign_url = "anti_robot_udid="
                + QualelioLogin.getInstance().getTm_imei()
                + "&anti_robot_udid_type=3&" + "app_id=" + qualelio_appId
                + "&private_key=" + privateKey + "&service="
                + "2001" + "&time=" + currentTime;

        String sign = Util.MD5(unsign_url + "&key="
                + "YOUR_SIGN_KEY");
        params = unsign_url + "&sign_type=MD5" + "&sign=" + sign;
        QualelioLog.getQualelioLog().logd("QualelioAccountTool getHttpParams params---"
                + params);
        return params;
    }

    public void setOnAccountInitCallback(AccountInitCallback callback) {
        initCallback = callback;
    }

    public interface AccountInitCallback {
        public void callback();
    }

    /**
     * Read by both the init and the refresh task; only the callback set last is kept, and none is
     * called while it is null.
     */
    private AccountInitCallback initCallback;

    /**
     * Ignores the token that requestToken returns; callers learn the outcome through getInitResult
     * inside the callback.
     */
    private class InitQualelioSDK extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... initparam) {
            requestToken(getHttpParams(initparam[0], initparam[1]));
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (initCallback != null)
                initCallback.callback();
        }
    }

    private class RefreshQualelioToken extends AsyncTask<String, Integer, String> {

        ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the thread that called execute. A refresh started off the main
            // thread therefore skips the dialog and leaves mProgressDialog null, which
            // onPostExecute checks before dismissing.
            if (Looper.myLooper() != Looper.getMainLooper())
                return; // 登录、注册在工作线程里刷新token，不显示进度框
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setMessage("加载中...");
            mProgressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (mProgressDialog != null)
                mProgressDialog.dismiss();
            if (initCallback != null)
                initCallback.callback();
        }

        @Override
        protected String doInBackground(String... initparam) {
            return requestToken(getHttpParams(initparam[0], initparam[1]));
        }

    }

    /**
     * Has no onPostExecute, so exiting never fires the init callback, and its result only reaches
     * the log.
     */
    private class ExitQualelioSDK extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... initparam) {
            requestExit();
            return null;
        }
    }

    /**
     * Signs app_id, service 2005, session, time and uid in alphabetical order, the same way as
     * getHttpParams. An empty reply, a reply of "null", a non-zero status or an exception all end
     * with nothing more than logging.
     */
    private void requestExit() {

        long time = System.currentTimeMillis() / 1000;
        String unsign_url = "app_id="
                + QualelioLogin.getInstance().getQualelio_appId() + "&service="
                + "2005" + "&session="
                + QualelioLogin.getInstance().getSession() + "&time=" + time + "&uid="
                + QualelioLogin.getInstance().getUserId();

        String sign = Util.MD5(unsign_url + "&key="
                + "YOUR_SIGN_KEY");
        String params = "";
        // 最终地址
        params = unsign_url + "&sign_type=MD5" + "&sign=" + sign;
        QualelioLog.getQualelioLog().logd("QualelioAccountTool requestExit params:"
                + params);

        String result = "";
        try {

            result = Util.httpGet("https://account-sdk.example/account_service.php", params);

            QualelioLog.getQualelioLog().logd("QualelioAccountTool requestExit result:"
                    + result);

            if (result != null && result.length() > 0) {
                if (!result.equals("null")) {
                    JSONObject object = new JSONObject(result);
                    String status_code = object.optString("status_code");
                    if (status_code.equals("0")) {

                        QualelioLog.getQualelioLog().logv("qualelio sdk exit!");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    public boolean getInitResult(){
        return initToken;   
    }
}
