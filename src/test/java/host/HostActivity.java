package host;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host part: a screen's removeDialog closes the dialog as it does on a phone (Robolectric's only forgets it, so the
 * help screen's loading dialog stayed up). Hooked in by robolectric.properties.
 */
@Implements(Activity.class)
public class HostActivity extends ShadowActivity {

    @Implementation
    @Override
    protected void removeDialog(int id) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) dialog.dismiss();
        super.removeDialog(id);
    }
}
