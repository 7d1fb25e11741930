/*
 * Converts a Serializable object to a text string and back. serialize writes the object with Java
 * object serialization and encodes each byte as two letters. deserialize reverses both steps. The
 * letter encoding belongs to this class, so the two methods are meant to be used together. A null
 * object serializes to an empty string, and an empty string deserializes back to null.
 */
package app.adapters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HexObjectCodec 
{
	private static final Log log = LogFactory.getLog(HexObjectCodec.class);
	
	/**
	 * Expects an even-length string of the letters 'a' to 'p'. Each pair gives the high four bits,
	 * then the low four bits, so "dm" becomes (3 << 4) + 12 = 60.
	 */
	public static byte[] hexToBytes(String hex) 
	{
    	 byte[] bytes = new byte[hex.length()/2];
    	 for (int i = 0; i < hex.length(); i+=2) 
    	 {
    		bytes[i/2] = (byte) ((((char)hex.charAt(i)-'a') << 4));
    		bytes[i/2] = (byte) (bytes[i/2] + ((char)hex.charAt(i+1) - 'a'));
    	 }
    	 return bytes;
    }
	
	public static Object deserialize(String serialized) throws IOException
	{
	    if (serialized == null || serialized.length() == 0) 
	    {
	       return null;
	    }
	    try 
	    {
	    	ByteArrayInputStream bais = new ByteArrayInputStream(hexToBytes(serialized));
	        ObjectInputStream ois = new ObjectInputStream(bais);
	        Object obj = ois.readObject();
	        return obj;
	    }
	    catch (Exception ex) 
	    {
	    	throw IoExceptions.wrap("Serialization error: " + ex.getMessage(), ex);
	    }
    }
	
	public static String bytesToHex(byte[] data) 
	{
	     StringBuffer hex = new StringBuffer();
	     for (int i = 0; i < data.length; i++) 
	     {
	    	 // Each four-bit half maps to 'a' + n. Byte 60 (0x3C) gives "dm", and byte -1 gives
	    	 // "pp" because the shift result is masked to 15.
	    	 int offset = ((data[i] >> 4) & 0x0f) + 'a';
	    	 hex.append((char)offset);
	         offset = (data[i] & 0x0f) + 'a';
	         hex.append((char)offset);
	     }
	     return hex.toString();
	}
	
	public static String serialize(Serializable object) throws IOException 
	{
        if (object == null) 
        {
           return "";
        }
        try 
        {
           ByteArrayOutputStream baos = new ByteArrayOutputStream();
           ObjectOutputStream oos = new ObjectOutputStream(baos);
           oos.writeObject(object);
           oos.close();
           return bytesToHex(baos.toByteArray()) ;
        } 
        catch (Exception ex) 
        {
        	throw IoExceptions.wrap("Serialization error: " + ex.getMessage(), ex);
        }
    }
}
