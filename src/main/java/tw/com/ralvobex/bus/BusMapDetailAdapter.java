/*
 * Binds a list of string maps, one per row, to bus_stops_nearby_list_row views. Each row shows a
 * route number, its source and destination, and a go or back direction. It also shows either a
 * minute estimate or a coming indicator, chosen from two estimate fields. getView reuses recycled
 * rows through a BusMapHolder tag, convertTimeFormat turns an "HH:mm" clock value into minutes
 * from now, and checkBusComing treats "0" as an arriving bus.
 */
package tw.com.ralvobex.bus;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.utilities.App;

public class BusMapDetailAdapter extends BaseAdapter
implements CompoundButton.OnCheckedChangeListener
{
	/** Private parameter **/
	private LayoutInflater _inflater;
	/**
	 * Stored as passed; must be non-null because the constructor reads its size.
	 */
	private List<Map<String, String>> busContent;
	/**
	 * One flag per row, sized to the list at construction and set false by initCheckState.
	 */
	private boolean []checked;

	public BusMapDetailAdapter(Context context, List<Map<String, String>> values) {
		_inflater = LayoutInflater.from(context);
		busContent = values;
		checked = new boolean[busContent.size()];
		initCheckState();
	}



	@Override
	public int getCount() {
		return busContent.size();
	}

	@Override
	public Map<String, String> getItem(int position) throws IndexOutOfBoundsException{
		// A position outside 0..getCount()-1 throws IndexOutOfBoundsException from List.get.
		return busContent.get(position); 	
	}

	@Override
	public long getItemId(int position) throws IndexOutOfBoundsException{
		return (position < getCount() && position >= 0) ? position : position; 
	}

	@Override
	public int getViewTypeCount() {
		// Only one row layout is used, so every recycled view carries a BusMapHolder tag.
		return 1;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		BusMapHolder holder;

		// Views are looked up only when a row is first inflated; recycled rows get their holder
		// back from the tag.
		if(vi == null) {
			vi = _inflater.inflate(R.layout.bus_stops_nearby_list_row, null);
			holder = new BusMapHolder();

			holder.tvBusNum	   		= (TextView)vi.findViewById(R.id.route_number);
			holder.tvSource   		= (TextView)vi.findViewById(R.id.route_from);
			holder.tvDestionation   = (TextView)vi.findViewById(R.id.route_to);
			holder.tvEstimateTime 	= (TextView)vi.findViewById(R.id.number_of_minute);
			holder.tvDirection	 	= (TextView)vi.findViewById(R.id.route_direction);
			holder.tvComing = (TextView)vi.findViewById(R.id.bus_map_coming_bg);
			
			vi.setTag(holder);
		}
		else {
			holder = (BusMapHolder)vi.getTag();
		}

		Map<String, String> _item = getItem(position);

		holder.tvBusNum.setText(_item.get("Lane Name"));
		holder.tvSource.setText(_item.get("Lane Source"));
		holder.tvDestionation.setText(_item.get("Lane Destination"));

		String time;
		// Any value other than "1" reads as back; a map without this key throws
		// NullPointerException here.
		if (_item.get("Go Or Back").equals("1")){
			holder.tvDirection.setText(App.getContext().getResources().getString(R.string.bus_go));
			holder.tvDirection.setTextColor(Color.GREEN);
		}
		else{
			holder.tvDirection.setText(App.getContext().getResources().getString(R.string.bus_back));
			holder.tvDirection.setTextColor(Color.RED);
		}
		
		// The literal string "null" marks a missing first estimate, and the second one is then
		// converted from a clock time. For example, at 14:05 the value "14:12" becomes "7" and is
		// shown, while "14:05" becomes "0" and shows the coming view instead.
		if (_item.get("Estimate Time1").equals("null")){
			time = convertTimeFormat(_item.get("Estimate Time2"));
			if(checkBusComing(time)) {
				// Only the not-coming branches write tvEstimateTime, so here the row keeps the
				// text it last had.
				holder.tvComing.setVisibility(View.VISIBLE);
			}
			else {
				holder.tvComing.setVisibility(View.INVISIBLE);
				holder.tvEstimateTime.setText (convertTimeFormat(_item.get("Estimate Time2")));
			}
			
		}
		else {
			// The first estimate is compared and shown without conversion.
			time = _item.get("Estimate Time1");
			if(checkBusComing(time)) {
				holder.tvComing.setVisibility(View.VISIBLE);
			}
			else {	
				holder.tvComing.setVisibility(View.INVISIBLE);
				holder.tvEstimateTime.setText(_item.get("Estimate Time1"));
			}
		}
		
		return vi;
	}


	

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	private void initCheckState() {
		for (int i = 0; i < checked.length; i++)
			checked[i] = false;
	}
	
	private boolean checkBusComing (String _timeCheck) {
		
		// Only the exact string "0" counts, so "00" or " 0" do not, and null throws.
		if (_timeCheck.equals("0"))
			return true;
		else 
			return false;
	}
	
	/**
	 * Returns "--" for "null" or a time earlier than the device clock, whole minutes otherwise;
	 * both sides are parsed as "HH:mm" on the same day, so a time after midnight reads as past. A
	 * time that does not parse gives "--" as well.
	 */
	private String convertTimeFormat (String _time) {
		
		String minString = null;
		
		if (_time.equals("null"))
			minString = "--";
		else {
			// Formatting the current time and parsing it back puts both dates on the same base day
			// with seconds dropped, so the difference is whole minutes.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			Date dt = new Date();
			String deviceTime = sdf.format(dt);


			try {
				Date dt1 = sdf.parse(deviceTime); 
				Date dt2 = sdf.parse(_time);
				Long timeP = dt2.getTime()- dt1.getTime();

				if (timeP >= 0){
					// For example, 14:05 now and "14:30" give 1,500,000 ms, then 1,500 s, then 25
					// minutes.
					Long min = timeP/1000;
					min = min/60;
					minString = min.toString();
				}
				else {
					minString = "--";
				}
			}
			catch (Exception e) {
				minString = "--";
			} 
		}
		
		return minString;
	}
}
