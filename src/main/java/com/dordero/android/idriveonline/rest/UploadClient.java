package com.dordero.android.idriveonline.rest;

import android.content.Context;

import com.dordero.android.idriveonline.util.IDriveApplication;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.simpleframework.xml.core.Persister;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Retrofit client for the upload endpoints (UploadingEndpointsInterface), based on the server
 * address saved under "servername". Replies are XML read into the model classes with Simple XML.
 */
public class UploadClient {

	private static Retrofit retrofit = null;
	private static String baseUrl = null;

	public static synchronized Retrofit getClient() {
		Context context = IDriveApplication.getInstance();
		String serverName = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE)
				.getString("servername", "");
		String url = "https://" + serverName + "/";
		// The client is rebuilt when the saved server address changes.
		if (retrofit == null || !url.equals(baseUrl)) {
			OkHttpClient client = new OkHttpClient.Builder()
					.retryOnConnectionFailure(true)
					.connectTimeout(2, TimeUnit.MINUTES)
					.readTimeout(2, TimeUnit.MINUTES)
					.writeTimeout(2, TimeUnit.MINUTES)
					.build();
			retrofit = new Retrofit.Builder().baseUrl(url).client(client)
					.addConverterFactory(new XmlConverterFactory()).build();
			baseUrl = url;
		}
		return retrofit;
	}

	/**
	 * Reads a reply body into the call's model class.
	 */
	private static class XmlConverterFactory extends Converter.Factory {
		private final Persister persister = new Persister();

		@Override
		public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
			if (!(type instanceof Class)) {
				return null;
			}
			final Class<?> cls = (Class<?>) type;
			return new Converter<ResponseBody, Object>() {
				@Override
				public Object convert(ResponseBody value) throws IOException {
					try {
						return persister.read(cls, value.charStream(), false);
					} catch (IOException e) {
						throw e;
					} catch (Exception e) {
						throw new IOException(e);
					} finally {
						value.close();
					}
				}
			};
		}
	}
}
