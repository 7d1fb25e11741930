/*
 * Exports the flagged contacts to one vCard file on a background task. The constructor fixes the
 * output path and deletes any earlier export. doInBackground picks the flagged contacts by index
 * and hands them to VcardWriter. onPostExecute then notifies the listener, whether or not the
 * write succeeded.
 */
package com.dordero.android.idriveonline.phone;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import app.calendar.Contact;
import app.calendar.VcardWriter;
import app.util.BackgroundTask;

import java.io.File;
import java.util.ArrayList;

public class VcardExportTask extends BackgroundTask<Void, Void, Void> {

    Context context;
    ExportListener listener;
    /**
     * Runs in parallel with contacts: flag i decides whether contacts.get(i) is exported, so
     * contacts needs an entry at every index whose flag is true.
     */
    ArrayList<Boolean> selectedFlags;
    ArrayList<Contact> contacts;
    boolean includeAll;
    String accountId;
    String filePath;
    /**
     * Stays false when no flag is set, when the task is cancelled before writing, or when an
     * exception is caught; otherwise it holds the writer's return value.
     */
    boolean success = false;

    interface ExportListener {
        public void onExportFinished();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            ArrayList<Contact> selectedContacts = new ArrayList<>();
            ArrayList<Integer> selectedIndices = new ArrayList<>();
            for (int i = 0; i < selectedFlags.size(); i++) {
                if (selectedFlags.get(i)) {
                    selectedIndices.add(i);
                }
            }
            // With no flag set, the writer is never called and no file is created. Cancellation is
            // checked again just before writing, so a cancel that lands while contacts are being
            // collected still skips the write.
            if (selectedIndices.size() > 0 && isCancelled() == false) {
                for (int j = 0; j < selectedIndices.size(); j++) {
                    selectedContacts.add(contacts.get(selectedIndices.get(j)));
                }
                if (isCancelled() == false) {
                    VcardWriter writer = new VcardWriter(context);
                    success = writer.write(context, selectedContacts, filePath, accountId, includeAll, this);
                }
            }
        } catch (Exception e) {
            Log.e("VcardExportTask", "vCard export failed", e);
            success = false;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The listener gets no success argument, so it is called alike on success and failure.
        if (listener != null) {
            listener.onExportFinished();
        }
    }

    VcardExportTask(Context context, ExportListener listener, ArrayList<Boolean> selectedFlags,
                    ArrayList<Contact> contacts, String accountId, boolean includeAll) {
        this.context = context;
        this.listener = listener;
        this.selectedFlags = selectedFlags;
        this.contacts = contacts;
        this.accountId = accountId;
        this.includeAll = includeAll;

        // The path resolves to Android/data/<package>/vcard/contacts.vcf under external storage.
        // Missing folders are created first, and a leftover file is deleted, so each run writes
        // into an empty location.
        String path = Environment.getExternalStorageDirectory()
                .getAbsolutePath() +
                "/Android/data/" + context.getPackageName() + "/vcard";
        File file = new File(path);
        if (file.exists() == false) {
            file.mkdirs();
        }
        file = new File(path + "/" + "contacts.vcf");
        if (file.exists()) {
            file.delete();
        }
        filePath = file.getAbsolutePath();
    }

    String getFilePath() {
        return filePath;
    }
}
