package jp.co.mirezo.ezsql;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import jp.co.mirezo.ezsql.utils.EZSQLog;

/**
 * Single process-wide holder of the database name, the open helper and the one handle that records
 * use.
 */
public class Connection {

	public static int DEBUG_MODE = 6;
	public static boolean AUTO_UPGRADE = true;
	public static Connection instance = null;

	private Context context;
	protected String dbName;
	protected SQLiteDatabase dbh;
	protected SQLiteOpenHelper dbo;
	public Class<?>[] classes;
	public ISchemaBuilder schemaBuilder;

	private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
	private SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	private Connection(){ }
	/**
	 * シングルトンなコンストラクター
	 * @return {@link Connection}
	 */
	public static Connection getInstance(){
		if(instance == null){
			instance = new Connection();
		}

		return instance;
	}

	/**
	 * init
	 * @param context コンテキストを渡す
	 * @param dbName データベース名称
	 * @param version データベースバージョン
	 */
	public void init(Context context, String dbName, int version){
		// Must run before setSchemaBuilder, setRecords or open, because dbo and context are only
		// set here.
		this.context = context;
		this.dbName = dbName;
		this.dbo = new ConnectionHelper(context, dbName, version);
		setSchemaBuilder(new SchemaBuilder(context));
	}

	/**
	 * データベース名を返す
	 * @return データベース名
	 */
	public String getName(){
		return dbName;
	}

	/**
	 * @param df - 日付フォーマットの設定
	 */
	public void setDateFormatter(SimpleDateFormat df){
		dateFormatter = df;
	}

	/**
	 * @param tf - 時間フォーマットの設定
	 */
	public void setTimeFormatter(SimpleDateFormat tf){
		timeFormatter = tf;
	}

	/**
	 * @param tf - 日付+時間フォーマットの設定
	 */
	public void setDateTimeFormatter(SimpleDateFormat tf){
		dateTimeFormatter = tf;
	}

	/**
	 * 日付フォーマットを取得
	 * @return dateFormatter
	 */
	public SimpleDateFormat getDateFormatter(){
		return dateFormatter;
	}

	/**
	 * 時間フォーマットを取得
	 * @return timeFormatter
	 */
	public SimpleDateFormat getTimeFormatter(){
		return timeFormatter;
	}

	/**
	 * 日付+時間フォーマットを取得
	 * @return dateTimeFormatter
	 */
	public SimpleDateFormat getDateTimeFormatter(){
		return dateTimeFormatter;
	}

	/**
	 * @param sb
	 * スキーマビルダーをセットする
	 */
	public void setSchemaBuilder(ISchemaBuilder sb){
		// Casts dbo, so this works only after init has created the ConnectionHelper.
		schemaBuilder = sb;
		((ConnectionHelper) dbo).setSchemaBuilder(sb);
	}

	public ArrayList<IRecord> getRecordsInstances(){
		return schemaBuilder.getRecordsInstances();
	}

	/**
	 * モデルをセットする<br/>
	 * 例) Connection.getInstance().setRecords(Person.class, People.class);<br/>
	 * 必ずテーブルの新規作成順を考慮して指定すること
	 */
	public void setRecords(Class<?>... classes){
		schemaBuilder.setRecords(classes);
	}

	/**
	 * DB操作ハンドルを取得する<br/>
	 * モデルクラスを利用しないでDB操作をしたい場合に使用する<br/>
	 * <br/>
	 * 例) <br/>
	 * SQLiteDatabase dbh = connectionOrAbstractRecordInstance.getDBH();<br/>
	 * String sql = "SELECT _id, name, age FROM person WHERE age >= ?";<br/>
	 * Cursor cursor = dbh.rawQuery(sql, new String[]{String.valueOf(age)});<br/>
	 * while(cursor.moveToNext()){<br/>
	 *   <pre>long id = cursor.getLong(cursor.getColumnIndex("_id"))</pre><br/>
	 *   <pre>String name = cursor.getString(cursor.getColumnIndex("name"))</pre><br/>
	 *   <pre>int age = cursor.getInt(cursor.getColumnIndex("age"))</pre><br/>
	 *   <pre>Log.d("DB", "id=" + id + " name=" + name + " age=" + age);</pre><br/>
	 * }<br/>
	 */
	public SQLiteDatabase getDBH(){
		// Null until open() has been called.
		return dbh;
	}

