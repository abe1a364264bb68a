/*
 * Thread that keeps database credentials, a connection and a statement, and defines integer codes
 * for operation modes, flags and scopes plus the names of the tables used. setUser derives
 * databaseName from the user name, so it has to be called before anything reads databaseName.
 * Callers pass one of the scope codes and an SQL string to execute or query.
 */
import java.sql.Connection;
import java.sql.Statement;

import javax.swing.DefaultListModel;

public class DbWorker extends Thread
{
  static final int MODE_READ = 1;
  static final int MODE_WRITE = 2;
  static final int MODE_DELETE = 3;
  static final int MODE_UPDATE = 4;
  static final int MODE_QUERY = 5;
  static final int FLAG_ALL = 8;
  static final int FLAG_NONE = 9;
  /**
   * SettingsDialog passes the literal 2 for its misc table calls, which equals SCOPE_REMOTE.
   */
  static final int SCOPE_LOCAL = 1;
  static final int SCOPE_REMOTE = 2;
  Statement statement;
  Connection connection = null;
  String user;
  String password;
  String databaseName;
  static final String TABLE_MAIN = "main";
  static final String TABLE_MISC = "misc";
  static final String TABLE_EAN = "ean";
  static final String TABLE_BEST_BEFORE = "bestbefore";
  static final String TABLE_PROD_GROUP = "prodgroup";
  String status;
  boolean stopped = false;
  /**
   * Captured once when the worker object is created, not when the thread starts.
   */
  long startTime = System.currentTimeMillis();

  int getResultCode() {
    return -1;
  }

  synchronized void execute(int scope, String query) {
  }

  synchronized DefaultListModel query(int scope, String query) {
    return null;
  }

  void shutdown() {
  }

  boolean isConnected() {
    return false;
  }

  void setUser(String user) {
    // The database name is the user name with "kk" in front, for example user "u1" gives "kku1".
    this.databaseName = ("kk" + user);
    this.user = user;
  }

  void setPassword(String password) {
    this.password = password;
  }

  String getUser() {
    return this.user;
  }

  String getPassword() {
    return this.password;
  }
}
