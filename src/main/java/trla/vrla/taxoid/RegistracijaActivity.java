/*
 * Registration screen with two paths, both starting from the phone-number and name fields.
 * Register normalizes the number, stores it in config and sends a REG request in a background
 * task; the server's reply is only displayed, and the smsReceiver SMS handler later stores the web
 * key, logs in and closes the screen. Register-without-SMS needs an IMEI, sends REGNOSMS and, when
 * the pipe-separated reply starts with OK, stores number and key, resumes TimedThread, queues a
 * login message and closes. All state is shared through the MyApplication object and its database,
 * with every database call wrapped in LockDB/UnlockDB. onActivityResult also saves the Bluetooth
 * address picked for either of the two paired-device requests.
 */
package trla.vrla.taxoid;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RegistracijaActivity extends Activity
{
	/**
	 * Broj karaktera za validaciju
	 */
	private final static int SECRETCODE_LENGTH = 10;
	private char[] secretpin = new char[SECRETCODE_LENGTH];

	private EditText et_carid;
	private EditText et_telBroj;
	private EditText et_imeKorisnika;
	private EditText et_pin;

	private Button bt_registruj ;
	private Button bt_registruj_without_SMS ;


	private TextView tw_shiftkmbusy;
	private TextView tw_shiftkartice;
	private TextView tw_shiftvoznji;
	private TextView tw_shiftiznos;
	private TextView tw_shiftstart;
	private TextView tw_shiftstop;
	private TextView tw_shiftrazduzenje;
	private TextView tw_shiftkm;

    private TextView tw_appInfo;
	private TextView tw_msgInfo;

	private CheckBox cbox;
	private CheckBox cbwifi;

    private Button bt_nfc;
	private Button bt_savesettings;
	private Button bt_taximetar;
    private Button bt_clearh;
	private Button bt_logout;
	private Button bt_login;
    private Button bt_zonemsgs;
	private Button bt_swupdate;


    private MyApplication mapp;

	private int today_sms_attempts;
	private int tot_attempts;

	private int editlen=0;

	/**
	 * Konstante koje identifikuju zahtjeve za izbor uparenog uređaja (glavni i rezervni).
	 */
	private static final int REQUEST_GETPAIREDDEVICES = 1;
	private static final int REQUEST_GETPAIREDDEVICES2= 2;


	/**
	 * Poziv funkcije prilikom startovanja Activity-ja.
	 * Postavlja sve neophodne stvari za rad RegistracijaActivity-ja.
	 * @param savedInstanceState Podaci koji su uniposjećeni tokom kreiranja Activity-ja.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The application object holds the database, the number, the name and the key that both
		// registration paths read and write.
		mapp = (MyApplication)getApplication();

		super.onCreate(savedInstanceState);

		setContentView(R.layout.registracija_layout);
		
		et_telBroj   = (EditText) findViewById(R.id.editText_telBroj);
		et_imeKorisnika   = (EditText) findViewById(R.id.editText_ImeKorisnika);

        bt_registruj = (Button) findViewById(R.id.button_register);
		bt_registruj_without_SMS = (Button) findViewById(R.id.button_register_without_SMS);

		tw_appInfo = (TextView) findViewById(R.id.textView_AppInfo);
		tw_appInfo.setText(MyConstants.appVersion);


		tw_msgInfo = (TextView) findViewById(R.id.textView_MessageInfo);

		// Paired with unregisterReceiver in onDestroy, so the SMS listener lives exactly as long
		// as this activity.
		registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
	}

	/**
	 * The server's registration SMS starts with mobapp_registraciona_recenica and carries the web
	 * key after it: the key is stored, login follows and the screen closes.
	 */
	private BroadcastReceiver smsReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Each PDU is decoded on its own, so the prefix is looked for at the start of every
			// message part separately.
			Object[] pdus = (Object[]) intent.getExtras().get("pdus");
			for (Object pdu : pdus)
			{
				String text = SmsMessage.createFromPdu((byte[]) pdu).getMessageBody();
				if (text != null && text.startsWith(mapp.mobapp_registraciona_recenica))
				{
					// The key is the text after the prefix with surrounding whitespace trimmed:
					// prefix followed by " K1 \n" stores "K1". It is stored before Login runs, so
					// mobapp_WEBKEY already holds it then.
					SetWebKey_MobApp(text.substring(mapp.mobapp_registraciona_recenica.length()).trim());
					mapp.mthread.Login();
					finish();
					return;
				}
			}
		}
	};

	/**
	 * Poziv prilikom ponovnog pozivanja forme iz nekog drugog Activity-ja.
	 */
	@Override
    protected void onResume()
	{
		super.onResume();

	}

	/**
	 * Reakcija na klik na fizički taster.
	 * Taster NAZAD se ignoriše.
	 * @param keyCode Kod tastera koji je pritisnut.
	 * @param event Sadrži više informacija o pritisku tastera.
	 * @return Vraća TRUE ukoliko nema potrebe dalje obrađivati događaj (treba ignorisati dalje evente po tom tasteru), ili FALSE ukoliko i dalje ima potrebe za obradom takvog pritiska tastera.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				// Consuming BACK keeps the user on this screen; leaving goes through
				// onClicked(null), which terminates the app.
				return true;

			default:
				return (super.onKeyDown(keyCode, event));
		}
	}

	/**
	 * Poziv prilikom kompletnog uništavanja Activity-ja.
	 */
	@Override
	public void onDestroy()
	{
		unregisterReceiver(smsReceiver);
		super.onDestroy();
	}

	/**
	 * Writes the key to the config row with id 0 and then to mapp. If the update throws, the
	 * exception is dropped and mobapp_WEBKEY keeps its old value; the finally block releases the
	 * lock either way.
	 */
	public void SetWebKey_MobApp(String web_key)
	{
		try
		{
			mapp.db.LockDB();
			mapp.db.UpdateParametrized("UPDATE config SET web_key=? WHERE id="+0,new String[] {web_key});

			mapp.mobapp_WEBKEY = web_key;

		}catch(Exception ef){
                               }
		finally
		{
			mapp.db.UnlockDB();
		}
	}

	/**
	 * Prepoznavanje na koji od tastera sa forme je korisnik kliknuo i izvršavi kod koji je posljedica toga.
	 * @param view Objekat koji predstavlja taster, checkbox ili sl. koji je kliknut od strane korisnika.
	 */
	public void onClicked(View view)
	{
		// The clicked view is matched by reference against the buttons found in onCreate; a null
		// view shuts the application down.
		if (view == bt_registruj)
		{
			String given = et_telBroj.getText().toString();

			// za prosirivanje unosa znakova, samo ubaciti u []  npr.  a-zA-Z
			given = given.replaceAll("[^\\d]", "");
            //replacing + and 00 with  begin with only
			if (given.indexOf("00") == 0)
				given =  given.replaceFirst("00", "");
			else
			if (given.indexOf("0") == 0)
				given = "382"+given.replaceFirst("0","");
            //wrong length = too short msisdn
            if (given.length()<11)
			{
				return;
			}else
			{
				// The field shows the normalized digits and mobapp_MSISDN is read back from it, so
				// the screen and mapp hold the same value.
				et_telBroj.setText(given);
				mapp.mobapp_MSISDN = et_telBroj.getText().toString();
			}

			mapp.mobapp_CUSTNAME = et_imeKorisnika.getText().toString();

			// Removes every character outside printable ASCII, CR, LF and the listed Latin letters
			// with diacritics. The lines below then transliterate those letters: "Đorđe Čović"
			// becomes "Djordje Covic".
			mapp.mobapp_CUSTNAME = mapp.mobapp_CUSTNAME.replaceAll("[^\n\\\r!\" #$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ\\[\\]_abcdefghijklmnopqrstuvwxyz{}ŠŽšžđĐćčĆČ|]", "");
			mapp.mobapp_CUSTNAME = mapp.mobapp_CUSTNAME.replaceAll("[ĆČ]", "C");
			mapp.mobapp_CUSTNAME = mapp.mobapp_CUSTNAME.replaceAll("[ćč]", "c");
			mapp.mobapp_CUSTNAME = mapp.mobapp_CUSTNAME.replaceAll("[Š]", "S");
			mapp.mobapp_CUSTNAME = mapp.mobapp_CUSTNAME.replaceAll("[š]", "s");
			mapp.mobapp_CUSTNAME = mapp.mobapp_CUSTNAME.replaceAll("[Ž]", "Z");
			mapp.mobapp_CUSTNAME = mapp.mobapp_CUSTNAME.replaceAll("[ž]", "z");
			mapp.mobapp_CUSTNAME = mapp.mobapp_CUSTNAME.replaceAll("[Đ]", "Dj");
			mapp.mobapp_CUSTNAME = mapp.mobapp_CUSTNAME.replaceAll("[đ]", "dj");
			
			// '<', '>' and '|' pass the whitelist but are removed here; '|' separates the fields
			// of the request string, so removing it keeps the name a single field.
			mapp.mobapp_CUSTNAME = mapp.mobapp_CUSTNAME.replace(">","");
			mapp.mobapp_CUSTNAME = mapp.mobapp_CUSTNAME.replace("<","");
			mapp.mobapp_CUSTNAME = mapp.mobapp_CUSTNAME.replace("|","");
			mapp.mobapp_CUSTNAME = mapp.mobapp_CUSTNAME.trim();

			// A name that is empty after cleaning becomes "***", so the request's last field is
			// never blank.
			if (mapp.mobapp_CUSTNAME.isEmpty())
				mapp.mobapp_CUSTNAME = "***";

			String[] setparams = {mapp.mobapp_MSISDN};
			mapp.db.LockDB();
			mapp.db.UpdateParametrized("UPDATE config SET msisdn=? WHERE id="+0,setparams);
			mapp.db.UnlockDB();

			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(et_telBroj.getWindowToken(), 0);

		    // Disabled so a second tap cannot send a duplicate request; SendRegisterRequest
		    // re-enables it only when no reply arrived.
		    bt_registruj.setEnabled(false);
			tw_msgInfo.setText("\nRegistracija u toku. Molimo sačekajte...");


			// The request runs off the UI thread, building its URL from the mapp fields set above.
			new SendRegisterRequest().execute("bezvezee");


	   }else if (view == bt_registruj_without_SMS)
		{

			// The IMEI is fetched on first use; if it is still missing, a toast explains and the
			// method returns with the button enabled.
			if (mapp.mobapp_IMEI==null || mapp.mobapp_IMEI.isEmpty())
			{
				mapp.mobapp_IMEI  = mapp.GetIMEI() ;
				if (mapp.mobapp_IMEI==null || mapp.mobapp_IMEI.isEmpty()) {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.registracija_trenutno_nije_moguca),
							Toast.LENGTH_SHORT).show();
					return;

				}
			}


			mapp.mobapp_CUSTNAME = et_imeKorisnika.getText().toString();
			String namevalue = et_imeKorisnika.getText().toString();
			// The raw name, before cleaning, is saved as "usrnm" in the "myFirebase" preferences.
			// commit() writes synchronously.
			SharedPreferences prefs = mapp.getApplicationContext().getSharedPreferences("myFirebase", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("usrnm", namevalue);
			editor.commit();


			// Re-read from the field and cleaned exactly as on the SMS path.
			mapp.mobapp_CUSTNAME = et_imeKorisnika.getText().toString();

				mapp.mobapp_CUSTNAME = mapp.mobapp_CUSTNAME.replaceAll("[^\n\\\r!\" #$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ\\[\\]_abcdefghijklmnopqrstuvwxyz{}ŠŽšžđĐćčĆČ|]", "");
				mapp.mobapp_CUSTNAME = mapp.mobapp_CUSTNAME.replaceAll("[ĆČ]", "C");
				mapp.mobapp_CUSTNAME = mapp.mobapp_CUSTNAME.replaceAll("[ćč]", "c");
				mapp.mobapp_CUSTNAME = mapp.mobapp_CUSTNAME.replaceAll("[Š]", "S");
				mapp.mobapp_CUSTNAME = mapp.mobapp_CUSTNAME.replaceAll("[š]", "s");
				mapp.mobapp_CUSTNAME = mapp.mobapp_CUSTNAME.replaceAll("[Ž]", "Z");
				mapp.mobapp_CUSTNAME = mapp.mobapp_CUSTNAME.replaceAll("[ž]", "z");
				mapp.mobapp_CUSTNAME = mapp.mobapp_CUSTNAME.replaceAll("[Đ]", "Dj");
				mapp.mobapp_CUSTNAME = mapp.mobapp_CUSTNAME.replaceAll("[đ]", "dj");

			mapp.mobapp_CUSTNAME = mapp.mobapp_CUSTNAME.replace(">","");
			mapp.mobapp_CUSTNAME = mapp.mobapp_CUSTNAME.replace("<","");
			mapp.mobapp_CUSTNAME = mapp.mobapp_CUSTNAME.replace("|","");
			mapp.mobapp_CUSTNAME = mapp.mobapp_CUSTNAME.trim();

			if (mapp.mobapp_CUSTNAME.isEmpty())
				mapp.mobapp_CUSTNAME = "***";

			// Stays disabled until SendRegisterRequest_withoutSMS finishes with no reply, a short
			// reply or a non-OK status.
			bt_registruj_without_SMS.setEnabled(false);
			tw_msgInfo.setText("\nRegistracija u toku. Molimo sačekajte...");

			// The activity itself is passed in and kept by the task as parent.
			new SendRegisterRequest_withoutSMS().execute(this);

		}else if (view == null)
		{
			mapp.onTerminateApp(true,0);
            finish();
		}
	}


	/**
	 * Provjera da li je sa ovog uređaja danas bilo više od 5 pokušaja registracije.
	 * @return TRUE za SPAM, inače FALSE
	 */
	private boolean IsSpam()
	{
		// Today's date is formatted as "yyyy-MM-dd" in the device's default zone, and each chkspm
		// row whose decoded reg_event equals it, ignoring case, counts toward today's attempts.
		// Six such rows give true; five give false.
		Date now = new Date();
		String pattern = "yyyy-MM-dd";
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);

		String today = sdf.format(now);

		today_sms_attempts = 0;
		tot_attempts = 0;

		mapp.db.LockDB();

		// The lock is held for the whole scan and released only after the loop; the try inside
		// covers only the comparison, not DecodePHP.
		ArrayList<ArrayList<String>> rows = mapp.db.GetSQL("SELECT id, reg_event FROM chkspm ORDER BY id", null);

		for(int i=0;i<rows.size();i++)
		{
			ArrayList<String> subrow = rows.get(i);
			String idx = subrow.get(0);
			String regEvent = subrow.get(1);
			regEvent = MyConstants.DecodePHP(regEvent);

			try
			{
				//if today count
				if (today.compareToIgnoreCase(regEvent)==0)
					today_sms_attempts++;

				tot_attempts++;

			}catch(Exception ef)
			{
			}

		}
		// Counts the attempt in progress, so tot_attempts ends as the row count plus 1.
		tot_attempts++;

		mapp.db.UnlockDB();

		if (today_sms_attempts>5)
			return true;

		return false;
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Both request codes share this handler; cancelled or failed results are ignored.
		if ((requestCode==REQUEST_GETPAIREDDEVICES2 || requestCode==REQUEST_GETPAIREDDEVICES) && resultCode==RESULT_OK)
		{
			String izbor = data.getStringExtra("izbor");

			// A colon-separated MAC string is 17 characters, so the last 17 characters of the
			// choice are kept. For example, a name followed by "00:11:22:33:44:55" keeps only that
			// address.
			if (izbor.length()>=17)
			{
				izbor = izbor.substring(izbor.length()-17);
				// Neither statement has a WHERE clause, so each config row gets the address. The
				// first device goes to bt_macaddr and the second to bt_macaddr_2, matching m_BTMAC
				// and m_BTMAC_2.
				String msgupdtbt = "UPDATE config SET bt_macaddr=?";

				if (requestCode==REQUEST_GETPAIREDDEVICES2) 
				{ 
					msgupdtbt = "UPDATE config SET bt_macaddr_2=?"; 
					mapp.m_BTMAC_2 = izbor;
				}
				else
					mapp.m_BTMAC = izbor;

				String[] params = {izbor};

				mapp.db.LockDB();
				mapp.db.UpdateParametrized(msgupdtbt, params);
				mapp.db.UnlockDB();

					Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.izmjene_ce_imati_efekta_nakon_restarta_aplikacije),
						Toast.LENGTH_SHORT).show();					
				
			}else
		        Toast.makeText(getApplicationContext(),
		         		        getResources().getString(R.string.nevalidan_izbor),
		         		        Toast.LENGTH_SHORT).show();

		}
	}


	// Async Task to access the web
	class SendRegisterRequest extends AsyncTask<String, String, String>
	{
		private String http_response;
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

		}
		
		/**
		 * Sends "REG|msisdn|imei|name", encoded with EncodePHP, as the req query parameter of a
		 * GET to mobapp_php. It returns the body, or null if any step throws.
		 */
		@Override
		protected String doInBackground(String... args1)
		{
			HttpURLConnection urlConnection = null;
	        BufferedReader reader = null;
	        String resultStr = null;
	        
			String encstr = MyConstants.EncodePHP("REG|"+mapp.mobapp_MSISDN+"|"+mapp.mobapp_IMEI+"|"+mapp.mobapp_CUSTNAME);
			String stringUrl = mapp.mobapp_php+"?req="+encstr;

			try
			{ 
	        // Create URL
	        URL url = new URL(stringUrl);

	        // Create connection
	        urlConnection = (HttpURLConnection) url.openConnection();
	        urlConnection.setRequestMethod("GET");
	        // Waits at most 8 s for the connection and 15 s between reads; a timeout throws, which
	        // leaves the result null.
	        urlConnection.setConnectTimeout(8000);
	        urlConnection.setReadTimeout(15000);
	        urlConnection.connect();

	        // Create Buffered Reader from input stream
	        reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
	        StringBuilder buffer = new StringBuilder();

	        String inputLine = "";
	        // readLine drops line endings and one "\n" is appended per line, so a body of "OK"
	        // comes back as "OK\n".
	        while ((inputLine = reader.readLine()) != null)
	            buffer.append(inputLine + "\n");

	        resultStr = buffer.toString();

	        if (MyConstants.debug)
	            Log.d("TEXT1 :", resultStr);

			}catch(Exception ef){
				
		    } 
			finally 
			{
	            // The reader is closed before the connection is disconnected, and a failing close
	            // is ignored.
	            if (reader != null)
	            {
	                try 
	                {
	                    reader.close();
	                } catch (final IOException e) 
	                {
	                }
	            }
	            if (urlConnection != null)
	                urlConnection.disconnect();
	        } 

	        return resultStr;
		}
		
		@Override
		protected void onPostExecute(String status)
		{
			// Null means no usable reply: the button is re-enabled and a communication error is
			// appended. Any reply is appended as it is, and the button stays disabled while the
			// SMS is awaited.
			if(status==null)
			{
				bt_registruj.setEnabled(true);
				String allmessages = tw_msgInfo.getText().toString();
				allmessages += "\nProblem u komunikaciji sa serverom.";
				tw_msgInfo.setText(allmessages);
				return;
			}

			String allmessages = tw_msgInfo.getText().toString();
			allmessages += "\n"+status;
			tw_msgInfo.setText(allmessages);
			return;
		}
	}

	// Async Task to access the web
	class SendRegisterRequest_withoutSMS extends AsyncTask<RegistracijaActivity, String, String>
	{
		/**
		 * Set from the execute() argument at the start of doInBackground.
		 */
		public RegistracijaActivity parent;
		private String http_response;
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(RegistracijaActivity... parents)
		{
			parent = parents[0];
			HttpURLConnection urlConnection = null;
			BufferedReader reader = null;
			String resultStr = null;

			// Same request shape as REG, but this path never reads the phone field: mobapp_MSISDN
			// is sent as mapp holds it, and the number stored comes from the reply.
			String encstr = MyConstants.EncodePHP("REGNOSMS|"+mapp.mobapp_MSISDN+"|"+mapp.mobapp_IMEI+"|"+mapp.mobapp_CUSTNAME);
			String stringUrl = mapp.mobapp_php+"?req="+encstr;

			try
			{
				// Create URL
				URL url = new URL(stringUrl);

				// Create connection
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setConnectTimeout(8000);
				urlConnection.setReadTimeout(15000);
				urlConnection.connect();

				// Create Buffered Reader from input stream
				reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				StringBuilder buffer = new StringBuilder();

				String inputLine = "";
				while ((inputLine = reader.readLine()) != null)
					buffer.append(inputLine + "\n");

				resultStr = buffer.toString();

				// the response carries the web key, so only its length is logged
				if (MyConstants.debug)
					Log.d("TEXT1 :", "response length " + resultStr.length());


			}catch(Exception ef){

			}
			finally
			{
				if (reader != null)
				{
					try
					{
						reader.close();
					} catch (final IOException e)
					{
					}
				}
				if (urlConnection != null)
					urlConnection.disconnect();
			}

			return resultStr;
		}

		@Override
		protected void onPostExecute(String status)
		{
			if(status==null)
			{
				bt_registruj_without_SMS.setEnabled(true);
				String allmessages = tw_msgInfo.getText().toString();
				allmessages += "\nProblem u komunikaciji sa serverom.";
				tw_msgInfo.setText(allmessages);
				return;
			}
			// response format: status|msisdn|web_key|message
			String[] fields = status.split("\\|");

			// A reply with fewer than four fields is a plain message from the server: it is shown
			// as it is, and registration stays open for a retry. The last field keeps the reader's
			// trailing newline.
			if (fields.length < 4)
			{
				bt_registruj_without_SMS.setEnabled(true);
				tw_msgInfo.setText(tw_msgInfo.getText().toString() + "\n" + status);
				return;
			}
			// Example: "OK|38267123456|K9|Registrovan\n" gives status "OK", number "38267123456"
			// and key "K9", and shows "Registrovan". Text after a fifth '|' is not shown.
			String st = fields[0];
			String msisdn = fields[1];
			String key = fields[2];

			String allmessages = tw_msgInfo.getText().toString();
			allmessages += "\n"+fields[3];
			tw_msgInfo.setText(allmessages);

			// The status is compared ignoring case. Any other status leaves the displayed message
			// and re-enables the button for another attempt.
			if (st.equalsIgnoreCase("OK")) {

				String[] params = {msisdn, key, "0"};
				mapp.db.LockDB();
				// REPLACE INTO writes row 0 whether or not it exists. When id is a unique key,
				// SQLite deletes the old row and inserts a new one, so config columns not listed
				// here take their defaults.
				mapp.db.UpdateParametrized("REPLACE INTO config(msisdn, web_key, id) VALUES(?,?,?)", params);
				mapp.db.UnlockDB();
				mapp.mobapp_MSISDN = msisdn;
				mapp.mobapp_WEBKEY = key;

				// Static flags on TimedThread: its pause is lifted and it is marked as registered
				// before the login message is queued.
				TimedThread.pause = false;
				TimedThread.mobapp_registered = true;

				ActivityMsg msgToSend = new ActivityMsg();
				msgToSend.msgtype = MyConstants.Q_MOBAPP_MSG_LOGIN;
				msgToSend.param1 = "LOG";
				msgToSend.param2 = mapp.mobapp_MSISDN;
				msgToSend.param3 = mapp.mobapp_IMEI;
				msgToSend.param4 = mapp.mobapp_WEBKEY;
				msgToSend.param5 = MyConstants.appVersion;
				// Login time as Unix seconds.
				msgToSend.param6 = String.valueOf(System.currentTimeMillis() / 1000);

				try {
					// A failed put is ignored and the screen still closes, so login then depends
					// on other code.
					mapp.msgEventsQueue.put(msgToSend);
				}catch(Exception ef){};

				finish();
				return;
			}else
			{
				bt_registruj_without_SMS.setEnabled(true);
				return;
			}
		}
	}




 }
