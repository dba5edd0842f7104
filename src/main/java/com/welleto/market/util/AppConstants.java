/*
 * Shared string and int constants: JSON field keys, fragment tags, URL query field names, action
 * prefixes, cache and preference names, notification ids, and page or list mode codes. Nothing
 * here is computed, and callers match on these exact values, so changing a value changes what is
 * read from or written to responses, caches and preferences.
 */
package com.welleto.market.util;

/**
 * 用于App中常量的定义
 * 
 */
public class AppConstants {
	/**
	 * Several KEY_ names share one value, so they read the same field wherever they are used:
	 * KEY_ID and KEY_CATEGORY_ID are both "id", KEY_PIC and KEY_CATEGORY_PIC are both "pic",
	 * KEY_URL and KEY_CATEGORY_URL are both "url", KEY_BANNER and KEY_GIFT_GAME_PIC are both
	 * "banner", and KEY_NAME and KEY_GIFT_NAME are both "name".
	 */
	public static final String KEY_RECOMMEND = "recommend";
	public static final String KEY_TAB = "tab";
	public static final String KEY_SEPCIAL = "special";
	public static final String KEY_NAME = "name";
	public static final String KEY_URL = "url";
	public static final String KEY_ID = "id";
	public static final String KEY_SID = "sid";
	public static final String KEY_TYPE = "type";
	public static final String KEY_ICON = "icon";
	public static final String KEY_PIC = "pic";
	public static final String KEY_BANNER = "banner";
	public static final String KEY_INFO = "info";
	public static final String KEY_STATUS = "status";
	public static final String KEY_LIST = "list";
	/**
	 * The version name key is "ver", which is separate from KEY_VER_CODE's "version_code".
	 */
	public static final String KEY_VERSION = "ver";
	public static final String KEY_VER_CODE = "version_code";
	public static final String KEY_MIN_SDK = "min_sdk_version";
	public static final String KEY_PACKAGE = "packagename";
	public static final String KEY_SUMMARY = "summary";
	public static final String KEY_DESCRIPTION = "desc";
	public static final String KEY_JUMP = "jumpUrl";
	/**
	 * The star rating is read from the "level" field, not from a field named after stars.
	 */
	public static final String KEY_STAR = "level";
	public static final String KEY_DATA = "data";
	public static final String KEY_ERROR = "error";
	public static final String KEY_LASTTIME = "lasttime";
	public static final String KEY_SIZE = "size";
	public static final String KEY_CORNER = "corner";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_CATEGORY = "category_id";
	public static final String KEY_CATEGORY_ID = "id";
	/**
	 * Category names come from the single-letter field "n".
	 */
	public static final String KEY_CATEGORY_NAME = "n";
	public static final String KEY_CATEGORY_PIC = "pic";
	public static final String KEY_CATEGORY_SUB = "subtype";
	public static final String KEY_CATEGORY_URL = "url";
	public static final String KEY_OFFSET = "offset";
	public static final String KEY_LIMIT = "limit";
	public static final String KEY_TOTAL_COUNT = "count";
	public static final String KEY_APP_ID = "appid";
	public static final String KEY_DATE_ILNE = "dateline";
	public static final String KEY_LENGTH = "length";
	public static final String KEY_PAGE = "page";
	public static final String KEY_PAGE_SIZE = "pagesize";
	public static final String KEY_GIFT_EMAIL = "email";
	public static final String KEY_GIFT_PASSWORD = "passwd";
	public static final String KEY_GIFT_NICK = "nick";
	public static final String KEY_GIFT_UUID = "uuid";
	/**
	 * KEY_GIFT_PIN and KEY_GIFT_GAME_CODE are both "code", so a lookup with either one reads the
	 * same field.
	 */
	public static final String KEY_GIFT_PIN = "code";
	public static final String KEY_GIFT_GAME_CODE = "code";
	public static final String KEY_GIFT_AUTHCODE = "authcode";
	public static final String KEY_GIFT_CODES = "codes";
	public static final String KEY_GIFT_USER = "user";
	public static final String KEY_GIFT_PHONENUM = "tel";
	public static final String KEY_GIFT_SEX = "sex";
	public static final String KEY_GIFT_MOBILE = "mobile";
	public static final String KEY_GIFT_NAME = "name";
	public static final String KEY_GIFT_GAME_ID = "gameId";
	public static final String KEY_GIFT_USER_GIFT_CODE = "giftcode";
	public static final String KEY_IS_COCO_GAME = "isplay";
	public static final String KEY_COCO_PACKAGE = "cocopackname";
	public static final String KEY_COCO_BG = "bgDrawable";
	public static final String KEY_COCO_GAME_ORIENTATION = "gameOrientation";
	public static final String KEY_GIFT_GAME_PIC = "banner";
	public static final String KEY_GIFT_GAME_PIC2 = "banner2";
	public static final String KEY_GIFT_GAME_ICON_URL = "iconUrl";
	public static final String KEY_GIFT_GAME_DESC = "code_desc";
	public static final String KEY_GIFT_GAME_TITLE = "title";
	public static final String KEY_GIFT_GAME_TOTAL_COUNT = "code_total";
	public static final String KEY_GIFT_GAME_TAKEN_COUNT = "code_taken";
	public static final String KEY_GIFT_GAME_NUMBER = "number";
	public static final String KEY_GIFT_GAME_CODE_END_TIME = "codeEndTime";
	public static final String KEY_INSTURCTION = "instruction";
	public static final String KEY_ENTER_PATH = "enter_path";
	public static final String KEY_EXCEPTION_TYPE = "exception_type";
	public static final String KEY_CNAME = "cname";
	public static final String KEY_SNAME = "sname";
	public static final String KEY_HAS_VIDEO = "has_video";
	public static final String KEY_OFFICIAL_FLAG = "is_official";

