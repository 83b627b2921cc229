/*
 * Sends REST calls to one platform whose host and login credentials are read once from an XML
 * config into a single instance built at class load. Every request URL is that host followed by
 * the given path. Several helpers attach an access token that getToken caches in espToken: it is
 * fetched with the stored credentials, renewed shortly before it expires, and fetched again once
 * it has expired. The POST, GET and binary-result helpers turn unexpected status codes into
 * exceptions, while the multipart form helpers log errors and return null.
 */
package com.cs.core.rest;

import com.cs.base.utility.ASPathConst;
import com.cs.base.xml.XMLManager;
import org.json.JSONObject;
import com.cs.eximap.log.APLogExec;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 處理REST API呼叫
 */
public class RestClientAPI {
	
	/**
	 * Header name that carries the access token on calls; renewToken uses it to present the
	 * current token.
	 */
	private static final String HTTP_HEADER_ESP_TOKEN = "esp_token";
	
	/**
	 * Last token response, stamped with create_dt in epoch seconds; null until the first getToken
	 * call fills it.
	 */
	private JSONObject espToken = null;
	
	/**
	 * Holds client_id, username and password from the config; these form the JSON body of the
	 * token request and can be read through param.
	 */
	private HashMap<String, String> secuParas = null;
	
	// 配置ESP的URL
	private String ESP_HOST = "";
	
	public String getESP_HOST() {
		return ESP_HOST;
	}
	
	/**
	 * Built eagerly, so the config file is read once, before any static helper can use ESP_HOST or
	 * the credentials.
	 */
	private static RestClientAPI inst = new RestClientAPI();
	
	public static RestClientAPI getInstance() {
		return inst;
	}
	
	private RestClientAPI() {
		// The field initializer has just set secuParas to null, so the config is always loaded
		// here.
		if (secuParas == null) {
			initSecuPara();
		}
	}
	
	private void initSecuPara() {
		secuParas = new HashMap<String, String>();
		String espUrl;
		// If reading or parsing fails, ESP_HOST becomes empty, so later URLs are just the bare
		// path, and any keys put before the failure stay in secuParas.
		try {
			// 採用ESP平台進行REST資料呼叫
			String s = ASPathConst.loadFile("EEConfig/EE_ESP_RestInfo.xml");
			Document secuDom = XMLManager.xmlStrToDom(s);
			Element root = secuDom.getDocumentElement();
			String clientId = XMLManager.getChildNodeValue(root, "client_id", true);
			String userName = XMLManager.getChildNodeValue(root, "username", true);
			String pwd = XMLManager.getChildNodeValue(root, "password", true);
			secuParas.put("client_id", clientId);
			secuParas.put("username", userName);
			secuParas.put("password", pwd);
			espUrl = XMLManager.getChildNodeValue(root, "esp_host", true);
		} catch (Exception e) {
			APLogExec.writeEEError("Init security parameter error!\n" + e);
			espUrl = "";
		}
		ESP_HOST = espUrl;
		// The password is masked; the other values are logged as read, or as null if loading
		// failed.
		APLogExec.writeEEDebug(String.format("ESP Configurations: { client_id: %s, username: %s, password: ***, url: %s }",
				secuParas.get("client_id"), secuParas.get("username"), this.ESP_HOST));
	}
	
	public String getToken() throws Exception {
		String url = "/base/token";
		// Seconds, the same unit as create_dt and expire_in.
		long now_dt = System.currentTimeMillis() / 1000;
		if (espToken == null) {
			// Only the very first call waits twenty seconds before asking for a token.
			Thread.sleep(20000);
			espToken = _invokeService(url, secuParas);			
		} else {
			long create_dt = getSafeLong(espToken.opt("create_dt"), 0);
			// A missing or unparsable expire_in counts as 0, so diff+1 >= 0 holds and a new token
			// is requested on each call.
			long expire_in = getSafeLong(espToken.opt("expire_in"), 0);
			long diff = now_dt - create_dt;
			// Example: create_dt 1000, expire_in 3600. At now 4599, diff is 3599 and 3600 >= 3600,
			// so a new token is issued. At now 4596, diff is 3596; this test fails, but 3601 >
			// 3600, so the token is renewed. Before 4596 the cached token is reused.
			if (diff+1 >= expire_in) {	// 失敗重發+1秒
				APLogExec.writeEEDebug("new issue !! " + (create_dt+expire_in)+", " + now_dt);
				espToken = _invokeService(url, secuParas);
				// Overwrites the stamp set inside _invokeService with the time read before the
				// request.
				espToken.put("create_dt", now_dt);
			} else if (diff+5 > expire_in) {	// RENEW 提前5秒
				APLogExec.writeEEDebug("renew!! " + (create_dt+expire_in)+", " + now_dt);
				espToken = renewToken();
				espToken.put("create_dt", now_dt);
			}
		}
		return espToken.getString("access_token");
	}
	
