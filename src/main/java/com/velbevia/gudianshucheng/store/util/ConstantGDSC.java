/*
 * Collects the app's shared constants: server endpoint addresses, request parameter names and
 * fixed values, JSON keys read from replies, result and mode codes, page sizes, preference keys,
 * custom intent actions with their extra names, and shared preference names. Nothing here is
 * computed, and each value must match what the server or the matching sender and receiver use, so
 * changing one side alone breaks that exchange.
 */
package com.velbevia.gudianshucheng.store.util;

//Constant class of GDSC app
public class ConstantGDSC {

    // Server data URL
    public static final String SIGN_URL_STR = "http://books.example/Api/AliSecurity/trade.php";
    /**
     * The login and non-login download endpoints differ only in the last directory of the path;
     * every address here is used as written, so keep each exact form when editing.
     */
    public static final String DOWNLOAD_BOOK_LOGIN_URL_STR = "http://books.example/Api/getReceiptData3/index.php";
    public static final String DOWNLOAD_BOOK_NON_LOGIN_URL_STR = "http://books.example/Api/getReceiptData4/index.php";
    public static final String REGISTER_URL_STR = "http://books.example/Apis/register";
    public static final String LOG_IN_URL_STR = "http://books.example/Apis/login";
    public static final String LOG_OUT_URL_STR = "http://books.example/Apis/logout";
    public static final String GET_BOUGHT_BOOKLIST_URL_STR = "http://books.example/Apis/getFreeBookList";
    public static final String IS_USER_BUY_URL_STR = "http://books.example/Apis/isUserBuy";
    public static final String BOUGHT_BOOKS_URL_STR = "http://books.example/Apiad/buyerBookList";
    public static final String GET_PASSWORD_URL_STR = "http://books.example/SendMail";
    public static final String UPDATE_USER_DETAIL_URL_STR = "http://books.example/Apis/updateUserDetail";
    /**
     * Ends with a slash, whereas the paid counterpart on the next line does not.
     */
    public static final String FREE_WHAT_IS_NEW_URL_STR = "http://books.example/Apiad/newfreeline/";
    public static final String PAID_WHAT_IS_NEW_URL_STR = "http://books.example/Apiad/newpaidline";
    /**
     * Same pattern as the line above: the free chart address ends with a slash, the paid one does
     * not.
     */
    public static final String FREE_DOWNLOAD_CHARTS_URL_STR = "http://books.example/Apiad/freetop/";
    public static final String PAID_DOWNLOAD_CHARTS_URL_STR = "http://books.example/Apiad/topAll";
    public static final String TYPE_CATEGORY_URL_STR = "http://books.example/Apiad/booktype/";
    public static final String CHECK_NEW_FAVORITE_URL_STR = "http://books.example/Apiad/checkNewFavorite";
    public static final String MESSAGE_URL_STR = "http://books.example/Apiad/message/";
    public static final String HOT_KEY_WORD_URL_STR = "http://books.example/Apiad/book_hotitem/";
    public static final String REGISTER_DEVICE_URL_STR = "http://books.example/Apiad/us_save/";
    public static final String UPDATE_APP_URL_STR = "http://books.example/Apiad/updateApp/";
    public static final String RELATED_BOOKS_RECOMMENDATION_URL_STR = "http://books.example/Apiad/same_recommend/";
    public static final String SEARCH_ITEM_URL_STR = "http://books.example/Apiad/searchitem/";
    public static final String SEARCH_TYPE_URL_STR = "http://books.example/Apiad/searchtype/";
    public static final String RECOMMENDATION_URL_STR = "http://books.example/Apiad/faverate/";
    public static final String ADD_APP_OPEN_URL_STR = "http://books.example/Apiad/addAppOpen/";
    public static final String CHECK_IS_BUY_URL_STR = "http://books.example/Apiad/checkIsBuy/";
    /**
     * The only HTTPS address in this group, and the only one on a host other than the book server.
     */
    public static final String ALI_SERVER_URL = "https://msp.alipay.com/x.htm";
	public static final String GET_NEW_COUNT_URL_STR = "http://books.example/Apiad/getNewCount";

