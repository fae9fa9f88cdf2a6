/*
 * App composite for this application whose static createApp helpers install the application's text
 * instance and console-only DEBUG logging before building the base app. The no-argument variant
 * also creates a fresh AppModel, names the app "TestApp" and loads fonts onto its display with
 * empty properties.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.renrilin.i18n.Text;
import com.renrilin.logging.Layout42;
import com.renrilin.swt.component.AppComposite;

import java.util.Properties;

import org.apache.log4j.Level;
import org.eclipse.swt.widgets.Composite;

public class CPAppComposite extends AppComposite {

    private static AppModel appModel;

    public CPAppComposite(Composite parent) {
        super(parent);
    }

    public CPAppComposite(Composite parent, String id, int style) {
        super(parent, id, style);
    }

    /** Hides the createApp in AppComposite so we can wrap it with our Text instance */
    public static AppComposite createApp(String appName) {
        // override the default text
        Text.setInstance(CPText.getTextInstance());

        Layout42.configureConsoleOnly(Level.DEBUG);

        return AppComposite.createApp(appName);
    }

    public static AppComposite createApp() {
        appModel = new AppModel();

        AppComposite app = createApp("TestApp");
        // Fonts are loaded only after the app exists, because the call takes the app's display.
        CPFont.loadFonts(app.getDisplay(), new Properties());
        return app;
    }
}
