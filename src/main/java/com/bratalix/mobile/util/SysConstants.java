/*
 * Constants shared across the app: broadcast action names, polling intervals, message direction
 * and send-state codes, image size values and storage paths. The storage paths are computed once,
 * when the class is initialized, from the external storage root.
 */
package com.bratalix.mobile.util;

import android.os.Environment;

public class SysConstants {
    
    // 定义广播的常量
    public static final String ACTION_NEW_MESSAGE_HINT = "action_new_message_hint";
    public static final String ACTION_MESSAGE_NOTICE = "action_message_notice";
    public static final String ACTION_NOTICES_UPDATE = "action_notices_update";
    public static final String ACTION_NOTICES_FINISH = "action_notices_finish";
    /**
     * LogoutReceiver reopens the login screen on this action. The _T action below only finishes the
     * activity.
     */
    public static final String ACTION_LOGOUT = "action_logout";
    public static final String ACTION_LOGOUT_T = "action_logout_t";
    
    /**
     * Returned by the PreManager bound-line getters when a group has no stored value.
     */
    public static final long DEFAULT_BOUNDLINE = 0 ;
    
    // 循环拉去新消息的时间间隔
    public static final long				PULL_MESSAGE_NORMAL_INTERVAL		= 10 * 1000;							
    public static final long				PULL_MESSAGE_SERVICE_INTERVAL		= 15 * 1000;
    // 循环拉去聊天新消息的时间间隔
    public static final long				PULL_MESSAGE_CHAT_INTERVAL = 3 * 1000;
    
    /**
     * 4 * 60 * 1000 = 240000, i.e. four minutes.
     */
    public static final long				PULL_HEART_MESSAGE_SERVICE_INTERVAL		= 4 * 60 * 1000;
    
    // 发消息类型
    public static final int IMVT_COM_MSG   	   = 0;
    public static final int IMVT_TO_MSG   	   = 1;
    
    /**发送消息的相关状态**/
    public static final int MESSAGE_SENDING   	 = 1;
    public static final int MESSAGE_FINISH   	= 2;
    public static final int MESSAGE_FAILED   	 = -1;
    
    public static final boolean NOTIFICATION = true;
    
    public static final int IMAGEIMPLESIZE_2048 = 2048;
    public static final int IMAGEIMPLESIZE_1024 = 1024;
    public static final int IMAGEIMPLESIZE_256 = 256;
    
    public static final int ZIP_BITMAP = 60;
    
    /**
     * Each path ends in "/", so file names can be appended directly.
     */
    public static final String APP_DIR_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath()+"/weijiayuan/";
    public static final String FILE_DIR_ROOT = APP_DIR_ROOT + ".files/";
    public static final String DCIM_DIR_ROOT = APP_DIR_ROOT+"weijiayuan_img/";
    
}
