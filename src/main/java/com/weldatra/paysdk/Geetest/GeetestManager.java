/*
 * Wraps the Geetest GT3 captcha SDK in one shared instance that puts a verification dialog in
 * front of an action. init builds the SDK helper and its pop-up configuration and registers this
 * object as the listener. startCheck stores a callback, then either starts the SDK flow or, when
 * verification is off, calls the callback at once. On a button click, RequestAPI fetches the
 * first-step JSON in the background and hands it to the SDK, which shows the challenge. Dialog
 * results are parsed into the challenge, validate and seccode fields that callers read afterwards,
 * and then the stored callback runs.
 */
package com.weldatra.paysdk.Geetest;

import android.content.Context;
import android.os.AsyncTask;

import com.geetest.sdk.GT3ConfigBean;
import com.geetest.sdk.GT3ErrorBean;
import com.geetest.sdk.GT3GeetestUtils;
import com.geetest.sdk.GT3Listener;
import com.weldatra.paysdk.config.MCHConstant;
import com.weldatra.paysdk.utils.MCLog;

import org.json.JSONException;
import org.json.JSONObject;

public class GeetestManager extends GT3Listener {
    private static final String TAG = "GeetestManager";

    private GT3GeetestUtils gt3GeetestUtils;
    private GT3ConfigBean gt3ConfigBean;

    /**
     * Created on the first getInstance call and shared by all callers, so isVerify and the three
     * result fields live on this one object.
     */
    private static GeetestManager instance;
    private boolean isVerify;

    /**
     * Filled from the last dialog result; if that result is not valid JSON, they keep their
     * previous values.
     */
    private String geetest_challenge = "";
    private String geetest_validate = "";
    private String geetest_seccode = "";
    private GeetestResult result;

    private GeetestManager() {
    }

    public String getGeetest_challenge() {
        return geetest_challenge;
    }

    public String getGeetest_validate() {
        return geetest_validate;
    }

    public String getGeetest_seccode() {
        return geetest_seccode;
    }

    public void setVerify(boolean verify) {
        isVerify = verify;
    }

    public boolean isVerify() {
        return isVerify;
    }

    public static GeetestManager getInstance() {
        if (instance == null) {
            instance = new GeetestManager();
        }
        return instance;
    }

    /**
     * Must run before startCheck is called with verification on, because gt3GeetestUtils is
     * assigned only here. Both timeouts are 10000 ms, that is ten seconds.
     */
    public void init(Context context) {
        gt3GeetestUtils = new GT3GeetestUtils(context);

        gt3ConfigBean = new GT3ConfigBean();
        gt3ConfigBean.setPattern(1);// 1 设置为弹出式验证框
        gt3ConfigBean.setCanceledOnTouchOutside(false);
        gt3ConfigBean.setLang(null);

        gt3ConfigBean.setTimeout(10000);// 单位：ms
        gt3ConfigBean.setWebviewTimeout(10000);// 单位：ms
        gt3ConfigBean.setListener(this);
        gt3GeetestUtils.init(gt3ConfigBean);
    }

    public void startCheck(GeetestResult callback) {
        result = callback;
        // With verification off, the callback runs at once and the three result fields are left
        // unchanged.
        if (getInstance().isVerify()) {
            gt3GeetestUtils.startCustomFlow();
        } else {
            if (callback != null) {
                callback.success();
            }
        }
    }

    @Override
    public void onDialogReady(String duration) {
        MCLog.e(TAG,"GT3BaseListener-->onDialogReady-->" + duration);
    }


    @Override
    public void onReceiveCaptchaCode(int i) {
        MCLog.e(TAG,"GT3BaseListener-->onReceiveCaptchaCode-->" + i);
    }

    @Override
    public void onDialogResult(String result) {

        MCLog.e(TAG,"GT3BaseListener-->onDialogResult-->" + result);
        try {
            JSONObject jsonObject = new JSONObject(result);
            geetest_challenge = jsonObject.optString("geetest_challenge", "");
            geetest_seccode = jsonObject.optString("geetest_seccode", "");
            geetest_validate = jsonObject.optString("geetest_validate", "");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        gt3GeetestUtils.dismissGeetestDialog();
        if (this.result != null) {
            this.result.success();
        }

    }

    @Override
    public void onStatistics(String s) {
        MCLog.e(TAG,"GT3BaseListener-->onStatistics-->" + s);
    }

    @Override
    public void onClosed(int i) {
        MCLog.e(TAG,"GT3BaseListener-->onClosed-->" + i);

    }

    @Override
    public void onSuccess(String s) {
        MCLog.e(TAG,"GT3BaseListener-->onSuccess-->" + s);
        if (this.result != null) {
            this.result.success();
        }
    }

    @Override
    public void onFailed(GT3ErrorBean gt3ErrorBean) {
        MCLog.e(TAG,"GT3BaseListener-->onFailed-->" + gt3ErrorBean.toString());

    }

    @Override
    public void onButtonClick() {
        // The first-step data must be fetched before the SDK can show the challenge.
        new RequestAPI().execute();
    }


    class RequestAPI extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Runs off the main thread; any network or parse failure is printed and the method returns
         * null.
         */
        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject jsonObject = null;
            try {
                String result = NetRequestUtils.requestGet(MCHConstant.getInstance().getJiyanInit());
                jsonObject = new JSONObject(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonObject;

        }

        @Override
        protected void onPostExecute(JSONObject result) {
            gt3ConfigBean.setApi1Json(result);
            gt3GeetestUtils.getGeetest();
        }
    }

    public interface GeetestResult{
        void success();
    }

}
