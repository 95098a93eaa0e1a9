package com.dalralia.appwall;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

/**
 * DBAdapter class. Handels database-connections, create, upgrade and all 
 * other database related stuff.
 * This class implements the Singleton Design Pattern, so only one instance 
 * of this class is needed.
 */
public class DBAdapter {
	
	/** The only instance of DBAdapter (Singleton) */
	private static DBAdapter instance = null;	

	/** Database version */
	private static final int DB_VERSION = 2;
	/** Database name */
	private static final String DB_NAME = "APPWALL";
	/** Database table */
	private static final String DB_TABLE = "APPCACHE";
	
	/** Creates the database table (if needed) */
	private static final String DB_CREATE_QUERY = "CREATE TABLE " + 
												   DB_TABLE + 
												   " ( " + 
												   "_id INTEGER PRIMARY KEY, " + 
												   "name TEXT NOT NULL, " +
												   "package TEXT NOT NULL, " +
												   "label TEXT NOT NULL, " +
												   "icon BLOB NOT NULL, " +
												   "lastupdated INTEGER NOT NULL" +
												   " );";
	/** Counts the database cache table */
	private static final String DB_COUNT_QUERY = "SELECT COUNT(*) FROM APPCACHE;";
	
	/** Current working context */
	private Context context = null;
	/** Database helper */
	private DBHelper dbHelper = null;
	/** Database object to work on */
	private SQLiteDatabase db = null;
	
	/**
	 * Initialises a new DBAdapter.
	 */
	private DBAdapter() { }
	
	/**
	 * Initialises a new DBAdapter with Context.
	 * @param context Current Context.
	 */
	private DBAdapter( Context context ) {
		this.context = context;
		dbHelper = new DBHelper( this.context );
	}
	
	/**
	 * Get the only instance of this class.
	 * @param c Current Context. 
	 * @return DBAdapter instance.
	 */
	public static DBAdapter getInstance( Context c ) {
		// The instance is built and opened only on the first call. Later calls return it
		// unchanged, so the Context passed then is ignored.
		if( instance == null ) {
			instance = new DBAdapter( c );
			instance.open( );
		}
		
		return instance;
	}
	
	/**
	 * Open a connection to the database.
	 * @throws SQLException Exception on open failure.
	 */
	public void open( ) throws SQLException {
		// Repeated calls reuse the database already held instead of asking the helper again.
		if( db == null ) {
			db = dbHelper.getWritableDatabase( );
		}
	}
	
	/**
	 * Close an opened connection to the database.
	 */
	public void close( ) {
		// Clearing the singleton makes the next getInstance build a new adapter and open a fresh
		// connection.
		dbHelper.close( );
		instance = null;
	}
    
	/**
	 * Inserts new content to the database.
	 * @param name Name of Android-Application.
	 * @param packageName Package name of Android-Application.
	 * @param label Label of Android-Application.
	 * @param icon Icon of Android-Application.
	 * @return ID of new entry.
	 */
	public long insert( String name, String packageName, String label, byte[] icon ) {
		// Stored as milliseconds since the epoch, the same unit used by insertOrUpdate and update.
		long now = System.currentTimeMillis( );
		
		ContentValues values = new ContentValues( );
		values.put( "name", name );
		values.put( "package", packageName );
		values.put( "label", label );
		values.put( "icon", icon );
		values.put( "lastupdated", now );
		return db.insert( DB_TABLE, null, values );
	}
	
	/**
	 * Insert or updates an entry to the database.
	 * @param id ID of app in database.
	 * @param name Name of Android-Application.
	 * @param packageName Package name of Android-Application.
	 * @param label Label of Android-Application.
	 * @param icon Icon of Android-Application.
	 * @return ID of new entry, or rows affected in update.
	 */
	public long insertOrUpdate( int id, String name, 
								 		  		String packageName, 
								 		  		String label, 
								 		  		byte[] icon ) {
		long now = System.currentTimeMillis( );
		ContentValues values = new ContentValues( );
		values.put( "_id", id );
		values.put( "name", name );
		values.put( "package", packageName );
		values.put( "label", label );
		values.put( "icon", icon );
		values.put( "lastupdated", now );
		// SQLiteDatabase.insert returns -1 when the row cannot be added, for example when this _id
		// already exists. The fallback to update covers that case. An insert with id 0 returns 0,
		// so it also runs the update, which rewrites the same row.
		long result = db.insert( DB_TABLE, null, values );
		// The result is either the new row id or the number of rows updated (0 or 1).
		return ( result > 0 ? result : update( id, name, packageName, label, icon ) );
	}
	
