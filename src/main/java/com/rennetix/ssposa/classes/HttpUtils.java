/*
 * Sends form-encoded HTTP requests and turns their outcomes into status codes, error text and
 * handler messages. HttpRequestMethod is the core path: it posts the body, keeps the response
 * stream and status in per-thread slots, and maps common exceptions to negative codes. Callers
 * then read the stream with readMyInputStream and build messages with formatError, both on the
 * same thread. getHttpInfo wraps this on a background thread for the cloud server: it sends
 * "function$json" and translates the function name and reply into Message.what codes for a
 * Handler. The other request variants return the body, the reason phrase or bytes directly, and
 * the helpers build URLs and URL-encoded parameter strings.
 */
package com.rennetix.ssposa.classes;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONObject;

public class HttpUtils {

    // Each request thread keeps its own response stream and status.
    static  private final ThreadLocal<InputStream> inputStream = new ThreadLocal<>();
    /**
     * Plain static text shared by every thread: the last exception message, or the response body
     * for HttpRequestMethodBill.
     */
    static  private String __errmsg;
    /**
     * Each thread starts at 0; requests overwrite it with the HTTP code or a negative failure
     * code.
     */
    static  private final ThreadLocal<Integer> __status_code = ThreadLocal.withInitial(() -> 0);

    static public String errmsg(){
        return __errmsg;
    }

    static public InputStream getInputStream() {
        return inputStream.get();
    }

    /**
     * Returns the HTTP status on success. On failure it returns -1 for connection refused, -2 for
     * timeout, -3 for FileNotFoundException, -4 for unknown host, or 0 for any other exception,
     * with the exception text in __errmsg. The connect timeout is 5 s and the read timeout 50 s.
     */
    public static int HttpRequestMethod(String url,String method,String params)
    {
        try{

            HttpURLConnection httpURLConnection;

            xerr.log(url);
            if(params!=null){
                xerr.log(params);
            }

            URL _url = new URL(url);
            httpURLConnection = (HttpURLConnection) _url
                    .openConnection();
            httpURLConnection.setRequestMethod(method);
            httpURLConnection.setConnectTimeout(5 * 1000);
            httpURLConnection.setReadTimeout(50 * 1000);

            // params must be non-null here; its bytes use the platform default charset, and their
            // count becomes Content-Length.
            byte[] data = params.getBytes();
            httpURLConnection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            httpURLConnection.setRequestProperty("Content-Length",
                    String.valueOf(data.length));

            httpURLConnection.setRequestProperty("X-Forest-Client-Name",
                    "ssposa");
            httpURLConnection.setRequestProperty("X-Forest-Client-Token",
                    "YOUR_CLIENT_TOKEN");
            httpURLConnection.setRequestProperty("X-Forest-Client-Tag",
                    "J");
            // 执行http数据上传
            httpURLConnection.setDoOutput(true);
            // Writing the body opens the connection; setDoOutput must come first or
            // getOutputStream refuses.
            httpURLConnection.getOutputStream().write(data);

            // getInputStream runs before getResponseCode, so an HTTP error reply surfaces as an
            // exception, typically FileNotFoundException (-3), rather than as its code. On any
            // failure the thread's stored stream is left as it was, so read it only after a 200.
            inputStream.set(httpURLConnection.getInputStream());
            __status_code.set(httpURLConnection.getResponseCode());

        }catch(ConnectException connectException) {
            __errmsg=connectException.getMessage();
            __status_code.set(-1);
        }catch(SocketTimeoutException socketTimeoutException)
        {
            __errmsg=socketTimeoutException.getMessage();
            __status_code.set(-2);
        }catch(FileNotFoundException fileNotFoundException)
        {
            __errmsg=fileNotFoundException.getMessage();
            __status_code.set(-3);
        }catch(UnknownHostException unknownHostException)
        {
            __errmsg=unknownHostException.getMessage();
            __status_code.set(-4);
        }catch (Exception e) {
            __errmsg=e.getMessage();
            xerr.log(e);
            __status_code.set(0);
        }
        return __status_code.get();
    }

