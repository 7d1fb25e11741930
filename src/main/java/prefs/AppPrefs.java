package prefs;

public class AppPrefs extends app.util.AppPrefs {
}
