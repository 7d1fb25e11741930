package host;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host part: an activity's managed dialogs as Android keeps them. Robolectric's activity forgets a dialog
 * that removeDialog names without closing it; Android dismisses it first.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {

    @Implementation
    @Override
    protected void removeDialog(int id) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) dialog.dismiss();
        super.removeDialog(id);
    }
}
