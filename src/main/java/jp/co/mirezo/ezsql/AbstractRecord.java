/*
 * Active-record base class for one SQLite table: each instance keeps column values in a
 * ContentValues store, and subclasses declare their columns in setup and name their table in
 * getTableName. Reads go through prepareJoinQuery, which builds the table expression, selected
 * columns and where clause, then dbh.query, then setCursorsData and setCursorData, which turn each
 * cursor row into a new instance of the concrete class. Join state (join, forceChild and the alias
 * cache) is set by with or as, used by the next query, and cleared by resetInternalState once
 * loadAll finishes. Builder fields set by setColumns, setWhere, setOrderBy, setGroupBy and
 * setLimits feed fetchAll and are cleared as they are used. Writes first run cleanUpStore, so only
 * declared columns reach insert or update.
 */
package jp.co.mirezo.ezsql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;

import jp.co.mirezo.ezsql.model.BaseUnits;
import jp.co.mirezo.ezsql.serializer.SerializerFactory;
import jp.co.mirezo.ezsql.utils.EZSQLog;

/**
 * Cloneable lets setCursorData give each result row its own copy of the joined record, so rows
 * never share one join store.
 */
public abstract class AbstractRecord implements IRecord, Cloneable {

	/**
	 * Stays null when the no-argument constructor is used, until setDBH is called, and Connection
	 * only sets its handle in open; every query and write here goes through this field.
	 */
	private SQLiteDatabase dbh;
	/**
	 * Holds this row's column values, keyed by column name, with the id under KEY_ROW_ID.
	 */
	private ContentValues cv; 
	protected AbstractRecord join = null;
	public static final String KEY_ROW_ID = "_id";
	public static String TABLE_NAME = null;
	/**
	 * Maps a column name to its BaseUnits range; getRangeForKey casts on the way out.
	 */
	private HashMap<String,Object> rangeList = new HashMap<String,Object>(); 
	/**
	 * When true, setCursorData returns the filled clone of the joined record instead of this
	 * record, so list queries yield joined records.
	 */
	private boolean forceChild = false;
	/**
	 * Maps a result column name to the matching column of the joined table, or to null when none
	 * matches; misses are cached as well.
	 */
	private LinkedHashMap<String, String> joinColumnsResultCache = new LinkedHashMap<String, String>();
	/**
	 * Columns chosen by setColumns; prepareJoinQuery reads them and then clears the list, so a
	 * selection applies to one query only.
	 */
	ArrayList<String> queriedColumns = new ArrayList<String>();
	String where = null;
	String orderBy = null;
	String groupBy = null;
	int[] limits = null;

	public static final String ORDER_ASC = "ASC";
	public static final String ORDER_DESC = "DESC";

	/**
	 * コンストラクター
	 */
	public AbstractRecord(){
		setStore(new ContentValues());
	}
	
	/**
	 * コンストラクター
	 * 
	 * @param connection 
	 */
	public AbstractRecord(Connection connection){
		this();
		dbh = connection.getDBH();
	}

	/**
	 * コンテキストを取得する
	 */
	public Context getContext(){
		return Connection.getInstance().getContext();
	}

	/**
	 * DB管理ハンドルを設定する
	 */
	public void setDBH(SQLiteDatabase dbh){
		this.dbh = dbh;
	}

	/**
	 * DB管理ハンドル取得する
	 */
	public SQLiteDatabase getDBH(){
		return this.dbh;
	}

	/**
	 * カラムに対して値の有効範囲を設定する
	 */
	public void setRange(String key, BaseUnits range){
		rangeList.put(key, range);
	}

	/**
	 * カラムに対して有効範囲の値を取得する
	 */
	public BaseUnits getRangeForKey(String key){
		return (BaseUnits) rangeList.get(key);
	}

