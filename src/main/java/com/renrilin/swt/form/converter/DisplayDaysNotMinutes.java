/*
 * Converts a minute count from the model into whole days for display, raising it to a configured
 * minimum, and converts days back to minutes.
 */
package com.renrilin.swt.form.converter;

public class DisplayDaysNotMinutes implements IConverter<Integer> {

  private final int minimum;

  public DisplayDaysNotMinutes(int min) {
    minimum = min;
  }

  public Integer fromControl(Integer days) {
    // Computed in long and cast back; this works out to days times 1440, so 2 days gives 2880
    // minutes.
    return (int)(days * 24L * 60 * 60 * 1000 / 60 / 1000);
  }

  public Integer toControl(Integer minutes) {
    if (minutes == null) {
      // A missing model value shows the minimum rather than null.
      return minimum;
    }
    // Equivalent to minutes / 1440 truncated: 2000 minutes gives 1 day.
    int days = (int)(minutes * 60L * 1000 / 24 / 60 / 60 / 1000);
    if (days < minimum) {
      days = minimum;
    }
    return days;
  }

}
