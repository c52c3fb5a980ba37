/*
 * Supplies drawer list rows from two parallel arrays, a title and an image resource per position;
 * the count comes from titles, so imageIds must be at least as long or getView throws for the
 * extra positions.
 */
package trla.vrla.taxoid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class OptionsAdapter extends BaseAdapter{
	private Context mContext;
	private String[] titles;
	private int[] imageIds;
	
	public OptionsAdapter(Context c, String[] titlesArray, int[] imageIdsArray)
	{
		this.mContext = c;
		titles = titlesArray;
		imageIds = imageIdsArray;
	}
	
	@Override
	public int getCount() 
	{
		return titles.length;
	}

	@Override
	public Object getItem(int position) 
	{
		// No item object is exposed; callers work with the position, which getItemId also returns
		// as the id.
		return null;
	}
	
	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	
	// This method returns a view that will represent each of the options in the list.	
	@Override	
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// A new row view is inflated on every call and convertView is never reused.
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View listItem = inflater.inflate(R.layout.drawer_list_item, parent, false);
		
		ImageView imgIcon = (ImageView)listItem.findViewById(R.id.imgIcon);
		TextView tvTitle = (TextView)listItem.findViewById(R.id.text1);
		tvTitle.setText(titles[position]);
		imgIcon.setImageResource(imageIds[position]);
		return listItem;
	}
}
