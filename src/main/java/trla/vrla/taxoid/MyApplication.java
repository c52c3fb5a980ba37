/*
 * Holds application-wide state in public fields that activities, fragments and worker threads read
 * and write, and reaches it through a static singleton. onCreate sets the singleton and creates
 * the SQLite tables. It then loads the stored registration from the config row and chooses a
 * device ID. Next it creates one bounded event queue, which a MessagesThread and a TimedThread
 * both receive before they start, and then creates the GPS tracker. InitChatMessages rebuilds the
 * chat list and spinner blocking from the chat2 table. Init_HistorySpinner and RefreshCompanies
 * fill the past-trip and company lists. onTerminateApp stops the workers on a background thread.
 */
package trla.vrla.taxoid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.osmdroid.util.GeoPoint;

public class MyApplication extends Application {
	
	/**
	 * InitChatMessages pushes countdown refreshes through this activity and onTerminateApp
	 * releases its sound pool, so it must be assigned before either one runs.
	 */
	public MainActivity a_MainActivity;
    TimedThread tthread;
	
    public ArrayList<String> m_zones = new ArrayList<String>();
    public ArrayList<String> m_zoneNames = new ArrayList<String>();
    public ArrayList<String> m_messages = new ArrayList<String>();
	public ArrayList<HashMap<String, String>> tripList = new ArrayList<HashMap<String, String>>();
    public Lock lock_dogadjaji = new ReentrantLock();
	public ArrayList<HashMap<String, String>> dogadjajiList = new ArrayList<HashMap<String, String>>();
    public Lock lock_racuni = new ReentrantLock();

    public ArrayList<String> porukeList = new ArrayList<String>();
    public Lock lock_poruke = new ReentrantLock();

    public int porukeUkupno = 10;
	public HashMap<String, String> loginOdgovori = new HashMap<String, String>();
	
	/**
	 * These fields are volatile so that a write made on one thread is seen by reads on any other
	 * thread.
	 */
	public volatile int m_lastRacun = 1;
    public volatile String m_tipTaximetra="sr";
    public volatile int m_admin=0;
	public volatile String m_carid="0";
	public volatile String m_BTMAC="";
    public volatile String m_BTMAC_2="";
	
    public MessagesThread mthread;
    public BlockingQueue<ActivityMsg> msgEventsQueue;
    public volatile ActivityMsg m_VC;
    public volatile Voznja_ActivityMsg m_voznja;
    public volatile boolean m_nfcThreadActive= false;
    public volatile String m_nfc;

	public int msgcounter = 1;
	
    public volatile double m_gpslat = 0.0;
    public volatile double m_gpslon = 0.0;
    public volatile int m_gpserr = 1000;
    public volatile int m_gsmerr = 1000;
    public volatile String m_zone = "---";
    public volatile String m_rank = "- / -";
    public volatile float m_bearing = 0.0f;
    public volatile int m_busy = 0;
    public volatile int m_panic = 0;
    public volatile int m_engine = 0;
    public volatile int m_gpsspeed = 0;
    public volatile int m_taxim = 1;
    public volatile int m_logged = 0;
    public volatile int m_paused = 0;
    public volatile int m_loaded = 0;
    public volatile int m_blocked = 0;
    public volatile int shortmessage = 0;
    public volatile int callme = 0;
    public volatile int m_btConnected=0;
    public volatile boolean m_redtaxi = false;
    public volatile boolean m_wifi = false;
    public volatile boolean acceptFlag=false;
    
    public volatile double prev_gpslat = 0.0;
    public volatile double prev_gpslon = 0.0;
    public int prev_gpswok = 0;
    public int prev_gsmwok = 0;
    public String prev_zone = "---";
    public String prev_rank = "- / -";
    public int prev_busy = 0;
    public int prev_logged = -1;
    public int prev_paused = 0;
    public int prev_blocked = 0;
    public int prev_loaded = 0;
    
    public volatile String m_carnumber = "000: ";
    public volatile String m_drivername = "";
    public volatile String m_drivernameLast = "";
    public String m_followcarNumber;

	public MyGPSTracker gps;
	
    public String m_proxy1 = "www.relay-host.example";
    public String m_proxy2 = "www.relay-host.example";
    