    /**
     * Makes the same request as HttpRequestMethod but reads the whole body itself. It returns a
     * two-item list: the status as text, then the body on success or the exception message on
     * failure, e.g. ["200", body] or ["-2", timeout text].
     */
    public static ArrayList<String> HttpRequestMethodBill(String url,String method,String params)
    {
        ArrayList<String> list=new ArrayList<>();
        try{

            HttpURLConnection httpURLConnection;

            URL _url = new URL(url);
            httpURLConnection = (HttpURLConnection) _url
                    .openConnection();
            httpURLConnection.setRequestMethod(method);
            httpURLConnection.setConnectTimeout(5 * 1000);
            httpURLConnection.setReadTimeout(50 * 1000);

            byte[] data = params.getBytes();
            httpURLConnection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            httpURLConnection.setRequestProperty("Content-Length",
                    String.valueOf(data.length));

            httpURLConnection.setRequestProperty("X-Forest-Client-Name",
                    "ssposa");
            httpURLConnection.setRequestProperty("X-Forest-Client-Token",
                    "YOUR_CLIENT_TOKEN");
            httpURLConnection.setRequestProperty("X-Forest-Client-Tag",
                    "J");
            // 执行http数据上传
            httpURLConnection.setDoOutput(true);
            httpURLConnection.getOutputStream().write(data);

            InputStream _inputStream=httpURLConnection.getInputStream();
            // The body is parked in the shared __errmsg so the common list-building code below can
            // return it.
            __errmsg=readMyInputStream(_inputStream);

            __status_code.set(httpURLConnection.getResponseCode());

        }catch(ConnectException connectException) {
            __errmsg=connectException.getMessage();
            __status_code.set(-1);
        }catch(SocketTimeoutException socketTimeoutException)
        {
            __errmsg=socketTimeoutException.getMessage();
            __status_code.set(-2);
        }catch(FileNotFoundException fileNotFoundException)
        {
            __errmsg=fileNotFoundException.getMessage();
            __status_code.set(-3);
        }catch(UnknownHostException unknownHostException)
        {
            __errmsg=unknownHostException.getMessage();
            __status_code.set(-4);
        }catch (Exception e) {
            __errmsg=e.getMessage();
            xerr.log(e);
            __status_code.set(0);
        }
        list.add(__status_code.get()+"");
        list.add(__errmsg);
        return list;
    }

    /**
     * 格式化错误
     * @param message
     * @return
     */
    public static String formatError(String message) {
        // 确保有*号
        if (message.indexOf('*') == -1)
            message += " *";
        // The text for the * is chosen by this thread's last status code, so formatError must run
        // on the thread that made the request. A message without * first gets " *" appended. For
        // example, after status -1 the connection-failed text replaces the *.
        String errorMessage = null;
        switch (__status_code.get()) {

            case -1: {// ConnectException

                errorMessage = message.replace("*", "服务器连接失败。");
                break;
            }
            case -2: {// socketTimeoutException

                errorMessage = message.replace("*", "服务器连接超时。");
                break;
            }
            case -3: {// FileNotFoundException

                errorMessage = message.replace("*", "请求数据不存在。");
                break;
            }
            case -4: {// UnknownHostException

                errorMessage = message.replace("*", "无法找到服务器。");
                break;
            }
            // Code 0 means an unmapped exception; String.valueOf shows its stored message, or
            // "null" if there is none.
            case 0: {

                errorMessage = message.replace("*", String.valueOf(errmsg()));
                break;
            }
            // Any other code is shown as "SC" plus the number; for example, 200 gives "SC200".
            default: {

                errorMessage = message.replace("*", "SC" + __status_code.get());
                break;
            }
        }

        xerr.log("[" + __status_code.get() + "] " + errmsg() + " - " + errorMessage);
        return errorMessage;
    }

    /**
     * Reads the stream in 2048-byte chunks to its end, closes it, and decodes with the platform
     * default charset. Any failure, including a null stream, closes what it can and rethrows as
     * RuntimeException, so callers never get null back.
     */
    public static String readMyInputStream(InputStream inputStream) {
        byte[] result = null;
        try{

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            inputStream.close();
            byteArrayOutputStream.close();
            result = byteArrayOutputStream.toByteArray();

        } catch(Exception e){

            try { inputStream.close(); } catch (Exception e1) { }
            throw new RuntimeException(e);
        }
        return new String(result);
    }

    /**
     * Returns the response reason phrase (for example "OK") rather than the body, or the exception
     * message on failure. Only the 50 s read timeout is set here.
     */
    public static String HttpRequestMethodM(String httpUrl,String method,String params)
    {
        String resultData="";

        try{

            HttpURLConnection httpURLConnection;

            URL _url = new URL(httpUrl);
            httpURLConnection = (HttpURLConnection) _url
                    .openConnection();
            httpURLConnection.setRequestMethod(method);
            httpURLConnection.setReadTimeout(50 * 1000);

            byte[] data = params.getBytes();
            httpURLConnection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            httpURLConnection.setRequestProperty("Content-Length",
                    String.valueOf(data.length));

            // 执行http数据上传
            httpURLConnection.setDoOutput(true);
            httpURLConnection.getOutputStream().write(data);

            resultData=httpURLConnection.getResponseMessage();
            // getResponseMessage has already completed the exchange, so the connection is released
            // here.
            httpURLConnection.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
            resultData=e.getMessage();
        }
        return resultData;
    }

