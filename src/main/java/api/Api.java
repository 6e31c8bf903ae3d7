package api;

import e.a.a.a.j0.t.g_2;
import e.a.a.a.j0.u.i_2;
import e.a.a.a.m0.c0.f_2;
import e.a.a.a.q0.k.h_2;
import e.a.a.a.q0.k.u;
import e.a.a.a.q0.k.v;
import e.a.a.a.s;
import e.a.a.a.s0.m;
import e.a.a.a.y;

import app.iptv.config.AppConfig;
import app.iptv.config.ServerConfig;
import app.iptv.model2.Session;
import app.proxy.Log2;

import java.io.IOException;
import java.io.InputStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Api {
	
	private static String TAG = "Connection";
	
	private static boolean shortTimeout=false; 
	
	private static final String httpsBaseUrl = "https://" + AppConfig.host + ":" +
			Integer.toString(ServerConfig.httpsPort);
	private static final String httpBaseUrl = "http://" + AppConfig.host + ":" +
			Integer.toString(ServerConfig.httpPort);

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
	
	public static String buildUrl(boolean useSsl, String api) {
		String baseUrl = (useSsl ? httpsBaseUrl : httpBaseUrl);
		return baseUrl + "/api/json/" + api;
	}

	private static List<y> toParamList(Map<String, String> parameters) {
		List<y> list = new ArrayList<>();
		for (Map.Entry<String, String> e: parameters.entrySet()) {
			list.add(new m(e.getKey(), e.getValue()));
		}
		return list;
	}
	
	private static Response request(Map<String, String> parameters, String address) {
		s httpResponse = null;
		Session session = Session.getInstance();

		List<y> params = parameters != null ? toParamList(parameters) : new ArrayList<y>();
		m sidParam;
		if(session != null && session.getSid() != null) {
			sidParam = new m(session.getSidDate(), session.getSid());
		} else {
			Map<String, String> sp = Session.getSidParams();
			sidParam = new m(sp.get("sid_name"), sp.get("sid"));

		}
		params.add(sidParam);
		
		i_2 httpRequest = new i_2(address);

		try {
			httpRequest.n(new g_2(params));
			Log2.debug(TAG, "[START]"+httpRequest.h0());

			e.a.a.a.m0.c0.f_2 ssf;
			e.a.a.a.m0.c0.b_2 hownv;

			hownv = new e.a.a.a.m0.c0.b_2();
			e.a.a.a.m0.c0.g_2 sslcontext = new e.a.a.a.m0.c0.g_2();
			sslcontext.c(null, (e.a.a.a.m0.c0.m) null);

			ssf = new f_2(sslcontext.a(),hownv);

			u ncb = v.a();
            ncb.f(ssf);
			h_2 httpClient = ncb.a();

			e.a.a.a.j0.s.a.a_2 params2;
			if(!shortTimeout){
				params2  = e.a.a.a.j0.s.a.c();
				params2.d(18000);
				params2.e(18000);
				params2.p(20000);

			}else{
				params2 = e.a.a.a.j0.s.a.c();
				params2.d(5000);
				params2.e(5000);
				params2.p(7000);
			}

			httpRequest.c(params2.a());
			httpRequest.q0("User-Agent", "Mozilla/5.0 (Linux; Android 5.1.1; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36");
			httpResponse = httpClient.k(httpRequest);

		} catch (e.a.a.a.j0.f_2 e2) {
			Log2.debug(TAG, "protocolEx: " + e2);
		} catch (IOException e2) {
			Log2.debug(TAG, "IOException: " + e2);
		} catch (Exception e2) {
			Log2.debug(TAG, "Exception: " + e2);
		}
		shortTimeout=false;

		if (httpResponse != null) {
			try {
				return new Response(httpResponse.k().m(), Boolean.TRUE, httpResponse.B0().a());
			} catch (Exception e) {
				Log2.error(TAG, e.toString());
			}
		}
		return new Response(null, Boolean.FALSE, 0);
	}
	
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
