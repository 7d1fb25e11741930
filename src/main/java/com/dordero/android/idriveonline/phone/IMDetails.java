/*
 * Serializable holder for one instant-messaging entry of a contact: data id, service, custom
 * service, type and handle. It counts as valid only when the handle has non-blank text.
 */
package com.dordero.android.idriveonline.phone;

import java.io.Serializable;

public class IMDetails implements Serializable{
	public String imDataID = null;
	public String customService = null;
	public String imService = null;
	public String imType = null;
	public String imID = null;

	public String getCustomService()
	{
		return customService;
	}
	
	public void setCustomService(String customService) 
	{
		this.customService = customService;
	}
	
	public String getImDataID()
	{
		return imDataID;
	}
	
	public void setImDataID(String imDataID) 
	{
		this.imDataID = imDataID;
	}

	public String getImService()
	{
		return imService;
	}
	
	public void setImService(String imService) 
	{
		this.imService = imService;
	}

	public String getImType()
	{
		return imType;
	}
	
	public void setImType(String imType) 
	{
		this.imType = imType;
	}
	public String getImID()
	{
		return imID;
	}
	
	public void setImID(String imID) 
	{
		this.imID = imID;
	}
	/**
	 * Only the handle is checked, so an entry with a service but an empty or whitespace-only ID is
	 * invalid.
	 */
	public boolean isValidIMDDetail()
    {
        if(getImID() == null || getImID().trim().equals(""))
        {
            return false;
        }

        return true;
    }
}
