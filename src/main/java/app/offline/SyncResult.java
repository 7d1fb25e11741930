/*
 * Pairs an Integer code with a String message. The constructor sets both through the setters, and
 * the class exposes no getters.
 */
package app.offline;

public class SyncResult {
    
    private String message;
    private Integer code;
    
    public SyncResult ( Integer code, String message ) {
        
        setCode( code );
        setMessage( message );
        
    }
    
    public void setCode ( Integer code ) {
        this.code = code;
    }
    
    public void setMessage ( String message ) {
        this.message = message;
    }

}
