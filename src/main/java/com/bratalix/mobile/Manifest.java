package com.bratalix.mobile;

/* Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Permission name constants; only external storage writing is listed.
     */
    public static final class permission {
        /** Allows an application to write to external storage.
            <p>Protection level: dangerous
        */
        public static final String WRITE_EXTERNAL_STORAGE="android.permission.WRITE_EXTERNAL_STORAGE";
    }
}
