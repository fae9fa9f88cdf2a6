/*
 * Draws a horizontal progress bar from two child composites under a form layout: left paints the
 * completed part, and right paints the rest, starting at left's right edge. The completed fraction
 * becomes a proportional attachment on left's right side, so the split keeps its proportion when
 * the bar is resized. A skin supplies either images or colors for the completed, remaining and
 * indeterminate parts. setStyle reapplies them when the skin or the indeterminate flag changes,
 * and layoutBar moves the split when the ratio or the flag changes. The setters return whether
 * anything changed.
 */
package com.renrilin.swt.component;

import com.renrilin.logging.Layout42;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.layout.FormBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;

import org.apache.log4j.Level;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.widgets.Button;

public class ProgressBar extends AppComposite {

	/** log instance for this class **/
	private static final Logger log = LoggerFactory.getLogger(ProgressBar.class.getName());

	/**
	 * Height in pixels used when the skin has colors and the caller gives no height hint.
	 */
	private static final int DEFAULT_HEIGHT = 12;

	/**
	 * Replaced by a non-null skin passed to the constructor, which must then be image-based when
	 * assertions are on.
	 */
	private ImageSkin.ProgressSkin skin = new ImageSkin.ProgressSkin();

	final FormBuilder form = new FormBuilder(this);

	private final AppComposite left;

	private final AppComposite right;

	private boolean indeterminate = false;

	private double ratioComplete = 0D;

	public ProgressBar(AppComposite parent) {
		this(parent, null, SWT.None);
	}

	public ProgressBar(AppComposite parent, ImageSkin.ProgressSkin skin) {
		this(parent, skin, SWT.None);
	}

	public ProgressBar(AppComposite parent, ImageSkin.ProgressSkin skin, int style) {
		// The bar reuses its parent's id.
		super(parent, parent.getId(), style);

		if (skin != null) {
			this.skin = skin;
			assert this.skin.isImage();
		}

		left = form.createChild();
		// Left starts with zero width because its right side is attached at 0%.
		form.layout(left).leftEdge().topEdge().right(new FormAttachment(0)).bottomEdge();

		right = form.createChild();
		form.layout(right).leftEdge(left).topEdge().rightEdge().bottomEdge();

		setStyle();
		layoutBar();
	}

	private void layoutBar() {
		if (indeterminate) {
			// Left collapses to zero width, so right's indeterminate image or color fills the
			// whole bar.
			form.layout(left).right(new FormAttachment(0));
		} else {
			// The ratio is scaled to an integer numerator over 100000, keeping five decimal
			// places; for example, 0.005 gives 500/100000, which is 0.5% of the width.
			int denominator = 100000;
			int numerator = (int) (ratioComplete * denominator);
			form.layout(left).right(new FormAttachment(numerator, denominator, 0));
		}
		// Flushes cached sizes and re-lays out all descendants, so the new attachment shows at
		// once.
		this.layout(true, true);
	}

	public double getCompleteRatio() {
		return ratioComplete;
	}

	public boolean setCompleteRatio(double lRatioComplete) {
		// The 0..1 range is checked only by this assertion.
		assert lRatioComplete >= 0 && lRatioComplete <= 1D : "lRatioComplete=" + lRatioComplete;
		boolean changed = false;
		// Exact double comparison: setting the same ratio returns false and skips the relayout.
		if (ratioComplete != lRatioComplete) {
			ratioComplete = lRatioComplete;
			layoutBar();
			changed = true;
		}
		return changed;
	}

	public boolean isIndeterminate() {
		return indeterminate;
	}

	public boolean setIndeterminate(boolean indeterminate) {
		boolean changed = false;
		if (indeterminate != this.indeterminate) {
			if (log.isTraceEnabled()) {
				log.trace(this.getClass().getSimpleName() + "@" + this.hashCode() + " - CHANGED TYPE - indeterminate="
						+ indeterminate);
			}
			this.indeterminate = indeterminate;
			setStyle();
			layoutBar();
			changed = true;
		}
		return changed;
	}

	public boolean setSkin(ImageSkin.ProgressSkin skin) {
		boolean changed = false;
		// Reference comparison; a new skin only restyles the bar and does not change the layout.
		if (this.skin != skin) {
			if (log.isTraceEnabled()) {
				log.trace(this.getClass().getSimpleName() + "@" + this.hashCode() + " - CHANGED SKIN - " + skin.hashCode());
			}
			this.skin = skin;
			setStyle();
			changed = true;
		}
		return changed;
	}

	private void setStyle() {
		if (skin.isImage()) {
			left.setBackgroundImage(skin.getForegroundImage());
			if (indeterminate) {
				right.setBackgroundImage(skin.getIndeterminateImage());
			} else {
				right.setBackgroundImage(skin.getBackgroundImage());
			}
		} else {
			// The color branch clears any background image so that the color shows through.
			left.setBackgroundImage(null);
			left.setBackground(skin.getForegroundColor());
			if (indeterminate) {
				right.setBackgroundImage(null);
				right.setBackground(skin.getIndeterminateColor());
			} else {
				right.setBackgroundImage(null);
				right.setBackground(skin.getBackgroundColor());
			}
		}
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		Point p = super.computeSize(wHint, hHint, changed);
		if (skin.isImage()) {
			if (hHint == SWT.DEFAULT) {
				p.y = skin.getIndeterminateImage().getBounds().height;
			}
		} else {
			if (hHint == SWT.DEFAULT) {
				p.y = DEFAULT_HEIGHT;
			}
		}
		return p;
	}

	public static void main(String[] args) {
		Layout42.configureConsoleOnly(Level.TRACE);
		AppComposite app = AppComposite.createApp();
		final ProgressBar bar = new ProgressBar(app);
		bar.setCompleteRatio(0.005D);

		Button b = new Button(app, SWT.None);
		b.setText("Increase");
		b.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				double ratio = bar.getCompleteRatio();
				// Each press adds 0.20 to the current ratio.
				ratio += 0.20D;
				bar.setCompleteRatio(ratio);
			}
		});

		b = new Button(app, SWT.None);
		b.setText("Toggle Indeterminate");
		b.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				bar.setIndeterminate(!bar.isIndeterminate());
			}

		});

		new GridLayoutDataBuilder(bar).fill(true, false);

		app.getShell().setSize(210, 250);
		app.run();
	}
}
