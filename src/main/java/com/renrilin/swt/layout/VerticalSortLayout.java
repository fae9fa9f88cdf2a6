/*
 * Stacks the visible children of a composite top to bottom in ascending priority order, starting
 * at marginTop and adding verticalPadding after each child. computeSize sums preferred sizes in
 * child order. layout keeps a sorted copy of the children and re-sorts only when asked or when the
 * child set changes. main is a demo in which clicking a button changes its priority and relayouts
 * the shell.
 */
package com.renrilin.swt.layout;

import com.renrilin.swt.util.SWTUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;

public class VerticalSortLayout extends Layout {

	public int marginTop;
	public int marginRight = 0;
	public int verticalPadding;
	public boolean stretchHorizontal;
	/**
	 * Sorted children from the last layout pass, reused until the children or the changed flag
	 * call for a new sort.
	 */
	private List<Control> sortedCache;
	private static Comparator<Control> LAYOUT_COMPARATOR = new VerticalLayoutComparator();

	public VerticalSortLayout(int verticalPadding, boolean stretchHorizontal, int top) {
		super();
		this.verticalPadding = verticalPadding;
		this.stretchHorizontal = stretchHorizontal;
		this.marginTop = top;
	}

	public void setMarginRight(int marginRight) {
		this.marginRight = marginRight;
	}

	@Override
	protected Point computeSize(Composite composite, int wHint, int hHint, boolean changed) {
		Control[] children = composite.getChildren();
		int height = marginTop;
		int width = 0;
		// Uses the children's preferred sizes and ignores the hints. Height starts at marginTop and
		// padding follows every visible child, so two 20px children with padding 5 and marginTop 0
		// give a height of 50.
		for (Control element : children) {
			if (SWTUtil.isVisible(element)) {
				Point size = element.computeSize(SWT.DEFAULT, SWT.DEFAULT, changed);
				height += size.y + verticalPadding;
				width = Math.max(width, size.x);
			}
		}

		return new Point(width, height);
	}

	@Override
	protected void layout(Composite composite, boolean changed) {
		//Only need to sort the given children the first time, when they change, or when it needs to be resorted
		Control[] children = composite.getChildren();
		// The size and containsAll checks catch added or removed children even when changed is
		// false.
		if (changed || sortedCache == null || sortedCache.size() != children.length
				|| !sortedCache.containsAll(Arrays.asList(children))) {
			sortedCache = Arrays.asList(children);
			// Collections.sort is stable, so children with equal priority keep their getChildren
			// order.
			Collections.sort(sortedCache, LAYOUT_COMPARATOR);
		}

		int y = marginTop;
		for (Object element : sortedCache) {
			Control child = (Control) element;
			if (SWTUtil.isVisible(child)) {
				// With stretchHorizontal the composite's width is passed as the width hint,
				// otherwise -1 (SWT.DEFAULT) asks for the preferred width.
				Point size = child.computeSize(stretchHorizontal ? composite.getSize().x : -1, -1);
				// Every child sits at x 0, and marginRight is taken off the computed width, so a
				// 300px width with marginRight 10 gives a 290px child.
				child.setBounds(0, y, size.x - marginRight, size.y);
				y += size.y + verticalPadding;
			}
		}
	}

	public static void main(String[] args) {
		final Display display = new Display();
		final Shell shell = new Shell(display, SWT.CLOSE | SWT.RESIZE);
		VerticalSortLayout vsl = new VerticalSortLayout(5, true, 5);
		shell.setLayout(vsl);

		Button button1 = new Button(shell, SWT.PUSH);
		button1.setText("Button #1");
		Button button2 = new Button(shell, SWT.PUSH);
		button2.setText("Button #2");
		Button button3 = new Button(shell, SWT.PUSH);
		button3.setText("Button #3");
		// The starting order is 1, 2 and 4 (priority 1, ties kept in creation order), then 5
		// (priority 10), then 3 (priority 100).
		button3.setLayoutData(new VerticalSortData(100));
		final Button button4 = new Button(shell, SWT.PUSH);
		button4.setText("Button #4");
		button4.setLayoutData(new VerticalSortData(1));
		button4.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				button4.setLayoutData(new VerticalSortData(1000));
				// shell.layout() passes changed as true, so the cache is re-sorted and button 4
				// moves to the end.
				shell.layout();
			}
		});

		final Button button5 = new Button(shell, SWT.PUSH);
		button5.setText("Button #5");
		button5.setLayoutData(new VerticalSortData(10));
		button5.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Priority -100 puts button 5 first on the next layout.
				button5.setLayoutData(new VerticalSortData(-100));
				shell.layout();
			}
		});

		shell.setSize(300, 300);
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
}
