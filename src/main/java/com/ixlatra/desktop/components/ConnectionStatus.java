/*
 * Shows a read-only line of text saying whether the given computer is connected. While connected
 * it adds how long the connection has lasted; while disconnected it adds how long until the next
 * reconnect and shows a Retry button. The constructor builds the two-column form, registers this
 * component as an observer of the computer model (removing it again on dispose), then renders
 * once. Model updates and periodic UI refresh events both go through refreshStatus and then re-lay
 * out the whole tree, so the button's visibility change takes effect.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.service.CPText;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.Time;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

public class ConnectionStatus extends AppComposite implements IModelObserver {
    private static final Logger log = LoggerFactory.getLogger(ConnectionStatus.class.getName());

    /**
     * Set once in the constructor, which dereferences it when adding the observer, so the
     * constructor needs a non-null model even though refreshStatus and the Retry handler check for
     * null.
     */
    private ComputerModel computer = null;
    private final CPGridFormBuilder form;
    private final Text connectionStatus;
    private final Button retryButton;

    public ConnectionStatus(AppComposite parent, ComputerModel lComputer) {
        super(parent, parent.getId(), SWT.NONE);
        setBackground(parent.getBackground());

        // self lets the anonymous listeners below reach this component's fields.
        final ConnectionStatus self = this;
        computer = lComputer;

        // Note: connected/disconnected actually means that we, as a client, are connected or disconnected from the
        //       backup archive that we're looking at.

        form = new CPGridFormBuilder(this);
        form.layout().compact().columns(2);

        connectionStatus = form.createTextInputReadOnly();
        form.layout(connectionStatus).fill(true, false).indent(0, 1);

        retryButton = form.createButton("connection.retry");
        retryButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (self.computer != null) {
                    log.info("User clicked 'Retry' for guid=" + self.computer.getGuid());
                    // Asks the shared services object to reconnect by GUID; the button is hidden
                    // only by a later refresh that finds the computer connected.
                    Services.getInstance().sendComputerConnect(self.computer.getGuid());
                }

            }
        });

        computer.addObserver(this);
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                // Unregistering on dispose stops the model from calling back into a disposed
                // widget.
                self.computer.removeObserver(self);
            }
        });

        // Renders the initial text before any model notification arrives.
        handleModelUpdate(computer);

        // Refresh our elapsed-time display once a minute.
        scheduleRefresh(60000);
    }

    public void handleModelUpdate(ComputerModel model) {
        refreshStatus();
        layout(true, true);
    }

    public void handleEvent(UIRefreshEvent event) {
        refreshStatus();
        layout(true, true);
    }

    private void refreshStatus() {
        if (computer == null) {
            return;
        }

        String connectedText = "";
        final boolean connected = ComputerListModel.getInstance().isConnected(computer);
        if (connected) {
            // A connected time of zero or less means the start is unknown, so the text carries no
            // duration.
            if (computer.getConnectedTimeInMillis() <= 0) {
                connectedText = CPText.getString("connection.connectedUnknownDuration");
            } else {
                // Example: connected 90 000 ms ago gives a duration of 90 000, which
                // getElapsedTimeString formats.
                final long duration = Time.getNowInMillis() - computer.getConnectedTimeInMillis();
                final String duractionText = CPText.getElapsedTimeString(duration, true);
                connectedText = CPText.getString("connection.connected", duractionText);
            }
        } else {
            // When disconnected, the duration counts forward to the scheduled reconnect time
            // rather than back from a past event.
            long duration = computer.getReconnectTime() - Time.getNowInMillis();
            String duractionText = CPText.getElapsedTimeString(duration, true);
			connectedText = CPText.getString("connection.disconnected", duractionText);
        }

        SWTUtil.setText(connectionStatus, connectedText);
		// Retry is visible only while disconnected; the layout(true, true) call made after
		// refreshStatus applies the change.
		form.layout(retryButton).visible(!connected);
    }
}
