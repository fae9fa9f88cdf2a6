/*
 * Converts a byte count from the model into binary kilobytes for display and back, using 1024
 * bytes per kilobyte.
 */
package com.renrilin.swt.form.converter;

public class DisplayBinaryKiloBytesNotBytes implements IConverter<Integer> {

  public DisplayBinaryKiloBytesNotBytes() {

  }

  public Integer fromControl(Integer kb) {
    return kb * 1024; // convert kb to b
  }

  public Integer toControl(Integer b) {
    if (b == null) {
      return null;
    }
    // Integer division truncates, so 1500 bytes shows as 1; negative counts are shown as 0.
    int kb = b / 1024; // convert b to kb
    if (kb < 0) {
      kb = 0;
    }
    return kb;
  }

}
