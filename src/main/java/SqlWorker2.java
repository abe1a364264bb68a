/*
 * Sends SQL to a MySQL database through a background thread, keeping writes and reads in order.
 * execute appends write statements to one of five FIFO queues chosen by result code, and run
 * drains them in a fixed queue order while holding the object's lock. query first waits until the
 * queue matching its result code is empty, so a read sees earlier queued writes. It then turns
 * each row into StockItem, ArticleRecord, EanEntry, Slot, ProductGroup or Integer objects.
 * isConnected must succeed before use, since it opens the connection and statement and starts the
 * thread.
 */
import java.net.URL;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.AbstractCollection;
import java.util.LinkedList;

import javax.swing.DefaultListModel;

import com.vwp.util.ThreadUtil;


public class SqlWorker2 extends DbWorker {
	/**
	 * Each queue holds pending SQL strings in arrival order; all access happens while holding this
	 * object's lock.
	 */
	private LinkedList productQueue = new LinkedList();
	private LinkedList miscQueue = new LinkedList();
	private LinkedList eanQueue = new LinkedList();
	private LinkedList bestBeforeQueue = new LinkedList();
	private LinkedList prodGroupQueue = new LinkedList();
	/**
	 * Set by each executed statement and each query; run uses it to detect 50 seconds of idleness.
	 */
	private long lastActivity = System.currentTimeMillis();
	/**
	 * True while the last pass of run executed at least one statement; closeConnection polls it.
	 */
	private boolean busy = false;
	
	
	int getResultCode(){
		return 1;
	}
	
