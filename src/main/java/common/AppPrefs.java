package common;

public class AppPrefs extends app.util.AppPrefs {
}
