/*
 * Flattens the grouped detail map from ServiceMapDetail into one list row per value, and renders
 * each row with an icon and a hidden action tag. The constructor walks the group keys in a fixed
 * order, so rows appear as phones, address, URL, MRT stations, then bus routes; entries inside one
 * group follow HashMap iteration order. getView reads the single key of each row map to choose
 * both the icon and the tag that the activity's click listener switches on.
 */
package tw.com.ralvobex.map;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.com.ralvobex.app1999_android.R;

public class ServiceMapDetailAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener{
	
	Map<String,String> _tempMap;
	
	private LayoutInflater _inflater;
	private Map<String,Map<String,String>> mData;
	/**
	 * This array sets the display order of the groups.
	 */
	private String[] mTitleKeys = { "TEL", "ADDRESS","URL","MRT","BUS"};
	String iconKey;
	
	/**
	 * Each element is a single-entry map such as {tel1=value}, one per list row.
	 */
	private List<Map<String, String>> ListContent = new ArrayList<Map<String,String>>();
	
	private boolean[] checked;
	
	public ServiceMapDetailAdapter(Context context,Map<String,Map<String,String>> values)
	{
		 _inflater = LayoutInflater.from(context);
		 mData = values;
		 
		 Map<String,String> map = new HashMap<String,String>();
		 // one single-entry row per value, in the order of mTitleKeys
		 for (int i = 0; i < mTitleKeys.length; i++) {
	         // Groups absent from the input map are skipped. For example, when there is no station
	         // array, no MRT rows appear.
	         map = mData.get(mTitleKeys[i]);
	         if (map != null) {
	            for (String key : map.keySet()) {
	                String value = map.get(key);
                    Map<String,String> row = new HashMap<String,String>();	                    
                    row.put(key, value);
                    ListContent.add(row);
	            }
	          }
	        }
		 Log.d("jdoe", ListContent.toString());
		 
	}
	
	@Override
	public int getCount() {
		return ListContent.size();
	}

	@Override
	public Map<String,String> getItem(int position) throws IndexOutOfBoundsException {
		
		return ListContent.get(position);
		
	}

	@Override
	public long getItemId(int position) throws IndexOutOfBoundsException {
		if (position < getCount() && position >= 0)
			return position;
		else
			return position;
	}
	
	@Override
	public int getViewTypeCount(){
		return 1;
	}
	
	private void initCheckState(){
		
		for(boolean _check : checked){
			_check = false;
		}
	}
	
	 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		BusHolder holder;
		View vi = convertView;
		
	  	// The holder caches the three child views, so recycled rows skip the findViewById lookups.
	  	if (vi == null) {
	  		vi = _inflater.inflate(R.layout.mapdetail_list_row, null);

	  		
	  		holder = new BusHolder();
	  		holder.tvTitle = (TextView) vi.findViewById(R.id.descr);
	  		holder.ivIcon = (ImageView) vi.findViewById(R.id.type_icon);
	  		holder.tvTag = (TextView) vi.findViewById(R.id.tag);
	  		
	  		vi.setTag(holder);

	  	} else {
	  		holder = (BusHolder) vi.getTag();
	  	}
	  	
	  	Map<String,String> _item = getItem(position);
	  	// Every row map holds exactly one entry, so this loop runs once and leaves iconKey set to
	  	// that entry's key.
	  	for(String key : _item.keySet()){
	  		holder.tvTitle.setText(_item.get(key));
	  		iconKey = key;
	  	}
	  				
		// the tag tells ServiceMapDetail which action the row triggers
		if(iconKey.contains("tel")){
  			holder.ivIcon.setBackgroundResource(R.drawable.u360_map_form_phone);
  			holder.tvTag.setText("0");
  		}else if(iconKey.contains("address")){
  			holder.ivIcon.setBackgroundResource(R.drawable.tinyicon_add);
  			holder.tvTag.setText("1");
  		}else if(iconKey.contains("url")){
  			holder.ivIcon.setBackgroundResource(R.drawable.u360_map_form_web);
  			holder.tvTag.setText("2");
  		}else if(iconKey.contains("mrt")){
  			holder.ivIcon.setBackgroundResource(R.drawable.tinyicon_krt);
  			holder.tvTag.setText("3");
  		}else if(iconKey.contains("bus")){
  			holder.ivIcon.setBackgroundResource(R.drawable.tinyicon_bus);
  			holder.tvTag.setText("4");
  		}
  		
		return vi;
	}
	
		
	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		
	}
		
	
	
	
}
