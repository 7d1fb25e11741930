package app.session;

/**
 * Keeps a token, a logged-in flag and a user id in static fields shared by every caller in the
 * process. userId can be read but has no setter in this class.
 */
public class SessionStore {
    private static String token="";
    private static Boolean loggedIn = false;
    private static String userId = "";
    public static String getToken(){ 
        return token; 
    }
    public static String getUserId(){ 
        return userId; 
    }
    public static void setToken(String t){ 
        token=t; 
    }
    public static void setLoggedIn(Boolean b){ 
        loggedIn=b; 
    }
    public static Boolean isLoggedIn(){ 
        return loggedIn; 
    }
    
}
