/*
 * Gathers the app's shared settings and numeric or string codes as package-visible statics, and
 * adds three helpers: a timestamp formatter and a pair of string encrypt/decrypt wrappers around
 * MCrypt. None of the fields is final, so code in the package can reassign any of them at runtime.
 * The code groups (UPDATE_, Q_MSG_, Q_MOBAPP_, REFRESH_ and the like) are plain ints or strings
 * compared by value.
 */
package trla.vrla.taxoid;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

class MyConstants {
	/**
	 * Read by other classes, such as MySQLite, to decide whether to write diagnostic log lines.
	 */
	static boolean debug = false;
	static boolean tablet = false;

	static int SERVER_TIMEOUTS = 30;
	static boolean BTwriteDummy = false;
	static  int SPINNER_BLOCK_WAIT_DISP_RESPONSE = 60;
	static  int SPINNER_BLOCK_ANSWER_TO_PRECHECK = 60;
	static int SPINNER_BLOCK_MULTIPLY_RETMINUTES_SECS = 60;

	static int THROTLING_SHORTMESSAGE = 5;
	static int THROTLING_CALLME = 5;

	static int Q_MOBAPP_MSG_TIMER = 1;
	static int Q_MOBAPP_MSG_FOLLOW = 5;
	static int Q_MOBAPP_MSG_POST = 2;
	static int Q_MOBAPP_MSG_ROUTE = 4;
	static int Q_MOBAPP_MSG_PRICE = 3;
	static int Q_MOBAPP_MSG_LOGIN = 8;
	static int Q_MOBAPP_MSG_UPDATEFBTOKEN = 20;


	static String appVersion = "Taxoid_v4.02";

	static String geoVersion="be";
	/**
	 * Arrays.asList gives a fixed-size list, so add or remove on it throws
	 * UnsupportedOperationException while set still works.
	 */
	static List<String> list_ver = Arrays.asList("sr", "st", "ha", "se");

	static String dec_decimal="~";
	static String dec_grouping="~";

	static int UPDATE_STATUS_LINE = 1;
	static int UPDATE_STATUS_GLOBAL = 2;
	static int UPDATE_TRIPS = 3;
	static int UPDATE_NOVAVOZNJA = 4;
	static int UPDATE_DOGADJAJI = 5;
	static int UPDATE_UZIVO = 6;
	static int UPDATE_PODESAVANJA = 7;
	static int UPDATE_LOGGEDCHANGED = 8;
	static int UPDATE_SOUND_MSG = 9;
	static int UPDATE_SOUND_ALERT = 10;
	static int UPDATE_KARTICE = 11;

	static int Q_MSG_SHUTDOWN = 1001;
	static int Q_MSG_TIMER = 11;
	static int Q_MSG_DRVREQ = 12;
	static int Q_MSG_VR = 13;
	static int Q_MSG_TRIP = 14;
	static int Q_MSG_SHIFT = 15;
	static int Q_MSG_VC = 16;
	static int Q_MSG_UNSENT = 17;
	static int Q_MSG_LOGIN = 18;
	static int Q_MSG_REGISTER = 19;
	static int MOBAPP_FORCE_REGISTER = 15;

	static String MOBAPP_STATUS_REPORT_SENT = "Dostavljeno";
	static String MOBAPP_STATUS_REPORT_SEEN = "Pregledano";

	static String TYPE_NEW_TRIP_REQUEST = "1";
	static String TYPE_NEW_TRIP_CARSENT = "2";
	static String TYPE_NEW_TRIP_NOCARAVAIL = "3";
	static String TYPE_NEW_TRIP_PRECHECK = "4";
	static String TYPE_NEW_TRIP_USERBLOCKED = "5";
	static String TYPE_NEW_TRIP_EXISTING_CHAT = "6";

	static String TYPE_STATUS_REPORT_SEEN = "99";

	static String DIRECTION_FROM_APP = "A";
	static String DIRECTION_FROM_SYSTEM = "S";
	static String DIRECTION_FROM_USER = "U";
		
	static int Q_MOBAPP_ENABLE_SENDBUTTON = 7;
	static int Q_MOBAPP_ENABLE_SPINNER = 88;

	static int ENABLE_POSALJI_ON_UZIVO = 21;
	static int CLEAR_CHAT_ON_UZIVO = 27;
	static int CLEAR_EDITTEXT_ON_UZIVO = 29;
	
	static int ENABLE_SPINNER_ON_UZIVO = 300;
	static int DISABLE_SPINNER_ON_UZIVO = 310;

	static int REFRESH_STATUS_REPORT_ON_UZIVO = 311;
	static int REFRESH_STATUS_CHATMSGS_ON_UZIVO = 312;
	
	static int GPS_ALARM = 30;
	static int GSM_ALARM = 2;
	static int GSM_PING_WHEN_OFF = 5;
	static int GSM_ALARM_WHENOFF = 6;

	static int REFRESH_CHAT_ON_UZIVO = 20;

	static int REFRESH_AFTERLOGIN_ON_UZIVO = 25;

	static int REFRESH_FOLLOW_ON_MAPP = 26;
	
	static int REFRESH_HISTORY_SPINNER_ON_DOGADJAJI = 22;
	static int REFRESH_PRICE_ON_DOGADJAJI = 23;
	static int REFRESH_ROUTE_ON_DOGADJAJI = 24;

	static int REFRESH_COUNTDOWN_ON_UZIVO = 28;
	static int MAP_TRACE = 1;
	static int MAP_ROUTE = 0	;


	/**
	 * A fresh SimpleDateFormat is built on each call, so no formatter instance is shared between
	 * threads; the result is the current time in the device's default time zone as a 19-character,
	 * 24-hour "yyyy-MM-dd HH:mm:ss" string.
	 */
	public static String MyNow()
	{
		Date date = new Date();		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(date);
	}

    /**
     * Encrypts str with an MCrypt instance given an iv and SecretKey here, then turns the
     * resulting bytes into hex text via MCrypt.bytesToHex; any exception is swallowed and null is
     * returned, so callers must test for null.
     */
    public static String EncodePHP(String str)
	{
		MCrypt l_Php_ctl = new MCrypt();
		l_Php_ctl.iv = "YOUR_IV_16_CHARS";
		l_Php_ctl.SecretKey = "YOUR_KEY_16CHARS";
        String encrypted = null;

		try {
            encrypted =  MCrypt.bytesToHex(l_Php_ctl.encrypt(str));
		} catch (Exception e) {}
		
		return(encrypted);
	}

	/**
	 * Uses the same iv and SecretKey as EncodePHP, passes str straight to MCrypt.decrypt and
	 * builds a String from the bytes with the platform's default charset; like EncodePHP it
	 * returns null on any exception.
	 */
	public static String DecodePHP(String str)
	{
		MCrypt l_Php_ctl = new MCrypt();
		l_Php_ctl.iv = "YOUR_IV_16_CHARS";
		l_Php_ctl.SecretKey = "YOUR_KEY_16CHARS";
        String decrypted = null;

		try {
			decrypted =  new String( l_Php_ctl.decrypt( str) );
		} catch (Exception e) {}
		return decrypted;
	}
}
