/*
 * Binds a list of activity maps to ListView rows, each row showing a map's title, ActivePeriod and
 * Place values. The adapter keeps the caller's list by reference rather than copying it, so the
 * rows read that same list.
 */
package tw.com.ralvobex.activity;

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

/**
 * 本類別擴充BaseAdapter，並實作列舉活動
 */
public class CityActivityAdapter extends BaseAdapter implements
		CompoundButton.OnCheckedChangeListener {
	private List<Map<String, String>> rssContent;
	private LayoutInflater _inflater;
	private boolean[] checked;

	public CityActivityAdapter(Context context, List<Map<String, String>> values) {
		_inflater = LayoutInflater.from(context);
		rssContent = values;
		checked = new boolean[rssContent.size()];

		initCheckState();
	}

	@Override
	public int getCount() {
		return rssContent.size();
	}

	@Override
	public Map<String, String> getItem(int position)
			throws IndexOutOfBoundsException {
		// A position outside 0 to size-1 throws IndexOutOfBoundsException from the list.
		return rssContent.get(position);
	}

	@Override
	public long getItemId(int position) throws IndexOutOfBoundsException {

		// The position is returned as the id whether or not it is in range.
		if (position >= 0 && position < getCount()) {
			return position;
		}
		return position;

	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * 此方法會傳回列表中指定位置的畫面物件，設定好顯示的內容後傳回。
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;

		// 當頁面被畫滿之後，再拉回去時，前面已畫面過的Item 不會再重新產生，而是重複使用
		if (vi == null) 
		{
			vi = _inflater.inflate(R.layout.activity_information_list_row, null);
			holder = new ViewHolder();
			holder.tvEvent = (TextView) vi.findViewById(R.id.txt_event);
			holder.tvPeriod = (TextView) vi.findViewById(R.id.txt_period);
			holder.tvLocation = (TextView) vi.findViewById(R.id.txt_location);

			// The holder is stored as the tag so a recycled row reuses its three TextViews without
			// new lookups.
			vi.setTag(holder);
		} 
		else{

			holder = (ViewHolder) vi.getTag();
		}

		// 依據目前執行到的index 取得對應的Map 物件。
		Map<String, String> _item = getItem(position);

		String content = _item.get("title").concat("\n");
		String period = content.concat(_item.get("ActivePeriod"));

		// A map without a title makes the concat above throw NullPointerException before any text
		// is set.
		holder.tvEvent.setText(_item.get("title"));
		holder.tvPeriod.setText(_item.get("ActivePeriod"));
		holder.tvLocation.setText(_item.get("Place"));

		return vi;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}

	/**
	 * 初始化 CheckBox 狀態
	 */
	private void initCheckState() {
		for (boolean isOpen : checked) {
			isOpen = false;
		}
	}

}
