package preference;

import androidx.core.preference.PreferenceFragment;

/**
 * Base of the settings and passcode-settings screens: a preference fragment (framework preferences shown in a
 * support fragment).
 */
public abstract class PlanStateHolder extends PreferenceFragment {
}
