/*
 * Config field that maps a Boolean setting onto a yes and a no button held in a ButtonGroup. A
 * null setting or no selection both end up as false or NO.
 */
package com.ixlatra.desktop.form;

import com.renrilin.config.ConfigItem;
import com.renrilin.swt.form.ConfigFormField;
import com.renrilin.swt.util.ButtonGroup;

import org.eclipse.swt.widgets.Button;

public class ConfigFormFieldButtonGroup extends ConfigFormField<Button, Boolean> {

    private final ButtonGroup<Button, YesNo> group = new ButtonGroup<Button, YesNo>();

    public ConfigFormFieldButtonGroup(ConfigItem<Boolean> model, Button yes, Button no) {
        // Null is passed to super and the model is attached only at the end. Field initializers
        // run after super returns, so group would not exist yet, and it must hold both buttons
        // with YES preselected before any value reaches setValueInControl.
        super(null, yes, no);
        group.add(yes, YesNo.YES);
        group.add(no, YesNo.NO);
        group.setSelection(YesNo.YES);
        setModel(model);
    }

    @Override
    protected Boolean getValueFromControl() {
        YesNo value = group.getSelection();
        // No selection in the group reads as false, not null.
        return value != null ? value.equals(YesNo.YES) : false;
    }

    @Override
    protected void setValueInControl(Boolean value) {
        // Null and false both select NO; only true selects YES.
        group.setSelection(value != null && value ? YesNo.YES : YesNo.NO);
    }

    public ButtonGroup<Button, YesNo> getButtonGroup() {
        return group;
    }

    @Override
    public boolean isEmpty() {
        // Never empty, because reading the control always gives true or false.
        return false;
    }

    private enum YesNo {
        YES, NO
    }
}
