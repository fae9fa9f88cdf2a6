/*
 * Shows one checkbox per computer that can receive the edited backup set, or that already is one
 * of its destinations, and edits the set's destination map directly when a box is ticked or
 * cleared. The portlet observes both the set model and the computer list, and an update from
 * either rebuilds all the checkboxes through refresh. The dispose listener drops both observers.
 * Each change is reported as a ModifyEvent carrying the box to the listeners registered with
 * addFormListeners.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.backup.config.DestinationConfig;
import com.renrilin.backup.config.DestinationsConfigMap;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.FormEvent;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * The destinations a backup set may back up to, a checkbox each. Ticking one adds it to the
 * edited set; the form listeners hear a ModifyEvent.
 */
public class SettingsBackupDestinationsPortlet extends StyleableGroup implements IModelObserver {

    private final BackupSetConfigModel set;
    private final CPGridFormBuilder form;
    /**
     * Listeners told of each checkbox change; they are added from outside and never removed here.
     */
    private final List<FormEvent.Listener> formListeners = new ArrayList<FormEvent.Listener>();

    public SettingsBackupDestinationsPortlet(AppComposite parent, SettingsBackupTab tab, BackupSetConfigModel set) {
        super(parent, tab.getId(), SWT.NONE);
        this.set = set;
        setTitleFont(CPFont.PORTLET_TITLE);
        setTitleColor(CPColor.PORTLET_TITLE);
        setBorderColor(CPColor.PORTLET_BORDER);
        setFillColor(CPColor._CommonColor.WHITE);
        setBorderWidth(1);
        setTitle(getString("Destinations.title"));
        form = new CPGridFormBuilder(this);
        form.layout().columns(2);

        // Registering before the first refresh lets later model updates rebuild the list; the
        // dispose listener below undoes both registrations so the models stop holding the disposed
        // portlet.
        set.addObserver(this);
        ComputerListModel.getInstance().addObserver(this);
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                SettingsBackupDestinationsPortlet.this.set.removeObserver(SettingsBackupDestinationsPortlet.this);
                ComputerListModel.getInstance().removeObserver(SettingsBackupDestinationsPortlet.this);
            }
        });
        // Builds the boxes now; when the model has no set yet, nothing is drawn until a set model
        // update arrives.
        refresh();
    }

    public void addFormListeners(FormEvent.Listener l) {
        formListeners.add(l);
    }

    public void handleModelUpdate(BackupSetConfigModel model) {
        refresh();
    }

    public void handleModelUpdate(ComputerListModel model) {
        refresh();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A locked destination map keeps every checkbox disabled even while the portlet is
        // enabled; with no set, only the enabled flag counts.
        final boolean locked = set.hasSet() && set.getSet().destinations.isLocked();
        for (Control c : getChildren()) {
            c.setEnabled(enabled && !locked);
        }
    }

    private void refresh() {
        if (isDisposed() || !set.hasSet()) {
            return;
        }
        // Every child is disposed and rebuilt, so the boxes always match the current set and
        // computer list; selection state comes from the destination map, not from the old boxes.
        for (Control c : getChildren()) {
            c.dispose();
        }
        final DestinationsConfigMap destinations = set.getSet().destinations;
        for (final ComputerModel cm : ComputerListModel.getInstance().getComputerModelsClone()) {
            // A computer that is no longer an available target still gets a box while the set
            // backs up to it, so the user can see and clear it; an unavailable computer that is
            // not a destination is skipped.
            if (!cm.isAvailableTarget() && !destinations.containsKey(cm.getGuid())) {
                continue;
            }
            final Button box = form.createCheckbox();
            box.setText(cm.getDisplayName());
            box.setSelection(destinations.containsKey(cm.getGuid()));
            box.setEnabled(!destinations.isLocked());
            box.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // The box's new state decides: ticked adds a DestinationConfig keyed by the
                    // computer's guid, cleared removes that guid, both in the destination map
                    // taken when the boxes were built.
                    if (box.getSelection()) {
                        destinations.add(new DestinationConfig(cm.getGuid()));
                    } else {
                        destinations.remove(cm.getGuid());
                    }
                    FormEvent.ModifyEvent event = new FormEvent.ModifyEvent(box);
                    for (FormEvent.Listener l : formListeners) {
                        l.handleEvent(event);
                    }
                }
            });
        }
        // A new layout is needed because the children were replaced.
        layout(true, true);
    }
}
