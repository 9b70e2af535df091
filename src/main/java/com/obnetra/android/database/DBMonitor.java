package com.obnetra.android.database;

import com.obnetra.android.utilities.QLog;

/**
 * mechanism storing DB updates 
 * and notify when updates come 
 *
 */
public class DBMonitor {

	public static final String TAG = "DBMonitor";
	
	public static final int FAKE = 0;
	public static final int STREAMS_UPDATED =1;
	public static final int PROPS_UPDATED 	=2;
	public static final int LOCATIONS_UPDATED 	=3;
	public static final int CELLIDS_UPDATED 	=4;
	public static final int AUTHS_UPDATED	=5;
	public static final int SHARINGS_UPDATED 	=6;
	public static final int AUTO_SHARINGS_UPDATED 	=7;
	/**the last item's value plus 1**/
	public static final int DB_ITEMS_COUNT 	=8;

	/**
	 * each element flags pending updates of the type with the same index:
	 * 1: stream updated
	 * 2: property updated
	 * 3: location updated 
	 * ...
	 */
	private int [] mDBUpdates;

	/**
	 * One flag per update type, indexed by the type constants from 0 to DB_ITEMS_COUNT - 1.
	 */
	public DBMonitor(){
		mDBUpdates=new int[DB_ITEMS_COUNT];
		
	}
	/**
	 * push the db update information 
	 */
	public synchronized void pushUpdate(int updateType){
		QLog.v(TAG, "pushUpdate");
		mDBUpdates[updateType]=1;
		this.notify();
	}


	/**
	 * pop the db update information for given type
	 */
	public synchronized void popUpdate(int updateType){
		QLog.v(TAG, "popUpdate");
		// Clears the flag; the caller is expected to pop each type it has handled, or it is
		// reported again.
		mDBUpdates[updateType]=0;
	}
	
	/**
	 * check if there is an update
	 * wait for the next update for the given timeout
	 */
	public int hasDBUpdates(int timeout){
		int retVal=FAKE;
		synchronized(this){
    	  for(int i=0;i<DB_ITEMS_COUNT;i++){
        	  if(mDBUpdates[i]!=0){
        		  return i;
        	  }
          }
		}
		
		// A timeout of 0 checks once without waiting.
		if(timeout!=0){
    	  try{
    		  Thread.sleep(timeout);
    	  }catch(final InterruptedException e){
    		  QLog.v(TAG, "InterruptedException caught");
    	  }
			synchronized(this){
	    	  for(int i=0;i<DB_ITEMS_COUNT;i++){
	        	  if(mDBUpdates[i]!=0){
	        		  return i;
	        	  }
	          }
			}
		}
		
		return retVal;
	}
	
}
