/*
 * Sends signed POST requests through OkGo, either as a JSON body or as a multipart form with
 * files. Both methods first check connectivity and set common headers. They then add a "sign"
 * field computed from the other parameters and hand the caller's tag and StringCallback to OkGo.
 */
package com.cn.dortara.jsgzlibrary.request;

import com.cn.dortara.jsgzlibrary.base.ActivityStackManager;
import com.cn.dortara.jsgzlibrary.utils.CommonUtils;
import com.cn.dortara.jsgzlibrary.utils.HttpConfig;
import com.cn.dortara.jsgzlibrary.utils.DortaraNotaryApi;
import com.cn.dortara.jsgzlibrary.utils.ToastUtils;
import com.gm.Algorithm;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.request.PostRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RequestHelper {
    public static void postJson(String url, Map data, Object tag, StringCallback callback) {
        // Without a network the method shows a toast and returns without touching the callback, so
        // no onStart, onError or onFinish runs.
        if(!CommonUtils.isNetworkAvailable(DortaraNotaryApi.getInstance().application)){
            ToastUtils.showToast(ActivityStackManager.getInstance().peekActivity(),"请在设置中打开网络");
            return;
        }
        try {
            HttpConfig.setCommonHeaders();
            JSONObject object = new JSONObject();
            if (data != null) {
                // The sign is computed over the parameters before "sign" is added and is then put
                // into the caller's own map, so the map passed in ends up with an extra key.
                String toSignString = CommonUtils.buildSortedParams(data);
                Algorithm gmAlgorithm = new Algorithm();
                String signedText = CommonUtils.bytesToHex(gmAlgorithm.Enc(toSignString.getBytes("UTF-8")));
                data.put("sign", signedText);
                object = new JSONObject(data);
            } else {
                // With no data, the body carries just a millisecond timestamp and its sign.
                HashMap<String, String> baseParams = new HashMap<>();
                baseParams.put("timestamp", System.currentTimeMillis() + "");
                String toSignString = CommonUtils.buildSortedParams(baseParams);
                Algorithm gmAlgorithm = new Algorithm();
                String signedText = CommonUtils.bytesToHex(gmAlgorithm.Enc(toSignString.getBytes("UTF-8")));
                baseParams.put("sign", signedText);
                object = new JSONObject(baseParams);
            }


            // Requests are tagged with the caller's object, which OkGo can use to cancel them as a
            // group. An exception while building or sending ends the call with no callback.
            OkGo.<String>post(url).tag(tag).upJson(object).execute(callback);
        } catch (Exception e) {

        }

    }

    public static void postMultipart(String url, Map data, Map<String, File> file, Object tag, StringCallback callback) {
        if(!CommonUtils.isNetworkAvailable(DortaraNotaryApi.getInstance().application)){
            ToastUtils.showToast(ActivityStackManager.getInstance().peekActivity(),"请在设置中打开网络");
            return;
        }
        try {
            HttpConfig.setCommonHeaders();
            if (data != null) {
                String toSignString = CommonUtils.buildSortedParams(data);
                Algorithm gmAlgorithm = new Algorithm();
                String signedText = CommonUtils.bytesToHex(gmAlgorithm.Enc(toSignString.getBytes("UTF-8")));
                data.put("sign", signedText);
            } else {
                // A null data map is replaced by a new one holding only the timestamp and sign,
                // the same default as postJson.
                data = new HashMap<>();
                data.put("timestamp", System.currentTimeMillis() + "");
                String toSignString = CommonUtils.buildSortedParams(data);
                Algorithm gmAlgorithm = new Algorithm();
                String signedText = CommonUtils.bytesToHex(gmAlgorithm.Enc(toSignString.getBytes("UTF-8")));
                data.put("sign", signedText);
            }


            HttpParams params = new HttpParams();
            params.put(data);

            PostRequest<String> post = OkGo.<String>post(url).tag(tag);
            // Each file entry becomes a form part named by its key, such as "file" for the face
            // photo, and is added before the signed fields.
            for (String key : file.keySet()) {
                post.params(key, file.get(key));
            }

            post.params(params).execute(callback);
        } catch (Exception e) {

        }


    }
}
