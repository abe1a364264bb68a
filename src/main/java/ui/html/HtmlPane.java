/*
 * A read-only Swing HTML view that loads pages through a PageLoader, which runs on the calling
 * thread or on its own thread depending on the synchronous flag. Activated links go through
 * hyperlinkUpdate: frame links are applied inside the document, and other links go to loadPage.
 * When history was requested, each activation, setUrl, back and forward also moves a UrlHistory.
 * The loadFinished flag is set by the "page" property listener or by the loader on failure, and
 * createSnapshot waits on it before painting the pane into an image.
 */
package ui.html;

import java.awt.image.BufferedImage;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

import com.vwp.util.ThreadUtil;

public class HtmlPane extends JEditorPane implements HyperlinkListener {

    private HTMLEditorKit editorKit;
    private HTMLDocument htmlDocument;
    private UrlHistory history = null;
    private String currentUrlString;
    private String baseTarget;
    private boolean synchronous;
    boolean loadFinished;
    private PageLoader loader = null;

    public HtmlPane(String baseTarget, boolean withHistory, boolean synchronous) {
	super();
	this.baseTarget = baseTarget;
	this.synchronous = synchronous;
	if (withHistory) {
	    try {
		history = new UrlHistory();
	    } catch (MalformedURLException mue) {
		mue.printStackTrace();
	    }
	}
	editorKit = new HTMLEditorKit();
	setEditorKit(editorKit);
	htmlDocument = (HTMLDocument) editorKit.createDefaultDocument();
	if (synchronous) {
	    // A negative priority makes the document load on the calling thread; zero or more lets it
	    // load asynchronously.
	    htmlDocument.setAsynchronousLoadPriority(-1);
	} else {
	    htmlDocument.setAsynchronousLoadPriority(0);
	}
	setDocument(htmlDocument);
	setEditable(false);
	addHyperlinkListener(this);
	// JEditorPane fires "page" when setPage installs a page, which ends the wait in
	// createSnapshot.
	addPropertyChangeListener("page", e -> loadFinished = true);
    }

    public BufferedImage createSnapshot() {
	// Only an asynchronous load needs waiting, and the loop polls every 50 ms with no time limit.
	if (loader != null && !synchronous) {
	    while (!loadFinished) {
		ThreadUtil.sleep(50L);
	    }
	}
	// The image takes the pane's current size, so the pane should be laid out first.
	BufferedImage img = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
	paint(img.createGraphics());
	// Clearing the loader makes later snapshots skip the wait until loadPage starts another load.
	loader = null;
	return img;
    }

    public void hyperlinkUpdate(HyperlinkEvent hle) {
	if (hle.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
	    currentUrlString = hle.getURL().toString();
	    if (hle instanceof HTMLFrameHyperlinkEvent) {
		HTMLDocument doc = (HTMLDocument) getDocument();
		doc.setAsynchronousLoadPriority(-1);
		doc.processHTMLFrameHyperlinkEvent((HTMLFrameHyperlinkEvent) hle);
	    } else {
		loadPage(currentUrlString);
	    }

	    if (history != null) {
		history.recordClick(hle);
	    }
	}
    }

    public String getCurrentUrl() {
	return currentUrlString;
    }

    public String getTextRange(int offset, int length) throws BadLocationException {
	return getDocument().getText(offset, length);
    }	

    public String getBackUrl() {
	// With no earlier entry, peekBack returns the current url.
	return (history.peekBack().toString());
    }

    public String getForwardUrl() {
	return history.peekForward().toString();
    }

    public void back() {
	// The page is loaded from the peeked url before the history moves, so both end on the same
	// entry.
	loadPage(history.peekBack().toString());
	history.goBack();
    }

    public void forward() {
	loadPage(history.peekForward().toString());
	history.goForward();
    }

    public void setUrl(String urlString) {
	// Asking for the current url again neither reloads nor adds a history entry.
	if (currentUrlString == null || !currentUrlString.equals(urlString)) {
	    currentUrlString = urlString;
	    loadPage(urlString);
	    try {
		URL url = new URL(urlString);
		if (history != null) {
		    history.navigate(url);
		}
	    } catch (MalformedURLException e) {
		// A malformed url shows the exception text in the pane, and loadPage has already reported
		// it and started no loader.
		setText(e.toString());
	    }
	}
    }

    void loadPage(String urlString) {
	if (loader != null) {
	    loader.interrupt();
	}
	loadFinished = false;
	// the stream is opened by the loader, so that it sees a failure
	((HTMLDocument) getDocument()).setAsynchronousLoadPriority(-1);
	try {
	    URL url = new URL(urlString);
	    currentUrlString = url.toString();
	    // The constructor itself runs or starts the load.
	    loader = new PageLoader(url, this, synchronous, baseTarget);
	} catch (MalformedURLException ex) {
	    System.err.println("Address error: " + ex.toString());
	}
    }
}