	public static final String TYPE_TAO_CODE = "_tao";
	
	public static final String TAG_PICK = "home_fragment";
	public static final String TAG_HOT_GAME = "game_fragment";
	public static final String TAG_HOT_APP = "app_fragment";
	public static final String TAG_TOP_ALL = "top_fragment";
	public static final String TAG_HOME_PAGE = "home_page";
	
	public static final String URL_FIELD_CATEGORY = "category";
	public static final String URL_FIELD_SUBCATEGORY = "subcategory";
	public static final String URL_FIELD_KEYWORD = "key";
	/**
	 * The ACTION_ values end in an underscore, so they act as prefixes with something appended
	 * after them; ACTION_UPDATE_LIST is instead a complete dotted action string.
	 */
	public static final String ACTION_DOWNLOAD = "Download_";
	public static final String ACTION_COCO_PLAY = "CocoPlay_";
	public static final String ACTION_UPDATE = "Update_";
	public static final String ACTION_START_APP = "Open_";
	public static final String ACTION_CANCEL_APP = "Cancel_";
	public static final String ACTION_PAUSE = "Pause_";
	public static final String ACTION_INSTALL = "Install_";
	public static final String ACTION_UPDATE_LIST = "action.market.update.list";
	
	/**
	 * These ids are Strings rather than ints, so compare them with equals, not ==.
	 */
	public static final String COCO_APP_ID = "100000";
	
	public static final String COCO_EVT_TAG = "run_cocos_game";
	
	public final static String COCO_EVT_RUN = "play";
	
	public static final String TYPE_SS = "ss";
	public static final String TYPE_SJ = "sj";
	public static final String TYPE_YX = "yx";
	public static final String TYPE_RM = "rm";
	public static final String TYPE_BB = "bb";
	public static final String TYPE_PH = "ph";
	public static final String TYPE_TJ = "tj";
	public static final String TYPE_FL = "fl";
	public static final String TYPE_ZT = "zt";
	
	public static final String MARKET_ID = "2";
	
	/**
	 * This is the standard MIME type of an Android package archive, as used when asking the system
	 * to install an APK.
	 */
	public static final String INSTALL_MIME_TYPE = "application/vnd.android.package-archive";
	/**
	 * Ordered states 0, 1 and 2: waiting to download, then waiting to install, then waiting to
	 * start.
	 */
	public static final int WAIT_FOR_DOWNLOAD = 0;
	public static final int WAIT_FOR_INSTALL = 1;
	public static final int WAIT_FOR_START = 2;

