/*
 * Builds the restore window for a user: a shell with the window background image, a right-aligned
 * logo, and a GuestRestoreBorder that frames a RestorePanel filling the rest. The constructor lays
 * everything out and calls the panel's onShow. open then places the shell centred over the parent
 * shell. selectSource points the panel at a source computer, with this machine as the destination.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPImage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageWidget;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.view.AppWindow;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Shell;

public class GuestRestoreWindow extends AppWindow {

    private static int WINDOW_WIDTH = 600;
    private static int WINDOW_HEIGHT = 610;

    private Shell parentShell;
    private final GridFormBuilder form;
    private RestorePanel panel;

    public GuestRestoreWindow( Shell parent, UserModel user ) {
        super( parent.getDisplay(), SWT.CLOSE | SWT.MIN | SWT.MAX | SWT.RESIZE );
        this.parentShell = parent;
        shell.setLayout( new FillLayout() );

        // Title
        String title = getString( "title", user.getDisplayName() );
        // The title is set only when the formatted string has a value; otherwise the shell keeps
        // its default text.
        if ( LangUtils.hasValue( title ) ) {
            getShell().setText( title );
        }

        // Background image
        Image bgImage = CPImage.getImage( "window_bg" );
        shell.setBackgroundImage( bgImage );
        shell.setBackgroundMode( SWT.INHERIT_FORCE );
        shell.setBackground( CPColor.BACKGROUND );

        // Main composite
        AppComposite main = new AppComposite( shell );
        main.setLayout( new GridLayout() );
        form = GridFormBuilder.createInstance( main );
        form.layout().compact().margin( 12, 0, 12, 12 );

        // Logo
        ImageWidget logo = new ImageWidget( main, CPImage.getImage( "logo_main" ), SWT.DOUBLE_BUFFERED );
        form.layout( logo ).fill( true, false ).align( SWT.RIGHT, SWT.DEFAULT );

        // Restore Panel
        GuestRestoreBorder border = new GuestRestoreBorder( main );
        GridFormBuilder borderForm = GridFormBuilder.createInstance( border );
        borderForm.layout().margin( 10, 10 );
        form.layout( border ).fill( true, true ).indent( 0, 6 );

        // The panel takes its own solid colour and INHERIT_NONE mode instead of the shell's
        // INHERIT_FORCE with the background image.
        panel = new RestorePanel( border, user );
        panel.setBackground( CPColor.BACKGROUND );
        panel.setBackgroundMode( SWT.INHERIT_NONE );
        borderForm.layout( panel ).fill( true, true );

        panel.onShow( null );
    }

    @Override
    public void open() {
        Rectangle displayArea = parentShell.getClientArea();
        int width = GuestRestoreWindow.WINDOW_WIDTH;
        int height = GuestRestoreWindow.WINDOW_HEIGHT;
        // Centres the window on the parent's client-area size, offset by the parent's location.
        // For example, a 1000x800 client area gives xCenter 200 and yCenter 95 for the 600x610
        // window, so a parent at (50, 40) puts the window at (250, 135).
        int xCenter = ( displayArea.width / 2 ) - ( width / 2 );
        int yCenter = ( displayArea.height / 2 ) - ( height / 2 );
        int x = parentShell.getLocation().x + xCenter;
        int y = parentShell.getLocation().y + yCenter;
        super.open( new Rectangle( x, y, width, height ) );
    }

    public void selectSource( Long srcGuid ) {
        // The destination is always this computer's guid, looked up from ComputerListModel.
        long dstGuid = ComputerListModel.getInstance().getMyComputer().getGuid();
        panel.reset( dstGuid, srcGuid, true );
    }

}
