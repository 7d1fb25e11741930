package listeners;

import android.view.View;

/**
 * Holds the listener of a checked request (network or login check).
 */
public interface ResultHandler {

    interface ResultListener {

        void onResult(boolean success, View view, int requestCode, String tag);
    }
}