	public void onCreate(Context context, SQLiteDatabase db) { }
	public void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) { }
	public void onPostUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) { }

	/**
	 * オーバーライドして、テーブル名を返却する
	 * @return テーブル名
	 */
	public String getTableName(){
		return null;
	}

	/**
	 * オーバーライドしてカラム名と型のペアを設定する
	 */
	public abstract void setup(LinkedHashMap<String,FieldType> columns);

	/**
	 * Builds a fresh map on every call, with the id column first; if setup puts "_id" again, only
	 * its type changes, because a LinkedHashMap keeps a key's original position when it is put
	 * again.
	 */
	public LinkedHashMap<String,FieldType> getColumnsMap(){
		LinkedHashMap<String,FieldType> columns = new LinkedHashMap<String,FieldType>();
		columns.put("_id", FieldType.AUTO_INCREMENT);
		setup(columns);
		return columns;
	}

	/**
	 * join されているレコードを返す
	 * @return join されている{@link AbstractRecord}オブジェクト
	 */
	@SuppressWarnings("unchecked")
	public <E extends AbstractRecord> E getJoinEntity(){
		return (E) join;
	}

	/**
	 * Has a side effect: an id of zero or below, such as the -1 written after a failed insert, is
	 * removed from the store, so the next save inserts.
	 */
	public boolean hasId(){
		if(getId() > 0L){
			return true;
		} else {
			getStore().remove(KEY_ROW_ID);
			return false;
		}
	}

	@Override
	public long getId() {
		// A missing id reads as -1, which hasId treats as no id.
		return getStore().getAsLong(KEY_ROW_ID) == null ? -1 : getStore().getAsLong(KEY_ROW_ID);
	}

	@Override
	public void setId(long id){
		getStore().put(KEY_ROW_ID, id);
	}

	/**
	 * 自身のKEY_ROW_ID値を破棄する e.g.) コピーをして新しくレコードを追加するときに使う
	 */
	public void nullifyId(){
		getStore().remove(KEY_ROW_ID);
	}

	public void set(String columnName, long value){
		getStore().put(columnName, value);
	}

	public void set(String columnName, int value){
		getStore().put(columnName, value);
	}

	public void set(String columnName, double value){
		getStore().put(columnName, value);
	}

	public void set(String columnName, boolean value){
		getStore().put(columnName, value ? 1 : 0);
	}
	
	public void set(String columnName, Date start) {
		// Stored as whole seconds, which getAsDate multiplies back by 1000, so sub-second parts
		// are lost; for example 1500 ms is stored as 1 and read back as 1000 ms.
		getStore().put(columnName, start.getTime()/1000L);
	}

	public void set(String columnName, String value){
		/** データ型を取得 **/
		String type = "" + this.getColumnsMap().get(columnName);
		if(type.equals(FieldType.INTEGER.toString())){
			try{
				// A value that does not parse is dropped silently and the store keeps any previous
				// value; the REAL and LONG branches behave the same way.
				getStore().put(columnName, Integer.valueOf(value));
			}catch(Exception e){ }
		} else if(type.equals(FieldType.REAL.toString())){
			try{
				getStore().put(columnName, Float.valueOf(value));
			}catch(Exception e){ }
		} else if(type.equals(FieldType.LONG.toString())){
			try{
				getStore().put(columnName, Long.valueOf(value));
			}catch(Exception e){ }
		} else {
			getStore().put(columnName, value); 
		}
	}

	public String get(String columnName){
		return getStore().getAsString(columnName);
	}
	
	public String getAsString(String columnName){
		return getStore().getAsString(columnName);
	}

	public long getAsLong(String columnName){
		return getStore().getAsLong(columnName);
	}

	public int getAsInteger(String columnName){
		return getStore().getAsInteger(columnName);
	}

	public double getAsDouble(String columnName){
		return getStore().getAsDouble(columnName);
	}

	public boolean getAsBoolean(String columnName){
		// Only a stored 1 reads as true, matching the 1 or 0 that set(String, boolean) writes.
		return getStore().getAsInteger(columnName) == 1;
	}
	
	public Date getAsDate(String columnName){
		return getStore().getAsLong(columnName) == null ? null : new Date(getStore().getAsLong(columnName) * 1000L);
	}

	/**
	 * friendをセットする 
	 * この関数では子 -> 親の関係しか取得できない 親 -> 子の関係も取得する場合はas(AbstractRecord record)を使う
	 * @param record {@link AbstractRecord}を継承したJoin先のレコードオブジェクトを渡す
	 */
	public AbstractRecord with(AbstractRecord record){
		join = record;
		// The foreign key is copied only when the joined record has a positive id; hasId also
		// strips a non-positive id from that record.
		if(join.hasId()){
			getStore().put(getRelationIdName(), join.getId());
		}
		return this;
	}
	
	/**
	 * friendをセットする 
	 * こちらのメソッドは deprecated
	 * @deprecated as(AbstractRecord record)を使う
	 * @param record {@link AbstractRecord}を継承したJoin先のレコードオブジェクトを渡す
	 * @param forceChild 親しか取得できない状態でも子が取得できるようにする為にtrueをセットする
	 */
	public AbstractRecord with(AbstractRecord record, boolean forceChild){
		EZSQLog.w("This method is deprecated. Use as(AbstractRecord record) instead");
		this.forceChild = forceChild;
		join = record;
		if(join.hasId()){
			getStore().put(getRelationIdName(), join.getId());
		}
		return this;
	}

	/**
	 * friendをセットする<br/>
	 * この関数では、子 <- 親 、子 -> 親の両方の関係が取得できる<br/>
	 * @param record {@link AbstractRecord}を継承したJoin先のレコードオブジェクトを渡す
	 */
	public AbstractRecord as(AbstractRecord record){
		// Turning forceChild on makes the following query return the joined records built from
		// each row, instead of this table's records.
		this.forceChild = true;
		join = record;
		if(join.hasId()){
			getStore().put(getRelationIdName(), join.getId());
		}
		return this;
	}

	public int count(){
		String sql = "SELECT COUNT(*) FROM " + getTableName();
		SQLiteStatement stmt = dbh.compileStatement(sql);

		int count = (int) stmt.simpleQueryForLong();
		stmt.close();
		return count;
	}

	public int count(String where){
		// The condition is inserted verbatim, and a null condition becomes the text "null".
		String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s", getTableName(),  "" + where);
		return executeCount(sql);
	}
	private int executeCount(String sql){

		SQLiteStatement stmt = dbh.compileStatement(sql);

		int count = (int) stmt.simpleQueryForLong();
		stmt.close();
		return count;
	}

	/**
	 * カーソルデータ分だけ新しいインスタンスを作成してArrayListにプールする
	 */
	@SuppressWarnings("unchecked")
	private <E extends AbstractRecord> ArrayList<E> setCursorsData(Cursor cursor) {
		ArrayList<E> results = new ArrayList<E>();
		LinkedHashMap<String,FieldType> columns = getColumnsMap();
		// The do-while reads the first row without checking, so callers only pass cursors with at
		// least one row.
		cursor.moveToFirst();
		do {
			E record = null;
			try {
				// Needs the concrete class to have an accessible no-argument constructor;
				// otherwise the query fails with IllegalStateException.
				record = (E) this.getClass().newInstance();
			} catch (Exception e) {
				e.printStackTrace();
				throw new IllegalStateException("Cannot create " + this.getClass().getName(), e);
			}
			record.setDBH(this.dbh);
			results.add(setCursorData(cursor, record, columns));
		} while (cursor.moveToNext());
		// Join state is single-use: once a list has been built, the next query runs without a join
		// unless with or as is called again.
		resetInternalState();
		return results;
	}

	/**
	 * 内部状態を初期化する
	 */
	private void resetInternalState(){
		joinColumnsResultCache.clear();
		forceChild = false;
		join = null;
	}

	/**
	 * join先から値を取得する
	 * @param columnName カラム名を渡す
	 */
	public String getJoin(String columnName){
		// Reads the prefixed key, such as "person_name" for table "person", from this record's own
		// store, and returns null when no join is set.
		return join != null ? get(join.getTableName() + "_" + columnName) : null;
	}

	/**
	 * カラム名がjoinされているテーブルのカラムフィールド名一致するかチェックするする
	 * 
	 * @param columnName
	 * @return 一致したjoin先のカラム名、一致しない場合はnull
	 */
	private String isJoinedColumn(String columnName){
		// A cached null counts as a hit as well, because containsKey is checked rather than the
		// value.
		if(joinColumnsResultCache.containsKey(columnName)){
			return joinColumnsResultCache.get(columnName);
		}

		String column = null; 
		if (join != null) {
			LinkedHashMap<String,FieldType> jColumns = join.getColumnsMap();
			Iterator<Map.Entry<String, FieldType>> it = jColumns
					.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, FieldType> joinPair = it.next();
				// Matches the alias form built by prepareJoinQuery; for a join table "person",
				// "person_name" maps to "name" and "person__id" maps to "_id".
				if (columnName.equals(join.getTableName()+ "_" + joinPair.getKey())) {
					column = joinPair.getKey();
					break;
				}
			}
			// Results are cached only while a join is set; without one the method returns null
			// every time.
			joinColumnsResultCache.put(columnName, column);
		}
		return column;
	} 
	
	/**
	 * こちらのメソッドは外部から直接利用しない<br/>
	 * カーソルからモデルに指定したデータ型で値をセットする
	 * @return modelに値をセットした同じインスタンス
	 */
	@SuppressWarnings("unchecked")
	public <E extends AbstractRecord> E setCursorData(Cursor cursor,E record, LinkedHashMap<String,FieldType> columns){
		int columnCount = cursor.getColumnCount();
		
		// join先のクローンを作成する
		LinkedHashMap<String,FieldType> joinColumnsTypes = null;
		if(join != null){
			try {
				// Each row gets its own clone, whose store is a copy, so filling one row's joined
				// values does not overwrite another row's.
				record.join = join.clone();
				joinColumnsTypes = record.join.getColumnsMap();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		for (int j = 0; j < columnCount; j++) {
			
			String columnName = cursor.getColumnName(j);
			String type = null;
			
			// 通常のレコードとしてセット
			AbstractRecord r = record;
			// Columns this table does not declare get the type "null" and are stored as strings by
			// the final branch.
			type = "" + columns.get(columnName);
			
			// joinされている場合はrecord.joinを操作対象にしてオブジェクトをセットする
			if (join != null && isJoinedColumn(columnName) != null) {
				r = record.join;
				columnName = isJoinedColumn(columnName); 
				type = "" + joinColumnsTypes.get(columnName);
			}
			
			if (type.equals(FieldType.TEXT.toString())) {
				r.getStore().put(columnName, cursor.getString(j));
			}else if (type.equals(FieldType.INTEGER.toString())){
				r.getStore().put(columnName,cursor.getInt(j));
			}else if (type.equals(FieldType.DATE.toString())){
				// DATE columns are read as longs, which are the epoch seconds that set(String,
				// Date) writes.
				r.getStore().put(columnName,cursor.getLong(j));
			}else if (type.equals(FieldType.LONG.toString())){
				r.getStore().put(columnName,cursor.getLong(j));
			}else if (type.equals(FieldType.DOUBLE.toString())){
				r.getStore().put(columnName,cursor.getDouble(j));
			}else if (type.equals(FieldType.REAL.toString())){
				r.getStore().put(columnName,cursor.getFloat(j));
			}else if (type.equals(FieldType.AUTO_INCREMENT.toString())){
				// A joined "person__id" column maps to "_id", which is AUTO_INCREMENT, so it sets
				// the id of the cloned joined record.
				r.setId(cursor.getLong(j));
			}else{
				r.getStore().put(columnName, cursor.getString(j));
			}
		}
		
		return forceChild ? (E) record.join : record;
	}

	/**
	 * JSON文字列 にシリアライズする
	 */
	@Override
	public String toString() {
		return toString(SerializerFactory.OutputFormat.JSON);
	}
	
	/**
	 * JSON文字列 にシリアライズする
	 */
	public String toJSON() {
		return toString(SerializerFactory.OutputFormat.JSON);
	}
	
	/**
	 * CSV文字列 にシリアライズする
	 */
	public String toCSV() {
		return toString(SerializerFactory.OutputFormat.CSV);
	}

	/**
	 * 出力オプションを指定して文字列に変換する
	 */
	public String toString(SerializerFactory.OutputFormat _optionFormat) {
		return new SerializerFactory(_optionFormat, getColumnsMap(), getStore()).serialize();
	}

	/** 
	 * この関数はIRecordインターフェースを実装するためにはオーバーライトする 
	 * join explicitlyを利用しない場合は、リレーションシップキーの名前を指定する
	 */
	public String getRelationIdName() {
		// The empty default makes prepareJoinQuery skip the LEFT JOIN, because of its length
		// check.
		return "";
	}

	public <E extends AbstractRecord> ArrayList<E> loadAll(){
		return loadAll(null, null, null);
	}

	/**
	 * 設定済みの条件でクエリを実行してヒットした全てのレコードを取得する
	 */
	public <E extends AbstractRecord> ArrayList<E> fetchAll(){
		// Uses the state set by the builder setters; prepareJoinQuery clears where, and loadAll
		// clears the order, group and limit values.
		return loadAll(orderBy, where, groupBy, limits, null);
	}
	
	public <E extends AbstractRecord> ArrayList<E> loadAll(String orderBy){
		return loadAll(orderBy, null, null);
	}

	public <E extends AbstractRecord> ArrayList<E> where(String where){
		return loadAll(null, where, null);
	}
	
	public <E extends AbstractRecord> ArrayList<E> where(String where, int limit){
		// An offset of 0 produces a limit string holding only the limit number.
		return loadAll(null, where, new int[]{limit, 0});
	}

	public <E extends AbstractRecord> ArrayList<E> loadAll(String orderBy, String where, int[] limits){
		return loadAll(orderBy, where, limits,null);
	}

	public <E extends AbstractRecord> ArrayList<E> loadAll(String orderBy, String where, int[] limits, OnQueryFieldsSetup createFields){
		return loadAll(orderBy, where, null, limits, createFields);
	}

	/**
	 * クエリを実行してヒットした全てのレコードを取得する
	 * @param orderBy ソートカラムを指定する e,g)column_name ASC/DESC
	 */
	public <E extends AbstractRecord> ArrayList<E> loadAll(String orderBy, String _joinWhere, String groupBy, int[] _limits, OnQueryFieldsSetup createFields){

		ArrayList<E> results = new ArrayList<E>();
		QueryParameters ret = prepareJoinQuery(this.getTableName(), _joinWhere,createFields);
		
		String limits = null;
		// The second element is appended only when it is positive; for example {10,0} gives "10"
		// and {10,20} gives "10,20".
		if (_limits != null) {
			limits = "" + _limits[0];
			if (_limits[1] > 0){
				limits += "," + _limits[1];
			}
		}
		/** For debug **/
		long befQueryTime = new Date().getTime();
		// No selection arguments are passed, so any values in the where text must already be
		// embedded in it.
		Cursor cursor = dbh.query( ret.table, ret.columns, ret.where, null, groupBy, null, orderBy, limits);
		long afterQueryTime = new Date().getTime();
		if(cursor.getCount() != 0){
			cursor.moveToFirst();
			results = setCursorsData(cursor);
		} else {
			// Join state is reset even when no rows match, so a failed lookup does not leave the
			// join on for the next query.
			resetInternalState();
		}
		EZSQLog.q("Profiling =>rows:" + cursor.getCount() + " exe:" + (afterQueryTime - befQueryTime) + "ms hydra:" + (new Date().getTime() - afterQueryTime) + "ms");
		cursor.close();
		this.groupBy = null;
		this.orderBy = null;
		this.limits = null;
		return results;
	}

	/**
	 * join指定された場合の other テーブルに対するkeyカラム名称
	 * @return name
	 */
	public String getJoinKeyField(){
		return "_id";
	}

	/**
	 * 選択されたカラムを取得する
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<String> getColumns(){
		// Returns a copy, so prepareJoinQuery can prefix and extend the list without changing
		// queriedColumns.
		return (ArrayList<String>) queriedColumns.clone();
	}

	/**
	 * カラムを選択する
	 */
	@SuppressWarnings("unchecked")
	public <E extends AbstractRecord>E setColumns(ArrayList<String> columns){
		queriedColumns.clear();
		queriedColumns.addAll(columns);
		return (E) this;
	}
	
	/**
	 * カラムを選択する
	 */
	@SuppressWarnings("unchecked")
	public <E extends AbstractRecord> E setColumns(String... columns)
	{
		queriedColumns.clear();
		for(int i = 0; i < columns.length ; i++){
			queriedColumns.add(columns[i]);
		}
		return (E) this;
	}

	/**
	 * where 条件を設定する
	 */
	@SuppressWarnings("unchecked")
	public <E extends AbstractRecord> E setWhere(String where){
		this.where = where;
		return (E) this;
	}
	
	/**
	 * オーダーを設定する
	 */
	@SuppressWarnings("unchecked")
	public <E extends AbstractRecord> E setOrderBy(String order){
		this.orderBy= order;
		return (E) this;
	}
	
	/**
	 * グループを設定する
	 */
	@SuppressWarnings("unchecked")
	public <E extends AbstractRecord> E setGroupBy(String group){
		this.groupBy= group;
		return (E) this;
	}
	
	/**
	 * リミット・オフセットを設定する
	 */
	@SuppressWarnings("unchecked")
	public <E extends AbstractRecord> E setLimits(int limit,int offset){
		this.limits = new int[]{limit,offset};
		return (E) this;
	}

	private QueryParameters prepareJoinQuery(String _table, String _joinWhere, OnQueryFieldsSetup createFields) {
		QueryParameters ret = new QueryParameters();
		ret.table = _table;
		ret.where = _joinWhere;
		ArrayList<String> al = getColumns();
		if( al.size() == 0){
			// With no explicit selection, every declared column is queried, id included.
			al = new ArrayList<String>(Arrays.asList(this.getColumnsMap().keySet().toArray(new String[0])));
		}
		if(join != null && this.getRelationIdName().length() > 0){
			// For example, table "book", joined table "person" and relation column "person_id"
			// give "book LEFT JOIN person ON(person._id=book.person_id)".
			ret.table = _table + " LEFT JOIN " + join.getTableName() + " ON(" + join.getTableName() + "." + this.getJoinKeyField() + "=" + _table + "." + this.getRelationIdName() + ")";
			String prefix_table = getTableName() + ".";
			for(int i = 0 ; i < al.size(); i++){
				// Each own column is qualified with its table name, for example "title" becomes
				// "book.title", so names shared with the joined table stay unambiguous.
				al.set(i, prefix_table + al.get(i));
			}
			
			String[] joinColumns = join.getColumnsMap().keySet().toArray(new String[0]);
			for(int i = 0; i < joinColumns.length; i++){
				// Joined columns are aliased as table_column, for example "person.name AS
				// person_name", which isJoinedColumn later maps back.
				al.add(join.getTableName() + "." + joinColumns[i] + " AS " + join.getTableName() + "_" + joinColumns[i]);
			}
			if(join.hasId()){
				if(_joinWhere == null){
					// When the joined record has an id, rows are limited to that parent, for
					// example "person_id=3", joined with AND onto any existing condition.
					_joinWhere = getRelationIdName() + "=" + join.getId();
				}else{
					_joinWhere = _joinWhere + " AND " + getRelationIdName() + "=" + join.getId();
				}
			}
			ret.where = _joinWhere;
		}

		// `_id`が指定されていない場合は追記する
		if(al.contains("_id") == false){ al.add("_id"); }
		if(join != null){
			LinkedHashMap<String,FieldType> joinColumns = join.getColumnsMap();
			ListIterator<String> listIter = al.listIterator();
			while(listIter.hasNext()){
				String field = listIter.next();
				// A bare "_id" is checked first, so it is always qualified with this table, even
				// though the joined table also has an "_id".
				if(field.equals("_id")){
					listIter.remove();
					listIter.add(getTableName() + "." + field);
				} else if(joinColumns.containsKey(field)){
					listIter.remove();
					listIter.add(join.getTableName() + "." + field + " AS " + join.getTableName() + "_" + field);
				}
			}
			// Always selects the joined table's id under the alias "person__id" (for table
			// "person") unless that alias is already present, so joined clones get their id.
			String joinPK = join.getTableName() + "._id AS " + join.getTableName() + "__id";
			if(al.contains(joinPK) == false){
				al.add(joinPK);
			}
		}

		ret.columns = al.toArray(new String[0]);
		// The selection and the where condition are used up here, so the next query starts without
		// them.
		queriedColumns.clear();
		this.where = null;
		return ret;
	}

	public interface OnQueryFieldsSetup{
		public void prepare(ArrayList<String> fields);
	}

	public static class QueryParameters{
		public String table;
		public String where;
		public String[] columns;
	}

	/**
	 * セットされたデータと同じIDを持つオブジェクトを取得してセットする
	 */
	public void fetch() {
		load();
	}

	/**
	 * セットされたデータと同じIDを持つオブジェクトを取得してセットする
	 */
	@Override
	public void load() {
		boolean limit = hasId();
		String joinWhere = this.getTableName() + "._id = " + this.getId(); 
		// When the joined record has an id, prepareJoinQuery adds the relation filter and this
		// record's own id filter is dropped; otherwise this record must have an id.
		if(this.join != null && this.join.hasId()){
			limit = true;
			joinWhere = null;
		} else if(!hasId()){
			// 自分のIDもセットされていないし、joinもセットされていないので何もしない
			return;
		}
		QueryParameters ret = prepareJoinQuery(this.getTableName(), joinWhere, null);

		Cursor cursor = dbh.query( ret.table, ret.columns, ret.where, null, null, null, null, (limit == true ? "1" : null));
		if(cursor.getCount() != 0){
			cursor.moveToFirst();
			// Fills this instance in place and replaces this.join with a filled clone; unlike
			// loadAll, it leaves the join state set afterwards.
			setCursorData(cursor, this, getColumnsMap());
		}
		cursor.close();
	}

	/**
	 * レコードの新規追加
	 */
	@Override
	public boolean insert(){
		boolean isSuccess = false;
		// Removes aliased join values and other undeclared keys, so the insert only names real
		// columns.
		cleanUpStore();
		try{
			long affectedRow = dbh.insert(this.getTableName(), "0", this.getStore());
			// A failed insert returns -1, which is stored as the id; hasId later removes it, so
			// save falls back to insert.
			setId(affectedRow);
			isSuccess = affectedRow != -1L;
		} catch(SQLiteConstraintException e){
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * レコードの保存・更新<br/>
	 */
	@Override
	public boolean save() {
		return hasId() ? update() : insert();
	}

	public boolean update() {
		cleanUpStore();
		boolean isSuccess = false;
		// Matches on this record's id and reports success only when exactly one row changed.
		int affectedRow = dbh.update(this.getTableName(), this.getStore(), KEY_ROW_ID + " = " + this.getId(), null);
		isSuccess = affectedRow == 1;
		return isSuccess;
	}

	/**
	 * レコードの削除<br/> 
	 */
	public boolean delete(){
		// Without an id this becomes "_id = -1", which matches no row under normal autoincrement
		// ids.
		int deleteRow = delete(KEY_ROW_ID + " = " + this.getId());
		return deleteRow > 0;
	}

	/**
	 * 条件指定のレコード削除<br/>
	 * @param where　string e.g.name = 'hoge'
	 */
	public int delete(String where){
		// A null condition deletes every row of the table, as SQLiteDatabase.delete does.
		return dbh.delete(this.getTableName(), where, null);
	}

	private void cleanUpStore(){
		LinkedHashMap<String,FieldType> columns = this.getColumnsMap();
		Iterator<Map.Entry<String, Object>> storeIter = cv.valueSet().iterator();
		ArrayList<String> removes = new ArrayList<String>();
		// Keys are collected first and removed afterwards, so the store is never changed while it
		// is being iterated.
		while(storeIter.hasNext()){
			String key = storeIter.next().getKey();
			if(columns.containsKey(key) == false){
				removes.add(key);
			}
		}
		for(int i = 0; i < removes.size(); i++){
			cv.remove(removes.get(i));
		}
		if(join != null){
			String[] joinColumns = join.getColumnsMap().keySet().toArray(new String[0]);
			String joinTable = join.getTableName();
			for(int i = 0 ; i < joinColumns.length; i++){
				// Also strips table_column aliases for every joined column, as read back by
				// setCursorData or getJoin.
				if(cv.containsKey(joinTable + "_" + joinColumns[i])){
					cv.remove(joinTable + "_" + joinColumns[i]);
				}
			}
		}

	}

	public ContentValues getStore() {
		return cv;
	}

	public void setStore(ContentValues cv) {
		this.cv = cv;
	}

	/**
	 * インスタンスを元にして新しくレコードを作る
	 */
	public void saveCopy(){
		// 主キーを無効にする
		nullifyId();
		save();
	}

	/**
	 * オブジェクトのクローン
	 */
	@SuppressWarnings("unchecked")
	public AbstractRecord clone() throws CloneNotSupportedException{
		// The copy shares dbh and join with the original, while the range map and store are
		// copied, so editing the clone's values leaves the original's unchanged.
		AbstractRecord rec = (AbstractRecord) super.clone();
		rec.rangeList = (HashMap<String, Object>) rangeList.clone();
		rec.cv = new ContentValues(rec.cv);
		return rec;
	}

}
