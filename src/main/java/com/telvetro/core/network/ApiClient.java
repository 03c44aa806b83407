/*
 * Builds Retrofit instances whose OkHttp clients all share one static cookie store and one static
 * JWT, so clearCookies or clearJWT affect every client built here. getRetrofit sets up TLS,
 * forcing TLSv1.2 on API 16 to 21 through TlsSocketFactory. It adds optional HTTP logging and an
 * interceptor that puts JSON, device-info and key headers on each request, plus Authorization for
 * some URLs. Service methods return ApiCall through ApiCallAdapterFactory, empty bodies become
 * null before Gson parses them, and callbacks run on a single-thread executor made for each
 * Retrofit.
 */
package com.telvetro.core.network;

import android.util.Log;

import okhttp3.ConnectionSpec;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Converter;
import retrofit2.Retrofit;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ApiClient {
	private static final String TAG = "MB-CoreService";
	private static final String ODIN_SERVICE_NAME = "odin";
	/**
	 * Cookies are keyed by name alone, so a cookie of the same name replaces the old one whatever
	 * its host; every access synchronizes on the map itself.
	 */
	private static final HashMap<String, Cookie> _cookieMap = new HashMap<>();
	/**
	 * The header interceptor reads this on each matching request, so setJWT and clearJWT apply to
	 * later requests from clients that were already built.
	 */
	private static String JWT = "";


	/**
	 * Retrofit asks converter factories in the order they were added, and this one wraps the next
	 * converter after itself. It must therefore come before Gson, so that a zero-length body
	 * becomes null rather than reaching the parser. A body of unknown length, where contentLength
	 * is -1, still goes to the delegate.
	 */
	public static class NullOnEmptyConverterFactory extends Converter.Factory {

		@Override
		public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
			final Converter<ResponseBody, ?> delegate = retrofit.nextResponseBodyConverter(this, type, annotations);
			return new Converter<ResponseBody, Object>() {
				@Override
				public Object convert(ResponseBody value) throws IOException {
					if (value.contentLength() == 0) {
						return null;
					}
					return delegate.convert(value);
				}
			};
		}
	}

	private static class InMemoryCookieJar implements CookieJar {

		@Override
		public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
			synchronized(_cookieMap) {
				for (Cookie cookie : cookies) {
					_cookieMap.put(cookie.name(), cookie);
				}
			}
		}

		@Override
		public List<Cookie> loadForRequest(HttpUrl url) {
			// Returns a copy taken under the lock, so OkHttp can iterate it while responses go on
			// writing the map; the url argument plays no part in the result.
			List<Cookie> cookies = new ArrayList<>();
			synchronized(_cookieMap) {
				for (Cookie cookie : _cookieMap.values()) {
					cookies.add(cookie);
				}
			}
			return cookies;
		}
	}




	public static void clearCookies() {
		synchronized(_cookieMap) {
			_cookieMap.clear();
		}
	}

	public static void clearJWT() {
		JWT = "";
	}

	public static Retrofit getRetrofit(String baseUrl) {
		// This overload uses isDebug false with logging turned off.
		return getRetrofit(baseUrl, false, HttpLoggingInterceptor.Level.NONE);
	}

	/**
	 * Returns the platform's default X509 trust manager. The result is null when the factory does
	 * not yield exactly one X509TrustManager, or when its setup throws, in which case the error is
	 * only logged.
	 */
	private static X509TrustManager getTrustManager() {
		X509TrustManager x509TrustManager = null;
		try
		{
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the system's default CA store.
			trustManagerFactory.init((KeyStore) null);
			TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
			if (trustManagers.length == 1 && trustManagers[0] instanceof X509TrustManager) {
				x509TrustManager = (X509TrustManager) trustManagers[0];
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			Log.e(TAG, "SSL NoSuchAlgorithmException: " + e.getMessage());
		}
		catch (KeyStoreException e)
		{
			Log.e(TAG, "SSL KeyStoreException: " + e.getMessage());
		}
		return x509TrustManager;
	}

	public static void setJWT(String jwt) {
		JWT = jwt;
	}

	public static Retrofit getRetrofit(
		String baseUrl,
		boolean isDebug,
		final HttpLoggingInterceptor.Level logLevel
	) {
		// build a client with our interceptors
		final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
		clientBuilder.cookieJar(new InMemoryCookieJar());

		try {
			// if debugging, then build a custom client that trusts
			// all certs. this is used for getting around certification
			// validation issues
			if (isDebug) {
				Log.e(TAG, "TrustAllCerts=" + isDebug + " using Base URL=" + baseUrl);
				final TrustManager[] trustAllCerts = new TrustManager[]{
					new X509TrustManager() {
						@Override
						public void checkClientTrusted(
							final java.security.cert.X509Certificate[] chain,
							final String authType
						) {
						}

						@Override
						public void checkServerTrusted(
							final java.security.cert.X509Certificate[] chain,
							final String authType
						) {
						}

						@Override
						public java.security.cert.X509Certificate[] getAcceptedIssuers() {
							return new java.security.cert.X509Certificate[0];
						}
					}
				};

				final SSLContext sslContext = SSLContext.getInstance("SSL");
				sslContext.init(null, trustAllCerts, new java.security.SecureRandom());

				// ssl socket factory wrapper
				SSLSocketFactory socketFactory = null;
				if ((android.os.Build.VERSION.SDK_INT >= 16) && (android.os.Build.VERSION.SDK_INT < 22)) {
					socketFactory = new TlsSocketFactory(sslContext.getSocketFactory());
					ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
						.tlsVersions(TlsVersion.TLS_1_2)
						.build();
					List<ConnectionSpec> specs = new ArrayList<>();
					specs.add(cs);

					// set the connection specs
					clientBuilder.connectionSpecs(specs);
				}
				else {
					socketFactory = sslContext.getSocketFactory();
				}
				clientBuilder.sslSocketFactory(socketFactory, (X509TrustManager) trustAllCerts[0]);
				clientBuilder.hostnameVerifier(
					new HostnameVerifier() {
						@Override
						public boolean verify(
							String hostname, SSLSession session
						) {
							return true;
						}
					}
				);
			}

			// we aren't debugging so use the default trust store
			else {
				// Passing null for all three arguments selects the default key managers, trust
				// managers and random source.
				SSLContext sslContext = SSLContext.getInstance("SSL");
				sslContext.init(null, null, null);

				// ssl socket factory wrapper
				SSLSocketFactory socketFactory = null;
				// On API 16 to 21, TLSv1.2 exists but is not enabled on sockets by default, so the
				// factory is wrapped to enable it and the connection spec is narrowed to TLS 1.2.
				// Newer API levels use the plain factory.
				if ((android.os.Build.VERSION.SDK_INT >= 16) && (android.os.Build.VERSION.SDK_INT < 22)) {
					socketFactory = new TlsSocketFactory(sslContext.getSocketFactory());
					ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
						.tlsVersions(TlsVersion.TLS_1_2)
						.build();
					List<ConnectionSpec> specs = new ArrayList<>();
					specs.add(cs);

					// set the connection specs
					clientBuilder.connectionSpecs(specs);
				}
				else {
					socketFactory = sslContext.getSocketFactory();
				}
				clientBuilder.sslSocketFactory(socketFactory, getTrustManager());
			}
		}
		catch (KeyManagementException e) {
			// A failed TLS setup is only logged, and the builder keeps OkHttp's default TLS
			// settings, so a client is still returned.
			Log.e(TAG, "SSL KeyManagementException: " + e.getMessage());
		}
		catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "SSL NoSuchAlgorithmException: " + e.getMessage());
		}

		// The logger is added before the header interceptor, and application interceptors run in
		// the order they were added, so it logs each request before these headers are attached.
		if (logLevel != HttpLoggingInterceptor.Level.NONE) {
			// build the logging interceptor
			HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
			loggingInterceptor.setLevel(logLevel);
			clientBuilder.addInterceptor(loggingInterceptor);
		}

		// build the header interceptor
		clientBuilder.addInterceptor(new Interceptor() {
			@Override
			public Response intercept(Chain chain) throws IOException {
				Request original = chain.request();

				// telehealth and legacy (LMS) requests also carry the JWT
				String url = original.url().toString();
				// The match looks anywhere in the full URL string, including the host, path and
				// query.
				if (url.contains("telehealth") || url.contains("lms") || url.contains("lms-player")) {
					// header() replaces any value of the same name that the caller set, and
					// Device-Info carries the JSON that DeviceInfo.logDeviceInfo stored last.
					Request request = original.newBuilder()
							             .header("Content-Type", "application/json")
										 .header("moxy-header-ios",
										         (isDebug) ? "test123123" : "YOUR_MOXY_HEADER_KEY"
										)
							             .header("Device-Info", DeviceInfo.getLastDeviceInfo())
										 .header("Authorization", JWT)
							             .method(original.method(), original.body())
							             .build();

					return chain.proceed(request);
				}
				else {
					// Every other URL gets the same headers without Authorization.
					Request request = original.newBuilder()
							             .header("Content-Type", "application/json")
										 .header("moxy-header-ios",
										         (isDebug) ? "test123123" : "YOUR_MOXY_HEADER_KEY"
										)
							             .header("Device-Info", DeviceInfo.getLastDeviceInfo())
							             .method(original.method(), original.body())
							             .build();
					return chain.proceed(request);
				}
			}
		});

		// build a custom retrofit using our client so that
		// the ssl config is applied as well as necessary
		// data converters and call adapters
		final Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
		retrofitBuilder.baseUrl(baseUrl);
		// This lets service methods return ApiCall<T>, each wrapped as an ExecutorApiCall that
		// uses this builder's callback executor.
		retrofitBuilder.addCallAdapterFactory(new ApiCallAdapterFactory());
		retrofitBuilder.addConverterFactory(new NullOnEmptyConverterFactory());
		retrofitBuilder.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());
		// Each getRetrofit call creates its own single-thread executor, so the callbacks of one
		// Retrofit run off the main thread, one at a time, in the order they were queued.
		retrofitBuilder.callbackExecutor(Executors.newSingleThreadExecutor());
		retrofitBuilder.client(clientBuilder.build());

		return retrofitBuilder.build();
	}

}
