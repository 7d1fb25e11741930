package util;

public class AppPrefs extends app.util.AppPrefs {
}
