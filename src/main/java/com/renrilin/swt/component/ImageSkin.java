/*
 * Holds the images a skinned widget paints with. ButtonSkin covers the four states that
 * ImageButton draws. ProgressSkin holds a progress bar's images and also offers system colours
 * from the default display. Nothing here creates or disposes images; it only keeps references to
 * them.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * The images (or colours) a skinned widget draws with.
 */
public class ImageSkin {

    /**
     * Images of a button in its states; a missing state uses the normal image.
     */
    public static class ButtonSkin {
        private final Image normal;
        private final Image hover;
        private final Image down;
        private final Image disabled;

        public ButtonSkin(Image normal, Image hover, Image down, Image disabled) {
            this.normal = normal;
            // Each missing state falls back: hover to normal, down to hover (and so to normal when
            // both are missing), and disabled to normal. For example, ButtonSkin(n, h, null, null)
            // gives down = h and disabled = n.
            this.hover = hover != null ? hover : normal;
            this.down = down != null ? down : this.hover;
            this.disabled = disabled != null ? disabled : normal;
        }

        public Image getNormal() {
            return normal;
        }

        public Image getHover() {
            return hover;
        }

        public Image getDown() {
            return down;
        }

        public Image getDisabled() {
            return disabled;
        }
    }

    /**
     * A progress bar drawn from images, or from plain colours when no images are given.
     */
    public static class ProgressSkin {
        private final Image foregroundImage;
        private final Image backgroundImage;
        private final Image indeterminateImage;

        public ProgressSkin() {
            this(null, null, null);
        }

        public ProgressSkin(Image foreground, Image background, Image indeterminate) {
            this.foregroundImage = foreground;
            this.backgroundImage = background;
            this.indeterminateImage = indeterminate;
        }

        public boolean isImage() {
            // A null in any one of the three images makes this false, so one or two images alone
            // do not count as an image skin.
            return foregroundImage != null && backgroundImage != null && indeterminateImage != null;
        }

        public Image getForegroundImage() {
            return foregroundImage;
        }

        public Image getBackgroundImage() {
            return backgroundImage;
        }

        public Image getIndeterminateImage() {
            return indeterminateImage;
        }

        public Color getForegroundColor() {
            // These are system colours owned by the display, so callers must not dispose them.
            return Display.getDefault().getSystemColor(SWT.COLOR_LIST_SELECTION);
        }

        public Color getBackgroundColor() {
            return Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW);
        }

        public Color getIndeterminateColor() {
            return Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
        }
    }
}
