/*
 * Keeps the app's local data in one SQLite database: categories, cities, favorite ads, messages,
 * chats, cart items, quiz rows, per-category form fields and cached strings keyed by tab name. A
 * caller must call open() first, which builds the nested OpenHelper and stores the writable
 * database in myDB; every other method reads or writes through myDB and throws
 * NullPointerException if open() was never called. Readers return cursors already moved to the
 * first row, row counts, or lists of names read from column 1, and writers use execSQL or delete.
 * OpenHelper creates the tables on first open, and on a version change drops only extras and fav
 * before recreating whatever is missing.
 */
package ir.nornelor.goblin;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler {
	
	private static final int VERSION = 10;
	private static final String DATABASE_NAME = "shop";
	public static final String[] CATKEYS = new String[] { "_id", "name","img","parrent_id","orders" };
	public static final String[] SUBCATS = new String[] { "_id", "name","img","cat_id" };
	public static final String[] SABADKEY = new String[] { "_id", "name","img","uid","price" };
	public static final String[] CITY = new String[] { "_id", "name","province" };
	public static final String[] GAME = new String[] { "_id" };
	public static final String[] CHAT = new String[] { "_id" };
	public static final String[] EXTRAS = new String[] { "_id","catid","onvan","types","list","forEdit" };
	public static final String[] Offline = new String[] { "_id","type","str" };
	/**
	 * Column list for chat cursors: index 3 is msgFrom and index 4 is msgTo, which getChatUser2
	 * and getChatUser read by position.
	 */
	public static final String[] MSGKEYS = new String[] { "_id", "msg","dates","msgFrom","msgTo" };
	/**
	 * Same columns as MSGKEYS with msgTo and msgFrom swapped, so in cursors built with this array
	 * index 3 holds msgTo and index 4 holds msgFrom.
	 */
	public static final String[] MSGKEYS2 = new String[] { "_id", "msg","dates","msgTo","msgFrom" };
	public static final String[] MSG = new String[] { "_id","uid","adId","msg","onvan","name","dates","seen","sendby" };
	/**
	 * A single entry that contains the commas; the query builder writes it into the select list as
	 * it stands, so it still names the four fav columns.
	 */
	public static final String[] LIKEKEY = new String[] { "_id,jtext,adType,adId" };
	
	/**
	 * Created anew by each open() call; myDB stays null until then, which isOpen() checks for.
	 */
	private OpenHelper helper;
	private SQLiteDatabase myDB;
	private Context context;
	
	public DatabaseHandler(Context context)
	{
		this.context = context;
	}
	

	public void insertLike(int adId,String jsonStr,String adType)
	{
 		// Values fill jtext, adType and adId in that order; fav._id is a plain INTEGER column, so
 		// the null is stored as NULL rather than becoming a rowid.
 		myDB.execSQL("insert into fav values (null,?,?,?);", new Object[] { jsonStr, adType, adId });
	}
	
	public int getcountLikes()
	{
		// A distinct query over all four columns, and every _id is NULL, so liking the same ad
		// twice with the same text and type counts once.
		Cursor c = myDB.query(true, "fav", LIKEKEY,null,null, null, null, null, null);
		return c.getCount();
	}
	
    public Cursor getFavs(){
    	
    	Cursor c = myDB.rawQuery("SELECT * FROM fav ",null);
    	
    	if(c!=null) c.moveToFirst();
        return c;
    }
    
    /**
     * i == 0 keeps rows whose adType is neither 'ekhtesasi' nor 'vije'; any other i keeps only
     * those two types. For example, getLike(5, 1) runs "... where adId='5' and
     * (adType=='ekhtesasi' or adType=='vije')", and the parentheses keep the or inside the adId
     * filter.
     */
    public Cursor getLike(int id,int i){
    	
    	String where = " and (";
    	if(i==0)
        	where +="adType!='ekhtesasi' and adType!='vije')";
    	else
        	where +="adType=='ekhtesasi' or adType=='vije')";
    	
    	Cursor c = myDB.rawQuery("SELECT * FROM fav where adId='"+id+"'"+where,null);
    	
    	if(c!=null) c.moveToFirst();
        return c;
    }
    
    public void removeLike(int ad_id){
    	// Removes every fav row for the ad, whatever its adType.
    	myDB.delete("fav", "adId="+ad_id, null);
    }
    
    
    
 	/**
 	 * getWritableDatabase runs OpenHelper.onCreate or onUpgrade when needed, before the handle is
 	 * stored; returning this lets callers chain open() onto the constructor.
 	 */
 	public DatabaseHandler open()
	{
		helper = new OpenHelper(context);
		myDB = helper.getWritableDatabase();
		return this;
	}
	
 	public void close()
 	{
 		myDB.close();
 	}
 	public boolean isOpen()
 	{
 		return myDB==null?false:myDB.isOpen();
 	}

	
	public void insert(int id,String question,String image ,String dates ,String answer1,String  answer2,String  answer3,String  sahih,String game_emtiaz)
	{
		// The literal 0 fills the answered column (position five), so a new question is listed by
		// getAllQuestions until answered changes.
		myDB.execSQL("insert into game values (?,?,?,?,0,?,?,?,?,?);", new Object[] { id, question, image, dates, answer1, answer2, answer3, sahih, game_emtiaz });
	}
	
	public Cursor getAllQuestions() 
    {
		String where="answered=0";
    	// A null projection returns all game columns; "_id desC" puts the highest ids first.
    	Cursor c = myDB.query(true, "game", null ,where,null, null, null, "_id desC", null);
    	
    	if(c!=null) c.moveToFirst();
        return c;
    }
	
	public Cursor getSubRows(int parrent_id){

		// Child categories share the cats table and are told apart by parrent_id; the result is
		// sorted by the orders column.
		Cursor c = myDB.query(true, "cats", CATKEYS,
				" parrent_id="+parrent_id,
				null, null, null, "orders asc", null);

		if(c!=null) c.moveToFirst();
		return c;
	}
	
	public void removeCats_va_subcats(){
		// Top-level rows (parrent_id 0) and child rows live in the same table, so this one delete
		// clears both.
		myDB.delete("cats",  null, null);
	}
	
	public void insertCats(String name,String img,String id,int parent_id,int orders)
	{
		// cats._id is not a primary key, so this check is the only thing that stops duplicate ids.
		// Integer.parseInt throws NumberFormatException on a non-numeric id.
		if(!isIdReged(id)){
			myDB.execSQL("insert into cats values (?,?,?,?,?);", new Object[] { Integer.parseInt(id), name, img, parent_id, orders });
		}		
	}
	private boolean isIdReged(String id)
    {
    	Cursor c = myDB.rawQuery("select _id from cats WHERE _id=?", new String[] { id });
    	
    	return c.getCount()>0;
    }
	
	/**
	 * Stores the row as top level with parrent_id 0 and orders 0, so getCats and getAllCats list
	 * it.
	 */
	public void insertCats(String name,String img,String id)
	{
		if(!isIdReged(id)){
			myDB.execSQL("insert into cats values (?,?,?,0,0);", new Object[] { Integer.parseInt(id), name, img });
		}
	}
	
	public void sabadkharid(String name,String img,String productId,String price,String uid)
	{
		// The product id and uid are parsed to ints, and price stays text. Nothing here checks for
		// an existing row; checkAddedBefore reports how many rows a product id already has.
		myDB.execSQL("insert into sabadkharid values (?,?,?,?,?);", new Object[] { Integer.parseInt(productId), name, img, Integer.parseInt(uid), price });
	}
	

    public Cursor getCats() 
    {

    	// Returns top-level categories with no ORDER BY, unlike getSubRows, which sorts by orders.
    	Cursor c = myDB.query(true, "cats", CATKEYS, "parrent_id=0", null, null, null, null, null);

    	if(c!=null) c.moveToFirst();
        return c;
    }
    /**
     * Number of child categories whose parrent_id equals catid; 0 means the category has no
     * children.
     */
    public int getsub(Integer catid){
    	Cursor c = myDB.rawQuery("select _id from cats WHERE parrent_id=?", new String[] { String.valueOf(catid) });
       	
    	return c.getCount();
    }
    
    public int checkAddedBefore(int prdId) 
    {
    	Cursor c = myDB.query(true,"sabadkharid",SABADKEY, "_id="+prdId, null, null, null, null, null);
    	
    	return c.getCount();
    }
    
    /**
     * With limit "1" the count is 0 or 1.
     */
    public boolean isLiked(int id) 
    {

    	Cursor c = myDB.query(true, "fav", LIKEKEY, "adId="+id, null, null, null, null, "1");

    	return c.getCount()>0;
    }
    
    /**
     * With limit "1" this returns 0 when fav is empty and 1 otherwise.
     */
    public int countLikes(int uid) 
    {

    	Cursor c = myDB.query(true, "fav", LIKEKEY, null, null, null, null, null, "1");

    	return c.getCount();
    }
    
    public void insertOstan(String id,String name,int province)
    {
    	myDB.execSQL("insert into cities values (?,?,?);", new Object[] { Integer.parseInt(id), name, province });
    }

    public void removeCities(){
    	myDB.delete("cities",  null, null);
    }
    
    public int getcountcities() 
    {
    	Cursor c = myDB.query(true, "cities", CITY,null,null, null, null, null, null);
    	
          return c.getCount();
    }
    public int getcountgame(int id) 
    {
    	Cursor c = myDB.query(true, "game", GAME,"_id="+id,null, null, null, null, null);
    	
          return c.getCount();
    }
    
    /**
     * Only _id is set, so answered stays NULL; "answered=0" is not true for NULL, so
     * getAllQuestions never returns these rows.
     */
    public void insertGame(String id)
    {
    	myDB.execSQL("insert into game (_id) values ("+Integer.parseInt(id)+");");
    }
    
	
    /**
     * Getting all labels
     * returns list of labels
     * */
    public List<String> getShahrestan(int province) {

        List<String> labels = new ArrayList<String>();

        // For province<=0 the list is empty. Otherwise the fixed label comes first, followed by the city
        // names in column 1.
        if(province>0){
        // Select All Query
        String selectQuery = "SELECT  * FROM cities where province="+province;

        Cursor cursor = myDB.rawQuery(selectQuery, null);
        labels.add("سرتاسر استان");
        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                labels.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }
        }
        // returning lables
        return labels;
    }
    
    /**
     * Unlike getShahrestan, there is no province check: the fixed label is always first, so with
     * no matching cities the list holds only that label.
     */
    public List<String> getShahrestanAll(int province) {

    	List<String> labels = new ArrayList<String>();
        
        // Select All Query
    	String selectQuery = "SELECT  * FROM cities where province="+province;

    	Cursor cursor = myDB.rawQuery(selectQuery, null);
        labels.add("سرتاسر استان");
        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                labels.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }

        // returning lables
        return labels;
    }
    
    /**
     * When no city has this id, getString throws on the empty cursor, the exception is swallowed,
     * and the fixed default label is returned.
     */
    public String getShahrestanId(int i) {
    	Cursor c = myDB.rawQuery("SELECT name FROM cities where _id="+i+" limit 1",null);
    	
 		if(c!=null) c.moveToFirst();

    	String s="همه شهرستان ها";
    	
    	try
    	{
    	s=c.getString(0);
    	}catch(Exception e){}
 		
        return s;
    }
    public Cursor getShahrestanIdes(int province){
    	Cursor c = myDB.rawQuery("SELECT _id FROM cities where province="+province,null);
    	
 		if(c!=null) c.moveToFirst();
 		
 		
        return c;
    }
    
    
    /**
     * With SELECT * the columns come in table order, so index 1 is name.
     */
    public List<String> getAllCats() {

        List<String> labels = new ArrayList<String>();

        // Select All Query
        String selectQuery = "SELECT  * FROM cats where parrent_id=0";

        Cursor cursor = myDB.rawQuery(selectQuery, null);
        
        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                labels.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }

        // returning lables
        return labels;
    }
    /**
     * Gives the names alone; getAllSubCatsAll returns the same names after a fixed leading label.
     */
    public List<String> getAllSubCats(int catid) {

        List<String> labels = new ArrayList<String>();

        // Select All Query
        String selectQuery = "SELECT  * FROM cats where 	parrent_id="+catid;

        Cursor cursor = myDB.rawQuery(selectQuery, null);

        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                labels.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }

        // returning lables
        return labels;
    }
    /**
     * The next id is MAX(_id) + 1. For ids 3 and 7 the new row gets 8; on an empty table MAX is
     * NULL, getInt returns 0, and the first row gets 1.
     */
    public void insertMsg(String uid,String ad_id,String msg,String onvan,String name,String dates,Integer seen ,String sendby)
    {
    	int i=0;
    	try{
    	 Cursor c = myDB.rawQuery("SELECT MAX(_id) from msg",null);
    	 c.moveToFirst();
    	 i=c.getInt(0);
    	}catch(Exception e){}
    	i=i+1;
    	
    	myDB.execSQL("insert into msg values (?,?,?,?,?,?,?,?,?);", new Object[] { i, uid, ad_id, msg, onvan, name, dates, seen, sendby });
    }
    
    /**
     * Uses the caller's id as given instead of deriving one from MAX(_id).
     */
    public void insertMsg2(String id,String uid,String ad_id,String msg,String onvan,String name,String dates,Integer seen ,String sendby)
    {
     	
    	myDB.execSQL("insert into msg values (?,?,?,?,?,?,?,?,?);", new Object[] { id, uid, ad_id, msg, onvan, name, dates, seen, sendby });
    }
    
    public Cursor getAllMsg() 
    {
    	String where=null;
    	// Grouping by uid gives one row per uid, and SQLite takes that row's other values from one
    	// row of the group. The groups are then ordered by _id.
    	Cursor c = myDB.query(true, "msg", MSG ,where,null, "uid", null, "_id asc", null);

    	if(c!=null) c.moveToFirst();
        return c;
    }
    
    public int getAdIdForMsg(int id) 
    {
    	// MSG index 2 is adId; SQLite matches column names case-insensitively, so it finds the
    	// adid column. With no row, getInt throws and 0 is returned.
    	Cursor c = myDB.query(true, "msg", MSG ,"_id="+id,null, null, null, null, null);

    	if(c!=null) c.moveToFirst();
    
      	int i=0;
    	try{
    		i=c.getInt(2);
    	}catch(Exception e){}
        return i;
    }
    
    
    
    public Cursor getAllMessages(int adId) 
    {
    	
    	// Returns every msg row, newest _id first; c becomes null only when the query itself
    	// returned null.
    	Cursor c = myDB.query(true, "msg", MSG ,null,null, null, null, "_id desc", null);

    	if(c!=null) c.moveToFirst();
        else c=null;
    
      	
        return c;
    }
    /**
     * Merges both directions of a conversation: it collects the ids sent each way, then requeries
     * by those ids so the two directions come back interleaved in _id order. Rows whose dates is
     * NULL or empty are excluded, because length() is then NULL or 0.
     */
    public Cursor getAllMessages(String userNamechatTo,String usernameFrom) 
    {
    	Cursor c = myDB.query(true, "chat", MSGKEYS ,"msgFrom=? and msgTo=? and length(dates)>0", new String[] { usernameFrom, userNamechatTo }, null, null, "_id asc", null);
    	
    	if(c!=null) c.moveToFirst();

    	Cursor c2 = myDB.query(true, "chat", MSGKEYS ,"msgFrom=? and msgTo=?  and length(dates)>0", new String[] { userNamechatTo, usernameFrom }, null, null, "_id asc", null);

    	if(c2!=null) c2.moveToFirst();
    	
    	String idIn="";
    	
    	// If neither direction has rows, the first, empty cursor is returned as it is.
    	if((c.getCount()+c2.getCount())>0){
    		c.moveToFirst();
    		while(!c.isAfterLast()){
    			idIn+=c.getInt(0)+",";
    			c.moveToNext();
    		}
    		c2.moveToFirst();
    		while(!c2.isAfterLast()){
    			idIn+=c2.getInt(0)+",";
    			c2.moveToNext();
    		}
    	
			// Drops the trailing comma. For example, ids 2 and 5 one way and 3 the other give
			// "2,5,3", and the follow-up query returns rows 2, 3, 5.
			idIn = idIn.substring(0, idIn.length()-1);
			
	    	if(!idIn.contains("null")){
		    	c = myDB.query(true, "chat", MSGKEYS ,"_id in("+idIn+")",null, null, null, "_id asc", null);
		    	if(c!=null) c.moveToFirst();
	    	}
    	}
        return c;
    }
    
    public void insertChat(String msg, String dates, String usernameFrom, String userNamechatTo) {
		
		// chat._id is INTEGER PRIMARY KEY, so the null becomes a new rowid. Values fill msg,
		// msgFrom, dates, msgTo, seen in that order. Reads skip rows
		// whose dates is empty.
		myDB.execSQL("insert into chat values (null,?,?,?,?,0);", new Object[] { msg, usernameFrom, dates, userNamechatTo });
		
	}
    
    /**
     * First gathers, as index 3 of MSGKEYS, each distinct sender other than myUserName, then
     * returns chat rows whose msgTo is none of those senders, one row per msgFrom. If no such
     * sender exists, it falls back to one row per msgTo for rows not addressed to myUserName,
     * using the MSGKEYS2 column order.
     */
    public Cursor getAllChat(String myUserName) 
    {
    	List<String> notInList=new ArrayList<String>();
    	
    	Cursor c = myDB.query(true,"chat",MSGKEYS," msgFrom<>?", new String[] { myUserName }, "msgFrom", null, null, null);
    	
    	if(c!=null && c.getCount()>0){
    		
    		c.moveToFirst();
    		c.moveToFirst();
    		while(!c.isAfterLast()){
    		notInList.add(c.getString(3));
    		c.moveToNext();
    		}
    		
    		// Builds one placeholder per collected name. For example, two senders give "msgTo not
    		// in(?,?)" once the trailing comma is replaced by ")".
    		String notIn="msgTo not in(";
    		for(int i=0;i<notInList.size();i++){
    			notIn+="?,";
    		}
    		notIn = notIn.substring(0, notIn.length()-1);
    		notIn+=")";
    		
       	 	c=myDB.rawQuery("SELECT _id,msg,dates,msgFrom,msgTo FROM chat where "+notIn+" group by msgFrom", notInList.toArray(new String[notInList.size()]));
       	if(c!=null) c.moveToFirst();
       	      return c;
    	}
    	
    	
    	c = myDB.query(true, "chat", MSGKEYS2 ," msgTo<>?", new String[] { myUserName }, "msgTo", null, null, null);

    	if(c!=null && c.getCount()>0) c.moveToFirst();

    	return c;
    }
    
    /**
     * Returns msgTo (MSGKEYS index 4) of the chat row with this id; the row must exist, or
     * getString throws.
     */
    public String getChatUser(long id){
    	String s=null;
    	Cursor c = myDB.query(true, "chat", MSGKEYS ,"_id="+id,null, null, null, null, null);

    	if(c!=null){
        	c.moveToFirst();
        	s=c.getString(4);
    	}
    	
    		return s;
    }
    
    /**
     * Same lookup as getChatUser but returns msgFrom (index 3).
     */
    public String getChatUser2(long id){
    	String s=null;
    	Cursor c = myDB.query(true, "chat", MSGKEYS ,"_id="+id,null, null, null, null, null);

    	if(c!=null){
        	c.moveToFirst();
        	s=c.getString(3);
    	}
    	return s;
    }
    
    /**
     * Two deletes, one per direction, so both sides of the conversation are removed.
     */
    public void removeChat(String userNamechatTo,String usernameFrom){
    	myDB.delete("chat", "msgFrom=? and msgTo=?", new String[] { usernameFrom, userNamechatTo });
    	myDB.delete("chat", "msgTo=? and  msgFrom=? ", new String[] { usernameFrom, userNamechatTo });
    }
    
    public void insertOffline(String tabname,String jsonStr,String type)
    {
     	
    	// Values fill type, str and tabname in table order. Rows are added and never replaced, so
    	// several rows can share a tab and type.
    	myDB.execSQL("insert into offline values (null, ?,?,? );", new Object[] { type, jsonStr, tabname });
    }
    
    public void deleteOffline(String tabname)
    {
    	myDB.delete("offline", "tabname=?", new String[] { tabname });
    }
    /**
     * Call this before getOffline, which reads the first row without checking that one exists.
     */
    public boolean checkOfflineType(String tabname,String type)
    {
    	Cursor c = myDB.rawQuery("select _id from offline WHERE tabname=? and type=?", new String[] { tabname, type });
    	
    	return c!=null && c.getCount()!=0;    	
    }
    /**
     * When several rows match, the value of the first returned row is used.
     */
    public String getOffline(String tabname,String type)
    {
    	Cursor c = myDB.rawQuery("select str from offline WHERE tabname=? and type=?", new String[] { tabname, type });
    	
    	if(c!=null){
    		c.moveToFirst();
    	return c.getString(0);
		}
    	
    	return "";
    	
    }
    
    public int getcountCats() 
    {
    	Cursor c = myDB.query(true, "cats", CATKEYS,null,null, null, null, null, null);
    	
          return c.getCount();
    }

    public Cursor getFavorits(String adType){
    	
    	Cursor c = myDB.rawQuery("SELECT * FROM fav where adType=?", new String[] { adType });
    	
    	if(c!=null) c.moveToFirst();
        return c;
    }
    
    /**
     * Integer.parseInt rejects non-numeric ids with NumberFormatException; the category row must
     * exist, or getString throws.
     */
    public String getCatName(String id){
    	
    	Cursor c = myDB.rawQuery("select name from cats WHERE _id='"+Integer.parseInt(id)+"'",null);
    	
    	if(c!=null){
    		c.moveToFirst();
    	return c.getString(0);
		}
    	
    	return "";
    }
    
    public String getShahrestanpos(String shahrestan,String ostan){
    	
    	// Looks up the city name by the shahrestan id alone.
    	Cursor c = myDB.rawQuery("select name from cities WHERE _id='"+Integer.parseInt(shahrestan)+"'",null);
    	
    	if(c!=null){
    		c.moveToFirst();
    	return c.getString(0);
		}
    	
    	return "";
    }
    
    /**
     * Empties msg and chat; chat_unread keeps its rows until makeAllChatReaded.
     */
    public void clearChatMsg(){
    	myDB.delete("msg", null, null);
    	myDB.delete("chat", null, null);
    }
    
    /**
     * Returns true when cities has fewer than five rows or cats has fewer than five; limit 5 caps
     * each count. For example, 3 cities gives true without checking cats, 10 cities and 2 cats
     * give true, and five or more of each give false.
     */
    public boolean getCountCityCats(){
    	
    	Cursor c = myDB.rawQuery("select _id from cities limit 5",null);
    	if(c!=null){
    		if(c.getCount()<5)return true;
    	
    		c = myDB.rawQuery("select _id from cats limit 5",null);
    		if(c!=null && c.getCount()<5)
    			return true;
		}

    	return false;
    }
    
    /**
     * After this, getCoundMsg returns "0" until unread messages are inserted.
     */
    public void makeAllMsgReaded(){
    	myDB.execSQL("update msg set seen=1");
    }
    
    
    
    
    public String getCoundMsg(){
    	
    	// Counts distinct unread msg rows and returns the count as a string.
    	Cursor c = myDB.query(true,"msg",MSG,"seen=0",null, null, null, null, null);
    	
          return Integer.toString(c.getCount());
    
    }
    
    public String getCoundChat(String usrname){
    
    	// Counts distinct ids in chat_unread, so an id added twice by insertUnreadChat counts
    	// once. makeAllChatReaded resets the count to zero.
    	Cursor c = myDB.query(true, "chat_unread", CHAT,null,null, null, null, null, null);

    	
    	
          return Integer.toString(c.getCount());
    
    }
    
    public void insertUnreadChat(int chatId)
    {
	 
    	myDB.execSQL("insert into chat_unread values ("+chatId+" );");
    }
    public void makeAllChatReaded(){
    
    myDB.delete("chat_unread", null, null);
    }
    

    
    public void delmsg(String id) {
    	
    	myDB.delete("msg", "_id=?", new String[] { id });
    	
    }
    
    public int getNumFormEditText(int formcatid){
    	// Counts the category's form fields whose types value is exactly 'text'; getNumFormSpinner
    	// does the same for 'spinner'.
    	Cursor c = myDB.query(true,"extras",EXTRAS,"catid="+formcatid+" and types='text'",null, null, null, null, null);
    	return c.getCount();
    }
    
    public int getNumFormSpinner(int formcatid){
    	Cursor c = myDB.query(true,"extras",EXTRAS,"catid="+formcatid+" and types='spinner'",null, null, null, null, null);
    	return c.getCount();
    }

    
    public Cursor getForm(int formcatid) 
    {
    		
    	// The category's fields come back in _id order, the order in which a form would lay them
    	// out.
    	Cursor c = myDB.query(true,"extras",EXTRAS ,"catid="+formcatid,null, null, null, "_id asc", null);

    	if(c!=null) c.moveToFirst();
    
       return c;
    }
    
    public void insertSubCats(String id,String catid,String onvan,String types,String list)
    {
    	// Writes a form field into extras; forEdit starts as '' until updateExtra stores a value.
    	myDB.execSQL("insert into extras values (?,?,?,?,?,'');", new Object[] { Integer.parseInt(id), Integer.parseInt(catid), onvan, types, list });
    }
    
    public void removeExtras(){
    	myDB.delete("extras",  null, null);
    }
    
    
    public int getcountExtras() 
    {
    	Cursor c = myDB.query(true, "extras", EXTRAS,null,null, null, null, null, null);
    	
          return c.getCount();
    }
    
    public void updateExtra(String id,String foredit){
    	myDB.execSQL("update extras set forEdit=? where _id=?", new Object[] { foredit, id });
    }
    
    public void emptyForEditValues(){
    	// Clears the stored edit value of every field in every category.
    	myDB.execSQL("update extras set forEdit=''");
    }

    
    public int getcountFields() 
    {
    	Cursor c = myDB.query(true, "extras", EXTRAS,null,null, null, null, null, null);
    	
          return c.getCount();
    }
    
    public List<String> getAllSubCatsAll(int catid) {

        List<String> labels = new ArrayList<String>();

        // Select All Query
        String selectQuery = "SELECT  * FROM cats where parrent_id="+catid;

        Cursor cursor = myDB.rawQuery(selectQuery, null);
        labels.add("همه زیردسته ها");
        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                labels.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }

        // returning lables
        return labels;
    }
    
    
   	
	/**
	 * An inner class, so it can read the outer DATABASE_NAME and VERSION constants.
	 */
	public class OpenHelper extends SQLiteOpenHelper {
		
		Context context;
		
		public OpenHelper(Context context) {
			
	        // The database file is named by DATABASE_NAME ("shop"). Raising
	        // VERSION above 10 makes Android call onUpgrade the next time the file is opened.
	        super(context, DATABASE_NAME, null, VERSION);
	        this.context = context;
	    }

		@Override
		public void onCreate(SQLiteDatabase db) {

	        // IF NOT EXISTS lets onUpgrade call this after dropping only two tables, and the other
	        // tables keep their rows. Only chat declares a PRIMARY KEY, so only chat turns an
	        // inserted null _id into a new rowid.
	        String CREATE_CATEGORIES_TABLE = "CREATE TABLE IF NOT EXISTS  cats("
	                + "_id INTEGER,name TEXT,img TEXT,parrent_id INTEGER ,orders INTEGER)";
	        db.execSQL(CREATE_CATEGORIES_TABLE);
	        
	        CREATE_CATEGORIES_TABLE = "CREATE TABLE IF NOT EXISTS  msg("
	                + "_id INTEGER,uid INTEGER,adid INTEGER,msg TEXT,onvan TEXT,name TEXT,dates TEXT,seen INTEGER,sendby TEXT)";
	        db.execSQL(CREATE_CATEGORIES_TABLE);
	        
	        CREATE_CATEGORIES_TABLE = "CREATE TABLE IF NOT EXISTS extras("
	                + "_id INTEGER ,catid INTEGER,onvan TEXT,types TEXT,list TEXT,forEdit TEXT)";
	        db.execSQL(CREATE_CATEGORIES_TABLE);
	        
	        CREATE_CATEGORIES_TABLE = "CREATE TABLE IF NOT EXISTS  cities("
	                + "_id INTEGER ,name TEXT,province INTEGER)";
	        db.execSQL(CREATE_CATEGORIES_TABLE);
	        
	        CREATE_CATEGORIES_TABLE = "CREATE TABLE IF NOT EXISTS  offline("
	                + "_id INTEGER ,type TEXT,str TEXT,tabname TEXT)";
	        db.execSQL(CREATE_CATEGORIES_TABLE);
	        
	        CREATE_CATEGORIES_TABLE = "CREATE TABLE IF NOT EXISTS  sabadkharid("
	                + "_id INTEGER ,name TEXT,img TEXT,uid INTEGER,price TEXT)";
	        db.execSQL(CREATE_CATEGORIES_TABLE);
	        
	        CREATE_CATEGORIES_TABLE = "CREATE TABLE IF NOT EXISTS  game("
	                + "_id INTEGER  KEY,question TEXT,image TEXT,dates TEXT,answered INTEGER,answer1 TEXT,answer2 TEXT,answer3 TEXT,sahih TEXT,game_emtiaz TEXT)";
	        db.execSQL(CREATE_CATEGORIES_TABLE);
	        
	        CREATE_CATEGORIES_TABLE = "CREATE TABLE IF NOT EXISTS  chat("
	                + "_id INTEGER  PRIMARY KEY ,msg TEXT,msgFrom TEXT,dates TEXT,msgTo TEXT,seen INTEGER)";
	        db.execSQL(CREATE_CATEGORIES_TABLE);
	       
	        
	        CREATE_CATEGORIES_TABLE = "CREATE TABLE IF NOT EXISTS  chat_unread("
	                + "_id INTEGER )";
	        db.execSQL(CREATE_CATEGORIES_TABLE);
	        
	        // MEDIUMTEXT contains "TEXT", so SQLite gives adType text affinity.
	        CREATE_CATEGORIES_TABLE = "CREATE TABLE IF NOT EXISTS  fav("
	                + "_id INTEGER ,jtext TEXT,adType MEDIUMTEXT, adId INTEGER)";
	        db.execSQL(CREATE_CATEGORIES_TABLE);
	        
	        
	        
		}

		/**
		 * Whatever the old and new versions are, only extras and fav are dropped and rebuilt
		 * empty; all other tables keep their data because onCreate skips tables that already
		 * exist.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			db.execSQL("DROP TABLE IF EXISTS extras");
			db.execSQL("DROP TABLE IF EXISTS fav");
			onCreate(db);
		}
		
	}
}
