/*
 * Binds ChatMessage items to list rows. The user's own messages use the item_chat_left layout and
 * all other messages use item_chat_right. The row's four text views are cached in a ViewHolder
 * kept in the row's tag. Tapping a row sends the row's message text, sender and time to a
 * MainActivity fragment, chosen by the source string given at construction.
 */
package trla.vrla.taxoid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class MessageAdapter extends ArrayAdapter<ChatMessage> {

	private Activity activity;
	private ArrayList<ChatMessage> messages;
    /**
     * Compared case-insensitively with "CHAT" and "HIST" in the click handler; any other value
     * makes row taps do nothing.
     */
    private String fragmentSource;

	/**
	 * The activity passed here must be a MainActivity, because the click handler casts it to that
	 * type.
	 */
	public MessageAdapter(Activity context, int resource, ArrayList<ChatMessage> messages, String fSource) {
		super(context, resource, messages);
		this.activity = context;
		this.messages = messages;
        fragmentSource=fSource;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		
		final ChatMessage message = getItem(position);

        getItemViewType(position);

        int res;
        // isMine true selects the left layout and false selects the right one; this choice is only
        // used when a new row is inflated below.
        if (message.isMine()) {
            res = R.layout.item_chat_left;
        } else {
            res = R.layout.item_chat_right;
        }

		final ViewHolder holder; // view lookup cache stored in tag

		// A recycled row already carries its ViewHolder in its tag, so the findViewById lookups in
		// the ViewHolder constructor run once per inflated row, not once per bind.
		if (convertView != null)
			holder = (ViewHolder) convertView.getTag();
		else {
			convertView = inflater.inflate(res, parent, false);

			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}

		holder.msg.setText(message.getContent());
		holder.msgFrom.setText(message.getFrom());
		holder.msgTime.setText(message.getTime());
		holder.msgStatusReport.setText(message.getStatus_report());
		// Seen is checked first, so a report that contains both markers turns green; with neither
		// marker, the text color is not set here.
		if (message.getStatus_report().contains(MyConstants.MOBAPP_STATUS_REPORT_SEEN)) {
            holder.msgStatusReport.setTextColor(Color.rgb(0,128,0));
        }
        else
        if (message.getStatus_report().contains(MyConstants.MOBAPP_STATUS_REPORT_SENT)) {
            holder.msgStatusReport.setTextColor(Color.RED);
        }
		// A fresh listener is attached on every bind, and it reads the text back from the holder
		// at tap time, so it reports whatever the row shows when tapped.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

            if (fragmentSource.compareToIgnoreCase("CHAT")==0)
                ((MainActivity)activity).m_fragmentChat.TraceCar(holder.msg.getText().toString(), holder.msgFrom.getText().toString(), holder.msgTime.getText().toString());
            else
            if (fragmentSource.compareToIgnoreCase("HIST")==0)
                ((MainActivity)activity).m_fragmentDogadjaji.TraceRoute(holder.msg.getText().toString(), holder.msgFrom.getText().toString(), holder.msgTime.getText().toString());
			}
		});

		return convertView;
	}

	/**
	 * Caches the row's four text views so that rebinding a recycled row needs no view lookups.
	 */
	private class ViewHolder {
		private TextView msg;
		private TextView msgFrom;
		private TextView msgTime;
		private TextView msgStatusReport;

		public ViewHolder(View v) {
			msg = (TextView) v.findViewById(R.id.txt_msg);
			msgFrom = (TextView) v.findViewById(R.id.txt_msgFrom);
			msgTime = (TextView) v.findViewById(R.id.txt_msgTime);
			msgStatusReport = (TextView) v.findViewById(R.id.txt_msgStatusReport);
		}
	}
}
