/*
 * Shows a default string in the control whenever the model value is absent, and maps that default
 * back to null when reading the control, so the placeholder never reaches the model.
 */
package com.renrilin.swt.form.converter;

import com.renrilin.utils.LangUtils;

public class DefaultString implements IConverter<String> {

  private final String defaultValue;

  public DefaultString(String defValue) {
    this.defaultValue = defValue;
  }

  public String fromControl(String value) {
    // Text the user typed that equals the default also comes back as null.
    if (LangUtils.equals(value, defaultValue)) {
      return null;
    } else {
      return value;
    }
  }

  public String toControl(String value) {
    // Any value that LangUtils.hasValue rejects is replaced by the default.
    if (LangUtils.hasValue(value)) {
      return value;
    } else {
      return defaultValue;
    }
  }

}
