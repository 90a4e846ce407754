/*
 * Builds a signed POST form body. `createSign` merges the common parameters from `getUserInfo`
 * with the caller's map in a key-sorted map, joins the non-empty entries as `key=value&...`,
 * digests that text into an uppercase `sign`, then adds `sign` and builds the `FormBody`. Each
 * constructor stores its extra fields first and then calls `createSign`, so the body is ready once
 * construction ends. The static `deviceId`, `agentid`, `idfa` and `inviterId` are shared by all
 * instances and read on every signing, so they must be set before a request is built.
 */
package com.talnodex.yuelai.net;

import com.talnodex.yuelai.utils.QUtils;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import okhttp3.FormBody;
import okhttp3.MultipartBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装post请求体
 */
@SuppressWarnings("all")
public class RequestBean {
    private static final String TAG = "RequestBean";
    /**
     * All parameters sent, including `sign`, in key order; filled at the end of `createSign`.
     */
    private Map<String, Object> allArgs;
    private String sign;
    private FormBody formBody;
    private MultipartBody multipartBody;
    private List<File> files;
    private File file;
    private int flag;
    private int flag2;
    public static String deviceId;
    public static String agentid;
    public static String idfa;
    public static String inviterId;
    public static String channelName;

    /**
     * 生成sign和formBody,
     *
     * @param map 数据为null，生成的sign中只包含用户信息和其他公用数据
     */
    public void createSign(Map<String, Object> map) {
        StringBuilder sb = new StringBuilder();
        JSONObject jsonObject = new JSONObject();
        // Sorting by key makes the signed text independent of the caller's map order, e.g. keys
        // uid, deviceid, version join as `deviceid=..&uid=..&version=..`.
        Map<String, Object> sortMap = new TreeMap<>((lhs, rhs) -> lhs.compareTo(rhs));
        getUserInfo(sortMap);
        if (map != null) {
            Set<String> keys = map.keySet();
            for (String key : keys) {
                System.out.println("createSign: " + key + "|");
            }
        }

        if (map != null) {
            // Caller entries go in after the common ones, so a caller key such as `timestamp`
            // replaces the common value.
            sortMap.putAll(map);
        }
        Set<String> keysSet = sortMap.keySet();

        for (String keyStr : keysSet) {
            Object object = sortMap.get(keyStr);
            // Empty strings are left out of the signed text but are still added to the form body
            // below, e.g. an empty `deviceid` is sent but not signed.
            if (object instanceof String) {
                String value = (String) object;
                if (value.length() == 0)
                    continue;
            }
            sb.append(keyStr);
            sb.append("=");
            sb.append(sortMap.get(keyStr));
            sb.append("&");
        }
        // Drops the trailing `&`, e.g. `a=1&b=2&` becomes `a=1&b=2`.
        sb.delete(sb.length() - 1, sb.length());
        sb.append("");
        // When `digest` fails it returns an empty string, so `sign` ends up empty.
        sign = digest(sb.toString()).toUpperCase();
        System.out.println("createSign: sign:" + sign);

        // `sign` is added only after it is computed, so it never enters its own input.
        sortMap.put("sign", sign);
        FormBody.Builder builder = new FormBody.Builder();
        for (String string : sortMap.keySet()) {
            Object object = sortMap.get(string);
            // Numbers, such as the Long `timestamp`, are turned into text. Every other value is
            // cast to String.
            if (object instanceof Integer || object instanceof Double || object instanceof Long) {
                builder.add(string, String.valueOf(sortMap.get(string)));
            } else {
                builder.add(string, (String) sortMap.get(string));
            }
            try {
                jsonObject.put(string, sortMap.get(string));
            } catch (JSONException e) {

            }
        }
        formBody = builder.build();
        allArgs = sortMap;
    }

    /**
     * @param map 获取基本公共参数
     */
    private void getUserInfo(Map<String, Object> map) {
        // `uid` and `token` are added only when the token is non-empty.
        if (!QUtils.user.getToken().equals("")) {
            map.put("uid", QUtils.user.getUid());
            map.put("token", QUtils.user.getToken());
        }
        map.put("version", QUtils.verName);
        map.put("facility", "android");
        map.put("package", "com.talnodex.soushureading");
        // `deviceid` is always present: empty when unset, and then skipped in the signed text.
        if (deviceId != null && !deviceId.equals("")) {
            map.put("deviceid", deviceId);
        } else {
            map.put("deviceid", "");
        }
        // Unix time in seconds, as a Long.
        map.put("timestamp", System.currentTimeMillis() / 1000);

        // `agentid` and `inviterId` are skipped when null or the literal text "null". `idfa` is
        // skipped when null or empty.
        if (agentid != null && !agentid.equals("null")) {
            map.put("agentid", agentid);
        }
        if (idfa != null && !idfa.equals("")) {
            map.put("idfa", idfa);
        }
        if (inviterId != null && !inviterId.equals("null")) {
            map.put("inviterId", inviterId);
        }
    }

    /**
     * 提交空请求体类型的请求
     */
    public RequestBean(){
        createSign(null);
    }

    /**
     * 以post方式向服务器提交文件，不提交其他数据
     * @param file 要提交的文件
     */
    public RequestBean(File file) {
        // Only the common parameters are signed; the file stays in the field.
        this.file = file;
        createSign(null);
    }

    /**
     * 同时向服务器提交多个文件以及数据时
     * @param files 文件list
     * @param map 数据的map类型
     */
    public RequestBean(List<File> files, Map<String, Object> map) {
        this.files = files;
        createSign(map);

    }

    /**
     * @param map map类型数据
     */
    public RequestBean(Map<String, Object> map) {
        createSign(map);
    }

    /**
     * 用于区分同一接口，需要提交不同数据时
     * @param map 需要提交的数据
     * @param flag 区分标记
     */
    public RequestBean(Map<String, Object> map,int flag){
        // The flag does not enter the signature; it only marks the request for `getFlag`.
        this.flag = flag;
        createSign(map);
    }
    public RequestBean(Map<String, Object> map,int flag,int flag2){
        this.flag = flag;
        this.flag2 = flag2;
        createSign(map);
    }

    public String getSign() {
        return sign;
    }

    /**
     * Changes only this field; `formBody` and `allArgs` keep the sign made by `createSign`.
     */
    public void setSign(String sign) {
        this.sign = sign;
    }



    public FormBody getFormBody() {
        return formBody;
    }

    public void setFormBody(FormBody formBody) {
        this.formBody = formBody;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getFlag2() {
        return flag2;
    }

    public void setFlag2(int flag2) {
        this.flag2 = flag2;
    }

    public MultipartBody getMultipartBody() {
        return multipartBody;
    }

    public void setMultipartBody(MultipartBody multipartBody) {
        this.multipartBody = multipartBody;
    }
    /**
     * 摘要算法，结果为小写十六进制字符串
     */
    public static String digest(String s) {

        try {
            MessageDigest digest = MessageDigest.getInstance("");
            byte[] bytes = digest.digest(s.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte aByte : bytes) {
                // Masking with 0xFF maps a negative byte to 0–255, e.g. -1 gives "ff". A single
                // digit such as "a" is padded to "0a".
                String shaHex = Integer.toHexString(aByte & 0xFF);
                if (shaHex.length() < 2) {
                    sb.append(0);
                }
                sb.append(shaHex);
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    public Map<String,Object> getMap(){
        // Before signing this returns a new empty map. Afterwards it returns the live map, so
        // changes to it affect this instance.
        if (allArgs == null){
            return new HashMap<>();
        }
        return allArgs;
    }
}