    public String m_javaPort = "8800";
    
    public boolean m_pokaziOdrediste = false;
    public boolean m_zoneorder_as_dispecer = false;
    public boolean m_AfterLoginUzivo_triggered = false;
    public boolean stopUDPThread = false;

	public String m_pregledURL,m_msgURL,m_polygURL,m_zoneURL;
    public String m_adminPassword = "ADMIN_PASSWORD_PLACEHOLDER";
    
    byte[] receiveData = new byte[1024];
    String UDPresponseString=null;
    
    public int m_minCarID;
    public int m_maxCarID=0;
    
    public MySQLite db = null;

    public String mobapp_IMEI = null;
    public String mobapp_WEBKEY =  null;
    public String mobapp_MSISDN =  null;
    public String mobapp_CUSTNAME = null;
    public String mobapp_polltime = null;
    public String mobapp_last_used_db="";
    public String mobapp_last_used_company="";
    public String mobapp_last_update_list = null;
    public int mobapp_map_mode=-1;
    public ArrayList<GeoPoint> routePointsArray = new ArrayList<GeoPoint>();
    public String m_spinnerCompaniesEnablingTime="";
    public boolean mobapp_logged = false;
    /**
     * Static and shared by all callers; while it is empty, MySetLanguage returns without changing
     * the locale or the stored preference.
     */
    public static String m_language="";
    public long m_deltaRealTime=0;
    public String m_followCar="";
    public String m_followDbid="";

    public ArrayList<TaxiCompany> mobapp_companies = new ArrayList<TaxiCompany>();
    public ArrayList<ChatMessage> mobapp_chatMessages = new ArrayList<ChatMessage>();
    public ArrayList<SpinnerModel> mobapp_CustomListViewValuesArr = new ArrayList<SpinnerModel>();
    public ArrayList<String> mobapp_CustomListViewValuesArr_extraDattim = new ArrayList<String>();
    /**
     * Four countdown slots; InitChatMessages resets every slot to null before it replays the chat
     * history.
     */
    public CountdownData arr_Countdown[] = new CountdownData[4];

    public boolean WORKING_MODE_POLL = true;

    public static String MOBAPP_PRIVACY_LINK = "https://privacy-policy.example/home";
    public static String static_server_address = "www.api-server.example";
    /**
     * Built once, when the instance is constructed, from static_server_address, so a later change
     * to that static does not reach these two URLs.
     */
    public String mobapp_php = "https://" + MyApplication.static_server_address + "/apptaxoid/mobapp4.php";
    public String mobapp_imgURL = "https://" + MyApplication.static_server_address + "/apptaxoid/images/";
    public static String static_MSISDN;
    public static String static_TOKEN;
    public String mobapp_registraciona_recenica = "Taxoid Sms Registracija:";
    public static boolean isAppForeground = true;
    public Handler h_AndroidTableLayout;

    /**
     * Returns the static instance that onCreate sets; it is null until onCreate has run.
     */
    public MyApplication getInstance(){
        return singleton;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so that classes in secondary dex files
        // can be loaded by everything that runs afterwards.
        MultiDex.install(this);
    }

    private static MyApplication singleton;

