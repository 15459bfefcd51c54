/*
 * Replacement for the Qiniu upload SDK's extra upload parameters (com.qiniu.io.PutExtra, not served
 * by any registry). The app passes it empty, so it holds nothing.
 */
package com.qiniu.io;

public class PutExtra {
}
