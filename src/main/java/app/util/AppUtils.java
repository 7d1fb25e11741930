package app.util;

public class AppUtils {
    protected AppUtils() {
    }
}
