package tw.com.ralvobex.news;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The items of the news RSS feed, each a map with keys title, pubDate, keywords, description and category. */
public class RssFeed {
	// the spinner's "all categories" entry
	public static final String ALL = "全部類別";
	/**
	 * Callers get copies of the item maps, so changing a returned map leaves this list's maps
	 * unchanged.
	 */
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

	void addItem(Map<String, Object> item) {
		items.add(item);
	}

	// all items for ALL, otherwise the items of one category
	public List<Map<String, Object>> getAllItemsForListView(String category) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> item : items) {
			// category must not be null: ALL.equals(null) is false, and category.equals then
			// throws.
			if (ALL.equals(category) || category.equals(item.get("category")))
				list.add(new HashMap<String, Object>(item));
		}
		return list;
	}
}
