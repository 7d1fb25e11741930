/*
 * Serializable holder for one email entry of a contact: data id, address, type and custom label.
 * It is valid only when the address has non-blank text.
 */
package com.dordero.android.idriveonline.phone;

import java.io.Serializable;

public class EmailDetails implements Serializable{
	public String emailDataID = null;
	public String email = null;
	public String emailType = null;
	public String customLabel = null;

	public String getEmailDataID()
	{
		return emailDataID;
	}
	
	public void setEmailDataID(String emailDataID) 
	{
		this.emailDataID = emailDataID;
	}

	public String getEmail()
	{
		return email;
	}
	
	public void setEmail(String email) 
	{
		this.email = email;
	}

	public String getEmailType()
	{
		return emailType;
	}
	
	public void setEmailType(String emailType) 
	{
		this.emailType = emailType;
	}
	public String getCustomLabel()
	{
		return customLabel;
	}
	
	public void setCustomLabel(String customLabel) 
	{
		this.customLabel = customLabel;
	}
	/**
	 * Whitespace-only addresses count as empty, so " " is invalid.
	 */
	public boolean isValidEmailDetail()
    {
        if(getEmail() == null || getEmail().trim().equals(""))
        {
            return false;
        }

        return true;
    }
}
