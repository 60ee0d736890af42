/*
 * Binds each stop record to a list row that shows the stop name and either the minutes remaining
 * or an arriving marker with the record's "UnKnow" value. "Estimate Time1" is shown as given
 * unless it is the string "null"; in that case "Estimate Time2" is read as an HH:mm clock time and
 * turned into minutes from now. Rows are recycled through a StatusHolder kept in each view's tag.
 */
package tw.com.ralvobex.bus;

import android.content.Context;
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

public class BusStatusDetailAdapter extends BaseAdapter implements
		CompoundButton.OnCheckedChangeListener {

	private LayoutInflater _inflater;
	private boolean[] checked;
	private List<Map<String, String>> busContent;

	public BusStatusDetailAdapter(final Context context,
			List<Map<String, String>> values) {
		_inflater = LayoutInflater.from(context);
		busContent = values;
		// Sized once from the list length at construction.
		checked = new boolean[busContent.size()];
	}

	@Override
	public int getCount() {
		return busContent.size();
	}

	@Override
	public Map<String, String> getItem(final int position)
			throws IndexOutOfBoundsException {
		return busContent.get(position);
	}

	@Override
	public long getItemId(final int position) throws IndexOutOfBoundsException {
		return position < getCount() && position >= 0 ? position : position;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		StatusHolder holder;
		// A fresh row is inflated only when there is none to recycle; otherwise its cached holder
		// is reused from the tag.
		if (convertView == null) {
			vi = _inflater.inflate(R.layout.bus_action_list_row, null);

			holder = new StatusHolder();

			holder.tvBusName = (TextView) vi.findViewById(R.id.name_of_bus);
			holder.tvEstimateTime = (TextView) vi
					.findViewById(R.id.number_of_minute);
			holder.tvComing = (TextView) vi.findViewById(R.id.bus_coming_bg);
			holder.tvBusId = (TextView) vi.findViewById(R.id.bus_id);
			holder.tvMinText = (TextView) vi.findViewById(R.id.min);

			vi.setTag(holder);
		} else {
			holder = (StatusHolder) vi.getTag();
		}

		Map<String, String> _item = getItem(position);
		String time;

		holder.tvBusName.setText(_item.get("Lane Name"));

		// Example: Time1 "null", Time2 "14:05" with the device at 14:00 gives "5" minutes; if it
		// gives "0", the arriving marker is shown instead.
		if (_item.get("Estimate Time1").equals("null")) {
			time = convertTimeFormat(_item.get("Estimate Time2"));
			if (checkBusComing(time)) {
				holder.tvComing.setVisibility(View.VISIBLE);
				holder.tvMinText.setVisibility(View.INVISIBLE);
				holder.tvBusId.setText(_item.get("UnKnow"));
			} else {
				holder.tvComing.setVisibility(View.INVISIBLE);
				holder.tvMinText.setVisibility(View.VISIBLE);
				holder.tvBusId.setText("");
				holder.tvEstimateTime
						.setText(convertTimeFormat(_item.get("Estimate Time2")));
			}
		} else {
			time = _item.get("Estimate Time1");
			if (checkBusComing(time)) {
				holder.tvComing.setVisibility(View.VISIBLE);
				holder.tvMinText.setVisibility(View.INVISIBLE);
				holder.tvBusId.setText(_item.get("UnKnow"));
			} else {
				holder.tvComing.setVisibility(View.INVISIBLE);
				holder.tvMinText.setVisibility(View.VISIBLE);
				holder.tvBusId.setText("");
				holder.tvEstimateTime.setText(_item.get("Estimate Time1"));
			}
		}

		return vi;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}

	private void initCheckState() {
		for (boolean _initState : checked) {

		}
	}

	// An estimate of "0" minutes means the bus is arriving now
	private boolean checkBusComing(String _timeCheck) {

		// Only the exact string "0" counts; "--" or "00" are treated as not arriving.
		if (_timeCheck.equals("0")) {
			return true;
		} else {
			return false;
		}
	}

	// Minutes from the device time until the given HH:mm time,
	// "--" when unknown, not in HH:mm form or already passed
	private String convertTimeFormat(final String _time) {
		if (_time.equals("null")) {
			return "--";
		} else {
			// Device time is first formatted to HH:mm and parsed back, so seconds are dropped and
			// both dates fall on the same base day in the same zone.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			Date dt = new Date();
			String deviceTime = sdf.format(dt);
			String after = null;
			Date dt1 = null;
			Date dt2 = null;

			try {
				dt1 = sdf.parse(deviceTime);
				dt2 = sdf.parse(_time);

				Long timeP = dt2.getTime() - dt1.getTime();

				// Example: device 14:00 and target 14:07 give 420000 ms, so "7"; device 23:50 and
				// target 00:05 give a negative difference, so "--".
				if (timeP >= 0) {
					Long min = (timeP / 1000) / 60;
					after = min.toString();
				} else {
					after = "--";
				}
			} catch (Exception e) {
				after = "--";
			}

			return after;
		}
	}
}