	/**
	 * Update an entry in the database.
	 * @param id ID of app in database.
	 * @param name Name of Android-Application.
	 * @param packageName Package name of Android-Application.
	 * @param label Label of Android-Application.
	 * @param icon Icon of Android-Application.
	 * @return Rows affected by this operation.
	 */
	public long update( int id, String name, 
								String packageName, 
								String label, 
								byte[] icon ) {
		long now = System.currentTimeMillis( );
		ContentValues values = new ContentValues( );
		values.put( "name", name );
		values.put( "package", packageName );
		values.put( "label", label );
		values.put( "icon", icon );
		values.put( "lastupdated", now );
		// The id is an int, so it goes straight into the clause without quoting, e.g. "_id = 5".
		return db.update( DB_TABLE, values, "_id = " + id, null );
	}
	    
	/**
	 * Delete an entry in the database.
	 * @param id ID of App in database.
	 * @return TRUE if successful, FALSE if failed.
	 */
	public boolean delete( int id ) {
		// Returns false when no row has that id.
		return ( db.delete( DB_TABLE, "_id = " + id, null ) > 0 );
	}
	
	/**
	 * Delete all entries in the database.
	 * @return TRUE if successful, FALSE if failed.
	 */
	public boolean delete( ) {
		// An already empty table also gives false, because no rows were removed.
		return ( db.delete( DB_TABLE, null, null ) > 0 );
	}
	
	/**
	 * Returns number of entries in database.
	 * @return Entries as long.
	 */
	public long getCount( ) {
		// The statement is compiled again on every call and closed after it yields its single
		// number.
		SQLiteStatement statement = db.compileStatement( DB_COUNT_QUERY );
		long count = statement.simpleQueryForLong( );
		statement.close( );
		return count;
	}
    
    /**
     * Get a cursor to all entries in database.
     * @return Cursor with all entries in database.
     */
    public Cursor get( ) {
        // Null columns select every column. Rows come back in no guaranteed order.
        return db.query( DB_TABLE, null, null, null, null, null, null );
    }
    
    /**
     * Get a cursor to all entries in database, ordered by a specific column.
     * @param orderBy Specific column to order by.
     * @return Cursor with requested data.
     */
    public Cursor get( String orderBy ) {
        // orderBy is used as the ORDER BY clause exactly as given, e.g. "label" or "lastupdated
        // DESC". Null leaves the rows unordered.
        return db.query( DB_TABLE, null, null, null, null, null, orderBy );
    }
    
    /**
     * Get a cursor to a specific entry in database.
     * @param id ID of app in database.
     * @return Cursor with requested data.
     */
    public Cursor get( int id ) {
        // The cursor is moved to its first row. If no row matches it stays empty, so callers must
        // check getCount before reading.
        Cursor c = db.query( DB_TABLE, null, "_id = " + id, null, null, null, null );
        if( c != null ) {
        	c.moveToFirst( );
        }
        return c;
    }
	
	/**
	 * SQLiteOpenHelper Class to handle database operations.
	 */
	private class DBHelper extends SQLiteOpenHelper {

		/**
		 * Initiates a new DBHelper. 
		 * @param context Current working Context.
		 */
		public DBHelper( Context context ) {
			
			// Raising DB_VERSION makes the next open call onUpgrade.
			super( context, DB_NAME, null, DB_VERSION );
		}
		
		/**
		 * Creates the database tables.
		 */
		@Override
		public void onCreate( SQLiteDatabase db ) {
			
			// Runs only when the database file does not exist yet.
			db.execSQL( DB_CREATE_QUERY );
		}
		
		/**
		 * Called when database version has changed.
		 */
		@Override
		public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
			
			// An upgrade throws away every cached row and rebuilds the table empty.
			db.execSQL( "DROP TABLE IF EXISTS " + DB_TABLE + ';' );
			onCreate( db );
		}
	}
}
