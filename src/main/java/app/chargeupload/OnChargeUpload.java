package app.chargeupload;

import android.content.Context;

import com.dordero.android.idriveonline.activities.OnChargeUploadClass;

/**
 * The on-charge backup under the names the power receiver and BootComplete use:
 * OnChargeUploadClass queues the chosen categories once a day while the device charges.
 */
public class OnChargeUpload extends OnChargeUploadClass {

    public OnChargeUpload(Context context) {
        super(context);
    }

    public void handleChargeUpload2() {
        handleChargeUpload();
    }
}
