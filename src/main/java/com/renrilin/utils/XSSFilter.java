package com.renrilin.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is used to filter scripting types to prevent XSS.
 */
public class XSSFilter {

   private static final Pattern xssFilter = Pattern.compile("((\\%3C)|&lt;|\\<).*?((\\%3E)|&gt;|\\>)");

   private XSSFilter() {

   }

   /**
    * filter(String s) - Takes a String and cleans it of any XSS attempts to run JavaScript.
    * 
    * @param s String to filter
    * @return String filtered String
    */
   public static String filter(String s) {
      String filteredText = null;
      if (s != null) {
         Matcher matcher = xssFilter.matcher(s);
         filteredText = matcher.replaceAll("");
         filteredText = fix(filteredText);
      }
      return filteredText;
   }

   /**
    * Translates the html characters to something that isn't harmful. We only substitute the ones we have
    * to.
    * 
    * @param toEncode
    * @return String
    */
   private static final String fix(String toEncode) {
      StringBuffer enc = new StringBuffer(toEncode.length());
      for (char ch : toEncode.toCharArray()) {
         switch (ch) {
            case '<':
               break;
            case '>':
               break;
            case '"':
               break;
            case '\'':
               enc.append('’');
               break;
            default:
               enc.append(ch);
         }
      }
      return enc.toString();
   }
}
