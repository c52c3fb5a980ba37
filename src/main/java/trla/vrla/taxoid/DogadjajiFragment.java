/*
 * Shows the history of past conversations and lets the user ask for the price or route of the trip
 * in the selected one. InitHistorySpinner fills a spinner from the application's conversation
 * lists. Picking a row queries chat2 joined with companies for that session, rebuilds the message
 * list, and stores the trip fields (price, start, stop, car, times) in the m_* fields. The price
 * and route buttons, GetCijena and GotoRoute read those fields to build ActivityMsg requests for
 * mapp.msgEventsQueue. Every database access is wrapped in mapp.db.LockDB/UnlockDB, and the delete
 * action clears chat2 and trace but puts back one marker row.
 */
package trla.vrla.taxoid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

/**
 * The host activity must be a MainActivity that implements OnFragmentInteractionListener, because
 * onAttach casts it to both.
 */
public class DogadjajiFragment extends Fragment {

	/**
	 * Set in onAttach and cleared in onDetach.
	 */
	private OnFragmentInteractionListener mListener;
    private MyApplication mapp;
    
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Dialog id passed to parentAct.showDialog when the help button is clicked.
     */
    static final int CUSTOM_DIALOG_ID_PREGLED = 10;
    
    public MainActivity parentAct;

    private String mParam1;
    private String mParam2;
    
    private Button buttonCijena;
    private Button buttonRuta;
    private ImageButton buttonIzlaz;
    private ImageButton buttonObrisiHist;
    private ImageButton buttonHelpe;
    
	private int REQUEST_GETZONE_VOZNJA = 1;
    private int REQUEST_GETMESSAGE = 2;
    private int REQUEST_GETZONE_ZAUSTAVNA = 3;
    private int REQUEST_GETZONE_IZMJENA = 4;
    
    public CustomAdapter Sadapter;
    /**
     * Keeps onResume from rebuilding the spinner adapter each time. onStop resets it, so the next
     * onResume builds the adapter again.
     */
    boolean SpinnerInitialisedWithChats = false;
	public Spinner SpinnerExample;
	boolean isMine=true;
	
	 private ListView listView;
	   /**
	    * Backing list of adapter. It is cleared and refilled in place on each selection, so this
	    * same list object must stay the one the adapter holds.
	    */
	   public ArrayList<ChatMessage> chatMessagesHist;
	   
	   public LinearLayout layoutCijena;
	   public TextView textViewCijena;
	   TextView dialogHelpText;
	   
    /**
     * The m_* fields below hold the trip data of the selected session, filled by the spinner
     * listener. m_session_id gets the dattim of the trip request row, which LoadRoute uses as the
     * key into trace.
     */
    String m_dbid;
    String m_carid;
    String m_session_id;
    String m_carset_time;
    String m_start,m_stop,m_cijena;
    boolean m_dialogResult;
    
    /**
     * Index of the last used company in mapp.mobapp_companies, found by InitHistorySpinner. If no
     * company matches, it keeps its old value.
     */
    private int initial_index=0;
    
    public ArrayAdapter<ChatMessage> adapter;

    public DogadjajiFragment() {
	// Required empty public constructor
	}

    /**
     * The two parameters go into the arguments Bundle, so they survive when the fragment is
     * recreated; onCreate reads them back.
     */
    public static DogadjajiFragment newInstance(String param1, String param2) {
    	DogadjajiFragment fragment = new DogadjajiFragment();
    	Bundle args = new Bundle();
    	args.putString(ARG_PARAM1, param1);
    	args.putString(ARG_PARAM2, param2);
    	fragment.setArguments(args);
    	return fragment;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		    Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_dogadjaji, container, false);
		mapp=((MyApplication)(this.getActivity().getApplication()));
		
		      
		buttonRuta=(Button)view.findViewById(R.id.button_ruta);      
		buttonCijena=(Button)view.findViewById(R.id.button_cijena);
		
		textViewCijena=(TextView)view.findViewById(R.id.textView_Cijena);
		
		buttonIzlaz=(ImageButton)view.findViewById(R.id.button_izlaz);      
		buttonObrisiHist=(ImageButton)view.findViewById(R.id.button_obrisiLog);
		buttonHelpe=(ImageButton)view.findViewById(R.id.buttonHelpe);
		
