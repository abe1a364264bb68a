package ui.html;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The help pane loads pages in the background: a snapshot waits for the page. */
public class HtmlPaneTest {

	@Test
	public void snapshotOfAnAsynchronousPaneShowsTheLoadedPage() throws Exception {
		HtmlPane pane = new HtmlPane(null, true, false);
		pane.setSize(400, 300);
		pane.setUrl("http://www.stock-app.example/manual/");
		pane.createSnapshot();
		assertTrue(pane.getDocument().getText(0, pane.getDocument().getLength()).contains("Einkaufszettel"));
	}
}
