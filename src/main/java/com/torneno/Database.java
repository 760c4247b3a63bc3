/*
 * Wraps a SQLite file shipped in the app's assets: createDataBase copies it into the app's
 * database folder when no readable copy exists, and openDataBase then opens it read-write, keeping
 * the handle in myDataBase for every query method. The other methods read and write two tables:
 * categorie, with an uscita flag of 1 or 0, and movimenti, dated amounts whose sign separates
 * expenses (negative) from income (positive). Month parameters are 0-based like Calendar.MONTH,
 * with -1 meaning the whole year. Cursors returned by the list and detail queries are already on
 * their first row, and the caller closes them.
 */
package com.torneno;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class Database extends SQLiteOpenHelper{
	 

			/**
			 * Default folder; the constructor replaces it with the folder this device actually
			 * uses, and because it is static the last constructed instance sets it for all.
			 */
			public static String DB_PATH = "/data/data/com.torneno/databases/";
			 
		    public static String DB_NAME = "db.sqlite";
		 
		    /**
		     * Null until openDataBase runs; every query method dereferences it, so openDataBase
		     * must be called first.
		     */
		    private SQLiteDatabase myDataBase; 
		 
		    private final Context myContext;
		    
		    Handler _handler;
		    
		 
		    /**
		     * Constructor
		     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
		     * @param context
		     */
		    public Database(Context context) {
		 
		        super(context, DB_NAME, null, 1);
		        this.myContext = context;
		        // The folder where SQLiteOpenHelper puts the file on this device
		        DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
		    }	
		 
		  
		    /**
		     * Creates a empty database on the system and rewrites it with your own database.
		     * */
		    public void createDataBase() throws IOException{
		 
		        boolean dbExist = checkDataBase();
		 
		        if(dbExist){
		            //do nothing - database already exist
		        }else{
		 
		            //By calling this method and empty database will be created into the default system path
		        	this.getReadableDatabase();
		        	// The getReadableDatabase call just above makes the helper create an empty
		        	// file and its folder, so the copy has a destination to write over.
		        	try {
		 
		    			copyDataBase();
		 
		    		} catch (IOException e) {
		                Log.d("createDataBase Exception", e.getMessage()+":");
		    			// A failed copy surfaces as an unchecked Error, not as the declared
		    			// IOException.
		    			throw new Error("Error copying database");
		 
		    	}
		        }
		    	
		 
		    }
		 
		    /**
		     * Check if the database already exist to avoid re-copying the file each time you open the application.
		     * @return true if it exists, false if it doesn't
		     */
		    private boolean checkDataBase(){
		 
		    	SQLiteDatabase checkDB = null;
		 
		    	try{
		    		String myPath = DB_PATH + DB_NAME;
		    		// Opening read-only serves only as a probe: a SQLiteException means the file
		    		// is missing or unreadable, leaving checkDB null so the method returns false.
		    		checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
		 
		    	}catch(SQLiteException e){
		 
		    		//database does't exist yet.
		 
		    	}
		 
		    	if(checkDB != null){
		 
		    		checkDB.close();
		 
		    	}
		 
		    	return checkDB != null;
		    }
		 
		    /**
		     * Copies your database from your local assets-folder to the just created empty database in the
		     * system folder, from where it can be accessed and handled.
		     * This is done by transferring bytestream.
		     * */
		    private void copyDataBase() throws IOException{
		 
		    	CopyFileFromAssets(myContext, DB_NAME, DB_PATH + DB_NAME);
		 
		    }
		    
		    
		    
		    /**
		     * Streams the asset to sFileDest in 1024-byte chunks, replacing any existing file;
		     * read returns -1 at end of stream, which ends the loop.
		     */
		    public static void CopyFileFromAssets(Context ctx, String sFileAssets, String sFileDest) throws IOException
	        {
	            
	                InputStream myInput = ctx.getAssets().open(sFileAssets);
	                OutputStream myOutput = new FileOutputStream(sFileDest);
	                byte[] buffer = new byte[1024];
	                int length;
	                while ((length = myInput.read(buffer))>0)
	                {
	                    myOutput.write(buffer, 0, length);
	                }
	                myOutput.flush();
	                myOutput.close();
	                myInput.close();
	                TorneNoActivity.MyLog("Database", "CopyFileFromAssets copied:"+ sFileAssets + " to :"+sFileDest);
	             
	        }
		 
		    public void openDataBase() throws SQLException{
		 
		        //Open the database
		        String myPath = DB_PATH + DB_NAME;
		    	myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
		        // Adds the nota column to databases that lack it; when the column already exists
		        // SQLite rejects the statement and the exception is ignored, so this runs on every
		        // open without effect.
		        try
		    	{
		    		String sql = "ALTER TABLE movimenti ADD nota varchar(255);";
		    		myDataBase.execSQL(sql);
		    	}catch (Exception e) {
				}
		    }
		 
		    @Override
			public synchronized void close() {
		 
		    	    // myDataBase is opened directly rather than through the helper, so it is
		    	    // closed here separately before the helper closes its own handle.
		    	    if(myDataBase != null)
		    		    myDataBase.close();
		 
		    	    super.close();
		 
		    }
		 
			/**
			 * The schema comes from the asset file copied by createDataBase, so nothing is created
			 * here.
			 */
			@Override
			public void onCreate(SQLiteDatabase db) {
				
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion,
					int newVersion) {
				
			}
			

			public void fillCategorie() {
			
				// COUNT always yields one row, so getCount is 1 and the seeding below runs only
				// when the table is empty.
				String sql = "SELECT COUNT(_ID) AS CNT FROM CATEGORIE;";
				Cursor cur = myDataBase.rawQuery(sql, null);
				if(cur.getCount() > 0)
				{
					cur.moveToFirst();
					int cnt =  cur.getInt(0);
					if(cnt <= 0)
					{
						// The eleven default categories get fixed ids 1 to 11; uscita is 0 for the
						// salary and job entries and 1 for the others. Descriptions and icon names
						// come from string resources.
						myDataBase.execSQL("INSERT INTO CATEGORIE (_ID, DESC, ICONA, USCITA) VALUES (1,'" + myContext.getString(R.string.general) +"','"+ myContext.getString(R.string.catgeneral) +"',1);");
						myDataBase.execSQL("INSERT INTO CATEGORIE (_ID, DESC, ICONA, USCITA) VALUES (2,'" + myContext.getString(R.string.salary) +"','"+ myContext.getString(R.string.catsalary) +"',0);");
						myDataBase.execSQL("INSERT INTO CATEGORIE (_ID, DESC, ICONA, USCITA) VALUES (3,'" + myContext.getString(R.string.hobby) +"','"+ myContext.getString(R.string.cathobby) +"',1);");
						myDataBase.execSQL("INSERT INTO CATEGORIE (_ID, DESC, ICONA, USCITA) VALUES (4,'" + myContext.getString(R.string.healt) +"','"+ myContext.getString(R.string.cathealt) +"',1);");
						myDataBase.execSQL("INSERT INTO CATEGORIE (_ID, DESC, ICONA, USCITA) VALUES (5,'" + myContext.getString(R.string.gift) +"','"+ myContext.getString(R.string.catgift) +"',1);");
						myDataBase.execSQL("INSERT INTO CATEGORIE (_ID, DESC, ICONA, USCITA) VALUES (6,'" + myContext.getString(R.string.food) +"','"+ myContext.getString(R.string.catfood) +"',1);");	
						myDataBase.execSQL("INSERT INTO CATEGORIE (_ID, DESC, ICONA, USCITA) VALUES (7,'" + myContext.getString(R.string.sport) +"','"+ myContext.getString(R.string.catsport) +"',1);");
						myDataBase.execSQL("INSERT INTO CATEGORIE (_ID, DESC, ICONA, USCITA) VALUES (8,'" + myContext.getString(R.string.travel) +"','"+ myContext.getString(R.string.cattravel) +"',1);");
						myDataBase.execSQL("INSERT INTO CATEGORIE (_ID, DESC, ICONA, USCITA) VALUES (9,'" + myContext.getString(R.string.auto) +"','"+ myContext.getString(R.string.catauto) +"',1);");
						myDataBase.execSQL("INSERT INTO CATEGORIE (_ID, DESC, ICONA, USCITA) VALUES (10,'" + myContext.getString(R.string.fuel) +"','"+ myContext.getString(R.string.catfuel) +"',1);");
						myDataBase.execSQL("INSERT INTO CATEGORIE (_ID, DESC, ICONA, USCITA) VALUES (11,'" + myContext.getString(R.string.job) +"','"+ myContext.getString(R.string.catjob) +"',0);");
						// aggiungi categoria fissa 
						myDataBase.execSQL("INSERT INTO CATEGORIE (_ID, DESC, ICONA, USCITA) VALUES (1000,'','addcategory',1);");
						// aggiungi categoria fissa 
						myDataBase.execSQL("INSERT INTO CATEGORIE (_ID, DESC, ICONA, USCITA) VALUES (1001,'','addcategory',0);");
					}
				}
				cur.close();
			}
			
			
		    /**
		     * Selects uscita 1 when uscita is true and 0 otherwise, ordered by _id so the fixed
		     * entries 1000 and 1001 come after every category below 1000. The cursor is returned
		     * without being moved.
		     */
		    Cursor getCategorie(boolean uscita)
			{
		    	int iuscita = 0;
		    	if(uscita)
		    		iuscita = 1;
				String sql = "SELECT _id, desc, icona, uscita FROM categorie where uscita="+ iuscita+" order by _id;";
				Cursor cur = myDataBase.rawQuery(sql, null);
				return cur;
			}
		    
			void insertMovimento(int idCat, float importo, String categoria, String nota, String icona, Calendar c) {
				// Calendar.MONTH is 0-based, so 1 is added: MONTH 2 with day 5 becomes -03-05
				// after the four-digit year. This yyyy-MM-dd text is what strftime parses in the
				// other queries.
				String data = String.format("%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH));
		     	// Description, icon and note are bound as parameters; conto is always written as
		     	// 0.
		     	String sql = "INSERT INTO MOVIMENTI (ID_CATEGORIA, DATA, IMPORTO, DESCRIZIONE, CONTO, ICONA, NOTA) VALUES ("+ idCat +",'"+ data +"',"+ importo +",?,0,?,?);";
		     	myDataBase.execSQL(sql, new Object[] { categoria, icona, nota });	
			}
		    
		    
			void editMovimento(int idMovimento, int idCat, float importo, String categoria, String nota, String icona, Calendar c) {
				
				String data = String.format("%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH));
				
		     	// Overwrites every stored field of the row with that _id and resets CONTO to 0; an
		     	// unknown id changes nothing.
		     	String sql = "UPDATE MOVIMENTI SET ID_CATEGORIA="+ idCat +",DATA='"+ data +"', IMPORTO="+ importo +", DESCRIZIONE=?,NOTA=?, CONTO=0, ICONA=? WHERE _id="+ idMovimento +";";
		     	myDataBase.execSQL(sql, new Object[] { categoria, nota, icona });	
			}
			
			
			Double calcolaTotale(	) {
				
				// Sums income and expenses together; on an empty table SUM yields NULL.
				String sql = "SELECT SUM(movimenti.importo)  FROM movimenti;";
				Cursor cur = myDataBase.rawQuery(sql, null);
				cur.moveToFirst();
				Double ret = cur.getDouble(0);
				cur.close();
				return ret;
			}
			

			Double calcolaTotaleInOut(int mese, int anno, boolean bUscita) 
			{
				// mese arrives 0-based and is shifted to 1-12, while -1 stays negative and drops
				// the month filter so the whole year is summed. Example: mese 0 becomes 1 and
				// filters month='01'.
				if(mese >= 0)
					mese++;
				
				String sql = "SELECT SUM(movimenti.importo),  strftime('%m', data) as month,  strftime('%Y', data) as year FROM movimenti where year='"+ String.format("%02d", anno) +"'" ;
				if(mese > 0)
					sql += " and month='"+ String.format("%02d'", mese);
				// Rows with importo exactly 0 fall in neither total.
				if(bUscita)
					sql += " AND importo<0;";
				else
					sql += " AND importo>0;";
				Cursor cur = myDataBase.rawQuery(sql, null);
				cur.moveToFirst();
				Double ret = cur.getDouble(0);
				cur.close();
				return ret;
			}
			
			
			Number[] getTotaliUltimiMesi() {
				// All eight slots start at 0.0, so months without rows, and any slots not reached
				// when an exception ends the loop, read as zero.
				Number[] ret = new Number[8];
				ret[0] = 0.0;ret[1] = 0.0;ret[2] = 0.0;ret[3] = 0.0;ret[4] = 0.0;ret[5] = 0.0;ret[6] = 0.0;ret[7] = 0.0;
				try
				{
					Calendar c = Calendar.getInstance();
					int m = c.get(Calendar.MONTH);
					int y = c.get(Calendar.YEAR);

					// Walks backward from the current month: slot 7 gets this month, slot 0 the
					// month seven back. Example: starting in February, i=1 queries January of the
					// same year and i=2 December of the year before, because Calendar.add carries
					// the year.
					for(int i=0; i< 8; i++)
					{
						// SUM without GROUP BY aggregates to a single row, so column 2 is the
						// month's total whatever the ORDER BY and LIMIT say.
						String sql = "SELECT _id, strftime('%m', data) as Mese, SUM(movimenti.importo), strftime('%Y', data) as anno FROM movimenti WHERE anno='"+ y +"' AND Mese='" + String.format("%02d", m+1) + "'  ORDER BY _id DESC LIMIT 8;";
						Cursor cur = myDataBase.rawQuery(sql, null);
						cur.moveToFirst();
						ret[7-i] = cur.getDouble(2);
						cur.close();
						// step back one month, following the year change
						c.add(Calendar.MONTH, -1);
						m = c.get(Calendar.MONTH);
						y = c.get(Calendar.YEAR);
					}
					
					return ret;
				}
				catch(Exception ex)
				{
					return ret;
				}
			}



			Cursor getListaOperazioniMese(int mese, int anno) 
			{
				
				// Same 0-based month handling as calcolaTotaleInOut; -1 selects the whole year,
				// sorted by month and then day.
				if(mese >= 0)
					mese++;
				String sql;
				// DatiOperazioni reads these columns by index (0 descrizione, 1 importo, 2 data, 3
				// Day, 4 Month, 5 Year, 6 icona, 7 _id, 8 nota), so their order must stay. Sorting
				// by day keeps rows of the same day adjacent.
				if(mese >= 0)
					sql = "SELECT movimenti.descrizione, movimenti.importo, \tmovimenti.data, strftime('%d', data) as Day, strftime('%m', data) as Month, strftime('%Y', data) as Year,movimenti.icona, movimenti._id, movimenti.nota FROM movimenti WHERE month='" + String.format("%02d", mese) + "' AND Year='"+ anno +"' order by Day";
				else
					sql = "SELECT movimenti.descrizione, movimenti.importo, \tmovimenti.data, strftime('%d', data) as Day, strftime('%m', data) as Month, strftime('%Y', data) as Year,movimenti.icona, movimenti._id, movimenti.nota FROM movimenti WHERE  Year='"+ anno +"' order by Month, Day";
				
				Cursor cur = myDataBase.rawQuery(sql, null);
				cur.moveToFirst();
				return cur;
			}


			void deleteMovimento(int id) {
				String sql = "delete from movimenti where _id=" + id;
				myDataBase.execSQL(sql);
			}

			/**
			 * Deleting a category leaves movimenti rows that point to its id_categoria untouched.
			 */
			void deleteCategoria(int id) {
				String sql = "delete from categorie where _id=" + id;
				myDataBase.execSQL(sql);
			}
					
			
			Cursor getMovimento(int id) 
			{
				// Columns in order: day, month and year as text, importo, descrizione, icona,
				// id_categoria, nota. If no row has that _id the cursor is empty and has no
				// current row.
				String sql = "SELECT strftime('%d', data) as day, strftime('%m', data) as month, strftime('%Y', data) as year, importo, descrizione, icona, id_categoria, nota from movimenti where _id="+ id +";";
				Cursor cur = myDataBase.rawQuery(sql, null);
				cur.moveToFirst();
				return cur;
			}

			/**
			 * Returns the 0-based position of the first category with that icona among those with
			 * the given uscita, in the order SQLite returns them; no match also gives 0, the same
			 * as a match on the first row. Example: icons a, b, c with icona "c" give 2.
			 */
			int getIndiceIconaCategoria(String icona, int uscita) 
			{
				int indice = 0;
				String sql = "SELECT icona FROM categorie where uscita="+uscita +";";
				Cursor cur = myDataBase.rawQuery(sql, null);
				cur.moveToFirst();
				while(!cur.isAfterLast() && (cur.getString(0).compareTo(icona)!=0))
				{
					cur.moveToNext();
					indice++;
				}
				if(cur.isAfterLast())
					indice = 0;
				cur.close();
				return indice;
			}
		
			
			void inserisciCategoria(String descrizione, String icona, int uscita) 
			{
				// New ids continue from the highest id below 1000, so the fixed entries 1000 and
				// 1001 never raise it: with ids 1 to 11 plus 1000, the new id is 12.
				String sql = "SELECT MAX(_id) as MAXID FROM CATEGORIE WHERE _id<1000;";
				Cursor cur = myDataBase.rawQuery(sql, null);
				cur.moveToFirst();
				int id = cur.getInt(0) + 1;
				cur.close();
				sql = "INSERT INTO categorie (_id, desc, icona, uscita) VALUES ("+id+",?,?," + uscita + ");";
				myDataBase.execSQL(sql, new Object[] { descrizione, icona });
			}
			
			/**
			 * Returns single expense rows (uscite true, importo<0) or income rows for a month, or
			 * for the year when mese is -1, not totals. Ordering by icona puts rows of the same
			 * category side by side, which DatiOperazioni needs to group them. Columns: 0 _id, 1
			 * descrizione, 2 icona, 3 importo.
			 */
			Cursor getTotaliPerMeseCategorie(int mese, int anno, boolean uscite) 
			{
				if(mese >= 0)
					mese++;
				
				String sql;
				if(uscite)
				{
					if(mese>=0)
						sql = "SELECT _id, descrizione, icona, importo, strftime('%m', data) as month, strftime('%Y', data) as year from movimenti where importo<0 and month='"+ String.format("%02d", mese) + "' AND year='"+ String.format("%02d", anno) +"' order by icona asc;";
					else
						sql = "SELECT _id, descrizione, icona, importo, strftime('%m', data) as month, strftime('%Y', data) as year from movimenti where importo<0 and year='"+ String.format("%02d", anno) +"' order by icona asc;";
				}
				else
				{
					if(mese >= 0)
						sql = "SELECT _id, descrizione, icona, importo, strftime('%m', data) as month, strftime('%Y', data) as year from movimenti where importo>0 and month='"+ String.format("%02d", mese) + "' AND year='"+ String.format("%02d", anno) +"' order by icona asc;";
					else
						sql = "SELECT _id, descrizione, icona, importo, strftime('%m', data) as month, strftime('%Y', data) as year from movimenti where importo>0 and year='"+ String.format("%02d", anno) +"' order by icona asc;";
				}
				
				Cursor cur = myDataBase.rawQuery(sql, null);
				cur.moveToFirst();
				return cur;
			}

			String getCSV() {
				String sql = "SELECT descrizione, data, importo, icona from Movimenti;";
				// The header names five semicolon-separated fields; each row fills them with
				// descrizione, data, an empty field, importo and icona, in that order.
				String ret = "category;date;description;amount;icon\n";
				Cursor cur = myDataBase.rawQuery(sql, null);
				cur.moveToFirst();
				while(!cur.isAfterLast())
				{
					ret += cur.getString(0)+";"+ cur.getString(1)+";"+";"+cur.getDouble(2)+";"+ cur.getString(3)+"\n";
					cur.moveToNext();
				}
				cur.close();
				return ret;
			}

			int numeroMovimenti() {
				String sql = "SELECT count(_id) from Movimenti;";
				Cursor cur = myDataBase.rawQuery(sql, null);
				cur.moveToFirst();
				int ret = cur.getInt(0);
				cur.close();
				return ret;
			}
			
			 }