		layoutCijena=(LinearLayout)view.findViewById(R.id.layout_cijena);
		
		// Setovanje historyja
		 chatMessagesHist = new ArrayList();
		 listView = (ListView)view.findViewById(R.id.list_msgHist);
		 // parentAct is already set here, because onAttach runs before onCreateView.
		 adapter = new MessageAdapter(parentAct, R.layout.item_chat_left, chatMessagesHist,"HIST");
		 listView.setAdapter(adapter);
		 // The selection listener is attached later, in InitHistorySpinner.
		 SpinnerExample=(Spinner)view.findViewById(R.id.spinnerHist);
        return view;
	}

    @Override
	public void onAttach(Activity activity) {
	super.onAttach(activity);
	try {
	    // The ClassCastException is rethrown with a message naming the activity and the interface
	    // it must implement.
	    mListener = (OnFragmentInteractionListener) activity;
	} catch (ClassCastException e) {
	    throw new ClassCastException(activity.toString()
		    + " must implement OnFragmentInteractionListener");
	}
	
	// A host that implements the listener but is not a MainActivity still fails here with a
	// ClassCastException.
	parentAct = (MainActivity) activity;
	
    }

    @Override
	public void onDetach() {
	super.onDetach();
	mListener = null;
    }

    public interface OnFragmentInteractionListener {
	public void onFragmentInteraction_Dogadjaji(String data, String message);
    }

	@Override
	public void onResume() {
		super.onResume();
		
		// The price panel is hidden until a session with a price is chosen. If there are no
		// conversations, the flag stays false, so a later onResume tries again once the list has
		// entries.
		if(!SpinnerInitialisedWithChats){
		 layoutCijena.setVisibility(View.GONE);	
		if(mapp.mobapp_CustomListViewValuesArr.size()>0){
			SpinnerInitialisedWithChats=true;
			InitHistorySpinner();
		}
		}
    	
		RefreshUzivo();
	}
	
	// Poziva se kada je fragment stopiran
	// Uklanja se listener spinnera, a lista se ponovo inicijalizira u sljedecem onResume (SpinnerInitialisedWithChats=false)
	@Override
    public void onStop() {
		if (MyConstants.debug) Log.d("DOGADJAJI FRAGMENT","ON STOP !!!!");
        super.onStop();
        SpinnerExample.setOnItemSelectedListener(null);
        SpinnerInitialisedWithChats=false;
    }
    	
	// funkcija inicijalizira spinner historije konverzacija
	public void InitHistorySpinner(){
		   	Resources res =getResources();
		    
		    // Create custom adapter object ( see CustomAdapter.java )
		    Sadapter=new  CustomAdapter( parentAct, R.layout.spinner_rows_hist, mapp.mobapp_CustomListViewValuesArr,res );
		    Sadapter.SetSpinnerHistType();
		    Sadapter.mapp=mapp;
		    // Set adapter to spinner
		    SpinnerExample.setAdapter(Sadapter);
		    
		    SpinnerExample.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if(MyConstants.debug) Log.d("Spinner OnItemSel","SPINNER");
					 
					 // Without a row view the company and subtitle texts cannot be read, so the
					 // selection is ignored.
					 if(view == null) { return; }
					 // Get selected row data to show on screen
			        String Company    = ((TextView) view.findViewById(R.id.company)).getText().toString();
			        String UserName=((TextView) view.findViewById(R.id.sub)).getText().toString();
			 
			        String OutputMsg = "Selected Company : \n\n"+Company+"\n"+UserName;
			        
			        // All trip fields are reset so values from the previous session do not carry
			        // over. For example, a session with a request but no car-sent row leaves
			        // m_carset_time empty, and then the price button does nothing.
			        m_cijena="";
			        m_carid="";
			        m_dbid="";
			        m_start="";
			        m_stop="";
			        m_carset_time="";
			        m_session_id="";
			        
			        String sql;
			        
					try {
				        // session_id je u stvari dattim tj.vrijeme kada je konverzacija krenula
				        String SessID=mapp.mobapp_CustomListViewValuesArr_extraDattim.get(position);
				    	// Column indexes used below are: 0 dattim, 1 db_id, 2 company_id, 3
				    	// direction, 4 msg_type, 5 text, 6 company name, 7 price, 8 start, 9 stop,
				    	// 10 car_id, 11 statusrep. Rows are sorted by time, so a later request or
				    	// car-sent row overwrites the fields set by an earlier one.
				    	sql=String.format("SELECT a.dattim,a.db_id,a.company_id,"+
				    					  "a.direction,a.msg_type,a.message_text,b.company_name,"+
				    					  "a.price,a.start,a.stop,a.car_id,a.statusrep "+
				    					  "FROM chat2 a JOIN companies b ON a.db_id=b.db_id AND a.company_id=b.company_id "+
				    					  "WHERE a.session_id='%s' ORDER BY a.dattim", SessID);
						if (MyConstants.debug) Log.d("sql2: ",sql);
						// UnlockDB comes after the inner catch, so the lock is released even when
						// the query or the loop throws.
						mapp.db.LockDB();
						try{	
							ArrayList<ArrayList<String> > GetRows = mapp.db.GetSQL(sql,null);
							chatMessagesHist.clear();
							for( int k=0;k<GetRows.size();k++ ){
								ArrayList<String> row = GetRows.get(k);
								if (MyConstants.debug) Log.d("Rez: ",row.get(0)+" "+row.get(1)+" "+row.get(2)+" "+
										   row.get(3)+" "+row.get(4)+" "+row.get(5)+" "+row.get(6)+" "+
										   row.get(7)+" "+row.get(8)+" "+row.get(9)+" "+row.get(10));
					    	String mrk_session_id=row.get(0);
					    	String mrk_dbid=row.get(1);
					    	String mrk_company_id=row.get(2);
					    	String mrk_direction=row.get(3);
					    	String mrk_msgtype=row.get(4);
					    	String mrk_statusrep=row.get(11);
					    	// poruke tipa statusrep seen se ne prikazuju
					    	if(mrk_msgtype.compareToIgnoreCase(MyConstants.TYPE_STATUS_REPORT_SEEN)==0) continue;
					    	// direction odredjuje da li je poruka od korisnika
					    	boolean mine=mrk_direction.compareToIgnoreCase(MyConstants.DIRECTION_FROM_USER)==0;
					    	String mrk_text=row.get(5);
					    	String mrk_company_name=row.get(6);
					    	String mrk_time=row.get(0);
					    	// A trip request row supplies price, start and stop. Its dattim
					    	// becomes m_session_id, the key LoadRoute uses for trace.
					    	if(mrk_msgtype.compareToIgnoreCase(MyConstants.TYPE_NEW_TRIP_REQUEST)==0){
					    		if (MyConstants.debug) Log.d("TRIP>>>","REQUEST");
					    		  
					    		m_cijena=row.get(7);
					    		m_start=row.get(8);
						    	m_stop=row.get(9);
						    	m_session_id=mrk_session_id;
					    		if(MyConstants.debug) Log.d("M_cijena","="+m_cijena);
					    		
					    		textViewCijena.setText(m_cijena);
						    	// The panel is shown only when the price is not blank. A price of
						    	// only spaces also hides it.
						    	if (textViewCijena.getText().toString().trim().isEmpty()) layoutCijena.setVisibility(View.GONE);
						    	else layoutCijena.setVisibility(View.VISIBLE);
					    		
					    	}
					    	else if(mrk_msgtype.compareToIgnoreCase(MyConstants.TYPE_NEW_TRIP_CARSENT)==0){
					    		// A car-sent row supplies db, car and time. If no price is known
					    		// yet, GetCijena queues a price request at once; its empty-time
					    		// check passes because m_carset_time was just set.
					    		m_dbid=mrk_dbid;
					    		m_carid=row.get(10);
					    		m_carset_time=mrk_time;
					    		if(m_cijena.isEmpty()) GetCijena();
					    	}
					    	// poruka za prikaz u listi
					   	   	ChatMessage chatMessage = new ChatMessage(mrk_text, mrk_company_name, mrk_time,mine,mrk_statusrep);
					   	   	chatMessagesHist.add(chatMessage);			   	   				
							}
						} catch (Exception e) { e.printStackTrace(); }
						mapp.db.UnlockDB();
						// Called after unlocking, and also when the query failed, so the list
						// shows whatever chatMessagesHist holds.
						adapter.notifyDataSetChanged();
					} catch (Exception e) { e.printStackTrace(); }				     
			         
					if(MyConstants.debug) Toast.makeText(parentAct, OutputMsg, Toast.LENGTH_LONG).show();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

					
				}
		    });
		    
		    int index=0;
		    // Kroz sve moje kompanije - trazi se indeks zadnje koristene kompanije
		    for(TaxiCompany taxicompany : mapp.mobapp_companies){
		    	if(MyConstants.debug) Log.d("COMPANIES",taxicompany.company_name);
		    	// A company matches only when both company_id and db_id match, ignoring case. If
		    	// several match, the last one wins.
		    	if(taxicompany.company_id.compareToIgnoreCase(mapp.mobapp_last_used_company)==0 
		    	   && taxicompany.db_id.compareToIgnoreCase(mapp.mobapp_last_used_db)==0){
		    		// indeks last used company u listi company
		    		initial_index=index;
		    	}
		    	index++;
		    }
		    
		    // spinner se postavlja na prvu stavku
		    SpinnerExample.post(new Runnable() {
		    		@Override
		            public void run() {
		                SpinnerExample.setSelection(0);
		            }
		    });    
	}

	
	/**
	 * Reads the application's status fields into local variables only; nothing else is changed.
	 */
	public void RefreshUzivo(){
    	// Ocitavanje stanja iz aplikacije
    	int m_blocked,m_loaded,m_logged,m_paused;
    	int m_busy,callme,shortmessage;
    	
    	m_blocked=mapp.m_blocked;
    	m_loaded=mapp.m_loaded;
    	m_logged=mapp.m_logged;
    	m_paused=mapp.m_paused;
    	m_busy=mapp.m_busy;
    	callme=mapp.callme;
    	shortmessage=mapp.shortmessage;		 
    	
	}
    
    /**
     * Replaces mapp.routePointsArray with the stored trace of the current session and returns true
     * if at least one point was parsed. For example, three rows with one bad latitude give two
     * points and true. With no rows the array is left empty and the result is false.
     */
    public boolean LoadRoute(){
    	
    	// Ovdje dadnem rutu
   	    String sql;
   	    double lat,lng;
   	    boolean ima_sta=false;
   	    
	    // If m_session_id is empty because the session had no trip request row, nothing matches
	    // and the result is false.
	    sql=String.format("SELECT lat, lon FROM trace WHERE dattim='%s' ORDER BY point_no",m_session_id);
			
		mapp.db.LockDB();
		try {
			ArrayList<ArrayList<String> > GetRows = mapp.db.GetSQL(sql,null);
			
			// Te moram sve korake da budu trpani u globalnu varijablu arrayLista
			// mapp.routePointsArray
			mapp.routePointsArray.clear();
			
			for( int k=0;k<GetRows.size();k++ ){
			
				ArrayList<String> row = GetRows.get(k);
					
				lat=0;lng=0;
				
				try{
					lat=Double.parseDouble(row.get(0));
					lng=Double.parseDouble(row.get(1));
					
					GeoPoint point = new GeoPoint(lat, lng);
					mapp.routePointsArray.add(point);
					ima_sta=true;
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
			}
			
		} catch (Exception e) { }
		// Reached after any exception in the query too, because that catch swallows it, so the
		// lock is always released.
		mapp.db.UnlockDB();			
		
		if(MyConstants.debug) Log.d("Load route",ima_sta?" IMA":" NEMA");
		
		return ima_sta;
    }
    
    
    public void RefreshHistorySpinnerList() {
    	 // Redraws the spinner after other code has changed mapp.mobapp_CustomListViewValuesArr.
    	 Sadapter.notifyDataSetChanged();
	} 
    
    public void RefreshRoute(){
    	// This re-enables the route button that onClicked disables while a route request is
    	// pending.
    	buttonRuta.setEnabled(true);
    	// The map mode is set before the map fragment is shown, so the map uses the points
    	// LoadRoute put in mapp.routePointsArray.
    	mapp.mobapp_map_mode=MyConstants.MAP_ROUTE;
		
		parentAct.displayMapaFragment();
    }
    
    public void TraceRoute(String sesss_id, String db_id, String car_id){
    	if(MyConstants.debug) Toast.makeText(parentAct,"TRACE ROUTE", Toast.LENGTH_LONG).show();
    	// Does nothing while no price is shown; otherwise it does the same as GotoRoute.
    	if (textViewCijena.getText().toString().isEmpty()) return;
    	
    	GotoRoute();
    }
    
    /**
     * Same as the route button's branch in onClicked, except that the button is not disabled while
     * the request is pending.
     */
    public void GotoRoute(){
        if(LoadRoute()){
            RefreshRoute();
    	}
    	else {
    		// Route request parameters in order: db id, car id, start, stop, session dattim.
    		ActivityMsg msg=new ActivityMsg();	
    		msg.msgtype=MyConstants.Q_MOBAPP_MSG_ROUTE;
    	    msg.param1="ROUTE";
    	    msg.param2=m_dbid;
    	    msg.param3=m_carid;
    	    msg.param4=m_start;
    	    msg.param5=m_stop;
    	    msg.param6=m_session_id;					
    		// zahtjev za rutu ide u red poruka
    	  	try {
    			// put waits if the blocking queue is full. If the wait is interrupted, the stack
    			// trace is printed and the request is not sent.
    			mapp.msgEventsQueue.put(msg);
    		} catch (InterruptedException e) {e.printStackTrace();}
    			
    	}
    }
    
    /**
     * Re-enables the price button and reloads the price from the car-sent row of the selected
     * session. If there are several such rows, the last one wins. With no row, the price is empty,
     * the panel is hidden, and m_start and m_stop become empty.
     */
    public void RefreshPrice(){

    	if(MyConstants.debug) Log.d("REFRESH PRICE ::::"," ENTRING");
    	
		buttonCijena.setEnabled(true);
    	
		try{
	    	String price="",start="",stop="";
	    	
	    	// sa Spinner pozicije se dobije id sesije
			int position=SpinnerExample.getSelectedItemPosition();
			// If nothing is selected, the position is -1 and get throws. The outer catch then
			// leaves the text, the panel and m_start/m_stop unchanged, but the button is already
			// enabled.
			String sesss_id=mapp.mobapp_CustomListViewValuesArr_extraDattim.get(position);
	    	
			if(MyConstants.debug) Log.d("SESSID ::::",sesss_id);
			
	    	String sql=String.format("SELECT dattim,price,start,stop FROM chat2 "+
	    	" WHERE session_id='%s' AND msg_type='%s'",sesss_id,MyConstants.TYPE_NEW_TRIP_CARSENT);
	    	
	    	if (MyConstants.debug) Log.d("sql: ",sql);
	    	
	    	mapp.db.LockDB();
	    	
	    	try{	
	    		ArrayList<ArrayList<String> > GetRows = mapp.db.GetSQL(sql,null);
	    		for( int k=0;k<GetRows.size();k++ ){
	    			ArrayList<String> row = GetRows.get(k);
	    			price=row.get(1);
	    			start=row.get(2);
	    			stop=row.get(3);
	    		}
	    	}
	    	catch (Exception e) { e.printStackTrace(); } 
	    	
	    	mapp.db.UnlockDB();
	    	
	    	textViewCijena.setText(price);
	    	
	    	if (textViewCijena.getText().toString().trim().isEmpty()) layoutCijena.setVisibility(View.GONE);
	    	else layoutCijena.setVisibility(View.VISIBLE);
	    	
	    	m_start=start;
	    	m_stop=stop;
		}
		catch (Exception e) { }
    }
    
    /**
     * Queues a price request with the same parameters as the price button, but leaves the button
     * enabled. It needs a car-sent time, which exists only after a car-sent row was seen.
     */
    public void GetCijena(){

   	    if(m_carset_time.isEmpty()){
   	    	if(MyConstants.debug) Log.d("WARRNING:::","Prazan carTime");
   	    	return;
    	}
						    
		// Price request parameters in order: db id, car id, car-sent time, session dattim.
		ActivityMsg msg=new ActivityMsg();	
		msg.msgtype=MyConstants.Q_MOBAPP_MSG_PRICE;
	    msg.param1="PRICE";
	    msg.param2=m_dbid;
	    msg.param3=m_carid;
	    msg.param4=m_carset_time;
	    msg.param5=m_session_id;
			    		
		// zahtjev za cijenu ide u red poruka
	  	try {
			mapp.msgEventsQueue.put(msg);
		} catch (InterruptedException e) {e.printStackTrace();}
    	
    }
    
	/**
	 * Handles the fragment's buttons, picking the branch by comparing the view's identity with the
	 * stored button references.
	 */
	public void onClicked(View view) {
		if (MyConstants.debug) Log.d("ON CLICKED","DOGADJAJI");
    	
		// klik na dugme za cijenu
    	if (view == buttonCijena){
        
    		// Without a car-sent time no request is queued and the button stays enabled.
    		if(m_carset_time.isEmpty()){
        		if(MyConstants.debug) Log.d("WARRNING:::","Prazan carTime");
        		return;
        	}
    		
    		// Stays disabled until RefreshPrice enables it again.
    		buttonCijena.setEnabled(false);
    		
    		ActivityMsg msg=new ActivityMsg();	
    		msg.msgtype=MyConstants.Q_MOBAPP_MSG_PRICE;
    	    msg.param1="PRICE";
    	    msg.param2=m_dbid;
    	    msg.param3=m_carid;
    	    msg.param4=m_carset_time;
    	    msg.param5=m_session_id;
    			    		
    		// zahtjev za cijenu ide u red poruka
    	  	try {
    			mapp.msgEventsQueue.put(msg);
    		} catch (InterruptedException e) {e.printStackTrace();}
    			
    		
    		
    	}
    	else if (view == buttonRuta){
    		
    		// Ovdje dadnem rutu	
			// provjeri da li je ruta vec u bazi
    		
    		if(LoadRoute()){
    			RefreshRoute();
    			
    			} else {
    		
    		// A route is requested only when none is stored locally. The button stays disabled
    		// until RefreshRoute enables it again.
    		buttonRuta.setEnabled(false);
    		
    		if(MyConstants.debug) Log.d("ROUTE","ROUTE REQUEST");
    	    
    		ActivityMsg msg=new ActivityMsg();	
    		msg.msgtype=MyConstants.Q_MOBAPP_MSG_ROUTE;
    	    msg.param1="ROUTE";
    	    msg.param2=m_dbid;
    	    msg.param3=m_carid;
    	    msg.param4=m_start;
    	    msg.param5=m_stop;
    	    msg.param6=m_session_id;
    			    		
    		// zahtjev za rutu ide u red poruka
    	  	try {
    			mapp.msgEventsQueue.put(msg);
    		} catch (InterruptedException e) {e.printStackTrace();}
    			
    		}
    	}
    	else if (view == buttonIzlaz){	
    		IsSureIzlaz();
    	}
    	else if (view == buttonObrisiHist){	
    		IsSureObrisiHist();
    	}
    	else if(view==buttonHelpe){
    		parentAct.showDialog(CUSTOM_DIALOG_ID_PREGLED);
    	}
    	
    		
	}
    
    public void IsSureIzlaz(){
    	
    	// The dialog cannot be cancelled by touching outside it, so only DA or NE closes it. DA
    	// calls mapp.onTerminateApp(true,100).
    	AlertDialog.Builder alertIzlaz= new AlertDialog.Builder(parentAct);
    	    	
      	alertIzlaz.setTitle("Izlaz iz aplikacije");
      	alertIzlaz.setMessage("     Da li ste sigurni?")
      .setCancelable(false)
      .setPositiveButton("DA", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
       
        	mapp.onTerminateApp(true,100);
         }
      })
      .setNegativeButton("NE", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
         }
      });
    	
    	 AlertDialog alert = alertIzlaz.create();
    	 alert.show();
    }

    public void IsSureObrisiHist(){
    	
    	AlertDialog.Builder alertBrisi= new AlertDialog.Builder(parentAct);
      	alertBrisi.setTitle("Brisanje dosadasnjih zapisa");
      	alertBrisi.setMessage("     Da li ste sigurni?")
      .setCancelable(false)
      .setPositiveButton("DA", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
         
        	// The newest chat2 row is read before the tables are cleared, so it can be written
        	// back as a marker afterwards.
        	ActivityMsg msg=SaveLastConversationTime();
			
        	// Both parallel lists are reset to one blank entry. This keeps their lengths equal,
        	// gives the spinner something to show, and makes the size check in onResume pass.
        	mapp.mobapp_CustomListViewValuesArr_extraDattim.clear();
	    	mapp.mobapp_CustomListViewValuesArr.clear();
	    	SpinnerModel sched = new SpinnerModel();
	    	sched.setUrl(" ");
	    	sched.setCompanyName(" ");		    	   		    			    	
	    	mapp.mobapp_CustomListViewValuesArr.add( sched );
	    	mapp.mobapp_CustomListViewValuesArr_extraDattim.add(" ");
	    	
	    	Sadapter.notifyDataSetChanged();
	    	
	    	// Clearing the text makes the following check hide the price panel.
	    	textViewCijena.setText("");
	    	
	    	if (textViewCijena.getText().toString().trim().isEmpty()) layoutCijena.setVisibility(View.GONE);
	    	else layoutCijena.setVisibility(View.VISIBLE);
	    		    	
			chatMessagesHist.clear();
	        adapter.notifyDataSetChanged();
			
			// Both tables are emptied under one lock.
			mapp.db.LockDB();
		 				
			mapp.db.UpdateParametrized("DELETE FROM chat2",null);
			mapp.db.UpdateParametrized("DELETE FROM trace",null);
				
			mapp.db.UnlockDB();
			
        	// Runs after the deletes, so chat2 afterwards holds only this one marker row.
        	RefreshLastConversationTime(msg);
			
			// iz MainActivity.java
		    mapp.a_MainActivity.MyHandle(MyConstants.CLEAR_CHAT_ON_UZIVO, null, null);
           
         }
      })
      .setNegativeButton("NE", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
         }
      });
    	
    	 AlertDialog alert = alertBrisi.create();
    	 alert.show();
    }
    
    /**
     * Returns the dattim, db_id and company_id of the newest chat2 row in param1 to param3. LIMIT
     * 1 means the loop runs at most once. If the table is empty or the query throws, the fields
     * keep ActivityMsg's defaults.
     */
    public ActivityMsg SaveLastConversationTime(){
    	
    	ActivityMsg m=new ActivityMsg();
    	    	
		mapp.db.LockDB();
		try{
			ArrayList<ArrayList<String> > GetRows = mapp.db.GetSQL("SELECT dattim,db_id,company_id"+
					                                            " FROM chat2 ORDER BY dattim DESC LIMIT 1",null);
			for( int k=0;k<GetRows.size();k++ ){
				ArrayList<String> row = GetRows.get(k);
				m.param1=row.get(0);
				m.param2=row.get(1);
				m.param3=row.get(2);
			}
		}
		catch (Exception e) { }
		mapp.db.UnlockDB();
			
    	return m;
    }
    
    /**
     * Inserts one chat2 row with the saved time, database and company and the system direction.
     * Only these four columns are set; the rest take the table's defaults.
     */
    public void RefreshLastConversationTime(ActivityMsg m){
    
    	String m_dattim="",m_dbid="",m_company_id="";
    	m_dattim=m.param1;
    	m_dbid=m.param2;
    	m_company_id=m.param3;
		
		String ins_sql="";
		String row[]={m_dattim,m_dbid,m_company_id,MyConstants.DIRECTION_FROM_SYSTEM};
			
		ins_sql="INSERT INTO chat2(dattim, db_id, company_id,direction)"+
				" VALUES(?,?,?,?)";
	   mapp.db.LockDB();
	   mapp.db.UpdateParametrized(ins_sql,row);
	   mapp.db.UnlockDB();
			
    }
}
