package trla.vrla.taxoid;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomAdapter extends ArrayAdapter<String>  {
    public MyApplication mapp;
    private Activity activity;
    private ArrayList data;
    private boolean isHist_spinnere_row = false;
    private boolean firstrow = false;
    public Resources res;
    SpinnerModel tempValues=null;
    LayoutInflater inflater;

    /**
     * Every element of objects must be a SpinnerModel, because rows cast them.
     */
    public  CustomAdapter(Activity a, int textViewResourceId, ArrayList objects, Resources resLocal) {
        super(a, textViewResourceId, objects);
       /********** Take passed values **********/
        activity = a;
        data = objects;
        res = resLocal;

        /***********  Layout inflator to call external xml layout **********************/
        inflater = ( LayoutInflater )activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Once set, the flag is never cleared, so every later row uses the history layout.
     */
    public void SetSpinnerHistType(){
        isHist_spinnere_row = true;
    }

    // This funtion called for each row ( Called data.size() times )
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // firstrow is one shared field. Each row's posted runnable keeps the value it had when the
        // row was bound.
        firstrow = false;
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        firstrow = true;
        return getCustomView(position, convertView, parent);
    }

    // This funtion called for each row ( Called data.size() times )
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        /********** Inflate spinner row layout for each row ************/
        View row;
        // convertView is ignored, so each call inflates a fresh row.
        if(isHist_spinnere_row)
            row = inflater.inflate(R.layout.spinner_rows_hist, parent, false);
        else
            row = inflater.inflate(R.layout.spinner_rows, parent, false);


        /***** Get each Model object from Arraylist ********/
        tempValues= null;
        tempValues = (SpinnerModel) data.get(position);

        TextView label           = (TextView)row.findViewById(R.id.company);
        TextView sub             = (TextView)row.findViewById(R.id.sub);
        final ImageView icon     = (ImageView)row.findViewById(R.id.image);

        if(position==-1)//custom hint element, without logo
        {
            label.setText("Molimo izaberite kompaniju");
            sub.setText("");
        }
        else
        {
            // Set values for spinner each row
            label.setText(tempValues.getCompanyName());
            sub.setText(tempValues.getUrl());

            byte[] imgByte = tempValues.getImage();
            if(imgByte == null) {
                //postavi neki default image (zuti krug??)
                icon.setImageResource(R.drawable.yellow_ball);
                // This grey is replaced once the posted runnable sets the row-type color.
                icon.setBackgroundColor(Color.parseColor("#EFEFEF"));
            }
            else {
                // If the bytes cannot be decoded, this bitmap is null and the image is cleared.
                Bitmap bitmap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
                icon.setImageBitmap(bitmap);
            }

            // once laid out, make the logo square and color its background by row type
            final boolean closedView = firstrow;
            icon.post(new Runnable() {

            @Override
            public void run() {
                // The height is read after layout because before layout it would be 0. Setting
                // width to height keeps the logo square.
                int w = icon.getHeight();
                icon.setMinimumWidth(w);
                if(closedView)
                {
                    icon.setBackgroundColor(Color.parseColor("#799ECB"));
                }
                else
                {
                    icon.setBackgroundColor(Color.parseColor("#EFEFEF"));
                }
                }
                });
        }
        return row;
    }


}
