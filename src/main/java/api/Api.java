/*
 * Sends form-encoded POST requests to a JSON API and hands the reply back in memory. The host and
 * ports come from config, and each public endpoint method passes its parameter map through the
 * shared request helper. That helper appends a session-id pair, builds a new HTTP client for the
 * call with timeouts chosen by a static flag, executes it, and buffers the whole body. Every call
 * returns a Response object and never null; failures become an empty, not-ok Response. The
 * short-timeout flag is shared static state that request clears after each call, so
 * setShortTimeout must come right before the request it is meant for.
 */
package api;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.conn.ssl.AllowAllHostnameVerifier;
import cz.msebera.android.httpclient.conn.ssl.SSLConnectionSocketFactory;
import cz.msebera.android.httpclient.conn.ssl.SSLContextBuilder;
import cz.msebera.android.httpclient.conn.ssl.TrustStrategy;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import app.iptv.config.AppConfig;
import app.iptv.config.ServerConfig;
import app.iptv.model2.Session;
import app.proxy.Log2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Api {
	
	/**
	 * Tag passed to every Log2 call in this class.
	 */
	private static String TAG = "Connection";
	
	/**
	 * One static flag for all callers; whichever request runs next reads it and then clears it.
	 */
	private static boolean shortTimeout=false; 
	
	private static final String httpsBaseUrl = "https://" + AppConfig.host + ":" +
			Integer.toString(ServerConfig.httpsPort);
	private static final String httpBaseUrl = "http://" + AppConfig.host + ":" +
			Integer.toString(ServerConfig.httpPort);

	/**
	 * Result of request: ok is true only for HTTP 200, and the stream holds the fully buffered
	 * body, or is null when no response arrived.
	 */
	public static class Response {

		private InputStream stream;
		private boolean ok = false;
		public Response(InputStream stream, Boolean ok, int code) {
			this.stream = stream;
			this.ok = ok;
		}

		public boolean isOk() {
			return ok;
		}

		public InputStream getStream() {
			return stream;
		}
	}
	
	/**
	 * Applies to the next request only, because request resets the flag to false once it has run.
	 */
	public static void setShortTimeout(boolean value) {
		shortTimeout = value;
	}

	/**
	 * For example, buildUrl(false, "epg") gives httpBaseUrl + "/api/json/epg"; in this class only
	 * login passes true and so uses the HTTPS base.
	 */
	public static String buildUrl(boolean useSsl, String api) {
		String baseUrl = (useSsl ? httpsBaseUrl : httpBaseUrl);
		return baseUrl + "/api/json/" + api;
	}

	/**
	 * Copies each map entry into a name/value pair in the map's iteration order; request handles a
	 * null map before calling this.
	 */
	private static List<NameValuePair> toParamList(Map<String, String> parameters) {
		List<NameValuePair> list = new ArrayList<>();
		for (Map.Entry<String, String> e: parameters.entrySet()) {
			list.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		return list;
	}
	
	/**
	 * Shared by every endpoint method: posts the parameters plus a session-id pair to address and
	 * returns the buffered reply, or an empty not-ok Response on any failure.
	 */
	private static Response request(Map<String, String> parameters, String address) {
		HttpResponse httpResponse = null;
		CloseableHttpClient httpClient = null;
		Session session = Session.getInstance();

		// A null map gives an empty list; the list must be mutable because the session-id pair is
		// appended next.
		List<NameValuePair> params = parameters != null ? toParamList(parameters) : new ArrayList<NameValuePair>();
		BasicNameValuePair sidParam;
		// With a current Session that has a sid, the pair is named by getSidDate() and carries the
		// sid; otherwise both name and value come from the "sid_name" and "sid" entries of
		// Session.getSidParams().
		if(session != null && session.getSid() != null) {
			sidParam = new BasicNameValuePair(session.getSidDate(), session.getSid());
		} else {
			Map<String, String> sp = Session.getSidParams();
			sidParam = new BasicNameValuePair(sp.get("sid_name"), sp.get("sid"));

		}
		// Appended last, so it follows the caller's parameters in the form body.
		params.add(sidParam);
		
		HttpPost httpRequest = new HttpPost(address);

		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params));
			Log2.debug(TAG, "[START]"+httpRequest.getRequestLine());

			SSLConnectionSocketFactory ssf;
			AllowAllHostnameVerifier hownv;

			hownv = new AllowAllHostnameVerifier();
			SSLContextBuilder sslcontext = new SSLContextBuilder();
			sslcontext.loadTrustMaterial(null, (TrustStrategy) null);

			ssf = new SSLConnectionSocketFactory(sslcontext.build(),hownv);

			HttpClientBuilder ncb = HttpClients.custom();
            ncb.setSSLSocketFactory(ssf);
			// A new client is built for each call and closed before request returns, so no
			// connection is reused across calls.
			httpClient = ncb.build();

			RequestConfig.Builder params2;
			// Timeouts are in milliseconds: by default 18 s to connect and to get a pooled
			// connection and 20 s of socket inactivity; short mode uses 5 s, 5 s and 7 s.
			if(!shortTimeout){
				params2  = RequestConfig.custom();
				params2.setConnectTimeout(18000);
				params2.setConnectionRequestTimeout(18000);
				params2.setSocketTimeout(20000);

			}else{
				params2 = RequestConfig.custom();
				params2.setConnectTimeout(5000);
				params2.setConnectionRequestTimeout(5000);
				params2.setSocketTimeout(7000);
			}

			httpRequest.setConfig(params2.build());
			httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Linux; Android 5.1.1; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36");
			httpResponse = httpClient.execute(httpRequest);

		} catch (ClientProtocolException e2) {
			Log2.debug(TAG, "protocolEx: " + e2);
		} catch (IOException e2) {
			Log2.debug(TAG, "IOException: " + e2);
		} catch (Exception e2) {
			Log2.debug(TAG, "Exception: " + e2);
		}
		// Cleared whether or not the request succeeded, so short mode never lasts beyond one call.
		shortTimeout=false;

		if (httpResponse != null) {
			try {
				int code = httpResponse.getStatusLine().getStatusCode();
				// The body is read fully into a byte array before the client is closed, so the
				// returned stream stays readable afterwards; a 404, for example, gives ok false
				// but still a stream with the body.
				return new Response(new ByteArrayInputStream(EntityUtils.toByteArray(httpResponse.getEntity())), code == 200, code);
			} catch (Exception e) {
				Log2.error(TAG, e.toString());
			} finally {
				// Runs on success and on failure; after a failure, control continues to the empty
				// Response below, and the client is closed quietly a second time.
				HttpClientUtils.closeQuietly(httpClient);
			}
		}
		HttpClientUtils.closeQuietly(httpClient);
		return new Response(null, Boolean.FALSE, 0);
	}
	
	/**
	 * The login endpoint is called through the HTTPS base URL; the other endpoints below use plain
	 * HTTP.
	 */
	public static Response login(Map<String, String> parameters) {
		return request(parameters, buildUrl(true, "login"));
	}

    public static Response settingsSet(Map<String, String> parameters) {
        return request(parameters, buildUrl(false, "settings_set"));
    }

	public static Response channelList(Map<String, String> parameters) {
		return request(parameters, buildUrl(false, "channel_list"));
	}
	
	public static Response vodList(Map<String, String> parameters) {
		return request(parameters, buildUrl(false, "vod_list"));
	}
	
	public static Response epg(Map<String, String> parameters) {
		return request(parameters, buildUrl(false, "epg"));
	}
	
	public static Response epgCurrent(Map<String, String> parameters) {
		return request(parameters, buildUrl(false, "epg_current"));
	}
	
	public static Response getUrl(Map<String, String> parameters) {
		return request(parameters, buildUrl(false, "get_url"));
	}
	
	public static Response vodGenres(Map<String, String> parameters) {
		return request(parameters, buildUrl(false, "vod_genres"));
	}
	
	public static Response vodInfo(Map<String, String> parameters) {
		return request(parameters, buildUrl(false, "vod_info"));
	}
	
	public static Response vodGetUrl(Map<String, String> parameters) {
		return request(parameters, buildUrl(false, "vod_geturl"));
	}

	public static Response vodFavAdd(Map<String, String> parameters) {
		return request(parameters, buildUrl(false, "vod_favadd"));
	}
	
	public static Response vodFavList(Map<String, String> parameters) {
		return request(parameters, buildUrl(false, "vod_favlist"));
	}
	
	
	public static Response vodFavSub(Map<String, String> parameters) {
		return request(parameters, buildUrl(false, "vod_favsub"));
	}	

	public static Response confirmMessage(Map<String, String> parameters) {
		return request(parameters, buildUrl(false, "confirm_message"));
	}
	
	public static Response messages(Map<String, String> parameters) {
		return request(parameters, buildUrl(false, "messages"));
	}	
}
