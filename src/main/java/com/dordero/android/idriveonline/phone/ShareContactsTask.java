/*
 * Writes the selected contacts into a single vCard file on a background task and signals
 * completion through a callback. The constructor creates the vcard folder under the app's external
 * data directory and deletes any earlier contacts.vcf, so the file is rebuilt on each run and
 * getPath can report where it is. doInBackground keeps the contacts whose flag in the selection
 * list is true, matching them by index, and passes them with the task itself to VCardGenerator.
 */
package com.dordero.android.idriveonline.phone;

import android.content.Context;
import android.os.Environment;

import com.dordero.android.idriveonline.util.AsyncTask;

import java.io.File;
import java.util.ArrayList;

public class ShareContactsTask extends AsyncTask<Void, Void, Void>
{
    ArrayList<Boolean> selectedList;

    ShareContactsTaskInterface shareInterface;

    ArrayList<ContactDetails> contactList;
    String path;
    Context myCon;
    /**
     * Set from generateVCard; it stays false when nothing was selected, when the task was
     * cancelled or when an exception was swallowed.
     */
    boolean result = false;
    String strversion;
    boolean isMyPhone;

    ShareContactsTask( Context con, ShareContactsTaskInterface conn, ArrayList<Boolean> chlist,
                       ArrayList<ContactDetails> contacts, String istrversion, boolean isMyPhone2 )
    {
        this.myCon = con;
        this.shareInterface = conn;
        // Flags are matched to contactList by index, so both lists must keep the same order and
        // length.
        this.selectedList = chlist;
        this.contactList = contacts;
        this.strversion = istrversion;
        this.isMyPhone = isMyPhone2;
        String vcfpath = Environment.getExternalStorageDirectory().getAbsolutePath()
                         + "/Android/data/"
                         + con.getPackageName()
                         + "/vcard";
        File vcfdirectory = new File( vcfpath );
        if( !vcfdirectory.exists() )
            vcfdirectory.mkdirs();
        // Start from an empty vCard file

        String vCard_path = vcfpath + "/contacts.vcf";
        File file = new File( vCard_path );
        if( file.exists() )
        {
            file.delete();
        }
        path = file.getAbsolutePath();
    }

    String getPath()
    {
        return path;
    }

    void setActivity( ShareContactsTaskInterface con )
    {
        shareInterface = con;
    }

    /*
     * (non-Javadoc)
     * @see com.dordero.android.idriveonline.util.AsyncTask#doInBackground(java.lang.Object[])
     */
    @Override
    protected Void doInBackground( Void... params )
    {
        try
        {
            ArrayList<ContactDetails> list = new ArrayList<ContactDetails>();
            ArrayList<Integer> idxList = new ArrayList<Integer>();
            for( int i = 0; i < selectedList.size(); i++ )
            {
                if( selectedList.get( i ) )
                {
                    idxList.add( i );
                }
            }
            // With nothing selected or the task already cancelled, it returns without creating the
            // file.
            if( idxList.size() > 0 && !isCancelled() )
            {
                for( int i = 0; i < idxList.size(); i++ )
                {
                    list.add( contactList.get( idxList.get( i ) ) );
                }
            }
            else
                return null;

            if( !isCancelled() )
            {
                VCardGenerator generate = new VCardGenerator( myCon );
                result = generate.generateVCard( myCon, list, path, strversion,
                                                 isMyPhone, this );
            }
        }
        catch( Exception e )
        {

        }

        return null;
    }

    @Override
    protected void onPostExecute( Void result )
    {
        super.onPostExecute( result );
        // The callback is null-checked, so a task left without one finishes silently.
        if( null != shareInterface )
            shareInterface.onShareContactTaskCompleted();
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
    }

    interface ShareContactsTaskInterface
    {
        void onShareContactTaskCompleted();
    }
}
