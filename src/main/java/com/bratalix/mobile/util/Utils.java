/*
 * Static helpers shared by the screens. They read the chat server address from the
 * "weijiayuan_host" preferences and build SNSP headers from PreManager's token and auth key. They
 * convert SNSP messages into the local Memory, Message, Notice and other rows, tagging them with
 * PreManager's current memory id. They also format labels and dates, handle picture files and
 * scaling, and cache Serializable objects in the app's files dir as "cache_" + key.
 */
package com.bratalix.mobile.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.andruby.logutils.FLog;
import com.bratalix.mobile.R;
import com.bratalix.mobile.client.NetHelper;
import com.bratalix.mobile.data.Clazz;
import com.bratalix.mobile.data.LoginUser;
import com.bratalix.mobile.data.Memory;
import com.bratalix.mobile.data.Message;
import com.bratalix.mobile.data.Notice;
import com.bratalix.mobile.data.PostData;
import com.bratalix.mobile.data.SimpleUser;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.ui.SelectPicsActivity;
import com.umeng.message.UmengRegistrar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class Utils {
	private static final String LOG_TAG = Utils.class.getSimpleName();

	// ---------- server and headers ----------

	/**
	 * Host of the chat server: the one saved by the "chat-server-address" answer, else
	 * NetHelper.SERVER_HOST.
	 */
	public static String getHost(Context context) {
		SharedPreferences pf = context.getSharedPreferences("weijiayuan_host", Context.MODE_PRIVATE);
		// The empty string stands for no saved host.
		String host = pf.getString("server_host", "");
		return "".equals(host) ? NetHelper.SERVER_HOST : host;
	}

	public static int getPort(Context context) {
		SharedPreferences pf = context.getSharedPreferences("weijiayuan_host", Context.MODE_PRIVATE);
		// -1 stands for no saved port.
		int port = pf.getInt("server_port", -1);
		return port == -1 ? NetHelper.SERVER_PORT : port;
	}

	/**
	 * user_agent "<package>/<versionName>" and the push device token (the saved one, else the
	 * registration id).
	 */
	public static SNSP.Header getLoginHeader(Context context) {
		return loginHeader(context).build();
	}

	/** The login header plus the session's auth key. */
	public static SNSP.Header getDefaultHeader(Context context) {
		return loginHeader(context).setAuthKey(PreManager.instance(context).getAuthKey()).build();
	}

	/**
	 * Both header kinds start from this builder, so they differ only by the auth key; the fallback
	 * to the registration id is looked up again on every call.
	 */
	private static SNSP.Header.Builder loginHeader(Context context) {
		String token = PreManager.instance(context).getDeviceToken();
		if ("".equals(token)) {
			token = UmengRegistrar.getRegistrationId(context);
		}
		return SNSP.Header.newBuilder()
				.setUserAgent(context.getPackageName() + "/" + AppUpdate.getVersionName(context))
				.setDeviceToken(token);
	}

	public static boolean hasActiveNetwork(Context context) {
		return PhoneUtils.isNetworkAvailable(context);
	}

	// ---------- protocol to local data ----------

	public static Memory convertToMemory(SNSP.SNSPMemory m) {
		Memory memory = new Memory();
		fillMemory(memory, m);
		return memory;
	}

	public static LoginUser convertToLoginUser(SNSP.SNSPMemory m) {
		LoginUser user = new LoginUser();
		fillMemory(user, m);
		return user;
	}

	/**
	 * Shared by Memory and LoginUser, so both get the same fields; sex is stored as the enum's
	 * number.
	 */
	private static void fillMemory(Memory memory, SNSP.SNSPMemory m) {
		memory.memoryId = m.getMemoryId();
		memory.name = m.getName();
		memory.nickName = m.getNickName();
		memory.isChild = m.getIsChild();
		memory.clazzId = m.getClazzId();
		memory.sex = m.getSex().getNumber();
		memory.profileTitle = m.getProfileTitle();
		memory.groupName = m.getGroupName();
		memory.orgName = m.getOrganizationName();
		memory.signature = m.getSignature();
		memory.is_followed = m.getIsFollowed();
		memory.fileKey = m.getAvatarFileKey();
		memory.headMinUri = m.getMiniAvatarUrl();
		memory.authKey = m.getAuthKey();
		memory.subChannel = m.getSubChannel();
		memory.subServerHost = m.getSubServerHost();
		memory.subServerPort = m.getSubServerPort();
		memory.subUsername = m.getSubUsername();
		memory.subPassword = m.getSubPassword();
		memory.activated = m.getActivated();
		memory.loggedOnRecently = m.getLoggedOnRecently();
	}

	/**
	 * A received message as a row of the current memory (DBAdapter.insertMessage(Context,
	 * SNSPMessage) stores it so); a picture also keeps its key for the viewer.
	 */
	public static Message convertToMessage(Context context, SNSP.SNSPMessage msg) {
		Message message = new Message();
		message.msgId = msg.getMessageId();
		message.roomId = msg.getRoomId();
		// Tagged with the current memory, so the row belongs to the account that received it.
		message.memoryId = PreManager.instance(context).getCurrentMemoryId();
		message.postMemoryId = message.memoryId;
		message.type = SysConstants.IMVT_COM_MSG;
		message.messageType = msg.getMaterialType().getNumber();
		// messageType 2 keeps the mini attachment URL in fileUri and the full key or URL in
		// nextFileUri. Types 0 and 1 carry text decoded as UTF-8. Type 3 uses the first attachment
		// for both URIs and keeps only the URI's path under FILE_DIR_ROOT as its file.
		if (message.messageType == 2) {
			if (msg.getAttachmentFileKeyOrUrlsCount() > 0) {
				message.fileUri = msg.getMiniAttachmentFileUrls(0);
				message.nextFileUri = msg.getAttachmentFileKeyOrUrls(0);
				message.fileKey = message.nextFileUri;
			}
		} else if (message.messageType == 1 || message.messageType == 0) {
			message.content = msg.getContent().toStringUtf8();
		} else if (message.messageType == 3) {
			if (msg.getAttachmentFileKeyOrUrlsCount() > 0) {
				message.fileUri = msg.getAttachmentFileKeyOrUrls(0);
				message.nextFileUri = message.fileUri;
				// Example: a URI whose path is "/v/a.amr" gives FILE_DIR_ROOT + "/v/a.amr";
				// scheme, host and query are dropped.
				message.filePath = SysConstants.FILE_DIR_ROOT + Uri.parse(message.fileUri).getPath();
			}
		}
		message.acceptMemoryId = msg.getMemoryId();
		message.createTime = msg.getCreateTime();
		message.relativeType = msg.getRelativeType().getNumber();
		message.message_type = msg.getMessageType().getNumber();
		message.message_read = 2;
		message.sendStatus = 2;
		return message;
	}

	/**
	 * A notice of the current memory: in the outbox when it sent it (the other side is then the
	 * first recipient), else in the inbox. unread and total count the recipients.
	 */
	public static Notice convertToNotice(Context context, SNSP.SNSPNotice n) {
		Notice notice = new Notice();
		notice.noticeId = n.getNoticeId();
		notice.myMemoryId = PreManager.instance(context).getCurrentMemoryId();
		// Example: current memory 7 and a notice from 7 to [3,5] gives OUTBOX with opposite 3; a
		// notice from 4 gives INBOX with opposite 4; an outbox notice with no recipients keeps the
		// sender's own id.
		notice.type = n.getMemoryId() == notice.myMemoryId ? Notice.OUTBOX : Notice.INBOX;
		notice.oppositeMemoryId = notice.type == Notice.INBOX || n.getMemoryIdsCount() == 0
				? n.getMemoryId() : n.getMemoryIds(0);
		notice.createTime = n.getCreateTime();
		notice.messageType = n.getMaterialType().getNumber();
		if (notice.messageType == 2) {
			if (n.getAttachmentFileKeyOrUrlsCount() > 0) {
				notice.fileUri = n.getMiniAttachmentFileUrls(0);
				notice.nextFileUri = n.getAttachmentFileKeyOrUrls(0);
				notice.fileKey = notice.nextFileUri;
			}
		} else if (notice.messageType == 1 || notice.messageType == 0) {
			notice.content = n.getContent().toStringUtf8();
		} else if (notice.messageType == 3) {
			if (n.getAttachmentFileKeyOrUrlsCount() > 0) {
				notice.fileUri = n.getAttachmentFileKeyOrUrls(0);
				notice.nextFileUri = notice.fileUri;
				notice.filePath = SysConstants.FILE_DIR_ROOT + Uri.parse(notice.fileUri).getPath();
			}
		}
		// Stored as joined strings, which NoticeDetailActivity reads back through Notice's id
		// accessors.
		notice.memoryIds = join(n.getMemoryIdsList());
		notice.readMemoryIds = join(n.getReadMemoryIdsList());
		notice.unReadMemoryIds = join(n.getUnreadMemoryIdsList());
		// The counts come from the list sizes, so they match the joined strings.
		notice.unread = n.getUnreadMemoryIdsCount();
		notice.total = n.getMemoryIdsCount();
		return notice;
	}

	// "3,5,9"; null for no ids, since Notice counts "" as one id.
	private static String join(List<Integer> ids) {
		// Example: an empty list gives null.
		if (ids.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Integer id : ids) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(id);
		}
		return sb.toString();
	}

	public static Clazz convertToClazz(Context context, SNSP.SNSPClazz c) {
		Clazz clazz = new Clazz();
		clazz.clazzId = c.getId();
		clazz.name = c.getName();
		clazz.memberCount = c.getMemberCount();
		return clazz;
	}

	public static PostData convertToPostData(int memoryId, SNSP.SNSPPost p) {
		PostData post = new PostData();
		post.postId = p.getPostId();
		// The owning memory is passed in, not taken from the post.
		post.memoryId = memoryId;
		post.userId = p.getUserId();
		post.createTime = p.getCreateTime();
		post.content = p.getContent();
		post.praiseCount = p.getPraiseCount();
		post.replyPostId = p.getReplyPostId();
		post.replyUserId = p.getReplyUserId();
		post.isFavorite = p.getIsFavorite();
		post.isPublic = p.getIsPublic();
		post.materialType = p.getMaterialType().getNumber();
		return post;
	}

	public static SimpleUser converToSimpleUser(SNSP.SNSPSimpleUser u) {
		SimpleUser user = new SimpleUser();
		user.id = u.getUserId();
		user.name = u.getName();
		user.nickName = u.getNickName();
		user.sex = u.getSex().getNumber();
		// Here the avatar key goes to fileUri and the mini URL to nextFileUri.
		user.fileUri = u.getAvatarFileKey();
		user.nextFileUri = u.getMiniAvatarUrl();
		user.relativeType = u.getRelativeType().getNumber();
		return user;
	}

	/** The user with this id, or null. */
	public static SNSP.SNSPSimpleUser getUser(int userId, List<SNSP.SNSPSimpleUser> users) {
		// Returns the first match; an empty list gives null.
		for (SNSP.SNSPSimpleUser user : users) {
			if (user.getUserId() == userId) {
				return user;
			}
		}
		return null;
	}

	// ---------- labels ----------

	/** Default avatar for an SNSPSex number: boy, girl, or neutral when unknown. */
	public static int getDefaultHead(Context context, int sex) {
		if (sex == SNSP.SNSPSex.kMale.getNumber()) {
			return R.drawable.head_boy;
		} else if (sex == SNSP.SNSPSex.kFemale.getNumber()) {
			return R.drawable.head_girl;
		}
		return R.drawable.default_head;
	}

	/** Label of relative types 2..9 (R.array.statuses), else null. */
	public static String getRelativeName(Context context, int relativeType) {
		String[] names = context.getResources().getStringArray(R.array.statuses);
		// Example: type 2 gives names[0]; type 1, or any type past the array's end, gives null.
		int i = relativeType - 2;
		return i >= 0 && i < names.length ? names[i] : null;
	}

	/**
	 * "今天 下午 3:05", "昨天 ...", "5月3日 ..." in this year, "2013-05-03 ..." before.
	 */
	public static String getDateTime(Context context, long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		// Hours 0–11 are morning, 12 noon, 13–17 afternoon and 18–23 evening; the clock itself is
		// 12-hour, so 15:05 becomes the afternoon label + " 3:05".
		int period = hour < 12 ? R.string.morning : hour < 13 ? R.string.noon
				: hour < 18 ? R.string.afternoon : R.string.evening;
		String clock = context.getString(period) + new SimpleDateFormat(" h:mm").format(c.getTime());
		Calendar day = Calendar.getInstance();
		if (sameDay(day, c)) {
			return context.getString(R.string.today) + " " + clock;
		}
		// From here day is yesterday, so the year test below compares against yesterday's year.
		day.add(Calendar.DAY_OF_YEAR, -1);
		if (sameDay(day, c)) {
			return context.getString(R.string.yestody) + " " + clock;
		}
		if (day.get(Calendar.YEAR) == c.get(Calendar.YEAR)) {
			return (c.get(Calendar.MONTH) + 1) + context.getString(R.string.moon)
					+ c.get(Calendar.DAY_OF_MONTH) + context.getString(R.string.day) + " " + clock;
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()) + " " + clock;
	}

	private static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/** Duration label of milliseconds: 8" or 1'05". */
	public static String toTime(int audioTime) {
		// Truncates to whole seconds; e.g. 8500 gives 8" and 65000 gives 1'05".
		int seconds = audioTime / 1000;
		if (seconds < 60) {
			return seconds + "\"";
		}
		return seconds / 60 + "'" + String.format("%02d", seconds % 60) + "\"";
	}

	/** Duration of an audio file in milliseconds, 0 when it cannot be read. */
	public static int getVoiceTime(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// The duration is in milliseconds; a missing value or an unreadable file gives 0.
			return duration == null ? 0 : Integer.parseInt(duration);
		} catch (RuntimeException e) {
			FLog.e(LOG_TAG, e, "getVoiceTime %s", path);
			return 0;
		} finally {
			try {
				// Released in finally, so a failed read does not hold the retriever.
				retriever.release();
			} catch (IOException e) {
				FLog.e(LOG_TAG, e, "getVoiceTime");
			}
		}
	}

	// ---------- screen ----------

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds positive values to the nearest pixel; e.g. 3 dp at
		// density 1.5 gives 5.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static void cancelNotice(Context context, int id) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(id);
	}

	public static void copy(Context context, String text) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText(null, text));
	}

	// ---------- pictures and files ----------

	/**
	 * Opens the camera for requestCode, writing to fileName under DCIM_DIR_ROOT; returns that
	 * path.
	 */
	public static String getPhoto(Activity activity, String fileName, int requestCode) {
		File dir = new File(SysConstants.DCIM_DIR_ROOT);
		// The folder must exist before the camera can write the file; the caller reads the picture
		// from the returned path once the result arrives.
		dir.mkdirs();
		File file = new File(dir, fileName);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		activity.startActivityForResult(intent, requestCode);
		return file.getAbsolutePath();
	}

	/** Opens the gallery for requestCode; context must be an Activity. */
	public static void getPhoto(Context context, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		// The result's data Uri is turned into a file path by getPath.
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		((Activity) context).startActivityForResult(intent, requestCode);
	}

	/**
	 * Opens the app's picture picker for requestCode; it answers with the file paths in
	 * "file_next_uris".
	 */
	public static void getMultiPhoto(Context context, int requestCode, int maxCount) {
		Intent intent = new Intent(context, SelectPicsActivity.class);
		intent.putExtra("max_count", maxCount);
		((Activity) context).startActivityForResult(intent, requestCode);
	}

	/** File path of a picked picture (file: or content: Uri), or null. */
	public static String getPath(Context context, Uri uri) {
		// A file Uri carries the path itself; any other Uri is resolved through its DATA column.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			cursor.close();
		}
		return path;
	}

	/** A new recording's path under FILE_DIR_ROOT. */
	public static String getAudioPath(String fileName) {
		new File(SysConstants.FILE_DIR_ROOT).mkdirs();
		return SysConstants.FILE_DIR_ROOT + fileName;
	}

	/** Where the reduced copy of a picture goes: FILE_DIR_ROOT "small_" + its name. */
	public static String getSmallPath(String path) {
		// Example: "/sd/DCIM/a.jpg" gives FILE_DIR_ROOT + "small_a.jpg".
		return SysConstants.FILE_DIR_ROOT + "small_" + new File(path).getName();
	}

	/**
	 * The picture file to upload: a copy at most IMAGEIMPLESIZE_1024 wide and high, or the
	 * picture itself when no copy can be made.
	 */
	public static File putNetPicFile(Context context, String path) {
		// Example: "/x/b.png" is written as a JPEG to FILE_DIR_ROOT + "net_b.png"; an undecodable
		// picture makes saveMyBitmap throw, and the original file is returned.
		File file = new File(SysConstants.FILE_DIR_ROOT + "net_" + new File(path).getName());
		try {
			saveMyBitmap(revitionImageSize(path, SysConstants.IMAGEIMPLESIZE_1024), file.getAbsolutePath());
			return file;
		} catch (IOException e) {
			FLog.e(LOG_TAG, e, "putNetPicFile %s", path);
			return new File(path);
		}
	}

	public static Bitmap revitionImageSize(String path) {
		return revitionImageSize(path, SysConstants.IMAGEIMPLESIZE_1024);
	}

	/**
	 * Decodes the file down-sampled by powers of two until both sides are at most maxSize;
	 * null when it is no picture.
	 */
	public static Bitmap revitionImageSize(String path, int maxSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// The bounds pass decodes no pixels; a file that is not a picture leaves the sizes at 0 or
		// below.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// Example: 4000×3000 with max 1024 tries 1, 2 and then 4, which gives 1000×750.
		while (options.outWidth / sample > maxSize || options.outHeight / sample > maxSize) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/** Writes the bitmap as a JPEG of quality ZIP_BITMAP; a null bitmap is an IOException. */
	public static void saveMyBitmap(Bitmap bitmap, String path) throws IOException {
		if (bitmap == null) {
			// Thrown so that putNetPicFile falls back to the original file.
			throw new IOException("no picture for " + path);
		}
		File file = new File(path);
		// Parent folders are created so a new cache path can be written.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, SysConstants.ZIP_BITMAP, out);
			out.flush();
		} finally {
			out.close();
		}
	}

	/**
	 * A copy with round corners, or null for no bitmap. radius is in the view's pixels, so it is
	 * scaled to the bitmap once the view has a width.
	 */
	public static Bitmap roundCorners(Bitmap bitmap, ImageView view, int radius) {
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// Example: a 200-pixel-wide bitmap in a 100-pixel-wide view with radius 10 uses 20; before
		// layout the radius is used as given.
		float r = view != null && view.getWidth() > 0 ? radius * (float) w / view.getWidth() : radius;
		// ARGB_8888 keeps the cut corners transparent.
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		new Canvas(output).drawRoundRect(new RectF(0, 0, w, h), r, r, paint);
		return output;
	}

	/** The centre square of the bitmap with round corners, or null for no bitmap. */
	public static Bitmap roundCornersSquare(Bitmap bitmap, ImageView view, int radius) {
		if (bitmap == null) {
			return null;
		}
		// Example: 300×200 gives a 200×200 square from x 50, y 0.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		return roundCorners(Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
				(bitmap.getHeight() - size) / 2, size, size), view, radius);
	}

	public static void copyFile(String from, String to) throws IOException {
		File target = new File(to);
		target.getParentFile().mkdirs();
		// Streams close innermost first, out and then in, even when a read or write fails.
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/** Deletes everything inside the directory; the directory itself stays. */
	public static void deleteFile(File dir) {
		// listFiles returns null for a plain file or an unreadable folder, which ends the
		// recursion.
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			// Children are emptied before their own delete, because a folder with contents cannot
			// be deleted.
			deleteFile(child);
			child.delete();
		}
	}

	// ---------- cache ----------

	/** The contacts cached for the current memory, or null. */
	public static SNSP.SNSPContacts getContact(Context context) {
		return (SNSP.SNSPContacts) getObject(context, contactKey(context));
	}

	public static void saveContact(Context context, SNSP.SNSPContacts contacts) {
		saveObject(context, contacts, contactKey(context));
	}

	private static String contactKey(Context context) {
		// One cache per memory, e.g. "cache_contacts_7", so switching memories never shows
		// another's contacts.
		return "contacts_" + PreManager.instance(context).getCurrentMemoryId();
	}

	/** A Serializable object cached under key in the app's files dir, or null. */
	public static Object getObject(Context context, String key) {
		// Any read or cast failure inside gives null, so a broken cache acts like no cache.
		File file = new File(context.getFilesDir(), "cache_" + key);
		if (!file.exists()) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			FLog.e(LOG_TAG, e, "getObject %s", key);
			return null;
		}
	}

	public static void saveObject(Context context, Object object, String key) {
		// Replaces any earlier object under the key; an object that cannot be serialized is only
		// logged.
		File file = new File(context.getFilesDir(), "cache_" + key);
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			try {
				out.writeObject(object);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			FLog.e(LOG_TAG, e, "saveObject %s", key);
		}
	}
}
