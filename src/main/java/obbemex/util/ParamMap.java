/*
 * Wraps a map from keys to string arrays and returns either the first value or the whole array for
 * a key.
 */
package obbemex.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parameter map holding the values of each key as a string array.
 */
public class ParamMap{
	public Map<String,String[]> map;

	public ParamMap(Map<String,String[]> map){
		this.map=map;
	}

	/**
	 * Copies each list into an array in a new HashMap; the boolean only tells this constructor
	 * apart from the other, since both map parameters erase to Map.
	 */
	public ParamMap(Map<String, List<String>> map, boolean v){
		this.map = new HashMap<String, String[]>();
		for(String key : map.keySet()){
			String[] value = map.get(key).toArray(new String[map.get(key).size()]);

			this.map.put(key, value);
		}
	}
	
	public String get(String key){
		String[] value = map.get(key);
		// An absent key gives null; otherwise the first element is returned.
		return value==null ? null : value[0];
	}
	
	public String[] getArray(String key){
		return map.get(key);
	}
}