	/**
	 * 文字列のクエリが入った配列からトランザクションで実行する
	 * @param writeQueries　データ変更系のクエリを配列で追加
	 * @return 書き込み結果が成功の場合はtrue
	 */
	public boolean executeBatchWrite(ArrayList<String> writeQueries){
		return executeBatchWrite(this.dbh, writeQueries);
	}

	/**
	 * 文字列のクエリが入った配列からトランザクションで実行する
	 * @param dbh SQLiteDatabase
	 * @param writeQueries　データ変更系のクエリを配列で追加 
	 * @return 書き込み結果が成功の場合はtrue
	 */
	public static boolean executeBatchWrite(SQLiteDatabase dbh, ArrayList<String> writeQueries){
		boolean isSuccess = false;
		dbh.beginTransaction();
		try{

			Iterator<String> str = writeQueries.iterator(); 

			while(str.hasNext()){

				String sql = str.next();
				EZSQLog.q(sql);
				dbh.execSQL(sql);


			}

			// トランザクションをコミットする
			dbh.setTransactionSuccessful();
			isSuccess= true;
		}finally{
			dbh.endTransaction();
		}

		return isSuccess;
	}

	/**
	 * DB接続をオープンする
	 * アプリケーションスタート時に呼び出す
	 */
	public SQLiteDatabase open() throws SQLException { 
		// getWritableDatabase may create or upgrade the schema through the helper before it
		// returns.
		dbh = dbo.getWritableDatabase();
		return dbh; 
	}

	/**
	 * クローズする
	 * アプリケーションエンドのタイミングで呼び出すこと
	 */
	public void close() { 
		if(dbh != null){
			dbh.close();
		}
	}

	/**
	 * データベースを削除する
	 * @return 削除されたときにtrue
	 */
	public boolean drop(){
		// Uses the context from init, so it fails if called before init.
		return context.deleteDatabase(dbName);
	}

	/**
	 * コンテキストを取得する
	 */
	public Context getContext(){
		return context;
	}

	/**
	 * データベースのファイルパスを取得する
	 */
	public String getDBPath(){
		return context.getDatabasePath(dbName).getPath();
	}

	/**
	 * SQLiteファイルからデータベース本体をインポートする
	 * @param _filePath インポートするファイルのパス
	 * @return インポートに成功した場合はtrue, ファイルが存在しない場合はfalse
	 */
	public boolean importDatabase(String _filePath) throws FileNotFoundException, IOException{
		boolean isSuccess = false;
		File newDB = new File(_filePath);
		File oldDB = new File(getDBPath());
		// A missing source returns false and leaves the current file untouched. Otherwise the
		// database file is overwritten in place, with an opened handle closed first and opened again.
		if(newDB.exists()){
			close();
			FileUtilities.copyFile(new FileInputStream(newDB), new FileOutputStream(oldDB));
			if(dbh != null){
				open();
			}
			isSuccess = true;
		}
		return isSuccess;
	}

	/**
	 * データベース本体ファイルをエクスポートする
	 *  @param _filePath - エクスポート先のファイルパス
	 * 	@return エクスポートに成功した場合はtrue
	 */
	public boolean exportDatabase(String _filePath) throws FileNotFoundException, IOException{
		// There is no false path: a missing database file throws FileNotFoundException.
		boolean isSuccess = true;
		File newDB = new File(_filePath);
		File oldDB = new File(getDBPath());

		FileUtilities.copyFile(new FileInputStream(oldDB), new FileOutputStream(newDB));
		return isSuccess;
	}
}
