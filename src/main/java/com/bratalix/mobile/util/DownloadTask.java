/*
 * AsyncTask that downloads one URL to a file over Apache HttpClient. It runs on the executor with
 * either (url, path) arguments or those given to the three-argument constructor. The listener
 * hears onStartDownload before the work, onProgress per chunk and onFinished with the result code
 * and path, all on the UI thread. result becomes 1 only after a 200 response has been copied to
 * the end.
 */
package com.bratalix.mobile.util;

import android.os.AsyncTask;

import com.andruby.logutils.FLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DownloadTask extends AsyncTask<String, Long, String> {
    /**
     * The path reported to onFinished; it is set from the arguments once the download starts.
     */
    private String mFilePath;
    private String mUrl;
    private DownloadTaskListener mListener = null;
    /**
     * Left at 0 on any non-200 status or exception, which the listener reads as failure.
     */
    private int result = 0;
    public static final int BUFFER_SIZE = 2048;
    /**
     * Connect and read timeouts in milliseconds: 15 s and 45 s.
     */
    private static final int mConnectTimeout = 15000;
    private static final int mReadTimeout = 45000;
    /**
     * Makes sure FILE_DIR_ROOT exists before any download writes under it.
     */
    public DownloadTask(DownloadTaskListener l) {
        mListener = l;

        File f = new File(SysConstants.FILE_DIR_ROOT);
        if (!f.exists()) {
            try {
                new File(SysConstants.FILE_DIR_ROOT).mkdirs();
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }
    /**
     * For execute() with no arguments: downloads url into filePath, and filePath reaches
     * onFinished whether the download succeeds or not.
     */
    public DownloadTask(String url, String filePath, DownloadTaskListener l) {
        this(l);
        mUrl = url;
        mFilePath = filePath;
        // Creates the target's parent folders, so a path in a new subfolder can be opened for
        // writing.
        new File(filePath).getParentFile().mkdirs();
    }
    @Override
    protected void onPreExecute() {
        if (mListener != null) {
            mListener.onStartDownload();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // An execute() with no arguments falls back to the url and path from the constructor.
        if (params.length == 0) {
            params = new String[] { mUrl, mFilePath };
        }
        HttpClient httpclient = new DefaultHttpClient();
        ClientConnectionManager mgr = httpclient.getConnectionManager();
        HttpParams param = httpclient.getParams();
        // A second client is built on a thread-safe connection manager with the first client's
        // params and scheme registry, and the first client's manager is then shut down.
        httpclient = new DefaultHttpClient(new ThreadSafeClientConnManager(
                param, mgr.getSchemeRegistry()), param);
        mgr.shutdown();

        HttpGet httpGet = new HttpGet(params[0]);
        FLog.e("DownloadTask", "httpGet=" + params[0]);
        httpGet.setHeader("Accept", "*/*");
        // "Connection: close" asks the server to end the connection after this one response.
        httpGet.setHeader("Connection", "close");
        httpGet.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, mConnectTimeout);
        httpGet.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, mReadTimeout);
        HttpResponse response;
        FileOutputStream mResponseFileStream = null;

        try {
            response = httpclient.execute(httpGet);
            int responseCode = response.getStatusLine().getStatusCode();
            FLog.e("DownloadTask", "responseCode=" + responseCode);

            InputStream mResponseContentStream;
            // Any other status opens no file, and result stays 0.
            if (responseCode == 200) {
                mResponseContentStream = response.getEntity().getContent();
                // Apache returns a negative length when the server sends none; listeners must
                // check it before dividing.
                long totalSize = response.getEntity().getContentLength();
                // 设置本地缓存的路径，通过param参数传递进来
                mFilePath = params[1];
                // Truncates any existing file at that path.
                mResponseFileStream = new FileOutputStream(params[1]);
                byte[] mBuffer = new byte[BUFFER_SIZE];
                int readSize;
                // 记录下载的进度
                long loadedSize = 0;
                while (true) {
                    readSize = mResponseContentStream.read(mBuffer, 0, BUFFER_SIZE);
                    if (readSize == -1) {
                        break;
                    }
                    mResponseFileStream.write(mBuffer, 0, readSize);
                    // Each 2048-byte chunk is written to disk before its progress is reported.
                    mResponseFileStream.flush();
                    // 记录并计算下载的数目
                    loadedSize += readSize;
                    // 调用回调函数，通知，在APP应用层可以完成下载进度信息的播报
                    publishProgress(loadedSize, totalSize);
                }
                mResponseFileStream.close();
                mResponseContentStream.close();

                // Set only after the stream ended normally.
                result = 1;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // closes a file left open by a failed read or write; the shutdown ends the response stream
            if (mResponseFileStream != null) {
                try {
                    mResponseFileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Shutting down the manager ends the connection and whatever response stream is still
            // open.
            httpclient.getConnectionManager().shutdown();
        }

        // The outcome travels in result and mFilePath, not in this return value.
        return null;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // values[0] is the bytes done and values[1] the total, in publishProgress order.
        long finished = values[0];
        long total = values[1];
        if (mListener != null) {
            mListener.onProgress(finished, total);
        }
    }

    @Override
    protected void onPostExecute(String s) {
        if (mListener != null) {
            // Receives 1 with the path on success and 0 otherwise; a failed download may leave a
            // partial file at that path.
            mListener.onFinished(result, mFilePath);
        }
    }
}
