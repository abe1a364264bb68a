/*
 * Stand-in for the web hosts the programs reach (www.grocery-db.example,
 * s2.opengtindb.org, www.stock-app.example, updates.example). The programs are
 * started with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>, so every
 * request comes here; the Host header names the host. Each host's files lie in
 * the folder of its name beside this file ("/" serves index.html). The EAN
 * query /?ean=...&cmd=query... is answered from s2.opengtindb.org/eans.txt.
 * updates.example is served over https only: the programs are also started with
 * -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<port>, their CONNECT request is
 * answered with TLS under the certificate in tls/host.p12 (made by stubs/services.sh,
 * trusted by the programs through tls/trust.p12).
 * Run: java stubs/web/WebStub.java [port]   (default 8089)
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

// A plain socket server: the JDK's own HTTP server turns away a request for
// "http://host" with no path, which is how the programs ask for a host's root.
public class WebStub {
	static Path root;
	static SSLSocketFactory tls;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		root = Path.of(System.getProperty("stub.root", "stubs/web")).toAbsolutePath();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(root.resolve("tls/host.p12"))) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		tls = context.getSocketFactory();
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("web stand-in on 127.0.0.1:" + port + ", files in " + root);
		while (true) {
			Socket s = server.accept();
			new Thread(() -> handle(s, false)).start();
		}
	}

	static void handle(Socket s, boolean secure) {
		try (s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			String[] request = in.readLine().split(" ");
			String host = "";
			for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine())
				if (h.toLowerCase().startsWith("host:"))
					host = h.substring(5).trim().replaceFirst(":\\d+$", "");
			if (request[0].equals("CONNECT")) {
				s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				handle(tls.createSocket(s, null, false), true);
				return;
			}
			URI uri = URI.create(request[1]);
			String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
			String query = uri.getRawQuery();
			byte[] body;
			String status = "200 OK";
			String type = "text/html";
			if (host.equals("s2.opengtindb.org") && query != null && query.contains("cmd=query")) {
				body = eanAnswer(param(query, "ean")).getBytes(StandardCharsets.UTF_8);
				type = "text/plain";
			} else {
				Path file = root.resolve(host).resolve(path.substring(1)).normalize();
				if (Files.isDirectory(file))
					file = file.resolve("index.html");
				if (host.isEmpty() || host.equals("updates.example") && !secure || !file.startsWith(root.resolve(host))
						|| !Files.isRegularFile(file)) {
					status = "404 Not Found";
					body = "not found".getBytes(StandardCharsets.UTF_8);
				} else {
					body = Files.readAllBytes(file);
					String name = file.getFileName().toString();
					if (name.endsWith(".zip"))
						type = "application/zip";
					else if (name.endsWith(".txt"))
						type = "text/plain";
				}
			}
			System.out.println(status + " " + host + " " + request[1] + (secure ? " (https)" : ""));
			byte[] head = ("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
			// the body comes a moment after the head, as over a network
			OutputStream out = s.getOutputStream();
			out.write(head);
			out.flush();
			Thread.sleep(100);
			out.write(body);
			out.flush();
		} catch (Exception e) {
			System.out.println("bad request: " + e);
		}
	}

	static String param(String query, String name) {
		for (String pair : query.split("&"))
			if (pair.startsWith(name + "="))
				return pair.substring(name.length() + 1);
		return "";
	}

	// eans.txt: one product a line, "ean;name;maincatnum;subcatnum"
	static String eanAnswer(String ean) throws IOException {
		for (String line : Files.readAllLines(root.resolve("s2.opengtindb.org/eans.txt"), StandardCharsets.UTF_8)) {
			String[] f = line.split(";");
			if (f.length == 4 && f[0].equals(ean))
				return "error=0\n---\nname=" + f[1] + "\nmaincatnum=" + f[2] + "\nsubcatnum=" + f[3] + "\n---\n";
		}
		return "error=1\n";
	}
}
