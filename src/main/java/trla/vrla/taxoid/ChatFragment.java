/*
 * Shows the chat screen: a message list, a company spinner, a text input with send buttons, and up
 * to three countdown rows for cars on their way. Chat and countdown data live in the shared
 * MyApplication object; the fragment renders and edits them, so AfterLoginUzivoInit must run
 * before sending or refreshing the list, and onResume repeats it once it has run. Sending puts an
 * ActivityMsg on mapp.msgEventsQueue and leaves the send controls disabled until
 * EnablePosaljiButton and EnableSpinnerCompanies are called. A one-second timer started in
 * onResume and stopped in onPause redraws the countdown slots, and TraceCar looks up a trip in the
 * local database and switches the activity to the map.
 */
package trla.vrla.taxoid;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ChatFragment extends Fragment {
    /**
     * Argument keys used by newInstance to store the two strings and by onCreate to read them
     * back.
     */
    public static final String ARG_PARAM1 = "param1";
    public static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Host activity, set in onAttach; used for views found outside this fragment's own layout,
     * system services, dialogs and switching to the map.
     */
    public MainActivity parentAct;
    private OnFragmentInteractionListener mListener;
    private ArrayAdapter<ChatMessage> adapter;

    public EditText editTextchatInput;
    private Button buttonPosalji;
    private ImageButton imagebuttonPosalji;
    private Button buttonLog;
    /**
     * Application object holding the shared chat list, companies, countdown slots, database and
     * outgoing queue; assigned in onCreateView, so the methods below need that to have run first.
     */
    private MyApplication mapp;

    private ListView listView;

    ListView dialog_ListView;
    String[] listContent;
    /**
     * Parallel arrays: index i holds the car, company and timer views of countdown slot i,
     * matching mapp.arr_Countdown[i].
     */
    TextView[] arr_tv_cars;
    TextView[] arr_tv_comp;
    TextView[] arr_tv_timer;

    TextView tv_countTimer0;
    TextView tv_countCar0;
    TextView tv_countCompany0;

    TextView tv_countTimer1;
    TextView tv_countCar1;
    TextView tv_countCompany1;

    TextView tv_countTimer2;
    TextView tv_countCar2;
    TextView tv_countCompany2;

    ArrayAdapter<String> arrayAdapter = null;
    Spinner SpinnerExample;
    CustomAdapter Sadapter;
    /**
     * Spinner position last handled; starting at -1 lets the first selection through, while a
     * repeated selection of the same position is ignored.
     */
    int lastPosition=-1;
    private int REQUEST_GETZONE_VOZNJA = 1;
    private int REQUEST_GETMESSAGE = 2;
    private int REQUEST_GETZONE_ZAUSTAVNA = 3;
    private int REQUEST_GETZONE_IZMJENA = 4;

    public ArrayList <SpinnerModel> CustomListViewValuesArr = new ArrayList();
    /**
     * Repeating timer that drives RefreshCountDowns; replaced on each onResume so only one runs.
     */
    public CountDownTimer  elapsedTimer = null;
    int countFinish[]={0,0,0};
    boolean isMine=true;
    /**
     * Spinner position of the saved company, computed in AfterLoginUzivoInit and applied from a
     * posted Runnable.
     */
    private int initial_index=0;

    /**
     * Stores both strings in the fragment's arguments bundle, which the system keeps across
     * recreation; onCreate copies them into mParam1 and mParam2.
     */
    public static ChatFragment newInstance(String param1, String param2) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public ChatFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResume(){
        super.onResume();


        if (MyConstants.debug)
            Log.d("ChatFragment", "OnResume");

        // The chat views are rebuilt whenever the view is recreated, so once a login has
        // initialised the chat, returning here wires the list and spinner again and shows the
        // current messages.
        if (mapp.m_AfterLoginUzivo_triggered==true) {
            AfterLoginUzivoInit();
            RefreshChatList();
        }


        // Refresh countdowns each second
        if (elapsedTimer != null)
            elapsedTimer.cancel();

        // A huge total (999,999,999 ms, about eleven and a half days) with a 1000 ms interval
        // makes onTick a once-per-second refresh; onFinish has nothing to do.
        elapsedTimer = new CountDownTimer(999999999, 1000) {

            public void onTick(long millisUntilFinished) {
                RefreshCountDowns();
            }

            public void onFinish() {
            }
        }.start();

    }

    @Override
    public void onPause(){
        super.onPause();
        // The countdowns tick only while the fragment is resumed; onResume starts a new timer.
        if (elapsedTimer != null)
            elapsedTimer.cancel();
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
        View v = inflater.inflate(R.layout.fragment_chat, container, false);
        // The application object is set here, before onResume and onClicked read it.
        mapp=(MyApplication) getActivity().getApplication();

        buttonPosalji = (Button) v.findViewById(R.id.button_posalji);

        imagebuttonPosalji= (ImageButton) v.findViewById(R.id.imagebutton_posalji);

        buttonLog = (Button) v.findViewById(R.id.button_istorija);

        // Gives the first focus to the log button, so the chat input does not start focused.
        buttonLog.setFocusable(true);
        buttonLog.setFocusableInTouchMode(true);
        buttonLog.requestFocus();

        editTextchatInput = (EditText) v.findViewById(R.id.editText_chatInput);


        tv_countCompany0=(TextView) v.findViewById(R.id.textViewCountCompany0);
        tv_countCompany1=(TextView) v.findViewById(R.id.textViewCountCompany1);
        tv_countCompany2=(TextView) v.findViewById(R.id.textViewCountCompany2);

        tv_countCar0=(TextView) v.findViewById(R.id.textViewCountCar0);
        tv_countCar1=(TextView) v.findViewById(R.id.textViewCountCar1);
        tv_countCar2=(TextView) v.findViewById(R.id.textViewCountCar2);

        tv_countTimer0=(TextView) v.findViewById(R.id.textViewCountTimer0);
        tv_countTimer1=(TextView) v.findViewById(R.id.textViewCountTimer1);
        tv_countTimer2=(TextView) v.findViewById(R.id.textViewCountTimer2);

        // All nine countdown views start hidden; RefreshCountDowns shows the rows of slots that
        // hold data.
        tv_countCompany0.setVisibility(View.GONE);
        tv_countCompany1.setVisibility(View.GONE);
        tv_countCompany2.setVisibility(View.GONE);

        tv_countCar0.setVisibility(View.GONE);
        tv_countCar1.setVisibility(View.GONE);
        tv_countCar2.setVisibility(View.GONE);

        tv_countTimer0.setVisibility(View.GONE);
        tv_countTimer1.setVisibility(View.GONE);
        tv_countTimer2.setVisibility(View.GONE);

        // Grouping the views by slot lets RefreshCountDowns address row i with one index.
        arr_tv_cars=new TextView[]{tv_countCar0,tv_countCar1,tv_countCar2};
        arr_tv_comp=new TextView[]{tv_countCompany0,tv_countCompany1,tv_countCompany2};
        arr_tv_timer=new TextView[]{tv_countTimer0,tv_countTimer1,tv_countTimer2};





        if ((parentAct==null)&&(MyConstants.debug))
            Log.d("parentApp","TRY");

        listView = (ListView) v.findViewById(R.id.list_msg);

        editTextchatInput.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Shows the active send icon while the trimmed input has any character, and the plain
            // one when it is empty or only whitespace.
            public void afterTextChanged(Editable s) {

                String editTextString = s.toString().trim();
                if (editTextString.length() > 0) {
                    imagebuttonPosalji.setImageResource(R.drawable.send_message2);
                } else {
                    imagebuttonPosalji.setImageResource(R.drawable.send_message);
                }

            }
        });

        return v;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts need the host to be a MainActivity implementing the listener; otherwise
        // attaching fails with a ClassCastException.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        parentAct=(MainActivity)    activity;


    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction_Chat(String threadID, String progress);
    }


    /**
     * Click handler for the send buttons, the three timer views and the log button, matched by
     * view identity.
     */
    public void onClicked(View view) {
        if (view == this.buttonPosalji || view==imagebuttonPosalji) {
            String editMessage = editTextchatInput.getText().toString();

            // Whitespace-only input is rejected before anything else, so the keyboard stays open
            // and nothing is sent.
            if ( editMessage.trim().isEmpty())
            {
                return;
            }

            InputMethodManager inputManager =
                    (InputMethodManager) parentAct.getSystemService(
                            Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(editTextchatInput.getWindowToken(), 0);

            if (SpinnerExample==null) //Ako nema orpanizacije, nema slanja
                return;

            buttonPosalji.setEnabled(false);
            SpinnerExample.setEnabled(false);
            imagebuttonPosalji.setEnabled(false);

            String editMessage2 = editTextchatInput.getText().toString();
            // The text is read again and every '|' character removed; replaceAll takes a regular
            // expression, so the pipe is escaped.
            editMessage2 = editMessage2.replaceAll("\\|","");
            ActivityMsg msg = new ActivityMsg();
            msg.msgtype = MyConstants.Q_MOBAPP_MSG_POST;
            msg.param1 = "POST";
            msg.param2 = mapp.mobapp_last_used_db; //DB
            msg.param3 = mapp.mobapp_last_used_company; //COMPANY ID
            msg.param4 = mapp.mobapp_MSISDN; //MSISDN
            // The sender name goes in angle brackets before the text, so name N and text "hi" give
            // "<N>hi".
            msg.param5 = "<" +mapp.mobapp_CUSTNAME + ">" + editMessage2;
            long time = new Date().getTime()/1000; // meni time u sekundama...


            // The send time in seconds is shifted by m_deltaRealTime; for example 1000 seconds
            // with a delta of 5 gives "995".
            msg.param8 = String.valueOf(time-mapp.m_deltaRealTime);
            // When not logged in, mthread.Login() is called first; the message is queued either
            // way.
            if (mapp.mobapp_logged==false) {
                mapp.mthread.Login();
            }

            try {
                // If the put is interrupted, the trace is printed and the message is not queued.
                mapp.msgEventsQueue.put(msg);
            } catch(InterruptedException e) {
                e.printStackTrace();
            }
        }

        else if ((view==this.tv_countTimer0)) {
            // A tap clears a slot only when its timer already shows "00:00"; the next
            // RefreshCountDowns closes the gap and hides the row, and tapping a running timer does
            // nothing.
            if (tv_countTimer0.getText().toString().compareToIgnoreCase("00:00")==0) {
                mapp.arr_Countdown[0]=null;
                return;
            }
        }

        else if ((view==this.tv_countTimer1)) {
            if (tv_countTimer1.getText().toString().compareToIgnoreCase("00:00")==0) {
                mapp.arr_Countdown[1]=null;
                return;
            }
        }

        else if ((view==this.tv_countTimer2)) {
            if (tv_countTimer2.getText().toString().compareToIgnoreCase("00:00")==0) {
                mapp.arr_Countdown[2]=null;
                return;
            }
        }

        else if ((view==this.buttonLog)) {
            // Reloads location history from the local database before the activity shows the
            // dialog with id CUSTOM_DIALOG_ID_LOG.
            parentAct.RefreshHistoryLocationFromSQLITE();
            parentAct.showDialog(CUSTOM_DIALOG_ID_LOG);
        }

    }

    private String CalculateCountdownTime(int carCount, String string) {
        String[] sep=string.split(":");
        if (sep.length != 2)
            return "??:??";
        int hour=Integer.parseInt(sep[0]);
        int min=Integer.parseInt(sep[1]);
        int calc_hour=(carCount-1)-hour;
        int calc_min=59-min;
        return String.format("%02d:%02d", calc_hour, calc_min);
    }


    /**
     * Redraws the three countdown rows from mapp.arr_Countdown, drops expired entries, packs the
     * remaining ones toward slot 0 and sets row visibility to match.
     */
    public void RefreshCountDowns() {

        String formattedTimeLeft;
        for (int i = 0; i < 3; i++) {  // Upis u warovima

            if (mapp.arr_Countdown[i] != null) {
                arr_tv_comp[i].setText(mapp.arr_Countdown[i].company);
                arr_tv_cars[i].setText("\"" + mapp.arr_Countdown[i].car + "\"");

                long finish = mapp.arr_Countdown[i].finishing;
                Date date = new Date();
                long now = date.getTime()/1000;

                // Seconds left until the finish timestamp; both sides are Unix seconds.
                long ToFinish = finish-now;

                // More than a minute past the finish the entry is removed; up to 60 seconds past
                // it, the row shows a red "00:00".
                if (ToFinish<-60) {
                    mapp.arr_Countdown[i] = null;
                    continue;
                }

                if (ToFinish < 0) {
                    arr_tv_timer[i].setText("00:00");
                    arr_tv_timer[i].setBackgroundColor(Color.RED);
                    continue;
                }

                arr_tv_timer[i].setBackgroundColor(Color.GREEN);
                // Time left is shown as minutes and seconds, for example 125 s gives "02:05";
                // minutes are not wrapped into hours, so 3725 s gives "62:05".
                Long ls = ToFinish % 60;
                Long lm = ToFinish / 60;

                formattedTimeLeft = String.format("%02d:%02d", lm, ls);
                arr_tv_timer[i].setText(formattedTimeLeft);
            }
        }

        // Shift the remaining countdowns over the removed ones
        for (int i=0;i<3;i++)
        {
            // Each empty slot pulls every later slot one place left and clears slot 3, which needs
            // arr_Countdown to have at least four entries; for example [A, null, B, null] becomes
            // [A, B, null, null].
            if (mapp.arr_Countdown[i]==null)
            {
                for (int j=i+1;j<4;j++)
                {
                    mapp.arr_Countdown[j-1]=mapp.arr_Countdown[j];
                }

                mapp.arr_Countdown[3]=null;
            }
        }

        // Visibility is set after packing, so a row is shown only when its slot holds data.
        for (int i = 0; i < 3; i++) {
            if (mapp.arr_Countdown[i]==null) {
                arr_tv_timer[i].setVisibility(View.GONE);
                arr_tv_comp[i].setVisibility(View.GONE);
                arr_tv_cars[i].setVisibility(View.GONE);
            }
            else {
                arr_tv_timer[i].setVisibility(View.VISIBLE);
                arr_tv_comp[i].setVisibility(View.VISIBLE);
                arr_tv_cars[i].setVisibility(View.VISIBLE);

            }
        }

    }

    /**
     * Dialog id passed to parentAct.showDialog for the history log.
     */
    static final int CUSTOM_DIALOG_ID_LOG = 0;

    public void RefreshUzivo()
    {
        int m_blocked=mapp.m_blocked;
        int m_loaded=mapp.m_loaded;
        int m_logged=mapp.m_logged;
        int m_paused=mapp.m_paused;
        int m_busy=mapp.m_busy;
        int callme=mapp.callme;
        int shortmessage=mapp.shortmessage;

    }


    /**
     * Finds the trip message stored for taxoid_id and, when its car can be tracked and the
     * tracking window is still open, puts the app in map trace mode for that car.
     */
    public void TraceCar(String car_id, String db_id, String taxoid_id) {
        if (MyConstants.debug)
            Toast.makeText(parentAct.getApplicationContext(),"TRACE CAR" + taxoid_id + " " + db_id+ " "+car_id,Toast.LENGTH_LONG).show();

        String check_date="";
        String check_car=null;
        String check_db="";
        String check_minutes="";



        // Rows match when the last eight characters of dattim equal taxoid_id and the message type
        // is a car-sent trip.
        String[] params = new String[]{taxoid_id, MyConstants.TYPE_NEW_TRIP_CARSENT};

        ArrayList<ArrayList<String>> array = new ArrayList<ArrayList<String>>();
        ArrayList<String> arr_row;

        // The database lock is held for the query; UnlockDB runs after the catch, so a failed
        // query still releases it.
        mapp.db.LockDB();
        try{            array = mapp.db.GetSQL("SELECT car_id, db_id, apptime, minutes FROM chat2 WHERE SUBSTR(dattim,-8)=? AND msg_type=?", params);
            // With several matching rows the loop keeps the values of the last one; with none,
            // check_car stays null and the method returns.
            for (int i = 0; i < array.size(); i++) {
                arr_row = array.get(i);
                check_car = arr_row.get(0);
                check_db = arr_row.get(1);
                check_date = arr_row.get(2);
                check_minutes = arr_row.get(3);
                if (MyConstants.debug)
                    Toast.makeText(parentAct.getApplicationContext(),"FOUND:",Toast.LENGTH_LONG).show();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }


        mapp.db.UnlockDB();
        if (check_car == null)
            return;

        // Special car_id values "-2" and "-1" mark trips that cannot be tracked, each with its own
        // message.
        if (check_car.compareToIgnoreCase("-2")==0)  //Rezervisan -2 -1
        {
            Toast.makeText(parentAct.getApplicationContext(),"Pracenje vozila ove taksi kompanije nije moguće.",Toast.LENGTH_LONG).show();
            return;
        }

        if (check_car.compareToIgnoreCase("-1")==0)  //Rezervisan -2 -1
        {
            Toast.makeText(parentAct.getApplicationContext(),"Praćenje ovog vozila trenutno nije moguće.",Toast.LENGTH_LONG).show();
            return;
        }


        if (check_car != null) {

            long iArrivalTime=0;

            try {
                // apptime is parsed as local time; "kk" reads hours from 1 to 24.
                SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd kk:mm:ss");
                Date dateP=ft.parse(check_date);
                iArrivalTime=dateP.getTime()/1000;

                Date now = new Date();
                long current_time_now=now.getTime()/1000;

                Long minutes=Long.parseLong(check_minutes);

                // Expected arrival is apptime plus the minutes; for example 12:00:00 with "10"
                // gives 12:10:00, and tracking ends at 12:15:00.
                iArrivalTime += minutes * 60;

                // Tracking stays possible for 5 minutes after the expected arrival
                if (300 + iArrivalTime < current_time_now){
                    if (MyConstants.debug)
                        Log.d("PRACENJE","ROK ISTEKAO");

                    Toast.makeText(parentAct.getApplicationContext(),"Rok za pracenje vozila je istekao.",Toast.LENGTH_LONG).show();
                    return;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // The followed car and its database id go to the application, and the activity then
            // switches to the map fragment.
            mapp.m_followCar=check_car;
            mapp.m_followDbid=check_db;
            mapp.mobapp_map_mode=MyConstants.MAP_TRACE;

            if (MyConstants.debug)
                Toast.makeText(parentAct.getApplicationContext(),"TREBA PREBACITI NA DRUGI FRAGMRNT NA MAPU!!!!!!!!!!!!!!.",Toast.LENGTH_LONG).show();

            parentAct.displayMapaFragment();
            parentAct.setTitle("Praćenje vozila");

            if (MyConstants.debug)
                Toast.makeText(parentAct.getApplicationContext(),"TRACED CAR "+check_car,Toast.LENGTH_LONG).show();


        }
    }


    /**
     * Wires the chat list and company spinner after a login and records that it ran, so onResume
     * repeats it on later visits.
     */
    public void AfterLoginUzivoInit()
    {
        mapp.m_AfterLoginUzivo_triggered=true;
        if (MyConstants.debug)
            Log.d("AFTER LOGIN UZIVO :","AFTER LOGIN" );

        // Views are looked up through the activity, so the fragment's layout must already be
        // attached to the activity window.
        listView = (ListView) parentAct.findViewById(R.id.list_msg);

        // The adapter wraps mapp.mobapp_chatMessages itself; RefreshChatList, ClearChatList and
        // UpdateStatusReportToSeen change that list and then notify this adapter.
        adapter =new MessageAdapter(parentAct, R.layout.item_chat_left, mapp.mobapp_chatMessages, "CHAT");
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            }
        });



        SpinnerExample =  (Spinner)parentAct.findViewById(R.id.spinner);

        // The model is rebuilt before the adapter is made, so spinner position i is company i of
        // mobapp_companies, which onItemSelected relies on.
        setListData();


        Resources res =getResources();

        /**************** Create Custom Adapter *********/
        Sadapter=new CustomAdapter(parentAct,R.layout.spinner_rows,CustomListViewValuesArr,res);
        Sadapter.mapp=mapp;
        SpinnerExample.setAdapter(Sadapter);

        SpinnerExample.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView,  View view, int i, long l) {
                // Skipping a repeated position means the database write and promo restart happen
                // once per change.
                if (lastPosition == i)
                    return;

                lastPosition = i;

                TaxiCompany comp;
                comp = mapp.mobapp_companies.get(i);

                // The chosen company becomes the target of later sends and is stored in the config
                // row with id 0, the source of the saved choice used below.
                mapp.mobapp_last_used_company = comp.company_id;
                mapp.mobapp_last_used_db = comp.db_id;

                String[] params = new String[] {comp.db_id, comp.company_id};
                mapp.db.LockDB();
                mapp.db.UpdateParametrized("UPDATE config SET  last_used_db=?, last_used_company=? WHERE id=0", params);
                mapp.db.UnlockDB();
                // Shows the company's promo text in the scrolling banner.
                ScrollTextView ts = (ScrollTextView) parentAct.findViewById(R.id.scrolltext);
                ts.setText(comp.promo);
                ts.setTextColor(Color.BLACK);
                ts.startScroll();

            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        int i=0;

        // Matches both company id and database id, ignoring case; if several match, the last wins,
        // and with no match initial_index keeps its previous value, 0 at first.
        for (TaxiCompany comp : mapp.mobapp_companies) {
            if ((comp.company_id.compareToIgnoreCase(mapp.mobapp_last_used_company) == 0)&&
                    (comp.db_id.compareToIgnoreCase(mapp.mobapp_last_used_db) == 0))
                initial_index=i;
            i++;
        }
        // Posted so it runs after the spinner is laid out: with no saved company the dropdown
        // opens for a choice, otherwise the saved position is selected.
        SpinnerExample.post(new Runnable() {
            public void run() {
                if (mapp.mobapp_last_used_company.isEmpty())
                    SpinnerExample.performClick();
                else
                    SpinnerExample.setSelection(initial_index);
            }
        });


        // 2x2 24-bit bitmap, not used further
        byte[] b = new byte[] {
                'B','M',
                70,0,0,0,
                0,0,0,0,
                54,0,0,0,
                40,0,0,0,

                2, 0,0,0,
                2, 0,0,0,

                (byte) 1,0,
                (byte) 0x18,0,

                0,0,0,0,
                (byte) 16,0,0,0,
                (byte) 19,0x0b,0,0,
                (byte) 19,0x0b,0,0,

                0,0,0,0,
                0,0,0,0,


                0,0,
                (byte) 0xFF,(byte) 0xFF,(byte) 0xFF, (byte) 0xFF,
                0,0,
                (byte) 0xFF,0,0,0,
                (byte) 0xFF,0,0,0

        };

        if (!mapp.m_spinnerCompaniesEnablingTime.isEmpty()) {
            if (MyConstants.debug)
                Log.d("SPINER__DISAB ", mapp.m_spinnerCompaniesEnablingTime);
        }

        // A non-empty m_spinnerCompaniesEnablingTime keeps the company spinner disabled until
        // EnableSpinnerCompanies is called.
        if (!mapp.m_spinnerCompaniesEnablingTime.isEmpty())

        {
            if (MyConstants.debug)
                Log.d("SPINER OK OK: ",mapp.m_spinnerCompaniesEnablingTime);

            SpinnerExample.setEnabled(false);
        }
    }


    /**
     * Fills the spinner model from mobapp_companies, anew on each call, so that spinner positions
     * stay the indexes of mobapp_companies after a later login changed the list.
     */
    public void setListData()
    {
        CustomListViewValuesArr.clear();

        for (int i=0; i<mapp.mobapp_companies.size(); i++) {
            SpinnerModel sched = new SpinnerModel();

            sched.setCompanyName(mapp.mobapp_companies.get(i).company_name);
            sched.setImage(mapp.mobapp_companies.get(i).logo);

            CustomListViewValuesArr.add(sched);
        }
    }

    /**
     * Redraws the list after mapp.mobapp_chatMessages was changed elsewhere.
     */
    public void RefreshChatList(){
        adapter.notifyDataSetChanged();
    }

    /**
     * Appends one message; serverZoneTimer counts as true if it contains "true" anywhere,
     * case-sensitively, so "TRUE" gives false.
     */
    public void RefreshChatList(String time, String sent_received_own, String content, String serverZoneTimer, String status_report){
        ChatMessage chatMessage = new ChatMessage(time, sent_received_own,content, serverZoneTimer.contains("true")?true:false, status_report);
        mapp.mobapp_chatMessages.add(chatMessage);
        adapter.notifyDataSetChanged();
    }

    /**
     * Empties the shared message list itself and redraws.
     */
    public void ClearChatList(){
        mapp.mobapp_chatMessages.clear();
        adapter.notifyDataSetChanged();
    }



    public void EnablePosaljiButton()
    {
        buttonPosalji.setEnabled(true);
        imagebuttonPosalji.setEnabled(true);
    }

    public void EnableSpinnerCompanies()
    {
        SpinnerExample.setEnabled(true);
    }

    public void DisableSpinnerCompanies()
    {
        SpinnerExample.setEnabled(false);
    }

    public void ClearEditInput()
    {
        editTextchatInput.setText("");
    }

    /**
     * Marks the first own message whose time equals the time part of dattim as seen; dattim must
     * have exactly two space-separated parts, so "D 12:30:05" compares "12:30:05" and anything
     * else is ignored.
     */
    public void UpdateStatusReportToSeen(String dattim, String taxoid_id)
    {
        String[] sep=dattim.split(" ");
        String time;
        if (sep.length!=2)
            return;

        time=sep[1];

        for (ChatMessage msg : mapp.mobapp_chatMessages) {
            if (msg.isMine()) {
                if (msg.getTime().compareToIgnoreCase(time) == 0) {
                    msg.setStatus_report(MyConstants.MOBAPP_STATUS_REPORT_SEEN);
                    break;
                }
            }
        }

        adapter.notifyDataSetChanged();

    }


    /**
     * Adds a countdown for a car at slot 0 unless its end time, apptime plus minutes, is already
     * past.
     */
    public void InsertCountdowns(String Xcompany, String Xcar, String minutes, String apptime)
    {
            if (MyConstants.debug)
            Log.d("INSERT CNTDWNS"," " + Xcompany + " " + Xcar + " " + minutes + " " + apptime);

        long date_end_timestamp=0;
        try {
            SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd kk:mm:ss");
            Date dateP=ft.parse(apptime);
            long date_start_timestamp=dateP.getTime()/1000;

            Date now = new Date();
            long current_time_now=now.getTime()/1000;

            Long minutes_long=Long.parseLong(minutes);

            // End time in Unix seconds; for example apptime 10:00:00 with "7" gives 10:07:00.
            date_end_timestamp = date_start_timestamp + minutes_long * 60;

            if (date_end_timestamp < current_time_now) // Countdown already expired
            {
                if (MyConstants.debug)
                    Log.d("ODBROJAVANJE","ISTEKLO");
                return;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


        // Moves slots 0 to 2 down by one; old slot 2 lands in slot 3, which is then cleared, so
        // with three entries the oldest is dropped.
        for (int i=2;i>=0;i--)
        {
            mapp.arr_Countdown[i+1]=mapp.arr_Countdown[i];
        }

        mapp.arr_Countdown[3]=null;

        mapp.arr_Countdown[0]=new CountdownData();

        mapp.arr_Countdown[0].company=Xcompany;
        mapp.arr_Countdown[0].car=Xcar;
        mapp.arr_Countdown[0].finishing=date_end_timestamp;

        // Redraws at once rather than waiting for the next timer tick.
        RefreshCountDowns();
    }

}
