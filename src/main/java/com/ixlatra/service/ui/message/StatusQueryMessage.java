/*
 * Carries a status query as a token message. The four strings given to the constructor become its
 * tokens, and fromBytes reads them back in the same order into the fields that the getters return.
 * Position alone decides which field each token fills, so sender and reader must agree on the
 * order.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.TokenMessage;

import java.util.StringTokenizer;

public class StatusQueryMessage extends TokenMessage
    implements IServiceMessage, ITrayMessage, IPriorityMessage, IUIConnectCheckMessage {
    private static final long serialVersionUID = -3397450101696137049L;

    public interface Property {
        static final String APP_CODE = "appCode";
        static final String OS_USER_NAME = "osUserName";
    }

    private String appCode;
    private String userName;
    private String userHome;
    private String desktopFolder;

    public StatusQueryMessage() {
    }

    /**
     * Token order here is appCode, user name, user home, desktop folder, and fromBytes depends on
     * exactly this order.
     */
    public StatusQueryMessage(String appCode, String uname, String uhome, String desktopFolder) {
        super(new Object[] { appCode, uname, uhome, desktopFolder });
        this.appCode = appCode;
        this.userName = uname;
        this.userHome = uhome;
        this.desktopFolder = desktopFolder;
    }

    public String getAppCode() {
        return appCode;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserHome() {
        return userHome;
    }

    public String getDesktopFolder() {
        return desktopFolder;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        super.fromBytes(bytes);
        // A null tokenizer leaves every field null. The first token is read without a check, so a
        // tokenizer with no tokens throws NoSuchElementException. Later tokens are optional: a
        // stream of one token sets only appCode and leaves the rest null.
        StringTokenizer tokens = getTokenizer();
        if (tokens == null) {
            return;
        }
        this.appCode = tokens.nextToken();
        if (tokens.hasMoreTokens()) {
            this.userName = tokens.nextToken();
            if (tokens.hasMoreTokens()) {
                this.userHome = tokens.nextToken();
                if (tokens.hasMoreTokens()) {
                    this.desktopFolder = tokens.nextToken();
                }
            }
        }
    }
}
