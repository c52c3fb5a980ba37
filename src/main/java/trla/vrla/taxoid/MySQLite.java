/*
 * Wraps one SQLiteDatabase handle opened from a Context: InitDB opens or creates the file named by
 * SetDBName and runs schema statements, then the GetSQL methods read, ReplaceCompanies and
 * UpdateParametrized write, and getChangesCount reports rows touched by the last write. The handle
 * starts null and only InitDB opens it, so that call comes first. A public ReentrantLock, used
 * through LockDB and UnlockDB, lets callers serialize access; these methods do not take it
 * themselves.
 */
package trla.vrla.taxoid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MySQLite {
    private SQLiteDatabase DB = null;
    private String dbName = null;
    private String createsql = null;
    private Context ctx = null;
    public Lock lock_sqlite = null;
    
    public MySQLite(Context ctx)
    {
    	this.ctx = ctx;
    	this.lock_sqlite = new ReentrantLock();
    }
    
    /**
     * Calls must be paired on one thread; the lock counts nested LockDB calls, and UnlockDB from a
     * thread not holding it throws IllegalMonitorStateException, which is swallowed here.
     */
    public void LockDB() 	 { try {this.lock_sqlite.lock(); } catch (Exception ex) { }}
    public void UnlockDB()   {	try { lock_sqlite.unlock(); } catch (Exception ex) { }}
    
	public void SetDBName(String name) { dbName = name; }
	public void SetCreateSQL(String sql) { createsql = sql; createsql= "CREATE TABLE IF NOT EXISTS Versions (versionname VARCHAR);";  }
	
	/**
	 * Closes the handle but keeps the reference; InitDB sees it is no longer open and reopens it.
	 */
	public void Close() { DB.close(); }
	
    /**
     * Each statement runs in its own try, so one failing statement (logged only in debug mode)
     * does not stop the rest; the database is opened before a statement whenever the handle is
     * null or closed.
     */
    public void InitDB(String[] schema)
	{
		for(int a = 0; a < schema.length; a++)
		{	
			try {
				if (DB == null || !DB.isOpen())
					DB =  ctx.openOrCreateDatabase(dbName, SQLiteDatabase.OPEN_READWRITE, null);
				DB.execSQL(schema[a]); }
			catch (Exception e) {
				if (MyConstants.debug) { 
					Log.e("MySQLITE ERER", "ERROR");
					Log.e("ERR", e.getMessage() );
				}
			}			
		}
	}
	
	/**
	 * Returns each result row as a list of column strings with SQL NULL turned into an empty
	 * string, so a row (5, NULL) becomes ["5", ""]. Errors are printed and the rows read so far
	 * are returned, an empty list if the handle is not open yet.
	 */
	public ArrayList<ArrayList<String>> GetSQL(String sql_string, String[] sel_arg)
    {
        ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();

        Cursor cursor =null;
        try {
        	cursor = DB.rawQuery(sql_string, sel_arg);
            cursor.moveToFirst();

                // For each of the table's rows.
                if (cursor.moveToFirst()) {
                	int cols=cursor.getColumnCount();
                	do
                    {                    		
                        //  Create a list of text fields
                        ArrayList<String> row =  new ArrayList<String>();

                        //  For each of the row's columns.
                        for (int columnIndex = 0; columnIndex < cols; columnIndex++)
                        {
                            if (cursor.isNull(columnIndex))
                                row.add("");
                            else	
                                row.add(cursor.getString(columnIndex));
                        }
                        rows.add(row);
                    } while (cursor.moveToNext());
                }
        }
        catch (Exception e) {    	    e.printStackTrace();}
        finally {
	         if(cursor != null)        {
	                cursor.close();
	        } }
        return rows;
    }

    /**
     * Maps columns by position, not name, so the query must select db_id, company_id,
     * company_name, promo, blocked, updated and the logo blob in that order; NULL text becomes an
     * empty string, and on failure the companies built so far are returned.
     */
    public ArrayList<TaxiCompany> GetSQL_Companies(String sql_string, String[] sel_arg)
    {
        ArrayList<TaxiCompany> companies = new ArrayList<TaxiCompany>();
        Cursor cursor =null;
        try {
            if (MyConstants.debug) Log.d("sqlite", "GetSQL_Companies start");
        	cursor = DB.rawQuery(sql_string, sel_arg);
            cursor.moveToFirst();

                // For each of the table's rows.
                if (cursor.moveToFirst()) {
                    int cols=cursor.getColumnCount();
                    do
                    {
                        TaxiCompany company = new TaxiCompany();
                        company.db_id=cursor.isNull(0)?"":cursor.getString(0);
                        company.company_id=cursor.isNull(1)?"":cursor.getString(1);
                        company.company_name=cursor.isNull(2)?"":cursor.getString(2);
                        company.promo=cursor.isNull(3)?"":cursor.getString(3);
                        company.blocked=cursor.isNull(4)?"":cursor.getString(4);
                        company.updated=cursor.isNull(5)?"":cursor.getString(5);
                        company.logo=cursor.getBlob(6);
                        companies.add(company);
                        if (MyConstants.debug) Log.d("Sqlite, Added 2 Compas", company.company_name);
                    } while (cursor.moveToNext());
                }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
	         if(cursor != null)
	         {
	                cursor.close();
	            }
        }
        return companies;
    }

    public void ReplaceCompanies(String db_id, String company_id, String company_name, String company_promo, String blocked, String updated, byte[] logo, String priority){
        Log.d("Sqlite.ReplaceCompanies", company_name);

        // REPLACE removes any existing row that clashes on a unique key before inserting, so
        // re-sending a company overwrites it instead of failing.
        SQLiteStatement stmt = DB.compileStatement("REPLACE INTO companies(db_id,company_id,company_name,company_promo,blocked,updated,logo,priority) VALUES(?,?,?,?,?,?,?,?)");
        stmt.clearBindings();

        // Every string argument must be non-null because SQLiteStatement.bindString rejects null;
        // only the logo may be null, and it is then stored as SQL NULL.
        stmt.bindString(1, db_id);
        stmt.bindString(2, company_id);
        stmt.bindString(3, company_name);
        stmt.bindString(4, company_promo);
        stmt.bindString(5, blocked);
        stmt.bindString(6, updated);
        if (logo!=null) stmt.bindBlob(7, logo);
        else stmt.bindNull(7);
        stmt.bindString(8, priority);
        stmt.executeInsert();
        stmt.close();

    }

    /**
     * Runs a write through rawQuery with bound arguments; null entries in vals are replaced by
     * empty strings in the caller's own array, because bind arguments may not be null.
     */
    public void UpdateParametrized(String sql_string, String []vals){
    	if (vals!=null){
    		for(int i=0; i<vals.length; i++){
				if (vals[i]==null)
    				vals[i]="";
    		}
    	}


    	Cursor cursor =null;
        try {
        	cursor = DB.rawQuery(sql_string, vals);
        	// rawQuery does not execute the statement until the cursor is stepped, so moveToFirst
        	// is what actually performs the write.
        	if (cursor != null) {
                cursor.moveToFirst();
            }

        }
        catch (Exception e) {
	        	if (MyConstants.debug) Log.w("DUPLICATE", "aaaa");
	        	e.printStackTrace();
        }
        finally {
	         if(cursor != null)
	         {
	                cursor.close();
	        } 
        }
   }
    
    /**
     * Returns an open cursor that the caller must close, or null if the query throws.
     */
    Cursor rawQuery(String sql_string, String[] sel_arg)
    {
        Cursor cursor =null;
        try {
        	cursor = DB.rawQuery(sql_string, sel_arg);
        } catch (Exception e) {}
        
       
        return cursor;
    }
    
    /**
     * SQLite's changes() counts rows modified by the latest INSERT, UPDATE or DELETE on this
     * connection, so call it right after the write, under the lock if threads share the handle;
     * the statement is closed even if the query throws.
     */
    public long getChangesCount() 
    {
    	String sql="SELECT changes()"; 
    	SQLiteStatement stm= DB.compileStatement(sql);

    	try { return stm.simpleQueryForLong(); }
    	finally { stm.close(); }
    }
	
}
