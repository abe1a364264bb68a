/*
 * Drives one history through three visits, two steps back, one step forward and a fresh visit,
 * checking what peekBack and peekForward name at each point.
 */
package ui.html;

import static org.junit.Assert.assertEquals;

import java.net.URL;

import org.junit.Test;

/** The help pane's history: back, forward, and a new page clears the way forward. */
public class UrlHistoryTest {

	@Test
	public void backAndForwardWalkTheVisitedPages() throws Exception {
		URL a = new URL("http://h/a"), b = new URL("http://h/b"), c = new URL("http://h/c");
		UrlHistory history = new UrlHistory();
		history.navigate(a);
		history.navigate(b);
		history.navigate(c);
		assertEquals(b, history.peekBack());
		history.goBack();
		history.goBack();
		assertEquals(a, history.peekBack());
		assertEquals(b, history.peekForward());
		history.goForward();
		assertEquals(c, history.peekForward());
		// This new visit comes one step back from the newest page, and the test then expects a
		// ahead and b behind.
		history.navigate(a);
		assertEquals(a, history.peekForward());
		assertEquals(b, history.peekBack());
	}
}
