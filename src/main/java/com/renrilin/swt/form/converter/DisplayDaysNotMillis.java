/*
 * Converts a millisecond duration from the model into whole days for display, raising it to a
 * configured minimum, and multiplies days back to milliseconds.
 */
package com.renrilin.swt.form.converter;

public class DisplayDaysNotMillis implements IConverter<Long> {

  private final long minimum;

  public DisplayDaysNotMillis(long min) {
    minimum = min;
  }

  public Long fromControl(Long days) {
    // The long literal keeps the product in long arithmetic: 2 days gives 172,800,000 ms.
    return days * 24l * 60 * 60 * 1000;
  }

  public Long toControl(Long millis) {
    if (millis == null) {
      return null;
    }
    // Truncates to whole days: 129,600,000 ms (1.5 days) gives 1, which becomes 2 if the minimum
    // is 2.
    long days = millis / (24l * 60 * 60 * 1000);
    if (days < minimum) {
      days = minimum;
    }
    return days;
  }

}