	/**
	 * Codes 1, 2, 3, 8 and 9 each pick their own queue; any other code queues nothing.
	 */
	synchronized void execute(int resultcode, String sql){
		if(resultcode == 1) productQueue.addLast(sql);
		else if(resultcode == 2) miscQueue.addLast(sql);
		else if(resultcode == 3) eanQueue.addLast(sql);
		else if(resultcode == 8) bestBeforeQueue.addLast(sql);
		else if(resultcode == 9) prodGroupQueue.addLast(sql);
		else new RuntimeException();
	}    

	
	/**
	 * Fails early if an HTTP request to the database host fails, and stores the exception text in
	 * status before the JDBC connection is tried.
	 */
	boolean isConnected(){	
		try {
			URL url;
				url = new URL("http://www.grocery-db.example");
			Object o = url.openConnection().getContent();
			if(o instanceof java.io.InputStream) ((java.io.InputStream) o).close();
		} catch (Exception e) {
			e.printStackTrace();
			status = e.toString();
			return false;
		}
		
	  try {
		Class.forName("org.gjt.mm.mysql.Driver").newInstance();
		connection = DriverManager.getConnection("jdbc:mysql://www.grocery-db.example/" + databaseName,user,password);
		statement = connection.createStatement();
	  } catch (Exception e) {
		status = e.toString();
		e.printStackTrace();
		return false;
	  }
	  
	  // Only the first successful connect starts the thread; a reconnect reuses the running one.
	  if(isAlive() == false) start();
	  
  	  // A null list means the query failed, so the default misc row is inserted only when the
  	  // query succeeded with zero rows.
  	  DefaultListModel list = this.query(2, "SELECT * from misc"); 
  	  if(list != null && list.size() == 0)
  		  execute(2, "INSERT INTO misc (listnotes, cat1hidden) VALUES ('', '0')");
  	  
  	  execute(2, "UPDATE misc SET lastlogin='" + (System.currentTimeMillis() / 1000) + "'");
	  
		// These CREATE statements are queued on every connect; if the table exists, run catches
		// the SQLException and the finally block still drops the statement.
		execute(8, "CREATE TABLE bestbefore ( idx int(11) NOT NULL auto_increment, bb int(11) default '0', warn int(11) default '0', kkidx int(11) default NULL, newdataset int(11) default '0', mwarn int(11) default '0', swarn int(11) default '0', PRIMARY KEY  (idx) ) ENGINE=MyISAM AUTO_INCREMENT=190 DEFAULT CHARSET=latin1");
		execute(9, "CREATE TABLE prodgroup ( idx int(11) NOT NULL auto_increment, name text NOT NULL, cat1 tinyint(4) default NULL, cat2 tinyint(4) default NULL, used smallint(6) default NULL, image int(11) default NULL, thres smallint(6) NOT NULL default '0', notinlist tinyint(4) default '0', monthflags int(11) default '4095', justbought int(11) default '0', newdataset int(11) default '0', PRIMARY KEY  (idx) ) ENGINE=MyISAM AUTO_INCREMENT=179 DEFAULT CHARSET=latin1; ");
		try {
			// Each query blocks until its queue, holding the CREATE above, has drained.
			list = this.query(8, "SELECT * FROM bestbefore LIMIT 1");
			list = this.query(9, "SELECT * FROM prodgroup LIMIT 1");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
  	  return true;				
  }
	
	 /**
	  * Codes 4 and 5 share the product and ean queues but return the first column as Integer
	  * objects; other codes skip the wait and add no rows.
	  */
	 synchronized DefaultListModel query(int resultcode, String sql){
		int wait = 0, count = 0;
		ResultSet rs;

		AbstractCollection coll = null;
		lastActivity = System.currentTimeMillis();
		
		if(resultcode == 1 || resultcode == 4){
			coll = productQueue;
		}else 	if(resultcode == 2 ){
			coll = miscQueue ;
		}else 	if(resultcode == 3 || resultcode == 5){
			coll = eanQueue ;
		}else 	if(resultcode == 8){
			coll = bestBeforeQueue ;
		}else 	if(resultcode == 9){
			coll = prodGroupQueue ;
		}
		else new RuntimeException();					
		
		//wait until pending statements of this queue have been executed
		while(coll != null && coll.isEmpty() == false){
			// wait releases this object's lock, letting run drain the queues; it also ends on
			// timeout, so the loop rechecks emptiness.
			try { wait(200); } catch (InterruptedException e) {}
			
			// After 21 waits of up to 200 ms each, about 4.2 seconds, the query gives up and
			// returns null.
			if(++wait > 20) {
				status = MainWin.instance.texts.getString("sql_queue_locked");
				return null;
			}
		}
		
		DefaultListModel list = new DefaultListModel();
		if(list != null){
			try {
				rs = statement.executeQuery(sql);				
				
				while(rs.next()){							
					if(resultcode == 1){ //normal query
						list.addElement(new StockItem( 
								 rs.getInt("idx"), rs.getString("name"),
								 rs.getInt("bestand"),rs.getInt("cat1"),
								 rs.getInt("cat2"),rs.getInt("used"),
								 rs.getInt("image"),rs.getInt("thres"),
								 rs.getInt("notinlist"),rs.getInt("monthflags"),
								 rs.getInt("justbought"),
								 false, rs.getInt("sortnum"),
								 -1, rs.getInt("bbavg"), rs.getInt("prodgroup"), rs.getInt("mEuro")));
					}else if(resultcode == 2){ //misc query
						list.addElement(new ArticleRecord( 
								 rs.getInt(1), rs.getString(2),
								 rs.getInt(3), rs.getInt(4),
								 rs.getInt("warn1"), rs.getInt("warn2"), rs.getInt("warnflags")));									
					}else if(resultcode == 3){ //ean query
						list.addElement(new EanEntry( 
								 rs.getInt("idx"), rs.getString("ean"),
								 rs.getInt("kkidx"), false, -1));									
					}else if(resultcode == 8){ //best before query
						list.addElement(new Slot( 
								 rs.getInt("idx"), rs.getInt("bb"), rs.getInt("kkidx"), rs.getInt("warn"), false, -1));									
						
					}else if(resultcode == 9){ //product group query
						list.addElement(new ProductGroup( 
								 rs.getInt("idx"), rs.getString("name"),
								 rs.getInt("cat1"), rs.getInt("cat2"),
								 rs.getInt("used"), rs.getInt("image"), rs.getInt("thres"),
								 rs.getInt("notinlist"),rs.getInt("monthflags"),
								 rs.getInt("justbought"), false, -1));									
						
					}else if(resultcode == 4 || resultcode == 5){ //single integer result
						list.addElement(new Integer(rs.getInt(1)));
					}
					
					count++;
				}
				
			} catch (SQLException e) {
				e.printStackTrace();
				// SQLSTATE class 08 marks a connection exception; any other SQL error just yields
				// null without reconnecting.
				if(e.getSQLState() != null && e.getSQLState().startsWith("08")) reconnect(); // connection lost
				list = null;
			}
		}
		
		return list;
	 }
	  
  	 
  	 /* 
  	  * completes a full shutdown of the sql connection 
  	  */
  	 void shutdown(){
  	  closeConnection(true);
  	 }
  	 
  	 
  	 
  	 /* 
  	  * closes the sql connection, stops the worker thread if stopThread is set
  	  */
  	 void closeConnection(boolean stopThread){
		int c = 0;
		
		// Waits at most 31 sleeps of 200 ms, about 6.2 seconds, then closes anyway.
		while(busy && c++ <= 30){		  //try to wait until thread is not busy
			ThreadUtil.sleep(200);
		}
		
  	  // run checks stopped on each pass, so the thread ends after its current pass.
  	  if(stopThread) stopped = true;
  	  
  	  try {
  		  // Taking the lock keeps the close from overlapping a draining pass in run or a running
  		  // query.
  		  synchronized(this) {
  		  if(connection != null)
  			connection.close();
  		  }
  	  } catch (Exception e) {
  		e.printStackTrace();
  	  }		 
  	 }
  	 
  	 
  	 private void reconnect(){
  		closeConnection(false);
  		isConnected();
  	 }  	 
  	 
  	 
	public void run() {
		String sql = null;
		
		// busy is reset to false at the start of each pass and set to true once a statement runs;
		// an idle pass sleeps instead of spinning.
		while(!stopped){
	    	try {  	    				
//operations from productQueue
busy = false;	    	
			      synchronized(this) {
			      	while(productQueue.isEmpty() == false){				      		
						sql = (String) productQueue.getFirst();
						// The statement is removed even when it throws, so one failing statement
						// cannot block its queue; the exception still ends this pass.
						try { statement.execute(sql); } finally { productQueue.removeFirst(); }
						lastActivity = System.currentTimeMillis();
busy = true;						
			      	}
			      
//operation from miscQueue
			      	while(miscQueue.isEmpty() == false){				      		
			      		sql = (String) miscQueue.getFirst();
			      		try { statement.execute(sql); } finally { miscQueue.removeFirst(); }
lastActivity = System.currentTimeMillis();
busy = true;						
			      	}

//operation from eanQueue
			      	while(eanQueue.isEmpty() == false){				      		
			      		sql = (String) eanQueue.getFirst();
			      		try { statement.execute(sql); } finally { eanQueue.removeFirst(); }
lastActivity = System.currentTimeMillis();
busy = true;						
			      	}

//operation from bestBeforeQueue
			      	while(bestBeforeQueue.isEmpty() == false){				      		
			      		sql = (String) bestBeforeQueue.getFirst();
			      		try { statement.execute(sql); } finally { bestBeforeQueue.removeFirst(); }
lastActivity = System.currentTimeMillis();
busy = true;						
			      	}
			      	
//operation from prodGroupQueue
			      	while(prodGroupQueue.isEmpty() == false){				      		
			      		sql = (String) prodGroupQueue.getFirst();
			      		try { statement.execute(sql); } finally { prodGroupQueue.removeFirst(); }
lastActivity = System.currentTimeMillis();
busy = true;						
			      	}
			      }
			      	
			      	if(busy == false){
				  	  try{									  		  
				  		  Thread.sleep(250);
					      		
	  			  	  	  //keep the connection alive
				  		  if(lastActivity + 50000L < System.currentTimeMillis())
				  			  query(1, "SELECT * FROM main WHERE idx=-1");
				  	  }catch(InterruptedException e){
				  		  e.printStackTrace();
				  	  }
			      	}
		     
		  } 
			
		  catch(SQLException ce)
		     {
		       // A failed statement is only logged; the loop continues with the remaining queued
		       // statements on the next pass.
		       System.err.println(ce);
		     }
 			
		}		
	}
}
