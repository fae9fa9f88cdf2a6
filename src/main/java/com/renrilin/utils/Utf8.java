package com.renrilin.utils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Keep UTF-8 a part of JAVA even tho it always should be, that is as good word to search ;-)
 */

public class Utf8 {

  public static final String UTF8 = "UTF-8";

  public static byte[] getBytes(String str) {
    if (str == null) {
      return "".getBytes();
    }
    try {
      return str.getBytes(UTF8);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("UTF8 Exception! str=" + str, e);
    }
  }

  public static String newString(byte[] bytes) {
    try {
      return new String(bytes, UTF8);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("UTF8 Exception! " + Arrays.toString(bytes), e);
    }
  }

}
