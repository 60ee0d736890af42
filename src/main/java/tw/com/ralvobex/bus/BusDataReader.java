/*
 * Splits a character stream into records of named fields: '_' closes a field, stored without
 * commas under the next key, and '|' closes a record; text after the last '|' is dropped.
 */
package tw.com.ralvobex.bus;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BusDataReader
{
	public static List<Map<String, String>> sortToList(char[] _rawData, String[] _key)
	{
		List<Map<String, String>> listOfMaps = new ArrayList<Map<String, String>>();
		Map<String, String> textHash = new HashMap<String, String>();
		
		String _tempStr = "";
		int _insertCount = 0;
		for (char _temp : _rawData)
		{
			if (_temp == '_')
			{
				_tempStr = _tempStr.replace(",", "");
				Log.d("jdoe", _tempStr);
				textHash.put(_key[_insertCount], _tempStr);
				
				// Keys wrap only after the last one, never at '|', so keys {a,b} on "1_|2_|" give
				// {a=1} then {b=2}.
				_insertCount++;
				if (_insertCount == _key.length)
				{
					_insertCount = 0;
				}
				_tempStr = "";
			}
			else if (_temp == '|')
			{
				Log.d("jdoe hashmap", textHash.toString());
				listOfMaps.add(textHash);
				textHash = new HashMap<String, String>();
			}
			else
			{
				_tempStr = _tempStr.concat(String.valueOf(_temp));
			}
		}
		return listOfMaps;
	}
}
