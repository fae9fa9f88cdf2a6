/*
 * A date field with a drop-down calendar: a compact DATE-style picker sits in this composite, and
 * a CALENDAR-style picker lives in a separate borderless shell. Each picker's selection listener
 * copies its value into the shared CDate and into the other picker, so the two stay in step.
 * Picking a day in the calendar also hides the popup. Showing the popup is left to callers through
 * setCalendarVisible.
 */
package com.renrilin.swt.component;

import com.renrilin.swt.layout.FormBuilder;
import com.renrilin.swt.layout.FormLayoutBuilder;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.CDate;

import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;

public class PopupCalendar extends AppComposite {

	private final DateTime text;

	private final DateTime calendar;

	private final Shell popup;

	/**
	 * Written by both selection listeners with the moment last picked in either control.
	 */
	private final CDate date = new CDate();

	public PopupCalendar(Composite parent, String id) {
		super(parent, id, SWT.NONE);
		FormBuilder form = new FormBuilder(this);
		new FormLayoutBuilder(this).compact();

		text = new DateTime(this, SWT.DATE);
		text.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				Calendar cal = SWTUtil.getDateTime(text);
				date.setTimeInMillis(cal.getTimeInMillis());
				SWTUtil.setDateTime(calendar, cal);
			}
		});

		// Owned by this control's shell, so it is a separate top-level window; NO_TRIM drops the
		// title bar and border.
		popup = new Shell(getShell(), SWT.NO_TRIM);
		calendar = new DateTime(popup, SWT.CALENDAR);
		calendar.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				Calendar cal = SWTUtil.getDateTime(calendar);
				date.setTimeInMillis(cal.getTimeInMillis());
				SWTUtil.setDateTime(text, cal);
				// Closes the popup as soon as a day is chosen, after the text picker has been
				// updated.
				setCalendarVisible(false);
			}
		});
		form.layout(calendar).below(text);
		// The popup shell has no layout: the calendar takes its preferred size, and the shell fits it.
		calendar.pack();
		popup.pack();

	}

	public PopupCalendar(Composite parent) {
		this(parent, null);
	}

	public void setCalendarVisible(boolean visible) {
		popup.setVisible(visible);
	}

	public boolean isCalendarVisible() {
		return (popup.isVisible());
	}

	public static void main(String[] args) {
		AppComposite app = AppComposite.createApp();
		final PopupCalendar cal = new PopupCalendar(app);
		Button b = new Button(app, SWT.None);
		b.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Demo button flips the popup between shown and hidden.
				cal.setCalendarVisible(!cal.isCalendarVisible());
			}
		});
		app.getShell().setSize(400, 300);
		app.run();
	}
}