    /**
     * Sets m_language as the JVM default locale and as the locale of ctx's resources, then stores
     * it under "languageToLoad" in the "language" preferences.
     */
    public static void MySetLanguage(Context ctx) {
        if (m_language.isEmpty()) return; //dont change anything

        String languageToLoad = m_language;
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        ctx.getResources().updateConfiguration(config, ctx.getResources().getDisplayMetrics());
        SharedPreferences prefs = ctx.getSharedPreferences("language", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("languageToLoad", languageToLoad);
        // Unlike apply, commit writes synchronously on the calling thread.
        editor.commit();  // commit to storage
    }

    /**
     * The companies table uses ON CONFLICT REPLACE, so saving the same db_id and company_id again
     * overwrites the old row. chat2 uses ON CONFLICT IGNORE, so the first row kept for a dattim,
     * db_id and company_id stays. INSERT OR IGNORE seeds config and chkspm with a single id 0 row
     * that survives repeated starts.
     */
    private void InitSQLite() {
        String[] my_create_commands=new String[]{
                "CREATE TABLE IF NOT EXISTS companies(db_id TEXT, company_id TEXT, company_name TEXT, company_promo TEXT, blocked TEXT, updated TEXT, logo BLOB, priority TEXT, " +
                        " UNIQUE(db_id,company_id) ON CONFLICT REPLACE)",
                "CREATE TABLE IF NOT EXISTS config(msisdn TEXT, web_key TEXT, last_used_db TEXT, last_used_company TEXT, last_update_list TEXT, id INTEGER, PRIMARY KEY(id)) ",
                "INSERT OR IGNORE INTO config(id) VALUES(0)",
                "CREATE TABLE IF NOT EXISTS chkspm(id INTEGER, reg_event TEXT, PRIMARY KEY(id)) ",
                "INSERT OR IGNORE INTO chkspm(id) VALUES(0)",
                "CREATE TABLE IF NOT EXISTS chat2(dattim TEXT, db_id TEXT, company_id TEXT, direction TEXT, msg_type TEXT, message_text TEXT, session_id TEXT, " +
                        "price TEXT, start TEXT, stop TEXT, car_id TEXT, apptime TEXT, minutes TEXT, carnumber TEXT, statusrep TEXT, " +
                        " UNIQUE(dattim,db_id,company_id) ON CONFLICT IGNORE)",
                "CREATE TABLE IF NOT EXISTS trace(dattim TEXT, point_no INTEGER, lat TEXT, lon TEXT)",
                "CREATE TABLE IF NOT EXISTS history(dattim TEXT, location TEXT, PRIMARY KEY(location))",
                "CREATE TABLE IF NOT EXISTS history_temp(dattim TEXT)"
        };

        db = new MySQLite(getApplicationContext());
        // The name is set before InitDB runs the create commands.
        db.SetDBName("taxoid");
        db.InitDB( my_create_commands);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The singleton is set first. InitSQLite comes before ReadConfig because ReadConfig
        // queries db.
        singleton=this;
        setTheme(android.R.style.Theme_Holo_Light);
        InitSQLite();

        ReadConfig();

        // With no stored MSISDN, the Settings.Secure ANDROID_ID becomes mobapp_IMEI. Otherwise a
        // missing value becomes the literal string "null".
        if ( (mobapp_MSISDN==null)||(mobapp_MSISDN.isEmpty()) ) {
            if (MyConstants.debug) Log.d("MSISDN","JE NULL");

            mobapp_IMEI = GetIMEI();
        }
        else {
            if (mobapp_IMEI == null) mobapp_IMEI = "null";
        }

        // Capacity 1000: put blocks and offer fails once 1000 events are waiting. Both worker
        // threads receive this same queue.
        msgEventsQueue = new LinkedBlockingQueue<ActivityMsg>(1000);
        mthread = new MessagesThread(msgEventsQueue,this);
        tthread = new TimedThread();
        tthread.SetMsgQueue(msgEventsQueue,this);
        // kill_thread and pause are cleared before start, so the thread begins in the running
        // state; onTerminateApp sets kill_thread to stop it.
        tthread.kill_thread = false;
        tthread.pause = false;
        mthread.start();
        tthread.start();
        gps = new MyGPSTracker(this);

    }

    @Override
    public void onTerminate() {
        // THIS METHOD IS FOR EMULATOR TESTING ONLY
        super.onTerminate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.v("MYAPPLICATION", "ON CONFIGURATION CHANGED");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

 	public String GetIMEI() {
        return  Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

     /**
      * Loads the id 0 config row into the registration fields and copies the MSISDN to the static
      * field. If the query throws, the exception is swallowed, the fields keep their defaults, and
      * UnlockDB is still reached.
      */
     private void ReadConfig(){

        db.LockDB();

        try {
            // coalesce gives '2000-01-01' when last_update_list has never been set, so
            // mobapp_last_update_list is never null after a row is read.
            ArrayList<ArrayList<String>> rows1 = db.GetSQL("SELECT msisdn,web_key,last_used_db,last_used_company,coalesce(last_update_list,'2000-01-01') FROM config where id=0",null);
            // id is the primary key, so at most one row comes back.
            for (int i = 0; i < rows1.size(); i++) {
                ArrayList<String> row = rows1.get(i);
                MyApplication.this.mobapp_MSISDN = row.get(0);
                MyApplication.static_MSISDN = mobapp_MSISDN;
                MyApplication.this.mobapp_WEBKEY = row.get(1);
                MyApplication.this.mobapp_last_used_db = row.get(2);
                MyApplication.this.mobapp_last_used_company = row.get(3);
                MyApplication.this.mobapp_last_update_list = row.get(4);
            }
        } catch (Exception e) {
        }
        db.UnlockDB();
     }

     private boolean isRegistered(){
        return false;
     }

    /**
     * Rebuilds mobapp_chatMessages from chat2, oldest first. The inner join with companies drops
     * messages whose company row is missing. Each row may also set or clear the company-spinner
     * blocking time, and rows are replayed in time order, so a newer row can override what an
     * older one set. UnlockDB runs even when the body throws, because the whole body is wrapped in
     * a catch.
     */
    public void InitChatMessages() {
        m_spinnerCompaniesEnablingTime = "";

        db.LockDB();
            try {
                ArrayList<ArrayList<String>> rows = null;
                rows = db.GetSQL("SELECT a.dattim,a.db_id,a.company_id,a.direction,a.msg_type,a.message_text,b.company_name, a.apptime, a.minutes,a.carnumber,a.statusrep FROM chat2 a JOIN companies b ON a.db_id=b.db_id AND a.company_id=b.company_id ORDER BY a.dattim", null);
                MyApplication.this.mobapp_chatMessages.clear();
                Arrays.fill(MyApplication.this.arr_Countdown, null);
                for (int i = 0; i < rows.size(); i++) {
                    ArrayList<String> row = rows.get(i);
                    String dattim = row.get(0);
                    String db_id = row.get(1);
                    String company_id = row.get(2);
                    String direction = row.get(3);
                    String msgtype = row.get(4);
                    String message_txt = row.get(5);
                    String company_name = row.get(6);
                    String apptime = row.get(7);
                    String min = row.get(8);
                    String carnumber = row.get(9);
                    String statusrep = row.get(10);

                    if (msgtype.compareToIgnoreCase(MyConstants.TYPE_STATUS_REPORT_SEEN)==0) {
                        // "seen" status reports add no chat message
                    }
                    else {
                        // kk takes hours 1–24.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");

                        // difTime is the age of apptime in seconds; for example, an apptime 90 s
                        // in the past gives 90. If parsing fails, difTime and apptimeSecs both
                        // stay 0, while nowTime is already set.
                        int difTime=0;
                        long nowTime=0;
                        long apptimeSecs=0;
                        try {
                            nowTime = (new Date()).getTime() / 1000;
                            apptimeSecs = format.parse(apptime).getTime() / (long) 1000;
                            difTime = (int) (nowTime - apptimeSecs);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // After the loop, this holds the dattim of the last row that was not a
                        // seen report.
                        MyApplication.this.mobapp_polltime = dattim;
                        // System-direction messages are logged only and never added to the chat
                        // list.
                        if (direction.compareToIgnoreCase(MyConstants.DIRECTION_FROM_SYSTEM) == 0) {
                            if (MyConstants.debug) Log.d("SYSTEM", dattim);
                        }
                        else {

                            boolean isMine = false;
                            if (direction.compareToIgnoreCase(MyConstants.DIRECTION_FROM_USER) == 0) {
                                isMine = true;
                                // The spinner stays blocked for whatever is left of the wait
                                // window. With a window of W seconds and a 30 s old request, it is
                                // blocked for W−30 more seconds; once the window has passed, the
                                // field is cleared.
                                if (difTime<MyConstants.SPINNER_BLOCK_WAIT_DISP_RESPONSE)
                                    mthread.SetSpinnerEnablingTime(MyConstants.SPINNER_BLOCK_WAIT_DISP_RESPONSE-difTime);
                                else
                                    m_spinnerCompaniesEnablingTime="";
                            }

                            if (MyConstants.debug) Log.d("SET SET", isMine==true? "TRUE":"FALSE");
                            ChatMessage message = new ChatMessage(message_txt, company_name, dattim, isMine, statusrep);
                            MyApplication.this.mobapp_chatMessages.add(message);

                            if (msgtype.compareToIgnoreCase(MyConstants.TYPE_NEW_TRIP_CARSENT) == 0) {
                                // The window is SPINNER_BLOCK_MULTIPLY_RETMINUTES_SECS times the
                                // announced minutes, so "5" gives five times that constant. A
                                // non-numeric value leaves the window at one times the constant.
                                long multiplier = (long) MyConstants.SPINNER_BLOCK_MULTIPLY_RETMINUTES_SECS;
                                try {
                                    multiplier = (long) MyConstants.SPINNER_BLOCK_MULTIPLY_RETMINUTES_SECS * Long.parseLong(min);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The countdown is pushed only while apptime plus the window has
                                // not yet passed.
                                if (multiplier + (apptimeSecs) >= nowTime) {
                                    String[] s_fields = new String[]{"from", "carnum", "minutes", "apptime"};
                                    String[] s_values = new String[]{company_name, carnumber, min, apptime};
                                    a_MainActivity.MyHandle(MyConstants.REFRESH_COUNTDOWN_ON_UZIVO, s_fields, s_values);
                                }
                                // Blocking applies only while more than 2 s of the window remain.
                                // For example, a 300 s window and a 100 s age block the spinner
                                // for 200 s.
                                if (difTime<(multiplier-2))
                                        mthread.SetSpinnerEnablingTime((int)(multiplier-(long)difTime));
                                else
                                    m_spinnerCompaniesEnablingTime="";
                            }
                            else
                            if (msgtype.compareToIgnoreCase(MyConstants.TYPE_NEW_TRIP_NOCARAVAIL) == 0) {
                                // odmah oslobodi spinner
                                m_spinnerCompaniesEnablingTime="";
                            }
                            else
                            if (msgtype.compareToIgnoreCase(MyConstants.TYPE_NEW_TRIP_PRECHECK) == 0) {
                                // A precheck older than SPINNER_BLOCK_ANSWER_TO_PRECHECK seconds
                                // clears the block. Otherwise the spinner is blocked for the
                                // remaining seconds, counted from difTime.
                                if ((nowTime-apptimeSecs)>MyConstants.SPINNER_BLOCK_ANSWER_TO_PRECHECK)
                                    m_spinnerCompaniesEnablingTime="";
                                else
                                    mthread.SetSpinnerEnablingTime(MyConstants.SPINNER_BLOCK_ANSWER_TO_PRECHECK-difTime);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        db.UnlockDB();

        if (MyConstants.debug) Log.d("SPIN FINISH", "="+m_spinnerCompaniesEnablingTime);
    }

    /**
     * Builds up to 50 of the user's trip requests, newest first, into spinner entries. The raw
     * dattim of each entry is kept at the same index in
     * mobapp_CustomListViewValuesArr_extraDattim, so the two lists must be cleared and appended
     * together. With no rows, a single blank entry is added, so neither list is ever left empty.
     */
    void Init_HistorySpinner(){
        String query = String.format("SELECT dattim,db_id,company_id,message_text,session_id FROM chat2 WHERE direction='%s' AND msg_type='%s' ORDER by dattim DESC LIMIT 50",MyConstants.DIRECTION_FROM_USER, MyConstants.TYPE_NEW_TRIP_REQUEST);
        if (MyConstants.debug) Log.d("*********",query);
        db.LockDB();
        try {
            if (MyConstants.debug) Log.d("*********", "STARTING");
            ArrayList<ArrayList<String>> rows = db.GetSQL(query,null);

            if (MyConstants.debug) Log.d("*********", "PASSD");
            mobapp_CustomListViewValuesArr.clear();
            mobapp_CustomListViewValuesArr_extraDattim.clear();
            for (int i = 0; i < rows.size(); i++) {
                ArrayList<String> row = rows.get(i);
                String dattim = row.get(0);
                String dbid = row.get(1);
                String companyid = row.get(2);
                String msgtxt = row.get(3);
                String sessid = row.get(4);

                String tempcompanyName = null;
                byte[] tempLogo = null;
                //nadji logo od firme
                for (TaxiCompany tc : mobapp_companies) {
                    // The first case-insensitive match on both ids wins. Without a match, the name
                    // and logo stay null.
                    if  ((tc.db_id.compareToIgnoreCase(dbid)==0) && (tc.company_id.compareToIgnoreCase(companyid)==0) ) {
                        tempcompanyName = tc.company_name;
                        tempLogo = tc.logo;
                        break;
                    }
                }
                SpinnerModel sm = new SpinnerModel();

                String finalDat="";
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
                    Date m_date = format.parse(dattim);
                    SimpleDateFormat frmt = new SimpleDateFormat("MMM-dd kk:mm");
                    // For example, "2000-01-01 13:05:00" becomes "Jan-01 13:05" in the default
                    // locale; if parsing fails, the raw dattim is shown instead.
                    finalDat = frmt.format(m_date);
                }
                catch (Exception e) {
                    finalDat = dattim;
                }
                // Concatenation turns a null company name into the text "null".
                sm.setCompanyName(tempcompanyName + " " + finalDat + " " + msgtxt);
                sm.setImage(tempLogo);
                mobapp_CustomListViewValuesArr.add(sm);
                mobapp_CustomListViewValuesArr_extraDattim.add(dattim);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        db.UnlockDB();
        if (mobapp_CustomListViewValuesArr.size()==0) {
            SpinnerModel sm = new SpinnerModel();
            sm.setUrl(" ");
            sm.setCompanyName(" ");
            mobapp_CustomListViewValuesArr.add(sm);
            mobapp_CustomListViewValuesArr_extraDattim.add(" ");
        }
    }

    /**
     * Replaces the mobapp_companies reference with a newly loaded list rather than filling the old
     * one. CAST makes priority sort numerically, so "10" comes before "9". In debug builds, 1=1
     * also lists blocked companies.
     */
    public void RefreshCompanies(){
        db.LockDB();

        String query="SELECT db_id,company_id,company_name,company_promo,blocked,updated,logo FROM companies WHERE blocked=0 ORDER BY CAST(priority AS INTEGER) DESC";
        if (MyConstants.debug) query="SELECT db_id,company_id,company_name,company_promo,blocked,updated,logo FROM companies WHERE 1=1 OR blocked=0 ORDER BY CAST(priority AS INTEGER) DESC";
        mobapp_companies = db.GetSQL_Companies(query,null);
        db.UnlockDB();
        if (MyConstants.debug) Log.d("COMPANIES", "LOADED");
    }

    /**
     * Stops work on a new thread so the caller is not blocked. It waits pause ms, then polls up to
     * 50 times at 100 ms, up to 5 s in all, for the timed thread to end. After that it stops GPS.
     * Only when stopall is true does it also shut down the message thread, close the database and
     * kill the process. A failure in any step is swallowed so that later steps still run.
     */
    public void onTerminateApp(final boolean stopall, final int pause) {
        Thread t = new Thread( new Runnable(){
            public void run() {
                TimedThread.kill_thread = true;
                try {
                    Thread.sleep(pause);
                    for (int i=0; i<50; i++)
                        if (tthread.isAlive()) {
                            Thread.sleep(100);
                        }
                } catch (Exception e) {}
                try { 
                   gps.stopUsingGPS();
                } catch (Exception e) {}
                                
                if (stopall) {
                    ActivityMsg msg1 = new ActivityMsg();
                    msg1.msgtype = MyConstants.Q_MSG_SHUTDOWN;
                    // put can block here while the queue holds 1000 events.
                    try { msgEventsQueue.put(msg1); } catch (Exception e) { e.printStackTrace(); }
                    try {
                        // Waits at most 5 s for the message thread to handle the shutdown event;
                        // the code continues whether or not the thread has ended.
                        mthread.join(5000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (stopall) {
                    // The database is closed under its lock, and the finally block releases the
                    // lock even if Close throws.
                    db.LockDB();
                    try {
                        db.Close();
                    } catch (Exception e) {
                    } finally {
                        db.UnlockDB();
                    }
                    try {
                        a_MainActivity.soundPool.release();
                    } catch (Exception e) {
                    }
                    // Ends the whole process at once, with no further lifecycle callbacks.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        });
        t.start();
    }

}
