package utils;

public class AppPrefs extends app.util.AppPrefs {
}
