/*
 * Binds each map of a route list to a bus_action_row view showing its "Lane Name" and "Lane
 * Direction", reusing recycled rows through a BusHolder stored as the view tag.
 */
package tw.com.ralvobex.bus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import tw.com.ralvobex.app1999_android.R;

public class BusStatusAdapter extends BaseAdapter
implements CompoundButton.OnCheckedChangeListener
{
	/** Private parameter **/
	private LayoutInflater _inflater;
	private List<Map<String, String>> busContent;
	private boolean []checked;

	public BusStatusAdapter(Context context, List<Map<String, String>> values) {
		_inflater = LayoutInflater.from(context);
		// Stored as passed; must be non-null, since its size is read next.
		busContent = values;
		checked = new boolean[busContent.size()];


	}


	@Override
	public int getCount() {
		return busContent.size();
	}

	@Override
	public Map<String, String> getItem(int position) throws IndexOutOfBoundsException{
		// Positions outside 0..getCount()-1 throw IndexOutOfBoundsException from List.get.
		return busContent.get(position); 	
	}

	@Override
	public long getItemId(int position) throws IndexOutOfBoundsException{
		// The id is the position itself.
		return (position < getCount() && position >= 0) ? position : position; 
	}

	@Override
	public int getViewTypeCount() {
		// One row layout is used, so every recycled view's tag is a BusHolder.
		return 1;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		BusHolder holder;

		// Views are looked up only on first inflation; later bindings reuse the cached holder.
		if(vi == null) {
			vi = _inflater.inflate(R.layout.bus_action_row, null);
			holder = new BusHolder();
			holder.tvTitle	   		= (TextView)vi.findViewById(R.id.bus_route);
			holder.tvDirection   	= (TextView)vi.findViewById(R.id.stop2stop);

			
			vi.setTag(holder);
		}
		else {
			holder = (BusHolder)vi.getTag();
		}
		
		Map<String, String> _item = getItem(position);
		
			// A missing key gives null, which TextView shows as empty text.
			holder.tvTitle.setText(_item.get("Lane Name"));
			holder.tvDirection.setText(_item.get("Lane Direction"));

		return vi;
	}






    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    private void initCheckState() {
        for (boolean i : checked)
            ;
    }
}
