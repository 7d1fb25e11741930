/*
 * Serializable holder for one nickname entry of a contact: data id, nickname text, type and custom
 * label, all public and null until set.
 */
package com.dordero.android.idriveonline.phone;

import java.io.Serializable;

/**
 * Unlike the other detail holders, this one has no validity check, so a blank nickname is not
 * rejected here.
 */
public class NicknameDetails implements Serializable{
	
	public String nickDataID = null;
	public String nick = null;
	public String nickType = null;
	public String customLabel = null;

	public String getNickDataID()
	{
		return nickDataID;
	}
	
	public void setNickDataID(String nickDataID) 
	{
		this.nickDataID = nickDataID;
	}

	public String getNick()
	{
		return nick;
	}
	
	public void setNick(String nick) 
	{
		this.nick = nick;
	}

	public String getNickType()
	{
		return nickType;
	}
	
	public void setNickType(String nickType) 
	{
		this.nickType = nickType;
	}
	public String getCustomLabel()
	{
		return customLabel;
	}
	
	public void setCustomLabel(String customLabel) 
	{
		this.customLabel = customLabel;
	}
}
