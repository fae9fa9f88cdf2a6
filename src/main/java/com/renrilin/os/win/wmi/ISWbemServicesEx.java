package com.renrilin.os.win.wmi;

/**
 * The WMI scripting COM interface ISWbemServicesEx; ISWbemServicesExImpl makes its calls.
 */
public interface ISWbemServicesEx extends ISWbemServices {
}
