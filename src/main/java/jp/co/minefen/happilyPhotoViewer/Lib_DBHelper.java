/*
 * Stores rows of plain text in a fixed set of SQLite tables named table_0, table_1 and so on, each
 * with an autoincrement _id and a fixed number of text columns named column_0, column_1 and so on.
 * The constructor builds the name arrays that the insert, update, delete, getColumn and getId
 * methods index into by number. The schema is created by onCreate on first open, or by run() on a
 * worker thread, which then posts to handler so the progress dialog is dismissed. Each data method
 * opens the database through the helper and closes it on its normal path.
 */
package jp.co.minefen.happilyPhotoViewer;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class Lib_DBHelper  extends SQLiteOpenHelper implements Runnable {

	// DB名称
	static final String DB_FILE_NAME	= "main.db";
	// DBバージョン
	static final int DB_VERSION			= 1;
	// テーブル
	static final String TABLE_NAME_PRE	= "table_";
	/**
	 * The name arrays are sized from TABLE_MAX and COLUMN_MAX once, in the constructor, while
	 * createDataBase and the insert and update loops read them on each call, so the values must
	 * agree when those run.
	 */
	public int TABLE_MAX				= 5;
	// カラム
	static final String COLUMN_NAME_PRE	= "column_";
	public int COLUMN_MAX				= 30;
	// テーブルリスト
	String[] TABLE_LIST;
	// カラムリスト
	String[] COLUMN_LIST;
	// db作成時
	static final String CREATE_DB_TITLE = "データを作成しています。";
	static final String CREATE_DB_MESSAGE = "時間がかかる場合があります\nしばらくお待ち下さい";
	// ダイアログ
	private ProgressDialog progressDialog;
	// db
	private SQLiteDatabase mDatabase;
	
	/**
	 * Every instance made this way uses the same file, main.db.
	 */
	public Lib_DBHelper(Context context) {
		//作成するDB名
		super(context, DB_FILE_NAME, null, DB_VERSION); //Factoryはnull
		createTableColumn();
	}
	
	/**
	 * The file name becomes dir + "_" + main.db, so dir "album" gives album_main.db, and each dir
	 * value gets its own database with the same schema.
	 */
	public Lib_DBHelper(Context context, String dir) {
		//作成するDB名
		super(context, dir+"_"+DB_FILE_NAME, null, DB_VERSION); //Factoryはnull
		createTableColumn();
	}
	
	/**
	 * At the default sizes this fills TABLE_LIST with table_0 to table_4 and COLUMN_LIST with
	 * column_0 to column_29; a table or column number outside these ranges throws
	 * ArrayIndexOutOfBoundsException in the methods below.
	 */
	void createTableColumn(){
		
		// Table準備
		TABLE_LIST = new String[TABLE_MAX];
		for(int i=0; i<TABLE_LIST.length; i++){
			TABLE_LIST[i]	= TABLE_NAME_PRE + i;
		}
		
		// Column準備
		COLUMN_LIST = new String[COLUMN_MAX];
		for(int i=0; i < COLUMN_LIST.length; i++){
			COLUMN_LIST[i]	= COLUMN_NAME_PRE + i;
		}
	}
		
	@Override
	public void onCreate(SQLiteDatabase db) {
		//テーブルの作成
		createDataBase(db);
	}
	
	/**
	 * DB_VERSION is 1 and this body is empty, so raising the version runs no schema change.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	@Override
	public void run() {
		// Opening a new file runs onCreate first; a table that already exists makes its create
		// statement throw, which createDataBase catches and rolls back, so run still reaches the
		// notification.
		mDatabase = getWritableDatabase();
		createDataBase(mDatabase);
		handler.sendEmptyMessage(0);                            // 処理終了通知
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the helper, so the
	 * dismiss runs on that thread; when no dialog is set, the message does nothing.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();                       // ダイアログ終了
			}
		}
	};
	
	/**
	 * With COLUMN_MAX 2, the statement for the first table is "create table table_0 ( _id integer
	 * primary key autoincrement, column_0 text not null,column_1 text not null); ". Any exception
	 * returns before setTransactionSuccessful, so endTransaction rolls back every table in the
	 * batch.
	 */
	public void createDataBase(SQLiteDatabase db) {
		
		//トランザクションの開始
		db.beginTransaction();
		
		try {
			//テーブル作成
			for(int i=0; i<TABLE_MAX; i++){
				String tblName = TABLE_NAME_PRE + i;
				String columnNameSet = "";
				for(int j=0; j < COLUMN_MAX; j++){
					columnNameSet += COLUMN_NAME_PRE+j+" text not null";
					// The comma goes only between columns, never after the last one.
					if(j != COLUMN_MAX - 1){
						columnNameSet += ",";
					}
				}
				//テーブル作成Command
				String createDB = "create table "+ tblName +" ( "
										+"_id"+" integer primary key autoincrement, "
										+ columnNameSet
										+"); ";
				db.execSQL(createDB);
			}
			
			//トランザクションの実行
			db.setTransactionSuccessful();
		} catch (Exception e) {
			return;
		} finally {
			//トランザクションの終了
			db.endTransaction();
		}
	}
	
	// データ追加
	long insertTableValue(int tno, String[] data){
		
		int cnum = data.length;
		// An array longer than COLUMN_MAX is rejected with -2 before the database is opened.
		if(COLUMN_MAX < cnum){
			return -2;
		}
		String tbl = TABLE_LIST[tno];
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		// Every column is written because all of them are declared not null; with data of length
		// 3, column_0 to column_2 take the data and the rest get "".
		for(int i=0; i < COLUMN_MAX; i++){
			String column = "";
			if(i < cnum){
				column = data[i];
			}
			cv.put(COLUMN_LIST[i], column);
		}
		try {
			// SQLiteDatabase.insert returns the new row id, or -1 on failure, so -1 covers both a
			// database error and an exception here.
			long ret = db.insert(tbl, null, cv);
			db.close();
			return ret;
		} catch (Exception e) {
			return -1;
		}
	}
	// データ更新
	long updateTableValue(int tblNo, long tgtId, String[] data){
		
		// Unlike insert, there is no length check: entries past COLUMN_MAX are ignored, and
		// missing ones are filled with a single space.
		String tbl = TABLE_LIST[tblNo];
		int cnum = data.length;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		for(int i=0; i < COLUMN_MAX; i++){
			String column = " ";
			if(i < cnum){
				column = data[i];
			}
			cv.put(COLUMN_LIST[i], column);
		}
		try {
			String _id = ""+tgtId;
			// update returns the number of rows changed, which is 0 when no row has this _id; the
			// id is bound as a string argument.
			long ret = db.update(tbl, cv, "_id=?", new String[]{_id});
			if(0 > ret){
				return -1;
			}
			db.close();
			return ret;
		} catch (Exception e) {
			return -1;
		}
		
	}
	// データ削除
	void deleteTableValue(int tblNo, long tgtId){
		
		// Deletes the row whose _id matches; an id with no row deletes nothing, and no result is
		// returned.
		String tbl = TABLE_LIST[tblNo];
		SQLiteDatabase db = this.getWritableDatabase();
		String _id = ""+tgtId;
		db.delete(tbl, "_id=?", new String[]{_id});
		db.close();
	}
	// データ取得
	String[] getColumn(int stn, int scn, String sword, int styp, int wcn){
		
		// テーブル名
		String stbl = TABLE_LIST[stn];
	    // 検索カラム
	    String sclm = COLUMN_LIST[scn];
	    // 取得カラム
	    String[] incln = {COLUMN_LIST[wcn]};
	    // 検索Command（検索文字はバインド引数で渡す）
	    String cmd = " = ?";
	    String arg = sword;
	    // Any styp other than 1 is an exact match; with 1, the word is wrapped for a substring
	    // match, so "cat" binds "%cat%".
	    if(1 == styp){
	    	cmd = " like ?";
	    	arg = "%" + sword + "%";
	    }
	    String opt = sclm + cmd;

	    SQLiteDatabase db = this.getReadableDatabase();
		//Cursorカーソルを取得する
		Cursor cursor = db.query(stbl, incln, opt, new String[]{arg}, null, null, null, null);
		// 取得データ数
		int cnt = cursor.getCount();
		// 戻り値配列
		String[] ret = new String[cnt];
		// The projection has one column, so index 0 is the wanted value; zero matching rows give
		// an empty array.
		cursor.moveToFirst();
		for(int i=0; i < cnt; i++){
			ret[i] = cursor.getString(0).toString();
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		
		return ret;
	}
	String getColumn(int stn, int no, int wcn){
		
		// テーブル名
		String stbl = TABLE_LIST[stn];
	    // 検索カラム
	    String sclm = "_id";
	    // 取得カラム
	    String[] incln = {COLUMN_LIST[wcn]};
	    // 検索Command
	    String cmd = " = '?'";
	    // The id goes into the where text as a quoted literal, so no 7 gives "_id = '7'".
	    cmd = cmd.replace("?", ""+no);
	    String opt = sclm + cmd;

	    SQLiteDatabase db = this.getReadableDatabase();
		//Cursorカーソルを取得する
		Cursor cursor = db.query(stbl, incln, opt, null, null, null, null, null);
		// 取得データ数
		int cnt = cursor.getCount();
		// 戻り値配列
		String[] ret = new String[cnt];
		cursor.moveToFirst();
		for(int i=0; i < cnt; i++){
			ret[i] = cursor.getString(0).toString();
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		
		// Only the first row is returned; when no row has that id, the array is empty and ret[0]
		// throws ArrayIndexOutOfBoundsException.
		return ret[0];
	}
	String[] getColumn(int stn, int no, int[] wcn){
		
		// テーブル名
		String stbl = TABLE_LIST[stn];
	    // 検索カラム
	    String sclm = "_id";
	    // 取得カラム
	    String[] incln = new String[wcn.length];
	    for(int i=0; i < wcn.length; i++){
	    	incln[i] = COLUMN_LIST[wcn[i]];
	    }
	    // 検索Command
	    String cmd = " = '?'";
	    cmd = cmd.replace("?", ""+no);
	    String opt = sclm + cmd;
	
	    SQLiteDatabase db = this.getReadableDatabase();
		//Cursorカーソルを取得する
		Cursor cursor = db.query(stbl, incln, opt, null, null, null, null, null);
		// The result has one entry per requested column in wcn order, all read from the first row
		// only, so the cursor is never advanced.
		int idx = 0;
		// 取得データ数
		int cnt = wcn.length;
		// 戻り値配列
		String[] ret = new String[cnt];
		cursor.moveToFirst();
		for(int i=0; i < cnt; i++){
			idx = cursor.getColumnIndex(incln[i]);
			ret[i] = cursor.getString(idx).toString();
		}
		cursor.close();
		db.close();
		
		return ret;
	}
	
	// データの存在確認
	String[] getId (int stn, int[] scn, String[] sword, int styp){
		
		// テーブル名
		String stbl = TABLE_LIST[stn];
	    // 取得カラム idのみ
	    String[] incln = {"_id"};
	    // 戻り値配列
	    String[] ret = {""};
	    // 検索Command
	    ArrayList<String> searchWord = new ArrayList<String>();
	    // 検索文字（バインド引数）
	    ArrayList<String> searchArgs = new ArrayList<String>();
	    // Only pairs with a non-empty word become conditions joined by "and": scn {2,5} with sword
	    // {"a",""} gives "column_2 = ?" with args {"a"}. When every word is empty, the selection
	    // is empty, so no WHERE clause is added and every _id is returned.
	    String opt = "";
	    // 検索配列作成
	    for(int i=0; i < scn.length; i++){
	    	String cmd = " = ?";
	    	if(1 == styp){
	    		// Unlike getColumn, the like word is bound without % wrapping, so any wildcard
	    		// must already be in sword.
	    		cmd = " like ?";
	    	}
	    	// 検索文字指定がある場合のみ（検索文字数が０でない場合のみ）
	    	if(sword[i].length() > 0){
	    		// 検索カラム
		    	String sclm = COLUMN_LIST[scn[i]];
		    	String word = sclm + cmd;
		    	searchWord.add(word);
		    	searchArgs.add(sword[i]);
	    	}
	    }
	    for(int i=0; i < searchWord.size(); i++){
	    	opt += searchWord.get(i);
	    	if(i < searchWord.size()-1){
	    		// 最後の条件でないなら”and”
	    		opt += " and ";
	    	}
	    }
	    
	    SQLiteDatabase db = this.getReadableDatabase();
	    
	 	//Cursorカーソルを取得する
	 	try {
	 		// If this query throws SQLiteException, ret keeps its initial {""}, which differs from
	 		// the empty array returned for zero matches.
	 		Cursor cursor = db.query(stbl, incln, opt, searchArgs.toArray(new String[searchArgs.size()]), null, null, null, null);
	 		
	 		// 取得データ数
	 		int cnt = cursor.getCount();
	 		// 戻り値配列
	 		ret = new String[cnt];
	 		cursor.moveToFirst();
	 		// dbからid取得
	 		for(int i=0; i < cnt; i++){
	 			ret[i] = cursor.getString(0).toString();
	 			cursor.moveToNext();
	 		}
	 		cursor.close();
	 	} catch (SQLiteException e) {

	 	}
	 	
		db.close();
		
		return ret;
	}
}
