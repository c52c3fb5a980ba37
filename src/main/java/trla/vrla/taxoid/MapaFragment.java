/*
 * Shows an osmdroid map whose contents depend on mapp.mobapp_map_mode: a red route with start and
 * finish markers, a polled taxi position next to the user's, or the user's followed GPS location.
 * _onResume runs from onCreateView and each time the fragment is shown again; it clears earlier
 * markers and route overlays, then sets up the current mode. Hiding the fragment stops location
 * updates and sets the mode to -1. In trace mode, GetCarLocationFromServer queues a FOLLOW
 * request, and UpdateCarPosition, when called with a reply, redraws the car and schedules the next
 * request 10 s later.
 */
package trla.vrla.taxoid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class MapaFragment extends Fragment {

	private MapView map;
	
	private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Set in onCreateView; being static, every instance and both inner classes read the same mode,
     * GPS values and route points through it.
     */
    public  static MyApplication        mapp ;   


    
    private String mParam1;
    private String mParam2;
    private MyCustomLocationOverlay myLocationNewOverlay = null;
    private Polyline roadOverlay = null;
    private Marker marker = null;
    private Marker markerRouteStart = null;
    private Marker markerRouteStop = null;
    // reference to the car
    private MarkerWithLabel markerCar = null;
    /**
     * Count of FOLLOW requests sent since the last _onResume; sent as param5.
     */
    private int mobappSample;
 	ItemizedIconOverlay<OverlayItem> anotherItemizedIconOverlay;    
	ArrayList<OverlayItem> anotherOverlayItemArray;

	private PathOverlay mobappRoute_poverlay = null;

	private Polyline mobappRoute_polyline = null;
	/**
	 * Parallel lists filled by InitPolygons: index i of arr_poly, arr_polycenter and arr_polyname
	 * describes the same zone.
	 */
	private ArrayList<PathOverlay> arr_poly ;
	private ArrayList<GeoPoint> arr_polycenter ;
	private ArrayList<String> arr_polyname ;
	
    
    private OnFragmentInteractionListener mListener;
    public MainActivity parentAct;
    
    private Marker BrisiMarker = null;
    
    
    
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment Mapa.
     */
    public static MapaFragment newInstance(String param1, String param2) {
        MapaFragment fragment = new MapaFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public MapaFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was built with the constructor rather than
        // newInstance; mParam1 and mParam2 then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_mapa, container, false);
        // Must run before _onResume below, which reads the map mode through mapp.
        mapp = (MyApplication) getActivity().getApplication();

        // set the user agent for osm tile requests
        Configuration.getInstance().setUserAgentValue("trla.vrla.taxoid");

        map = (MapView) view.findViewById(R.id.map);
        map.setTileSource(TileSourceFactory.MAPNIK);
        map.setBuiltInZoomControls(true);
        map.setMultiTouchControls(true);

        // Builds the overlays for the current mode now, because onHiddenChanged fires only on
        // later hide or show changes.
        _onResume();
        return view;
    }

    public void InitMobappRoute() {
        // Points are taken from mapp.routePointsArray in order; the first becomes startPt and the
        // last endPt, e.g. points A, B, C give a start at A and a finish at C.
        List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();

        mobappRoute_polyline = new Polyline();

        GeoPoint startPt = null;
        GeoPoint endPt = null;

        try {
            for (GeoPoint routePoint : mapp.routePointsArray) {
                endPt = routePoint;
                geoPoints.add(endPt);

                if (startPt == null)
                    startPt = endPt;
            }
            mobappRoute_polyline.setColor(Color.RED);
            mobappRoute_polyline.setWidth(15);
            mobappRoute_polyline.getPaint().setStyle(Paint.Style.STROKE);
            mobappRoute_polyline.setPoints(geoPoints);
            map.getOverlays().add(mobappRoute_polyline);



            markerRouteStart = new Marker(map);
            markerRouteStart.setIcon(getResources().getDrawable(R.drawable.start_point));
            // The start icon is anchored at its bottom centre so its tip sits on the point; the
            // finish icon is anchored at its bottom right corner.
            markerRouteStart.setAnchor(0.5f, 1.0f);
            markerRouteStart.setPosition(startPt);
            map.getOverlays().add(markerRouteStart);
            
            markerRouteStop = new Marker(map);
            markerRouteStop.setIcon(getResources().getDrawable(R.drawable.finish_point));
            markerRouteStop.setAnchor(1.0f, 1.0f);
            markerRouteStop.setPosition(endPt);
            map.getOverlays().add(markerRouteStop);
            
        } catch (Exception e) {
        }

        map.invalidate();

      	// Fitting runs 1 s later because getBoundingBoxZoom uses the map's pixel width and height,
      	// which are zero until the view is laid out.
      	new Handler().postDelayed(new Runnable() {
        public void run() {
        	try
        	{
	 	    	BoundingBox boundingBox = BoundingBox.fromGeoPoints(mapp.routePointsArray);
	
	    		// One level is taken off the fitted zoom, doubling the shown area so the route
	    		// keeps a margin, then the result is clamped to the map's range; e.g. a fit of
	    		// 14.6 gives 13.6.
	    		double  precalculatedZoom = MapView.getTileSystem().getBoundingBoxZoom(boundingBox,map.getWidth(),map.getHeight())-1;
	    	    double zoom = Math.min( map.getMaxZoomLevel(), Math.max(precalculatedZoom, map.getMinZoomLevel()));
	    
				GeoPoint centerPoint = boundingBox.getCenterWithDateLine();
				
				map.getController().animateTo(centerPoint, zoom, (long) 1000);
        	}
        	catch (Exception e)
        	{
        		if(MyConstants.debug)
        			e.printStackTrace();
        	}
        }
      	}, 1000);
    }

    public void InitPolygons() {
    
    	// All three lists are rebuilt from scratch on each call, so earlier zones are dropped.
    	arr_polyname = new ArrayList<String>();
    	arr_poly = new ArrayList<PathOverlay>();
    	arr_polycenter = new ArrayList<GeoPoint>();
    	
        // Rows are grouped into one PathOverlay per zname; this needs rows of a zone to be
        // consecutive, which the ORDER BY provides.
        PathOverlay routePoly = new PathOverlay( Color.RED, parentAct);
        GeoPoint startPt = new GeoPoint(0,0);
    	
        double latsum = 0;
        double lonsum = 0;
        String prevzname ="";
        
        // The lock covers the whole read; UnlockDB runs after the catch, so a failed query or
        // parse still releases it.
        mapp.db.LockDB();
		try 
		{ 
    	    // load polygon points from the database
		   	ArrayList <ArrayList<String>> rows = mapp.db.GetSQL("SELECT zname, pointno, lat, lon FROM polygons ORDER BY zname, pointno DESC", null);

		   	for (int i=0; i < rows.size(); i++)
		   	{
		   		String zname;
		   		String pointno;
		   		ArrayList<String> row = rows.get(i);
		   		zname = row.get(0);
		   		pointno = row.get(1);
		   		String latstr = row.get(2);
		   		String lonstr = row.get(3);
		   		Integer.parseInt(pointno);
		   		
		   		double lat = Double.parseDouble(latstr);
		   		double lon = Double.parseDouble(lonstr);
		   		// The first row's point closes the first zone; later zones take their closing
		   		// point when the zone name changes.
		   		if(i==0)
		   			startPt = new GeoPoint(lat,lon);
		   			
		   		// a new zone name closes the current polygon; the last one is closed after the loop
		   		if(!prevzname.equals("") && !zname.equals(prevzname))
		   		{
		   			routePoly.addPoint(startPt);
		   			arr_poly.add (routePoly);

	    			//nadjimo prosek tj srediste poligona
	    			int pointCount = routePoly.getNumberOfPoints()-1;
	    			// The closing point was just added, so one is subtracted to average only the
	    			// real vertices; e.g. vertices (44,20) and (46,22) give sums 90 and 42 over 2
	    			// points, centre (45,21).
	    			GeoPoint poly_center = new GeoPoint(latsum/pointCount, lonsum/pointCount); 
	    			arr_polycenter.add (poly_center);	

	    			arr_polyname.add(prevzname);	

		   			routePoly = new PathOverlay( Color.RED, parentAct);
		   			startPt = new GeoPoint(lat, lon);
					// Sums restart for the new zone, and the current row is then added as its
					// first vertex.
					latsum = 0; lonsum = 0;
		   		}

		   		latsum += lat;
		   		lonsum += lon;
		   		routePoly.addPoint(new GeoPoint(lat, lon));
		   		prevzname = zname;
	   		}
		    
            // The last zone is not closed in the loop; its count is read before startPt is added,
            // so nothing is subtracted. With no rows, all three lists stay empty.
            if(routePoly.getNumberOfPoints()>0)
            {
                arr_poly.add(routePoly);
                arr_polyname.add(prevzname);

    			int pointCount = routePoly.getNumberOfPoints();

    			GeoPoint poly_center = new GeoPoint(latsum/pointCount, lonsum/pointCount);
    			arr_polycenter.add(poly_center);
    			routePoly.addPoint(startPt);
            }
        } 
        catch(Exception e){
        }        
        mapp.db.UnlockDB();		
    	
    	
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
			// The host must implement OnFragmentInteractionListener, or attaching fails with a
			// ClassCastException naming it. It is also cast to MainActivity, which serves as
			// context for zone overlays and the tracking toast.
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
       parentAct =  (MainActivity) activity;
        
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void _onResume(){

    	if(MyConstants.debug)
    		Log.d("MAPA->", "onResume()");
    	
    	// A resume starts a fresh tracking session: sample count 0 and an empty car label until a
    	// reply supplies a number.
    	mobappSample = 0;
        mapp.m_followcarNumber = "";

        map.getController().setZoom(17);

        // cleanup existing car and user markers
    	if( markerCar != null)
    	{
    		map.getOverlays().remove(markerCar);
            markerCar = null;
    	}
        if (marker != null) {
            map.getOverlays().remove(marker);
            marker = null;
        }
        if (markerRouteStart != null) {
            map.getOverlays().remove(markerRouteStart);
            markerRouteStart = null;
        }
        if (markerRouteStop != null) {
            map.getOverlays().remove(markerRouteStop);
            markerRouteStop = null;
        }
        if (mobappRoute_poverlay != null) {
            map.getOverlays().remove(mobappRoute_poverlay);
            mobappRoute_poverlay = null;
        }
        if (mobappRoute_polyline != null) {
            map.getOverlays().remove(mobappRoute_polyline);
            mobappRoute_polyline = null;
        }
        map.invalidate();
        
        
        // Route mode returns right after drawing the route, so no location overlay is shown; trace
        // mode only queues a request and draws markers when replies arrive; any other mode follows
        // the user.
        if(mapp.mobapp_map_mode == MyConstants.MAP_ROUTE)
        {
	        InitMobappRoute();
	        return;
        }
        else if(mapp.mobapp_map_mode == MyConstants.MAP_TRACE)
        {
	        GetCarLocationFromServer();
        }
        else
        {
	        // The previous overlay is removed first so repeated resumes do not stack location
	        // overlays.
	        if (myLocationNewOverlay != null)
	        {
	        	map.getOverlays().remove(myLocationNewOverlay);
	        }
	        
	    	myLocationNewOverlay = new MyCustomLocationOverlay(map, getContext());
	        myLocationNewOverlay.enableMyLocation();
	        myLocationNewOverlay.enableFollowLocation();
	        map.getOverlays().add(myLocationNewOverlay);
	        map.invalidate();
        }        
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if(hidden==true)
        {

        	if(MyConstants.debug)
        		Log.d("MAPA->", "onPause()");
        	// Hiding stops GPS updates and following; the mode change below makes
        	// GetCarLocationFromServer and UpdateCarPosition return at once, ending the 10 s
        	// polling loop.
        	if(myLocationNewOverlay != null)
        	{
		        myLocationNewOverlay.disableMyLocation();
		        myLocationNewOverlay.disableFollowLocation();
        	}
           // disablujemo pracenje vozila prilikom izlaska
            mapp.mobapp_map_mode = -1;


        }
        else
        {
            // Showing the fragment again rebuilds everything for whatever mode is set by then.
            _onResume();
        }
    }
    /* MAPA SLUZI ZA:
        1. Prikaz mape, pracenja lokacije usera i prikaz rute
        2. Prikaz trenutne lokacije user-a
     */
    public void UpdateCarPosition(String status, String lat_s, String lon_s, String carNo)
    {
        // Replies arriving after the mode has left MAP_TRACE are dropped without scheduling
        // another request.
        if(mapp.mobapp_map_mode != MyConstants.MAP_TRACE)
            return;

        // -9999.99 marks an unparsed value. Latitude is kept only after longitude also parses, so
        // taxi_lat > -9000 below means both are valid; e.g. lat "44.8" with lon "x" leaves the
        // sentinel.
        double taxi_lat = -9999.99;
        double taxi_lon = -9999.99;

        try {
            double parsed_lat = Double.parseDouble(lat_s);
            taxi_lon = Double.parseDouble(lon_s);
            taxi_lat = parsed_lat;
        } catch( Exception e){ }

        if (status.compareToIgnoreCase("OK")==0 && taxi_lat > -9000) {

            GeoPoint carPoint = new GeoPoint(taxi_lat, taxi_lon);
            GeoPoint startPoint = new GeoPoint(mapp.m_gpslat, mapp.m_gpslon);

            // cleanup existing car marker
            if( markerCar != null)
                map.getOverlays().remove(markerCar);

            // set new car position
            if (carNo.compareToIgnoreCase("N/A") != 0) {
                // A car number of N/A keeps the previously known number, so the label does not
                // change to N/A between replies.
                mapp.m_followcarNumber = carNo;
            }
            markerCar = new MarkerWithLabel(map, mapp.m_followcarNumber );
            markerCar.setIcon(getResources().getDrawable(R.drawable.taxi_icon));
            markerCar.setPosition(carPoint);
            markerCar.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
    		if(mobappSample < 2)
    			if(mapp.m_followcarNumber.isEmpty() == false)
      	           	RefreshMap();



            map.getOverlays().add(markerCar);


            // A user longitude at or below 0.01 counts as no fix, and only the car is centred;
            // otherwise the user marker is redrawn and the view fits both points, one level wider
            // and clamped as for the route.
            if (startPoint.getLongitude() > 0.01) {
                if (marker != null) {
                    map.getOverlays().remove(marker);
                }

                marker = new Marker(map);
                marker.setIcon(getResources().getDrawable(R.drawable.user_icon));
                marker.setPosition(startPoint);
                marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                map.getOverlays().add(marker);

                List<GeoPoint> track_points = new ArrayList<GeoPoint>();
                track_points.add(startPoint);
                track_points.add(carPoint);

                BoundingBox boundingBox = BoundingBox.fromGeoPoints(track_points);

                double  precalculatedZoom = MapView.getTileSystem().getBoundingBoxZoom(boundingBox,map.getWidth(),map.getHeight())-1;
                double zoom = Math.min( map.getMaxZoomLevel(), Math.max(precalculatedZoom, map.getMinZoomLevel()));


                GeoPoint centerPoint = boundingBox.getCenterWithDateLine();

                map.getController().animateTo(centerPoint, zoom,(long) 1000);
            } else {
                map.getController().setCenter(carPoint);
            }

            map.invalidate();

        } else if (status.compareToIgnoreCase("N/A")==0) {
            // pracenje koordinisanja je zavrseno
            Toast.makeText(parentAct, "Rok za pracenje vozila je istekao.", Toast.LENGTH_LONG).show();
            // N/A ends tracking: returning here skips the rescheduling below, so no further
            // requests are queued.
            return;
        }

            // ponovo proveri poziciju nakon zadatih sekundi
            new Handler().postDelayed(new Runnable() {
                // Reached for OK replies and for any status other than N/A, including unparsable
                // coordinates, so polling repeats every 10 s while in MAP_TRACE.
                public void run() {
                    GetCarLocationFromServer();
                }
            }, 10000/* 10 sec delay*/);

    }

    public void GetCarLocationFromServer()
    {
        if(mapp.mobapp_map_mode != MyConstants.MAP_TRACE)
            return;

        // param2 to param4 carry m_followDbid, m_followCar and mobapp_MSISDN; param5 is the sample
        // number before incrementing, e.g. 0 for the first request after a resume.
        ActivityMsg msg = new ActivityMsg();
        msg.msgtype = MyConstants.Q_MOBAPP_MSG_FOLLOW;
        msg.param1 = "FOLLOW";
        msg.param2 = mapp.m_followDbid;
        msg.param3 = mapp.m_followCar;
        msg.param4 = mapp.mobapp_MSISDN;
        msg.param5 = String.valueOf(mobappSample);
        mobappSample++;
        try {
            mapp.msgEventsQueue.put(msg);
        } catch (Exception e) {
        }
    }

    public void RefreshMap()
    {
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction_Mapa(String param1, String param2);
    }

    /**
     * Car marker that draws its label as white bold centred text in a blue box over the icon, in a
     * large or a small size depending on zoom.
     */
    public class MarkerWithLabel extends Marker {

        String mLabel = null;
        Paint textPaint_normal_backg = null;
        Paint textPaint_small_backg = null;
        Paint textPaint_normal = null;
        Paint textPaint_small = null;

        Paint.FontMetrics metrics = null;
        Paint.FontMetrics smallMetrics = null;

        public MarkerWithLabel(MapView mapView, String label) {
            super(mapView);
            mLabel = label;
            // init spec
            textPaint_normal = new Paint();
            textPaint_normal_backg = new Paint();
            metrics = new Paint.FontMetrics();

            textPaint_normal.setColor(Color.WHITE);
            textPaint_normal_backg.setColor(Color.BLUE);

            textPaint_normal.setTextSize(60);
            textPaint_normal_backg.setTextSize(60);

            textPaint_normal.getFontMetrics(metrics);
            textPaint_normal_backg.getFontMetrics(metrics);

            textPaint_normal.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint_normal_backg.setTypeface(Typeface.DEFAULT_BOLD);

            textPaint_normal.setAntiAlias(true);
            textPaint_normal_backg.setAntiAlias(true);

            textPaint_normal.setTextAlign(Paint.Align.CENTER);
            textPaint_normal_backg.setTextAlign(Paint.Align.CENTER);

            // init spec
            textPaint_small = new Paint();
            textPaint_small_backg = new Paint();
            smallMetrics = new Paint.FontMetrics();

            textPaint_small.setColor(Color.WHITE);
            textPaint_small_backg.setColor(Color.BLUE);

            textPaint_small.setTextSize(30);
            textPaint_small_backg.setTextSize(30);

            textPaint_small.getFontMetrics(smallMetrics);
            textPaint_small_backg.getFontMetrics(smallMetrics);

            textPaint_small.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint_small_backg.setTypeface(Typeface.DEFAULT_BOLD);

            textPaint_small.setAntiAlias(true);
            textPaint_small_backg.setAntiAlias(true);

            textPaint_small.setTextAlign(Paint.Align.CENTER);
            textPaint_small_backg.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            // Both draw overloads end in the two-argument method, which calls super.draw, so
            // drawing reaches Marker's own code and does not loop back into this override.
            draw(canvas, mapView);
        }

        public void draw(Canvas canvas, MapView mapView) {
            super.draw(canvas, mapView, false);
            // Read after super.draw, which computes the marker's screen position for this frame.
            Point pt = mPositionPixels;
	        // Above zoom 12, 60 px text sits in a box from 30 px above to 18 px below the point, 3
	        // px past the text on each side (text 120 px wide gives x-63 to x+63). Zooms 2 to 12
	        // use 30 px text and smaller offsets; zoom 1 or below shows no label.
	        if (mapView.getZoomLevel() > 12) {
	            canvas.drawRect(pt.x - textPaint_normal_backg.measureText(mLabel)/2 -3, pt.y - 30, pt.x + textPaint_normal_backg.measureText(mLabel)/2 + 3, pt.y + 0 + 18, textPaint_normal_backg);
	            canvas.drawText(mLabel, pt.x, pt.y + 0 + 15, textPaint_normal);
	        }
	        else if (mapView.getZoomLevel() > 1) {
	            canvas.drawRect(pt.x - textPaint_small_backg.measureText(mLabel)/2 -1, pt.y - 15, pt.x + textPaint_small_backg.measureText(mLabel)/2 + 1, pt.y + 0 + 9, textPaint_small_backg);
	            canvas.drawText(mLabel, pt.x, pt.y + 0 + 7, textPaint_small);
	        }
        }
    }

    /**
     * Location overlay that draws user_icon rotated by mapp.m_bearing instead of the default
     * person icon.
     */
    public class MyCustomLocationOverlay extends MyLocationNewOverlay
    {
    	private float mOrientation;
    	private Context mContext;
        public MyCustomLocationOverlay(MapView mapView, Context context) {
            super( mapView);
            mContext = context;
        }


        @Override
        protected void drawMyLocation(Canvas canvas, org.osmdroid.views.MapView mapView, final Location lastFix) {
            Point screenPoint = mapView.getProjection().toPixels(getMyLocation(), null);
            
            Bitmap userIcon = null;
            if(mapp.m_gpsspeed < 0)
            	userIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.user_icon );
            else
            	userIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.user_icon );
            
            //rotate icon
            Matrix matrix = new Matrix();
            // Rotation enlarges the bitmap for angles that are not multiples of 90°, and the
            // offsets use the rotated size so the icon stays centred; e.g. a 40x40 icon at 45°
            // becomes about 57x57, drawn 28 px left and up.
            matrix.postRotate( mapp.m_bearing );
            Bitmap rotatedBitmap = Bitmap.createBitmap(userIcon, 0, 0, userIcon.getWidth(), userIcon.getHeight(), matrix, true);

            canvas.drawBitmap(rotatedBitmap, screenPoint.x-rotatedBitmap.getWidth()/2, screenPoint.y - rotatedBitmap.getHeight()/2, null);

            // Requests another frame after each draw, so bearing changes in mapp show up even
            // without a new location fix.
            mapView.postInvalidate();
        }

        public void setOrientation(float orientation) {
            mOrientation = orientation;
        }
    }


}
