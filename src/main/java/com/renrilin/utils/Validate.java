package com.renrilin.utils;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.validation.rules.CreditCardRule;
import com.renrilin.validation.rules.EmailRule;
import com.renrilin.validation.rules.InetAddressRule;
import com.renrilin.validation.rules.PhoneNumberRule;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

public class Validate {
   private static final String RAW_SUFFIX = "...raw";

   /**
    * filter(String s) - Takes a String and cleans it of any XSS attempts to run JavaScript.
    * 
    * @param s String to filter
    * @return String filtered String
    */
   public static String filter(String s) {
      return XSSFilter.filter(s);
   }


   /**
    * filterNoEncode(String s) - Takes a String and cleans it of any XSS attempts to run JavaScript.  DOES NOT
    * HTML ENCODE
    * 
    * 
    * @param s String to filter
    * @return String processed string
    */
   public static String filterNoEncode(String s) {
      return XSSFilter.filter(s);
   }

   public static Map filterMap(Map map) {
      return filterMap(map, false);
   }


   /**
    * filterMap( Map map ) - Takes a Map and filters its values of any unwanted HTML
    * 
    * @param map Map to filter
    * @param addRaw Add the raw values with RAW_SUFFIX
    * @return Map filtered Map
    */
   public static Map filterMap(Map map, boolean addRaw) {
      Map rv = new HashMap();
      for (Object key : map.keySet()) {
         Object orig = map.get(key);
         Object value = orig;
         if (value instanceof Map) {
            value = filterMap((Map) value, true);
         } else if (value instanceof String) {
            value = filter((String) value);
         } else if (value instanceof List) {
            value = filterList((List) value);
         }

         if (addRaw && !LangUtils.equals(orig, value)) {
            rv.put(key + RAW_SUFFIX, orig);
         }

         rv.put(key, value);
      }

      return rv;
   }

   /**
    * filterList( List list ) - Takes a List and filters its values of any unwanted HTML
    * 
    * @param list List to process
    * @return List processed List
    */
   public static List filterList(List list) {
      LinkedList rv = new LinkedList(list);
      for (ListIterator rvIter = rv.listIterator(); rvIter.hasNext();) {
         Object value = rvIter.next();

         if (value instanceof Map) {
            value = filterMap((Map) value, true);
         } else if (value instanceof String) {
            value = filter((String) value);
         } else if (value instanceof List) {
            value = filterList((List) value);
         }

         rvIter.set(value);
      }

      return rv;
   }

   public static JSONObject filterJSON(JSONObject json) {
      JSONObject rv = null;

      // JSONObjects can represent null but they aren't a real object
      if (json.isNullObject()) {
         rv = null;
      } else {
         rv = new JSONObject();

         for (Object key : json.keySet()) {
            // Keys are defined to always be strings
            // We could filter these, but this could affect the rest of the system in bad ways!!!

            Object value = json.get(key);
            if (value instanceof String) {
               String orig = value.toString();
               String filteredString = filter(orig);
               rv.put(key, filteredString);
            } else if (value instanceof JSON) {
               rv.put(key, filterJSON((JSON) value));
            } else {
               // Non-recursive, non-string type, just pass on unfiltered
               // This should only be primitives like boolean, int, char, long, double, and others I can't think of
               rv.put(key, value);
            }
         }
      }

      return rv;
   }


   public static JSONArray filterJSON(JSONArray json) {
      JSONArray rv = new JSONArray();

      for (Object value : json) {
         if (value instanceof String) {
            String orig = value.toString();
            String filteredString = filter(orig);
            rv.add(filteredString);
         } else if (value instanceof JSON) {
            rv.add(filterJSON((JSON) value));
         } else {
            // Non-recursive, non-string type, just pass on unfiltered
            // This should only be primitives like boolean, int, char, long, double, and others I can't think of
            rv.add(value);
         }
      }

      return rv;
   }


   public static JSONNull filterJSON(JSONNull json) {
      return null;
   }


