/*
 * Composite holding a wrapping Link that displays a formatted path for a file. When the service
 * runs locally, the path is drawn as a hyperlink, and clicking it launches a file browser on the
 * file, or on its parent directory when launchParent is set. Otherwise the path is plain text with
 * no click handler. setFile rewrites the text on each call, and the click handler reads the
 * current file only at click time.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.actions.LaunchFileBrowserAction;
import com.ixlatra.desktop.model.SystemModel;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.GridLayoutBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

/**
 * Link to launch file browser or put label there if service is remote
 */
public class FileLink extends Composite {

    /**
     * Fixed at construction; when true, clicks open the file's parent instead of the file itself.
     */
    private final boolean launchParent;
    private final Link link;
    private String file;

    public FileLink(Composite parent) {
        // Without an explicit style, the parent's style bits are reused.
        this(parent, false, parent.getStyle());
    }

    public FileLink(Composite parent, boolean launchParent) {
        this(parent, launchParent, parent.getStyle());
    }

    public FileLink(Composite parent, int style) {
        this(parent, false, style);
    }

    public FileLink(Composite parent, boolean launchParent, int style) {
        super(parent, style);
        final FileLink self = this;
        this.launchParent = launchParent;
        new GridLayoutBuilder(this).compact();

        link = new Link(this, SWT.WRAP);
        new GridLayoutDataBuilder(link).fill(true, true);
        // The local check is made once here; setFile checks again on every call to choose between
        // link markup and plain text.
        if (SystemModel.getInstance().isServiceLocal()) {
            link.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    String f = self.file;
                    if (self.launchParent) {
                        // Example: "C:/docs/report.txt" opens "C:/docs".
                        f = new File(f).getParent();
                    }
                    ActionManager.run(new LaunchFileBrowserAction(f));
                }
            });
        }
    }

    public void setFont(Font font) {
        super.setFont(font);
        // Forwarded so the Link child renders with the same font as the composite.
        link.setFont(font);
    }

    public String getFile() {
        return this.file;
    }

    public void setFile(String file) {
        this.file = file;
        if (this.file != null) {
            // The displayed name is derived from the path, while getFile keeps returning the
            // unchanged string.
            String name = CPFormatter.getPath(this.file); // TODO use an educated guess for name length?
            name = SystemModel.transformMacRoot(name);
            if (SystemModel.getInstance().isServiceLocal()) {
                // Wrapping the name in <a> tags makes the Link draw all of it as clickable.
                SWTUtil.setText(link, "<a>" + name + "</a>");
            } else {
                SWTUtil.setText(link, name);
            }

        } else {
            // A null file clears the displayed text.
            SWTUtil.setText(link, "");
        }
    }

    public static void main(String[] args) {
        AppComposite app = AppComposite.createApp();
        FileLink link = new FileLink(app, false);
        link.setFile("C:/Documents and Settings/user/");

        app.getShell().setSize(400, 300);
        app.run();
    }
}
