package app.util;

public class AppPrefs {
    protected AppPrefs() {
    }
}
