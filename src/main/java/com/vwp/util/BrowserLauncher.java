package com.vwp.util;

import java.io.IOException;

/**
 * Asks the system browser to open an address: the program named in
 * $BROWSER, else xdg-open.
 */
public class BrowserLauncher {
	public void openUrl(String url, boolean newWindow) throws IOException {
		String browser = System.getenv("BROWSER");
		if (browser == null || browser.length() == 0)
			browser = "xdg-open";
		new ProcessBuilder(browser, url).inheritIO().start();
	}
}
