package com.bratalix.mobile.shadows;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Host fix: ShadowDownloadManager records requests but fetches nothing and has no local file name.
 * Here the system's download service does its work: each request is fetched into its destination
 * when it is enqueued, and the query gives the file and the status.
 */
@Implements(DownloadManager.class)
public class FetchingDownloadManager extends ShadowDownloadManager {
    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest r = Shadow.extract(request);
        File file = new File(r.getDestination().getPath());
        try (InputStream in = new URL(r.getUri().toString()).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (Exception e) {
            file.delete();
            r.setStatus(DownloadManager.STATUS_FAILED);
        }
        return id;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        Cursor c = super.query(query);
        String[] columns = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_LOCAL_FILENAME};
        MatrixCursor found = new MatrixCursor(columns);
        while (c.moveToNext()) {
            found.addRow(new Object[] {c.getLong(c.getColumnIndex(columns[0])), c.getInt(c.getColumnIndex(columns[1])),
                    c.getString(c.getColumnIndex(columns[2])),
                    Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath()});
        }
        c.close();
        return found;
    }
}
