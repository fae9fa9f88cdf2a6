/*
 * Lets the user pick which of their restorable computers to restore from and reports whether that
 * computer's archive on the destination computer can be read. All changes go through reset, which
 * refills the source list when asked or when it is empty, chooses the source, shows the
 * destination's name and shows why the archive is unavailable. It runs on a combo selection, on
 * show and on every computer list update while the panel is not disposed; each of these keeps the
 * current destination and source. The destination starts as this computer.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.Model;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.renrilin.event.IEvent;
import com.renrilin.swt.component.AppComposite;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Restore of one user's backed up files: the computer whose archive is read (the source), the
 * computer holding the archive (the destination) and whether that archive can be read now.
 */
public class RestorePanel extends AppComposite implements IModelObserver {

    /**
     * NO_ARCHIVE covers both no source and a destination missing from the source's restore
     * locations; NOT_CONNECTED covers a destination that is unknown, or that is neither this
     * computer nor connected.
     */
    public enum UnavailableReason {
        NONE, NO_ARCHIVE, NOT_CONNECTED
    }

    private final UserModel user;
    /**
     * Kept parallel to the combo items, so combo index i maps to sources.get(i); fillSources
     * clears and appends both together to keep them aligned.
     */
    private final List<Long> sources = new ArrayList<Long>();
    private final Combo sourceCombo;
    private final Label destination;
    private final Label status;
    /**
     * Boxed so that null means no source has been chosen.
     */
    private Long sourceGuid;
    private long destinationGuid;

    public RestorePanel(Composite parent, UserModel user) {
        super(parent, "RestorePanel", SWT.NONE);
        this.user = user;
        CPGridFormBuilder form = new CPGridFormBuilder(this);
        form.layout().columns(2);

        form.createLabel("source");
        sourceCombo = form.createCombo();
        form.layout(sourceCombo).fill(true, false);
        sourceCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                int i = sourceCombo.getSelectionIndex();
                if (i >= 0) {
                    // A combo choice keeps the destination and does not refill the list.
                    reset(destinationGuid, sources.get(i), false);
                }
            }
        });
        form.createLabel("destination");
        destination = form.createLabel();
        form.layout(destination).fill(true, false);

        status = form.createLabel();
        status.setFont(CPFont.DEFAULT);
        status.setForeground(CPColor.FADED_TEXT);
        form.layout(status).fill(true, false).span(2, 1);

        destinationGuid = ComputerListModel.getInstance().getMyComputer().getGuid();
        ComputerListModel.getInstance().addObserver(this);
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                ComputerListModel.getInstance().removeObserver(RestorePanel.this);
            }
        });
    }

    public static String getUnavailableReasonName(UnavailableReason reason) {
        // The text key is built from the constant's name, so NOT_CONNECTED reads
        // RestorePanel.unavailable.NOT_CONNECTED.
        return CPText.getString("RestorePanel.unavailable." + reason.name());
    }

    /**
     * The computer whose files are restored, null before one is chosen.
     */
    public ComputerModel getSource() {
        return sourceGuid != null ? ComputerListModel.getInstance().getComputer(sourceGuid) : null;
    }

    public UnavailableReason getUnavailableReason() {
        ComputerModel source = getSource();
        // The archive check comes first, so a destination that lacks the archive and is also
        // disconnected reports NO_ARCHIVE.
        if (source == null || !ComputerListModel.getInstance().getRestoreLocations(source.getGuid()).contains(destinationGuid)) {
            return UnavailableReason.NO_ARCHIVE;
        }
        ComputerModel dst = ComputerListModel.getInstance().getComputer(destinationGuid);
        // This computer counts as reachable without a connection.
        if (dst == null || !(dst.isSelf() || ComputerListModel.getInstance().isConnected(dst))) {
            return UnavailableReason.NOT_CONNECTED;
        }
        return UnavailableReason.NONE;
    }

    public boolean isArchiveAvailable() {
        return getUnavailableReason() == UnavailableReason.NONE;
    }

    /**
     * Reads the archive of the source kept on the destination; without a source the user's first
     * restorable computer is taken.
     */
    public void reset(long dstGuid, Long srcGuid, boolean refreshSources) {
        this.destinationGuid = dstGuid;
        // With refreshSources false and a list already filled, the combo is left as it is.
        if (refreshSources || sources.isEmpty()) {
            fillSources();
        }
        // With no source given and sources [7, 9], the source becomes 7; with no sources it stays
        // null and the status shows NO_ARCHIVE.
        this.sourceGuid = srcGuid != null ? srcGuid : (sources.isEmpty() ? null : sources.get(0));
        int index = sourceGuid != null ? sources.indexOf(sourceGuid) : -1;
        // A source that is not in the list leaves the combo selection unchanged.
        if (index >= 0) {
            sourceCombo.select(index);
        }
        ComputerModel dst = ComputerListModel.getInstance().getComputer(destinationGuid);
        destination.setText(dst != null ? dst.getDisplayName() : "");
        UnavailableReason reason = getUnavailableReason();
        // The status line is empty while the archive can be read.
        status.setText(reason == UnavailableReason.NONE ? "" : getUnavailableReasonName(reason));
        layout(true, true);
    }

    private void fillSources() {
        sources.clear();
        sourceCombo.removeAll();
        for (Long guid : ComputerListModel.getInstance().getRestorableComputers(user.getUserId())) {
            ComputerModel cm = ComputerListModel.getInstance().getComputer(guid);
            sources.add(guid);
            sourceCombo.add(cm.getDisplayName());
        }
    }

    public void onShow(IEvent event) {
        // Showing the panel reloads the sources but keeps the current choice when it is still
        // listed.
        reset(destinationGuid, sourceGuid, true);
    }

    public void modelUpdate(Model model) {
        if (!isDisposed()) {
            reset(destinationGuid, sourceGuid, true);
        }
    }
}
