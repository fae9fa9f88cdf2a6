/*
 * A message item that asks for a custom private key and checks it before passing it on.
 * createButtonForm builds a key input and an OK button that starts disabled. Edits enable the
 * button once the input is not empty. A submit validates the key against the checksum in the
 * SecurityKeyInfo given to setSecurityKeyInfo, and a key that passes is sent as a
 * CustomPrivateKeyEvent, with the source guid, to listeners added through addListener.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.components.SecurityKeyForm;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.messageitems.IMessageStyle;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.backup.SecurityKeyInfo;
import com.renrilin.backup.DataKey;
import com.renrilin.crypto.MD5Value;
import com.renrilin.event.IListener;
import com.renrilin.swt.layout.AbstractFormBuilder;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;

import java.io.Serializable;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class RestoreCustomKeyPrompt extends MessageItem implements Serializable, FormEvent.Listener {

    private static final long serialVersionUID = -2409512813044931726L;

    public static interface Event {

        /**
         * Carries the accepted key and the guid of the source computer it was entered for.
         */
        public static class CustomPrivateKeyEvent extends com.renrilin.event.Event {

            private static final long serialVersionUID = -998588784592393767L;

            private long sourceGuid;
            private DataKey privateKey;

            public CustomPrivateKeyEvent( Object source, long sourceGuid, DataKey privateKey ) {
                super( source );
                this.sourceGuid = sourceGuid;
                this.privateKey = privateKey;
            }

            public long getSourceGuid() {
                return sourceGuid;
            }

            public DataKey getPrivateKey() {
                return privateKey;
            }
        }

        public static interface Listener {

            public abstract IListener getListener();

            public abstract void handleEvent( CustomPrivateKeyEvent event );
        }
    }

    /**
     * Must be set before a submit arrives, because handleEvent reads its checksum and source guid
     * without a null check.
     */
    private SecurityKeyInfo securityKeyInfo;

    // Key input and submit button
    private SecurityKeyForm securityKey;
    private SubmitForm submit;

    public RestoreCustomKeyPrompt( Composite parent ) {
        super( parent, SWT.NONE, null );

    }

    /**
     * Registers the listener only for CustomPrivateKeyEvent, the one event this item sends.
     */
    public void addListener( Event.Listener l ) {
        super.addListener( l.getListener(), Event.CustomPrivateKeyEvent.class );
    }

    @Override
    public String generateBody() {
        String msg = getString( "Restore.CustomKeyPrompt.message" );

        return msg;
    }

    @Override
    public String generateTitle() {
        return getString( "Restore.CustomKeyPrompt.title" );
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

    @Override
    public AbstractFormBuilder createButtonForm( CPGridFormBuilder parent ) {
        GridFormBuilder form = parent.createForm( 1, 64 );
        // This item listens on both the form and the submit button, so their events reach the
        // handleEvent methods below.
        form.addListeners( this );
        form.layout().compact();
        parent.layout( form ).fill( true, false );

        securityKey = new SecurityKeyForm( form.getComposite(), false );
        // Passes the key form's FormEvents to this item's listener.
        securityKey.addListener( getListener(), FormEvent.class );
        form.layout( securityKey ).fill( true, false );

        submit = new SubmitForm( form.getComposite(), "button.ok", SubmitForm.CancelMode.NONE ); //$NON-NLS-1$
        submit.addListeners( this );
        // Stays disabled until a ModifyEvent sees a non-empty key.
        submit.setEnabled( false );

        return form;
    }

    @Override
    public void handleEvent( FormEvent.SubmitEvent event ) {
        // The fields are null until createButtonForm has run, so events before that, or after
        // disposal, are ignored.
        if ( submit == null || securityKey == null || isDisposed() ) {
            return;
        }

        DataKey privateKey = securityKey.getSecurityKey();
        // A null result means the input could not be read as a key, and it is reported as an
        // invalid key.
        if ( privateKey == null ) {
            submit.showErrors( Arrays.asList( new CPErrors.Error[] { new CPErrors.Error( CPErrors.Restore.INVALID_KEY ) } ) );
            return;
        }

        MD5Value correctChecksum = securityKeyInfo.getDataKeyChecksum();
        // With no stored checksum, any readable key is accepted. Otherwise the key's checksum must
        // equal the stored one; if it does not, an incorrect-key error is shown and no event is
        // sent.
        if ( correctChecksum != null && !correctChecksum.equals( privateKey.getChecksum() ) ) {
            submit.showErrors( Arrays.asList( new CPErrors.Error[] { new CPErrors.Error( CPErrors.Restore.INCORRECT_KEY ) } ) );
            return;
        }

        sendEvent( new Event.CustomPrivateKeyEvent( this, securityKeyInfo.getSourceGuid(), securityKey.getSecurityKey() ) );
    }

    @Override
    public void handleEvent( FormEvent.ModifyEvent event ) {
        if ( submit == null || securityKey == null || isDisposed() ) {
            return;
        }

        // Any non-empty input enables the button; validity is checked only on submit.
        boolean modified = !securityKey.isEmpty();
        submit.setEnabled( modified );
        submit.reset();
    }

    @Override
    public void handleEvent( FormEvent.CancelEvent event ) {
        // Not supported
    }

    public void setSecurityKeyInfo( SecurityKeyInfo sc ) {
        this.securityKeyInfo = sc;
    }
}
