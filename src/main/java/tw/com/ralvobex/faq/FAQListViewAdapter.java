/*
 * Renders each title string as a list_faq row by writing it into that row's faqTitle text view. It
 * keeps the list it was given rather than a copy, so its owner's appends and clears appear after
 * notifyDataSetChanged. Row ids are simply the positions.
 */
package tw.com.ralvobex.faq;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.ralvobex.app1999_android.R;

public class FAQListViewAdapter extends BaseAdapter 
{
    
	private LayoutInflater _inflater;
	private ArrayList<String> _data;

	public FAQListViewAdapter(Context context, ArrayList<String> values) {
		_inflater = LayoutInflater.from(context);
		_data = values;
	}
	@Override
	public int getCount() {
		return _data.size();
	}
	@Override
	public String getItem(int position) throws IndexOutOfBoundsException
	{
		
		return _data.get(position);
		
	}
	
	@Override
	public long getItemId(int position) throws IndexOutOfBoundsException
	{
		// Both branches return the position itself, including for positions outside the list.
		long id = position;
		if( (position >= getCount()) || (position < 0) )
		{
			return id;
		}
		else
		{
			id = position;
		}
		return id;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Reuses a recycled row when one is given and inflates only when none is; with a single
		// view type any recycled row fits.
		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.list_faq, null);
		}

		TextView _textView = (TextView)convertView.findViewById(R.id.faqTitle);
		Log.v("FAQADAPTER", _data.get(position));
		_textView.setText(_data.get(position));
		return convertView;
	}
}
