/*
 * Builds Apache HTTP clients and makes three form-encoded HTTPS POST calls that send a user's id
 * and password to account endpoints. The lookup call posts to a fixed host chosen by isSync,
 * parses the XML reply and saves the returned web API host names into the app's private preference
 * file. The face allocation call posts to a host the caller passes in and stores a face server
 * name parsed from JSON. The validation call builds its URL from the "servername" preference that
 * the lookup writes, so a lookup with isSync false must have succeeded first. Each call installs
 * the socket factory from Utility, asks for gzip, and reports failures as strings from the app's
 * resources.
 */
package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

/**
 * Holds only static helpers; getServerAddress and allocateFaceServerAddress are static
 * synchronized and share the class lock, so only one of them runs at a time, while
 * validatingAccount and the client factories take no lock.
 */
public class HttpUtils {
	/**
	 * Returns a client whose single-connection manager knows https on 443 and http on 80, so
	 * requests through one client must not overlap.
	 */
	public static HttpClient getNewHttpsClient() {
		DefaultHttpClient client = null;
		try {
				client = new DefaultHttpClient();
		        SchemeRegistry registry = new SchemeRegistry();
		        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		        // The manager and the second client reuse the first client's parameter object, so
		        // any settings on it carry over; the first client serves only as a source of
		        // default parameters.
		        SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
		        DefaultHttpClient new_client =  new DefaultHttpClient(mgr, client.getParams());
		        // Retries a failed request up to 3 times, including requests whose body was
		        // already sent.
		        new_client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, true));

