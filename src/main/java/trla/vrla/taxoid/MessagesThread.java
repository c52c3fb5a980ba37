/*
 * Runs a worker thread that takes ActivityMsg requests from a blocking queue, turns each one into
 * a pipe-separated request line, sends it to the server with an HTTP GET and parses the JSON
 * reply. Replies are written to the local database between LockDB and UnlockDB calls, kept in the
 * shared MyApplication fields, and passed to the main activity through MyHandle and showToast. The
 * constructor works out the polling finish time and queues a login request. A successful login
 * then fetches the company list, releases TimedThread and queues a first timer message, which
 * starts polling. The polling window goes to TimedThread.mobapp_pollFinish and is worked out again
 * after posts and new chat rows; the spinner blocking time goes to
 * parentApp.m_spinnerCompaniesEnablingTime.
 */
package trla.vrla.taxoid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.BlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

/**
 * Each server call in run is synchronous, so one slow request holds back every message queued
 * behind it until it returns or times out.
 */
class MessagesThread extends Thread{
    /**
     * Shared application state: this thread reads and writes its fields, its database and its main
     * activity.
     */
    private MyApplication parentApp;
    /**
     * Queue that run takes from; Login also puts into it, so the login request waits behind
     * anything already queued.
     */
    private BlockingQueue<ActivityMsg> msgevQ;


    private boolean refreshUzivo=true;
    private int whenlogoff=0;

    static long VP_DEFAULT = 20;

    static final long MAX_NTP_JITTER = 60000;

    static int MSGQ_SIZE=5;
    static int random_cnt=0;
    static int flush_gpscounter=0;
    static int random_int=0;
    static byte[] hashsequence;
    static char[] hashsequence_char;
    String book="0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789";

    /**
     * The order matters: parentApp must be set before SetPollingFinishTime and Login, because both
     * read it. Login only queues the request, and the network call happens later inside run.
     */
    MessagesThread(BlockingQueue<ActivityMsg> msgq, MyApplication aplik) {
	    msgevQ = msgq;
	    setParentApp(aplik);

        SetPollingFinishTime();

        Login();


    }

    /**
     * Builds a LOG request from MSISDN, IMEI, web key, app version and the current time in
     * seconds, which CreateUDPFromMsg joins as LOG|msisdn|imei|key|version|secs. put blocks while
     * the queue is full. Any exception, interruption included, is swallowed, so the request is
     * then lost without notice.
     */
    public void Login() {
        ActivityMsg am = new ActivityMsg();
        am.msgtype=MyConstants.Q_MOBAPP_MSG_LOGIN;
        am.param1="LOG";
        am.param2=parentApp.mobapp_MSISDN;
        am.param3=parentApp.mobapp_IMEI;
        am.param4=parentApp.mobapp_WEBKEY;
        am.param5=MyConstants.appVersion;
        // Unix seconds by integer division, e.g. 1700000000999 ms becomes 1700000000.
        am.param6=String.valueOf(System.currentTimeMillis()/1000);
        try	{
         msgevQ.put(am);
        }
        catch (Exception e) {}
    }


    public void setParentApp(MyApplication f) {
        parentApp = f;
    }

