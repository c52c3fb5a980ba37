/*
 * Runs the app's main screen: a navigation drawer above a content frame holding four fragments
 * (chat, events, map, privacy), where one is shown and the others are hidden. Background code
 * reaches the screen through MyApplication, which keeps this activity in a_MainActivity. It posts
 * work with MyHandle, and ExampleHandler then runs that work on the main thread against the
 * fragments. Push messages arrive through a local broadcast or a notification's "message" extra,
 * and both go to mapp.mthread.ParsePollServerMessage. Every database access wraps its queries in
 * mapp.db.LockDB and UnlockDB. Drawer positions, titles and icons share one index once the header
 * row is subtracted.
 */
package trla.vrla.taxoid;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements the four fragments' interaction listener interfaces. Each of the four callbacks at
 * the end of the class has an empty body, so a fragment calling one changes nothing here.
 */
public class MainActivity extends FragmentActivity

		implements ChatFragment.OnFragmentInteractionListener, 
		DogadjajiFragment.OnFragmentInteractionListener,
		MapaFragment.OnFragmentInteractionListener, PrivacyFragment.OnFragmentInteractionListener  {

	/**
	 * Public so that ExampleHandler and the drawer code can reach the fragments directly. Each one
	 * is built once in onCreate and then only shown or hidden, never replaced, so its views and
	 * state outlive a switch to another screen.
	 */
	public ChatFragment 		m_fragmentChat;
	public DogadjajiFragment 	m_fragmentDogadjaji;
	public MapaFragment      	m_fragmentMapa;
	public PrivacyFragment		m_fragmentPrivacy;
	
	static KeyguardManager.KeyguardLock keyguardLock;
	
	/**
	 * Request code passed to requestPermissions when storage access is asked for before the map is
	 * shown.
	 */
	private			int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 10001;
	/**
	 * Counts map displays that got past the permission check, because the increment runs only
	 * after the commit. While the permission is missing, the request is issued only when this
	 * count is a multiple of 5, and a toast is shown otherwise. For example, a count of 0 requests
	 * again, and a count of 3 shows the toast.
	 */
	private			int security_dijalog_write_storage=0;

	/**
	 * Fixed to true, which picks the second position layout in onCreate. That layout gives the map
	 * 1111, an index the six-item drawer never yields.
	 */
	private boolean NEMA_MAPE = true;

	/**
	 * Zero-based drawer indexes after selectItem removes the header offset. They must line up with
	 * mPlanetTitles and mOptionIcons, because selectItem uses the same index to pick the title.
	 */
	private			int POSITION_UZIVO;
	private         int POSITION_MAPA;
	private         int POSITION_DOGADJAJI;	
	private			int POSITION_PREGLED;
	private			int POSITION_OBRISI;
	private 		int POSITION_IZLAZ;

	private 		int POSITION_PRIVACY;

	/**
	 * Adapter for the location-history dialog, created once over histLocations and non-null from
	 * then on.
	 */
	ArrayAdapter<String> arrayAdapter=null;
	
	ListView dialog_ListView;
	/**
	 * Backing list for the history dialog. RefreshHistoryLocationFromSQLITE clears and refills
	 * this same instance, so the adapter that wraps it sees the new rows after
	 * notifyDataSetChanged.
	 */
	List<String> histLocations;
	
	int lastPosition = -1;

	/**
	 * Application object shared with background code. onCreate stores this activity in
	 * mapp.a_MainActivity so other components can call MyHandle and CreateNotification.
	 */
	public MyApplication mapp;
	/**
	 * Created in onCreate on the main thread, so messages sent through MyHandle from any thread
	 * run handleMessage on the UI thread.
	 */
	public ExampleHandler mHandler=null;
	
	public SoundPool soundPool;
	/**
	 * Sound ids returned by soundPool.load in onCreate, and -1 until then. Both the chat click and
	 * ExampleHandler play them.
	 */
	private int soundID_msg=-1;
	private int soundID_alert=-1;
	
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Dialog id for the help dialog opened with showDialog. It must differ from
	 * ChatFragment.CUSTOM_DIALOG_ID_LOG, because onCreateDialog switches on both.
	 */
	static final int CUSTOM_DIALOG_ID_PREGLED 	= 10;
	
	private CharSequence mDrawerTitle;
	
	/**
	 * Current title, kept so that onDrawerClosed can put it back after the drawer is used.
	 */
	private CharSequence mTitle;
	/**
	 * Drawer labels, indexed by list position minus one. They are paired with mOptionIcons by
	 * index in OptionsAdapter, and selectItem uses them as screen titles.
	 */
	private String[] mPlanetTitles;
	private int[] mOptionIcons;

	/**
	 * The order matters: positions and sounds are set up first, then the activity is registered in
	 * mapp before the handler is built. After that come the drawer and the fragments, then any
	 * notification payload, the Play Services check and the push receiver.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Locks the screen to portrait, so rotation does not recreate the activity. Recreation can
		// still happen for other reasons, and the else branch below handles it.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_main);

		// With NEMA_MAPE true, the else branch applies: chat is 0, events 1, delete 2, help 3,
		// exit 4 and privacy 5. The map gets 1111, which no drawer row produces.
		if(!NEMA_MAPE)
		{
			POSITION_UZIVO=0;
			POSITION_MAPA=1;
			POSITION_DOGADJAJI=2;
			POSITION_OBRISI=3;
			POSITION_PREGLED=4;
			POSITION_IZLAZ=5;
			POSITION_PRIVACY=6;
		}else{
			POSITION_UZIVO=0;
			POSITION_MAPA=1111;
			POSITION_DOGADJAJI=1;
			POSITION_OBRISI=2;
			POSITION_PREGLED=3;
			POSITION_IZLAZ=4;
			POSITION_PRIVACY=5;
		}
		
		soundPool=new SoundPool(16, AudioManager.STREAM_RING, 0);
		// Makes the hardware volume keys adjust the ring stream, which is the same stream both
		// sound pools play on.
		setVolumeControlStream(AudioManager.STREAM_RING);
		
		soundPool.release();
		// The pool created above is released and replaced by one allowing at most 10 simultaneous
		// streams. Only this second pool loads sounds and is released in onDestroy.
		soundPool = new SoundPool(10, AudioManager.STREAM_RING, 0);  
		soundID_msg=soundPool.load(this, R.raw.cartoon015, 1);
		
		soundID_alert=soundPool.load(this, R.raw.dingdong, 1);
		
		
		// keep the screen on while the activity is shown
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		

		mapp=(MyApplication) this.getApplication();
		// Registers this instance before any background work can post to it. A later onCreate, for
		// example after recreation, overwrites the reference with the new instance.
		mapp.a_MainActivity=this;
		mHandler = new ExampleHandler(MainActivity.this,mapp);

		mTitle = mDrawerTitle = getTitle();
		// Order must match mOptionIcons below, and the POSITION_ values must match both, since all
		// three share one index.
		mPlanetTitles = new String[] { "U\u017eivo", "Pregled", "Brisanje", "Info", "Izlaz","Privacy" };
											
		mOptionIcons = new int[] { R.drawable.ic_drawer_uzivo, 
				R.drawable.ic_drawer_pregled, 
				R.drawable.ic_drawer_brisanje, 
				R.drawable.ic_drawer_info,
				R.drawable.ic_drawer_izlaz,
				R.drawable.ic_drawer_privacy};
		

		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// set a custom shadow that overlays the main content when the drawer
		// opens
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		ViewGroup headerView = (ViewGroup)getLayoutInflater().inflate(R.layout.header, mDrawerList, false);
		// Adds the header as a non-selectable row at list position 0. This shifts every option
		// down by one, which is why selectItem ignores positions at or below 0 and subtracts 1.
		mDrawerList.addHeaderView(headerView,null,false);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);

		// set up the drawer's list view with items and click listener

		mDrawerList.setAdapter(new OptionsAdapter(this, mPlanetTitles, mOptionIcons));  
		// The click listener passes the raw list position, header included, on to selectItem.
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		mDrawerList.setBackgroundColor(Color.WHITE);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Enables the home button so that a tap on it reaches onOptionsItemSelected, where the
		// drawer toggle consumes it.
		getActionBar().setHomeButtonEnabled(true);
		
		
		ImageView icon = (ImageView)findViewById(android.R.id.home);
		getActionBar().setIcon(R.drawable.ico128x128);

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		R.drawable.ic_drawer, /* nav drawer image to replace 'Up' caret */
		R.string.drawer_open, /* "open drawer" description for accessibility */
		R.string.drawer_close /* "close drawer" description for accessibility */
		) {
			@Override
			public void onDrawerClosed(View view) {
				// Puts back the screen title that was current before the drawer opened.
				setTitle(mTitle);
				invalidateOptionsMenu(); // creates call to
											// onPrepareOptionsMenu()
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				
				// Shows the saved user name in the drawer header, read from the "myFirebase"
				// preferences under "usrnm". When no name is saved, it shows an empty string.
				SharedPreferences pref = getApplicationContext().getSharedPreferences("myFirebase", MODE_PRIVATE);
				String savedMsisdn=pref.getString("usrnm", "");
				TextView headertv=(TextView)findViewById(R.id.textView_Header_Msisdn);
				headertv.setText(savedMsisdn);
				
				ImageView ico=(ImageView)findViewById(R.id.imageView_header_ico);
				// Makes the header icon square by setting its width to its current height.
				ico.setLayoutParams(new LinearLayout.LayoutParams(ico.getHeight(), ico.getHeight()));
				
				invalidateOptionsMenu(); // creates call to
											// onPrepareOptionsMenu()
			}
		};
		// Registers the toggle so it follows open and close events and runs the two callbacks
		// above.
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		
		// A null bundle means a fresh start: all four fragments are built, but only chat is added
		// now, and the others are added the first time they are displayed. In a recreated instance
		// the fields start out null, so the else branch looks up the fragments the FragmentManager
		// restored. It uses the same tags as the display methods, and builds a new fragment only
		// when no tag matches.
		if (savedInstanceState == null) {
			// on first time display view for first nav item
			m_fragmentChat=new ChatFragment();
			m_fragmentChat.parentAct=this;
			
			m_fragmentMapa = new MapaFragment();
			m_fragmentDogadjaji=new DogadjajiFragment();
			m_fragmentPrivacy=new PrivacyFragment();
			
			displayChatFragment();
			setTitle("U\u017eivo");
		}
		else
		{
			// on rotate display view for that nav item again.
			if (m_fragmentChat==null)
				m_fragmentChat=(ChatFragment)(getSupportFragmentManager().findFragmentByTag("CHAT"));
			if (m_fragmentChat==null)
				m_fragmentChat=new ChatFragment();
			// Set on both paths, so that the chat fragment always points at the live activity and
			// not at an earlier instance.
			m_fragmentChat.parentAct=this;
			
			if (m_fragmentMapa==null)
				  m_fragmentMapa	= (MapaFragment)(getSupportFragmentManager().findFragmentByTag("Mapa"));
			if (m_fragmentMapa==null)
				m_fragmentMapa=new MapaFragment();
			
			if (m_fragmentDogadjaji==null)
				m_fragmentDogadjaji = (DogadjajiFragment)(getSupportFragmentManager().findFragmentByTag("Dogadjaji"));
			if (m_fragmentDogadjaji==null)
				m_fragmentDogadjaji=new DogadjajiFragment();
			
			if (m_fragmentPrivacy==null)
				m_fragmentPrivacy = (PrivacyFragment)(getSupportFragmentManager().findFragmentByTag("Privacy"));
			if (m_fragmentPrivacy==null)
				m_fragmentPrivacy=new PrivacyFragment();
		}

		// White action bar. setTitle draws titles in black so they stay readable on it.
		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
 
		
		
		//Check if We Are Called From Notification
		if(getIntent().getExtras() != null)
		{
			// A "message" extra means the activity was opened from a notification. The payload
			// goes to the same parser the push receiver uses.
			String msg=getIntent().getStringExtra("message");
			if (msg!=null){
				mapp.mthread.ParsePollServerMessage(msg);
				
			}
		}
		
		// Can finish the activity when the device cannot get Play Services.
		checkPlayServices();

		// Listens for pushes relayed by MyFirebaseMessagingService for as long as the activity
		// lives. onDestroy unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter(MyFirebaseMessagingService.ACTION_PUSH_MESSAGE));
		
		if (MyConstants.debug)
		{
			Log.d("TOKKKK","TOKKK");
			String token = FirebaseInstanceId.getInstance().getToken();
			if(token!=null)Log.d("TTT",token);
			else Log.d("TTT","NULL");
			
		}
	}

	/**
	 * Back closes the open drawer, or otherwise sends the task to the background instead of
	 * finishing, so the fragments and their state stay alive. Back returns true to consume the
	 * key. Every other key returns false without calling super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:

			if (mDrawerLayout.isDrawerOpen(mDrawerList))
				mDrawerLayout.closeDrawer(mDrawerList);
			else
				moveTaskToBack(true);

			return true;

		default:
			break;
		}

		return false;
	}
	

	protected void onPause() {
		// Clears the foreground flag that other code reads from mapp.
		mapp.isAppForeground=false;
		super.onPause();
		
	}
	
	@Override
	protected void onResume()
	{
		// Checks Play Services again on each resume, so the error dialog can reappear until the
		// problem is fixed.
		checkPlayServices();
		mapp.isAppForeground=true;
		NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Removes every notification this app has posted once the user is back on the screen.
		mNM.cancelAll();
		
		// Hides the keyboard from the chat input. Any exception is swallowed, so a missing input
		// view does not stop the resume.
		try{
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(m_fragmentChat.editTextchatInput.getWindowToken(), 0);
		}catch(Exception ex){
		}
		
		super.onResume();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Called through invalidateOptionsMenu from both drawer callbacks, so the drawer list
		// scrolls back to the top each time it opens or closes.
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
		
		mDrawerList.setSelection(0);
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home/up action should open or close the drawer.
		// ActionBarDrawerToggle will take care of this.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		switch (item.getItemId()) {

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Posts a notification that reopens MainActivity with CLEAR_TOP. mapp.a_MainActivity serves as
	 * the context, and it refers to whichever instance ran onCreate last. FLAG_ONE_SHOT lets the
	 * pending intent fire only once.
	 */
	public void CreateNotification(String msg, String title)
	{
	    	String NOTIFICATION_CHANNEL_ID = getString(R.string.default_notification_channel_id);
	    	Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Intent intent = new Intent(mapp.a_MainActivity, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(mapp.a_MainActivity, 0, intent, PendingIntent.FLAG_ONE_SHOT);

		       NotificationCompat.Builder builder = 
		                new NotificationCompat.Builder(mapp.a_MainActivity,NOTIFICATION_CHANNEL_ID)
			.setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP?R.drawable.statusbar_notification:R.drawable.ic_launcher)
			.setContentTitle(title)
			.setContentText(msg)
			.setAutoCancel(true)
			.setContentIntent(pendingIntent)
			;
			
		       if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				    	builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_round_taxoid));
		      
		    NotificationManager notificationManager= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		    
		    // Channels exist only from Android O on. Creating a channel with an id that already
		    // exists does not add a second channel; its name stays the same for every message.
		    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		              NotificationChannel notificationChannel = new NotificationChannel(
		                      NOTIFICATION_CHANNEL_ID, getString(R.string.default_notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
		              notificationManager.createNotificationChannel(notificationChannel);
		              if(MyConstants.debug)Log.d("OREO","*** NOTIFICATION ****");
		            }
			// The id is always 0, so each new message replaces the previous notification instead
			// of adding another.
			notificationManager.notify(/*notification id*/0, builder.build());
	}

	/** Swaps fragments in the main content view */
	private void selectItem(int position) {
		
		// Position 0 is the header row. For example, a tap on the third option arrives as 3,
		// becomes 2, matches POSITION_OBRISI and opens the delete confirmation.
		if (position<=0) return;
		//za header
		position=position-1;
		
		// Dialogs and the exit prompt leave the title of the screen underneath as it is.
		boolean update_title=true;
		// dialogs and confirmations keep the current title
		if(position==POSITION_UZIVO)displayChatFragment();
		else if(position==POSITION_MAPA) displayMapaFragment();
		else if(position==POSITION_DOGADJAJI) displayDogadjajiFragment();
		else if(position==POSITION_OBRISI) { IsSureObrisiHist(); update_title=false; }
		else if(position==POSITION_PREGLED) { showDialog(CUSTOM_DIALOG_ID_PREGLED); update_title=false; }
		else if(position==POSITION_IZLAZ) { ExitFromApplication_YesNo(); update_title=false; }
		else if(position==POSITION_PRIVACY) displayPrivacyFragment();  
		
		// update selected item and title, then close the drawer
		mDrawerList.setItemChecked(position+1, true);
		
		// Puts the header offset back, because checked state is tracked by list position.
		if (update_title){
			// Uses the option's label as the title. For example, events at index 1 gets
			// mPlanetTitles[1], and privacy at index 5 gets "Privacy".
			setTitle(mPlanetTitles[position]);
		}
		
		// The drawer also closes after a dialog option, so the dialog appears over the content.
		mDrawerLayout.closeDrawer(mDrawerList);
		
		
	}

	@Override
	public void setTitle(CharSequence title) {
		// Keeps the plain text for onDrawerClosed. Only the action bar receives the HTML-wrapped
		// form in black.
		mTitle = title;
		String color="#000000";
		
		getActionBar().setTitle(Html.fromHtml("<font color='"+color+"'>" + mTitle + "</font> "));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggles
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/** The click listener for ListView in the navigation drawer */
	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			selectItem(position);
		}
	}

	
	/**
	 * Fragment that appears in the "content_frame", shows a planet
	 */
	public static class PlanetFragment extends Fragment {
		/**
		 * Argument key holding an index into R.array.planets_array.
		 */
		public static final String ARG_PLANET_NUMBER = "planet_number";

		public PlanetFragment() {
			// Empty constructor required for fragment subclasses
		}

		/**
		 * Needs an arguments bundle. getInt returns 0 when the key is missing. The lowercased
		 * entry name is looked up as a drawable, and getIdentifier returns 0 when no such resource
		 * exists.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_planet,
					container, false);
			int i = getArguments().getInt(ARG_PLANET_NUMBER);
			String planet = getResources().getStringArray(R.array.planets_array)[i];

			int imageId = getResources().getIdentifier(
					planet.toLowerCase(Locale.getDefault()), "drawable",
					getActivity().getPackageName());
			((ImageView) rootView.findViewById(R.id.image))
					.setImageResource(imageId);
			
			// Goes through the activity's overridden setTitle, so the fragment's name also becomes
			// mTitle.
			getActivity().setTitle(planet);
			return rootView;
		}
	}
  
	/**
	 * One transaction either shows the chat fragment or adds it with tag "CHAT", then hides each
	 * other fragment that is already added. The isAdded checks keep a fragment from being added
	 * twice, which the FragmentManager rejects. The tags must match the lookups in onCreate.
	 */
	protected void displayChatFragment(){
		FragmentManager fragmentManager =  getSupportFragmentManager();
	     
	    FragmentTransaction ft = fragmentManager.beginTransaction();
	 
	    if(m_fragmentChat.isAdded()){
	    	ft.show(m_fragmentChat);
	    }
	    else {
	    	ft.add(R.id.content_frame, m_fragmentChat,"CHAT");
	    }	
	 
	    if(m_fragmentMapa.isAdded()){
	      ft.hide(m_fragmentMapa);
	    }
	    if(m_fragmentDogadjaji.isAdded()){
		      ft.hide(m_fragmentDogadjaji);
		}
	    if(m_fragmentPrivacy.isAdded()){
		      ft.hide(m_fragmentPrivacy);
		}
	    
		ft.commit();
	}
	
	
	/**
	 * From M onward, the map is shown only with storage permission. Without it, the method either
	 * asks or shows a toast, depending on security_dijalog_write_storage, and returns without any
	 * transaction.
	 */
	protected void displayMapaFragment(){
		  
		
		
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { 
	    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

	    		if((security_dijalog_write_storage%5) != 0)
	    		{
	    			Toast.makeText(this, "Za prikaz mape potrebna je dozvola pristupa podacima na uredjaju.", Toast.LENGTH_LONG).show();
	    		}
	    		else
	    		{
	    			ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

	    		}
	    		return;
	    	}
	    } 
	    
	FragmentManager fragmentManager =  getSupportFragmentManager();
     
    FragmentTransaction ft = fragmentManager.beginTransaction();
 
    if(m_fragmentMapa.isAdded()){
    	ft.show(m_fragmentMapa);
    }
    else {
    	// Tag "Mapa" is what onCreate looks up after recreation.
    	ft.add(R.id.content_frame, m_fragmentMapa,"Mapa");
    }
 
    if(m_fragmentChat.isAdded()){
      ft.hide(m_fragmentChat);
    }
    if(m_fragmentDogadjaji.isAdded()){
	      ft.hide(m_fragmentDogadjaji);
    }
    if(m_fragmentPrivacy.isAdded()){
	      ft.hide(m_fragmentPrivacy);
    }
    
	ft.commit();

	// Reached only after the map was actually shown, which is what moves the permission prompt
	// counter forward.
	security_dijalog_write_storage++;
	}
	
	/**
	 * Same show-or-add and hide-the-rest transaction as the other display methods, with the
	 * privacy fragment as the target and tag "Privacy".
	 */
	protected void displayPrivacyFragment(){
		  
	    
	FragmentManager fragmentManager =  getSupportFragmentManager();
     
    FragmentTransaction ft = fragmentManager.beginTransaction();
 
    if(m_fragmentPrivacy.isAdded()){
    	ft.show(m_fragmentPrivacy);
    }
    else {
    	ft.add(R.id.content_frame, m_fragmentPrivacy,"Privacy");
    }
 
    if(m_fragmentChat.isAdded()){
      ft.hide(m_fragmentChat);
    }
    if(m_fragmentDogadjaji.isAdded()){
	      ft.hide(m_fragmentDogadjaji);
    }
    if(m_fragmentMapa.isAdded()){
	      ft.hide(m_fragmentMapa);
    }
    
	ft.commit();

	}
	
	/**
	 * Same transaction again, with the events fragment as the target and tag "Dogadjaji".
	 */
	protected void displayDogadjajiFragment(){
		FragmentManager fragmentManager =  getSupportFragmentManager();
		
	    FragmentTransaction ft = fragmentManager.beginTransaction();
	 
	    if(m_fragmentDogadjaji.isAdded()){
	    	ft.show(m_fragmentDogadjaji);
	    }
	    else {
	    	ft.add(R.id.content_frame, m_fragmentDogadjaji,"Dogadjaji");
	    }
	 
	    if(m_fragmentChat.isAdded()){
	      ft.hide(m_fragmentChat);
	    }
	    if(m_fragmentMapa.isAdded()){
		      ft.hide(m_fragmentMapa);
	    }
	    if(m_fragmentPrivacy.isAdded()){
		      ft.hide(m_fragmentPrivacy);
	    }
	    
	ft.commit();
	}
	
	/**
	 * Packs parallel arrays into the message bundle, putting values[i] under params[i]. For
	 * example, params {"dattim","status"} with values {"t","2"} give two string keys. Null params
	 * send an empty bundle. values must be at least as long as params. Any exception, including a
	 * null mHandler, drops the message silently. ExampleHandler later handles the message on the
	 * main thread.
	 */
	public void MyHandle(int what,String[] params, String[] values){
		try{
			Message msg;  
	    	msg = mHandler.obtainMessage(what);  
	        Bundle b = new Bundle();  
	        if (params!=null)
				for(int i=0;i<params.length;i++){
					b.putString(params[i], values[i]);  
				}  
	        msg.setData(b);
	        mHandler.sendMessage(msg); 
		}catch(Exception ex){
		}
	}

	public void showToast(final String toast, final int duzina)
	{

	    // Posts to the UI thread, so background code can call it directly.
	    runOnUiThread(new Runnable() {

	        public void run()
	        {
	        	// Any length other than LENGTH_SHORT, including LENGTH_LONG, is shown as a long
	        	// toast.
	        	if (duzina==Toast.LENGTH_SHORT)
	        		Toast.makeText(MainActivity.this, toast, Toast.LENGTH_SHORT).show();
	        	else Toast.makeText(MainActivity.this, toast, Toast.LENGTH_LONG).show();
	        }
	    });
	}
	
	public void onClicked(View view)
	{
		// Both branches show the same long "SEND" toast, whichever view was clicked.
		if (view==  findViewById(R.id.imagebutton_posalji))
		{
			showToast("SEND", Toast.LENGTH_LONG);
		}
		
		else showToast("SEND", Toast.LENGTH_LONG);
	}
	
	/**
	 * Forwards the click to the chat fragment first, then plays the message sound scaled to the
	 * ring volume.
	 */
	public void onClickedOnChatFragment(View view)
	{
		if (MyConstants.debug)Log.d("CHAT", "CLICKED");
		
		m_fragmentChat.onClicked(view);
		
		 AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
         float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_RING);
         float maxVolume = (float) audioManager
                 .getStreamMaxVolume(AudioManager.STREAM_RING);
         // The ratio of ring volume to its maximum. For example, 5 of 7 gives about 0.71 for both
         // channels.
         float volume = actualVolume / maxVolume;

		// Priority 1, loop 0 (plays once) and rate 1f (normal speed).
		soundPool.play(soundID_msg, volume, volume, 1, 0, 1f);
	}
	public void onClickedOnDogadjajiFragment(View view)
	{
		if (MyConstants.debug)Log.d("PREGLED", "CLICKED");
		
		// Forwards the click to the events fragment. No sound is played here.
		m_fragmentDogadjaji.onClicked(view);
	}
	
	  /**
	   * These are managed dialogs: the activity builds each id once through this method and reuses
	   * the result on later showDialog calls. onPrepareDialog runs before every show.
	   */
	  @Override
     protected Dialog onCreateDialog(int id) {

         Dialog dialog = null;
         
         switch (id) {

         case ChatFragment.CUSTOM_DIALOG_ID_LOG:
        	 if (MyConstants.debug)Log.d("create","dijalog");
        	 
             dialog = new Dialog(this);
             dialog.setContentView(R.layout.dialog_layout);
             dialog.setTitle("Koris\u0107ene lokacije");
             dialog.setCancelable(true);
             dialog.setCanceledOnTouchOutside(true);

             dialog.setOnCancelListener(new OnCancelListener()
             {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (MyConstants.debug)Toast.makeText(MainActivity.this, "OnCancelListener", Toast.LENGTH_LONG)
	                 .show();
					
				}
             });
             
             dialog.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if (MyConstants.debug)Toast.makeText(MainActivity.this, "OnDismissListener", Toast.LENGTH_LONG)
					.show();
					
				}
             });

             // Loads the history before the adapter is made, so the list has rows when the dialog
             // first appears.
             RefreshHistoryLocationFromSQLITE();
             
             dialog_ListView=(ListView) dialog.findViewById(R.id.dialoglist);
             // The adapter is created and attached only the first time. After that it wraps the
             // same histLocations instance, and the notify call refreshes its rows.
             if (arrayAdapter==null)
             {
	             arrayAdapter = new ArrayAdapter<String>(this,
	                     android.R.layout.simple_list_item_1, histLocations);
	             dialog_ListView.setAdapter(arrayAdapter); 
             }
             
             if (arrayAdapter!=null)arrayAdapter.notifyDataSetChanged();
             
             dialog_ListView.setOnItemClickListener(new OnItemClickListener() {
                 public void onItemClick(AdapterView<?> parent, View view,
                         int position, long id) {
                	 if (MyConstants.debug)Toast.makeText(MainActivity.this,
                                 parent.getItemAtPosition(position).toString()
                                         + " clicked", Toast.LENGTH_LONG).show();
                	 
                	 
                	 // The chosen location is copied into the chat input, and then this dialog
                	 // (CUSTOM_DIALOG_ID_LOG) is closed.
                	 m_fragmentChat.editTextchatInput.setText( parent.getItemAtPosition(position).toString());
                	 // dismissDialog hides the cached dialog without discarding it, so the next
                	 // showDialog reuses it.
                	 dismissDialog(ChatFragment.CUSTOM_DIALOG_ID_LOG);
                 }
             });

             break;
         case CUSTOM_DIALOG_ID_PREGLED:
             dialog = new Dialog(this);
             dialog.setContentView(R.layout.dialog_layout_help);
             // The app version follows the title with underscores turned into spaces. For example,
             // "1_2" would read "1 2".
             dialog.setTitle("UPUTSTVO   " + MyConstants.appVersion.replaceAll("_", " "));
             dialog.setCancelable(true);
             dialog.setCanceledOnTouchOutside(true);

             dialog.setOnCancelListener(new OnCancelListener()
             {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (MyConstants.debug)Toast.makeText(MainActivity.this, "OnCancelListener", Toast.LENGTH_LONG)
	                 .show();
					
				}
             });
             
             dialog.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if (MyConstants.debug)Toast.makeText(MainActivity.this, "OnDismissListener", Toast.LENGTH_LONG)
					.show();
					
				}
             });

        	 // Its line height sizes every icon below, so the icons match the text height.
        	 TextView tv=(TextView)dialog.findViewById(R.id.dialog_help_textview);
        	 
        	 SpannableStringBuilder helpText = new SpannableStringBuilder();
        	    // Each ImageSpan below covers the last character appended so far, from
        	    // helpText.length()-1 to helpText.length(). That is why every text piece before an icon ends
        	    // with a space. Without the space, the icon would hide a real letter.
        	    helpText.append("\nUŽIVO\nIz padajuće liste odaberite taksi kompaniju čije vozilo želite da poručite.\nUnesite lokaciju gdje želite vozlio (možete da izaberete i lokaciju koju ste  ranije koristili  ");
        	    
        	    // A failure to load an icon only loses that icon. The stack trace is printed and
        	    // the text keeps building.
        	    try{
        	    Drawable myDrawableOflist = getResources().getDrawable(R.drawable.koriscenelokacije);
        	    myDrawableOflist.setBounds(0, 0,tv.getLineHeight(), tv.getLineHeight());
        	    ImageSpan img_spn_list = new ImageSpan(myDrawableOflist);
        	    helpText.setSpan(img_spn_list,helpText.length()-1,helpText.length(),0); }
        	    catch(Exception ex)
        	    {
        	    	ex.printStackTrace();
        	    }
        	    
        	    helpText.append(" )\nPošaljite svoj zahtjev ");
        	    
        	    
        	    try{
            	    Drawable myDrawableOfPosalji = getResources().getDrawable(R.drawable.send_message2);
            	    myDrawableOfPosalji.setBounds(0, 0,tv.getLineHeight(), tv.getLineHeight());
            	    ImageSpan img_spn_posalji = new ImageSpan(myDrawableOfPosalji);
            	    helpText.setSpan(img_spn_posalji,helpText.length()-1,helpText.length(),0); }
            	    catch(Exception ex)
            	    {
            	    	ex.printStackTrace();
            	    }
        	    
        	    helpText.append(" i sačekajte odgovor dispečera.\nDok čekate odgovor nije dozvoljena promjena taksi kompanije. Ovo ograničenje prestaje ukoliko se odgovor ne dobije nakon 60 sekundi.\nU slučaju pozitivnog odgovora, klikom na balončić ");
        	    
        	    
        	// Loaded outside the try so it can be reused for the second balloon below. A load
        	// failure here leaves onCreateDialog with the exception.
        	final Drawable myDrawable = getResources().getDrawable(R.drawable.baloncic);
        	    try{
        	    // The balloon icon is three line heights wide and one high.
        	    myDrawable.setBounds(0, 0,tv.getLineHeight()*3, tv.getLineHeight());
        	    ImageSpan img_spn = new ImageSpan(myDrawable);
        	    helpText.setSpan(img_spn,helpText.length()-1,helpText.length(),0); 
        	    }
        	    catch(Exception ex)
        	    {
        	    	ex.printStackTrace();
        	    }
        	    
        	    helpText.append(" sa dodijeljenim vozilom možete pratiti kretanje istog.\nInformacije o dodijeljenom vozilu kao i očekivano vrijeme dolaska se prikazuju u gornjem dijelu prostora predvidjenog za konverzaciju sa taksi dispečerom.\n\n\n ");
        	    
        	    helpText.append("\nPREGLED\nIz padajuće liste odaberite jedan od vaših prethodnih zahtjeva. \nPrikazaće se detalji konverzacije a klikom na odgovor dispečera sa dodijeljenim vozilom ");
        	    // A second span over the same Drawable, with the bounds already set above. It is
        	    // not in a try block.
        	    helpText.setSpan(new ImageSpan(myDrawable),helpText.length()-1,helpText.length(),0);
        	    helpText.append(" možete pogledati rutu odgovarajuće vožnje.\n\n\nBRISANJE\nBrisanje podataka o prethodnim konverzacijama.");
        	    
        	    // Setting the builder itself keeps the ImageSpans. A plain string would lose them.
        	    tv.setText(helpText);
        	    
        }
        
          
        // Null for any id other than the two above.
        return dialog;
     }
	
	  /**
	   * Refills the shared list in place, newest location first, using the first column of each
	   * row. The lock is held for the query. The exception is swallowed so that UnlockDB still
	   * runs, which may leave the list empty or partly filled.
	   */
	  public void RefreshHistoryLocationFromSQLITE(){
			if (histLocations==null)
				histLocations=new ArrayList<String>();
			histLocations.clear();
			mapp.db.LockDB();
			
			try{
			ArrayList<ArrayList<String>> selectQ=
						mapp.db.GetSQL("SELECT location FROM history ORDER BY dattim DESC", null);

			for(int i=0;i<selectQ.size();i++){
				ArrayList<String> row=selectQ.get(i);
				histLocations.add (row.get(0));
			}
			}catch(Exception ex){}
			mapp.db.UnlockDB();
		}
	
	 @Override
     protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
            // Only calls super, so a cached dialog is shown again as it was last built.
            super.onPrepareDialog(id, dialog, args);

           
    }
	
	  
	  @Override
	  protected void onDestroy() 
	  {
		  
		  // The null check plus clearing the field means the receiver is unregistered at most
		  // once.
		  if (mMessageReceiver!=null)
		  {
		  LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		  mMessageReceiver=null;
		  }
		  // After release the pool cannot play, so sounds posted to the handler later make no
		  // sound.
		  soundPool.release();
		  super.onDestroy();
	  }
	  
	  /**
	   * Created when the activity is constructed, so it is already non-null when onCreate
	   * registers it. The payload is parsed before the debug log, so only messages that parsed
	   * without throwing get logged.
	   */
	  private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent){ 
		      try{
		  	    
		    	  String message = intent.getStringExtra("message");
		    	  
		    	  mapp.mthread.ParsePollServerMessage(message);
		    	  
		    	  if(MyConstants.debug) Log.d("JSON ", message);
		    	  
		    	  
		      }catch(Exception ex){
		    	  ex.printStackTrace();
		      }
		  }
		};
		
		/**
		 * Asks before quitting. The dialog cannot be cancelled by back or an outside tap. "DA"
		 * calls mapp.onTerminateApp(true,100), and "NE" just cancels the dialog.
		 */
		private void ExitFromApplication_YesNo()
		  {
			  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this); 
		       
		        alertDialogBuilder.setTitle("Izlaz iz aplikacije");
		         
		        alertDialogBuilder
		            .setMessage("     Da li ste sigurni?")
		            .setCancelable(false)
		            .setPositiveButton("DA",new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog,int id) {
		        	mapp.onTerminateApp(true,100);
		        }
		      })
		    .setNegativeButton("NE",new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog,int id) {
		        
		          dialog.cancel();
		        }
		      });
		 
		         
		        AlertDialog alertDialog = alertDialogBuilder.create();
		        alertDialog.show();
		  }
		
		
		/**
		 * On "DA", it saves the newest chat2 row, resets the history lists and the events screen,
		 * and deletes all chat2 and trace rows. It then writes the saved row back as a
		 * system-direction row and tells the chat screen to clear. The saved row must be read
		 * before the delete, or there would be nothing to write back.
		 */
		public void IsSureObrisiHist(){
			
			  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this); 
		       
		        alertDialogBuilder.setTitle("Brisanje dosadasnjih zapisa");
		         
		        alertDialogBuilder
		            .setMessage("     Da li ste sigurni?")
		            .setCancelable(false)
		            .setPositiveButton("DA",new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog,int id) {
		        	
		        	ActivityMsg m=SaveLastConversationTime();
		        	if (MyConstants.debug)Log.d("LAST", ">"+m.param1);
		        	
		        	// Both app lists go back to one blank placeholder entry each, so they keep
		        	// matching lengths.
		        	MainActivity.this.mapp.mobapp_CustomListViewValuesArr_extraDattim.clear();
		        	MainActivity.this.mapp.mobapp_CustomListViewValuesArr.clear();
		        	SpinnerModel spinnerModel = new SpinnerModel();
	 			    spinnerModel.setUrl(" ");
	 			   spinnerModel.setCompanyName(" ");
	 			   MainActivity.this.mapp.mobapp_CustomListViewValuesArr.add(spinnerModel);
	 			   MainActivity.this.mapp.mobapp_CustomListViewValuesArr_extraDattim.add( " ");
	 			   // Touches the events fragment's views only when it is added, since its adapters
	 			   // and views may not exist otherwise.
	 			   if (m_fragmentDogadjaji.isAdded() ){
	 			    	m_fragmentDogadjaji.Sadapter.notifyDataSetChanged();
	 			    	m_fragmentDogadjaji.textViewCijena.setText("");
	 			    	// The text was just set to empty, so this check always takes the GONE
	 			    	// branch and hides the price row.
	 			    	if( m_fragmentDogadjaji.textViewCijena.getText().toString().trim().isEmpty())
	 			    	{
	 			    		m_fragmentDogadjaji.layoutCijena.setVisibility(View.GONE);
	 			    	}
	 			    	else{
	 			    		m_fragmentDogadjaji.layoutCijena.setVisibility(View.VISIBLE);
	 			    		
	 			    	}
	        			m_fragmentDogadjaji.chatMessagesHist.clear();
	        			m_fragmentDogadjaji.adapter.notifyDataSetChanged();
		        	}
		        	
		        	mapp.db.LockDB();
		        	
		        	// Both tables are emptied under a single hold of the lock.
		        	mapp.db.UpdateParametrized("DELETE FROM chat2",null);
		        	mapp.db.UpdateParametrized("DELETE FROM trace",null);
		        	
		        	mapp.db.UnlockDB();
		        	
		        	// Runs after UnlockDB because it takes the lock itself.
		        	RefreshLastConversationTime(m);
		        	// Goes through the handler even on the UI thread, so the chat is cleared after
		        	// this click handler returns.
		        	mapp.a_MainActivity.MyHandle(MyConstants.CLEAR_CHAT_ON_UZIVO, null, null);
		        }
		      })
		    .setNegativeButton("NE",new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog,int id) {
		        
		          dialog.cancel();
		        }
		      });
		 
		         
		        AlertDialog alertDialog = alertDialogBuilder.create();
		        alertDialog.show();
		}
		
		/**
		 * Returns the newest chat2 row's dattim, db_id and company_id in param1 to param3. Because
		 * of LIMIT 1, the loop runs at most once. With an empty table or a failed query, the
		 * fields stay as a fresh ActivityMsg holds them.
		 */
		public ActivityMsg SaveLastConversationTime()
		{
			ActivityMsg m = new ActivityMsg();
			mapp.db.LockDB();
			try{
		     	ArrayList<ArrayList<String>> selectQ=
			  	    mapp.db.GetSQL("SELECT dattim,db_id,company_id FROM chat2 ORDER BY dattim DESC LIMIT 1", null);
		    
			    for(int i=0;i<selectQ.size();i++){
					ArrayList<String> row=selectQ.get(i);
		    	
					m.param1=row.get(0);
					m.param2=row.get(1);
					m.param3=row.get(2);
			    }
		    
		     }catch(Exception ex){}
		
		    mapp.db.UnlockDB();
		    
		    return m;
		
		}
		
		/**
		 * Writes the saved values back as a new chat2 row with direction DIRECTION_FROM_SYSTEM.
		 * The values are bound to the ? placeholders, not joined into the SQL text.
		 */
		public void RefreshLastConversationTime (ActivityMsg m)
		{  
			String [] params;
			params=new String [4];
			params[0]=m.param1;
			params[1]=m.param2;
			params[2]=m.param3;
			params[3]=MyConstants.DIRECTION_FROM_SYSTEM;
			mapp.db.LockDB();
		     mapp.db.UpdateParametrized("INSERT INTO chat2(dattim, db_id, company_id,direction) VALUES(?,?,?,?)", params);
		     mapp.db.UnlockDB();
			
		}
		
		/**
		 * Dispatches on msg.what to the fragments, using the string keys MyHandle put in the
		 * bundle. Most branches sit in try blocks, so a missing key (get returns null, and
		 * toString then throws) or an absent view drops that update silently.
		 */
		private static class ExampleHandler extends Handler {                                  
			
			private final MainActivity mActivity;
			private final MyApplication mApp;
			public ExampleHandler(MainActivity activity,MyApplication app) {                       
				mActivity = activity;
				mApp=app;
			}                                                        
			@Override                                                
			public void handleMessage(  Message msg ) {            
				super.handleMessage(msg);
				String s1,s2,s3,s4;
					if (msg.what==MyConstants.UPDATE_STATUS_LINE || msg.what==MyConstants.UPDATE_STATUS_GLOBAL )
						; // status updates need no handling here
					else if(msg.what==MyConstants.UPDATE_UZIVO){
						try{
						mActivity.m_fragmentChat.RefreshUzivo();
					}catch(Exception ex){}
					}
					else if (msg.what==MyConstants.UPDATE_SOUND_MSG)
					{
						AudioManager audioManager = (AudioManager) mActivity.getSystemService(AUDIO_SERVICE);
						
		                 // Same ring-volume scaling as the chat click, for example 5 of 7 giving
		                 // about 0.71.
		                 float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_RING);
		                 float maxVolume = (float) audioManager
		                         .getStreamMaxVolume(AudioManager.STREAM_RING);
		                 float volume = actualVolume / maxVolume;

						mActivity.soundPool.play(mActivity.soundID_msg, volume, volume, 1, 0, 1f);	
					}else if (msg.what==MyConstants.UPDATE_SOUND_ALERT)
					{
						AudioManager audioManager = (AudioManager) mActivity.getSystemService(AUDIO_SERVICE);
						
		                 float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_RING);
		                 float maxVolume = (float) audioManager
		                         .getStreamMaxVolume(AudioManager.STREAM_RING);
		                 float volume = actualVolume / maxVolume;

						mActivity.soundPool.play(mActivity.soundID_alert, volume, volume, 1, 0, 1f);	
					}
					else if (msg.what==MyConstants.MOBAPP_FORCE_REGISTER)
					{
						
						    // Opens the registration screen on top of this one. This activity is
						    // not finished.
						    Intent myIntent = new Intent(mActivity, RegistracijaActivity.class);
						    mActivity.startActivity(myIntent);
						
					}
					
					else if (msg.what==MyConstants.REFRESH_CHAT_ON_UZIVO){
						try{
						// Needs the keys msg, from, dattim, ismine and status. ismine counts as
						// true whenever it contains "true", so "true" gives true and "false" gives
						// false.
						s1 = msg.getData().get("msg").toString();
						s2 = msg.getData().get("from").toString();
						s3 = msg.getData().get("dattim").toString();
						s4 = msg.getData().get("ismine").toString();
						String sstatus = msg.getData().get("status").toString(); 
							
						ChatMessage chatMessage =null;
						chatMessage = new ChatMessage(s1, s2, s3, s4.contains("true")?true:false,sstatus);
						
						// The message is appended to the shared application list before the chat
						// list is told to refresh.
						mApp.mobapp_chatMessages.add(chatMessage);
						
						mActivity.m_fragmentChat.RefreshChatList();
						}catch(Exception ex){}
						
					}else if (msg.what==MyConstants.CLEAR_EDITTEXT_ON_UZIVO){
						try{
							mActivity.m_fragmentChat.ClearEditInput();
							}catch(Exception ex){}
						}else if (msg.what==MyConstants.REFRESH_COUNTDOWN_ON_UZIVO){
							try{
								if (MyConstants.debug)Log.d("refresh cntdwn","on iovio");
								// Needs the keys from, carnum, minutes and apptime, passed to the
								// chat fragment in that order.
								s1 = msg.getData().get("from").toString();
								s2 = msg.getData().get("carnum").toString();
								s3 = msg.getData().get("minutes").toString();
								s4 = msg.getData().get("apptime").toString();
								
								mActivity.m_fragmentChat.InsertCountdowns(s1,s2,s3,s4);
								}catch(Exception ex){}
					}else if (msg.what==MyConstants.CLEAR_CHAT_ON_UZIVO){
						try{
							mActivity.m_fragmentChat.ClearChatList();
							}catch(Exception ex){}
						}else if (msg.what==MyConstants.REFRESH_STATUS_CHATMSGS_ON_UZIVO){
							try{
							// Needs dattim and status, which select the chat message whose status
							// is updated.
							s1 = msg.getData().get("dattim").toString();
							s2=msg.getData().get("status").toString(); 
							
							mActivity.m_fragmentChat.UpdateStatusReportToSeen(s1,s2);
						}catch(Exception ex){}
					}else if (msg.what==MyConstants.REFRESH_FOLLOW_ON_MAPP){
						// Runs only while the map fragment is added. This branch has no try block,
						// so it needs all of res, lat, lon and carn present in the bundle.
						if (mActivity.m_fragmentMapa.isAdded())
						{
							s1 = msg.getData().get("res").toString();
							s2=msg.getData().get("lat").toString(); 
							s3=msg.getData().get("lon").toString();
							s4=msg.getData().get("carn").toString();
							
							mActivity.m_fragmentMapa.UpdateCarPosition(s1,s2,s3,s4);
							if (MyConstants.debug)Log.d("ANDR TAB LAY", "UPDATE CAR POSITION");

						}
					}
					else if (msg.what==MyConstants.REFRESH_AFTERLOGIN_ON_UZIVO){
						try{
							mActivity.m_fragmentChat.AfterLoginUzivoInit();
						}catch(Exception ex){}
					}
					else if (msg.what==MyConstants.ENABLE_POSALJI_ON_UZIVO){
						try{
							mActivity.m_fragmentChat.EnablePosaljiButton();
						}catch(Exception ex){}
					}
					else if (msg.what==MyConstants.DISABLE_SPINNER_ON_UZIVO){
						try{
							mActivity.m_fragmentChat.DisableSpinnerCompanies();
						}catch(Exception ex){}
					}
					else if (msg.what==MyConstants.ENABLE_SPINNER_ON_UZIVO){
						try{
							mActivity.m_fragmentChat.EnableSpinnerCompanies();
						}catch(Exception ex){}
					}
					
					
					else if (msg.what==MyConstants.REFRESH_HISTORY_SPINNER_ON_DOGADJAJI){
						// The three events updates run only while that fragment is added.
						// Otherwise the message is dropped and not replayed later.
						if (mActivity.m_fragmentDogadjaji.isAdded())
							mActivity.m_fragmentDogadjaji.RefreshHistorySpinnerList();
					}else if (msg.what==MyConstants.REFRESH_PRICE_ON_DOGADJAJI){
						if (mActivity.m_fragmentDogadjaji.isAdded())
							mActivity.m_fragmentDogadjaji.RefreshPrice();
					}else if (msg.what==MyConstants.REFRESH_ROUTE_ON_DOGADJAJI){
						if (mActivity.m_fragmentDogadjaji.isAdded())
							mActivity.m_fragmentDogadjaji.RefreshRoute();
					}
			}    
		}
		
		
		/**
		 * Returns true only on SUCCESS. A resolvable error shows Google's fix dialog with request
		 * code 9000. Any other error shows a toast and finishes the activity. Both failure paths
		 * return false.
		 */
		private boolean checkPlayServices() {
		    GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		    int result = googleAPI.isGooglePlayServicesAvailable(this);
		    if (result != ConnectionResult.SUCCESS) {
		        if(googleAPI.isUserResolvableError(result)) {
		        	googleAPI.getErrorDialog(this, result,
		                    9000).show();
		        }
		        else{
		        	Toast.makeText(this,"Aplikacija ne podrzava vas uredjaj.", Toast.LENGTH_LONG).show();
		        	this.finish();
		    	}
		        return false;
		    }
		    return true;
		}
		

		@Override
		protected void onStart() {
			
			super.onStart();
		}
		
		@Override
		protected void onRestart() {
			
			super.onRestart();
		}
		
		@Override
		protected void onStop() {
			
			super.onStop();
		}

		@Override
		public void onFragmentInteraction_Mapa(String id, String title) {
			
		}

		@Override
		public void onFragmentInteraction_Chat(String id, String title) {
			
		}

		@Override
		public void onFragmentInteraction_Dogadjaji(String id, String title) {
			
		}
		@Override
		public void onFragmentInteraction_Privacy(String id, String title) {
			
		}
		
}
