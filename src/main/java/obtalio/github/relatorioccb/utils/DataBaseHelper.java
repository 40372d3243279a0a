/*
 * Installs the app's SQLite database by copying a prebuilt file from assets into the app's
 * database location, then hands out writable handles to it. createDataBase copies the asset when
 * no database can be opened. When the stored version code is below 112, it saves the visited
 * churches, overwrites the file with a fresh copy, records version 112 and marks those churches
 * visited again. DB_PATH and myDataBase are static, so every instance shares them. The static
 * prepare methods return the shared handle once it is set, and otherwise build a helper and open
 * the file.
 */
package obtalio.github.relatorioccb.utils;

import obtalio.github.relatorioccb.SessionApplication;
import obtalio.github.relatorioccb.operation.Congregacao;
import obtalio.github.relatorioccb.operation.CongregacaoOperations;
import obtalio.github.relatorioccb.operation.SettingOperations;

import android.app.Activity;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class DataBaseHelper extends SQLiteOpenHelper{
	 
    //The Android's default system path of your application database.
	private static String DB_PATH = "";
 
    private static String DB_NAME = "relatorioCCB.db";
 
    /**
     * Assigned by openDataBase and returned as-is by both prepare methods once non-null.
     */
    private static SQLiteDatabase myDataBase;

    private final Context myContext;
 
    /**
     * Constructor
     * @param context
     */
    public DataBaseHelper(Context context) {
 
    	// Version 1 with empty onCreate and onUpgrade means the schema and data come entirely from
    	// the copied asset file.
    	super(context, DB_NAME, null, 1);
        this.myContext = context;

        // For example, on P the path becomes ".../databases/relatorioCCB.db", while on Lollipop it
        // becomes ".../databases/", and checkDataBase and copyDataBase add the name.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DB_PATH = context.getDatabasePath(DB_NAME).getAbsolutePath();
        } else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
            DB_PATH = this.myContext.getApplicationInfo().dataDir + "/databases/";
        } else {
            DB_PATH = "/data/data/" + this.myContext.getPackageName() + "/databases/";
        }

    }	


	/**
     * Creates a empty database on the system and rewrites it with the settings of your own.
     */
    public void createDataBase(DataBaseHelper controller, SessionApplication settings, Activity activity) throws IOException {
        // Existence is decided by whether a read-only open succeeds, not by a file check.
        boolean dbExist = checkDataBase();

        SettingOperations settingOperations = new SettingOperations();

        if(dbExist){
            try {
                // A stored code of 111 triggers the full rebuild below, while 112 or higher leaves
                // the existing database untouched.
                if(settings.getVersionCode() < 112) {
                    settings.setVersionUpdated(true);

                    // Resets messageId both in the persisted setting and in the in-memory session
                    // so the two agree.
                    settingOperations.genericUpdateInt(activity.getApplicationContext(), "messageId", 0);
                    settings.setMessageId(0);

                    controller.openDataBase();
                    settings.setDatabase(controller.getWritableDatabase());

                    //guarda a session
                    List<Congregacao> temporaryChurches = new CongregacaoOperations(settings).allVisitedChurches();

                    // The connection is closed before the file underneath it is overwritten.
                    settings.getDatabase().close();

                    // ------- recreate base -----------------------
                    generateNewDatabase();
                    // --------------------------------------------

                    controller.openDataBase();
                    settings.setDatabase(controller.getWritableDatabase());

                    // Recording 112 makes the rebuild run only once, since later launches fail the
                    // "< 112" test.
                    settingOperations.updateVersionCode(activity.getApplicationContext(), settings, 112);

                    //reload session
                    if(temporaryChurches.size() > 0) {
                        CongregacaoOperations congregacaoOperations = new CongregacaoOperations(settings);
                        congregacaoOperations.updateChurchesAsVisited(temporaryChurches);
                    }

                    settings.getDatabase().close();
                    controller.close();

                }
            } catch (SQLException sqlException) {
                // On an SQL failure during the upgrade, the helper is closed and the same rebuild
                // is retried through recreateBaseAndSettings.
                controller.close();
                recreateBaseAndSettings(controller, settings, activity);
            }

        }else{
            // No existing database means nothing to preserve, so only the copy and the version
            // record are needed.
            generateNewDatabase();
            settingOperations.updateVersionCode(activity.getApplicationContext(), settings, 112);
        }
    }

    /**
     * Repeats the upgrade rebuild without the messageId reset. If any step throws, it falls back
     * to a plain copy and version record, and the saved churches are lost.
     */
    private void recreateBaseAndSettings(DataBaseHelper controller, SessionApplication settings, Activity activity){
        try {
            controller.openDataBase();
            settings.setDatabase(controller.getWritableDatabase());

            //guarda a session
            List<Congregacao> temporaryChurches = new CongregacaoOperations(settings).allVisitedChurches();

            settings.getDatabase().close();

            // ------- recreate base -----------------------
            generateNewDatabase();
            // --------------------------------------------

            controller.openDataBase();
            settings.setDatabase(controller.getWritableDatabase());

            new SettingOperations().updateVersionCode(activity.getApplicationContext(), settings, 112);

            //reload session
            if(temporaryChurches.size() > 0) {
                CongregacaoOperations congregacaoOperations = new CongregacaoOperations(settings);
                congregacaoOperations.updateChurchesAsVisited(temporaryChurches);
            }

            settings.getDatabase().close();
            controller.close();

        } catch (Exception finalException){
            generateNewDatabase();
            new SettingOperations().updateVersionCode(activity.getApplicationContext(), settings, 112);
        }
    }

    private void generateNewDatabase(){
        try {
            // Opening through the helper first makes SQLiteOpenHelper create the database file and
            // its directory, so the copy has a target. Failures here are ignored because the copy
            // is attempted regardless.
            getWritableDatabase();
        } catch (Exception ignored){

        }

        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // On P and later, the connection just opened is released before its file is
                // overwritten.
                close();
            }
            copyDataBase();
        } catch (IOException e) {
            // The retry recomputes DB_PATH; before P it switches to the
            // "/data/data/<package>/databases/" form. A second IOException is raised as an Error,
            // which callers catching only exceptions will not intercept.
            try {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    DB_PATH = myContext.getDatabasePath(DB_NAME).getAbsolutePath();
                } else {
                    DB_PATH = "/data/data/" + myContext.getPackageName() + "/databases/";
                }
                copyDataBase();
            } catch (IOException eX) {
                throw new Error("Error copying database: " + eX.getMessage());
            }
        }
    }


	/**
     * Check if the database exist to avoid re-copy the data.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase(){
        SQLiteDatabase database = null;
        try {
        	// DB_FILE is only used before P, where DB_PATH is a directory.
        	String DB_FILE = DB_PATH + DB_NAME;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                database = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
            } else {
                database = SQLiteDatabase.openDatabase(DB_FILE, null, SQLiteDatabase.OPEN_READONLY);
            }
    	} catch (SQLiteException e){
    		Log.d("No database yet: ", "------------------------");
    	}
        
        if (database != null){
        	database.close();
        }
        
        // The handle is closed right away, so this is only a probe; the result is true exactly
        // when the open succeeded.
        return database != null;
    }
 
    /**
     * Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transfering bytestream.
     */
    private void copyDataBase() throws IOException{
        //Open your local db as the input stream
        InputStream myInput = myContext.getAssets().open(DB_NAME);
        // Path to the just created empty db

        String outFileName = DB_PATH + DB_NAME;

        // On P and later, DB_PATH already ends in the file name, so appending DB_NAME again would
        // name a wrong file.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            outFileName = DB_PATH;
        }

        //Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, ending the loop. For example, a 2500-byte asset is
        // written as 1024, 1024 and 452 bytes.
        while ((length = myInput.read(buffer))>0){
            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }
 
    public void openDataBase() throws SQLException {
        // Derives the path from the files directory, e.g. "/data/user/0/pkg/files" becomes
        // "/data/user/0/pkg/databases/relatorioCCB.db", independent of DB_PATH.
        String dbPathX = myContext.getFilesDir().getAbsolutePath();
        dbPathX = dbPathX.replace("files", "databases")+ File.separator + DB_NAME;
        myDataBase = SQLiteDatabase.openDatabase(dbPathX, null, SQLiteDatabase.OPEN_READWRITE);
    }
 
    @Override
	public synchronized void close() {
        // Closes the shared static handle as well as the helper's own connection.
        if(myDataBase != null){
    	    myDataBase.close();
        }
	    super.close();
	}
 
	@Override
	public void onCreate(SQLiteDatabase db) {
	}
 
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

    /**
     * Create a database and session
     *
     * @return session
     * */
    public static SQLiteDatabase prepareDatabaseAndSession(Activity activity, SessionApplication settings)throws Error {
        // Once any openDataBase call has run, this shared handle is returned and no helper is
        // created.
        if(myDataBase != null){
            return myDataBase;
        } else {
            DataBaseHelper myDbHelper = new DataBaseHelper(activity.getApplicationContext());
            String className = activity.getClass().getName();

            // Only activities whose class name contains "Estado" create or upgrade the database;
            // all others just open the existing file.
            if (className.contains("Estado")) {
                try {
                    myDbHelper.createDataBase(myDbHelper, settings, activity);
                } catch (IOException ioe) {
                    throw new Error("Unable to create database");
                }
            }

            try {
                myDbHelper.openDataBase();
            } catch (SQLException sqle) {
                // The open failure is rethrown unchanged, so a missing file surfaces to the
                // caller.
                throw sqle;
            }

            // Returns the helper's own writable connection, a separate object from the myDataBase
            // handle that openDataBase stored; later calls return that stored handle instead.
            return myDbHelper.getWritableDatabase();

        }
    }

    /**
     * Opens the database and session
     *
     * @return session
     * */
    public static SQLiteDatabase prepareDatabaseAndSessionSimple(Context appContext) throws Error {

        // Never copies or upgrades: if the file is absent, openDataBase's SQLException propagates
        // to the caller.
        if(myDataBase != null){
            return myDataBase;
        }

        DataBaseHelper myDbHelper = new DataBaseHelper(appContext);

        try {
            myDbHelper.openDataBase();
        } catch(SQLException sqle){
            throw sqle;
        }

        return myDbHelper.getWritableDatabase();
    }

}
