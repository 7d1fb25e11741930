package helpers;

public class AppPrefs extends app.util.AppPrefs {
}
