package com.renrilin.swt.layout;

import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class AbstractLayoutBuilder {

  private final Composite composite;

  /**
   * Groups are keyed by enum. Each list keeps insertion order and any duplicates.
   */
  private Map<Enum, java.util.List<Control>> controlGroups = new HashMap<Enum, java.util.List<Control>>();

  public AbstractLayoutBuilder(Composite composite) {
    this.composite = composite;
  }

  public Composite getComposite() {
    return composite;
  }

  /**
   * Returns a list of all the controls, effectively creating an easy way to manage multiple controls as a whole.
   */
  public java.util.List<Control> getGroupControls(Enum group) {
    // Returns a copy, so changing it leaves the group unchanged. An unknown group gives an empty
    // list.
    List<Control> result = new ArrayList<Control>();
    java.util.List<Control> controlsList = controlGroups.get(group);
    if (LangUtils.hasElements(controlsList)) {
      result.addAll(controlsList);
    }
    return result;
  }

  /**
   * Associates a group identifier with a list of controls. This helper method can be used to manage UI coponents as a
   * whole.
   */
  public void addGroupControls(Enum group, Control... controls) {
    // Appends to the group, creating its list on first use. The same control added twice appears
    // twice.
    java.util.List<Control> controlsList = controlGroups.get(group);
    if (controlsList == null) {
      controlsList = new ArrayList<Control>();
      controlGroups.put(group, controlsList);
    }
    for (Control c : controls) {
      controlsList.add(c);
    }
  }

  /**
   * A simple way to enable or disable a group of controls. The group id is an enum so that we could switch on it if we
   * want.
   */
  public void setEnabled(Enum group, boolean enabled) {
    // The group must have been registered with addGroupControls first.
    java.util.List<Control> controlsList = controlGroups.get(group);
    for (Control c : controlsList) {
      c.setEnabled(enabled);
    }
  }

  /**
   * A simple way to show or hide a group of controls. The group id is an enum so that we could switch on it if we
   * want.
   */
  public void setVisible(Enum group, boolean enabled) {
    // The group must have been registered with addGroupControls first.
    java.util.List<Control> controlsList = controlGroups.get(group);
    for (Control c : controlsList) {
      c.setVisible(enabled);
    }
  }
}
