/*
 * Blocking HTTP GET helpers for JSON APIs. Query strings are built from page arguments and a fixed
 * key. httpGet then returns the raw body of a 200 response, while fetchJson downloads and parses
 * the reply and reduces it to one JSON array string. Failures never reach the caller: httpGet
 * falls back to an empty string and fetchJson to "[]". Both do network I/O on the calling thread,
 * so they must not run on Android's main thread.
 */
package net.evvolor.power.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

/**
 * @ClassName: NetworkHelper
 * @Description: NetworkHelper
 */
public class NetworkHelper {

    /**
     * 微信接口地址
     */
    public static String weixinApiUrl = System.getProperty("net.evvolor.power.news.weixin_api_url", "http://v.juhe.cn/weixin/query");
    /**
     * 健康接口
     */
    public static String healthApiUrl =  System.getProperty("net.evvolor.power.news.health_api_url", "http://api.tianapi.com/health/");
    /**
     * Only fetchJson sends this as the User-agent header; httpGet keeps the default.
     */
    public static String userAgent =
            "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/29.0.1547.66 Safari/537.36";



    /**
     * 读取InputStream的数据
     *
     * @param inStream InputStream
     * @return String
     */
    private static String readStream(InputStream inStream) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        String jsonTxt;
        int len;
        try {
            // Copies in 1024-byte chunks until read returns -1 at end of stream. The bytes are
            // decoded with the platform default charset, and a read error yields an empty string
            // rather than partial text.
            while ((len = inStream.read(buffer, 0, 1024)) != -1) {
                bo.write(buffer, 0, len);
            }
            jsonTxt = new String(bo.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            jsonTxt = "";
        }
        return jsonTxt;
    }

    /**
     * 生成新闻url参数
     *
     * @param page 页面
     * @param num  返回条目数量
     * @return 返回结果
     */
    public static String buildNewsParams(int page, int num) {
        // With page 2 and num 10 the result is key=<fixed key>&page=2&num=10, with no URL
        // encoding.
        return String.format("key=%s&page=%s&num=%s",
                "YOUR_NEWS_API_KEY",
                page, num);
    }

    /**
     * Same idea with other parameter names and the key last: page 3 and size 20 give
     * pno=3&ps=20&key=<fixed key>.
     */
    public static String buildHealthParams(int page,int size) {
        return String.format("pno=%s&ps=%s&key=%s",
                page,size, "YOUR_HEALTH_API_KEY");
    }

    /**
     * GET 请求
     *
     * @param url URL
     * @return String
     */

    public static String httpGet(String url) {
        HttpURLConnection conn;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(3000);
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            // Only a 200 status reads the body; any other status falls through to the empty
            // string, as an exception does.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return  readStream(conn.getInputStream());
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String fetchJson(String fetchUrl, String parameters) {

        HttpURLConnection connection = null;
        InputStream is = null;
        String response = "[]";
        StringBuffer sb = new StringBuffer();
        // Parameters are appended after a single '?', so fetchUrl must not already carry a query
        // string.
        String url = fetchUrl + "?" + parameters;

        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-agent", userAgent);
            connection.setUseCaches(false);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // Redirects are not followed, and both connect and read time out after 30 seconds.
            connection.setInstanceFollowRedirects(false);
            connection.connect();

            is = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            String lineString;
            while ((lineString = reader.readLine()) != null) {
                sb.append(lineString);
                sb.append("\r\n");
            }
            reader.close();
            String content = sb.toString();

            JSONObject resultObj = new JSONObject(content);

            // Two reply shapes are accepted. With error_code 0 (a missing field counts as -1), the
            // array under result.data is taken, else result.list, and the raw body is kept if
            // neither is present. Otherwise code 200 takes the newslist array, and any other reply
            // leaves "[]".
            if (resultObj.optInt("error_code", -1) == 0) {
                JSONObject result = resultObj.getJSONObject("result");

                if (!result.isNull("data")) {
                    content = result.getJSONArray("data").toString();
                } else if (!result.isNull("list")) {
                    content = result.getJSONArray("list").toString();
                }
                response = content;
            } else if (resultObj.optInt("code") == 200) {
                response = resultObj.getJSONArray("newslist").toString();
            }

        } catch (Exception e1) {
            // Network, parsing and missing-key errors all end here before response is assigned, so
            // the caller gets "[]".
            e1.printStackTrace();
        } finally {
            StreamUtils.close(is);
            if (connection != null) {
                connection.disconnect();
            }
        }

        return response;
    }
}