    /**
     * Returns the response body as bytes after a text round trip through readMyInputStream, or
     * null if anything fails.
     */
    public static byte[] HttpRequestMethodB(String httpUrl,String method,String params)
    {
        byte[] resultData=null;

        try{
            HttpURLConnection httpURLConnection;

            URL _url = new URL(httpUrl);
            httpURLConnection = (HttpURLConnection) _url
                    .openConnection();
            httpURLConnection.setRequestMethod(method);
            httpURLConnection.setReadTimeout(50 * 1000);

            byte[] data = params.getBytes();
            httpURLConnection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            httpURLConnection.setRequestProperty("Content-Length",
                    String.valueOf(data.length));

            // 执行http数据上传
            httpURLConnection.setDoOutput(true);
            httpURLConnection.getOutputStream().write(data);

            resultData=readMyInputStream(httpURLConnection.getInputStream()).getBytes();

        } catch (Exception e) {

            e.printStackTrace();
        }
        return resultData;
    }

    public static String getHttpUrl(String ip, int port) {

        String http = ip;

        if (ip.startsWith("http") == false){

            http = "http://" + http;
        }

        // A port is appended unless one follows the host; the scheme's own colon does not count.
        if (http.indexOf(':', http.indexOf("//") + 2) == -1){
            http = http + ":" + port;
        }

        return http;
    }

    public static String getHttpUrl(String ip, int port, String method) {

        return getHttpUrl(ip, port) + "/Server/Token/" + method;
    }