	// Request Param keys and values
	public static final String KEY_PARAM_BOOK_ID = "bookID";
	/**
	 * Request parameter names; KEY_PARAM_BOOK_ID above holds the same string as
	 * INTENT_EXTRA_NAME_BOOK_ID, but they are separate constants and can change independently.
	 */
	public static final String KEY_PARAM_APPID = "appid";
	/**
	 * This app id value and the one on the next line are distinct strings; which one a request
	 * carries is decided by its caller.
	 */
	public static final String VALUE_PARAM_APPID = "com.example.gudianshucheng";
	public static final String VALUE_PARAM_CHECK_VERSION_APPID = "com.example.aigudian";
	public static final String KEY_PARAM_VERSION = "version";
	public static final String KEY_PARAM_PAGE = "page";
	public static final String KEY_PARAM_ID = "id";
	public static final String KEY_PARAM_TYPE = "type";
	public static final String KEY_PARAM_ITEM = "item";
	public static final String KEY_PARAM_PER = "per";
	public static final String KEY_PARAM_UDID = "udid";
	public static final String KEY_PARAM_APPTYPE = "apptype";
	public static final String KEY_PARAM_MAX_ID = "maxid";
	public static final String KEY_PARAM_FILE_TYPE = "file_type";
	/**
	 * The VALUE_PARAM_ constants are strings, not numbers, so they are sent exactly as written,
	 * for example "5" for file_type.
	 */
	public static final String VALUE_PARAM_FILE_TYPE = "5";
	public static final String KEY_PARAM_DOWN_TYPE = "down_type";
	public static final String VALUE_PARAM_DOWN_TYPE = "2";
	public static final String KEY_PARAM_USERNAME = "username";
	public static final String KEY_PARAM_PASSWORD = "password";
	public static final String KEY_PARAM_OLD_PASSWORD = "oldpassword";
	public static final String KEY_PARAM_NEW_PASSWORD = "newpassword";
	public static final String KEY_PARAM_EMAIL = "email";
	public static final String KEY_PARAM_ADD_DOWNLOAD = "addDownload";
	public static final String VALUE_PARAM_ADD_DOWNLOAD = "1";
	public static final String KEY_PARAM_RECEIPT_DATA = "receipt_data";
	
	// JSON Node names
    public static final String TAG_STATUS = "status";
	/**
	 * Keys looked up in JSON replies; each must match the server's field name exactly, including
	 * case.
	 */
	public static final String TAG_VERSION_UPDATE = "update";
	public static final String TAG_VERSION_UPINFO = "upinfo";
	public static final String TAG_TYPE_NAME = "type_name";
	public static final String TAG_TYPE_DESCRIPTION = "type_description";
	public static final String TAG_BOOK_ID = "book_id";
	public static final String TAG_BOOKLIST_ID = "booklist_id";
	public static final String TAG_BOOK_TITLE = "book_title";
	public static final String TAG_BOOK_AUTHOR = "book_author";
	public static final String TAG_BOOK_PIC = "book_pic";
	public static final String TAG_BOOK_FILE_SIZE = "book_filesize5";
	/**
	 * The key actually read is book_created_at, the creation field, whatever the constant's name
	 * says.
	 */
	public static final String TAG_BOOK_UPDATED_DATE = "book_created_at";
	public static final String TAG_BOOK_ORIGINAL_PRICE = "book_price_android";
	public static final String TAG_BOOK_ACTUAL_PRICE = "book_price_s_android";
	public static final String TAG_BOOK_DOWN_TYPE = "book_downtype5";
	public static final String TAG_BOOK_DESCRIPTION = "book_description";
	public static final String TAG_APP_URL = "appUrl";
	public static final String TAG_DATA = "data";
	public static final String TAG_TOTAL = "total";
	public static final String TAG_DESCRIPTION = "description";
	public static final String TAG_AUTH_KEY = "auth_key";
	/**
	 * The purchase time arrives under the key "thetime".
	 */
	public static final String TAG_BUY_TIME = "thetime";
	public static final String TAG_MESSAGE_ID = "message_id";
	public static final String TAG_MESSAGE_URL = "message_url";
	public static final String TAG_MESSAGE_INFO = "message_info";
	/**
	 * TAG_USER_NAME and TAG_EMAIL hold the same strings as KEY_PARAM_USERNAME and KEY_PARAM_EMAIL,
	 * yet are separate constants in the reply-key group.
	 */
	public static final String TAG_USER_NAME = "username";
	public static final String TAG_US_AUTH = "us_auth";
	public static final String TAG_USER_ID = "userid";
	public static final String TAG_EMAIL = "email";
	
	// Base path of pictures
	public static final String PIC_BASE_PATH = "http://books.example/";
	
	// Connect error code
	public static final int CONNECT_ERROR = 22;
	
