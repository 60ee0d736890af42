/*
 * Supplies one list row per stop name, inflating mrt_bus_list_row and keeping its stop_name view
 * in an MrtBusHolder tag so a recycled row skips findViewById. The count and the items come
 * straight from the array given to the constructor.
 */
package tw.com.ralvobex.mrt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import tw.com.ralvobex.app1999_android.R;

public class MrtBusSearchAdapter extends ArrayAdapter<String> {
	
    private LayoutInflater _inflater;
    private String[] list;
    private boolean[] checked;    

	/**
	 * The resource id only reaches the base class; getView never uses it.
	 */
	public MrtBusSearchAdapter(Context context, int textViewResourceId, String[] objects) {
		super(context, textViewResourceId, objects);
		_inflater = LayoutInflater.from(context);
		list = objects;	
	}
    @Override
    public int getCount() {
    	return list.length;
    }

    @Override
    public String getItem(int position) throws IndexOutOfBoundsException{
        return list[position];
    }

    @Override
    public long getItemId(int position) throws IndexOutOfBoundsException{
    	// Both branches yield position, so the id always equals the position and no range is
    	// enforced.
    	return (position < this.getCount() && position >= 0) ? position : position;
    }

    @Override
    public int getViewTypeCount(){
        // With one type, any recycled row can be reused for any position.
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	 // Check if an existing view is being reused, otherwise inflate the view
    	View vi = convertView;
    	MrtBusHolder holder;
    
    	if (vi == null) {
	        vi = _inflater.inflate(R.layout.mrt_bus_list_row, null);
	
	        holder = new MrtBusHolder();
	        holder.tvBusName = (TextView) vi.findViewById(R.id.stop_name);
	        	        
	        vi.setTag(holder);
    	} else {
	        // Works because every view handed back for recycling was built above with an
	        // MrtBusHolder tag.
	        holder = (MrtBusHolder)vi.getTag();
    	}
    	// Get the String item to display
    	String _item = getItem(position);
    
    	// Set the values of the view
    	holder.tvBusName.setText(_item);

    	return vi;
    }  
}
