/*
 * Converts a Serializable object to a string and back by Java serialization, with the resulting
 * bytes written as letters, two per byte. Null serializes to an empty string, and an empty or null
 * string deserializes to null, so null round-trips. Any failure in either direction surfaces as an
 * IOException that wraps the cause.
 */
package com.dordero.android.idriveonline.adapters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Java Class Description: ObjectSerializer allows an object to be written to a string and retrieved
 */
public class ObjectSerializer
{

        private static final Log log = LogFactory.getLog(ObjectSerializer.class);

        public static String serialize(Serializable obj) throws IOException
        {
                if (obj == null)
                {
                    return "";
                }
                
                try
                {
                	ByteArrayOutputStream serialObj = new ByteArrayOutputStream();
                	// The stream is closed before toByteArray so its buffered data is flushed;
                	// reading the bytes earlier could cut off the end of the object.
                	ObjectOutputStream objStream = new ObjectOutputStream(serialObj);
                	objStream.writeObject(obj);
                	objStream.close();
                    
                    return encodeBytes(serialObj.toByteArray());
                }
                catch (Exception e)
                {
                        // Every failure, including non-serializable fields, leaves through
                        // an IOException with the original message prefixed.
                        throw new IOException("Serialization error: " + e.getMessage(), e);
                }
        }

        public static Object deserialize(String str) throws IOException
        {
                if (str == null || str.length() == 0)
                {
                    return null;
                }
                
                try
                {
                	ByteArrayInputStream serialObj = new ByteArrayInputStream(decodeBytes(str));
                	ObjectInputStream objStream = new ObjectInputStream(serialObj);
                    // The classes of the stored objects must be loadable here, or readObject fails
                    // and the error is wrapped below.
                    return objStream.readObject();
                }
                catch (Exception e)
                {
                        throw new IOException("Serialization error: " + e.getMessage(), e);
                }
        }

        /**
         * Each byte becomes two letters from 'a' to 'p', high nibble first. 0x3F gives "dp", and
         * -1 (0xFF) gives "pp", because masking with 0xF discards the sign bits from the shift.
         */
        public static String encodeBytes(byte[] bytes)
        {
                StringBuffer strBuf = new StringBuffer();

                for (int i = 0; i < bytes.length; i++)
                {
                        strBuf.append((char) (((bytes[i] >> 4) & 0xF) + ((int) 'a')));
                        strBuf.append((char) (((bytes[i]) & 0xF) + ((int) 'a')));
                }
                return strBuf.toString();
        }

        /**
         * Inverts encodeBytes: each letter pair yields (first - 'a') * 16 + (second - 'a'), so
         * "dp" gives 48 + 15 = 63. The high part is cast to byte first, so "pp" gives -16 + 15 =
         * -1.
         */
        public static byte[] decodeBytes(String str)
        {
                byte[] bytes = new byte[str.length() / 2];
                
                for (int i = 0; i < str.length(); i += 2)
                {
                        char c = str.charAt(i);
                        bytes[i / 2] = (byte) ((c - 'a') << 4);
                        c = str.charAt(i + 1);
                        bytes[i / 2] += (c - 'a');
                }
                return bytes;
        }
}
