/*
 * Stand-in for the smallsql JDBC driver, which no registry serves: it takes
 * jdbc:smallsql:<folder>[?create=true] and hands the connection on to an H2
 * database in MySQL mode kept in that folder.
 */
package smallsql.database;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class SSDriver implements Driver {
	private static final String PREFIX = "jdbc:smallsql:";

	static {
		try {
			DriverManager.registerDriver(new SSDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		String folder = url.substring(PREFIX.length());
		boolean create = false;
		int q = folder.indexOf('?');
		if (q >= 0) {
			create = folder.substring(q + 1).contains("create=true");
			folder = folder.substring(0, q);
		}
		File place = new File(folder).getAbsoluteFile();
		// Tables go into an H2 database file named data inside the folder, run in MySQL mode,
		// unlike the real smallsql driver, which keeps its own database files there.
		String h2url = "jdbc:h2:" + new File(place, "data").getPath() + ";MODE=MySQL";
		if (!create)
			h2url += ";IFEXISTS=TRUE";
		return new org.h2.Driver().connect(h2url, info);
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
