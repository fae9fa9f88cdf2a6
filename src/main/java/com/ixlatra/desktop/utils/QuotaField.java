/*
 * Form field that edits a user's offered storage in bytes through a text box in decimal gigabytes
 * plus a pair of radio buttons. Choosing automatic disables the text box and yields -1. Choosing
 * other enables it and takes the typed whole number of gigabytes.
 */
package com.ixlatra.desktop.utils;

import com.ixlatra.desktop.model.UserModel;
import com.renrilin.swt.form.ModelFormFieldTextLong;
import com.renrilin.swt.util.ButtonGroup;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

public class QuotaField extends ModelFormFieldTextLong<UserModel> {

    private enum SpaceOfferedButton {
        AUTOMATIC, OTHER
    };

    /**
     * Tracks which of the two buttons is selected; the selection, not the text, decides whether
     * the value is automatic.
     */
    private final ButtonGroup<Button, SpaceOfferedButton> spaceOfferedButtonGroup = new ButtonGroup<Button, SpaceOfferedButton>();

    public QuotaField(Text control, Button automatic, Button other) {
        this(control, automatic, other, null);
    }

    public QuotaField(Text control, Button automatic, Button other, UserModel model) {
        super(model, control);

        this.spaceOfferedButtonGroup.add(automatic, SpaceOfferedButton.AUTOMATIC);
        this.spaceOfferedButtonGroup.add(other, SpaceOfferedButton.OTHER);
        this.spaceOfferedButtonGroup.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The text box is usable only under OTHER; selecting and focusing its text lets
                // the user type over it at once.
                final boolean otherSelected = QuotaField.this.spaceOfferedButtonGroup.getSelection() == SpaceOfferedButton.OTHER;
                getControl().setEnabled(otherSelected);
                if (otherSelected) {
                    getControl().selectAll();
                    getControl().setFocus();
                }
            }
        });
        // Starts in the automatic state with an empty, disabled box.
        setValueInControl(-1L);
    }

    @Override
    protected Long getValueFromModel(UserModel model) {
        return model.getOfferedBytes();
    }

    @Override
    protected void setValueInControl(Long value) {
        Text control = getControl();
        // Integer division truncates: 2,500,000,000 bytes shows 2, while anything under
        // 1,000,000,000, including -1, counts as automatic.
        final long allowedGigaBytes = value / 1000000000;
        if (allowedGigaBytes > 0) {
            this.spaceOfferedButtonGroup.setSelection(SpaceOfferedButton.OTHER);
            SWTUtil.setText(control, "" + allowedGigaBytes);
        } else {
            this.spaceOfferedButtonGroup.setSelection(SpaceOfferedButton.AUTOMATIC);
            SWTUtil.setText(control, "");
        }
        control.setEnabled(allowedGigaBytes > 0);
    }

    @Override
    public Long getValueFromControl() {
        if (this.spaceOfferedButtonGroup.getSelection() == SpaceOfferedButton.AUTOMATIC)
            return -1L;
        // Under OTHER, a blank or non-numeric box also gives -1; "3" gives 3,000,000,000.
        long offeredBytes = -1;
        String offerGigaBytesValue = getControl().getText();
        if (LangUtils.hasValue(offerGigaBytesValue)) {
            try {
                offeredBytes = Long.parseLong(offerGigaBytesValue) * 1000000000;
            } catch (NumberFormatException e) {
                return -1L;
            }
        }
        return offeredBytes;
    }

}
