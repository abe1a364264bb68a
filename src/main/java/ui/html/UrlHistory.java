package ui.html;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.event.HyperlinkEvent;

/** 
 *  Keeps the browsing history of a pane.
 *  Urls opened through the navigate method are pushed on the
 *  backUrls stack, whose top is the current url, and the
 *  forwardUrls stack is emptied.
 *
 *  Going back moves the current url onto the forwardUrls stack,
 *  drops the top of backUrls and makes the entry below it current.
 *
 *  Going forward takes the top of the forwardUrls stack as the
 *  current url and pushes it on the backUrls stack again.
 *
 *  Every url that becomes current is also appended to history.
 */

class UrlHistory {
    private Vector clickedLinks;
    private Vector backUrls;
    private Vector forwardUrls;
    private Vector history;
    private URL currentUrl;

    UrlHistory(URL url) {
	currentUrl = url;
	clickedLinks = new Vector();
	backUrls = new Vector();
	forwardUrls = new Vector();
	history = new Vector();
    }

    UrlHistory(HyperlinkEvent hle) {
	URL url = hle.getURL();
	currentUrl = url;
	clickedLinks = new Vector();
	backUrls = new Vector();
	forwardUrls = new Vector();
	history = new Vector();
    }

    UrlHistory() throws MalformedURLException {
	clickedLinks = new Vector();
	backUrls = new Vector();
	forwardUrls = new Vector();
	history = new Vector();
    }

    void recordClick(HyperlinkEvent hle) {
	navigate(hle.getURL());
	URL url = hle.getURL();
	clickedLinks.add(url);
    }

    void navigate(URL url) {
	currentUrl = url;
	URL oldCurrent = currentUrl;

	if (history.size() == 0) {
	    backUrls.add(oldCurrent);
	} else {
	    backUrls.add(oldCurrent);
	}
	forwardUrls.removeAllElements();
	history.add(oldCurrent);
    }

    void goBack() {
	if (backUrls.size() > 1) {
	    URL oldCurrent = currentUrl;
	    forwardUrls.add(oldCurrent);
	    backUrls.removeElementAt(backUrls.size() - 1);
	    currentUrl = (URL) backUrls.lastElement();
	    URL newCurrent = currentUrl;
	    history.add(newCurrent);
	}
    }

    void goForward() {
	if (forwardUrls.size() > 0) {
	    currentUrl = (URL) forwardUrls.lastElement();
	    URL newCurrent = currentUrl;
	    history.add(newCurrent);
	    forwardUrls.removeElementAt(forwardUrls.size() - 1);
	    URL oldCurrent = currentUrl;
	    backUrls.add(oldCurrent);
	}
    }

    URL peekForward() {
	URL forward = currentUrl;
	if (forwardUrls.size() > 0) {
	    forward = (URL) forwardUrls.elementAt(forwardUrls.size() - 1);
	}
	return forward;
    }

    URL peekBack() {
	URL back = currentUrl;
	if (backUrls.size() > 1) {
	    back = (URL) backUrls.elementAt(backUrls.size() - 2);
	}
	return back;
    }
}