	/**
	 * Numbers are truncated with longValue and anything else is parsed from its text, so "3600"
	 * gives 3600. A parse failure such as "abc" is logged and init is returned.
	 */
	private long getSafeLong(Object o, long init) {
		if (null == o) {
			return init;
		}
		long l;
		try {
			if (o instanceof Number) {
				l = ((Number)o).longValue();
			} else {
				l = Long.parseLong(o.toString());
			}
		} catch (Exception e) {
			APLogExec.writeEEError(e);
			l = init;
		}
		return l;
	}

	/**
	 * Token用POST接口取得
	 * @param url
	 * @param paras
	 */
	private JSONObject _invokeService(String url, HashMap<String, String> paras) throws Exception {		
		// Each credential entry becomes a top-level JSON string field, for example {"client_id":…,
		// "username":…, "password":…}.
		JSONObject req_json = new JSONObject();    	
        Iterator<Map.Entry<String, String>> iter = paras.entrySet().iterator();
        while (iter.hasNext()) {
        	Map.Entry<String, String> entry = iter.next();
        	String key = entry.getKey();
        	String value = entry.getValue();
        	req_json.put(key, value);
        }
        String responseMsg = Request.Post(ESP_HOST + url)
        		.bodyString(req_json.toString('\"'), ContentType.APPLICATION_JSON)
                .execute().returnContent().asString();
        JSONObject resp_json = new JSONObject(responseMsg);
        long now_dt = System.currentTimeMillis() / 1000;
        // getToken uses this stamp to measure the token's age.
        resp_json.put("create_dt", now_dt);
        return resp_json;
	}
	
	/**
	 * 以目前的Token換取新的Token
	 */
	private JSONObject renewToken() throws Exception {
		// Presents the current token in the header instead of credentials; getToken calls this
		// only once espToken has been set.
		String url = "/base/renew/";
		String token = espToken.getString("access_token");
        String responseMsg = Request.Get(ESP_HOST + url)
                .addHeader(HTTP_HEADER_ESP_TOKEN, token)
                .execute().returnContent().asString();
        JSONObject resp_json = new JSONObject(responseMsg);
        long now_dt = System.currentTimeMillis() / 1000;
        resp_json.put("create_dt", now_dt);
        return resp_json;
	}

	/**
	 * The body type follows param: null is sent as empty text/plain, a JSONObject as
	 * application/json, and anything else as its toString in text/plain.
	 */
	public static String post(String url, Object param) throws Exception {
		String data;
		String ctype;
		if (param == null) {
			data = "";
			ctype = ContentType.TEXT_PLAIN.getMimeType();
		} else if (param instanceof JSONObject) {
			data = ((JSONObject)param).toString('\"');
			ctype = ContentType.APPLICATION_JSON.getMimeType();
		} else {
			data = param.toString();
			ctype = ContentType.TEXT_PLAIN.getMimeType();
		}
		String fullurl = getInstance().ESP_HOST + url;
		String output = null;
		URL ourl = new URL(fullurl);
		HttpURLConnection hc = (HttpURLConnection) ourl.openConnection();
		int code;
		try {
			hc.setRequestMethod("POST");
			// The token is looked up on every call, which may renew or reissue it before the
			// request goes out.
			hc.setRequestProperty(HTTP_HEADER_ESP_TOKEN, getInstance().getToken());
			hc.setRequestProperty("Content-Type", ctype);
			// Only a connect timeout of 3000 ms is set.
			hc.setConnectTimeout(3000);
			hc.setDoOutput(true);
			hc.getOutputStream().write(data.getBytes("UTF-8"));
			code = hc.getResponseCode();
			// The body is read only for 200, gunzipped if so marked, in the charset of its
			// Content-Type or else UTF-8. Any other code becomes the output text, and codes above
			// 200 are then thrown.
			if (code == 200) {
				String encoding = null;
				InputStream inputStr = hc.getInputStream();
				try {
					if ("gzip".equalsIgnoreCase(hc.getContentEncoding())) {
						inputStr = new GZIPInputStream(inputStr);
					}
					// For a Content-Type such as "text/plain; charset=ISO-8859-1" the body is
					// decoded as ISO-8859-1; with no charset, or no header, UTF-8 is used.
					Charset charset = hc.getContentType() == null ? null : ContentType.parse(hc.getContentType()).getCharset();
					encoding = charset == null ? "UTF-8" : charset.name();
					output = IOUtils.toString(inputStr, encoding);
				} finally {
					inputStr.close();
				}
			} else {
				output = "" + code;
			}
		} finally {
			hc.disconnect();
		}
		if (code > 200) {
			throw new RuntimeException("Failed:HTTP error code:" + output);
		}
		if (code > 400) {
			throw new RuntimeException("Failed : HTTP error code : " + output);
		}
		return output;
	}
	