   public static JSON filterJSON(JSON json) {
      if (json instanceof JSONObject) {
         return filterJSON((JSONObject) json);
      } else if (json instanceof JSONArray) {
         return filterJSON((JSONArray) json);
      } else if (json instanceof JSONNull) {
         return filterJSON((JSONNull) json);
      } else {
         throw new DebugRuntimeException("Unhandled JSON type " + json.getClass());
      }
   }

   /*
    * This is a better set of helper methods in how they treat errors by adding the key to the error message map. Same
    * with the dates and the times. This is another solution to the other methods that allow the calling code to
    * determine what is right.
    */

   public static String requiredString(String key, Map params, Map errors) {
      String value = getParam(key, params);
      if (value == null || (value.length() < 1)) {
         errors.put(key, key);
      }
      return value;
   }

   public static String requiredString(String key, Map params, Map errors, int minLength, int maxLength) {
      String value = getParam(key, params);
      if (value == null || (value.length() < minLength) || (value.length() > maxLength)) {
         errors.put(key, key);
      }
      return value;
   }

   public static String optionalString(String key, Map params, Map errors) {
      return getParam(key, params);
   }

   public static String optionalString(String key, Map params, Map errors, int minLength, int maxLength) {
      String value = getParam(key, params);
      if (value != null) {
         if ((value.length() < minLength) || (value.length() > maxLength)) {
            errors.put(key, key);
         }
      }
      return value;
   }

   /**
    * Optional params can always just have their default values set before calling this function or afterwards as well.
    * 
    * @param key
    * @param params
    * @param errors
    * @return
    */
   public static String optionalString(String key, String defaultValue, Map params, Map errors) {
      String fromParams = getParam(key, params);
      if (fromParams == null) {
         return defaultValue;
      } else {
         return fromParams;
      }
   }


   /**
    * requiredBoolean( key , params, errors ) takes in a string ( typically check boxes ) and converts that string to
    * Boolean
    * 
    * @param key
    * @param params
    * @param errors
    * @return true or false
    */
   public static boolean requiredBoolean(String key, Map params, Map errors) {
      boolean result = false;
      String value = getParam(key, params);
      if (value == null) {
         errors.put(key, key);
      } else {
         if ("on".equals(value)) {
            value = "true";
         }
         result = Boolean.valueOf(value);
      }
      return result;
   }


   /**
    * Optional param where you can't set the default value to null. Instead of having to do this conversion, this
    * function helps case it easier. Note that if checkboxes are on the form, the type must be defined as value="true" in
    * them. Then this code checks for that.
    * 
    * i.e. <input name="bar" type="checkbox" value="true">
    * 
    * @param key
    * @param params
    * @param errors
    * @param defaultValue
    * @return
    */
   public static boolean optionalBooleanWithDefault(String key, Map params, Map errors, boolean defaultValue) {
      boolean result = defaultValue;
      String value = getParam(key, params);
      if (value != null) {
         if ("on".equals(value)) {
            value = "true";
         }
         result = Boolean.valueOf(value);
      }
      return result;
   }


   /**
    * optionalBoolean( key , params, errors ) takes the string representation of the value and returns the Boolean version.
    * If there is no value then null is returned back.
    * 
    * @param key
    * @param params
    * @param errors
    * @return
    */
   public static Boolean optionalBoolean(String key, Map params, Map errors) {
      Boolean result = null;
      String value = getParam(key, params);
      if ((value != null) && (value.length() > 0)) {
         if ("on".equals(value)) {
            value = "true";
         }
         result = Boolean.valueOf(value);
      }
      return result;
   }


   public static java.sql.Timestamp requiredDate(String key, Map params, Map errors) {
      return requiredDate(key, "MM/dd/yyyy", params, errors);
   }

   public static java.sql.Timestamp requiredDate(String key, String pattern, Map params, Map errors) {
      java.util.Date date = null;
      String value = getParam(key, params);
      if (value == null) {
         errors.put(key, key);
         return null;
      } else {
         try {
            date = Time.parseDateFromString(pattern, value);
         } catch (Exception e) {
            errors.put(key, key);
         }
      }

      java.sql.Timestamp stamp = null;
      if (date != null) {
         stamp = new java.sql.Timestamp(date.getTime());
      }

      return stamp;
   }

