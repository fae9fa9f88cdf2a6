package com.renrilin.os.win.wmi;

/**
 * The WMI scripting COM interface ISWbemObjectEx; ISWbemObjectExImpl makes its calls.
 */
public interface ISWbemObjectEx extends ISWbemObject {
}
