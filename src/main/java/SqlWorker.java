/*
 * Runs a local SmallSQL database and a background thread that executes queued write statements.
 * execute queues statements only for mode 3. query accepts modes 3 and 5, waits for the queue to
 * drain before reading, and turns mode 3 rows into EanEntry objects. isConnected opens kkdb,
 * queues the ean table creation and starts the thread.
 */
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;

import javax.swing.DefaultListModel;


public class SqlWorker extends DbWorker {

	int getResultCode() {
		return 2;
	}



	private LinkedList queue = new LinkedList();

	synchronized void execute(int nQueryMode, String sQuery) {
		System.out.println("Local Queue: " + nQueryMode + " - " + sQuery);
		if (nQueryMode == 3){
			queue.addLast(sQuery);
		} else
			new RuntimeException();
	}
	
    /**
     * Mode 5 returns an empty model, since rows are collected only for mode 3; a SQL error returns
     * null with status set.
     */
    synchronized DefaultListModel query(int nQueryMode, String sQuery){
    	int nCount = 0;
    	int nLock = 0;
    	LinkedList list = null;
    	System.out.println(nQueryMode + " (local): \"" + sQuery + "\"");
    	if (nQueryMode == 3 || nQueryMode == 5){
    		list = queue;
    	} else
    		new RuntimeException();
    	// wait until the queued statements have been written
    	while (list != null && !list.isEmpty()){
    		// wait releases this monitor, so run can drain the queue; after 21 waits of 200 ms,
    		// about 4.2 s, it gives up and returns null.
    		try { wait(200); } catch (InterruptedException e) {}
    		nLock++;
    		if (nLock > 20){
    			status = MainWin.instance.texts.getString("sql_queue_locked");
    			return null;
    		}
    	}
    	
    	DefaultListModel pResult = new DefaultListModel();
		try {
			ResultSet rs = statement.executeQuery(sQuery);
		    while (rs.next()) {
		    	if (nQueryMode == 3)
		    		pResult.addElement(new EanEntry(rs.getInt("idx"), rs.getString("ean"), rs.getInt("kkidx"), false, -1));
		        nCount++;		
		    }        
		  } catch (SQLException sqle) {
			  status = sqle.getMessage();
			  sqle.printStackTrace();
			  pResult = null;
		  }
	  return pResult;
    }

	boolean isConnected(){
    	try{
	    	Class.forName("smallsql.database.SSDriver");
	    	connection=DriverManager.getConnection("jdbc:smallsql:kkdb?create=true");
	    	statement = connection.createStatement();
    	}
		catch(Exception e){
			status = e.toString();
			e.printStackTrace();
			return false;
		}
		// create the ean table
		execute(3, "CREATE TABLE ean (idx INT default '-1', ean TEXT, kkidx INT default NULL, PRIMARY KEY  (idx) )");
		if (!isAlive())
			start();
		return true;
	}
	
	void shutdown(){
		stopped = true;
		try{
			if (connection != null)
				connection.close();
		}
		catch (Exception e){}
	}
	


	public void run(){
		while (!stopped){
			boolean worked = false;
			synchronized(this){
			// The whole drain holds the monitor, so execute and query block until the queue is
			// empty.
			while (!queue.isEmpty()){
				try {
					String sQuery = (String)queue.getFirst();
					// The head is removed even when it fails, so a bad statement cannot stall the
					// queue.
					try { statement.execute(sQuery); } finally { queue.removeFirst(); }
					startTime = System.currentTimeMillis();
					worked = true;
				} catch (SQLException e) {
					System.out.println(e.getMessage());
				}
			}
			}
			// Sleeps 250 ms only when nothing was executed in this pass.
			if (!worked){
				try { Thread.sleep(250); } catch (InterruptedException e) {}
			}
			
		}
	}
}
