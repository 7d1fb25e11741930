package helpers;

public class AppUtils extends app.util.AppUtils {
}
