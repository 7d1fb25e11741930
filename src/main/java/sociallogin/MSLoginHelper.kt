/*
 * Runs a Microsoft account sign-in through the MSAL library and hands the caller a username and a
 * user id. initiateMicrosoftSignIn gets the cached single-account client on the IO dispatcher and
 * starts an interactive token request from the activity. The auth callback passes the account
 * username straight on when it matches the email pattern. Otherwise it fetches the Graph /me
 * profile with OkHttp and picks an identifier from that. After each successful token the account
 * is signed out again, using the same cached client that sign-in used.
 */
package sociallogin

import android.app.Activity
import android.util.Patterns
import app.util.AppLogger
import com.microsoft.identity.client.AcquireTokenParameters
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.ISingleAccountPublicClientApplication
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.exception.MsalException
import com.dordero.android.idriveonline.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class MSLoginHelper(private val activity: Activity) {
    /**
     * Cached client, created on first use by getMicrosoftClient and shared by sign-in and
     * sign-out.
     */
    private var msClient: ISingleAccountPublicClientApplication? = null
    /**
     * Background scope for client creation and MSAL calls, so this blocking work stays off the
     * main thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Builds the client from the raw config resource on the first call and returns the cached
     * instance afterwards.
     */
    private suspend fun getMicrosoftClient(): ISingleAccountPublicClientApplication {
        return withContext(Dispatchers.IO) {
            if (msClient == null) {
                msClient = PublicClientApplication.createSingleAccountPublicClientApplication(
                    activity,
                    R.raw.microsoft_auth_config_prod
                )
            }
            msClient!!
        }
    }

    /**
     * Implemented by the caller; doSocialSignIn gets an email, principal name or phone number as
     * username plus the user id.
     */
    interface MsLoginCallbacks {
        fun doSocialSignIn(username: String, userId: String)
        fun onError()
        fun onUserCancel()
    }

    /**
     * Turns a Graph profile response into the caller's success or error callback.
     */
    private inner class ProfileCallback(
        private val onError: () -> Unit,
        private val onSuccess: (username: String, userId: String) -> Unit
    ) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            onError()
            AppLogger.appendLog(activity, "Microsoft auth sign out error")
        }

        override fun onResponse(call: Call, response: Response) {
            // use closes the response on every path, including the early return on a non-success
            // status.
            response.use {
                if (!response.isSuccessful) {
                    AppLogger.appendLog(activity, "Microsoft auth sign out error")
                    onError()
                    return
                }
                AppLogger.appendLog(activity, "Microsoft auth success onResponse()")
                val responseData = response.body()?.string()
                // JSONObject throws on a body that is not valid JSON; json is null only when there
                // is no body.
                val json = responseData?.let { JSONObject(it) }

                // Fall back from mail to sign-in names, principal name, then phone
                var email = json?.optString("mail")
                val userId = json?.optString("id")
                val signInNames = json?.optJSONArray("signInNames")
                if (email.isNullOrEmpty() && signInNames != null) {
                    for (i in 0 until signInNames.length()) {
                        val item = signInNames.getJSONObject(i)
                        if (item.optString("type") == "emailAddress") {
                            email = item.optString("value")
                            break
                        }
                    }
                }
                // optString returns an empty string for a missing key, so each absent field moves
                // on to the next fallback.
                if (email.isNullOrEmpty())
                    email = json?.optString("userPrincipalName")
                if (email.isNullOrEmpty())
                    email = json?.optString("mobilePhone")
                // A missing field gives an empty string, not null, so this is skipped only when
                // json itself is null.
                if (email != null && userId!=null)
                    onSuccess(email, userId)
            }
        }

    }

    /**
     * Sends a GET with the token as a bearer header; enqueue is asynchronous, and ProfileCallback
     * runs later on an OkHttp worker thread.
     */
    private fun fetchGraphProfile(
        accessToken: String,
        onSuccess: (String, String) -> Unit,
        onError: () -> Unit
    ) {
        val url =
            "https://graph.microsoft.com/v1.0/me?\$\\select=id,mail,userPrincipalName,signInNames,mobilePhone"

        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $accessToken")
            .build()

        // A new OkHttpClient is built for each profile request.
        OkHttpClient().newCall(request).enqueue(ProfileCallback(onError, onSuccess))
    }

    /**
     * Signs out the cached account in the background; the result is only logged.
     */
    private fun initiateMicrosoftSignOut() {
        scope.launch {
            withContext(Dispatchers.IO) {
                getMicrosoftClient().signOut(createSignOutCallback())
            }
        }
    }

    /**
     * Maps MSAL authentication events onto three plain functions taken from MsLoginCallbacks.
     */
    private fun createAuthCallback(
        signInSuccess: (username: String, userId: String) -> Unit,
        signInError: () -> Unit,
        signInCancel: () -> Unit
    ) = object : AuthenticationCallback {
        override fun onSuccess(authenticationResult: IAuthenticationResult) {
            // The user id is the account's "sub" claim.
            val userId = authenticationResult
                .account
                .claims
                ?.get("sub")
                .toString()
            if (!Patterns.EMAIL_ADDRESS.matcher(authenticationResult.account.username)
                    .matches()
            ) {
                fetchGraphProfile(
                    authenticationResult.accessToken,
                    signInSuccess,
                    signInError
                )
            } else {
                signInSuccess(authenticationResult.account.username, userId)
            }
            // The account is signed out again once the identity has been handed on
            initiateMicrosoftSignOut()
        }

        // Logs the cancellation and hands it on to the caller.
        override fun onCancel() {
            AppLogger.appendLog(activity, "Microsoft auth cancelled by user")
            signInCancel()
        }

        // Every MSAL failure reaches the caller as the same onError, with no exception details.
        override fun onError(exception: MsalException) {
            AppLogger.appendLog(activity, "Microsoft auth failed")
            signInError()
        }
    }

    /**
     * Sign-out callbacks only write to the app log; nothing is reported back to the caller.
     */
    private fun createSignOutCallback() =
        object : ISingleAccountPublicClientApplication.SignOutCallback {
            override fun onError(exception: MsalException) {
                AppLogger.appendLog(activity, "Microsoft auth sign out error")
            }

            override fun onSignOut() {
                AppLogger.appendLog(activity, "Microsoft auth signed out")
            }
        }

    /**
     * Entry point; requests the User.Read scope, which the Graph /me lookup needs.
     */
    fun initiateMicrosoftSignIn(msLoginCallBacks: MsLoginCallbacks) {
        val scopes = listOf("User.Read")
        scope.launch {
            withContext(Dispatchers.IO) {
                // acquireToken shows the interactive login from the activity and reports back
                // through the callback from createAuthCallback.
                getMicrosoftClient().acquireToken(
                    AcquireTokenParameters.Builder()
                        .startAuthorizationFromActivity(activity)
                        .withScopes(scopes)
                        .withCallback(
                            createAuthCallback(
                                msLoginCallBacks::doSocialSignIn,
                                msLoginCallBacks::onError,
                                msLoginCallBacks::onUserCancel
                            )
                        )
                        .build()
                )
            }
        }
    }
}
