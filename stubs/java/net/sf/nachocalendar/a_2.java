/*
 * Stand-in for the calendar library the program was built against, which no
 * registry serves: its factory, creating the calendar component.
 */
package net.sf.nachocalendar;

import net.sf.nachocalendar.components.h;

public class a_2 {
	public static h a() {
		return new h();
	}
}
