/*
 * A message item that asks for the data password and uses it to unlock the data key held in a
 * SecurityKeyInfo. createButtonForm builds a labelled password field and an OK button that stays
 * disabled while the field is empty. On submit, the password opens the SecureDataKey, and a wrong
 * password shows an error. Otherwise the unlocked key is stored back into the same
 * SecurityKeyInfo, replaced by the identity data key when the two differ, and that object is sent
 * in a DataPasswordEvent. setKeys must be called before a submit, and the form must exist before
 * setFocus.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.messageitems.IMessageStyle;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;
import com.ixlatra.service.backup.SecurityKeyInfo;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.event.IListener;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.layout.AbstractFormBuilder;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RestoreDataPasswordPrompt extends MessageItem implements Serializable, FormEvent.Listener {

    private static final Logger log = LoggerFactory.getLogger(RestoreDataPasswordPrompt.class.getName());

    private static final long serialVersionUID = -8342339000806256043L;

    public static interface Event {

        /**
         * Carries the SecurityKeyInfo after a successful submit has set its data key.
         */
        public static class DataPasswordEvent extends com.renrilin.event.Event {

            private static final long serialVersionUID = -8413729576629569534L;
            private final SecurityKeyInfo keys;

            public DataPasswordEvent(Object source, SecurityKeyInfo keys) {
                super(source);
                this.keys = keys;
            }

            public SecurityKeyInfo getKeys() {
                return keys;
            }
        }

        public static interface Listener {

            public abstract IListener getListener();

            public abstract void handleEvent( DataPasswordEvent event );
        }
    }

    // -----------------------------------------
    // Inputs
    // -----------------------------------------
    private SecurityKeyInfo keys;

    // Property inputs
    private Text password;

    // Buttons
    private SubmitForm submit;

    public RestoreDataPasswordPrompt( Composite parent ) {
        super( parent, SWT.NONE, null );
    }

    /**
     * Registers the listener for DataPasswordEvent only.
     */
    public void addListener( Event.Listener l ) {
        super.addListener( l.getListener(), Event.DataPasswordEvent.class );
    }

    public void setKeys(SecurityKeyInfo keys) {
        this.keys = keys;
    }

    @Override
    public String generateBody() {
        return getString( "Restore.DataPasswordPrompt.message" );
    }

    @Override
    public String generateTitle() {
        return getString( "Restore.DataPasswordPrompt.title" );
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

    @Override
    public AbstractFormBuilder createButtonForm( CPGridFormBuilder parent ) {
        GridFormBuilder form = parent.createForm( 1, 64 );
        form.addListeners( this );
        form.layout().compact().spacing( CPLayout.SPACING_TEXT );
        parent.layout( form ).fill( true, false );

        GridFormBuilder passwordForm = form.createForm( 2, 64 );
        // Paints the password row in the message style's fill colour.
        passwordForm.getComposite().setBackground(getMessageItemStyle().getFillColor());
        form.layout( passwordForm ).align( SWT.CENTER, SWT.DEFAULT );
        passwordForm.createLabel( "Restore.DataPasswordPrompt.passwordLabel" );
        // This field is the one read on submit and focused by setFocus.
        password = passwordForm.createPasswordInput( 200 );
        // Listening on the password row lets its form events, such as edits, reach this item's
        // handlers.
        passwordForm.addListeners( this );

        submit = new SubmitForm( form.getComposite(), "button.ok", SubmitForm.CancelMode.NONE ); //$NON-NLS-1$
        submit.addListeners( this );
        submit.setEnabled( false );

        return form;
    }

    @Override
    public boolean setFocus() {
        // Requires createButtonForm to have run, since the password field is created there.
        return password.setFocus();
    }

    @Override
    public void handleEvent( FormEvent.SubmitEvent event ) {
        // Ignores events that arrive before the form exists or after disposal. keys is not checked
        // here, so it must already be set.
        if ( submit == null || password == null || isDisposed() ) {
            return;
        }

        String passwd = password.getText();
        // A null result is treated as a wrong password, and nothing is stored or sent.
        DataKey privateKey = keys.getSecureDataKey().getDataKey( passwd );
        if ( privateKey == null ) {
            submit.showErrors( Arrays.asList( new CPErrors.Error[] { new CPErrors.Error( CPErrors.Login.INCORRECT_LOGIN_PASSWORD ) } ) );
            return;
        }
        // This changes the caller's SecurityKeyInfo, and the same object is then sent in the
        // event.
        keys.setDataKey(privateKey);

        // Verify the key from the SecureDataKey against the identity DataKey
        if ((keys.getIdentityDataKey() != null) && !privateKey.equals(keys.getIdentityDataKey())) {
            log.warn("WARNING!!! DataKey MISMATCH! The data key extracted from the SecureDataKey doesn't match the DataKey. This can be resolved by changing your data key password. secureDataKey.dataKey={}, dataKey={}", privateKey.getChecksum(), keys.getIdentityDataKey()
                    .getChecksum());
            keys.setDataKey(keys.getIdentityDataKey());
        }
        sendEvent( new Event.DataPasswordEvent( this, keys ) );
    }

    @Override
    public void handleEvent( FormEvent.ModifyEvent event ) {
        if ( password == null || submit == null || isDisposed() ) {
            return;
        }

        // Resets the submit form on each edit, then enables it only for a non-empty password.
        submit.reset();
        submit.setEnabled( LangUtils.hasValue( password.getText() ) );
    }

    @Override
    public void handleEvent( FormEvent.CancelEvent event ) {
        // Not supported
    }

    public static void main( String[] args ) {
        // Preview entry point: installs the application text instance and loads fonts before any
        // widget is built.
        com.renrilin.i18n.Text.setInstance( CPText.getTextInstance() );

        Display display = new Display();
        CPFont.loadFonts( display, new Properties() );
        Shell shell = new Shell( display, SWT.CLOSE | SWT.MIN | SWT.RESIZE );
        shell.setLayout( new GridLayout() );
        shell.setBackground( CPColor.BACKGROUND );
        shell.setBackgroundMode( SWT.INHERIT_NONE );

        shell.setBackgroundImage( CPImage.getImage( "window_bg" ) );

        // Generates a SecureDataKey from a literal password, so the prompt has a key to unlock
        // when previewed.
        SecureDataKey secureDataKey = SecureDataKey.generateKey("asdfasdf");
        RestoreDataPasswordPrompt mi = new RestoreDataPasswordPrompt( shell );
        SecurityKeyInfo keys = new SecurityKeyInfo(1L);
        keys.setSecureDataKey(secureDataKey);
        mi.setKeys(keys);
        mi.create();
        new GridLayoutDataBuilder( mi ).fill( true, false );

        shell.setSize( 600, 300 );
        shell.layout( true, true );
        shell.open();

        // Standard SWT event loop, which runs until the shell is closed.
        while ( !shell.isDisposed() ) {
            if ( !display.readAndDispatch() ) {
                display.sleep();
            }
        }
    }
}
