/*
 * Converts a millisecond duration from the model into whole minutes for display, raising it to a
 * configured minimum, and multiplies minutes back to milliseconds.
 */
package com.renrilin.swt.form.converter;

public class DisplayMinutesNotMillis implements IConverter<Long> {

  private final long minimum;

  public DisplayMinutesNotMillis(long min) {
    minimum = min;
  }

  public Long fromControl(Long minutes) {
    // 60000 milliseconds per minute: 3 minutes gives 180,000.
    return minutes * 60000;
  }

  public Long toControl(Long millis) {
    if (millis == null) {
      return null;
    }
    // Truncates, so 90,000 ms shows as 1 minute before the minimum is applied; null stays null.
    long minutes = millis / 60000;
    if (minutes < minimum) {
      minutes = minimum;
    }
    return minutes;
  }

}