	// JSON result codes
	public static final int FAILURE_GET_JSON_DATA = 1;
	/**
	 * Success is 0 and failure 1, and neither equals CONNECT_ERROR (22), so the three codes can be
	 * told apart in one check.
	 */
	public static final int SUCCESS_GET_JSON_DATA = 0;
	
	// Parameter names of alipay trade request
    public static final String OUT_TRADE_NO = "out_trade_no";
    /**
     * OUT_TRADE_NO and TAG_TRADE_NO differ only by the out_ prefix; swapping them reads or sends
     * the wrong field.
     */
    public static final String TAG_TRADE_NO = "trade_no";
    
    // Download file directory
    public static final String DOWNLOAD_DIR = "app/download/";
    
    //  Operation indicator of load more task: 1 for load more, 0 for setting content
    public static final int LOAD_MORE = 1;
    /**
     * SET_CONTENT (0) and LOAD_MORE (1) are the two values of the load task's operation flag.
     */
    public static final int SET_CONTENT = 0;
    
    // Number of books loaded at a time
    public static final int LOAD_QUANTITY = 10;
    /**
     * Download charts use pages of 20 items, twice the LOAD_QUANTITY of 10.
     */
    public static final int LOAD_QUANTITY_DOWNLOAD_CHARTS = 20;
    
    // Preference keys for the latest book ids
	public static final String PREFERENCES_KEY_NEW_MAX_BOOKID = "newMaxBookId";
	/**
	 * Names of the preference entries that store the highest book ids for the new and favourite
	 * lists.
	 */
	public static final String PREFERENCES_KEY_FAVORITE_MAX_BOOKID = "favoriteMaxBookId";
    
	// Actions for intent
	public static final String ACTION_DOWNLOAD_BOOK_INCREMENT = "android.intent.action.downloadBookIncrement";
	/**
	 * App-defined action strings despite the android.intent.action prefix; senders and receivers
	 * must use the same constant for a broadcast to match.
	 */
	public static final String ACTION_TRY_TO_DOWNLOAD_BOOK = "android.intent.action.tryToDownloadBook";
	public static final String ACTION_UPDATE_PROGRESS_DIALOG = "android.intent.action.updateProgressDialog";
	public static final String ACTION_UPDATE_DOWNLOAD_BOOK_INDICATOR = "android.intent.action.updateDownloadBookIndicator";
	public static final String ACTION_CAN_DOWNLOAD_BOOK = "android.intent.action.canDownloadBook";
	
	// keys for intent extras
	public static final String INTENT_EXTRA_NAME_BOOK_ID = "bookID";
	/**
	 * Extra names are plain strings; the book id extra shares "bookID" with the request key
	 * KEY_PARAM_BOOK_ID.
	 */
	public static final String INTENT_EXTRA_NAME_BOOK_TITLE = "title";
	public static final String INTENT_EXTRA_NAME_IS_ZIP = "isZip";
	public static final String INTENT_EXTRA_NAME_LOCAL_FILE_PATH = "localFilePath";
	public static final String INTENT_EXTRA_NAME_REGISTER_SUCCESS = "registerSuccess";
	public static final String INTENT_EXTRA_NAME_COMPLETE_SIZE = "completeSize";
	public static final String INTENT_EXTRA_NAME_SEARCH_KEYWORD = "searchKeyword";
	public static final String INTENT_EXTRA_NAME_DOWNLOAD_BOOK_INCREMENT = "downloadBookIncrement";
	public static final String INTENT_EXTRA_NAME_SHOW_PROGRESS_DIALOG = "showProgressDialog";
	public static final String INTENT_EXTRA_NAME_DOWNLOAD_BOUGHT_BOOK = "downloadBoughtBook";
	
	// Shared preferences
	public static final String SHARED_PREFERENCES_NAME_DOWNLOAD_BOOK_INFO = "downloadBookInfo";
	/**
	 * These are keys inside a SharedPreferences file, while
	 * SHARED_PREFERENCES_NAME_DOWNLOAD_BOOK_INFO above is a file name, not a key.
	 */
	public static final String SHARED_PREFERENCES_KEY_DOWNLOADING_BOOK_COUNT = "downloadingBookCount";
	public static final String SHARED_PREFERENCES_KEY_FIRST_RUN = "firstRun";
	
	// Number of related books recommendation
	public static final int RELATED_BOOKS_RECOMMENDATION_SIZE = 3;
}