   public static java.sql.Timestamp optionalDate(String key, Map params, Map errors) {
      return optionalDate(key, "MM/dd/yyyy", params, errors);
   }

   public static java.sql.Timestamp optionalDate(String key, String pattern, Map params, Map errors) {
      String value = getParam(key, params);
      if (value == null) {
         return null;
      } else {
         java.util.Date date = null;
         try {
            date = Time.parseDateFromString(pattern, value);
         } catch (Exception e) {
            errors.put(key, key);
            return null;
         }

         java.sql.Timestamp stamp = null;
         if (date != null) {
            stamp = new java.sql.Timestamp(date.getTime());
         }

         return stamp;
      }
   }

   public static String optionalTime(String key, Map params, Map errors) {
      String time = null;
      String temp = getParam(key, params);

      if (temp != null && temp.length() > 0) {
         try {
            Time.parseDateFromString("HH:mm", temp);

            // Note: Parsing wouldn't fail if there was nothing after the colon (not sure how). Here, I make sure the
            // string length is <= 5
            if (temp.length() > 5) {
               throw new Exception("Length cannot be greater than 5");
            }

            time = temp;
         } catch (Exception e) {
            errors.put(key, key);
         }
      }

      return time;
   }


   /**
    * requiredInt( key, params, errors ) take the param value of key and make sure it is an integer. If not then return
    * error message and 0 value.
    * 
    * @param key
    * @param params
    * @param errors
    * @return
    */
   public static int requiredInt(String key, Map params, Map errors) {
      String value = getParam(key, params);
      int result = 0;
      try {
         result = Integer.parseInt(value);
      } catch (Exception e) {
         errors.put(key, key);
      }
      return result;
   }

   public static long requiredLong(String key, Map params, Map errors) {
      String value = getParam(key, params);
      long result = 0;
      try {
         result = Long.parseLong(value);
      } catch (Exception e) {
         errors.put(key, key);
      }
      return result;
   }

   public static Long optionalLong(String key, Map params, Map errors) {
      Long result = null;
      String value = getParam(key, params);
      if (value != null) {
         try {
            result = Long.valueOf(value);
         } catch (Exception e) {
            errors.put(key, key);
         }
      }
      return result;
   }

   public static int requiredInt(String key, Map params, Map errors, int min, int max) {
      String value = getParam(key, params);
      int result = 0;
      try {
         result = Integer.parseInt(value);
         if ((result < min) || (result > max)) {
            errors.put(key, key);
         }
      } catch (Exception e) {
         errors.put(key, key);
      }
      return result;
   }

   public static Integer optionalInt(String key, Map params, Map errors) {
      Integer result = null;
      String value = getParam(key, params);
      if (value != null) {
         try {
            result = Integer.valueOf(value);
         } catch (Exception e) {
            errors.put(key, key);
         }
      }
      return result;
   }

   public static int optionalIntWithDefault(String key, Map params, Map errors, int defaultValue) {
      Integer result = optionalInt(key, params, errors);
      return result != null ? result.intValue() : defaultValue;
   }

   public static Integer optionalInt(String key, Map params, Map errors, int min, int max) {
      Integer result = null;
      String value = getParam(key, params);
      if (value != null) {
         try {
            result = Integer.valueOf(value);
            requiredInt(key, params, errors, min, max);
         } catch (Exception e) {
            errors.put(key, key);
         }
      }
      return result;
   }

   public static double requiredDouble(String key, Map params, Map errors) {
      String value = getParam(key, params);
      double result = 0;
      try {
         result = Double.parseDouble(value);
      } catch (Exception e) {
         errors.put(key, key);
      }
      return result;
   }

   public static Double optionalDouble(String key, Map params, Map errors) {
      Double result = null;
      String value = getParam(key, params);
      if (value != null) {
         try {
            result = Double.valueOf(value);
         } catch (Exception e) {
            errors.put(key, key);
         }
      }
      return result;
   }

