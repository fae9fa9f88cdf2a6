/*
 * Shows the current ad as a bordered white box with its image above optional text. Clicking the
 * box, image or text, or following a text link, opens the ad's URL in the system browser. setAd
 * swaps in a new ad, disposing the previous image and hiding the text row when the ad has none.
 * computeSize then sizes the box from the image height plus the text height, but only when text is
 * shown. Clicks can pass through a redirect URL that carries the original URL, the user ID and the
 * computer GUID.
 */
package com.ixlatra.desktop.ads;

import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.component.TextComposite;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;

import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TypedListener;

public class AdBox extends StyleableGroup implements TextComposite.Event.Listener {

    /**
     * Set on press and read on release, so a release opens the ad only after a press seen by the
     * shared mouse listener.
     */
    private boolean mouseDown = false;
    private Ad ad;
    private String redirectUrl;
    /**
     * Owned by this box: created in setAd from the ad's first frame and disposed when the next ad
     * replaces it.
     */
    private Image image;
    private boolean textIncluded = false;

    private final Label imageLabel;
    private final TextComposite bodyText;
    private final Font font = CPFont.SMALL;
    private final GridFormBuilder form;

    public AdBox(Composite parent) {
        super(parent);

        final AdBox self = this;

        setCursor(new Cursor(getDisplay(), SWT.CURSOR_HAND));
        setBorderWidth(2);
        setBorderColor(CPColor.PORTLET_BORDER);
        setFillColor(CPColor._CommonColor.WHITE);
        setFont(font);
        setTitleFont(font);

        form = new GridFormBuilder(this);
        form.layout().compact().margin(5, 5, 0, 0).spacing(5);
        form.setFont(font);

        imageLabel = form.createLabel();
        imageLabel.setBackground(CPColor._CommonColor.WHITE);

        bodyText = new TextComposite(this, CPFont.SMALL, CPFont.SMALL, CPFont.SMALL, CPFont.SMALL);
        bodyText.setBackground(CPColor._CommonColor.WHITE);
        bodyText.addListener(getListener());
        form.layout(bodyText).fill(true, false);

        // allow the ad to be clicked on
        final MouseAdapter mouseListener = new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                self.mouseDown = true;
            }

            @Override
            public void mouseUp(MouseEvent e) {
                boolean clicked = self.mouseDown;
                if (clicked) {
                    self.clicked();
                }
                self.mouseDown = false;
            }
        };
        addMouseListener(mouseListener);
        imageLabel.addMouseListener(mouseListener);
        bodyText.addMouseListener(mouseListener);
    }

    @Override
    public Point computeSize(int xHint, int yHint, boolean changed) {
        int imgHeight = imageLabel.computeSize(xHint, yHint, changed).y;

        // 15 pixels are reserved beyond the image. With text, its height plus 5 pixels of spacing
        // are added, e.g. image 60 and text 20 give a height hint of 100.
        int txtHeight = 15;
        if (textIncluded) {
            txtHeight += bodyText.computeSize(xHint, yHint, changed).y + 5;
        }

        return super.computeSize(xHint, imgHeight + txtHeight, changed);
    }

    protected void clicked() {
        if (this.ad != null) {
            ad.click();
            final String url = getUrl();
            if (url != null) {
                // Only http and https URLs are opened; anything else is logged and dropped.
                if (!isWebUrl(url)) {
                    Ad.log.warn("Not launching non-web url " + url);
                    return;
                }
                final boolean launched = Program.launch(url);
                if (!launched) {
                    Ad.log.warn("Unable to launch " + url);
                }
            }
        }
    }

    private static boolean isWebUrl(String url) {
        final String u = url.trim();
        return u.regionMatches(true, 0, "http://", 0, 7) || u.regionMatches(true, 0, "https://", 0, 8);
    }

    private String getUrl() {
        String url = ad.getUrl();
        // Without an ad URL there is nothing to open and no redirect is built.
        if (!LangUtils.hasValue(url)) {
            return null;
        }
        // For example, redirect '{0}/r' with host 'h' gives 'h/r?q=<encoded ad
        // url>&user=7&computer=42'.
        if (LangUtils.hasValue(redirectUrl)) {
            // if there is a redirect, send the click through it along with host, user and computer
            final String host = ConfigModel.getInstance().getConfig().servicePeer.centralConfig.websiteHost.getValue();
            final String rurl = MessageFormat.format(redirectUrl, host);
            final int userId = SocialNetworkModel.getInstance().getMyUser().getUserId();
            final long guid = SocialNetworkModel.getInstance().getMyComputer().getGuid();
            url = rurl + "?q=" + Formatter.urlEncode(url) + "&user=" + userId + "&computer=" + guid;
        }
        return url;
    }

    public Ad getAd() {
        return this.ad;
    }

    public void setAd(Ad ad, String redirectUrl) {
        this.ad = ad;
        this.redirectUrl = redirectUrl;

        // replace image
        if (image != null && !image.isDisposed()) {
            image.dispose();
        }
        // Only the first decoded frame is displayed.
        image = new Image(getDisplay(), ad.getImageData()[0]);
        imageLabel.setImage(image);

        // display optional text
        String txt = ad.getText();
        if (LangUtils.hasValue(txt)) {
            bodyText.setText(txt);
        } else {
            bodyText.setText("");
        }
        textIncluded = LangUtils.hasValue(txt);
        // The same flag drives computeSize, so an ad without text takes no text row and adds no
        // text height.
        form.layout(bodyText).include(textIncluded);
    }

    // register a listener that will be notified when ad is clicked on
    public void addSelectionListener(SelectionListener l) {
        // Both selection kinds are routed to the same listener.
        final TypedListener typedListener = new TypedListener(l);
        addListener(SWT.Selection, typedListener);
        addListener(SWT.DefaultSelection, typedListener);
    }

    @Override
    public void handleEvent(TextComposite.Event.TextComponentLinkClickEvent event) {
        // A link click in the text opens the ad's URL, just as a click on the box does.
        clicked();
    }
}
