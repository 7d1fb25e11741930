/*
 * Sends a forgot-password request for a user name or e-mail on a loader background thread and
 * keeps the outcome in fields for the caller to read. onStartLoading forces a load.
 * loadInBackground checks connectivity and then either calls getPassword or stores the
 * no-connection text. getPassword decrypts a stored private key if there is one, posts the form
 * through OpenHttpConnectionForGetPassword, then buffers and parses the XML reply. On a "SUCCESS"
 * status, getResult() returns "SUCCESS" and getAnotherSuccessVal() returns the server's message
 * text; otherwise getResult() returns an error message.
 */
package com.dordero.android.idriveonline.tasks;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.loader.content.AsyncTaskLoader;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;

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

/**
 * This class is AsyncTaskLoader class. 
 * It requests the forgot-password message for a user name or e-mail
 * in the background and keeps the result.
 * It will override onStartLoading and loadInBackground from AsyncTaskLoader.
 */
public class ForgotPasswordLTask extends AsyncTaskLoader
{
	/**
	 * strResponse holds the status parsed from the server reply; getPassword's return value, not this
	 * field, becomes the result read through getResult().
	 */
	private String strResponse = "";
	/**
	 * Holds "SUCCESS", the parser's error message, or a localized error or no-connection string.
	 */
	private String strResult = "";
	Context myCon = null;
	/**
	 * Set only when the server status is "SUCCESS", to the forgot-password message taken from the
	 * reply.
	 */
	private String anotherSuccessVal = "";
	private String strSuccessVal = "";

	/**
	 * It will get the values from other classes.
	 * @param context
	 * @param strUserName
	 * @param strUserType
	 */
	public ForgotPasswordLTask(Context context, String strUserName, String strUserType)
	{
		super(context);
		myCon = context;
		usrName = strUserName;
		usrType = strUserType;
	}

	/**
	 * Sent to the server as USERNAME when usrType equals "user" in any letter case, and as EMAIL
	 * for any other type.
	 */
	String usrName;
	String usrType;





	@Override
	protected void onStartLoading()
	{
		// Every start calls loadInBackground again, with no cached result check, so each start
		// repeats the network request.
		forceLoad();
	}

	


	@Override
	public String loadInBackground()
	{
		// When offline, the method returns before any preference read or network call.
		if (Utility.isOnline1(myCon))
		{		
			strResult = getPassword(usrName,usrType);
		}
		else
		{
			strResult = myCon.getResources().getString(
					R.string.NO_INTERNET_CONNECTION);
		}
		// The outcome travels through strResult rather than through the loader's delivered value.
		return null;
	}
	
	public String getAnotherSuccessVal() {
		return anotherSuccessVal;
	}

	/**
	 * This function will return the result after response
	 * @return String
	 */
	public String getResult()
	{
		return strResult;
	}




	public void setAnotherSuccessVal(String anotherSuccessVal) {
		this.anotherSuccessVal = anotherSuccessVal;
	}
	

	
	


	





	private String getPassword(String strValue, String strType)
	{
		String responseforGetPass = "";
		InputStream inputStream = null;
		ByteArrayOutputStream output = null;
		// Mode 0 is Context.MODE_PRIVATE. The key is decrypted only when the stored value is
		// non-empty; otherwise decPrivateKey stays "" and the request leaves out pvtkey.
		SharedPreferences preferences = myCon.getSharedPreferences(
				"IDrivePrefFile", 0);
		String encPrivateKey = preferences.getString("encpassword", "");
		String decPrivateKey = "";
		if ((encPrivateKey != null) && (!encPrivateKey.equalsIgnoreCase("")))
		{
			decPrivateKey = Utility.getDecryptedPvtKey(myCon, encPrivateKey);
		}
		try
		{
			inputStream = OpenHttpConnectionForGetPassword(
					"https://app.backup.example/appjsp/LiteForgotPassword.jsp", strValue, strType,decPrivateKey);
			output = new ByteArrayOutputStream();
			int read = -1;
			byte[] buffer = new byte[1024];
			// Copies the whole reply into memory in 1 KB chunks until read returns -1.
			while ((read = inputStream.read(buffer)) >= 0)
			{
				output.write(buffer, 0, read);
			}
			byte[] data = output.toByteArray();
			String inputValue = new String(data);

			// A blank or whitespace-only body is reported as a no-internet error instead of being
			// parsed.
			if (inputValue.trim().equals(""))
			{
				responseforGetPass = Utility.getNoInternetErrorMessage(myCon);
			}
			else
			{
				XMLParser pp = new XMLParser(3, myCon);
				pp.parseDocument(inputValue);
				strResponse = pp.getResponse();
				/*Set a messege in addtional parameter.*/
				if(strResponse.equals("SUCCESS")){
					strSuccessVal = pp.getForgotPassMessage();
					setAnotherSuccessVal(strSuccessVal);
					responseforGetPass = "SUCCESS";
				}
				else{
					responseforGetPass = pp.getErrorMessage();}
			}
		}
		catch (ClientProtocolException clientProtocolException)
		{
			responseforGetPass = myCon.getResources().getString(
					R.string.ERROR_CLIENTPROTOCOL);
		}
		catch (IOException ioException)
		{
			// String.valueOf turns a null message into "null" so contains cannot throw. A refused
			// connection is reported as maintenance; other I/O errors, including certificate setup
			// errors, get the generic connection message.
			if (String.valueOf(ioException.getMessage()).contains("Connection refused"))
			{
				responseforGetPass = "ACCOUNT IS UNDER MAINTENANCE";
			}
			else
			{
				responseforGetPass = myCon.getResources().getString(
						R.string.server_error_connection_msg);
			}
		}
		catch (Exception exception)
		{
			responseforGetPass = myCon.getResources().getString(
					R.string.ERROR_EXCEPTION);
		}
		finally
		{
			try
			{
				inputStream.close();
				output.close();
			}
			catch (Exception s)
			{

			}
		}
		return responseforGetPass;

	}

