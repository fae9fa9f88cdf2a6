package com.renrilin.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Methods to help deal with Map structure
 */
public class MapUtil {

	/**
	 * dump the map to a string
	 * 
	 * @param map
	 * @return string representation of the map such as ::1::key=value, ::2::key=value
	 */
	public static String dump(Map map) {
		// A null map gives an empty string.
		StringBuffer result = new StringBuffer();

		if (map != null) {
			int count = 0;
			Iterator iter = map.keySet().iterator();
			while (iter.hasNext()) {
				Object key = iter.next();
				Object value = map.get(key);

				//we assume that the string values of the key and the value for the map 
				//can't include the separaters used in this method.
				String sKey = key != null ? key.toString() : null;
				String sValue = value != null ? value.toString() : null;

				// No separator after the last entry. For example, {a=1, b=2} gives "::1::a=1,
				// ::2::b=2".
				String delimeter = iter.hasNext() ? ", " : "";
				result.append("::" + ++count + "::" + sKey + "=" + sValue + delimeter);
			}
		}
		return result.toString();
	}

	/**
	 * HashMap order is unspecified, so the printed order can vary.
	 */
	public static void main(String[] args) {
		Map test = new HashMap();
		test.put("test1", "test1Value");
		test.put("test2", "test2Value");
		test.put("test3", null);

		System.out.println(dump(test));
	}

}
