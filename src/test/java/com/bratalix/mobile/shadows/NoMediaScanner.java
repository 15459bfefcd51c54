package com.bratalix.mobile.shadows;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaStore;

/**
 * Host fix: the host has no media provider. Starting an activity with a file: uri (the camera's
 * output) scans the file for an app targeting an old SDK; here the scan answers the file's own uri,
 * where a device's provider answers a content uri of that file, instead of a NullPointerException
 * from the missing provider's empty answer.
 */
@Implements(MediaStore.class)
public class NoMediaScanner extends ShadowMediaStore {
    @Implementation
    protected static Uri scanFile(ContentResolver resolver, File file) {
        return Uri.fromFile(file);
    }
}
