/*
 * Stand-in for the logging library com.andruby.logutils (not served by any registry): appends log
 * entries at or above a level to log.txt in the given folder. When the file reaches the size cap it
 * is moved to log.txt.old and a new one is started.
 */
package com.andruby.logutils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.util.Log;

public class FileLogger {

	private final File mFile;
	private long mMaxFileSize = 1024 * 1024;
	private FLogLevel mLevel = FLogLevel.E;
	private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	public FileLogger(File dir) throws IOException {
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create log folder " + dir);
		}
		mFile = new File(dir, "log.txt");
	}

	public void setMaxFileSize(long maxFileSize) {
		mMaxFileSize = maxFileSize;
	}

	public void setLogLevel(FLogLevel level) {
		mLevel = level;
	}

	synchronized void write(FLogLevel level, String tag, String msg, Throwable tr) {
		if (level.ordinal() < mLevel.ordinal()) {
			return;
		}
		if (mFile.length() >= mMaxFileSize) {
			File old = new File(mFile.getPath() + ".old");
			old.delete();
			mFile.renameTo(old);
		}
		try {
			PrintWriter out = new PrintWriter(new FileWriter(mFile, true));
			out.println(mDateFormat.format(new Date()) + " " + level + "/" + tag + ": " + msg);
			if (tr != null) {
				tr.printStackTrace(out);
			}
			out.close();
		} catch (IOException ex) {
			Log.w("FileLogger", "cannot write " + mFile, ex);
		}
	}
}