   public static float requiredFloat(String key, Map params, Map errors, float min, float max) {
      String value = getParam(key, params);
      float result = 0;
      try {
         result = Float.parseFloat(value);
         if ((result < min) || (result > max)) {
            errors.put(key, key);
         }
      } catch (Exception e) {
         errors.put(key, key);
      }
      return result;
   }

   public static Float optionalFloat(String key, Map params, Map errors) {
      Float result = null;
      String value = getParam(key, params);
      if (value != null) {
         try {
            result = Float.valueOf(value);
         } catch (Exception e) {
            errors.put(key, key);
         }
      }
      return result;
   }

   public static String getParam(String key, Map params) {

      Object o = params.get(key);
      String value = null;
      if (o instanceof Object[]) {
         value = ArrayUtils.toString((Object[]) o);
      } else {
         value = (o != null) ? o.toString() : null;
      }

      if (value != null) {
         value = value.trim();

         if (value != null && value.length() == 0) {
            value = null;
         }

      }
      return value;
   }

   /**
    * Returns the "raw" value of a param, based on the assumption that the XSSFilter filter stored both the filtered
    * value and the raw value. The callee should check the filtered value and only use getRawParam when you cannot live
    * with only a filtered value.
    * 
    * @param key Key of parameter.
    * @param params Request parameters.
    * @return If the XSSFilter stored a raw version of the parameter, it will be returned, otherwise it will fall back on
    *         getParam.
    */
   public static String getRawParam(String key, Map params) {
      String rawKey = key + RAW_SUFFIX;
      String value = getParam(rawKey, params);
      value = (value != null) ? value : getParam(key, params);
      return value;
   }

   /**
    * requiredPhoneNumber ensures phone number is valid
    * 
    * @param key
    * @param params
    * @param errors
    * @return
    */
   public static String requiredPhoneNumber(String key, Map params, Map errors) {
      String phoneNumber = requiredString(key, params, errors);
      if (phoneNumber != null) {
         if (!PhoneNumberRule.isValidNumber(phoneNumber)) {
            errors.put(key, key);
         }
      }
      return phoneNumber;
   }

   /**
    * requiredEmailAddress ensures a required email address is valid
    * 
    * @param key
    * @param params
    * @param errors
    * @return
    */
   public static String requiredEmailAddress(String key, Map params, Map errors) {
      String email = requiredString(key, params, errors);
      if (email != null) {
         if (!EmailRule.isValidEmail(email)) {
            errors.put(key, key);
         }
      } else {
         errors.put(key, key);
      }
      return email;
   }

   /**
    * requiredCreditCardNumber ensures a required credit card number is valid.
    * 
    * @param key
    * @param params
    * @param errors
    * @return
    */
   public static String requiredCreditCardNumber(String key, Map params, Map errors) {
      String number = requiredString(key, params, errors);
      if (number != null) {
         if (!CreditCardRule.isValidNumber(number)) {
            errors.put(key, key);
         }
      }
      return number;
   }

   /**
    * requiredCreditCardExpireDate ensures a required credit card expiration date is valid.
    * 
    * @param key
    * @param params
    * @param errors
    * @return
    */
   public static String requiredCreditCardExpireDate(String key, Map params, Map errors, String pattern) {
      String exp = requiredString(key, params, errors);
      if (exp != null) {
         if (!CreditCardRule.isValidExpiration(exp, pattern)) {
            errors.put(key, key);
         }
      }
      return exp;
   }


   public static String getInetAddress(String key, Map params, Map errors, boolean required, boolean portRequired,
         boolean allIpsAllowed, boolean localhostAllowed) {
      String address = optionalString(key, params, errors);
      if (LangUtils.hasValue(address)) {
         address = InetAddressRule.getTrimmedHostPort(address);
         if (!InetAddressRule.isValidAddress(address, portRequired, allIpsAllowed, localhostAllowed)) {
            errors.put(key, key);
         }
      } else if (required) {
         errors.put(key, key);
      }
      return address;
   }
}