	/** 即点即玩进入竖屏 */
	public static final int COCO_PLAY_ORIENTATION_PORTRAIT = 1;
	/** 即点即玩进入横屏 */
	public static final int COCO_PLAY_ORIENTATION_LANDSCAPE = 0;
	
	// page type of hot app
	public static final int MODE_HOT = 1;
	// page type of top
	public static final int MODE_TOP = 2;
	// page type of today's pick
	public static final int MODE_NECESSARY = 3;
	// page type of special feeds
	public static final int MODE_SPECIAL = 4;
	// page type of gift
	public static final int MODE_GIFT = 5;
	// page type of none
	public static final int MODE_NONE = 0;
	
	/**
	 * SPECIAL_TYPE_ALL is -1, outside the range 1 to 3 used by the specific types, so it cannot be
	 * mistaken for any of them.
	 */
	public static final int SPECIAL_TYPE_DOWNLOAD = 1;
	public static final int SPECIAL_TYPE_CATEGORY = 2;
	public static final int SPECIAL_TYPE_GIFT = 3;
	public static final int SPECIAL_TYPE_ALL = -1;
	
	/**
	 * The special image width and height are in a 140:60 ratio, which is 7:3.
	 */
	public static final int SPECIAL_IMAGE_WIDTH = 140;
	public static final int SPECIAL_IMAGE_HEIGHT = 60;
	
	/**
	 * Notification ids 17, 34, 68 and 9999 all differ, so none of these notifications shares an id
	 * with another.
	 */
	public static final int UPDATE_NOTICE_ID = 17;	
	
	public static final int UPDATE_INST_NOTICE_ID = 34;
	
	public static final int SILENT_INSTALL_NOTICE_ID = 68; 
	
	/**
	 * UPDATE_INSTALL_GAP (1800000) is exactly half of UPDATE_NOTICE_GAP (3600000).
	 */
	public static final int UPDATE_INSTALL_GAP = 1800000;
	
	public static final int UPDATE_NOTICE_GAP = 3600000;
	
	public static final int NOTIFICATION_UPDATE_FINISHED_ID = 9999;
	
	public static final String NOTIFICATION_ENTER_DETAIL = "notification_enter_detail_activity";
	public static final String KEY_IS_NOTIFICATION_ENTER = "is_notification_enter";
	public static final String KEY_IS_DETAIL_NOTIFICATION = "is_detail_notification";

	/**
	 * List cache ids run from 1 to 9 with no repeats; give any new list an id outside this set so
	 * that each list keeps its own id.
	 */
	public static final String HOT_SPECIAL_CACHE = "hot_special";
	public static final int LIST_CACHE_PICK = 3;
	public static final int LIST_CACHE_RECOMMAND = 4;
	public static final int LIST_CACHE_NEW_GAME = 5;
	public static final int LIST_CACHE_HOT_GAME = 2;
	public static final int LIST_CACHE_HOT_APP = 1;
	public static final int LIST_CACHE_TOP_APP = 6;
	public static final int LIST_CACHE_TOP_GAME = 7;
	public static final int LIST_CACHE_TOP_FAST = 8;
	public static final int LIST_CACHE_TOP_ALL = 9;
	
	public static final String CACHE_HOME_BOTTOM_TAB_NAME = "home_bottom_tab";
	public static final String CACHE_TOP_TAB_CONTAINER_NAME = "top_tab_container";
	public static final String CACHE_TOP_TAB_NAME = "top_tab";
	
	public static final String IS_SHORTCUT_CREATED = "is_shortcut_created";
	public static final String FIRST_ACTIVATE = "first_activate";
	public static final String DOTA_BASE_PKG = "sh.lilith.dgame.lemon";
	public static final String DOWNLOAD_ICON = "download_icon";
	public static final String DOWNLOAD_PIC = "download_pic";
	
	/**
	 * Same value, "category", as URL_FIELD_CATEGORY, but this constant names a preference cache.
	 */
	public static final String CATEGORY_PREF_CACHE ="category";
}
