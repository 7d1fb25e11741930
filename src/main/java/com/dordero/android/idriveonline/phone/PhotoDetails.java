package com.dordero.android.idriveonline.phone;

import java.io.Serializable;

/**
 * Fields start as empty strings, so a getter returns null only if its setter was handed null. path
 * and name back the photoPath and photoName accessors; photoURI has no accessor here.
 */
public class PhotoDetails implements Serializable
{
    public String photoDataID = "";
    public String photoURI = "";
    public String path = "";
    public String name = "";

    /**
     * @param photoDataID the photoDataID to set
     */
    public void setPhotoDataID( String photoDataID )
    {
        this.photoDataID = photoDataID;
    }

    /**
     * @return the photoDataID
     */
    public String getPhotoDataID()
    {
        return photoDataID;
    }

    /**
     * @param photoPath the photoPath to set
     */
    public void setPhotoPath( String photoPath )
    {
        this.path = photoPath;
    }

    /**
     * @return the photoPath
     */
    public String getPhotoPath()
    {
        return path;
    }

    /**
     * @param photoName the photoName to set
     */
    public void setPhotoName( String photoName )
    {
        this.name = photoName;
    }

    /**
     * @return the photoName
     */
    public String getPhotoName()
    {
        return name;
    }
}