    /**
     * 获取InfoPorker数据
     *
     * @param lsfun
     * @param handler
     * @param params
     */
    public static void getHttpInfo(final String lsfun,
                                          final Handler handler,
                                          final JSONObject params ) {

        // The request runs on a new thread, and each outcome is reported to the handler by a
        // message whose obj is a JSONObject.
        Thread thread = new Thread() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                super.run();

                JSONObject oInfo = new JSONObject();

                try{

                    String httpUrl = getHttpUrl(SystemConfig.serverip, SystemConfig.serverport, "EagleMethod");

                    int status_code;
                    // posid and postype are written into the caller's own params object before it
                    // is serialized.
                    params.put("posid", SystemConfig.posid);
                    params.put("postype", "正禾Android");

                    // The body is the function name, a "$", then the JSON, e.g.
                    // READCONFIG${"posid":...}.
                    String data = lsfun + "$" + params.toString();
                    status_code = HttpRequestMethod(httpUrl,"POST",data);

                    Message message = new Message();
                    if (status_code == 200) {

                        String s = HttpUtils.readMyInputStream(HttpUtils.getInputStream());
                        // Any reply containing "errmsg" anywhere is reported as 501 with the raw
                        // reply, before JSON parsing.
                        if(s.contains("errmsg")){

                            oInfo.put("error", "数据请求失败," + s);
                            message.obj = oInfo;
                            message.what = 501;
                            handler.sendMessage(message);
                            return;
                        }

                        // Text up to the first "$" is dropped when something follows it:
                        // "OK${...}" becomes "{...}", but "abc$" is kept whole.
                        if(s.contains("$")){
                            int ix=s.indexOf("$");
                            if(s.length()>ix+1)
                            {
                                s=s.substring(ix+1);
                            }
                        }

                        JSONObject jo = JsonHelperUtils.JSONAnalysisObject(s);
                        if (jo != null) {
                            message.obj = jo;
                            int n=-1;
                            // Names map to codes 200–211 in the listed order, from READCONFIG 200
                            // to SALESLIST 211. Any other name yields 299, with the parsed reply
                            // still attached.
                            switch(lsfun){

                                case "READCONFIG":
                                    n=0;
                                    break;

                                case "POSCERTIFY":
                                    n=1;
                                    break;

                                case "BARCODECERTIFY":
                                    n=2;
                                    break;

                                case "VIPCERTIFY":
                                    n=3;
                                    break;

                                case "CANCELTRADECERTIFY":
                                    n=4;
                                    break;

                                case "CHECKPUR":
                                    n=5;
                                    break;

                                case "MODIFYQTY":
                                    n=6;
                                    break;

                                case "PAYREQUESTCERTIFY":
                                    n=7;
                                    break;

                                case "PAYCERTIFY":
                                    n=8;
                                    break;

                                case "FINISHCERTIFY":
                                    n=9;
                                    break;

                                case "MAKEPRINTFILE":
                                    n=10;
                                    break;

                                case "SALESLIST":
                                    n=11;
                                    break;

                            }

                            switch (n) {

                                case 0: {

                                    message.what = 200;
                                    break;
                                }
                                case 1: {

                                    message.what = 201;
                                    break;
                                }
                                case 2: {

                                    message.what = 202;
                                    break;
                                }
                                case 3: {

                                    message.what = 203;
                                    break;
                                }
                                case 4: {

                                    message.what = 204;
                                    break;
                                }
                                case 5: {

                                    message.what = 205;
                                    break;
                                }
                                case 6: {

                                    message.what = 206;
                                    break;
                                }
                                case 7: {

                                    message.what = 207;
                                    break;
                                }
                                case 8: {

                                    message.what = 208;
                                    break;
                                }
                                case 9: {

                                    message.what = 209;
                                    break;
                                }
                                case 10: {

                                    message.what = 210;
                                    break;
                                }
                                case 11: {

                                    message.what = 211;
                                    break;
                                }

                                default: {
                                    message.what = 299;
                                    break;
                                }

                            }
                            handler.sendMessage(message);
                            return;
                        } else {

                            // A reply of two or more characters that is not a JSON object is
                            // echoed together with the request body; shorter replies only name the
                            // function. Both are sent as 502.
                            if (s != null && s.length() >= 2) {

                                oInfo.put("error", "返回类型异常:" + data + "," + s);
                            } else {

                                oInfo.put("error", "返回异常:" + lsfun + ",请重新操作!");
                            }

                            message.obj = oInfo;
                            message.what = 502;
                            handler.sendMessage(message);
                            return;
                        }
                    }
                    else{
                        // Any non-200 status from HttpRequestMethod, including its negative
                        // failure codes, becomes 400 with the code in the text.
                        oInfo.put("error", "服务请求失败:" + lsfun + "," + status_code + ",请检查网络和服务器！");
                        message.obj = oInfo;
                        message.what = 400;
                        handler.sendMessage(message);
                        return;
                    }
                }
                catch (Exception e) {

                    // Exceptions, such as from the JSON puts or reading the reply, are reported as
                    // 300. If even that fails, both exceptions go to xerr.save and nothing is
                    // sent.
                    try{

                        Message message = new Message();
                        oInfo.put("error", "服务请求失败:" + e.getMessage());
                        message.obj = oInfo;
                        message.what = 300;
                        handler.sendMessage(message);

                    }catch (Exception e1) {

                        xerr.save(e);
                        xerr.save(e1);
                    }

                    return;
                }
            }
        };
        thread.start();
    }

    /**
     * Builds "os-type=Android&os-ver=…&dev-brand=…&dev-model=…" from Build fields, with each value
     * URL-encoded.
     */
    public static String getSsposaDeviceParam(Context c) {

        String parameter="";

        parameter = parameter + "os-type=Android";
        parameter = parameter + "&os-ver="+ HttpUtils.getUTF8URLEncode(android.os.Build.VERSION.RELEASE);
        parameter = parameter + "&dev-brand="+HttpUtils.getUTF8URLEncode(android.os.Build.BRAND);
        parameter = parameter + "&dev-model="+HttpUtils.getUTF8URLEncode(android.os.Build.MODEL);

        return parameter;
    }


    /**
     * Applies UTF-8 form encoding, e.g. "a b&c" becomes "a+b%26c"; any exception, such as from a
     * null value, yields "".
     */
    public static String getUTF8URLEncode(String value)
    {
        String str = "";
        try
        {
            str = URLEncoder.encode(value, "utf-8");
            return str;

        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Always returns an empty string.
     */
    public static String getPeckerPublicParam(){

        String parameter="";
        return parameter;
    }

    /**
     * Returns a fixed "zg-app=ssposa&zg-token=…" string with no leading or trailing "&".
     */
    public static String getSsposaPublicParam(){

        String parameter="";

        parameter = parameter + "zg-app=ssposa";
        parameter = parameter + "&zg-token=" + "YOUR_PUBLIC_TOKEN";

        return parameter;
    }

}
