/*
 * Reads an ad feed XML document into a feed. It first reads the root element's repeat count,
 * default duration and redirect URL. It then builds one ad per 'ad' child, skipping ads aimed at
 * another operating system or locale, and finally shuffles the ads. Each ad's image is fetched
 * over the network from a URL template filled with the feed URL and the website host, then decoded
 * into SWT image data. A failure while reading an ad is logged and drops that ad's child or the ad
 * alone. Writing to XML does nothing.
 */
package com.ixlatra.desktop.ads;

import com.ixlatra.desktop.model.ConfigModel;
import com.renrilin.i18n.LocaleUtil;
import com.renrilin.io.IOUtil;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.XmlTool;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Locale;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AdFeedXmlTransformer implements IXmlTransformer {

    private interface Xml {
        String REPEAT_ATTR = "repeat";
        String AD = "ad";
        String IMAGE = "image";
        String TEXT = "text";
        String DURATION = "duration";
        String OS = "os";
        String LOCALE = "locale";
        String URL = "url";
        String REDIRECT = "redirect";
    }

    /**
     * Feed URL; it fills argument {0} in image URL templates, with the website host as {1}.
     */
    private final String url;

    public AdFeedXmlTransformer(String lUrl) {
        url = lUrl;
    }

    @Override
    public void toXml(Object source, Document doc, Node parent) throws Exception {
        // do nothing
    }

    @Override
    public Object fromXml(Object target, Node parent) throws Exception {
        final AdFeed feed = (AdFeed) target;

        // start with the root feed element
        final NodeList rootNodes = parent.getChildNodes();
        // The parent's first child must be the feed element; with no children, parsing skips
        // straight to the shuffle.
        final Element e = (Element) rootNodes.item(0);
        if (e != null) {
            // parse XML
            final int repeat = XmlTool.getInt(e, Xml.REPEAT_ATTR);
            // Values of 1 or less are stored as 1, so the feed repeats at least once.
            if (repeat > 1) {
                feed.setRepeat(repeat);
            } else {
                feed.setRepeat(1);
            }

            // XML durations are in seconds; e.g. duration '45' on the feed gives 45000 ms for
            // every ad that sets none.
            long duration = 30 * 1000; // 30 seconds - default the global
            final Long d = XmlTool.getLongOptional(e, Xml.DURATION); // in seconds
            if (d != null) {
                duration = d * 1000;
            }

            final String redirect = XmlTool.get(e, Xml.REDIRECT);
            feed.setRedirectUrl(redirect);

            // get each ad
            for (Element adElement : XmlTool.getElements(e, Xml.AD)) {
                // Ads that are filtered out or incomplete come back null and are left out.
                final Ad ad = fromXml(adElement, duration);
                if (ad != null) {
                    feed.add(ad);
                }
            }
        }

        // mix up the ads order
        Collections.shuffle(feed.getAds());

        return target;
    }

    private Ad fromXml(Element adElement, long defaultDuration) {
        try {
            ImageData[] img = null;
            String txt = null;
            String imgUrl = null;
            String host = ConfigModel.getInstance().getConfig().servicePeer.centralConfig.websiteHost.getValue();
            long duration = defaultDuration;

            // An ad's own duration overrides the feed default.
            final Long d = XmlTool.getLongOptional(adElement, Xml.DURATION); // in seconds
            if (d != null) {
                duration = d * 1000;
            }

            // check if this ad is for a specific operating system
            String os = XmlTool.get(adElement, Xml.OS);
            // To be kept, the os value must exactly equal the running system's OS string.
            if (LangUtils.hasValue(os) && !os.equals(SystemProperties.getOs().toString())) {
                if (AdFeeder.log.isDebugEnabled()) {
                    AdFeeder.log.debug("Ignoring ad which is targeted for " + os);
                }
                return null;
            }

            // check if this ad is for a specific locale
            String l = XmlTool.get(adElement, Xml.LOCALE);
            if (LangUtils.hasValue(l)) {
                // The feed locale is compared through LocaleUtil with the JVM default locale.
                final Locale feedLocale = LocaleUtil.getLocale(l);
                final Locale userLocale = Locale.getDefault();
                if (!LocaleUtil.equals(feedLocale, userLocale)) {
                    if (AdFeeder.log.isDebugEnabled()) {
                        AdFeeder.log.debug("Ignoring ad which is targeted for " + l);
                    }
                    return null;
                }
            }

            // get the ad content
            final NodeList oChildren = adElement.getChildNodes();
            for (int i = 0; i < oChildren.getLength(); i++) {
                final Node oChild = oChildren.item(i);

                // Child node is of type Element
                if (oChild.getNodeType() == Node.ELEMENT_NODE) {
                    try {
                        String oKey = oChild.getNodeName();

                        if (Xml.IMAGE.equals(oKey)) {
                            String v = oChild.getTextContent();
                            // subsitute parms {0..n} with values
                            v = MessageFormat.format(v, url, host);
                            img = loadImage(v);
                        } else if (Xml.TEXT.equals(oKey)) {
                            txt = oChild.getTextContent();
                        } else if (Xml.URL.equals(oKey)) {
                            // The 'url' element becomes the ad's click target.
                            imgUrl = oChild.getTextContent();
                        }
                    } catch (IOException e) {
                        if (AdFeeder.log.isTraceEnabled()) {
                            AdFeeder.log.warn("Unable to read Ad image, " + e.toString(), e);
                        } else {
                            AdFeeder.log.warn("Unable to read Ad image, " + e.toString());
                        }
                    } catch (Throwable e) {
                        if (AdFeeder.log.isTraceEnabled()) {
                            AdFeeder.log.warn("Unable to parse Ad xml, " + e.toString(), e);
                        } else {
                            AdFeeder.log.warn("Unable to parse Ad xml, " + e.toString());
                        }
                    }
                }
            }

            // An ad needs a click URL, a loaded image and a positive duration; text is optional.
            if (LangUtils.hasValue(imgUrl) && img != null && duration > 0) {
                final Ad ad = new Ad(img, txt, imgUrl, duration);
                AdFeeder.log.debug("  " + ad);
                return ad;
            }
            return null;
        } catch (Throwable e) {
            if (AdFeeder.log.isTraceEnabled()) {
                AdFeeder.log.warn("Unable to parse Ad Feed Xml, " + e.toString(), e);
            } else {
                AdFeeder.log.warn("Unable to parse Ad Feed Xml, " + e.toString());
            }
        }
        return null;
    }

    private ImageData[] loadImage(String urlname) throws IOException {
        final Stopwatch sw = new Stopwatch();
        InputStream in = null;
        try {
            // Opens a stream from the URL and decodes all frames with ImageLoader; the finally
            // block closes the stream whether or not decoding succeeds.
            final URL u = new URL(urlname);
            in = u.openStream();

            final ImageLoader loader = new ImageLoader();
            final ImageData[] imageDataArray = loader.load(in);
            AdFeeder.log.trace(String.format("  Loaded image from %s in %s.", urlname, Formatter.getDurationString(sw.getElapsed())));
            return imageDataArray;
        } finally {
            IOUtil.close(in);
        }
    }

}
