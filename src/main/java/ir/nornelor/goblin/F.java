/*
 * Static helpers that run the category and city pickers as list dialogs and save the choice in the
 * "settings" SharedPreferences. cats shows the top-level categories. A non-zero pick opens
 * chooseSubCatagory, which fills a second list from DatabaseHandler; pick 0 resets the filter.
 * Both routes start FistActiivty, finish the instance held in FistActiivty.fa, and call
 * clearOffline to empty cached offline tables. getCity applies the same dialog pattern to a
 * province's cities. The static subcats array carries sub-category ids from dialog construction to
 * its click handler.
 */
package ir.nornelor.goblin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class F {
	Context contexts;
	String data;
	String fields;
	String values;
	Boolean work;
	static ProgressDialog pDialog;
	
	/**
	 * Looks up string resource a through c and returns it passed through Z_Farsi.Convert.
	 */
	public static String farsi(Context c,int a)
	{
		return Z_Farsi.Convert(c.getString(a));
	}
	/**
	 * Opens the handler only if it is not already open, toasts getCoundMsg's count followed by the
	 * unread-messages label, then closes the handler.
	 */
	public static void ding(Context ctx){

		DatabaseHandler ddb=new DatabaseHandler(ctx);
		if(!ddb.isOpen()){
			ddb.open();
		}
		MyToast.makeText(ctx, Z_Farsi.Convert(ddb.getCoundMsg()+" پیام خوانده نشده"));
		ddb.close();	
	}
	public static void cats(final Context ctx)
	{
		final String[] names;
		// Array indexes match list positions; index 0 is the entry that clears the category
		// filter.
		names=ctx.getResources().getStringArray(R.array.cats);
		final AlertDialog.Builder alertDialog=new AlertDialog.Builder(ctx);
		
		// The cast requires ctx to be an Activity; any other Context throws ClassCastException.
		LayoutInflater inflater=((Activity)ctx).getLayoutInflater();
		View convertView = inflater.inflate(R.layout.newcardialog, null);
		alertDialog.setView(convertView);
		alertDialog.setTitle(Z_Farsi.Convert("انتخاب دسته بندی"));
		ListView lv = (ListView) convertView.findViewById(R.id.listView1);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx,R.layout.newcardialogitme, names);
		lv.setAdapter(adapter);
		final AlertDialog alert=alertDialog.create();
		alert.show();
		
		// The lookup runs after show() because the dialog's title view is only created then; if
		// the id or view is absent, the null check simply skips the right alignment.
		int titleId = ctx.getResources().getIdentifier("alertTitle", "id", "android"); //getting the system id of the title

		TextView titleView = (TextView)alert.findViewById(titleId);
		if (titleView != null) {
		   //Here you can set the gravity of the AlertDialog Title 
			titleView.setGravity(Gravity.RIGHT);
		}
		lv.setOnItemClickListener(new OnItemClickListener() 
			{
		 public void onItemClick(AdapterView<?> parent, View v,
		     final int position, long id) {
			// Mode 0 is MODE_PRIVATE; every pick stores the category index and resets subcat to
			// "0".
			SharedPreferences settings = ctx.getSharedPreferences("settings", 0);
			Editor pref=settings.edit();
			pref.putInt("cat",position);
			pref.putString("subcat", "0");
			alert.dismiss();
			// Only position 0 relaunches immediately; other positions hand off to the sub-category
			// dialog, which does the relaunch itself.
			if(position!=0)
			{
				chooseSubCatagory(position, ctx);
				pref.putString("catname", names[position]);
			}
			else
			{
				pref.putString("catname", "");
				pref.putString("subcatname", "");
				pref.commit();
				Intent in=new Intent(ctx,FistActiivty.class);
				ctx.startActivity(in);
				// Requires FistActiivty.fa to hold a live activity, otherwise this throws
				// NullPointerException.
				FistActiivty.fa.finish();
				clearOffline(ctx);
			}
			pref.commit();
		 }
		});
	}
	/**
	 * Slot 0 holds "0" for the whole-category entry, slot m holds the first column of cursor row
	 * m-1; rebuilt on every call.
	 */
	static String subcats[] = null;
	private static void chooseSubCatagory(final int positionCat,final Context ctx) {
		final AlertDialog.Builder alertDialog=new AlertDialog.Builder(ctx);
		LayoutInflater inflater=((Activity)ctx).getLayoutInflater();
		View convertView = inflater.inflate(R.layout.newcardialog, null);
		alertDialog.setView(convertView);
		alertDialog.setTitle(Z_Farsi.Convert("انتخاب دسته بندی"));
		ListView lv = (ListView) convertView.findViewById(R.id.listView1);
		lv.setAdapter(null);
		DatabaseHandler dbmsg =null;
		if(dbmsg==null)
		{
			dbmsg=new DatabaseHandler(ctx);
		}
	
		if (!dbmsg.isOpen())
		{
			dbmsg.open();
		}
		dbmsg.deleteOffline("estekhdam");
		dbmsg.deleteOffline("omumi");
		// The click handler indexes both lables and subcats with the same list position, so the
		// two must stay aligned.
		final List<String> lables = dbmsg.getAllSubCatsAll(positionCat);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(ctx,R.layout.spinner_item, lables);
		lv.setAdapter(dataAdapter);
		final Cursor c_sub=dbmsg.getSubRows(positionCat);
		subcats = null;
		// Sized one larger than the row count; for example 3 sub-rows give length 4 with ids in
		// slots 1 to 3. With no rows the array has length 1 and slot 0 stays null.
		subcats=new String[c_sub.getCount()+1];
		if(c_sub.getCount()>0)
		{
			subcats[0]="0";
			for (int m = 1; m <=c_sub.getCount(); m++)
			{
				subcats[m]=c_sub.getString(0).toString() ;
				c_sub.moveToNext();
			}
		}
		final AlertDialog alert=alertDialog.create();
		alert.show();
		int titleId = ctx.getResources().getIdentifier("alertTitle", "id", "android"); //getting the system id of the title

		TextView titleView = (TextView)alert.findViewById(titleId);
		if (titleView != null) {
		   //Here you can set the gravity of the AlertDialog Title 
			titleView.setGravity(Gravity.RIGHT);
		}
		lv.setOnItemClickListener(new OnItemClickListener() 
			{
			public void onItemClick(AdapterView<?> parent, View v,final int position, long id) 
			{
				// Position 0 keeps the parent category with subcat "0". Other positions store cat
				// 0 plus the sub id, so a sub-category replaces the category filter, and the
				// stored name gets a " - " prefix.
				if(position==0)
				{
					SharedPreferences settings = ctx.getSharedPreferences("settings", 0);
					Editor pref=settings.edit();
					pref.putInt("cat",positionCat);
					pref.putString("subcat", "0");
					pref.putString("subcatname", "");
					pref.commit();
				}
				else 
				{
					SharedPreferences settings = ctx.getSharedPreferences("settings", 0);
					Editor pref=settings.edit();
					pref.putInt("cat",0);
					pref.putString("subcat",subcats[position]);
					pref.putString("subcatname", " - "+lables.get(position).toString());
					pref.commit();
				}
				// Offline rows are cleared before the relaunch so the new activity does not show
				// results from the previous filter.
				clearOffline(ctx);
				Intent in=new Intent(ctx,FistActiivty.class);
				ctx.startActivity(in);
				FistActiivty.fa.finish();
			}
		});	
	}
	/**
	 * Province position 0 means none has been chosen, so only a toast is shown.
	 */
	private static void getCity(final int positionOStan,final Context ctx) {
		if(positionOStan==0)
		{
			MyToast.makeText(ctx, Z_Farsi.Convert("ابتدا استان را انتخاب کنید"));
		
		}
		else
		{
			final DatabaseHandler mdb=new DatabaseHandler(ctx);
			if (!mdb.isOpen())
			{
				mdb.open();
			}
			final List<String> lables = mdb.getShahrestanAll(positionOStan);
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(ctx,R.layout.newcardialogitme, lables);
			AlertDialog.Builder alertDialog=new AlertDialog.Builder(ctx);
			LayoutInflater inflater=((Activity)ctx).getLayoutInflater();
			View convertView = inflater.inflate(R.layout.newcardialog, null);
			alertDialog.setView(convertView);
			alertDialog.setTitle(Z_Farsi.Convert("انتخاب شهرستان"));
			ListView lv = (ListView) convertView.findViewById(R.id.listView1);
			lv.setAdapter(dataAdapter);
			final AlertDialog alert=alertDialog.create();
			alert.show();
			
			int titleId = ctx.getResources().getIdentifier("alertTitle", "id", "android"); //getting the system id of the title

			TextView titleView = (TextView)alert.findViewById(titleId);
			if (titleView != null) {
			   //Here you can set the gravity of the AlertDialog Title 
				titleView.setGravity(Gravity.RIGHT);
			}
			lv.setOnItemClickListener(new OnItemClickListener() 
				{
				 public void onItemClick(AdapterView<?> parent, View v,final int position, long id) {
					 // City position 0 means the whole province. Position p maps to
					 // shahrestanid[p-1], so tapping position 2 uses the second cursor row's id.
					 if(position!=0)
					 {
						 Cursor citi=mdb.getShahrestanIdes(positionOStan);
						 Integer[] shahrestanid=new Integer[citi.getCount()];
						 for (int i=0;i<citi.getCount();i++)
						 {
							 shahrestanid[i]=citi.getInt(0);
							 citi.moveToNext();
						 }
						 // Cursor and handler are closed before navigating; mdb is final so the
						 // listener can reach it.
						 citi.close();
						 if (mdb!=null)
						 {
							 if (mdb.isOpen())
								 mdb.close();
						 }
						 Intent in=new Intent(ctx,FistActiivty.class);
						 // The "for" extra tells FistActiivty which id extra to read, city_id here
						 // or ostan_id below.
						 in.putExtra("for", "city");
						 in.putExtra("city_id", shahrestanid[position-1]);
						 ctx.startActivity(in);
						 SharedPreferences settings = ctx.getSharedPreferences("settings", 0);
						 Editor pref=settings.edit();
						 pref.putInt("shahrestan",shahrestanid[position-1]);
						 pref.commit();
						}
					else
						{
						Intent in2=new Intent(ctx,FistActiivty.class);
						in2.putExtra("for", "ostan");
						in2.putExtra("ostan_id", positionOStan);
						ctx.startActivity(in2);
						 SharedPreferences settings = ctx.getSharedPreferences("settings", 0);
						 Editor pref=settings.edit();
						 pref.putInt("shahrestan",0);
						 pref.commit();
						}
					 }
				});
		
			}
		}	
	
	/**
	 * Opens a handler if needed, deletes the estekhdam, mozayde and omumi offline rows, then
	 * closes it.
	 */
	public static void clearOffline(Context ctx){
		DatabaseHandler db=new DatabaseHandler(ctx);
		if(!db.isOpen()){
			db.open();
		}
		db.deleteOffline("estekhdam");
		db.deleteOffline("mozayde");
		db.deleteOffline("omumi");
		db.close();
	}
	
}
