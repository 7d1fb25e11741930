/*
 * Runs a password-reset request as an AndroidX loader. loadInBackground checks connectivity, then
 * requestPasswordReset reads and decrypts a stored private key, posts the account name through
 * postForgotPassword to a fixed HTTPS endpoint, and parses the reply with ResponseParser. The
 * outcome text is kept in the message field and the token from a successful reply in lastResponse;
 * callers read both through getters, because loadInBackground itself returns null. onStartLoading
 * forces a fresh load every time the loader starts.
 */
package app.login;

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
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.ResponseParser;

public class ForgotPasswordTask extends androidx.loader.content.AsyncTaskLoader {
	String account;
	String accountType;
	/**
	 * Set only by requestPasswordReset: token on a SUCCESS reply, status to the parser status or
	 * to a localized error text.
	 */
	private String token= "";
	private String status = "";
	private String message = "";
	private String lastResponse = "";
	Context context;
	/**
	 * The context is used for resources, the SSL socket factory, the app version and decryption,
	 * not only by the superclass.
	 */
	public	ForgotPasswordTask(Context context , String account, String accountType){
		super(context);
		this.context = context;
		this.account = account;
		this.accountType = accountType;
	}

	/**
	 * Builds a form-encoded body, posts it with the app's SSL socket factory and returns the
	 * response stream, wrapped in a GZIPInputStream when the server reports gzip encoding. The
	 * caller must read and close the stream.
	 */
	private InputStream postForgotPassword(String server,String accountName,String accountType, String privateKey) throws IOException {

		URL url;
		HttpsURLConnection urlConn;
		InputStream portInp = null;
		String params = null;
		try{
			if (privateKey == null){
				privateKey = "";
			}

			if(accountType.equalsIgnoreCase("user")){
				params = "USERNAME="+URLEncoder.encode(accountName, "UTF-8");
			}
			else{
				params = "EMAIL="+URLEncoder.encode(accountName, "UTF-8");
			}
			// A null key was turned into "" above, so this check cannot throw, and pvtkey is only
			// sent when a key exists.
			if(!privateKey.equals("")){
				String encodedPriavetKey = URLEncoder.encode(privateKey, "UTF-8");
				params = params+"&pvtkey="+encodedPriavetKey;
			}
			url = new URL(server);
			urlConn = (HttpsURLConnection)url.openConnection();
			try {
				// All four certificate and key failures become one IOException with a localized
				// message, so callers only handle IOException.
				urlConn.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
			}
			urlConn.setRequestMethod("POST");
			urlConn.setRequestProperty("Accept-Encoding", "gzip");
			urlConn.setRequestProperty("User-Agent", "CloudClient-Android(" + AppUtils.getAppVersion(context) + ")");
			urlConn.setUseCaches(false);
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			// Writing and closing the body comes before getInputStream, which then sends the
			// request and waits for the reply.
			DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());
			wr.writeBytes(params);
			wr.flush();
			wr.close();

			// HttpURLConnection throws IOException here for HTTP error statuses, which the handler
			// below rewraps.
			portInp = urlConn.getInputStream();
			String encoding = urlConn.getContentEncoding();
			if ( encoding != null && encoding.equalsIgnoreCase("gzip") ) {
				portInp =  new GZIPInputStream(portInp);
			}
		}
		catch(ClientProtocolException clientProtocolException)
		{
			// ClientProtocolException extends IOException, so it is caught first and rethrown with
			// its own type so that the caller's more specific handler still sees it.
			throw new ClientProtocolException(clientProtocolException.getMessage());
		}
		catch(IOException IOE){
			// A null message is replaced by the localized connection error, so callers always have
			// text to show.
			String msg = IOE.getMessage();
			if(msg != null)
				throw new IOException(IOE.getMessage());
			else
				throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
		}
		return portInp;
	}

	/**
	 * Returns "SUCCESS", the server's error message, an empty-response message, or the I/O
	 * failure text. After a protocol failure only status is set, and the returned text is empty.
	 */
	private String requestPasswordReset(String accountName, String accountType) {

		String resultString = "SUCCESS";
		String errorMsg = "";
		SharedPreferences prefs = AppPrefs.getAppPrefs();
		// An empty stored value is left as is, which makes postForgotPassword leave out pvtkey.
		String privatekey = prefs.getString("encpassword", "");
		if(privatekey != null && !privatekey.equalsIgnoreCase("")){
			privatekey = AppUtils.decrypt(context,privatekey);
		}
		InputStream inputStream = null;
		ByteArrayOutputStream outputStream=null;
		try {
			inputStream = postForgotPassword("https://app.service.example/appjsp/ForgotPassword.jsp", accountName,accountType,privatekey);

			outputStream = new ByteArrayOutputStream();
			int len = 0;
			byte[] buffer = new byte[1024];
			// Reads in 1 KB chunks until read returns -1; the whole reply is buffered before
			// parsing.
			while ((len = inputStream.read(buffer)) >= 0) {
				outputStream.write(buffer, 0, len);
			}
			byte[] responseArray = outputStream.toByteArray();
			String response = new String(responseArray);
			// A whitespace-only reply returns the empty-response message and leaves status and
			// token untouched.
			if (response.trim().equals("")) {
				resultString = AppUtils.getEmptyResponseMessage(context);
				return resultString;
			}
			ResponseParser parser = new ResponseParser(3, context);
			parser.parseResponse(response);
			status = parser.getStatus();
			// On SUCCESS the token is cached through setLastResponse and the method returns
			// "SUCCESS"; otherwise it returns the server's message.
			if (status.equals("SUCCESS")) {
				token = parser.getToken();
				this.setLastResponse(token);
			} else {
				errorMsg = parser.getMessage();
				resultString = errorMsg;
			}
			return resultString;
		} catch (ClientProtocolException sae) {
			status = context.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException ioe) {
			// A refused connection is reported as maintenance rather than as a generic connection
			// error.
			if (ioe.getMessage() != null && ioe.getMessage().contains("Connection refused")) {
				status = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				status = context.getResources().getString(R.string.server_error_connection_msg);
			}
			errorMsg = status;
		} catch (Exception e) {
			errorMsg = context.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			// Any exception from closing is swallowed so it cannot replace the result computed
			// above.
			try {
				inputStream.close();
				outputStream.close();
			} catch (Exception e) {
			}
		}
		return errorMsg;
	}

	/** Get the cached Token
	 *
	 * @return cached Token
	 */
	public String getLastResponse()
	{
		return lastResponse;
	}

	public String getMessage() {
		return message;
	}


	@Override
	public String loadInBackground()
	{
		if(AppUtils.isNetworkAvailable(context)){
			// The outcome is stored in message for getMessage; the loader result itself stays
			// null.
			message = requestPasswordReset(account,accountType);
		} else{
			message = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
		}
		return null;
	}

	/** Saves the last response
	 *
	 * @param response
	 */
	public void setLastResponse(String response)
	{
		lastResponse = response;
	}

	@Override
	protected void onStartLoading() {
		// forceLoad runs without checking for an earlier result, so every start sends a new
		// request.
		forceLoad();
	}

}