		        return new_client;
		    } catch (Exception e) {
		        // If building the registry or manager throws, the plain default client is returned
		        // without the retry handler; if the first constructor itself threw, this is null.
		        return client;
		    }
	}
	
	/**
	 * Same construction as the no-argument version, but param is applied as both the connect
	 * timeout and the socket read timeout in milliseconds; for example 30000 waits up to 30
	 * seconds to connect and up to 30 seconds between received data, and 0 means no timeout.
	 */
	public static HttpClient getNewHttpsClient(int param) {
		DefaultHttpClient client = null;
		try {
				client = new DefaultHttpClient();
				// The timeouts are set on the first client's parameters before those are handed to
				// the manager and the new client, which is why they take effect there too.
				HttpConnectionParams.setConnectionTimeout(client.getParams(), param);
		        HttpConnectionParams.setSoTimeout(client.getParams(), param);

				SchemeRegistry registry = new SchemeRegistry();
		        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		        SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
		        DefaultHttpClient new_client =  new DefaultHttpClient(mgr, client.getParams());
		        new_client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, true));

		        return new_client;
		    } catch (Exception e) {
		        return client;
		    }
	}

    /**
     * Looks up the web API host for the account and stores it in preferences, returning "SUCCESS",
     * the server's error message from the XML reply, or a resource error string; failures come
     * back as strings rather than exceptions.
     */
    public static synchronized String getServerAddress(String userName,
			String password, Context context, boolean isSync) {

		String result = null;
		String urlParameters = "";

		String url_string = "";
    	context.getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE).getString("syncEnabled", "");
		// isSync selects the sync lookup endpoint, otherwise the backup one; the same flag later
		// decides which preference key receives the host.
		if(isSync) {
			url_string = "https://evs.sync-host.example/sc/evs/getServerAddress";
		}else{
			url_string = "https://evs.backup-host.example/sc/evs/getServerAddress";
		}
		HttpsURLConnection connection = null;
		InputStream inputStream = null;
		ByteArrayOutputStream bos = null;

		try {
			try {
				// Both values are URL-encoded as UTF-8 so characters like & or = in a password
				// cannot split the form body; a password "a&b" is sent as "a%26b".
				urlParameters = "uid=" + URLEncoder.encode(userName, "UTF-8")
						+ "&pwd=" + URLEncoder.encode(password, "UTF-8");
				connection = (HttpsURLConnection) new URL(url_string).openConnection();
				try {
					// Installs the Utility socket factory for this connection only; each of its
					// four security exceptions becomes an IOException carrying the
					// client_certificate_exception text, which the catch below recognizes by that
					// text.
					connection
							.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(context
									.getApplicationContext()));
				} catch (CertificateException e) {
					throw new IOException(context
							.getResources().getString(
									R.string.client_certificate_exception));
				} catch (NoSuchAlgorithmException e) {
					throw new IOException(context
							.getResources().getString(
									R.string.client_certificate_exception));
				} catch (KeyStoreException e) {
					throw new IOException(context
							.getResources().getString(
									R.string.client_certificate_exception));
				} catch (KeyManagementException e) {
					throw new IOException(context
							.getResources().getString(
									R.string.client_certificate_exception));
				}

				connection.setRequestMethod("POST");
				// Gzip is only requested; the reply is unwrapped below only when the server's
				// Content-Encoding says gzip, so a plain reply still reads correctly.
				connection.setRequestProperty("Accept-Encoding", "gzip");
				connection.setRequestProperty("User-Agent", "CloudKeep-Android("+Utility.getVersionName(context)+")");
				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				
				// With doOutput set, what is written here is sent as the POST body; closing the
				// stream ends the body before the reply is read.
				DataOutputStream wr = new DataOutputStream(
						connection.getOutputStream());
				wr.writeBytes(urlParameters);
				wr.flush();
				wr.close();

				// Reading the status forces the request to be sent; the code is not inspected, and
				// an error status surfaces instead as an IOException from getInputStream.
				connection.getResponseCode();

				inputStream = connection.getInputStream();
				//GZIP
				String contentEncoding = connection.getContentEncoding();
				if( contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip") ){
					inputStream = new GZIPInputStream(inputStream); //GZIP
				}
			} catch (IOException e) {
				// Only the no-network and certificate messages become a result here and fall
				// through with no stream; any other failure is rethrown with the generic
				// no-internet message, which the outer IOException handler returns. String.valueOf
				// turns a null message into the text "null" before the comparisons.
				AppLogger.log(context,
						"Exception in HttpUtils -> getServerAddress() : "+Utility.getStackTrace(e));
				String errorMsg = e.getMessage();
				if (String.valueOf(errorMsg).contains(context.getResources()
						.getString(R.string.server_error_no_network))) {
					result = context.getResources()
							.getString(R.string.NO_INTERNET_CONNECTION);
				} else if (String.valueOf(errorMsg).contains(context.getResources()
						.getString(R.string.client_certificate_exception))) {
					// The general handler later keeps a result only if it contains the
					// NO_INTERNET_CONNECTION text, so this value is replaced by ERROR_EXCEPTION
					// unless it contains that text too.
					result = context.getResources()
							.getString(R.string.client_certificate_exception);
				} else {
					throw new IOException(Utility.getNoInternetErrorMessage(context));
				}
			}

			// when the connection failed, inputStream is null and reading ends in the Exception handler
			bos = new ByteArrayOutputStream();
			// Copies the body up to 8192 bytes at a time until read returns -1; a 20000-byte reply
			// could arrive as 8192, 8192 and 3616 bytes, then -1.
			byte[] chunk = new byte[8192]; //8KB
			do{
				int bytesRead = inputStream.read(chunk);
				if( bytesRead < 0 ){
					break;
				}
				bos.write(chunk, 0, bytesRead);
			}while( true );
			byte[] data = bos.toByteArray();
			String responseString = new String(data, "UTF-8");

			// A body of only whitespace counts as no reply; the finally block still closes the
			// streams after this return.
			if (responseString.trim().equals(""))
				return context
						.getResources().getString(
								R.string.ERROR_NO_RESPONSE);

			// 8: parser document type
			XMLParser responseParser = new XMLParser(
					8, context.getApplicationContext());

			responseParser.parseDocument(responseString);

			// Anything other than a case-insensitive SUCCESS returns the parser's error message
			// unchanged.
			if (responseParser.getResponse().equalsIgnoreCase(
					"SUCCESS")) {

				ArrayList<Hashtable<String, String>> totalList = 
						responseParser.getTotalList();

				if (totalList != null && totalList.size() > 0) {
					// Only the first entry is used; webApiServer is required, while
					// faceWebApiServer is optional.
					Hashtable<String, String> hashServer = totalList.get(0);
					String serverName = hashServer
							.get("webApiServer");
					String faceWebApiServer = hashServer.get("faceWebApiServer");
					if (serverName != null) {
						SharedPreferences.Editor prefEditor = context.getSharedPreferences(
								"IDrivePrefFile", Context.MODE_PRIVATE).edit();
						// Sync lookups write only idrive_sync_server_address; backup lookups write
						// servername, which validatingAccount reads to build its URL, and
						// faceservername only when a non-empty value came back, so a previously
						// stored face host is kept otherwise.
						if(isSync) {
							prefEditor.putString("idrive_sync_server_address", serverName);
						}else{
						                        if(faceWebApiServer != null && !faceWebApiServer.isEmpty()){
							                        prefEditor.putString("faceservername", faceWebApiServer);
						                        }
							prefEditor.putString("servername", serverName);
							
						}
						// commit writes synchronously, so the host is saved before "SUCCESS" is
						// returned.
						prefEditor.commit();
					} else {
						return context
								.getResources()
								.getString(
										R.string.ERROR_NO_RESPONSE);
					}

				} else {
					return context.getResources().getString(
							R.string.ERROR_NO_RESPONSE);
				}
				result = "SUCCESS";

			} else {
				return responseParser.getErrorMessage();

			}

		} catch(ClientProtocolException e) {
			// ClientProtocolException extends IOException, so this catch must stay ahead of the
			// IOException one or it would never be reached.
			AppLogger.log(context,
					"Exception in HttpUtils -> getServerAddress() 1 : "+Utility.getStackTrace(e));
			result = context
					.getResources()
					.getString(
							R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException e) {
			// This handler logs and returns the exception message, or a connection error message
			// when the exception has none.
			try {
				AppLogger.log(context,
						"Exception in HttpUtils -> getServerAddress() 2 : "+Utility.getStackTrace(e));
				String errorMsg = e.getMessage();
				if( errorMsg != null ){
					throw new IOException(errorMsg);
				}
				else{
					throw new IOException(
							context.getResources()
									.getString(
											R.string.server_error_connection_msg));
				}
			} catch (IOException e1) {
				e1.printStackTrace();
				result = e1.getMessage();
			}
		} catch (Exception e) {
			// Reached by runtime and parsing failures, such as reading a null stream after a
			// handled connection error; the earlier result is kept only when it contains the
			// NO_INTERNET_CONNECTION text, otherwise ERROR_EXCEPTION is returned.
			AppLogger.log(context,
					"Exception in HttpUtils -> getServerAddress() 3 : "+Utility.getStackTrace(e));
			if (result != null
					&& result
							.contains(context.getResources()
									.getString(
											R.string.NO_INTERNET_CONNECTION)))
				result = context.getResources()
						.getString(R.string.NO_INTERNET_CONNECTION);
			else
				result = context.getResources().getString(
						R.string.ERROR_EXCEPTION);

		}  finally {
			// Runs after the early returns too, so streams are closed and the connection dropped
			// on every path; failures while closing are ignored.
			try {
				if (inputStream != null)
					inputStream.close();
				if (bos != null)
					bos.close();
				connection.disconnect();
			} catch (Exception e) {
			}
		}

		return result;
	}
    
    /**
     * Asks the given server to allocate a face server for the account and stores its host under
     * faceservername. Nothing is returned; the local result only steers the error handlers, so
     * callers learn the outcome by reading that preference.
     */
    public static synchronized void allocateFaceServerAddress(String userName,
                                                              String password, String serverAddress,
                                                              String privateKey, Context context,
                                                              boolean isSync) {

        String result = null;
        String urlParameters = "";

        String url_string = "";

        url_string = "https://"+serverAddress+"/evs/face/allocateServer";
        HttpsURLConnection connection = null;
        InputStream inputStream = null;
        ByteArrayOutputStream bos = null;

        try {
            try {
                urlParameters = "uid=" + URLEncoder.encode(userName, "UTF-8")
                        + "&pwd=" + URLEncoder.encode(password, "UTF-8");
                // The private key is appended as a third encoded field only when it is non-null
                // and not empty.
                if(privateKey != null && !privateKey.equalsIgnoreCase(""))
                    urlParameters = urlParameters + "&pvtkey="+ URLEncoder.encode(privateKey, "UTF-8");
                connection = (HttpsURLConnection) new URL(url_string).openConnection();
                try {
                    connection
                            .setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(context
                                    .getApplicationContext()));
                } catch (CertificateException e) {
                    throw new IOException(context.getApplicationContext()
                            .getResources().getString(
                                    R.string.client_certificate_exception));
                } catch (NoSuchAlgorithmException e) {
                    throw new IOException(context.getApplicationContext()
                            .getResources().getString(
                                    R.string.client_certificate_exception));
                } catch (KeyStoreException e) {
                    throw new IOException(context.getApplicationContext()
                            .getResources().getString(
                                    R.string.client_certificate_exception));
                } catch (KeyManagementException e) {
                    throw new IOException(context.getApplicationContext()
                            .getResources().getString(
                                    R.string.client_certificate_exception));
                }

                connection.setRequestMethod("POST");
                connection.setRequestProperty("Accept-Encoding", "gzip");
                connection.setRequestProperty("User-Agent", "CloudKeep-Android("+Utility.getVersionName(context)+")");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(
                        connection.getOutputStream());
                wr.writeBytes(urlParameters);
                wr.flush();
                wr.close();


                // Unlike getServerAddress, no status is read first; getInputStream itself sends
                // the request.
                inputStream = connection.getInputStream();
                //GZIP
                String contentEncoding = connection.getContentEncoding();
                if( contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip") ){
                    inputStream = new GZIPInputStream(inputStream); //GZIP
                }
            } catch (IOException e) {
                // Every failure except the no-network one is rethrown with the generic no-internet
                // message, which the IOException handler below only prints.
                if (!e.getMessage().contains(context.getResources()
                        .getString(R.string.server_error_no_network))) {
                    throw new IOException(Utility.getNoInternetErrorMessage(context));
                }
                result = context.getResources()
                        .getString(R.string.NO_INTERNET_CONNECTION);
            }

            // when the connection failed, inputStream is null and reading ends in the Exception handler
            bos = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192]; //8KB
            do{
                int bytesRead = inputStream.read(chunk);
                if( bytesRead < 0 ){
                    break;
                }
                bos.write(chunk, 0, bytesRead);
            }while( true );
            byte[] data = bos.toByteArray();
            String responseString = new String(data, "UTF-8");

            // Whitespace-only replies end the call early; the finally block still runs.
            if (responseString.trim().equals("")) {
                result = context
                        .getResources().getString(
                                R.string.ERROR_NO_RESPONSE);
                return;
            }

            String serverName;

            // Text that is not a JSON object makes this constructor throw JSONException, which the
            // general handler catches; a reply without faceWebApiServer changes nothing.
            JSONObject json = new JSONObject(responseString);
            if(json.has("faceWebApiServer")){
                serverName = json.getString("faceWebApiServer");
                if (serverName != null) {
                    SharedPreferences prefs = context.getSharedPreferences(
                            "IDrivePrefFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefEditor = prefs.edit();



                        // An empty faceWebApiServer value leaves any stored face host unchanged.
                        if(serverName != null && !serverName.isEmpty()){
                            prefEditor.putString("faceservername", serverName);
                        }

                    prefEditor.commit();
                } else {
                    result = context
                            .getResources()
                            .getString(
                                    R.string.ERROR_NO_RESPONSE);
                }

            }

        } catch(ClientProtocolException e) {
            result = context
                    .getResources()
                    .getString(
                            R.string.ERROR_CLIENTPROTOCOL);
        } catch (IOException e) {
            try {
                String errorMsg = e.getMessage();
                if( errorMsg != null ){
                    throw new IOException(errorMsg);
                }
                else{
                    throw new IOException(
                            context.getResources()
                                    .getString(
                                            R.string.server_error_connection_msg));
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            if (result != null
                    && result
                    .contains(context.getResources()
                            .getString(
                                    R.string.NO_INTERNET_CONNECTION)))
                result = context.getResources()
                        .getString(R.string.NO_INTERNET_CONNECTION);
            else
                result = context.getResources().getString(
                        R.string.ERROR_EXCEPTION);

        }  finally {
            // Closes the streams and drops the connection on every path, including the early
            // return; errors here are swallowed.
            try {
                inputStream.close();
                bos.close();
                connection.disconnect();
            } catch (Exception e) {
            }
        }

        return ;
    }

	
	/**
	 * Posts the credentials to validateAccount on the host stored under servername and returns the
	 * raw reply body unparsed; on failure it returns the exception's message instead, which can be
	 * null, so callers tell the two apart by content.
	 */
	public static String validatingAccount(String userName,
			String password, Context ctx) {

		String result = "";
		String urlParameters = "";

		String url_string = "https://" + ctx.getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE)
				.getString("servername", "")
				+ "/sc/evs/validateAccount";
		
		HttpsURLConnection connection = null;
		InputStream inputStream = null;
		ByteArrayOutputStream bos = null;
		try {
			try {
				urlParameters = "uid=" + URLEncoder.encode(userName, "UTF-8")
						+ "&pwd=" + URLEncoder.encode(password, "UTF-8");
				connection = (HttpsURLConnection) new URL(url_string).openConnection();
				
				try {
					connection
							.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(ctx
									.getApplicationContext()));
				} catch (CertificateException e) {
					throw new IOException(ctx.getApplicationContext()
							.getResources().getString(
									R.string.client_certificate_exception));
				} catch (NoSuchAlgorithmException e) {
					throw new IOException(ctx.getApplicationContext()
							.getResources().getString(
									R.string.client_certificate_exception));
				} catch (KeyStoreException e) {
					throw new IOException(ctx.getApplicationContext()
							.getResources().getString(
									R.string.client_certificate_exception));
				} catch (KeyManagementException e) {
					throw new IOException(ctx.getApplicationContext()
							.getResources().getString(
									R.string.client_certificate_exception));
				}
				
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Accept-Encoding", "gzip");
				connection.setRequestProperty("User-Agent", "CloudKeep-Android("+Utility.getVersionName(ctx)+")");
				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				
				
				DataOutputStream wr = new DataOutputStream(
						connection.getOutputStream());
				wr.writeBytes(urlParameters);

				wr.flush();

				wr.close();

				
				inputStream = connection.getInputStream();
				
				//GZIP
				String contentEncoding = connection.getContentEncoding();
				if( contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip") ){
					inputStream = new GZIPInputStream(inputStream); //GZIP
				}
			} catch(ClientProtocolException e) {
				// Rethrown as a new ClientProtocolException so the outer handler for that type
				// receives it; both outer handlers return the message as the result.
				throw new ClientProtocolException(e.getMessage());
			} catch (IOException e) {
				String errorMsg = e.getMessage();
				// A null message is replaced by server_error_connection_msg, so connection
				// failures yield a readable result.
				if( errorMsg != null ){
					throw new IOException(errorMsg);
				}
				throw new IOException(ctx.getResources()
						.getString(R.string.server_error_connection_msg));
			}

			bos = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192]; //8KB
			do{
				int bytesRead = inputStream.read(chunk);
				if( bytesRead < 0 ){
					break;
				}
				bos.write(chunk, 0, bytesRead);
			}while( true );
			byte[] data = bos.toByteArray();
			// The whole body is decoded as UTF-8 and returned as-is, so an empty reply gives an
			// empty string.
			result = new String(data, "UTF-8");
		} catch(ClientProtocolException e) {
			result=e.getMessage();
		} catch (IOException e) {
			result=e.getMessage();
		} catch (Exception e) {
				// Other failures, such as runtime exceptions, return their message, which may be
				// null.
				result = e.getMessage();
				
		} finally {
			// Same cleanup as the other calls: streams closed if opened, connection dropped,
			// failures ignored.
			try {
				if (inputStream != null)
					inputStream.close();
				if (bos != null)
					bos.close();
				connection.disconnect();
			} catch (Exception e) {
			}
		}

		return result;
	}
}
