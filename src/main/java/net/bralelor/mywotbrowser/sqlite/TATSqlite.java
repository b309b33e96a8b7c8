/*
 * Defines the browser's local SQLite schema as column-name constants and CREATE statements for ten
 * tables: WoT ratings, two domain whitelists, history, tabs, favorites, trackings, HPHOSTS and two
 * RSS tables. SQLiteOpenHelper calls onCreate to build every table in a fresh file and onUpgrade
 * to migrate an older file. getInstance hands out one shared helper. open() gets a writable
 * database and keeps it in the static db field, which close() later shuts. DAOs such as TATTabsDAO
 * take that handle and build their queries from these constants.
 */
package net.bralelor.mywotbrowser.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TATSqlite extends SQLiteOpenHelper {

    
    /**
     * The one shared helper, created on the first getInstance call and returned by every later
     * call.
     */
    private static TATSqlite sInstance;
    /**
     * Static, so the handle stored by open() is shared by all code using this class, and close()
     * acts on it.
     */
    public static SQLiteDatabase db;

    public static final String DB_NAME = "tap_and_trust";
    /**
     * onUpgrade has cases for stored versions 1 through 6, so a file at any of those versions is
     * migrated to the current schema; a new version needs its own case.
     */
    public static final int DB_VERSION = 7;

    // Common
    public static final String COL_ID_INT = "_ID";
    /**
     * Every table declares this column TEXT NOT NULL, so each insert must supply it. Sorting on
     * it, as the tabs DAO does, compares strings, so chronological order depends on the string
     * format.
     */
    public static final String COL_DATE = "DATE";
    public static final String COL_VERSION = "VERSION";
    /**
     * Used by both whitelist tables as an INTEGER column.
     */
    public static final String COL_ALL_SUBDOMAINS = "ALL_SUBDOMAINS";
    
    // MyWOT
    // Table WoT Ratings
    public static final String TABLE_WOT_RATINGS = "WOT_RATINGS";
    /**
     * NOT NULL in every table that has it except RSS_FEEDS, where it may be null.
     */
    public static final String COL_DOMAIN = "DOMAIN";
    public static final String COL_TRUSTWORTHINESS = "TRUSTWORTHINESS";
    public static final String COL_CHILD_SAFETY = "CHILD_SAFETY";
    public static final String COL_TRUSTWORTHINESS_CONFIDENCE = "TRUSTWORTHINESS_CONFIDENCE";
    public static final String COL_CHILD_SAFETY_CONFIDENCE = "CHILD_SAFETY_CONFIDENCE";
    public static final String COL_TRUSTWORTHINESS_ITEMS = "TRUSTWORTHINESS_ITEMS";
    public static final String COL_CHILD_SAFETY_ITEMS = "CHILD_SAFETY_ITEMS";
        
    
    /**
     * No UNIQUE constraint is declared on DOMAIN, so the schema itself allows several rating rows
     * for one domain.
     */
    private static final String CREATE_TABLE_WOT_RATINGS = "CREATE TABLE " + TABLE_WOT_RATINGS + " ("
            + COL_ID_INT + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_DOMAIN + " TEXT NOT NULL, "
            + COL_TRUSTWORTHINESS + " INTEGER, "
            + COL_CHILD_SAFETY + " INTEGER, "            
            + COL_TRUSTWORTHINESS_CONFIDENCE + " INTEGER, "
            + COL_CHILD_SAFETY_CONFIDENCE + " INTEGER, "
            + COL_TRUSTWORTHINESS_ITEMS + " TEXT, "
            + COL_CHILD_SAFETY_ITEMS + " TEXT, "
            + COL_DATE + " TEXT NOT NULL)";
    
        
    /**
     * The stored table name must keep this exact spelling, or queries would look for a table that
     * existing databases do not have.
     */
    public static final String TABLE_WHISTELISTED_DOMAINS = "WHISTELISTED_DOMAINS";
    private static final String CREATE_TABLE_WOT_WHITELIST = "CREATE TABLE " + TABLE_WHISTELISTED_DOMAINS + " ("
            + COL_ID_INT + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_DOMAIN + " TEXT NOT NULL, "
            + COL_ALL_SUBDOMAINS + " INTEGER, "
            + COL_DATE + " TEXT NOT NULL)";  
    
    
    public static final String TABLE_WHISTELISTED_SCRIPT_DOMAINS = "WHISTELISTED_SCRIPT_DOMAINS";
    /**
     * Same columns as the whitelist table above, kept as a separate table.
     */
    private static final String CREATE_TABLE_WOT_SCRIPT_WHITELIST = "CREATE TABLE " + TABLE_WHISTELISTED_SCRIPT_DOMAINS + " ("
            + COL_ID_INT + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_DOMAIN + " TEXT NOT NULL, "
            + COL_ALL_SUBDOMAINS + " INTEGER, "
            + COL_DATE + " TEXT NOT NULL)";  
    
    
    // History web view table
    public static final String TABLE_WEBVIEW_HISTORY = "WEBVIEW_HISTORY";
    public static final String COL_TITLE = "TITLE";
    public static final String COL_URL = "URL";    
    public static final String COL_TABS_ID = "TABS_ID";
    /**
     * Every history row must carry a TABS_ID, since that column is NOT NULL.
     */
    private static final String CREATE_TABLE_WEBVIEW_HISTORY = "CREATE TABLE " + TABLE_WEBVIEW_HISTORY + " ("
    		+ COL_ID_INT + " INTEGER PRIMARY KEY AUTOINCREMENT, "
    		+ COL_DOMAIN + " TEXT NOT NULL, "
            + COL_TITLE + " TEXT, "
            + COL_URL + " TEXT NOT NULL, "
            + COL_TABS_ID + " INTEGER NOT NULL, "
            + COL_DATE + " TEXT NOT NULL)";
    
	//WebView Tabs table
    public static final String TABLE_TABS = "TABS";
    /**
     * Holds the text that TATTools.serializeBundle returns in TATTabsDAO.updateTabs, or "" when
     * that returns null.
     */
    public static final String COL_WEBBACK_FORWARD_LIST = "WEBBACK_FORWARD_LIST";
    /**
     * Stored as 1 or 0; most tab queries filter on it to keep normal and private tabs apart.
     */
    public static final String COL_IS_PRIVATE = "IS_PRIVATE";
    /**
     * Every column except IS_PRIVATE is NOT NULL, so TATTabsDAO.insertTabs fills a new row with
     * placeholder values.
     */
    private static final String CREATE_TABLE_TABS = "CREATE TABLE " + TABLE_TABS + " ("
    		+ COL_ID_INT + " INTEGER PRIMARY KEY AUTOINCREMENT, "   
            + COL_WEBBACK_FORWARD_LIST + " TEXT NOT NULL, "
            + COL_TITLE + " TEXT NOT NULL, "
            + COL_DOMAIN + " TEXT NOT NULL, "
            + COL_URL + " TEXT NOT NULL, "
            + COL_IS_PRIVATE + " INTEGER, "
            + COL_DATE + " TEXT NOT NULL)";
    
    // Favorites table
    public static final String TABLE_FAVORITES = "FAVORITES";
    /**
     * FOLDER_ID and IS_FOLDER are added to older databases by onUpgrade case 3.
     */
    public  static final String COL_FOLDER_ID = "FOLDER_ID";
    public static final String COL_IS_FOLDER = "IS_FOLDER";    
    private static final String CREATE_TABLE_FAVORITES = "CREATE TABLE " + TABLE_FAVORITES + " ("
    		+ COL_ID_INT + " INTEGER PRIMARY KEY AUTOINCREMENT, "
    		+ COL_DOMAIN + " TEXT NOT NULL, "
            + COL_TITLE + " TEXT, "
            + COL_URL + " TEXT NOT NULL, "
            + COL_FOLDER_ID + " INTEGER, "
            + COL_IS_FOLDER + " INTEGER, "    		
            + COL_DATE + " TEXT NOT NULL)"; 
    
    // Table TAP AND TRUST LIKE SQL TRACKINGS LIST  
    public static final String TABLE_TRACKING = "TRACKINGS";
    private static final String CREATE_TABLE_TRACKING = "CREATE TABLE " + TABLE_TRACKING + " ("
            + COL_ID_INT + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_DOMAIN + " TEXT NOT NULL)";
    
    // Table HPHOST LIST
    public static final String TABLE_HPHOSTS = "HPHOSTS";
    public static final String COL_SERIALIZED_DOMAINS = "SERIALIZED_DOMAINS";  
    /**
     * The whole domain list is stored as one serialized TEXT value per row, with a version.
     * onUpgrade cases 5 and 6 drop and recreate this table, so migrating from those versions
     * discards its contents.
     */
    private static final String CREATE_TABLE_HPHOSTS = "CREATE TABLE " + TABLE_HPHOSTS + " ("             
            + COL_ID_INT + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_SERIALIZED_DOMAINS + " TEXT NOT NULL, "
            + COL_VERSION + " INTEGER, "
            + COL_DATE  + " TEXT NOT NULL)";
    
    // Table RSS FEEDS LIST
    public static final String TABLE_RSS_FEEDS = "RSS_FEEDS";
    public static final String COL_TAG = "TAG";
    public static final String COL_COUNT = "COUNT";
    public static final String COL_IS_READ = "IS_READ";
    public static final String COL_ID_RSS = "ID_RSS";
    public static final String COL_CONTENT = "CONTENT";
    /**
     * COUNT is NOT NULL, so inserts must supply it.
     */
    private static final String CREATE_TABLE_RSS_FEEDS = "CREATE TABLE " + TABLE_RSS_FEEDS + " ("
    		+ COL_ID_INT + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_TITLE + " TEXT, "
            + COL_URL + " TEXT NOT NULL, "
            + COL_DOMAIN + " TEXT, "
            + COL_TAG + " TEXT, "
            + COL_COUNT + " INTEGER NOT NULL, "
            + COL_DATE + " TEXT NOT NULL)";    
    
    public static final String TABLE_RSS_FEEDS_CONTENT = "RSS_FEEDS_CONTENT";
    /**
     * Rows point to a feed only through ID_RSS. No foreign key is declared, so deleting a feed
     * leaves its content rows in place.
     */
    private static final String CREATE_TABLE_RSS_FEEDS_CONTENT = "CREATE TABLE " + TABLE_RSS_FEEDS_CONTENT + " ("
    		+ COL_ID_INT + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_CONTENT + " TEXT, "
            + COL_ID_RSS + " INTEGER NOT NULL, "    		
            + COL_IS_READ + " INTEGER NOT NULL, "
            + COL_DATE + " TEXT NOT NULL)";    


    /**
     * The constructor does not open the file; SQLiteOpenHelper creates or upgrades it on the first
     * getWritableDatabase call.
     */
    public TATSqlite(Context contexte, String nom, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(contexte, nom, cursorFactory, version);      
    }


    /**
     * synchronized, so two threads making the first call cannot build two helpers. After the first
     * call the arguments are ignored, and a different name or version still returns the original
     * helper.
     */
    public static synchronized  TATSqlite getInstance(Context contexte, String nom, SQLiteDatabase.CursorFactory cursorFactory, int version) {
    	if (sInstance == null) {
    		sInstance = new TATSqlite(contexte, nom, cursorFactory, version);
    	}
    	return sInstance;
    }

    
    //////////////////////////////////////////////////////////////////////
    //                     Create SQL TABLES
    //////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(SQLiteDatabase db) {
    	//MyWOT Table wot ratings
    	db.execSQL(CREATE_TABLE_WOT_RATINGS);
    	// onCreate runs only for a new file and builds the latest schema directly, so it must
    	// match the combined result of all onUpgrade steps.
    	db.execSQL(CREATE_TABLE_WOT_WHITELIST);
    	db.execSQL(CREATE_TABLE_WOT_SCRIPT_WHITELIST);
    	// Tables for Tap&Trust
        db.execSQL(CREATE_TABLE_WEBVIEW_HISTORY);
        db.execSQL(CREATE_TABLE_TABS);
        db.execSQL(CREATE_TABLE_FAVORITES);
        db.execSQL(CREATE_TABLE_TRACKING);  
        db.execSQL(CREATE_TABLE_HPHOSTS);
        db.execSQL(CREATE_TABLE_RSS_FEEDS);
        db.execSQL(CREATE_TABLE_RSS_FEEDS_CONTENT);
    }
    
    
    //////////////////////////////////////////////////////////////////
    //                       Upgrade SQL TABLES
    //////////////////////////////////////////////////////////////////
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {    	
  
        // The cases have no break, so execution starts at the stored version and falls through
        // every later case. For example, oldVersion 4 recreates TABS and then recreates HPHOSTS
        // twice. oldVersion 7 or above matches no case and changes nothing; newVersion is not
        // read.
        switch (oldVersion) {
        
            case 1:
            	// On n'utilise jamais de break des fleches pour que les modifications s'appliquent uniquement pour
            	// les versions precedentes a la nouvelle version.
            	
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_TABS + ";");
                // Dropping TABS discards every saved tab in the upgraded database.
                db.execSQL(CREATE_TABLE_TABS);
                    
            case 2:
            	// Only files older than version 3 run this; newer files already have both RSS
            	// tables from onCreate.
            	db.execSQL(CREATE_TABLE_RSS_FEEDS);
            	db.execSQL(CREATE_TABLE_RSS_FEEDS_CONTENT);            	
            case 3:
    	        db.execSQL("ALTER TABLE " + TABLE_FAVORITES + " ADD COLUMN " + COL_FOLDER_ID + " INTEGER;");  
    	        // Existing favorites rows get NULL in both added columns.
    	        db.execSQL("ALTER TABLE " + TABLE_FAVORITES + " ADD COLUMN " + COL_IS_FOLDER + " INTEGER;");  
            
            case 4:
        		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TABS + ";");
        		// A file starting at version 1 reaches this drop a second time; the end state is
        		// still one empty TABS table.
        		db.execSQL(CREATE_TABLE_TABS);            
                
    		
    		case 5:
        		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HPHOSTS + ";");
        		db.execSQL(CREATE_TABLE_HPHOSTS); 
            case 6:
        		// A file starting at version 5 or below drops and recreates HPHOSTS both here and
        		// in case 5.
        		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HPHOSTS + ";");
    	        db.execSQL(CREATE_TABLE_HPHOSTS);             
        }
    }

    
    /**
     * The first call may trigger onCreate or onUpgrade. The returned handle is also stored in the
     * static field that close() uses.
     */
    public SQLiteDatabase open() {
       db = this.getWritableDatabase();
       return db;   
    }

    /**
     * Closes only the handle stored by open(). The null/isOpen check turns a call before open(),
     * or a repeated call, into a no-op.
     */
    @Override
     public void close() {     
           if (db != null && db.isOpen())
           db.close();
    }

}