	/**
	 * Returns the response body as text for a GET that carries the token.
	 */
	public static String get(String url) throws Exception {
		String fullurl = getInstance().ESP_HOST + url;
		
		String output = null;
	
        CloseableHttpResponse response = null;
        CloseableHttpClient httpclient = HttpClients.createDefault();
        try {
            try {
                HttpGet get = new HttpGet(fullurl);
                get.setHeader(HTTP_HEADER_ESP_TOKEN, getInstance().getToken());
                
                response = httpclient.execute(get);
                int statusCode = response.getStatusLine().getStatusCode();
                // Only codes above 200 fail, so 204 throws while 200 and any code below 200 return
                // the body.
                if (statusCode > 200) {
                    throw new RuntimeException("Failed:HTTP error code:" + response.getStatusLine().toString());
                }
                
                // The body is decoded with the charset from the entity's Content-Type, or else the
                // library default.
                output = EntityUtils.toString(response.getEntity());	
                
            } finally {
                // The response is closed before the client, which the outer finally closes even if
                // execute throws.
                if (response != null) {
                    response.close();
                }
            }
        } finally {
        	if (httpclient != null) {
        		httpclient.close();
        	}

		}
		return output;
	}
	
	/**
	 * Returns the status of a GET that carries the token.
	 */
	public static int getHttpCode(String url) throws Exception {
		String fullurl = getInstance().ESP_HOST + url;
		
		int output = 0;
	
        CloseableHttpResponse response = null;
        CloseableHttpClient httpclient = HttpClients.createDefault();
        try {
            try {
                HttpGet get = new HttpGet(fullurl);
                get.setHeader(HTTP_HEADER_ESP_TOKEN, getInstance().getToken());
                
                response = httpclient.execute(get);
                int statusCode = response.getStatusLine().getStatusCode();
                // 只接受201與404，其餘狀態碼視為失敗
                if (statusCode != 201 && statusCode != 404) {
                    throw new RuntimeException("Failed:HTTP error code:" + response.getStatusLine().toString());
                } else {
                    output = statusCode;
                }
                
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } finally {
        	if (httpclient != null) {
        		httpclient.close();
        	}

		}
		return output;
	}
	
	/**
	 * 以POST呼叫並以二進位資料回傳結果
	 */
	public static byte[] post_ret_bin(String url, Object param) throws Exception {
		String data;
		ContentType ctype;
		if (param == null) {
			data = "";
			ctype = ContentType.TEXT_PLAIN;
		} else if (param instanceof JSONObject) {
			data = ((JSONObject)param).toString('\"');
			ctype = ContentType.APPLICATION_JSON;
		} else {
			data = param.toString();
			ctype = ContentType.TEXT_PLAIN;
		}
		String fullurl = getInstance().ESP_HOST + url;
		
        return Request.Post(fullurl)
                .bodyString(data, ctype)
                .addHeader(HTTP_HEADER_ESP_TOKEN, getInstance().getToken())
                .execute().returnContent().asBytes();
	}	
	
	/**
	 * Sends a multipart POST without the token header. Every error, including a non-200 status, is
	 * logged and null is returned.
	 */
	public static String post_form(String url, JSONObject param, File file) throws Exception {
		String fullurl = getInstance().ESP_HOST + url;
		
		String output = null;
		
		CloseableHttpClient httpclient = HttpClients.createDefault();
		try {
			HttpPost post = new HttpPost(fullurl);
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			// The upload goes in a part named "file", followed by one text part for each key of
			// param.
			builder.addBinaryBody("file", file);
			Iterator<String> it = param.keys();
			while (it.hasNext()) {
				String name = it.next();
				builder.addTextBody(name, param.getString(name));
			}
			HttpEntity entity = builder.build();
			
			post.setEntity(entity);
			CloseableHttpResponse response = httpclient.execute(post);
			// This exception is caught below, so a non-200 status ends in null rather than
			// propagating.
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new RuntimeException ("Failed : HTTP error code : " + response.getStatusLine().toString());
			}
			try {
				output = EntityUtils.toString(response.getEntity());
			} finally {
				response.close();
			}
			
		} catch (Exception e) {
			APLogExec.writeEEError(e);
		} finally {
			httpclient.close();
		}
		
		return output;
	}
	
	/**
	 * Same as the File overload but uploads bytes, and it returns the body whatever the status
	 * code.
	 */
	public static String post_form(String url, JSONObject param, byte[] bin) throws Exception {
		String fullurl = getInstance().ESP_HOST + url;
		
		String output = null;
		
		CloseableHttpClient httpclient = HttpClients.createDefault();
		try {
			HttpPost post = new HttpPost(fullurl);
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.addBinaryBody("file", bin);
			Iterator<String> it = param.keys();
			while (it.hasNext()) {
				String name = it.next();
				builder.addTextBody(name, param.getString(name));
			}
			HttpEntity entity = builder.build();
			
			post.setEntity(entity);
			CloseableHttpResponse response = httpclient.execute(post);
			try {
				output = EntityUtils.toString(response.getEntity());
			} finally {
				response.close();
			}
			
		} catch (Exception e) {
			APLogExec.writeEEError(e);
		} finally {
			httpclient.close();
		}
		
		return output;
	}
	
	/**
	 * Sends no token, so it works before any token has been obtained.
	 */
	public static String ping() throws Exception {
		String url = "/base/ping";

		String fullurl = getInstance().ESP_HOST + url;
		
        return Request.Get(fullurl)
                .execute().returnContent().asString();
	}
	
	/**
	 * Reads one loaded credential, such as "username"; returns null for keys never loaded.
	 */
	public String param(String key) {
		return secuParas.get(key);
	}

}
