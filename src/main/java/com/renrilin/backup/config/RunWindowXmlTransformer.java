/*
 * Reads and writes a RunWindow as a single "runWindow" child element holding an always-run flag,
 * start and end times of day, and a week string of days. fromXml builds the object from a parent
 * element and toXml appends a fresh element under a parent, so the two methods mirror each other
 * through the shared tag names.
 */
package com.renrilin.backup.config;

import com.renrilin.backup.RunWindow;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Weekday;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.XmlTool;

import java.util.EnumSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RunWindowXmlTransformer implements IXmlTransformer {

	/**
	 * Tag names shared by fromXml and toXml; renaming one changes both the read and the written
	 * format.
	 */
	private interface Xml {
		String RUN_WINDOW = "runWindow";
		String ALWAYS = "always";
		String START_TOD = "startTimeOfDay";
		String END_TOD = "endTimeOfDay";
		String DAYS = "days";
	}

	/**
	 * Always returns a RunWindow: if parent has no runWindow child, the default-constructed object
	 * comes back unchanged.
	 */
	public Object fromXml(Object target, Node parent) throws Exception {
		RunWindow rw = new RunWindow();

		Element e = XmlTool.getElement((Element) parent, Xml.RUN_WINDOW);
		if (e != null) {
			rw.setAlwaysRun(XmlTool.getBoolean(e, Xml.ALWAYS));
			rw.setStartTimeOfDay(XmlTool.get(e, Xml.START_TOD));
			rw.setEndTimeOfDay(XmlTool.get(e, Xml.END_TOD));
			String week = XmlTool.get(e, Xml.DAYS);
			EnumSet<Weekday> days;
			// Days text without a value falls back to Weekday.ALL rather than an empty set.
			if (LangUtils.hasValue(week)) {
				days = Weekday.fromWeekString(week);
			} else {
				days = Weekday.ALL;
			}
			rw.setDays(days);
		}

		return rw;
	}

	/**
	 * source must be a RunWindow or the cast throws; each call appends a new element instead of
	 * replacing an existing one.
	 */
	public void toXml(Object source, Document doc, Node parent) throws Exception {
		RunWindow rw = (RunWindow) source;

		Element e = XmlTool.add(doc, parent, Xml.RUN_WINDOW);
		XmlTool.setBoolean(e, Xml.ALWAYS, rw.isAlwaysRun());
		XmlTool.set(e, Xml.START_TOD, rw.getStartTimeOfDay());
		XmlTool.set(e, Xml.END_TOD, rw.getEndTimeOfDay());
		EnumSet<Weekday> days = rw.getDays();
		String week = Weekday.toWeekString(days);
		XmlTool.set(e, Xml.DAYS, week);
	}

}