    /**
     * Dispatches each taken message on msgtype and loops forever; only a Q_MSG_SHUTDOWN message
     * makes it return. A timer message is handled by the first if and matches none of the else-if
     * chain that follows.
     */
    public void run() {
        String response;
        ActivityMsg a_msg = null;

        // wait until the main activity is available
        while (parentApp.a_MainActivity==null)
            try {sleep(200);} catch (Exception e) {}

        // Every branch below calls into a_MainActivity, which is why the loop above waits for it
        // before any message is taken.
        while(true) {
            // Reset so that a failed take is skipped below instead of running the previous message
            // again.
            a_msg=null;

            try {
                // Blocks until a message arrives.
                a_msg = msgevQ.take();
            }
            catch (InterruptedException e) {
              // The interruption is only logged and the loop goes on, so an interrupt alone does
              // not stop this thread.
              e.printStackTrace();

            }

            catch (Exception e) {
              e.printStackTrace();
            };


            // Reached only when take threw.
            if (a_msg==null) continue;

            //cases on message type

            if (a_msg.msgtype==MyConstants.Q_MOBAPP_MSG_TIMER) {

                // Timer messages produce a POLL request only in poll mode; otherwise they are
                // dropped.
                if (parentApp.WORKING_MODE_POLL) {

                    // Reuses the timer message as POLL|msisdn|polltime. ParsePollServerMessage
                    // replaces mobapp_polltime with each OK reply's "dt", so every poll carries
                    // the time the previous reply reported.
                    a_msg.param1="POLL";
                    a_msg.param2=parentApp.mobapp_MSISDN;
                    a_msg.param3=parentApp.mobapp_polltime;

                    String udpline_msg_to_server = CreateUDPFromMsg(a_msg);

                    response = Mobapp_HTTPGetSendtoServer(udpline_msg_to_server);
                    // A null response makes the JSON parsing inside the parser's try fail, so
                    // nothing is stored and polltime stays as it was.
                    ParsePollServerMessage(response);

                }
            }

            if (a_msg.msgtype==MyConstants.Q_MOBAPP_MSG_LOGIN) {

                // Decides below whether companies, chat and history are reloaded from the local
                // database.
                int logged=0;



                String udpline_msg_to_server = CreateUDPFromMsg(a_msg);

                response = Mobapp_HTTPGetSendtoServer(udpline_msg_to_server);

                //when server down, response will be NULL
                String RESPONSE_LOGIN = ParseLoginResponseFromServer(response);

                // ParseLoginResponseFromServer only ever returns the literals "OK", "UNREG", "ERR"
                // or "NULL", so these identity comparisons are made against the same interned
                // constants.
                if (RESPONSE_LOGIN == "OK") {
                    logged = 1;
                    // Gates Q_MOBAPP_MSG_POST handling further down in this loop.
                    parentApp.mobapp_logged=true;


                    // fetch the companies changed since the last list update
                    ActivityMsg amLIST = new ActivityMsg();
                    // Asks for the companies changed since the stored list update time; amLIST
                    // carries no msgtype because it is sent directly and never queued.
                    amLIST.param1 = "LIST";
                    amLIST.param2=parentApp.mobapp_last_update_list;

                    String udpline_msg_to_server_LIST = CreateUDPFromMsg(amLIST);
                    String response_LIST = Mobapp_HTTPGetSendtoServer(udpline_msg_to_server_LIST);

                    // Writes the list into the companies table; RefreshCompanies below then
                    // reloads it into memory.
                    ParseCompaniesListResponseFromServer(response_LIST);

                    // Releases TimedThread now that the account is known to be registered.
                    TimedThread.pause=false;
                    TimedThread.mobapp_registered=true;

                    // time 15 minutes ago (result unused)
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(new Date());
                        cal.add(Calendar.MINUTE, -15);
                        sdf.format(cal.getTime());
                    } catch (Exception e) {}

                }
                else
                if (RESPONSE_LOGIN == "UNREG") {

                    // tell the main activity that the user is not registered
                    parentApp.a_MainActivity.MyHandle(MyConstants.MOBAPP_FORCE_REGISTER, null, null);

                    // Stops TimedThread while the user still has to register.
                    TimedThread.pause=true;

                }
                else {
                    // connection lost

                    if (MyConstants.debug) Log.d("LOST_CONNECT", "WITH SERVER");

                    // With no companies in memory yet (first start without a server), local data
                    // is still loaded from the database; if companies are already loaded, nothing
                    // is reloaded.
                    if (parentApp.mobapp_companies.size()==0) logged = 1;
                    // Shown on a null reply and on any reply whose "res" is not OK.
                    parentApp.a_MainActivity.showToast("Servis trenutno nedostupan.\nProvjerite internet konekciju.",Toast.LENGTH_SHORT);
                    TimedThread.pause=true;

                }

                // True after an OK login or after the offline case above.
                if (logged==1) {

                    // read from DB
                    parentApp.RefreshCompanies();
                    parentApp.InitChatMessages();
                    parentApp.a_MainActivity.MyHandle(MyConstants.REFRESH_AFTERLOGIN_ON_UZIVO,null,null);
                    parentApp.Init_HistorySpinner();
                }

                // Checked again after the reload so that polling starts only once local data is in
                // place.
                if (RESPONSE_LOGIN == "OK") {
                    // start polling right after login

                    try {
        		        if (MyConstants.debug) Log.d("INICIJALNI", ">"+parentApp.mobapp_polltime);

                        ActivityMsg am = new ActivityMsg();
                        am.msgtype=MyConstants.Q_MOBAPP_MSG_TIMER;
            	        // Queues a timer message straight away instead of waiting for the next
            	        // tick; a failure to queue is ignored.
            	        parentApp.msgEventsQueue.put(am);

		            } catch (Exception e) {
                    }
                }


            } else if (a_msg.msgtype==MyConstants.Q_MSG_SHUTDOWN) {


                // Ends run and the thread with it; messages still in the queue are never
                // processed.
                return;
            }
            else if (a_msg.msgtype==MyConstants.Q_MOBAPP_MSG_POST) {
                // The post is dropped and the send button enabled again, so the user can retry
                // after logging in.
                if (parentApp.mobapp_logged==false) {

                    parentApp.a_MainActivity.MyHandle(MyConstants.ENABLE_POSALJI_ON_UZIVO,null,null);

                    continue;
                }


                // Decides between a new trip and a reply in an existing chat and picks the session
                // id; the result carries param6 as the type and param7 as the session.
                ActivityMsg am  = GetFinalPostMessage(a_msg);

                // Keeps the text as typed for the chat row and the UI.
                String tmpmsg=am.param5;


                //filter msg content only for sending, keep the original for the response handling

                am.param5=FilterMessage(am.param5);

                // The request is built from the filtered text, and the original is restored at
                // once so ParsePostResponseFromServer stores and shows what the user typed.
                String udpline_msg_to_server = CreateUDPFromMsg(am);
                am.param5=tmpmsg;

                response = Mobapp_HTTPGetSendtoServer(udpline_msg_to_server);

                ParsePostResponseFromServer(response,am);

            } else if (a_msg.msgtype==MyConstants.Q_MOBAPP_MSG_PRICE) {


                // Sent as it stands; ParsePriceResponseFromServer uses param2 as the company db id
                // and param5 as the session id.
                String udpline_msg_to_server = CreateUDPFromMsg(a_msg);

                response = Mobapp_HTTPGetSendtoServer(udpline_msg_to_server);

                ParsePriceResponseFromServer(response, a_msg);

            }
            else if (a_msg.msgtype==MyConstants.Q_MOBAPP_ENABLE_SENDBUTTON) {
                // Only forwards the UI request; no server call.
                parentApp.a_MainActivity.MyHandle(MyConstants.ENABLE_POSALJI_ON_UZIVO,null,null);
            }
            else if (a_msg.msgtype==MyConstants.Q_MOBAPP_ENABLE_SPINNER) {
                // An empty enabling time means the company spinner is no longer blocked.
                parentApp.m_spinnerCompaniesEnablingTime = "";
                parentApp.a_MainActivity.MyHandle(MyConstants.ENABLE_SPINNER_ON_UZIVO,null,null);
            }
            else if (a_msg.msgtype==MyConstants.Q_MOBAPP_MSG_ROUTE) {

                String udpline_msg_to_server = CreateUDPFromMsg(a_msg);
                response = Mobapp_HTTPGetSendtoServer(udpline_msg_to_server);
                // The request's param6 becomes the session key of the stored trace points.
                ParseRouteResponseFromServer(response, a_msg);
            }
            else if (a_msg.msgtype==MyConstants.Q_MOBAPP_MSG_FOLLOW) {

                String udpline_msg_to_server = CreateUDPFromMsg(a_msg);
                response = Mobapp_HTTPGetSendtoServer(udpline_msg_to_server);
                // The map is refreshed with whatever came back, failure values included.
                ParseFollowResponseFromServer(response);

            }
            else if (a_msg.msgtype==MyConstants.Q_MOBAPP_MSG_UPDATEFBTOKEN) {
                String udpline_msg_to_server = CreateUDPFromMsg(a_msg);
                response = Mobapp_HTTPGetSendtoServer(udpline_msg_to_server);

                // A failed request stores nothing, so the previously saved token and timestamp
                // stay.
                if (response==null) continue;
                if (MyConstants.debug) Log.d("RESPWEB", response);

                // remember the token that the server accepted
                if (response.trim().equalsIgnoreCase("OK")) {
                    // The token and a seconds timestamp go into the private "myFirebase"
                    // preferences only when the reply is exactly OK, ignoring case and surrounding
                    // whitespace.
                    SharedPreferences fbprefs = parentApp.getApplicationContext()
                            .getSharedPreferences("myFirebase", Context.MODE_PRIVATE);
                    SharedPreferences.Editor fbeditor = fbprefs.edit();
                    String token=FirebaseInstanceId.getInstance().getToken();
                    fbeditor.putString("oldFirebaseID", token);
                    long ts=System.currentTimeMillis()/1000;
                    fbeditor.putLong("tokentimestamp", ts);
                    // commit writes synchronously, which is acceptable here because this is the
                    // worker thread, not the UI thread.
                    fbeditor.commit();
                    if (MyConstants.debug) Log.d("TOKEN","UPISAN");

                }
                else {
                    if (MyConstants.debug) Log.d("TOKEN","NIJE UPISAN");
                }

            }

        }

    }

    /**
     * Copies up to ten fields into param1..param10 in order; extra fields are ignored and missing
     * ones stay unset. For example {"OK","5"} fills param1="OK" and param2="5".
     */
    private ActivityMsg CreateActivityMessageFromUdpLine(String[] tmpline_fields_ADDUPD_recs_params) {
        ActivityMsg msg = new ActivityMsg();
        int sz=tmpline_fields_ADDUPD_recs_params.length;
        //fill in param fields

        if (sz>0)
            msg.param1=tmpline_fields_ADDUPD_recs_params[0];
        if (sz>1)
            msg.param2=tmpline_fields_ADDUPD_recs_params[1];
        if (sz>2)
            msg.param3=tmpline_fields_ADDUPD_recs_params[2];
        if (sz>3)
            msg.param4=tmpline_fields_ADDUPD_recs_params[3];
        if (sz>4)
            msg.param5=tmpline_fields_ADDUPD_recs_params[4];
        if (sz>5)
            msg.param6=tmpline_fields_ADDUPD_recs_params[5];
        if (sz>6)
            msg.param7=tmpline_fields_ADDUPD_recs_params[6];
        if (sz>7)
            msg.param8=tmpline_fields_ADDUPD_recs_params[7];
        if (sz>8)
            msg.param9=tmpline_fields_ADDUPD_recs_params[8];
        if (sz>9)
            msg.param10=tmpline_fields_ADDUPD_recs_params[9];

        return msg;
    }

    /**
     * Finds the highest-numbered non-null param and joins param1 up to that one with "|"; lower
     * nulls are printed as "null" by %s. Example: param1="LIST", param2="x", the rest null gives
     * "LIST|x"; param1="A", param2=null, param3="C" gives "A|null|C". With every param null the
     * result is null.
     */
    private String CreateUDPFromMsg(ActivityMsg a_aplik) {

        String udpline;

        udpline=null;
        try {
            if (a_aplik.param10!=null)
                udpline=String.format("%s|%s|%s|%s|%s|%s|%s|%s|%s|%s",a_aplik.param1,a_aplik.param2,a_aplik.param3,a_aplik.param4,a_aplik.param5,a_aplik.param6,a_aplik.param7,a_aplik.param8,a_aplik.param9,a_aplik.param10);
            else if (a_aplik.param9!=null)
                udpline=String.format("%s|%s|%s|%s|%s|%s|%s|%s|%s",a_aplik.param1,a_aplik.param2,a_aplik.param3,a_aplik.param4,a_aplik.param5,a_aplik.param6,a_aplik.param7,a_aplik.param8,a_aplik.param9);
            else if (a_aplik.param8!=null)
                    udpline=String.format("%s|%s|%s|%s|%s|%s|%s|%s",a_aplik.param1,a_aplik.param2,a_aplik.param3,a_aplik.param4,a_aplik.param5,a_aplik.param6,a_aplik.param7,a_aplik.param8);
            else
                    if (a_aplik.param7!=null)
                        udpline=String.format("%s|%s|%s|%s|%s|%s|%s",a_aplik.param1,a_aplik.param2,a_aplik.param3,a_aplik.param4,a_aplik.param5,a_aplik.param6,a_aplik.param7);
                    else if (a_aplik.param6!=null)
                        udpline=String.format("%s|%s|%s|%s|%s|%s",a_aplik.param1,a_aplik.param2,a_aplik.param3,a_aplik.param4,a_aplik.param5,a_aplik.param6);
                    else if (a_aplik.param5!=null)
                            udpline=String.format("%s|%s|%s|%s|%s",a_aplik.param1,a_aplik.param2,a_aplik.param3,a_aplik.param4,a_aplik.param5);
                            else if (a_aplik.param4!=null)
                                udpline=String.format("%s|%s|%s|%s",a_aplik.param1,a_aplik.param2,a_aplik.param3,a_aplik.param4);
                                else if (a_aplik.param3!=null)
                                    udpline=String.format("%s|%s|%s",a_aplik.param1,a_aplik.param2,a_aplik.param3);
                                    else if (a_aplik.param2!=null)
                                        udpline=String.format("%s|%s",a_aplik.param1,a_aplik.param2);
                                        else if (a_aplik.param1!=null)
                                            udpline=String.format("%s",a_aplik.param1);

        }
        catch (Exception e) {}

        return udpline;

    }

    /**
     * Drops every character outside the class, then transliterates the Croatian letters: "Čao
     * žena!" becomes "Cao zena!", and a '~' or an emoji is removed. The letters Š, Ž, š, ž, đ, Đ,
     * ć, č, Ć and Č have to stay in the first class, or they would be deleted there instead of
     * being converted below.
     */
    private String FilterMessage(String msgstring) {

        msgstring = msgstring.replaceAll("[^\n\\\r!\" #$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ\\[\\]_abcdefghijklmnopqrstuvwxyz{}ŠŽšžđĐćčĆČ|]","");
        msgstring = msgstring.replaceAll("[ĆČ]","C");
        msgstring = msgstring.replaceAll("[ćč]","c");
        msgstring = msgstring.replaceAll("[Š]","S");
        msgstring = msgstring.replaceAll("[š]","s");
        msgstring = msgstring.replaceAll("[Ž]","Z");
        msgstring = msgstring.replaceAll("[ž]","z");
        // One letter becomes two, so the filtered text can be longer than the input.
        msgstring = msgstring.replaceAll("[Đ]","Dj");
        msgstring = msgstring.replaceAll("[đ]","dj");

        // A message that filters down to nothing is sent as "GRESKA", so the text field is never
        // empty.
        if (msgstring.isEmpty()) msgstring="GRESKA";

        return msgstring;
    }

    /**
     * Looks up the newest chat2 row for the same company whose apptime is less than 10 minutes
     * old. If that row is a new trip request, precheck or existing-chat message, the post
     * continues that session as TYPE_NEW_TRIP_EXISTING_CHAT; otherwise it becomes a new trip
     * request with polltime as the session. Example: a request 4 minutes ago keeps its session;
     * one 12 minutes ago is not found, so a new trip starts.
     */
    private ActivityMsg GetFinalPostMessage(ActivityMsg aplik) {

        String msg_type=MyConstants.TYPE_NEW_TRIP_REQUEST; //new trip by default

        String last_msg_type="";
        String last_session="";
        String last_company = aplik.param2;
        String last_companyID = aplik.param3;

        //read db for the last recent message with the same company
        parentApp.db.LockDB();

        // The query's cutoff is local time in the same format as the stored apptime, so the text
        // comparison in SQL lines up.
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();
            String lastdate = simpleDateFormat.format(date);

            String [] dbparams = {last_company,last_companyID,lastdate};
            ArrayList<ArrayList<String>> recs;
            // LIMIT 1 means the loop runs at most once; with no row, last_msg_type stays "" and a
            // new trip is chosen.
            recs = parentApp.db.GetSQL("SELECT msg_type,session_id FROM chat2 WHERE db_id=? AND company_id=? AND datetime(apptime,'+10 Minute')>? ORDER by dattim DESC LIMIT 1", dbparams);

            for (int i = 0; i < recs.size(); i++) {
                ArrayList<String> row = recs.get(i);
                last_msg_type=row.get(0);
                last_session=row.get(1);
            }

        }
        catch (Exception e) {}

        // The catch above swallows query failures, so this unlock is reached after them too.
        parentApp.db.UnlockDB();


        boolean no_new_flag=false;

        if (!last_msg_type.isEmpty()) {
            // these types continue the existing chat; all others start a new trip
            if (last_msg_type.compareToIgnoreCase(MyConstants.TYPE_NEW_TRIP_REQUEST) == 0) no_new_flag=true;
            else if (last_msg_type.compareToIgnoreCase(MyConstants.TYPE_NEW_TRIP_PRECHECK) == 0) no_new_flag=true;
            else if (last_msg_type.compareToIgnoreCase(MyConstants.TYPE_NEW_TRIP_EXISTING_CHAT) == 0) no_new_flag=true;
        }

        boolean newozbiljno;
        newozbiljno = !no_new_flag;

        if (newozbiljno) {
            msg_type = MyConstants.TYPE_NEW_TRIP_REQUEST;
            // The session for a new trip is the last poll time string; ParsePostResponseFromServer
            // later stores the server's dt as the session instead.
            last_session = parentApp.mobapp_polltime; //polltime is used as the new session id
        }
        else  {
            //keep last_session
            msg_type = MyConstants.TYPE_NEW_TRIP_EXISTING_CHAT;
        }

        // Only params 1 to 5 and 8 are copied, with 6 and 7 set here, so the request line has at
        // most eight fields and ends at param7 when param8 is null.
        ActivityMsg aplikret = new ActivityMsg();
        aplikret.msgtype=aplik.msgtype;
        aplikret.param1=aplik.param1;
        aplikret.param2=aplik.param2;
        aplikret.param3=aplik.param3;
        aplikret.param4=aplik.param4;
        aplikret.param5=aplik.param5;
        aplikret.param6=msg_type;
        aplikret.param7=last_session;
        aplikret.param8=aplik.param8;
        return aplikret;
    }


    /**
     * On an OK reply, stores the outgoing message in chat2 keyed by the server's "dt", shows it in
     * the chat, adds new trips to the history spinner and the location history, and updates the
     * polling and spinner times. On "BLOCKED" or any other result, it unblocks the spinner and
     * shows a toast. The send button is enabled again in every case.
     */
    private void ParsePostResponseFromServer(String resp, ActivityMsg aplik) {

        // Stays "F" when the reply is null or not JSON, which leads to the unavailable-service
        // branch.
        String res="F";
        String dattim=null;



        try {
            JSONObject jObj = new JSONObject(resp);

            res = jObj.getString("res");

            if (res.compareToIgnoreCase("OK") == 0) {
                dattim = jObj.getString("dt");
            }



        }
        catch (Exception e) {}


        if (res.compareToIgnoreCase("OK") == 0) {


            String status=MyConstants.MOBAPP_STATUS_REPORT_SENT;

            String last_company = aplik.param2;
            String last_companyID = aplik.param3;
            String msgstring = aplik.param5;
            String msg_type = aplik.param6;
            String last_session = aplik.param7;


            // strip the customer name tag
            String strfilt = "<"+parentApp.mobapp_CUSTNAME+">";
            // Removes everything up to and including the first "<name>" tag for the current
            // customer name: with name K1, "<K1>Trg 5" becomes "Trg 5" and "a <K1>b" becomes "b".
            int indexof = msgstring.indexOf(strfilt) ;
            if (indexof!=-1) {
                int indlen = indexof+strfilt.length();
                int tmplen = msgstring.length();
                msgstring = msgstring.substring(indlen,tmplen) ;
            }





            // Local time of the post; it becomes apptime, which the 10-minute lookup and
            // SetPollingFinishTime work from.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();
            String lastdate = simpleDateFormat.format(date);


            String [] dbparams;

            // A new trip uses the server's dattim as its session id; a reply keeps the session
            // chosen in GetFinalPostMessage.
            if (msg_type.compareToIgnoreCase(MyConstants.TYPE_NEW_TRIP_REQUEST) == 0) {
                //new trip: the server dattim is the session id
                dbparams = new String[]{dattim, last_company, last_companyID, MyConstants.DIRECTION_FROM_USER, MyConstants.TYPE_NEW_TRIP_REQUEST, msgstring, dattim, lastdate, status};
            } else {
                dbparams = new String[]{dattim, last_company, last_companyID, MyConstants.DIRECTION_FROM_USER, MyConstants.TYPE_NEW_TRIP_EXISTING_CHAT, msgstring, last_session, lastdate, status};
            }



            parentApp.db.LockDB();

                parentApp.db.UpdateParametrized("INSERT INTO chat2(dattim, db_id, company_id, direction, msg_type, message_text, session_id,apptime,statusrep) VALUES(?,?,?,?,?,?,?,?,?)", dbparams);

            parentApp.db.UnlockDB();

            String companyname="";
            byte[] img=null;
            // Linear search for the company's display name and logo; when none matches, the name
            // stays "" and the logo null.
            for (TaxiCompany c:parentApp.mobapp_companies) {
                if (c.db_id.compareToIgnoreCase(last_company)==0 && c.company_id.compareToIgnoreCase(last_companyID)==0) {
                    companyname = c.company_name;
                    img = c.logo;
                    break;
                }
            }

            // Keys and values are matched by position, and ismine "true" marks the message as sent
            // by the user.
            String keys[] = {"msg","from","dattim","ismine","status"};
            String vals[] = {msgstring,companyname,dattim,"true",status};
            parentApp.a_MainActivity.MyHandle(MyConstants.REFRESH_CHAT_ON_UZIVO,keys,vals);

            parentApp.a_MainActivity.MyHandle(MyConstants.CLEAR_EDITTEXT_ON_UZIVO,keys,vals);

            if (msg_type.compareToIgnoreCase(MyConstants.TYPE_NEW_TRIP_REQUEST) == 0) {



                //add the trip to the history spinner
                String spin_time="";
                // Reformats the server time from "yyyy-MM-dd HH:mm:ss" to "MMM-dd HH:mm" for the
                // spinner label; if parsing fails, the raw dattim is shown.
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    date = sdf.parse(dattim);
                    sdf = new SimpleDateFormat("MMM-dd HH:mm");
                    spin_time = sdf.format(date);
                } catch (Exception e2) {spin_time = dattim; }

                SpinnerModel sched = new SpinnerModel();
                sched.setCompanyName(companyname+" "+spin_time+" "+msgstring);
                sched.setImage(img);
                parentApp.mobapp_CustomListViewValuesArr.add(sched);
                // Both lists are appended together so that index i in one matches index i in the
                // other.
                parentApp.mobapp_CustomListViewValuesArr_extraDattim.add(dattim); //parallel list



                parentApp.a_MainActivity.MyHandle(MyConstants.REFRESH_HISTORY_SPINNER_ON_DOGADJAJI,null,null);



            }


            // Done after the insert so the new row counts; a new trip request extends the window
            // to 15 minutes after its apptime.
            SetPollingFinishTime();


            // Blocks the company spinner while the dispatcher's answer is awaited;
            // SetSpinnerEnablingTime caps any wait at 600 seconds.
            SetSpinnerEnablingTime(MyConstants.SPINNER_BLOCK_WAIT_DISP_RESPONSE);

            //update location history
            if (msg_type.compareToIgnoreCase(MyConstants.TYPE_NEW_TRIP_REQUEST) == 0) {




                // REPLACE means a second entry stored in the same second as another overwrites it.
                String [] dbparams2 = {lastdate, msgstring};

                parentApp.db.LockDB();
                parentApp.db.UpdateParametrized("REPLACE INTO history(dattim, location) VALUES(?,?)", dbparams2);
                parentApp.db.UnlockDB();

                //keep only the newest 50 history entries
                parentApp.db.LockDB();
                // Trims history to the newest 50 rows: history_temp is cleared, filled with the
                // dattim of every row past the first 50 (newest first, at most 5000), and those
                // rows are deleted. With 53 rows, the three oldest go.
                parentApp.db.UpdateParametrized("DELETE FROM history_temp", null);
                parentApp.db.UnlockDB();


                parentApp.db.LockDB();
                parentApp.db.UpdateParametrized("INSERT INTO history_temp(dattim) SELECT dattim FROM history ORDER BY dattim DESC LIMIT 5000 OFFSET 50 ",null);
                parentApp.db.UnlockDB();

                parentApp.db.LockDB();
                parentApp.db.UpdateParametrized("DELETE FROM history WHERE history.dattim IN (SELECT dattim FROM history_temp) ",null);
                parentApp.db.UnlockDB();


            }



        }
        else {
            // The company has blocked this user; only the spinner is unblocked and a long toast
            // shown.
            if (res.compareToIgnoreCase("BLOCKED") == 0) {




                parentApp.a_MainActivity.MyHandle(MyConstants.ENABLE_SPINNER_ON_UZIVO,null,null);

                parentApp.a_MainActivity.showToast("Imate zabranu servisa kod ove taksi kompanije",Toast.LENGTH_LONG);



            }
            else {
                // Covers a failed request, malformed JSON and any other result value.
                parentApp.a_MainActivity.MyHandle(MyConstants.ENABLE_SPINNER_ON_UZIVO,null,null);
                parentApp.a_MainActivity.showToast("Servis trenutno nedostupan.\nProvjerite internet konekciju.",Toast.LENGTH_LONG);


            }

        }


        // Runs after every outcome, so the send button never stays disabled after a post.
        parentApp.a_MainActivity.MyHandle(MyConstants.ENABLE_POSALJI_ON_UZIVO, null, null);





    }

    /**
     * Returns the largest session_id as an integer, in text form; rows with a null session_id
     * count as 1, and if the query throws, the result is "1". The value returned is the maximum
     * itself, not the next free id.
     */
    private String GetNewSessionID() {

        String ret="1";

        ArrayList<ArrayList<String>> recs;

        parentApp.db.LockDB();
        try {
            recs = parentApp.db.GetSQL("SELECT MAX(CAST(COALESCE(session_id,'1') AS INTEGER)) FROM chat2", null);
            for (int i = 0; i < recs.size(); i++) {
                ArrayList<String> row = recs.get(i);
                String last_sessid = row.get(0);
                ret = last_sessid;
            }

        }
        catch (Exception e) {}

        parentApp.db.UnlockDB();


        return ret;
    }



    /**
     * Reads res, lat, lon and carn from the reply; a missing key stops reading at that point,
     * keeping the values read so far and the defaults ("ERR", "") for the rest. The map handler is
     * always called with these four pairs.
     */
    private void ParseFollowResponseFromServer(String response) {
	    String res="ERR", lat="", lon="",carn="";
        try {
    		JSONObject jObj = new JSONObject(response);

    		res = jObj.getString("res");
    		 lat = jObj.getString("lat");
    		 lon = jObj.getString("lon");
    		 carn = jObj.getString("carn");

		} catch (Exception e) {
			e.printStackTrace();
		}

        String keys[] = {"res","lat","lon","carn"};
        String vals[] = {res,lat,lon,carn};

        if (MyConstants.debug) Log.d("MYAPPLICATION", "REFRESH FOLLOW ON MAP");
        parentApp.a_MainActivity.MyHandle(MyConstants.REFRESH_FOLLOW_ON_MAPP,keys,vals);

	}
	
    /**
     * On an OK reply, writes price, start and stop onto every chat2 row of the session in param5
     * for the company db in param2, then refreshes the events view; on anything else nothing
     * happens.
     */
    private void ParsePriceResponseFromServer(String response, ActivityMsg aplik) {
    	String res="F";
    	String st="",sp="",pri="";
        try {
            JSONObject jObj = new JSONObject(response);

            res = jObj.getString("res");
            if (res.compareToIgnoreCase("OK") == 0) {

            	st=jObj.getString("start");
            	sp=jObj.getString("stop");
            	pri=jObj.getString("price");
            }

        }  catch (Exception e) {e.printStackTrace(); }

        if (res.compareToIgnoreCase("OK") == 0) {
        	//store the price in db and refresh
        	
            String last_company = aplik.param2;
        	
            String [] dbparams = {pri,st,sp,aplik.param5,last_company};
            parentApp.db.LockDB();
            // Matches all rows of the session, not one message, so each of them shows the same
            // price.
            parentApp.db.UpdateParametrized("UPDATE chat2 SET price=?, start=?, stop=? WHERE session_id=? AND db_id=?", dbparams);
            parentApp.db.UnlockDB();
            
        	parentApp.a_MainActivity.MyHandle(MyConstants.REFRESH_PRICE_ON_DOGADJAJI,null,null);
			
		}
    	
    }

    /**
     * On an OK reply, clears routePointsArray and rebuilds it from the "latlon" array, and also
     * inserts each point into trace with the session id as dattim and its index as point_no. A
     * point whose numbers do not parse is left out of the map list but still stored as text. The
     * route view is refreshed in every case.
     */
    private void ParseRouteResponseFromServer(String response, ActivityMsg aplik) {
		
        String last_session_id = aplik.param6;

        try {
	        
		    JSONObject jObj = new JSONObject(response);
	        
		    String res = jObj.getString("res");
		    if (res.compareToIgnoreCase("OK") == 0) {
		    	
            	parentApp.routePointsArray.clear();


	            // getString also returns an array as its JSON text, so the array can be parsed
	            // again on the next line.
	            String latlon = jObj.getString("latlon");
				JSONArray jArray = new JSONArray(latlon);
	            for (int i = 0; i < jArray.length(); i++) {
	            	
	                JSONObject jsonObject = jArray.getJSONObject(i);
	                String lat = jsonObject.getString("lat");
	                String lon = jsonObject.getString("lon");

	                try {
		                double myLatitude = Double.parseDouble(lat);
		                double myLongitude = Double.parseDouble(lon);
		                GeoPoint p = new GeoPoint(myLatitude,myLongitude);
			            parentApp.routePointsArray.add(p);	
	                }
	                catch(Exception e) {e.printStackTrace();}
	                
	                // The session id from the request's param6 becomes the trace row's dattim,
	                // which groups the points of one route.
	                String [] dbparams = {last_session_id, String.valueOf(i), lat,lon};
	                parentApp.db.LockDB();
	                parentApp.db.UpdateParametrized("INSERT INTO trace(dattim,point_no,lat,lon) VALUES(?,CAST(? AS INTEGER),?,?)",dbparams);
	                parentApp.db.UnlockDB();
	            }


		    } 
		
        } catch (Exception e) { if (MyConstants.debug) Log.d("EXCEPTION","EXCEPTION"); e.printStackTrace();}
        
        parentApp.a_MainActivity.MyHandle(MyConstants.REFRESH_ROUTE_ON_DOGADJAJI,null,null);
		
	}

	/**
	 * On an OK reply, stores "dt" as the next poll time and inserts each chat item with INSERT OR
	 * IGNORE. The change count tells new rows from ones already stored, so a message delivered
	 * twice is shown and announced only once. New messages update the chat, the countdown, spinner
	 * blocking, sounds and notifications; "seen" reports mark the user's own message as seen.
	 * Called from run with the poll reply.
	 */
	public void ParsePollServerMessage(String response) {
        if (MyConstants.debug) Log.d("CATCH!!!", response==null?"null":response);

        // -1 means no item was stored; it stays so when parsing fails before the loop, and the
        // polling window is then left as it was.
        long cnt_changes_possibly_posalji=-1;

        try {

            JSONObject jObj = new JSONObject(response);

            String res = jObj.getString("res");
            if (res.compareToIgnoreCase("OK") == 0) {

                // read new dattim and put in global polltime
                String indattim = jObj.getString("dt");
                // Stored before the items are processed, so it changes even if an item below fails
                // to parse.
                parentApp.mobapp_polltime = indattim;

                // get chat array
                String chatarray = jObj.getString("chat");

                JSONArray chatjArray = new JSONArray(chatarray);



                for (int i = 0; i < chatjArray.length(); i++) {



                    JSONObject jsonObject = chatjArray.getJSONObject(i);
                    String dattim = jsonObject.getString("dattim");
                    String dbid = jsonObject.getString("dbid");
                    String cid = jsonObject.getString("cid");
                    String msg = jsonObject.getString("msg");
                    String msgtype = jsonObject.getString("msgtype");
                    String send_cartrip = jsonObject.getString("car");
                    String session_id = jsonObject.getString("sid");
                    String minutes = jsonObject.getString("mins");
                    String carnumber = jsonObject.getString("cnum");

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = new Date();
                    String lastdate = simpleDateFormat.format(date);


                    String[] dbparams;
                    long cnt_changes_simple=0;
                    long cnt_changes=0;
                    // Both branches insert the same row with direction "D"; they differ only in
                    // which counter receives the change count.
                    if (msgtype.compareToIgnoreCase(MyConstants.TYPE_STATUS_REPORT_SEEN) == 0) {
                        // status=seen
                        dbparams = new String[]{dattim, dbid, cid, "D", msgtype, msg, session_id,"", "", "", send_cartrip, lastdate, minutes, carnumber};
                        parentApp.db.LockDB();
                        parentApp.db.UpdateParametrized("INSERT OR IGNORE INTO chat2(dattim,db_id,company_id,direction,msg_type,message_text,session_id,price,start,stop,car_id,apptime,minutes,carnumber) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)", dbparams);

                        // Read while the lock is still held, so the count belongs to this insert
                        // and to no other thread's statement.
                        cnt_changes_simple=parentApp.db.getChangesCount();

                    }
                    else {
                        dbparams = new String[]{dattim, dbid, cid, "D", msgtype, msg, session_id,"", "", "", send_cartrip, lastdate, minutes, carnumber};
                        parentApp.db.LockDB();
                        parentApp.db.UpdateParametrized("INSERT OR IGNORE INTO chat2(dattim,db_id,company_id,direction,msg_type,message_text,session_id,price,start,stop,car_id,apptime,minutes,carnumber) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)", dbparams);

                        cnt_changes=parentApp.db.getChangesCount();
                    }

                    cnt_changes_possibly_posalji=cnt_changes+cnt_changes_simple;
                    parentApp.db.UnlockDB();

                    // Only new, non-"seen" rows reach this block.
                    if (cnt_changes>0) {
                        // look up the company name
                        String companyname = "";
                        byte[] img = null;
                        for (TaxiCompany c : parentApp.mobapp_companies) {
                            if (c.db_id.compareToIgnoreCase(dbid) == 0 && c.company_id.compareToIgnoreCase(cid) == 0) {
                                companyname = c.company_name;
                                img = c.logo;
                                break;
                            }
                        }


                        String keys[] = {"msg", "from", "dattim", "ismine", "status"};
                        String vals[] = {msg, companyname, dattim, "false", ""};
                        parentApp.a_MainActivity.MyHandle(MyConstants.REFRESH_CHAT_ON_UZIVO, keys, vals);

                        // A car-sent message with a positive minute count starts the countdown and
                        // blocks the spinner; a minute count that does not parse, such as "abc",
                        // becomes 0 and only plays the message sound.
                        if (msgtype.compareToIgnoreCase(MyConstants.TYPE_NEW_TRIP_CARSENT) == 0) {
                            int minut;

                            try {
                                minut = Integer.parseInt(minutes);
                            } catch (Exception e) {
                                minut = 0;
                            }

                            if (minut > 0) {
                                String keys2[] = {"from", "carnum", "minutes", "apptime"};
                                String vals2[] = {companyname, carnumber, String.valueOf(minut), lastdate};
                                parentApp.a_MainActivity.MyHandle(MyConstants.REFRESH_COUNTDOWN_ON_UZIVO, keys2, vals2);

                                //block the spinner while the car is on its way
                                SetSpinnerEnablingTime(minut * MyConstants.SPINNER_BLOCK_MULTIPLY_RETMINUTES_SECS);


                                parentApp.a_MainActivity.MyHandle(MyConstants.UPDATE_SOUND_ALERT, null, null);

                            } else {
                                parentApp.a_MainActivity.MyHandle(MyConstants.UPDATE_SOUND_MSG, null, null);
                            }
                        }
                        else if (msgtype.compareToIgnoreCase(MyConstants.TYPE_NEW_TRIP_NOCARAVAIL) == 0) {

                            // No car is available, so the spinner is unblocked at once and the
                            // stored blocking time cleared.
                            parentApp.a_MainActivity.MyHandle(MyConstants.ENABLE_SPINNER_ON_UZIVO,null,null);
                            parentApp.m_spinnerCompaniesEnablingTime = "";

                            parentApp.a_MainActivity.MyHandle(MyConstants.UPDATE_SOUND_MSG, null, null);
                        }
                        else if (msgtype.compareToIgnoreCase(MyConstants.TYPE_NEW_TRIP_PRECHECK) == 0) {

                            SetSpinnerEnablingTime(MyConstants.SPINNER_BLOCK_ANSWER_TO_PRECHECK);

                            parentApp.a_MainActivity.MyHandle(MyConstants.UPDATE_SOUND_MSG, null, null);
                        }





                        parentApp.a_MainActivity.MyHandle(MyConstants.REFRESH_HISTORY_SPINNER_ON_DOGADJAJI,null,null);

                        // A system notification is created only while the app is in the
                        // background.
                        if (!MyApplication.isAppForeground)
                            parentApp.a_MainActivity.CreateNotification(companyname, msg);
                    }

                    if (msgtype.compareToIgnoreCase(MyConstants.TYPE_STATUS_REPORT_SEEN) == 0) {

                        if (cnt_changes_simple>0) {

                            String statusseen=MyConstants.MOBAPP_STATUS_REPORT_SEEN;


                            // For a "seen" report, the msg text is used as the dattim key of the
                            // user's own message that gets marked.
                            String [] dbpar={statusseen,msg};

                            parentApp.db.LockDB();
                            parentApp.db.UpdateParametrized("UPDATE chat2 SET statusrep=? WHERE dattim=?", dbpar);
                            parentApp.db.UnlockDB();

                            String keys[] = {"dattim", "status"};
                            String vals[] = {msg,statusseen};
                            parentApp.a_MainActivity.MyHandle(MyConstants.REFRESH_STATUS_CHATMSGS_ON_UZIVO, keys, vals);


                            parentApp.a_MainActivity.MyHandle(MyConstants.UPDATE_SOUND_MSG, null, null);
                        }

                        if (!MyApplication.isAppForeground)
                            parentApp.a_MainActivity.CreateNotification("Notification", msg);
                    }
                }

            }

        }   catch (Exception e) { if (MyConstants.debug) Log.d("EXCEPTION","EXCEPTION"); e.printStackTrace();}

        // Recomputes the polling window once new rows have changed the latest message per session.
        if (cnt_changes_possibly_posalji>0)
            SetPollingFinishTime();


    }

	/**
	 * On an OK reply, each listed company is deleted when "bd" is "2"; otherwise its logo is
	 * downloaded and the row replaced. Afterwards the reply's "dt" is stored as last_update_list
	 * in config. An exception partway through skips that update, so the next LIST request asks
	 * from the old time again.
	 */
	private void ParseCompaniesListResponseFromServer(String response) {
		
		
		
		try {
		    JSONObject jObj = new JSONObject(response);
		    
		    String res = jObj.getString("res");
		    if (res.compareToIgnoreCase("OK") == 0) {

		    	String last_update_list = jObj.getString("dt");				
		    	String jsonlist = jObj.getString("list");
		    	
		    	//parse to JSONArray
				JSONArray jArray = new JSONArray(jsonlist);
				
				// Extract data from JSONArray
		        for (int i = 0; i < jArray.length(); i++) {
		            
                	JSONObject jsonObject = jArray.getJSONObject(i);
                
		        	String dbid = jsonObject.getString("dbid");
                    String companyid = jsonObject.getString("cid");
                    String companyname = jsonObject.getString("cname");
                    String is_set_black = jsonObject.getString("bd");
                    String promo = jsonObject.getString("promo");
                    String update_time = jsonObject.getString("upd");
                    String prio = jsonObject.getString("prio");
                    
                    if (is_set_black.compareToIgnoreCase("2") == 0) {
                    	String [] dbparams = {dbid,companyid};
                        parentApp.db.LockDB();
                    	parentApp.db.UpdateParametrized("DELETE FROM companies WHERE db_id=? AND company_id=?", dbparams);
                        parentApp.db.UnlockDB();
                    		
                    }
                    else {
                    	// download logo, put in bitmap and store
                    	byte[] pic=loadBitmapFromURL(parentApp.mobapp_imgURL+companyname+".png");
                        parentApp.db.LockDB();
                    	parentApp.db.ReplaceCompanies(dbid, companyid, companyname, promo, is_set_black, update_time, pic,prio);
                        parentApp.db.UnlockDB();
                    }
                    
		        }		  
		        
		        //store the new last list update time
                String [] dbparams = {last_update_list};
                parentApp.db.LockDB();
                parentApp.db.UpdateParametrized("UPDATE config SET last_update_list=? WHERE id=0", dbparams);
                parentApp.db.UnlockDB();



		    }
		} catch (Exception e) {
			if (MyConstants.debug) Log.d("EXCEPTION","EXCEPTION");
			e.printStackTrace();
		} 

	}

	/**
	 * Only spaces are escaped as %20; other characters go into the URL unchanged. The image is
	 * decoded and encoded again as PNG, and null is returned on any failure, including data that
	 * does not decode, since compress is then called on a null bitmap. No timeouts are set on this
	 * connection.
	 */
	public byte[] loadBitmapFromURL(String URLAddress) {
	    try {
	        //create URL object
	    	
	    	URLAddress=URLAddress.replace(" ","%20");
	    	
	        URL url =  new URL(URLAddress);
	        //open connection
	        URLConnection conn= url.openConnection();
	        conn.connect();
	        //get InputStream
	        InputStream in = new BufferedInputStream(conn.getInputStream());
	        //decode to bitmap
	        Bitmap bm = BitmapFactory.decodeStream(in);
	        in.close();

	        ByteArrayOutputStream stream = new ByteArrayOutputStream();
	        bm.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, stream);
	        return stream.toByteArray();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return null;
	}

	/**
	 * Returns "NULL" for a null reply, "ERR" when res is not OK or cannot be read, "UNREG" when
	 * reg is "0", and "OK" otherwise. As side effects it stores the customer name, starts an
	 * update download when "sw" is not empty, and records the clock offset. If "reg" is missing
	 * from an OK reply, reg stays "0", so the result is "UNREG".
	 */
	private String ParseLoginResponseFromServer(String response) {



	    if (MyConstants.debug) Log.d("PARSING...", response==null?"null":response );		
		String RESPONSE_LOGIN="OK";
		String reg="0",link="",res="F";
		
		if (response==null) return "NULL";


		try {
		    JSONObject jObj = new JSONObject(response);
		    
		    res = jObj.getString("res");
		    if (res.compareToIgnoreCase("OK") == 0) {

		    	reg = jObj.getString("reg");
                parentApp.mobapp_CUSTNAME = jObj.getString("cname");

		    	if (MyConstants.debug) Log.d("RCV_reg",reg);
		    	link = jObj.getString("sw");
		    	if (MyConstants.debug) Log.d("RCV_link",link);
		    	if (!link.isEmpty()) {
		    		// AsyncTask.execute runs the download off this thread, so login handling goes
		    		// on at once.
		    		UpdateApp updateApp = new UpdateApp();
		    		updateApp.setContext(parentApp.getApplicationContext());
		    		updateApp.execute(link);
		    	}

			    String rts = jObj.getString("rts");
		    	try {
				    // Device seconds minus server seconds: device 1000 and server 940 give 60,
				    // i.e. the device clock is 60 s ahead.
				    parentApp.m_deltaRealTime = System.currentTimeMillis()/1000 - Long.parseLong(rts);
			        if (MyConstants.debug) Log.d("DELTA TIME", "sec: "+parentApp.m_deltaRealTime);
		    	}
		    	catch (Exception e) { e.printStackTrace(); };


		    } 
		
        } catch (Exception e) { e.printStackTrace();}


		if (res.compareToIgnoreCase("OK") != 0)
			RESPONSE_LOGIN = "ERR";
		else
		if (reg.compareToIgnoreCase("0") == 0)
			RESPONSE_LOGIN = "UNREG";
		return RESPONSE_LOGIN;	
	}

    /**
     * For each session whose latest message has an apptime within the last 30 minutes, adds a
     * type-dependent number of minutes to that apptime and keeps the latest result as the polling
     * finish time. Example: a latest new trip request with apptime ending 10:00:00 gives 10:15:00.
     * With no such sessions, or when the query fails, an empty string is published.
     */
    private void SetPollingFinishTime() {
        String atime;
        String pfinish="";
        parentApp.db.LockDB();
        String sql;

        ArrayList<ArrayList<String>> recs;

        try {



            // The subquery picks the newest dattim per recent session, and the join returns that
            // row's type and apptime.
            sql = "SELECT a.dattim,a.msg_type,a.apptime FROM chat2 a INNER JOIN (SELECT session_id,MAX(dattim) as mdat FROM chat2 WHERE apptime>DATETIME('now', '-30 Minute') GROUP BY session_id) b ON a.dattim=b.mdat AND a.session_id=b.session_id";
            recs = parentApp.db.GetSQL(sql, null);

            for (int i = 0; i < recs.size(); i++) {

                ArrayList<String> row = recs.get(i);

                String row_dattim = row.get(0);
                String msg_type = row.get(1);
                String apptime = row.get(2);

                // minutes to keep polling after the last message of each recent session
                int plusminutes = 5;
                // NOCARAVAIL and USERBLOCKED sessions are skipped entirely; unlisted types add 0
                // minutes, so their window ends at apptime.
                if (msg_type.compareToIgnoreCase(MyConstants.TYPE_NEW_TRIP_REQUEST) == 0)
                    plusminutes = 15;
                else
                if (msg_type.compareToIgnoreCase(MyConstants.TYPE_NEW_TRIP_CARSENT) == 0)
                    plusminutes = 5;
                else
                if (msg_type.compareToIgnoreCase(MyConstants.TYPE_NEW_TRIP_EXISTING_CHAT) == 0)   plusminutes = 5;
                else
                if (msg_type.compareToIgnoreCase(MyConstants.TYPE_NEW_TRIP_NOCARAVAIL) == 0)   continue;
                else
                if (msg_type.compareToIgnoreCase(MyConstants.TYPE_NEW_TRIP_PRECHECK) == 0) plusminutes = 5;
                else
                if (msg_type.compareToIgnoreCase(MyConstants.TYPE_NEW_TRIP_USERBLOCKED) == 0)    continue;
                else
                if (msg_type.compareToIgnoreCase(MyConstants.TYPE_STATUS_REPORT_SEEN) == 0)    plusminutes = 5;
                else
                    plusminutes = 0;

                // When apptime does not parse, it is used unchanged, as if 0 minutes were added.
                atime = apptime;

                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    java.util.Date d = sdf.parse(apptime);

                    java.util.Calendar calendar = java.util.Calendar.getInstance();
                    calendar.setTime(d);

                    calendar.add(Calendar.MINUTE, plusminutes);

                    d = calendar.getTime();

                    atime = sdf.format(d);


                } catch (Exception e3) {
                }


                // Text comparison is enough because the format is fixed-width and starts with the
                // year; the initial "" is below any time.
                if (atime.compareToIgnoreCase(pfinish) > 0) {
                    pfinish = atime;

                }
            }


        }
        catch (Exception e)	{}

        parentApp.db.UnlockDB();

        // Published even when empty, which TimedThread then receives in place of the previous
        // value.
        TimedThread.mobapp_pollFinish = pfinish;
        if (MyConstants.debug) Log.d("FINISH POLL", "TIME: "+pfinish);
    }


    /**
     * Downloads the APK at the given link into the app's external Downloads folder as update.apk,
     * replacing any earlier file. The installer is started only if the file declares this app's
     * package name with the same signatures as the installed app; otherwise the file is deleted.
     * Failures are logged, and in debug builds also shown as a toast.
     */
    public class UpdateApp extends AsyncTask<String,Void,Void>{
        private Context context;
        public void setContext(Context contextf){
            context = contextf;
        }
        @Override
        protected Void doInBackground(String... arg0) {
            try {
                URL url = new URL(arg0[0]);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(false);
                c.connect();

                // Null when shared storage is not available; this is then turned into the failure
                // path.
                File file = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (file == null) {
                    throw new IOException("Download folder unavailable");
                }
                file.mkdirs();
                File outputFile = new File(file, "update.apk");
                if(outputFile.exists()){
                    outputFile.delete();
                }
                // try-with-resources closes the file and the stream even when copying fails
                // partway.
                try (FileOutputStream fos = new FileOutputStream(outputFile);
                     InputStream is = c.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    int len1 = 0;
                    while ((len1 = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len1);
                    }
                }

                // The check runs before the installer sees the file.
                if (!matchesInstalledPackage(outputFile)) {
                    outputFile.delete();
                    throw new IOException("Downloaded package does not match the installed application");
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(outputFile.getAbsolutePath())), "application/vnd.android.package-archive");
                // NEW_TASK is required because the context is the application context, not an
                // activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

            } catch (Exception e) {



                if (MyConstants.debug)
                    parentApp.a_MainActivity.showToast(parentApp.getResources().getString(R.string.problem_nova_verzija_nedostupna), Toast.LENGTH_LONG);

                if (MyConstants.debug) Log.e("UpdateAPP", "Update error! " + e.getMessage());
            }
            return null;
        }

        /**
         * Returns false when the archive cannot be read, has no signatures or names another
         * package; otherwise Arrays.equals compares the two signature arrays element by element
         * and in order.
         */
        private boolean matchesInstalledPackage(File apk) throws PackageManager.NameNotFoundException {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            if (!context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        }
    }

    /**
     * Sets the time until which the company spinner stays blocked: now plus the given seconds,
     * formatted as "yyyy-MM-dd HH:mm:ss". Example: 900 is capped to 600, so the block ends ten
     * minutes from now. If formatting fails, an empty string is stored, which means not blocked.
     */
    public void SetSpinnerEnablingTime(int ntseconds_total) {


        //the companies spinner stays blocked until the returned time

        String spin_time="";


        if (ntseconds_total>600) ntseconds_total=600;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            java.util.Date date = new Date();

            Calendar calnw = Calendar.getInstance();
            calnw.setTime(date);
            calnw.add(Calendar.SECOND, ntseconds_total);
            date = calnw.getTime();


            spin_time = sdf.format(date);

        } catch (Exception e2) {}


        parentApp.m_spinnerCompaniesEnablingTime =spin_time;

        if (MyConstants.debug) Log.d("SetSpinnerEnabling", "sec "+ntseconds_total+" at "+spin_time);


    }


    /**
     * The request line is encoded by MyConstants.EncodePHP, URL-encoded and sent as the req
     * parameter of mobapp_php. The whole body is returned with each line ended by "\n", or null on
     * any failure: an 8 s connect timeout, a 15 s read timeout, or an error status, for which
     * getInputStream throws.
     */
    private String Mobapp_HTTPGetSendtoServer(String udpline) {

        String udp_encoded = MyConstants.EncodePHP(udpline);
        try {
            // If URL encoding fails, the EncodePHP output is sent without it.
            udp_encoded = URLEncoder.encode(udp_encoded, "UTF-8");
        } catch(Exception e) {e.printStackTrace();}
        String fullurl = parentApp.mobapp_php + "?req=" + udp_encoded;

        String result = null;
        BufferedReader reader = null;
        HttpURLConnection connection = null;

        try {
            URL url = new URL(fullurl);

            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("GET");

            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);


            connection.connect();

            if (MyConstants.debug) Log.d("SENT :", udpline);

            if (MyConstants.debug) Log.d("REAL SENT:", fullurl);

            StringBuilder sb = new StringBuilder();
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line+"\n");
            }

            result = sb.toString();

            if (MyConstants.debug) Log.d("RECEIVED :", result);


        } catch (Exception e) { }
        finally {
            // Runs after success and failure alike, so the reader and the connection are always
            // released.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {}
            }
            if (connection != null)
                connection.disconnect();
        }


        return result;
    }


}
