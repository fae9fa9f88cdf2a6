package com.renrilin.swt.layout;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Builds a MigLayout component constraint string in data and pushes it to the control's layout
 * data after most calls, so the control always holds the current string.
 */
public class MigLayoutDataBuilder extends AbstractLayoutDataBuilder {
	private StringBuilder data;

	public MigLayoutDataBuilder(Control control) {
		super(control);
		data = new StringBuilder();
		// A null control is allowed; the builder then only accumulates the string.
		if (getControl() != null) {
			Composite parent = getControl().getParent();
			// A parent with any other layout is rejected, and a parent with no layout gets a
			// MigLayout.
			if (parent.getLayout() != null && !(parent.getLayout() instanceof MigLayout)) {
				throw new DebugRuntimeException("Unable to use MigLayoutData, parent is not a MigLayout.",
						"parent.layout=" + parent.getLayout());
			}
			if (parent.getLayout() == null) {
				parent.setLayout(new MigLayout());
			}
			// Seeds from existing string constraints so later calls extend them instead of
			// replacing them.
			if (getControl().getLayoutData() instanceof String) {
				data.append((String) getControl().getLayoutData());
			}
		}
	}

	private void setLayoutData() {
		if (getControl() != null) {
			getControl().setLayoutData(data.toString());
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public MigLayoutDataBuilder clone(Control control) {
		// The target control's own string wins over this builder's. Because data is replaced
		// rather than appended, a control holding "grow" ends up with "grow", not "grow,grow".
		String defaultData = control.getLayoutData() instanceof String ? (String) control.getLayoutData() : toString();
		MigLayoutDataBuilder clone = new MigLayoutDataBuilder(control);
		clone.data = new StringBuilder(defaultData);
		clone.setLayoutData();
		return clone;
	}

	@Override
	public String data() {
		return data.toString();
	}

	@Override
	public MigLayoutDataBuilder set(String d) {
		data = new StringBuilder(d);
		setLayoutData();
		return this;
	}

	@Override
	public MigLayoutDataBuilder id(String id) {
		append("id " + id);
		setLayoutData();
		return this;
	}

	@Override
	public MigLayoutDataBuilder wrap() {
		return wrap(null);
	}

	/**
	 * Append with the , which is MIG's delimeter if data is not empty
	 */
	private StringBuilder append(String attr) {
		// Adds a comma only between clauses: "" plus "grow" gives "grow", and "grow" plus "wrap"
		// gives "grow,wrap". It returns data so callers can append an argument to the same clause.
		if (LangUtils.hasValue(data.toString())) {
			data.append(',').append(attr);
		} else {
			data.append(attr);
		}
		return data;
	}

	@Override
	public MigLayoutDataBuilder wrap(String gapSize) {
		append("wrap");
		if (LangUtils.hasValue(gapSize)) {
			// The gap belongs to the wrap clause, as in "wrap 10px".
			data.append(" ").append(gapSize);
		}
		setLayoutData();
		return this;
	}

	@Override
	public MigLayoutDataBuilder skip() {
		append("skip");
		setLayoutData();
		return this;
	}

	@Override
	public MigLayoutDataBuilder skip(int count) {
		append("skip ").append(count);
		setLayoutData();
		return this;
	}

	@Override
	public MigLayoutDataBuilder span(int xspan) {
		append("spanx ").append(xspan);
		setLayoutData();
		return this;
	}

	@Override
	public MigLayoutDataBuilder span(int xspan, int yspan) {
		// Spans of zero or less are left out, so span(2, 0) gives "spanx 2".
		if (xspan > 0) {
			append("spanx ").append(xspan);
		}
		if (yspan > 0) {
			append("spany ").append(yspan);
		}
		setLayoutData();
		return this;
	}

	@Override
	public MigLayoutDataBuilder split() {
		append("split");
		setLayoutData();
		return this;
	}

	@Override
	public MigLayoutDataBuilder split(int count) {
		append("split ").append(count);
		setLayoutData();
		return this;
	}

	@Override
	public MigLayoutDataBuilder size(String w, String h) {
		if (LangUtils.hasValue(w)) {
			append("w ").append(insertPixels(w));
		}
		if (LangUtils.hasValue(h)) {
			append("h ").append(insertPixels(h));
		}
		setLayoutData();
		return this;
	}

	/**
	 * Bare numbers get a pixel unit. "10" becomes "10px" and "10!" becomes "10px!". Values
	 * containing "px" or "pref", as well as null or empty values, are returned unchanged.
	 */
	private String insertPixels(String s) {
		if (!LangUtils.hasValue(s)) {
			return s;
		}
		if (s.indexOf("px") >= 0) {
			return s;
		}
		if (s.indexOf("pref") >= 0) {
			return s;
		}
		if (s.endsWith("!")) {
			return s.substring(0, s.length() - 1) + "px!";
		}
		return s + "px";
	}

	/**
	 * Sets the layout margins (top, bottom, left and right).
	 * @param left The left margin. In Mig Placement like "10px" or "10px!" or null.
	 * @param right The right margin. In Mig Placement like "10px" or "10px!" or null.
	 * @param top The top margin. In Mig Placement like "10px" or "10px!" or null.
	 * @param bottom The bottom margin. In Mig Placement like "10px" or "10px!" or null.
	 */
	@Override
	public MigLayoutDataBuilder margin(String left, String right, String top, String bottom) {
		return gap(left, right, top, bottom);
	}

	/**
	 * Gap values that along with margin values define how big a gap should be before next/previous component. The
	 * "pushX" components will take available space in the container so the gap around them will be 0. In many cases
	 * you will always want to set the gap to some dimension that is the minimum gap between components.
	 * @param left The left gap. In Mig Placement like "10px" or "10px!" or null.
	 * @param right The right gap. In Mig Placement like "10px" or "10px!" or null.
	 * @param top The top gap. In Mig Placement like "10px" or "10px!" or null.
	 * @param bottom The bottom gap. In Mig Placement like "10px" or "10px!" or null.
	 */
	@Override
	public MigLayoutDataBuilder gap(String left, String right, String top, String bottom) {
		// Null or empty sides are skipped. Clauses are always added in the order left, right, top,
		// bottom.
		if (LangUtils.hasValue(left)) {
			append("gapleft ").append(insertPixels(left));
		}
		if (LangUtils.hasValue(right)) {
			append("gapright ").append(insertPixels(right));
		}
		if (LangUtils.hasValue(top)) {
			append("gaptop ").append(insertPixels(top));
		}
		if (LangUtils.hasValue(bottom)) {
			append("gapbottom ").append(insertPixels(bottom));
		}
		setLayoutData();
		return this;
	}

	@Override
	public MigLayoutDataBuilder location(String x, String y) {
		return pos(x, y);
	}

	@Override
	public MigLayoutDataBuilder pos(String x, String y) {
		if (LangUtils.hasValue(x)) {
			append("x ").append(insertPixels(x));
		}
		if (LangUtils.hasValue(y)) {
			append("y ").append(insertPixels(y));
		}
		setLayoutData();
		return this;
	}

	@Override
	public MigLayoutDataBuilder dock(String side) {
		append("dock ").append(side);
		setLayoutData();
		return this;
	}

	@Override
	public MigLayoutDataBuilder align(String x) {
		return align(x, null);
	}

	@Override
	public MigLayoutDataBuilder align(String x, String y) {
		if (LangUtils.hasValue(x)) {
			append("alignx ").append(x);
		}
		if (LangUtils.hasValue(y)) {
			append("aligny ").append(y);
		}
		setLayoutData();
		return this;
	}

	@Override
	public MigLayoutDataBuilder includeHidden(boolean include) {
		// In MigLayout, hidemode 0 keeps the space of an invisible component, and hidemode 3
		// removes it from the layout.
		if (include) {
			append("hidemode 0");
		} else {
			append("hidemode 3");
		}
		setLayoutData();
		return this;
	}

	/**
	 * Sets the MIG hidemode constraint, which controls how a component that is not visible is treated in the layout.
	 * @param mode the MIG hidemode value
	 */
	public MigLayoutDataBuilder hidemode(int mode) {
		append("hidemode " + mode);
		setLayoutData();
		return this;
	}

	@Override
	public MigLayoutDataBuilder grow() {
		append("grow");
		setLayoutData();
		return this;
	}

	@Override
	public MigLayoutDataBuilder growx() {
		append("growx");
		setLayoutData();
		return this;
	}

	@Override
	public MigLayoutDataBuilder growy() {
		append("growy");
		setLayoutData();
		return this;
	}

	@Override
	public String toString() {
		return data.toString();
	}

	@Override
	public MigLayoutDataBuilder include(boolean include) {
		// This only changes visibility and leaves the string untouched. It needs a non-null
		// control.
		getControl().setVisible(include);
		return this;
	}

	@Override
	public MigLayoutDataBuilder indent(int x, int y) {
		// For example, indent(5, 2) gives "gapleft 5px,gapright 0px,gaptop 2px,gapbottom 0px".
		return margin(x + "px", "0px", y + "px", "0px");
	}

	@Override
	public MigLayoutDataBuilder indentTextInputReadOnly() {
		// Add a small left gap on Mac
		if (SystemProperties.isOs(Os.Macintosh)) {
			gap("3px", null, null, null);
		}
		return this;
	}

	@Override
	public MigLayoutDataBuilder indentCheckbox() {
		// Add a small, platform dependent left gap
		if (SystemProperties.isOs(Os.Macintosh)) {
			gap("2px", null, null, null);
		}

		if (SystemProperties.isOs(Os.Windows)) {
			gap("3px", null, null, null);
		}
		return this;
	}

	/**
	 * Adds a 3px horizontal gap on platforms other than Mac.
	 */
	@Override
	public MigLayoutDataBuilder indentTextInput() {
		if (!SystemProperties.isOs(Os.Macintosh)) {
			// Only the string changes here. The control receives it with the next call that pushes
			// the data, and the same holds for tag and x.
			append("gapx ").append("3px");
		}
		return this;
	}

	public MigLayoutDataBuilder sizeGroupY() {
		return sizeGroupY("");
	}

	public MigLayoutDataBuilder sizeGroupY(Enum name) {
		return sizeGroupY(name.name());
	}

	public MigLayoutDataBuilder sizeGroupY(String name) {
		append("sgy");
		// An empty name gives a bare "sgy" with no group name.
		if (LangUtils.hasValue(name)) {
			data.append(" " + name);
		}
		setLayoutData();
		return this;
	}

	/**
	 * @return This will force the first cell in line to shrink more than the other cells in the same line. This can be
	 *         used to make one component "stick" to left and another to the right side.
	 */
	public MigLayoutDataBuilder shrinkFirstX() {
		append("shp 200");
		setLayoutData();
		return this;
	}

	public MigLayoutDataBuilder pad(String top, String left, String bottom, String right) {
		append("pad " + insertPixels(top));
		// Sides are positional: bottom is written only if left is given, and right only if bottom
		// is. pad("2", null, "4", "6") gives "pad 2px".
		if (left != null) {
			data.append(" " + insertPixels(left));
			if (bottom != null) {
				data.append(" " + insertPixels(bottom));
				if (right != null) {
					data.append(" " + insertPixels(right));
				}
			}
		}
		setLayoutData();
		return this;
	}

	@Override
	public MigLayoutDataBuilder tag(String tag) {
		append("tag " + tag);
		return this;
	}

	@Override
	public MigLayoutDataBuilder x(String x) {
		append("x " + insertPixels(x));
		return this;
	}

	/**
	 * Pads the left and the right side of the component by the given amount.
	 * @param left the padding for both sides
	 */
	@Override
	public MigLayoutDataBuilder shiftLeft(String left) {
		// For example, "5" gives "pad 0px 5px 0px 5px".
		pad("0", left, "0", left);
		return this;
	}

	@Override
	public MigLayoutDataBuilder clear() {
		// The empty string is pushed to the control as well.
		return set("");
	};
}
