/*
 * Stores reading history, bookmarks and download entries in three tables of the app-private SQLite
 * file "book.db". Each public static method opens the database itself, runs its statements and
 * closes it again, so no connection is shared and all state lives in the file. Most methods first
 * run the matching CREATE TABLE IF NOT EXISTS string, so a table removed by one of the drop
 * methods comes back empty on its next use. Download rows start at status 0 through addDownload,
 * while saveDownload, clearDownload and clearQueue change or remove them by status value.
 */
package com.Ralravik;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class db {

	/**
	 * Column order is id, itemid, itemname, chapterid, chaptername, progress, adddate;
	 * addHistory's positional INSERT depends on exactly this order.
	 */
	private static String createhistory="CREATE TABLE IF NOT EXISTS History "
			+"(id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+"itemid INTEGER,"
			+"itemname VarChar, "
			+"chapterid INTEGER,"
			+"chaptername VarChar,"
			+"progress INTEGER,"
			+"adddate DATETIME )";
	/**
	 * Column order is id, itemid, itemname, adddate, which addBookmark's positional INSERT relies
	 * on.
	 */
	private static String createbookmark="CREATE TABLE IF NOT EXISTS Bookmark "
			+"(id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+"itemid INTEGER,"
			+"itemname VarChar,"
			+"adddate DATETIME )";
	
	/**
	 * Column order is id, itemid, itemname, count, total, status, adddate, matched by the
	 * positional INSERT in addDownload.
	 */
	private static String createdownload="CREATE TABLE IF NOT EXISTS Download "
			+"(id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+"itemid INTEGER,"
			+"itemname VarChar,"
			+"count INTEGER,"
			+"total INTEGER,"
			+"status INTEGER,"
			+"adddate DATETIME )";
	
	/**
	 * SQLite table names are case-insensitive, so the lowercase names here drop the tables created
	 * as History, Bookmark and Download.
	 */
	public static void resetTable(Context context) {
		SQLiteDatabase db=context.openOrCreateDatabase("book.db", Context.MODE_PRIVATE, null);
		db.execSQL("Drop table IF  EXISTS history");
		db.execSQL("Drop table IF  EXISTS bookmark");
		db.execSQL("Drop table IF  EXISTS download");
		db.close();		
	}
	
	public static void clearBookmark(Context context) {
		SQLiteDatabase db=context.openOrCreateDatabase("book.db", Context.MODE_PRIVATE, null);
		db.execSQL("Drop table IF  EXISTS bookmark");
		db.close();		
	}

	public static void clearHistory(Context context) {
		SQLiteDatabase db=context.openOrCreateDatabase("book.db", Context.MODE_PRIVATE, null);
		db.execSQL("Drop table IF  EXISTS history");
		db.close();		
	}
	
	public static void clearDownload(Context context) {
		SQLiteDatabase db=context.openOrCreateDatabase("book.db", Context.MODE_PRIVATE, null);
		// Creating the table first keeps the update and delete from failing on a database that has
		// no Download table yet.
		db.execSQL(createdownload);		
		// Status 3 rows are first changed to 8 so that the next delete treats both values alike.
		db.execSQL("update download set status=8 where status=3");
		// Only status 8 rows added before local midnight today are removed; a status 3 row added
		// yesterday evening becomes 8 and is deleted, while one added this morning stays with
		// status 8.
		db.delete("download", "status=8 and adddate<datetime('now', 'localtime', 'start of day')", null);
		db.close();
	}
	
	public static void clearQueue(Context context) {
		SQLiteDatabase db=context.openOrCreateDatabase("book.db", Context.MODE_PRIVATE, null);
		db.execSQL(createdownload);
		// Keeps only rows with status 3 or 8. A row whose status is NULL is also kept, since the
		// comparison with NULL is not true.
		db.delete("download", "status<>3 and status<>8", null);
		db.close();
	}
	
	public static boolean checkBookmark(Context context, String itemid) {
		boolean ifHasBookmark=false;
		// Drops everything up to the first '>' when that character is not at index 0, so "abc>123"
		// becomes "123" while ">123" is left unchanged.
		if(itemid.indexOf(">")>0) 
			itemid=itemid.substring(itemid.indexOf(">")+1);
		SQLiteDatabase db=context.openOrCreateDatabase("book.db", Context.MODE_PRIVATE, null);
		db.execSQL(createbookmark);
		Cursor c=db.rawQuery("SELECT id FROM Bookmark where itemid=?", 
	            new String[] {itemid});
		// The loop body runs at most once, so the result is true as soon as the query returns any
		// row.
		while(c.getCount()>0) {
			ifHasBookmark=true;
			break;
		}	
		c.close();
		db.close();
		return ifHasBookmark;
	}
	
	public static String getBookmarks(Context context) {
		String itemids="";
		SQLiteDatabase db=context.openOrCreateDatabase("book.db", Context.MODE_PRIVATE, null);
		db.execSQL(createbookmark);
		// Newest first by adddate, at most 50 ids, each stripped of its '>' prefix in the same way
		// as checkBookmark; for example two rows give "12,7", and no rows give an empty string.
		Cursor c=db.rawQuery("SELECT itemid FROM bookmark order by adddate desc limit 50", new String[] {});
		while(c.moveToNext()) {
			String _itemid=c.getString(c.getColumnIndex("itemid"));
			if(_itemid.indexOf(">")>0) _itemid=_itemid.substring(_itemid.indexOf(">")+1);
			if(!itemids.isEmpty()) itemids+=",";
			itemids+=_itemid;
		}		
		c.close();
		db.close();
		return itemids;
	}
	
	public static void updateBookmark(Context context,String itemid,String itemname) {
		SQLiteDatabase db=context.openOrCreateDatabase("book.db", Context.MODE_PRIVATE, null);
		db.execSQL(createbookmark);
		// Refreshes the name and adddate of existing rows only; when no row has this itemid,
		// nothing is inserted.
		db.execSQL("update Bookmark set itemname=?"
				+ ",adddate=datetime('now', 'localtime')"
				+ " where itemid=?",
				new Object[]{itemname,itemid});
		db.close();
	}
	
	public static int checkDownload(Context context, String itemid) {
		int downloadStatus=-1;
		SQLiteDatabase db=context.openOrCreateDatabase("book.db", Context.MODE_PRIVATE, null);
		db.execSQL(createdownload);
		Cursor c=db.rawQuery("SELECT status FROM Download where itemid=? ", new String[] {itemid});
		// Keeps the status of the last row the cursor yields and returns -1 when none match;
		// addDownload keeps a single row per itemid.
		while(c.moveToNext()) {
			downloadStatus=c.getInt(c.getColumnIndex("status"));	
		}
		c.close();
		db.close();
		return downloadStatus;
	}

	public static int getDownloading(Context context, String itemid) {
		int downloading=0;
		SQLiteDatabase db=context.openOrCreateDatabase("book.db", Context.MODE_PRIVATE, null);
		db.execSQL(createdownload);
		// Counts rows with status 0 or 2 for every item other than the one given. COUNT always
		// returns exactly one row, so the loop assigns once.
		Cursor c=db.rawQuery("SELECT count(*) as count FROM Download where (status=0 "
				+ "or status=2) and itemid<>?", new String[]{itemid});
		while(c.moveToNext()) {
			downloading=c.getInt(c.getColumnIndex("count"));
		}
		c.close();
		db.close();
		return downloading;
	}
	
	public static int getDownloaded(Context context, String itemid) {
		int downloaded=0;
		SQLiteDatabase db=context.openOrCreateDatabase("book.db", Context.MODE_PRIVATE, null);
		db.execSQL(createdownload);
		// Any positive status is counted, which covers 2, 3 and 8 as well as other values, again
		// leaving out the given itemid.
		Cursor c=db.rawQuery("SELECT count(*) as count FROM Download where status>0 and itemid<>?", new String[]{itemid});
		while(c.moveToNext()) {
			downloaded=c.getInt(c.getColumnIndex("count"));
		}
		c.close();
		db.close();
		return downloaded;
	}
	
	public static void addBookmark(Context context,String itemid,String itemname) {
		SQLiteDatabase db=context.openOrCreateDatabase("book.db", Context.MODE_PRIVATE, null);
		db.execSQL(createbookmark);
		// Deleting before inserting keeps one row per itemid. The NULL id makes AUTOINCREMENT
		// assign a new, higher id, so the item sorts first in getBookmark.
		db.delete("Bookmark", "itemid=?", new String[]{itemid});
		db.execSQL("INSERT INTO Bookmark "
		 +"VALUES (NULL, ?,?,datetime('now', 'localtime'))",
		 new Object[]{itemid,itemname});
		db.close();
	}
	
	public static void delBookmark(Context context,String itemid) {
		SQLiteDatabase db=context.openOrCreateDatabase("book.db", Context.MODE_PRIVATE, null);
		db.delete("Bookmark", "itemid=?", new String[]{itemid});
		db.close();
	}
	
	
	public static void addDownload(Context context,String itemid,String itemname) {
		SQLiteDatabase db=context.openOrCreateDatabase("book.db", Context.MODE_PRIVATE, null);
		db.execSQL(createdownload);
		// Re-adding an item replaces its old row, so count, total and status start again at 0.
		db.delete("Download", "itemid=?", new String[]{itemid});
		db.execSQL("INSERT INTO Download "
		 +"VALUES (NULL, ?,?,0,0,0,datetime('now', 'localtime'))",
		 new Object[]{itemid,itemname});
		db.close();
	}
	
	public static void saveDownload(Context context,String itemid,int count,int total,int status) {
		SQLiteDatabase db=context.openOrCreateDatabase("book.db", Context.MODE_PRIVATE, null);
		db.execSQL(createdownload);
		ContentValues values=new ContentValues();
		// A negative count or total leaves that column unchanged; saveDownload(ctx, "5", -1, -1,
		// 2) only sets the status to 2. Without a matching row, the update changes nothing.
		if(count>=0) values.put("count", count);
		if(total>=0) values.put("total", total);
		values.put("status", status);
		db.update("Download", values, "itemid=?", new String[]{itemid});
		db.close();
	}
	
	public static void delDownload(Context context,String itemid) {
		SQLiteDatabase db=context.openOrCreateDatabase("book.db", Context.MODE_PRIVATE, null);
		db.delete("Download", "itemid=?", new String[]{itemid});
		db.close();
	}
	
	public static void addHistory(Context context,String itemid,String itemname,String chapterid,String chaptername,int progress) {
		SQLiteDatabase db=context.openOrCreateDatabase("book.db", Context.MODE_PRIVATE, null);
		db.execSQL(createhistory);
		// Keeps a single row per itemid and chapterid pair, so revisiting a chapter replaces its
		// row and gives it a newer id and date.
		db.delete("history", "itemid=? and chapterid=?", new String[]{itemid,chapterid});
		db.execSQL("INSERT INTO History "
		 +"VALUES (NULL, ?, ?, ?,?,?,datetime('now', 'localtime'))",
		 new Object[]{itemid,itemname,chapterid,chaptername,progress});
		db.close();
	}
	
	
	public static String getHistorys(Context context,String itemid) {
		// The list both starts and ends with a comma, for example ",3,7," for chapters 3 and 7 or
		// just "," when there are none, so a search for ",3," cannot match inside ",13,".
		String chapteridlist=",";
		SQLiteDatabase db=context.openOrCreateDatabase("book.db", Context.MODE_PRIVATE, null);
		db.execSQL(createhistory);
		Cursor c=db.rawQuery("SELECT * FROM History where itemid=?", new String[] {itemid});
		while(c.moveToNext()) {
			String _chapterid=c.getString(c.getColumnIndex("chapterid"));
			chapteridlist+=_chapterid+",";
		}	
		c.close();
		db.close();
		return chapteridlist;
	}
	
	public static List<Map<String, ?>> getHistory(Context context) {
		List<Map<String, ?>> list =new ArrayList<Map<String, ?>>();
		SQLiteDatabase db=context.openOrCreateDatabase("book.db", Context.MODE_PRIVATE, null);
		db.execSQL(createhistory);
		// The GROUP BY gives one row per item. The list holds at most 50 items, ordered by
		// descending id.
		Cursor c=db.rawQuery("SELECT * FROM History group by itemid order by id desc limit 50", null);
		while(c.moveToNext()) {
			Map<String, String> row =new HashMap<String, String>();
			String _itemname=c.getString(c.getColumnIndex("itemname"));
			String _chapter=c.getString(c.getColumnIndex("chaptername"));
			// When wx.isGB(context) is true, the name and chapter are replaced by what wx.f2j
			// returns, before the 12-character cut.
			if(wx.isGB(context)) {
				_itemname=wx.f2j(_itemname);
				_chapter=wx.f2j(_chapter);
			}
			if(_itemname.length()>12) _itemname=_itemname.substring(0,12);
			String _itemid=c.getString(c.getColumnIndex("itemid"));
			int _chapterid=c.getInt(c.getColumnIndex("chapterid"));
			String _date=c.getString(c.getColumnIndex("adddate"));
			row.put("itemid", _itemid);
			row.put("itemname", _itemname);
			// A chapterid of 0, which getInt also returns for an empty or NULL value, appears as
			// an empty string.
			row.put("chapterid", _chapterid==0?"":_chapterid+"");
			row.put("chaptername", _chapter);
			// datetime() stores "YYYY-MM-DD HH:MM:SS", so only the part before the space, the day,
			// is kept.
			row.put("date", _date.split(" ")[0]);
			list.add(row);
		}	
		c.close();
		db.close();
		return list;
	}
	
	public static List<Map<String, ?>> getBookmark(Context context) {
		List<Map<String, ?>> list =new ArrayList<Map<String, ?>>();
		SQLiteDatabase db=context.openOrCreateDatabase("book.db", Context.MODE_PRIVATE, null);
		db.execSQL(createbookmark);
		// Gives one row per item and at most 50 rows; the name and date are shortened in the same
		// way as in getHistory.
		Cursor c=db.rawQuery("SELECT * FROM Bookmark group by itemid order by id desc limit 50", null);
		while(c.moveToNext()) {
			Map<String, String> row =new HashMap<String, String>();
			String _itemname=c.getString(c.getColumnIndex("itemname"));
			if(wx.isGB(context)) {
				_itemname=wx.f2j(_itemname);
			}
			if(_itemname.length()>12) _itemname=_itemname.substring(0,12);
			String _itemid=c.getString(c.getColumnIndex("itemid"));
			String _date=c.getString(c.getColumnIndex("adddate"));
			row.put("itemid", _itemid);
			row.put("itemname", _itemname);
			row.put("date", _date.split(" ")[0]);
			list.add(row);
		}	
		c.close();
		db.close();
		return list;
	}
	
	public static List<Map<String, ?>> getDownload(Context context) {
		List<Map<String, ?>> list =new ArrayList<Map<String, ?>>();
		SQLiteDatabase db=context.openOrCreateDatabase("book.db", Context.MODE_PRIVATE, null);
		db.execSQL(createdownload);
		// Lists up to the 50 most recently added downloads; addDownload gives a re-added item a
		// new, higher id.
		Cursor c=db.rawQuery("SELECT * FROM Download order by id desc limit 50", null);
		while(c.moveToNext()) {
			Map<String, String> row =new HashMap<String, String>();
			String _itemname=c.getString(c.getColumnIndex("itemname"));
			if(wx.isGB(context)) {
				_itemname=wx.f2j(_itemname);
			}
			if(_itemname.length()>12) _itemname=_itemname.substring(0,12);
			String _itemid=c.getString(c.getColumnIndex("itemid"));
			int _count=c.getInt(c.getColumnIndex("count"));
			int _total=c.getInt(c.getColumnIndex("total"));
			// The label reads "已下载<count>/<total>篇", for example "已下载3/10篇"; the status is not
			// put into the map.
			String _finish="已下载"+_count+"/"+_total+"篇";
			String _date=c.getString(c.getColumnIndex("adddate"));
			row.put("itemid", _itemid);
			row.put("itemname", _itemname);
			row.put("status", _finish);
			row.put("date", _date.split(" ")[0]);
			list.add(row);
		}
		c.close();
		db.close();
		return list;
	}
	
	public static int getLastVisitCh(Context context, String itemid) {
		int chapterid=0;
		SQLiteDatabase db=context.openOrCreateDatabase("book.db", Context.MODE_PRIVATE, null);
		db.execSQL(createhistory);
		// Picks the row with the highest id among this item's rows whose chapterid is above 0,
		// which is the most recently recorded chapter.
		Cursor c=db.rawQuery("SELECT chapterid FROM History where itemid=? and chapterid>0" +
				" order by id desc  Limit 1", new String[] {itemid});
		String cid="";
		while(c.moveToNext()) {			
			cid=c.getString(c.getColumnIndex("chapterid"));
		}	
		c.close();
		db.close();
		try{
			// With no matching row, cid stays "" and parseInt throws. The exception is caught, so
			// the method returns 0.
			chapterid=Integer.parseInt(cid);
		}catch(Exception e){}
		return chapterid;
	}
	
}
