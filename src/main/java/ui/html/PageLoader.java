/*
 * Loads a url into an HtmlPane with setPage, either directly or as its own thread. After the first
 * pass it clears the url and queues itself on the event thread, where the second run does nothing.
 */
package ui.html;

import java.io.IOException;
import java.net.URL;

import javax.swing.SwingUtilities;

class PageLoader extends Thread {
    private URL url;
    private HtmlPane pane;
    private String target;

    PageLoader(URL url, HtmlPane pane, boolean synchronous, String target) {
	this.target = target;
	this.url = url;
	this.pane = pane;
	if (synchronous) {
	    run();
	} else {
	    start();
	}
    }

    public void run() {
	if (url != null) { 
	    try {
		pane.setPage(url);
	    } catch (IOException ioe) {
		// The error text becomes the page so a waiting snapshot can finish.
		pane.setText(ioe.toString());
		pane.loadFinished = true;
		return;
	    } finally {
		// clear the url and run once more on the event thread
		url = null; 
		SwingUtilities.invokeLater(this);
	    }
	}
    }
}
