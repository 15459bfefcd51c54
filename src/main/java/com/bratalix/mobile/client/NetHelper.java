/*
 * Collects the server address settings and the URI strings that name server operations; a URI is
 * passed as the uri argument of a request and placed in the SNSP Request. Some constants share a
 * value (MOMENTS and SON_CIRCLE, ADD_FAVORITE and FAVORITE_ADD, DELETE_FAVORITE and FAVORITE_DELE,
 * FAVORITE_LIST and FAVORITE), so either name sends the same operation. Changing one such value
 * does not change its twin.
 */
package com.bratalix.mobile.client;

import com.bratalix.mobile.BratalixConfig;

public class NetHelper {
	/**
	 * Both flags are compile-time constants, so their values are inlined into any class that reads
	 * them, and changing them requires recompiling those classes.
	 */
	public static final boolean ISTEST = false;
	public static final boolean isNeedGetHost = true;
	/**
	 * Read from BratalixConfig once, when the class is first loaded, and non-final, so later
	 * changes to the config are not seen unless this is reassigned.
	 */
	public static String SERVER_HOST = BratalixConfig.getHost();
	public static int SERVER_PORT = BratalixConfig.getPort();
	public static final String CHAT_SERVER_ADDRESS = "chat-server-address";
	/**
	 * Starts equal to SERVER_HOST and SERVER_PORT but is a separate field, so reassigning one pair
	 * leaves the other unchanged.
	 */
	public static String SERVER_HOST_OLDER = BratalixConfig.getHost();
	public static int SERVER_PORT_OLDER = BratalixConfig.getPort();

	public static boolean isGoto = false;
	/** 发送通知 */
	public static final String NOTICE_SEND = "notice-add";
	/** 【获取通知 V2】 */
	public static final String NOTICE = "notice";
	/** 【获取通知 V3】 */
	public static final String NOTICES = "notices2";
	/*** 发送聊天 */
	public static final String MESSAGE_SEND = "message-add";
	/** 【获取聊天列表】 */
	public static final String MESSAGES = "messages";
	/** 【获取聊天列表V2】 */
	public static final String MESSAGES2 = "messages2";
	
	/** 【按会话同步聊天】 */
	public static final String SYNC_MESSAGES_BY_CONVERSATION_IDS = "sync-messages-by-conversation-ids";
	
	/**应答消息同步拉取结果 */
	public static final String MESSAGES_SYNC_CHUNK_ACK = "messages-sync-chunk-ack";
	/** 【发送聊天读取】 */
	public static final String MESSAGE_READ = "message-read";
	/** 【获取验证】 */
	public static final String GET_TOKEN = "file-upload-token";
	/** 【获取验证列表】 */
	public static final String GET_TOKEN_LIST = "file-upload-token-list";
	/** 【发送心跳】 */
	public static final String KEEP_ALIVE = "keep-alive";
	/** 发说说V2 */
	public static final String POST_ADD = "post-add";
	/** 查看说说V2 */
	public static final String POST_FIND = "post-find";
	/** 删除说说V2 */
	public static final String POST_DELETE = "post-delete";
	/** 朋友圈V2 */
	public static final String MOMENTS = "moments";

	/** 排重*/
	public static final String SON_CIRCLE = "moments";
	
	/** 联系人 */
	public static final String CONTACTS = "contacts";
	/** 联系人搜索 */
	public static final String CONTACT_SEARCH = "contact-search";
	/** 关注 */
	public static final String FOLLOW = "follow";
	/** 取消关注 */
	public static final String UNFOLLOW = "unfollow";
	/** 查询流动用户 */
	public static final String GET_ACTIVE_USERS = "active-users";

	/** 收藏添加 */
	public static final String ADD_FAVORITE = "favorite-add";
	/** 收藏删除 */
	public static final String DELETE_FAVORITE = "favorite-delete";
	/** 收藏列表 */
	public static final String FAVORITE_LIST = "favorites";
	/** 附加资源 */
	public static final String RESOURCE = "resource";
	/** 批量关注*/
	public static final String BATCH_FOLLOW = "batch-follow";
	/** 获取下载文件的URL**/
	public static final String GET_DOWNLOAD_FILE_URL ="file-download-url";
	/** 【获取未读数】【登录】 */
	public static final String UNREAD_MESSAGE_COUNT = "memory-portal";
	/** 退出 */
	public static final String LOGOUT = "logout";


	
	/** 群创建 */
	public static final String ROOM_CREATE = "room-create";
	/** 群成员 */
	public static final String CLAZZ_MEMBERS = "clazz-members";
	/**群 **/
	public static final String ROOM = "room";
	/** 个人空间--查询个人信息 */
	public static final String USER_INFO = "memory";
	/** 【个人相册】* */
	public static final String PERSONAL_REMEMBER = "memory-mine";
	/** 【个人说说】个人说说 */
	public static final String MYPOSTS="myposts";
	/**【改签名】 修改个人签名*/
	public static final String CHANGE_SIGNATURE = "profile-signature";
	/**【改头像】 */
	public static final String CHANGE_PICTURE ="profile-picture";
	/**【改密码】 */
	public static final String CHANGE_PWD = "profile-password";
	/** 评论未读数 */
	public static final String COMMENT_UNREAD = "comment-unreads";
	/** 【发布相片】【日记】 */
	public static final String ENTRY_DIARY = "memory-topic";
	/** 删除日记 */
	public static final String DELETE_DIARY = "memory-topic-delete";
	/** 添加收藏 */
	public static final String FAVORITE_ADD = "favorite-add";
	/** 删除收藏 */
	public static final String FAVORITE_DELE = "favorite-delete";
	/**收藏列表**/
	public static final String FAVORITE="favorites";
	/**登录**/
	public static final String LOGIN="login";
	public static final String PROFILE_VISIBLE="profile-visible";
}