	// this function creates HttpConnection to get lost password.[POST]
	private InputStream OpenHttpConnectionForGetPassword(String strURL,
 String strValue, String strType, String private_key) throws IOException,
			ClientProtocolException
	{
		InputStream inputStream = null;
		HttpsURLConnection conn;
		// A null key is treated as "" so the equals check below cannot throw.
		if (private_key == null) {
			private_key = "";
		}
		try
		{
			String postParameterForGetPassword = "";
			if (strType.equalsIgnoreCase("user"))
			{
				postParameterForGetPassword = "USERNAME="
						+ URLEncoder.encode(strValue, "UTF-8");
			}
			else
			{
				postParameterForGetPassword = "EMAIL="
						+ URLEncoder.encode(strValue, "UTF-8");
			}
			if (!private_key.equals("")){
				postParameterForGetPassword = postParameterForGetPassword + "&pvtkey=" + URLEncoder.encode(private_key, "UTF-8");
			}
			
			String strFullUrl = strURL;
			URL url = new URL(strFullUrl);

			conn = (HttpsURLConnection) url.openConnection();
			try
			{
				// All four checked exceptions from building the socket factory become an
				// IOException carrying the client_certificate_exception text.
				conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(myCon.getApplicationContext()));
			}
			catch (CertificateException cerException)
			{
				throw new IOException(
						myCon.getResources().getString(
								R.string.client_certificate_exception));
			}
			catch (NoSuchAlgorithmException noSuchAlgorithmException)
			{
				throw new IOException(
						myCon.getResources().getString(
								R.string.client_certificate_exception));
			}
			catch (KeyStoreException keyStoreException)
			{
				throw new IOException(
						myCon.getResources().getString(
								R.string.client_certificate_exception));
			}
			catch (KeyManagementException keyManagementException)
			{
				throw new IOException(
						myCon.getResources().getString(
								R.string.client_certificate_exception));
			}
			conn.setRequestMethod("POST"); 
			conn.setRequestProperty("Accept-Encoding", "gzip");

			//setting user angent
			conn.setRequestProperty("User-Agent",
					"IDriveOnline-Android("+Utility.getVersionName(myCon)+")");
			
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// writeBytes keeps only the low byte of each char; the URL-encoded body is ASCII, so
			// no data is lost.
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(postParameterForGetPassword);
			dos.flush();
			dos.close();

			inputStream = conn.getInputStream();
			String encoding = conn.getContentEncoding();

			// gzip is requested above, but the stream is wrapped only when the server actually
			// reports gzip content encoding.
			if ((encoding != null) && (encoding.equalsIgnoreCase("gzip")))
			{
				inputStream = new GZIPInputStream(inputStream);
			}
		}
		catch (ClientProtocolException clientProtocolException)
		{
			throw new ClientProtocolException(
					clientProtocolException.getMessage());
		}
		catch (IOException ioException)
		{
			// The IOException is rethrown with its message; a null message is replaced by the
			// server connection error text.
			String excep = ioException.getMessage();
			if (excep != null)
			{
				throw new IOException(excep);
			}
			else
			{
				throw new IOException(
						myCon.getResources().getString(
								R.string.server_error_connection_msg));
			}
		}
		return inputStream;

	}

}
