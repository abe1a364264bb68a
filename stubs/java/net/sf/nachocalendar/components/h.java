/*
 * Stand-in for the calendar library's component, which no registry serves:
 * the month view is JCalendar's. a(Date) shows and selects a date, d() gives
 * the selected one, if__5 adds a listener told when the user picks a day
 * (the event's source is this component), if__8 sets a display option.
 */
package net.sf.nachocalendar.components;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JPanel;

import com.toedter.calendar.JCalendar;

public class h extends JPanel {
	private final JCalendar calendar = new JCalendar();
	private final List<ActionListener> listeners = new ArrayList<ActionListener>();
	private boolean setting = false;
	private boolean option = false;

	public h() {
		super(new BorderLayout());
		add(calendar, BorderLayout.CENTER);
		calendar.getDayChooser().addPropertyChangeListener("day", e -> {
			if (setting)
				return;
			ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "day");
			for (ActionListener l : listeners)
				l.actionPerformed(event);
		});
	}

	public void a(Date date) {
		setting = true;
		calendar.setDate(date);
		setting = false;
	}

	public Date d() {
		return calendar.getDate();
	}

	public void if__5(ActionListener l) {
		listeners.add(l);
	}

	public void if__8(boolean on) {
		option = on;
	}
}
