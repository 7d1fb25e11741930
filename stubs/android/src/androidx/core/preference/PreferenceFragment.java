/*
 * Stand-in for the support-v4 PreferenceFragment back-port (a small third-party library, jetified to the package
 * androidx.core.preference) that the settings screens extend: an androidx Fragment that shows framework
 * android.preference preferences in a ListView. Not on a served repository, so written here with the members
 * the app calls (addPreferencesFromResource, findPreference, getPreferenceScreen, getListView).
 * The framework's PreferenceManager keeps the members it needs package-private, so they are reached by reflection,
 * as the original back-port does.
 */
package androidx.core.preference;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public abstract class PreferenceFragment extends Fragment {

    private static final int FIRST_REQUEST_CODE = 100;
    private static final int MSG_BIND_PREFERENCES = 1;

    private PreferenceManager mPreferenceManager;
    private ListView mList;
    private boolean mHavePrefs;
    private boolean mInitDone;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_BIND_PREFERENCES) {
                bindPreferences();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            c.setAccessible(true);
            mPreferenceManager = c.newInstance(requireActivity(), FIRST_REQUEST_CODE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(requireActivity());
        list.setId(android.R.id.list);
        list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mHavePrefs) {
            bindPreferences();
        }
        mInitDone = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        invoke("dispatchActivityStop", new Class[0]);
    }

    @Override
    public void onDestroyView() {
        mList = null;
        mHandler.removeMessages(MSG_BIND_PREFERENCES);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        invoke("dispatchActivityDestroy", new Class[0]);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        invoke("dispatchActivityResult", new Class[]{int.class, int.class, Intent.class}, requestCode, resultCode, data);
    }

    public PreferenceManager getPreferenceManager() {
        return mPreferenceManager;
    }

    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        Object changed = invoke("setPreferences", new Class[]{PreferenceScreen.class}, preferenceScreen);
        if (Boolean.TRUE.equals(changed) && preferenceScreen != null) {
            mHavePrefs = true;
            if (mInitDone && !mHandler.hasMessages(MSG_BIND_PREFERENCES)) {
                mHandler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
            }
        }
    }

    public PreferenceScreen getPreferenceScreen() {
        return (PreferenceScreen) invoke("getPreferenceScreen", new Class[0]);
    }

    public void addPreferencesFromResource(int preferencesResId) {
        setPreferenceScreen(mPreferenceManager.inflateFromResource(requireActivity(), preferencesResId,
                getPreferenceScreen()));
    }

    public Preference findPreference(CharSequence key) {
        if (mPreferenceManager == null) {
            return null;
        }
        return mPreferenceManager.findPreference(key);
    }

    public ListView getListView() {
        if (mList == null) {
            View root = getView();
            if (root instanceof ListView) {
                mList = (ListView) root;
            } else if (root != null) {
                mList = root.findViewById(android.R.id.list);
            }
            if (mList == null) {
                throw new IllegalStateException("Content view not yet created");
            }
        }
        return mList;
    }

    private void bindPreferences() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null && getView() != null) {
            preferenceScreen.bind(getListView());
        }
    }

    private Object invoke(String name, Class<?>[] types, Object... args) {
        if (mPreferenceManager == null) {
            return null;
        }
        try {
            Method m = PreferenceManager.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(mPreferenceManager, args);
        } catch (Exception e) {
            return null;
        }
    }
}
