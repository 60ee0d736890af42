package tw.com.ralvobex.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import tw.com.ralvobex.app1999_android.R;

/**
 * Adapts a list of maps to a ListView, one row per map showing its title and pubDate values. Views
 * are recycled through convertView.
 */
public class CityNewsAdapter extends BaseAdapter
{
    private LayoutInflater _inflater;

	private List<Map<String, Object>> rssContent;
    /**
     * Keeps the caller's list itself rather than a copy, so the caller's later changes show after
     * notifyDataSetChanged.
     */
    public CityNewsAdapter(Context mContext,  List<Map<String, Object>> values)
   {
       _inflater = LayoutInflater.from(mContext);
       rssContent = values;
    }
    
@Override
    public int getCount() {
        return rssContent.size();
    }
@Override
   public  Map<String, Object> getItem(int position) throws IndexOutOfBoundsException {
       // A position outside 0..size-1 makes List.get throw.
       return rssContent.get(position);
    }
   @Override
   public long getItemId(int position) throws IndexOutOfBoundsException {
       // Ids are the row positions, so they are not stable when the list changes.
       return position;
    }

@Override
   public int getViewTypeCount() {
       return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is; only the two text fields are overwritten below.
            if (convertView == null) {
            convertView = _inflater.inflate(R.layout.rsscontent, null);
        }
        Map<String, Object> _item = getItem(position);
        TextView title = (TextView) convertView.findViewById(R.id.title);
        TextView pubdate = (TextView) convertView.findViewById(R.id.pubdate);
        
        // Every item must have non-null "title" and "pubDate" entries, or toString() throws.
        title.setText(_item.get("title").toString());	
        pubdate.setText(_item.get("pubDate").toString());	
        return convertView;
    }

}
