package com.dordero.android.trustedDevice;

/**
 * JSON body of the trusted-device calls (check IP, send code, verify code). Gson writes the fields by
 * name; a field left null is not sent.
 */
public class TrustedDeviceCredential {
    private String username;
    private String password;
    private String resend;
    private String otp;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setResend(String resend) {
        this.resend = resend;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }
}
