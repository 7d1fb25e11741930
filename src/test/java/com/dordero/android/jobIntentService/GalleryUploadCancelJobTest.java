package com.dordero.android.jobIntentService;

import static com.dordero.android.idriveonline.phone.PhoneJobSupport.appLog;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.waitFor;
import static com.dordero.android.jobIntentService.GalleryUploadJobTest.chooseAndUpload;
import static com.dordero.android.jobIntentService.GalleryUploadJobTest.cloudList;
import static com.dordero.android.jobIntentService.GalleryUploadJobTest.photos;
import static com.dordero.android.jobIntentService.GalleryUploadJobTest.queued;
import static com.dordero.android.jobIntentService.GalleryUploadJobTest.awaitUploadJob;
import static com.dordero.android.jobIntentService.GalleryUploadJobTest.serverFiles;
import static com.dordero.android.jobIntentService.GalleryUploadJobTest.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.phone.PhoneJobSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import app.util.AppUtils;

/** Upload from the device: a queued photo cancelled in its folder's cloud list leaves the queue and is not sent. */
@RunWith(RobolectricTestRunner.class)
public class GalleryUploadCancelJobTest {

    static View visibleCancel(RecyclerView rows) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View c = rows.getChildAt(i).findViewById(R.id.id_upload_cancel);
            if (c != null && c.getVisibility() == View.VISIBLE) return c;
        }
        return null;
    }

    @Test
    public void aQueuedPhotoCancelledInTheCloudListLeavesTheQueue() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        String user = signUp();
        ArrayList<String> paths = photos(2);
        // on mobile data with Wi-Fi only uploads set, the photos wait in the queue
        PhoneJobSupport.onNetwork(android.net.ConnectivityManager.TYPE_MOBILE);
        chooseAndUpload(context, paths);
        awaitUploadJob(context);
        assertEquals(2, queued(context));

        String device = AppUtils.getDeviceName(context);
        RecyclerView rows = cloudList(context, "/" + device + "/", device, r -> visibleCancel(r) != null);
        View cancel = visibleCancel(rows);
        assertNotNull(appLog(), cancel);
        cancel.performClick();
        assertEquals(1, queued(context));

        PhoneJobSupport.onNetwork(android.net.ConnectivityManager.TYPE_WIFI);
        waitFor(() -> queued(context) == 0, 60000);
        awaitUploadJob(context);
        Path folder = serverFiles(user).resolve(device);
        int sent = 0;
        for (String p : paths) sent += Files.exists(folder.resolve(new File(p).getName())) ? 1 : 0;
        assertEquals(appLog(), 1, sent);
        assertEquals(0, queued(context));
    }
}
