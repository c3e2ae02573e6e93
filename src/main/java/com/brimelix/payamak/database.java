/*
 * Opens the app's SQLite database file through SQLiteOpenHelper, creating the sms, cat, msg and
 * groups tables with their indexes for a new file and bringing older files up to schema version 5.
 * The helper passes DB_NAME and version 5 to the framework, which calls onCreate for a new file or
 * onUpgrade with the stored version when that is lower. restore and backup work on the same file
 * outside SQLite, copying it byte for byte to or from backup.bkp in a payamak folder on external
 * storage. Both use the stored Context to find where the database file lives.
 */
package com.brimelix.payamak;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * 
 * @file database.java
 * @package com.brimelix.payamak
 * */
public class database  extends SQLiteOpenHelper {
	// my context var
	Context myContext;
	// database file name
	private static String DB_NAME = "sms.db";
	// called when the database is created
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The framework hands onCreate the handle it just opened, and each execSQL runs in order,
		// so the tables must be created before the indexes that name their columns. A
		// SQLiteException from any statement is caught and printed, so the method returns normally
		// with the earlier statements already applied.
		try {
			String myPath =db.getPath()+DB_NAME;
			File dbfile = new File(myPath);
			if (!dbfile.exists()) {
				 
				// fave and rate_check hold 0/1 flags and default to 0 when an insert leaves them
				// out; u_id also defaults to 0.
				db.execSQL("CREATE  TABLE 'main'.'sms' " +
						"('sms_id' INTEGER PRIMARY KEY  NOT NULL , " +
						"'text' TEXT, " +
						"'c_id' INTEGER," +//category id
						"'u_id' INTEGER DEFAULT 0, " +//user id
						"'u_name' TEXT, " +//user name
						"'date' DATETIME, " +//sms date
						"'visible' INTEGER , " +
						"'fave' INTEGER NOT NULL  DEFAULT 0 ," +//favorite state (0/1)
						"'rate_check' INTEGER DEFAULT 0, " +// for check that have been voted or not(0/1)
						"'rate_up' INTEGER," +//rate up
						"'rate_down' INTEGER);");//rate down

				// cat rows point to their parent through cat_pid, which gets its own index below.
				db.execSQL("CREATE  TABLE 'main'.'cat' " +
						"('cat_id' INTEGER PRIMARY KEY  NOT NULL , " +
						"'cat_pid' INTEGER, " +//parent id
						"'cat_name' TEXT," +//category name
						"'cat_loc' INTEGER DEFAULT 0, " +//count of messages which load locally
						"'cat_count' INTEGER);");//count of messages

				db.execSQL("CREATE  TABLE 'main'.'msg' " +
						"('msg_id' INTEGER PRIMARY KEY  NOT NULL , " +
						"'msg_text' TEXT," +
						"'msg_date' DATETIME, " +
						"'msg_read' INTEGER," +//check sms read or not (if 1 then read if 0 then unread)
						"'msg_delivery' INTEGER DEFAULT 0," +//check sms delivery (if 1 then delivered to server if 0 then not)
						"'msg_uid' INTEGER DEFAULT 0," +//user id
						"'msg_private_id' INTEGER DEFAULT 0," +
						"'msg_user_name' TEXT);");//user name

				// groups shares the msg_read and msg_delivery 0/1 flags with msg, and adds
				// msg_group_id and msg_group_name so each row names its group.
				db.execSQL("CREATE  TABLE 'main'.'groups' " +
						"('msg_id' INTEGER PRIMARY KEY  NOT NULL , " +
						"'msg_text' TEXT," +
						"'msg_date' DATETIME, " +
						"'msg_read' INTEGER DEFAULT 0," +//check sms read or not (if 1 then read if 0 then unread)
						"'msg_delivery' INTEGER DEFAULT 0," +//check sms delivery (if 1 then delivered to server if 0 then not)
						"'msg_user_id' INTEGER DEFAULT 0," +//user id
						"'msg_group_id' INTEGER DEFAULT 0," +//group id
						"'msg_user_name' TEXT," +//user name
						"'msg_group_name' TEXT);");//group name
				
				
				// The onUpgrade branches create these same index names, so renaming an index here
				// means renaming it there too, or new and upgraded files end up with different
				// schemas.
				db.execSQL("CREATE INDEX c_id_index ON sms(c_id);");
				db.execSQL("CREATE INDEX u_id_index ON sms(u_id);");
				db.execSQL("CREATE INDEX fave_index ON sms(fave);");
				db.execSQL("CREATE INDEX rate_check_index ON sms(rate_check);");
				db.execSQL("CREATE INDEX cat_pid_index ON cat(cat_pid);");
				db.execSQL("CREATE INDEX cat_loc_index ON cat(cat_loc);");
				db.execSQL("CREATE INDEX msg_uid_index ON msg(msg_uid);");
				db.execSQL("CREATE INDEX msg_read_index ON msg(msg_read);");
				db.execSQL("CREATE INDEX msg_private_id_index ON msg(msg_private_id);");
				db.execSQL("CREATE INDEX msg_delivery_index ON msg(msg_delivery);");

				db.execSQL("CREATE INDEX group_msg_user_id_index ON groups(msg_user_id);");
				db.execSQL("CREATE INDEX group_msg_group_id_index ON groups(msg_group_id);");
				db.execSQL("CREATE INDEX group_msg_delivery_index ON groups(msg_delivery);");
			}
		} catch (SQLiteException e) {
			System.out.println("Database doesn't exist");

		}

	}
	//database constructor
	public database(Context context) throws SQLException {
		// The framework compares version 5 with the version stored in the file, and a lower stored
		// value reaches onUpgrade as oldVersion. Raising this number needs a matching branch in
		// onUpgrade for the current version.
		super(context, DB_NAME, null, 5);
		// The context is kept because restore and backup call getDatabasePath on it to find
		// sms.db.
		this.myContext = context;

	}
	//database upgrade functions
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each branch below matches exactly one oldVersion, and oldVersion never changes inside
		// the method, so at most one branch runs per upgrade. Each branch therefore carries every
		// step from its version to 5 instead of chaining to the next one. Example: a version 3
		// file gets the groups table, msg_private_id and msg_delivery on msg, five indexes, and
		// all its msg rows deleted.
		if (oldVersion < newVersion) {

			try {
				// From version 1 the branch adds groups, nine columns across msg, cat and sms, and
				// thirteen indexes. ADD COLUMN with DEFAULT 0 gives existing rows 0; rate_up and
				// rate_down get DEFAULT 0 here, while onCreate declares them without a default.
				if (oldVersion == 1) {
					//sql commands for upgrading database from previous version
					db.execSQL("CREATE  TABLE 'main'.'groups' " +
							"('msg_id' INTEGER PRIMARY KEY  NOT NULL , " +
							"'msg_text' TEXT," +
							"'msg_date' DATETIME, " +
							"'msg_read' INTEGER DEFAULT 0," +//check sms read or not (if 1 then read if 0 then unread)
							"'msg_delivery' INTEGER DEFAULT 0," +//check sms delivery (if 1 then delivered to server if 0 then not)
							"'msg_user_id' INTEGER DEFAULT 0," +//user id
							"'msg_group_id' INTEGER DEFAULT 0," +//group id
							"'msg_user_name' TEXT," +//user name
							"'msg_group_name' TEXT);");//group name

					db.execSQL("ALTER TABLE 'main'.'msg' ADD COLUMN 'msg_delivery' INTEGER DEFAULT 0;");
					db.execSQL("ALTER TABLE 'main'.'msg' ADD COLUMN 'msg_uid' INTEGER DEFAULT 0;");
					db.execSQL("ALTER TABLE 'main'.'msg' ADD COLUMN 'msg_user_name' TEXT;");
					db.execSQL("ALTER TABLE 'main'.'cat' ADD COLUMN 'cat_loc' INTEGER DEFAULT 0;");
					db.execSQL("ALTER TABLE 'main'.'sms' ADD COLUMN 'rate_check' INTEGER DEFAULT 0;");
					db.execSQL("ALTER TABLE 'main'.'sms' ADD COLUMN 'rate_up' INTEGER DEFAULT 0;");
					db.execSQL("ALTER TABLE 'main'.'sms' ADD COLUMN 'rate_down' INTEGER DEFAULT 0;");
					db.execSQL("ALTER TABLE 'main'.'sms' ADD COLUMN 'u_id' INTEGER DEFAULT 0;");
					db.execSQL("ALTER TABLE 'main'.'msg' ADD COLUMN 'msg_private_id' INTEGER DEFAULT 0;");
					
					db.execSQL("CREATE INDEX msg_private_id_index ON msg(msg_private_id);");
					db.execSQL("CREATE INDEX msg_delivery_index ON msg(msg_delivery);");
					db.execSQL("CREATE INDEX c_id_index ON sms(c_id);");
					db.execSQL("CREATE INDEX u_id_index ON sms(u_id);");
					db.execSQL("CREATE INDEX fave_index ON sms(fave);");
					db.execSQL("CREATE INDEX rate_check_index ON sms(rate_check);");
					db.execSQL("CREATE INDEX cat_pid_index ON cat(cat_pid);");
					db.execSQL("CREATE INDEX cat_loc_index ON cat(cat_loc);");
					db.execSQL("CREATE INDEX msg_uid_index ON msg(msg_uid);");
					db.execSQL("CREATE INDEX msg_read_index ON msg(msg_read);");

					db.execSQL("CREATE INDEX group_msg_user_id_index ON groups(msg_user_id);");
					db.execSQL("CREATE INDEX group_msg_group_id_index ON groups(msg_group_id);");
					db.execSQL("CREATE INDEX group_msg_delivery_index ON groups(msg_delivery);");
					
					Log.d("Payamak", "successfully Upgrade");
					// Every msg row is removed after the change, so an upgraded file starts with
					// an empty msg table while sms, cat and groups keep their rows.
					db.execSQL("delete from msg;");

				}
				
				// From version 2 the branch adds six columns, without the cat_loc, rate_check and
				// msg_uid columns of the version 1 branch. It still creates the same thirteen
				// indexes, including those on cat_loc, rate_check and msg_uid.
				if (oldVersion == 2) {
					//sql commands for upgrading database from previous version
					db.execSQL("CREATE  TABLE 'main'.'groups' " +
							"('msg_id' INTEGER PRIMARY KEY  NOT NULL , " +
							"'msg_text' TEXT," +
							"'msg_date' DATETIME, " +
							"'msg_read' INTEGER DEFAULT 0," +//check sms read or not (if 1 then read if 0 then unread)
							"'msg_delivery' INTEGER DEFAULT 0," +//check sms delivery (if 1 then delivered to server if 0 then not)
							"'msg_user_id' INTEGER DEFAULT 0," +//user id
							"'msg_group_id' INTEGER DEFAULT 0," +//group id
							"'msg_user_name' TEXT," +//user name
							"'msg_group_name' TEXT);");//group name

					db.execSQL("ALTER TABLE 'main'.'msg' ADD COLUMN 'msg_user_name' TEXT;");
					db.execSQL("ALTER TABLE 'main'.'sms' ADD COLUMN 'rate_up' INTEGER DEFAULT 0;");
					db.execSQL("ALTER TABLE 'main'.'sms' ADD COLUMN 'rate_down' INTEGER DEFAULT 0;");
					db.execSQL("ALTER TABLE 'main'.'sms' ADD COLUMN 'u_id' INTEGER DEFAULT 0;");
					db.execSQL("ALTER TABLE 'main'.'msg' ADD COLUMN 'msg_private_id' INTEGER DEFAULT 0;");
					db.execSQL("ALTER TABLE 'main'.'msg' ADD COLUMN 'msg_delivery' INTEGER DEFAULT 0;");
					
					db.execSQL("CREATE INDEX msg_private_id_index ON msg(msg_private_id);");
					db.execSQL("CREATE INDEX msg_delivery_index ON msg(msg_delivery);");
					db.execSQL("CREATE INDEX c_id_index ON sms(c_id);");
					db.execSQL("CREATE INDEX u_id_index ON sms(u_id);");
					db.execSQL("CREATE INDEX fave_index ON sms(fave);");
					db.execSQL("CREATE INDEX rate_check_index ON sms(rate_check);");
					db.execSQL("CREATE INDEX cat_pid_index ON cat(cat_pid);");
					db.execSQL("CREATE INDEX cat_loc_index ON cat(cat_loc);");
					db.execSQL("CREATE INDEX msg_uid_index ON msg(msg_uid);");
					db.execSQL("CREATE INDEX msg_read_index ON msg(msg_read);");

					db.execSQL("CREATE INDEX group_msg_user_id_index ON groups(msg_user_id);");
					db.execSQL("CREATE INDEX group_msg_group_id_index ON groups(msg_group_id);");
					db.execSQL("CREATE INDEX group_msg_delivery_index ON groups(msg_delivery);");
					
					Log.d("Payamak", "successfully Upgrade");
					db.execSQL("delete from msg;");

				}

				// Besides groups, version 3 needs only two msg columns and five indexes.
				if (oldVersion == 3) {
					//sql commands for upgrading database from previous version
					db.execSQL("CREATE  TABLE 'main'.'groups' " +
							"('msg_id' INTEGER PRIMARY KEY  NOT NULL , " +
							"'msg_text' TEXT," +
							"'msg_date' DATETIME, " +
							"'msg_read' INTEGER DEFAULT 0," +//check sms read or not (if 1 then read if 0 then unread)
							"'msg_delivery' INTEGER DEFAULT 0," +//check sms delivery (if 1 then delivered to server if 0 then not)
							"'msg_user_id' INTEGER DEFAULT 0," +//user id
							"'msg_group_id' INTEGER DEFAULT 0," +//group id
							"'msg_user_name' TEXT," +//user name
							"'msg_group_name' TEXT);");//group name

					db.execSQL("ALTER TABLE 'main'.'msg' ADD COLUMN 'msg_private_id' INTEGER DEFAULT 0;");
					db.execSQL("ALTER TABLE 'main'.'msg' ADD COLUMN 'msg_delivery' INTEGER DEFAULT 0;");
					
					db.execSQL("CREATE INDEX msg_private_id_index ON msg(msg_private_id);");
					db.execSQL("CREATE INDEX msg_delivery_index ON msg(msg_delivery);");
					
					db.execSQL("CREATE INDEX group_msg_user_id_index ON groups(msg_user_id);");
					db.execSQL("CREATE INDEX group_msg_group_id_index ON groups(msg_group_id);");
					db.execSQL("CREATE INDEX group_msg_delivery_index ON groups(msg_delivery);");
					
					Log.d("Payamak", "successfully Upgrade");
					db.execSQL("delete from msg;");

				}
				// Version 4 lacks only the groups table and its three indexes, and this branch
				// keeps the msg rows.
				if (oldVersion == 4) {
					//sql commands for upgrading database from previous version
					db.execSQL("CREATE  TABLE 'main'.'groups' " +
							"('msg_id' INTEGER PRIMARY KEY  NOT NULL , " +
							"'msg_text' TEXT," +
							"'msg_date' DATETIME, " +
							"'msg_read' INTEGER DEFAULT 0," +//check sms read or not (if 1 then read if 0 then unread)
							"'msg_delivery' INTEGER DEFAULT 0," +//check sms delivery (if 1 then delivered to server if 0 then not)
							"'msg_user_id' INTEGER DEFAULT 0," +//user id
							"'msg_group_id' INTEGER DEFAULT 0," +//group id
							"'msg_user_name' TEXT," +//user name
							"'msg_group_name' TEXT);");//group name
					db.execSQL("CREATE INDEX group_msg_user_id_index ON groups(msg_user_id);");
					db.execSQL("CREATE INDEX group_msg_group_id_index ON groups(msg_group_id);");
					db.execSQL("CREATE INDEX group_msg_delivery_index ON groups(msg_delivery);");

					Log.d("Payamak", "successfully Upgrade");

				}
			}  catch (Exception e) {
				// After printing, the rethrow makes the framework's open call fail for the caller
				// instead of returning a half-upgraded handle.
				e.printStackTrace();
				// thrown on, the upgrade's transaction is rolled back and the version stays, so no step is skipped for good
				throw e;
			}

		}

	}

	//function for restore database
	public Boolean restore() throws IOException {
		// Returns true only when external storage is writable, the backup exists and the copy
		// finishes with both channels closed. Any exception, including one from opening either
		// stream, is printed and becomes false, so the declared IOException never leaves this
		// method.
		try {
			
			File sd = Environment.getExternalStorageDirectory();
			 
	        if (sd.canWrite()) {
	            String backupDBPath = "/payamak/backup.bkp";
	            File currentDB = myContext.getDatabasePath(DB_NAME);
	            File backupDB = new File(sd, backupDBPath);

	            if (backupDB.exists()) {
		            FileChannel src = new FileInputStream(backupDB).getChannel();
		            // FileOutputStream truncates sms.db on open, so the copy replaces the whole
		            // file rather than overwriting only its first bytes. Position 0 and src.size()
		            // ask transferFrom for the entire backup in one call.
		            FileChannel dst = new FileOutputStream(currentDB).getChannel();
		            dst.transferFrom(src, 0, src.size());
		            src.close();
		            dst.close();
		            return true;
		        }
	        }
	    } catch (Exception e) {
	 
	        e.printStackTrace();
	 
	    }
		
		return false;
		
	}
	//function for backup database
	public Integer backup() throws IOException {

		// Result codes: 0 when an exception was caught, because code changes only after the copy
		// has closed both channels; 1 after a copy; 2 when storage is writable but sms.db does not
		// exist; 3 when external storage is not writable. Example: if the helper has never opened
		// the database, getDatabasePath names a missing file and the caller gets 2.
		Integer code = 0;
		
		try {
			  
	        File sd = Environment.getExternalStorageDirectory();
	 
	        if (sd.canWrite()) {
	            String backupDBPath = "/payamak/backup.bkp";
	            // sdPath and backupDB point into the same payamak folder. It is created first
	            // because FileOutputStream cannot create missing parent directories.
	            File sdPath = new File(sd.getAbsoluteFile()+"/payamak/");
	            if(!sdPath.exists()) {
	            	sdPath.mkdirs();
	            }
	            File currentDB = myContext.getDatabasePath(DB_NAME);
	            File backupDB = new File(sd, backupDBPath);
	            if(currentDB.exists()) {
		            FileChannel src = new FileInputStream(currentDB).getChannel();
		            // Opening the output truncates any earlier backup.bkp, so only the latest copy
		            // is kept.
		            FileChannel dst = new FileOutputStream(backupDB).getChannel();
		            dst.transferFrom(src, 0, src.size());
		            src.close();
		            dst.close();
		            code=1;
	            }else{
	            	code=2;
	            }
	        }else{
	        	code=3;
	        }
	    } catch (Exception e) {
	 
	        e.printStackTrace();
	 
	    }
		
	    return code;
		
	}
}
