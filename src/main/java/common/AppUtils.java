package common;

public class AppUtils extends app.util.AppUtils {
}
