/*
 * Loads one existing ad from the server into an edit form and posts the edited values back.
 * onCreate first makes sure the local database holds categories and cities, downloading them with
 * GetCats and then getCities when fewer than five rows exist, and on every path makeMain() runs
 * before getAd is started, so the widgets and spinner listeners exist when the ad arrives. getAd
 * fills the fields, rebuilds the extra form rows for the ad's subcategory, and schedules delayed
 * steps at 600, 1000, 1500, 1900 and 2000 ms that restore spinner selections, reset sthChanged and
 * finally set allowit. The selection listeners share the flags first, first_shahrestan,
 * fristimeno, allowWork, isgame and isest to tell the callbacks caused by loading apart from later
 * user choices. postdata sends the fields plus the extra row values with their field ids, and on
 * an "ok" reply opens Profiles or Payit depending on the ad type.
 */
package ir.nornelor.goblin;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends DrawerActivity, whose static open() is called by both the drawer icon and the logo in
 * the custom action bar.
 */
public class EditAd extends DrawerActivity {
CheckBox ani,bala,payam;
EditText onvan,tel,name,moreinfo,gheymat,email;
/**
 * Adapter positions of the loaded ad's subcategory and city, computed in getAd.onPostExecute and
 * reapplied by the subcategory and city listeners on their first callback and by the 1000 ms task.
 */
int p_subcat,p_shahrestan;
/**
 * Category id sent on submit; the category listener sets it from cats[pos], or pins it to 70 or 56
 * while isgame or isest is true.
 */
int catid=0;
/**
 * Subcategory id sent on submit; reset to 0 on every category change and set again only when a
 * subcategory callback parses it from subcats.
 */
int subcatid=0;
int formcatid=0;
TextView submit,txt5,tvtakmili;
Spinner subcatagory,catagory,ostan,shahrestan,noe_agahi;
/**
 * Dynamic extra rows in database cursor order, filled by addEditText and addSpinner; each array
 * runs parallel to EidtSubcatId or SpinnerSubcatId, and postdata sends them pairwise by index.
 */
EditText[] formEdittexts;
Spinner[] formSpiiners;
/**
 * Starts empty; declare() hides the price row only when it equals "moz" or "est".
 */
String addType="";
LinearLayout extra,ostanln,shahrestanln,subcatln,lnostan2;
RelativeLayout catln;
/**
 * Boxed Booleans, so isgame and isest stay null until getAd or the type listener sets them, which
 * is why every read of them checks for null first.
 */
Boolean game,isgame,isest,fristimeno,first,first_shahrestan;
Button btsubcat;
Context mContext;
ProgressDialog pDialog;
Typeface typeface;
/**
 * sthChanged is set true by the listeners and text watchers and reset to false by the 1000 and
 * 1500 ms tasks; this goterr is the one postdata uses, while GetCats and getAd declare their own.
 * allowit becomes true only in the 2000 ms task.
 */
Boolean sthChanged,goterr=false,firstTime=true,firstt,allowit;
/**
 * shahrestanid holds city ids for the selected province, read by postdata at city position minus
 * 1; EidtSubcatId and SpinnerSubcatId hold the form field id of each extra row.
 */
Integer[] shahrestanid,EidtSubcatId,SpinnerSubcatId;
String adId;
DatabaseHandler db;
/**
 * cats is indexed by category spinner position, so its row order from db.getCats() has to match
 * the labels from db.getAllCats(); subcats is the same for the current category's subcategories.
 */
String[] cats,subcats;
/**
 * adType is the adKind string the server returned, sent back as adType_edit and compared in
 * postdata to pick the next screen.
 */
String adType,file,pre_adKind;

/**
 * Sets up the screen and picks one of three start paths by how much of the category and city
 * tables is already stored, then wires the submit button and action bar.
 */
@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.editad);
	// Runs first because it creates typeface, which the submit label and every later view use.
	declareTexts();
	firstt=false;
	allowit=false;
	// On tablets the main layout is fixed at 700 px wide.
	if(getResources().getBoolean(R.bool.isTablet)) {
		LinearLayout main=(LinearLayout)findViewById(R.id.main);
		  main.getLayoutParams().width=700;
		  main.requestLayout();
		}
	// Stays false until getAd's onPostExecute; the subcategory listener rebuilds extra rows only
	// once it is true.
	allowWork=false;
	fristimeno=true;
	first=true;
	first_shahrestan=true;
    db=new DatabaseHandler(this);
    if(!db.isOpen()){
    	db.open();
    }
    mContext=this;
    submit=(TextView)findViewById(R.id.submit);
    submit.setTypeface(typeface);
    submit.setText(Z_Farsi.Convert("ویرایش آگهی"));
    // Fewer than five category rows counts as not yet downloaded; GetCats then chains to getCities
    // or makeMain itself, so in that case makeMain is not called here.
    if(db.getcountCats()<5) {
    	new GetCats().execute();
    }
    else {
    	if(db.getcountcities()<5) {
        	new getCities().execute();
        }
        else {
          makeMain();
        
	    	// The "id" extra is the ad to edit; with no extras makeMain still runs but no ad is
	    	// loaded.
	    	Bundle bl=getIntent().getExtras();
	    	if(bl!=null) {
	    		
	    		adId=bl.getString("id");
	    		new getAd().execute();
	    		// A non-null "type" extra sets game to true.
	    		if(bl.getString("type")!=null) {
	    			game=true;
	    		}
	    		else {
	    		 game=false;
	    		}
	    		if(game) {
	    		}
	    	}
        }
    }
    // Every tap goes through CheckFields, which starts postdata only when all checks pass.
    submit.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			CheckFields();
		}
	});
    actionbar();
}

/**
 * Creates the shared typeface from the asset font and labels the static form captions; a trailing
 * "*" marks required fields.
 */
private void declareTexts() {
	typeface = Typeface.createFromAsset(getAssets(),"yekan.ttf");
	payam=(CheckBox)findViewById(R.id.payam);
	tvtakmili=(TextView)findViewById(R.id.tvtakmili);
	tvtakmili.setTypeface(typeface);
	TextView tvtel=(TextView)findViewById(R.id.tvtel);
	tvtel.setText(Z_Farsi.Convert("شماره تماس")+"*");
	tvtel.setTypeface(typeface);
	TextView tvmoreinfo=(TextView)findViewById(R.id.tvmoreinfo);
	tvmoreinfo.setText(Z_Farsi.Convert("توضیحات تکمیلی"));
	tvmoreinfo.setTypeface(typeface);
	TextView tvemail=(TextView)findViewById(R.id.tvemail);
	tvemail.setText(Z_Farsi.Convert("آدرس ایمیل"));
	tvemail.setTypeface(typeface);
	TextView tvostan=(TextView)findViewById(R.id.tvostan);
	tvostan.setText(Z_Farsi.Convert("استان"));
	tvostan.setTypeface(typeface);
	TextView tvshahrestan=(TextView)findViewById(R.id.tvshahrestan);
	tvshahrestan.setText(Z_Farsi.Convert("شهرستان"));
	tvshahrestan.setTypeface(typeface);
	TextView tvpayam=(TextView)findViewById(R.id.tvpayam);
	tvpayam.setText(Z_Farsi.Convert("غیرفعال سازی"));
	tvpayam.setTypeface(typeface);
	TextView tvonvan=(TextView)findViewById(R.id.tvonvan);
	tvonvan.setText(Z_Farsi.Convert("عنوان آگهی")+"*");
	tvonvan.setTypeface(typeface);
	TextView tvcat=(TextView)findViewById(R.id.tvcatagory);
	tvcat.setText(Z_Farsi.Convert("دسته بندی")+"*");
	tvcat.setTypeface(typeface);
	TextView tvsubcat=(TextView)findViewById(R.id.tvsubcatagory);
	tvsubcat.setText(Z_Farsi.Convert("زیر دسته بندی")+"*");
	tvsubcat.setTypeface(typeface);
	TextView tvtoman=(TextView)findViewById(R.id.tvtoman);
	tvtoman.setText(Z_Farsi.Convert("تومان"));
	tvtoman.setTypeface(typeface);
	TextView tvgheymat=(TextView)findViewById(R.id.tvgheymat);
	tvgheymat.setText(Z_Farsi.Convert("قیمت:"));
	tvgheymat.setTypeface(typeface);
}

/**
 * Checks fields in order and stops at the first failure with a toast; only when all pass is
 * postdata started.
 */
private void CheckFields() {
	// Compares the subcategory button's text with the raw placeholder string.
	if(btsubcat.getText().toString().equals("انتخاب")) {
		MyToast.makeText(this, Z_Farsi.Convert("دسته بندی انتخاب کنید"));
	}
	else if(onvan.getText().toString().length()<5) {
		MyToast.makeText(this, Z_Farsi.Convert("عنوان مناسب برای آگهی وارد کنید"));
	}
	else if(ostan.getSelectedItemPosition()==0 && noe_agahi.getSelectedItemPosition()!=2) {
		MyToast.makeText(this, Z_Farsi.Convert("استان را انتخاب کنید"));
	}
	else {
		new postdata().execute();
	}
}

/**
 * Order matters: Fields and declare look up the widgets, fill adapters and cats, and Spinner then
 * attaches listeners that read those fields.
 */
private void makeMain() {
	Fields();
	declare();
	Spinner();
}
/**
 * Attaches the selection listeners of the province, category, type, subcategory and city spinners;
 * programmatic setSelection calls elsewhere also reach these listeners.
 */
private void Spinner() {

	ostan.setOnItemSelectedListener(new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// Loads the cities of the chosen province position into the city spinner and rebuilds
			// shahrestanid from the matching id cursor, which is closed once copied.
			List<String> lables = db.getShahrestan(arg2);
		     ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(EditAd.this,R.layout.spinner_item,  lables);
		     shahrestan.setAdapter(dataAdapter);
		     Cursor citi=db.getShahrestanIdes(arg2);
		     shahrestanid=null;
		     shahrestanid=new Integer[citi.getCount()];
		     for(int i=0;i<citi.getCount();i++) {
		    	 shahrestanid[i]=citi.getInt(0);
		    	 citi.moveToNext();
		     }	
		     citi.close();
			sthChanged=true;
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {	
		}
	});
	
	// Picks the category id for the chosen row and reloads the subcategory spinner and the subcats
	// id array for it.
	catagory.setOnItemSelectedListener(new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
				long arg3) {
			// Game and est ads are pinned to categories 70 and 56 whatever row is picked, while
			// their type stays selected. Other ads take the id at the picked position.
			if(isgame!=null && isgame) {
				catid=70;
			}
			else if(isest!=null && isest) {
				catid=56;
			}
			else {
				// For example, position 3 parses cats[3] as the new category id.
				catid=Integer.parseInt(cats[pos]);
			}
			formcatid=catid;
			// Cleared so the previous category's subcategory is not sent; the next subcategory
			// callback sets it again.
			subcatid=0;
			final List<String> lables = db.getAllSubCats(catid);
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(EditAd.this,R.layout.spinner_item, lables);
			subcatagory.setAdapter(dataAdapter);
			
			// subcats is rebuilt in the row order of db.getSubRows(catid), which has to match the
			// labels from db.getAllSubCats(catid) for position lookups to work.
			Cursor c_sub=db.getSubRows(catid);
			subcats=null;
			subcats=new String[c_sub.getCount()];
			if(c_sub.getCount()>0) {
			for(int m=0;m<c_sub.getCount();m++) {
				subcats[m]=c_sub.getString(0).toString();
				c_sub.moveToNext();
			}
				}
			sthChanged=true;
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	});

	// Type positions 0, 1 and 2 come from the noe_agahii array; each branch resets the subcategory
	// button to its placeholder and the category spinner to row 0.
	noe_agahi.setOnItemSelectedListener(new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1,
				final int arg2, long arg3) {
			// Only after the 2000 ms task sets allowit does a type change clear the extra rows and
			// their arrays; postdata's extra-field loops sit in a try block, so with null arrays
			// no extra values are sent until getExtra rebuilds them.
			if(allowit){
				extra.removeAllViews();
				formEdittexts=null;
				formSpiiners=null;
				EidtSubcatId=null;
				SpinnerSubcatId=null;
			}
			// Position 2 hides the province and city rows and shows lnostan2 instead; it clears
			// isest but leaves isgame as it is.
			if(arg2==2) {
				isest=false;
				ostanln.setVisibility(View.GONE);
				lnostan2.setVisibility(View.VISIBLE);
				shahrestanln.setVisibility(View.GONE);
				btsubcat.setText(Z_Farsi.Convert("انتخاب"));
				catagory.setSelection(0);
			}
			else if(arg2==1) {
				isgame=false;
				ostanln.setVisibility(View.VISIBLE);
				lnostan2.setVisibility(View.GONE);
				shahrestanln.setVisibility(View.VISIBLE);
				btsubcat.setText(Z_Farsi.Convert("انتخاب"));
				catagory.setSelection(0);

			}
			else {
				// A loaded game or est ad leaves the category spinner at 0 with its category
				// pinned; unpinned, the spinner's category is taken again.
				if((isgame!=null && isgame) || (isest!=null && isest)) {
					isgame=false;
					isest=false;
					// Calls the category listener directly so catid is recomputed from the spinner
					// now that neither pin applies.
					catagory.getOnItemSelectedListener().onItemSelected(catagory, null, catagory.getSelectedItemPosition(), 0);
				}
				ostanln.setVisibility(View.VISIBLE);
				lnostan2.setVisibility(View.GONE);
				shahrestanln.setVisibility(View.VISIBLE);
				btsubcat.setText(Z_Farsi.Convert("انتخاب"));
				catagory.setSelection(0);
			}
				}
		@Override
		public void onNothingSelected(final AdapterView<?> arg0) {
		}
	});
	// Parses the subcategory id, rebuilds the extra rows when allowed, and on the very first
	// callback jumps to the loaded ad's subcategory.
	subcatagory.setOnItemSelectedListener(new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			int sub=Integer.parseInt(subcats[arg2]);
			Log.v("this", allowWork+" "+first);
			// Rebuilds extras only after getAd has finished and after the first callback; getExtra
			// also ignores its own first call through fristimeno, so one further load-time rebuild
			// is skipped.
			if(allowWork && !first) {	
				getExtra(sub);
			}	

			try {
				// The first selection callback comes from attaching the adapter and lands on
				// position 0. It is redirected to p_subcat, the ad's stored subcategory position, and
				// first is then cleared for good.
				if(first) {
					subcatagory.setSelection(p_subcat);
					first=false;
				}
				// Any parse failure is logged and leaves subcatid unchanged.
				subcatid=Integer.parseInt(subcats[arg2]);
				Log.v("this", subcatid+" subcatid");
			}catch(Exception e) {
				e.printStackTrace();
				Log.v("this", e.getMessage());
			}
			sthChanged=true;
		}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {}
	});
	
	// On its first callback the city spinner jumps to p_shahrestan, the loaded ad's city position;
	// later callbacks only mark the form as changed.
	shahrestan.setOnItemSelectedListener(new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			if(first_shahrestan){
				shahrestan.setSelection(p_shahrestan);
				first_shahrestan=false;
			}
			sthChanged=true;
		}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {}
	});
}

/**
 * Rebuilds the extra rows for subcategory id from db.getForm, reading column 0 as field id, 2 as
 * label, 3 as kind and 4 as spinner options; rows whose kind is neither "text" nor "spinner" are
 * skipped.
 */
private void getExtra(int id) {
	if(!fristimeno) {	
		LinearLayout dynamicLl = (LinearLayout) findViewById(R.id.extra);
		if (dynamicLl.getChildCount() > 0)
		dynamicLl.removeAllViews();
		EidtSubcatId=null;
		SpinnerSubcatId=null;
		// Array sizes come from the two count queries, so the form cursor must not hold more text
		// or spinner rows than these counts.
		int count=db.getNumFormEditText(id);
		formEdittexts=new EditText[count];
		EidtSubcatId=new Integer[count];
		count=db.getNumFormSpinner(id);
		formSpiiners=new Spinner[count];
		SpinnerSubcatId=new Integer[count];
		Cursor extras=db.getForm(id);
		extras.moveToFirst();
		int i=0,m=0;
		// For form rows text, spinner, text this fills formEdittexts[0], formSpiiners[0] and
		// formEdittexts[1], ending with i=2 and m=1.
		while(extras.isAfterLast()==false) {
		if (extras.getString(3).equals("text")) {
				addEditText(extras.getString(2),i,"");
				EidtSubcatId[i]=extras.getInt(0);
				i++;
				}
		else if (extras.getString(3).equals("spinner")) {
				addSpinner(extras.getString(2),m,extras.getString(4),"");
				SpinnerSubcatId[m]=extras.getInt(0);
				m++;
				}
				extras.moveToNext();
		}
	}
	else {
		// The first call only clears fristimeno and builds nothing.
		fristimeno=false;
	}
}

/**
 * Inflates one spinner row labelled val, fills it from the '#'-separated values, preselects string
 * and stores the spinner at formSpiiners[i].
 */
private void addSpinner(String val, int i,String values,String string) {
	LinearLayout dynamicLl = (LinearLayout) findViewById(R.id.extra);
	
	LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	View l = inflater.inflate(R.layout.new_row_spinner, null);

	TextView tvonvannew = (TextView)l.findViewById(R.id.tvonvan);
	tvonvannew.setTypeface(typeface);
	tvonvannew.setText(Z_Farsi.Convert(val));
	Spinner spinner1 = (Spinner)l.findViewById(R.id.spinner);
	List<String> labless = new ArrayList<String>();

	// spinner options come as one string separated by '#'
	StringTokenizer tokenizer = new StringTokenizer(values, "#");
	
	 // StringTokenizer skips empty tokens, so "a#b##c" yields the three options a, b and c.
	 while (tokenizer.hasMoreTokens()){
		  String token = tokenizer.nextToken();
		  labless.add(token);
		 }

	ArrayAdapter<String> dataAdapters = new ArrayAdapter<String>(this,R.layout.spinner_item,labless);
	spinner1.setAdapter(dataAdapters);
	// ArrayAdapter.getPosition returns -1 when string is not among the options.
	int spinnerPosition = dataAdapters.getPosition(string);
	spinner1.setSelection(spinnerPosition);


	// i must be below the length getExtra or the 600 ms task gave formSpiiners.
	formSpiiners[i]=spinner1;
		dynamicLl.addView(l);

		dynamicLl.refreshDrawableState();
}
/**
 * Inflates one text row labelled val, fills it with the converted default value and stores the
 * EditText at formEdittexts[i].
 */
private void addEditText(String val, int i,String forEdit_default_value) {
	LinearLayout dynamicLl = (LinearLayout) findViewById(R.id.extra);
	
	LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	View l = inflater.inflate(R.layout.new_row_text, null);

	TextView tvonvannew = (TextView)l.findViewById(R.id.tvonvan);
	tvonvannew.setTypeface(typeface);
	tvonvannew.setText(Z_Farsi.Convert(val));
	EditText teditTexts = (EditText)l.findViewById(R.id.onvan);
	teditTexts.setTypeface(typeface);
	teditTexts.setText(Z_Farsi.Convert(forEdit_default_value));
	formEdittexts[i]=teditTexts;

		dynamicLl.addView(l);
		dynamicLl.refreshDrawableState();

}

/**
 * Looks up the fixed input fields; email gets a hint and price and description get the shared
 * typeface.
 */
private void Fields() {
	this.onvan = (EditText) findViewById(R.id.onvan);
			this.tel = (EditText) findViewById(R.id.tel);
			this.email=(EditText) findViewById(R.id.email);
			this.email.setHint("اختیاری");
			this.name = (EditText) findViewById(R.id.name);
			this.gheymat = (EditText) findViewById(R.id.gheymat);
			this.gheymat.setTypeface(typeface);
			this.moreinfo = (EditText) findViewById(R.id.moreinfo);
			this.moreinfo.setTypeface(typeface);
}

/**
 * Looks up the layouts and spinners, fills cats from the category cursor, sets the category,
 * province and type adapters, and wires the two contact links.
 */
private void declare() {
		btsubcat=(Button)findViewById(R.id.btsubcat);
		lnostan2=(LinearLayout)findViewById(R.id.lnostan2);
		btsubcat.setTypeface(typeface);
		btsubcat.setText(Z_Farsi.Convert("انتخاب"));
		this.ostanln=(LinearLayout)findViewById(R.id.lnostan) ;	
		this.shahrestanln=(LinearLayout)findViewById(R.id.lnshahrestan);
		this.catln=(RelativeLayout)findViewById(R.id.lncat);	
		 extra=(LinearLayout)findViewById(R.id.extra);
		TextView tvnoe_agahi=(TextView)findViewById(R.id.tvnoe_agahi);
		tvnoe_agahi.setText(Z_Farsi.Convert("نوع آگهی :"));
		tvnoe_agahi.setTypeface(typeface);
		
		
	 // Copies column 0 of each category row into cats, in cursor order.
	 Cursor c_cats=db.getCats();
	 cats=new String[c_cats.getCount()];
	 for(int i=0;i<c_cats.getCount();i++) {
		 cats[i]=c_cats.getString(0);
		 c_cats.moveToNext();
	 }
	 	catagory=(Spinner)findViewById(R.id.catagory);
		subcatagory=(Spinner)findViewById(R.id.subcataogry);
		ostan=(Spinner)findViewById(R.id.ostan);
		shahrestan=(Spinner)findViewById(R.id.shahrestan);
		noe_agahi=(Spinner)findViewById(R.id.noe_agahi);

		List<String> lables = db.getAllCats();
	     ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,R.layout.spinner_item,lables);
	     catagory.setAdapter(dataAdapter);
	     
	     ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,R.layout.spinner_item,getResources().getStringArray(R.array.ostan_newadd));
	     ostan.setAdapter(spinnerArrayAdapter);
	     // The positions of this array are the type positions 0, 1 and 2 that the type listener,
	     // CheckFields and postdata test.
	     ArrayAdapter<String> spinnerArrayAdapter1 = new ArrayAdapter<String>(this,R.layout.spinner_item,getResources().getStringArray(R.array.noe_agahii));
	     noe_agahi.setAdapter(spinnerArrayAdapter1);
	     
	     if(addType.equals("moz") || addType.equals("est")) {
	    	 LinearLayout gheymatlayout=(LinearLayout)findViewById(R.id.gheymatlayout);
	    	 gheymatlayout.setVisibility(View.GONE);
	     }
	     TextView tvname=(TextView)findViewById(R.id.tvname);
	     tvname.setText(Z_Farsi.Convert("نام و نام خانوادگی"));
	     tvname.setTypeface(typeface);
	     TextView txt1=(TextView)findViewById(R.id.txt1);
	     txt1.setTypeface(typeface);
	     txt5=(TextView)findViewById(R.id.txt5);
	     txt5.setTypeface(typeface);
	     TextView txt10=(TextView)findViewById(R.id.txt10);
	     txt10.setTypeface(typeface);
	     TextView txt11=(TextView)findViewById(R.id.txt11);
	     txt11.setTypeface(typeface);
	     TextView txt13=(TextView)findViewById(R.id.txt13);
	     txt13.setTypeface(typeface);
	     TextView txt3=(TextView)findViewById(R.id.txt3);
	     txt3.setTypeface(typeface);
	    
	     
	     TextView txt9=(TextView)findViewById(R.id.txt9);
	     txt9.setTypeface(typeface);
	     txt9.setText(Html.fromHtml("اگه دسته بندی مورد نظر شما در لیست موجود نیست انرا به ما <font color='#2864BF'><u>پیشنهاد</u></font> دهید"));
	     txt9.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			Intent in=new Intent(EditAd.this,Contactus.class);
				// Only the category suggestion link passes the "Contactus" extra; the city link at
				// 536 starts Contactus without it.
				in.putExtra("Contactus", "Contactus");
				startActivity(in);
			}
		});
	  
	     
	     TextView txt7=(TextView)findViewById(R.id.txt7);
	     txt7.setTypeface(typeface);
	 	txt7.setText(Html.fromHtml("اگر شهر شما در لیست موجود نیست انرا از <font color='#2864BF'><u>طریق ارتباط با ما</u></font>   منعکس نمایید."));
			
			txt7.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
				Intent in=new Intent(EditAd.this,Contactus.class);
					startActivity(in);
				}
			});
	    
}

/**
 * Replaces the action bar with a custom view whose drawer icon and logo open the drawer, whose
 * search icon is hidden and whose imgding icon calls F.ding.
 */
private void actionbar() {
	ActionBar actionBar = getSupportActionBar();
	LayoutInflater mInflater = (LayoutInflater)
		         getSystemService(LAYOUT_INFLATER_SERVICE);
	 
	       View mCustomView = mInflater.inflate(R.layout.actionbar, null);
	       
	       ImageView nDrawer = (ImageView)mCustomView.findViewById(R.id.imageView4);
			nDrawer.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					DrawerActivity.open();
				}
			});
			
			ImageView imglogo = (ImageView)mCustomView.findViewById(R.id.imglogo);
			imglogo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					DrawerActivity.open();
				}
			});
			
	       	TextView tvtitle=(TextView)mCustomView.findViewById(R.id.textVieww1);
			tvtitle.setVisibility(View.VISIBLE);
			tvtitle.setTypeface(typeface);
						
			tvtitle.setText(Z_Farsi.Convert("ویرایش آگهی"));
			ImageView imgsearch = (ImageView)mCustomView.findViewById(R.id.imgsearch);
			imgsearch.setVisibility(View.GONE);
			
			ImageView imgding = (ImageView)mCustomView.findViewById(R.id.imgding);
			imgding.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					F.ding(EditAd.this);
					
				}
			});
	     
	      actionBar.setCustomView(mCustomView);
	       actionBar.setDisplayShowCustomEnabled(true);
	       getSupportActionBar().setDisplayShowCustomEnabled(true);
	       actionBar.setDisplayShowTitleEnabled(false);
	       actionBar.setDisplayHomeAsUpEnabled(true);
	       actionBar.setDisplayUseLogoEnabled(false);
	       actionBar.setDisplayShowHomeEnabled(false);
	       actionBar.setHomeButtonEnabled(true);
	       actionBar.setIcon(null);
}

/**
 * Dismisses whichever progress dialog pDialog last held, since every task stores its dialog in
 * this one field.
 */
@Override
protected void onStop() {
	super.onStop();
	if (pDialog != null) {
		pDialog.dismiss();
		}
}

Boolean allowWork;
/**
 * Replaces the stored categories with the server's list, then continues to the city check or
 * straight to makeMain and getAd.
 */
private class GetCats extends AsyncTask<Void, Void, Void> {
	int lastCat=0;
	Boolean goterr=false;
	private static final String TAG_CONTACTS = "contacts";
	 JSONArray contacts = null;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Categories are wiped before downloading, so a failed download leaves the table under
		// five rows and the next onCreate downloads again.
		db.removeCats_va_subcats();
		 
        pDialog = new ProgressDialog(EditAd.this);
        pDialog.setMessage(Z_Farsi.Convert("در حال دریافت اطلاعات") );
        pDialog.setCancelable(true);
        pDialog.show();
        allowWork=false;           
	}
	@Override
	protected Void doInBackground(Void... arg0) {
		Spots_tab1_json sh = new Spots_tab1_json();
	
		String jsonStr = sh.makeServiceCall("https://ads.example/getCats.php", Spots_tab1_json.GET);
		if (jsonStr != null) {
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				contacts = jsonObj.getJSONArray(TAG_CONTACTS);
				
			for (int i = 0; i < contacts.length(); i++) {
					JSONObject c = contacts.getJSONObject(i);
				 String name = c.getString("name");
				 String img = c.getString("img");
				 String id = c.getString("id");
				 String parrent_id = c.getString("parrent_id");
				 String order = "0";
				 if(order==null || order.length()==0) order="200";
				 // Reinterprets each string's ISO-8859-1 bytes as UTF-8, turning a character that
				 // arrived as two Latin-1 characters back into one.
				 name = new String(name.getBytes("ISO-8859-1"), "UTF-8");
				 img = new String(img.getBytes("ISO-8859-1"), "UTF-8");
				 id = new String(id.getBytes("ISO-8859-1"), "UTF-8");
				 parrent_id=new String(parrent_id.getBytes("ISO-8859-1"), "UTF-8");
				 try {
	        	db.insertCats(name, img,id,Integer.parseInt(parrent_id),Integer.parseInt(order));
				} catch (Exception e) {
					db.removeCats_va_subcats();
				}
				 
				 String lastcat_taghviim = c.getString("lastCats");
				 	lastcat_taghviim = new String(lastcat_taghviim.getBytes("ISO-8859-1"), "UTF-8");
				 // lastCat keeps the value of the last row processed, which onPostExecute saves as
				 // "lastCat".
				 lastCat=Integer.parseInt(lastcat_taghviim);
				}
			} catch (JSONException e) {
				goterr=true;
			}
			 catch (UnsupportedEncodingException e) {
				goterr=true;
					}
		} else {

			goterr=true;
		}
		
		return null;

	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	      if (pDialog != null && pDialog.isShowing())
	       {
	          pDialog.dismiss();
	       }
	      // On error or cancel only the dialog closes; makeMain is not called and the form stays
	      // empty.
	      if(!isCancelled()) {
			if(!goterr){
				SharedPreferences settings = getSharedPreferences("settings", 0);
				SharedPreferences.Editor pref = settings.edit();
				pref.putBoolean("firstTime", false);
				pref.putString("lastCat", Integer.toString(lastCat));
				pref.commit();
		        if(db.getcountcities()<5) {
		        	new getCities().execute();
		        }
		        else {
		          makeMain();
		            Bundle bl=getIntent().getExtras();
		    	    if(bl!=null) {
		    		adId=bl.getString("id");
		    		new getAd().execute();
		    	  }
		    	  }
		        }
		       }
			
		}
	
	}

/**
 * Downloads the ad to edit, stores its extra field values in the database, and in onPostExecute
 * fills the form and schedules the delayed restore steps.
 */
private class getAd extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
	Boolean goterr=false;
	private static final String TAG_CONTACTS = "contacts";
	 JSONArray contacts = null;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
        pDialog = new ProgressDialog(EditAd.this);
        pDialog.setMessage(Z_Farsi.Convert("در حال دریافت اطلاعات") );
        pDialog.setCancelable(true);
        pDialog.show();
		// Stored edit values are cleared before doInBackground writes the new ones through
		// db.updateExtra.
		db.emptyForEditValues();
	}

	@Override
	protected ArrayList<HashMap<String, String>> doInBackground(Void... arg0) {
		Spots_tab1_json sh = new Spots_tab1_json();
		String jsonStr = sh.makeServiceCall("https://ads.example/getDetailsEdit.php?id="+adId, Spots_tab1_json.GET);
		ArrayList<HashMap<String, String>> dataC=new ArrayList<HashMap<String, String>>();
		String tozih;
		String tel,ostan,shahr,cat,subcat,name,email,price,payment,payam,onvan;
			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					contacts = jsonObj.getJSONArray(TAG_CONTACTS);
					for (int i = 0; i < contacts.length(); i++) {
					JSONObject c = contacts.getJSONObject(i);
					HashMap<String, String> contact = new HashMap<String, String>();
					
					 tozih =c.getString("tozih");
					 shahr =c.getString("shahr");
					  tel =c.getString("tel");
					  email =c.getString("email");
					  price =c.getString("price");
					  payam =c.getString("payam");
					  name =c.getString("name");
					  onvan =c.getString("onvan");
					  ostan =c.getString("ostan");
					  cat =c.getString("cat");
					  subcat =c.getString("subcat");
					  // payment is read from the same "payam" key and written back under "payam",
					  // so both hold the same value.
					  payment =c.getString("payam");
					  String lenn =c.getString("len");
					  String adKind =c.getString("adKind");
					
					tozih = new String(tozih.getBytes("ISO-8859-1"), "UTF-8");
					contact.put("tozih", tozih);
					
					shahr = new String(shahr.getBytes("ISO-8859-1"), "UTF-8");
					contact.put("shahr", shahr);
					
					tel = new String(tel.getBytes("ISO-8859-1"), "UTF-8");
					contact.put("tel", tel);
					
					email = new String(email.getBytes("ISO-8859-1"), "UTF-8");
					contact.put("email", email);
					
					price = new String(price.getBytes("ISO-8859-1"), "UTF-8");
					contact.put("price", price);
					
					payam = new String(payam.getBytes("ISO-8859-1"), "UTF-8");
					contact.put("payam", payam);
					
					name = new String(name.getBytes("ISO-8859-1"), "UTF-8");
					contact.put("name", name);
					
					onvan = new String(onvan.getBytes("ISO-8859-1"), "UTF-8");
					contact.put("onvan", onvan);
					
					ostan = new String(ostan.getBytes("ISO-8859-1"), "UTF-8");
					contact.put("ostan", ostan);
					
					cat = new String(cat.getBytes("ISO-8859-1"), "UTF-8");
					contact.put("cat", cat);
					
					subcat = new String(subcat.getBytes("ISO-8859-1"), "UTF-8");
					contact.put("subcat", subcat);
					
					payment = new String(payment.getBytes("ISO-8859-1"), "UTF-8");
					contact.put("payam", payment);
					
					lenn = new String(lenn.getBytes("ISO-8859-1"), "UTF-8");
					contact.put("len", lenn);
					
					adKind = new String(adKind.getBytes("ISO-8859-1"), "UTF-8");
					contact.put("adKind", adKind);
					// Written from the background thread; postdata reads it later.
					adType=adKind;
					
					// len is the number of extra values, read from keys subcat1 through
					// subcat<len>.
					int len=Integer.parseInt(lenn);
					
					// each extra value comes as "<field id>#<value>"
					if(len>0) {
						for(int is=1;is<=len;is++){
							String str = c.getString("subcat"+is);
							
							
							str = new String(str.getBytes("ISO-8859-1"), "UTF-8");
							
							// For example "12#red" calls updateExtra("12", "red").
							db.updateExtra(str.substring(0, str.indexOf("#")), str.substring(str.indexOf("#")+1, str.length()));
							}
							}
						
							dataC.add(contact);
					        }
					      } catch (JSONException e) {
					    		goterr=true;
					       } 
						  catch (UnsupportedEncodingException e) {
					       					 goterr=true;
					           			}
							}
					else
					{

					goterr=true;
					}
				return dataC;
			}

	@Override
	protected void onPostExecute(final ArrayList<HashMap<String, String>> result) {
		super.onPostExecute(result);
		  if (pDialog != null && pDialog.isShowing())
	       {
	          pDialog.dismiss();
	          pDialog=null;
	       }
		  // Set even when the download failed, so later subcategory changes can rebuild extras.
		  allowWork=true;
		  if(!isCancelled()) {
		  if(!goterr && !result.isEmpty()){
			  // adKind maps to type position: "game" is 2, "est" is 1, and "omu" is set to 0 at
			  // 1000 ms. Only the first row of the result is used; with none the form stays empty.
			  String type=result.get(0).get("adKind");
			  // The type spinner is set before the fields; the listener's callback for this change
			  // arrives later.
			  if(type.equals("game")) {
				  noe_agahi.setSelection(2);
				  isgame=true;
			  }
			  else if(type.equals("est")) {
				  isest=true;
				  noe_agahi.setSelection(1);
			  }
			  
			  // After 600 ms the extra rows of the ad's subcategory are rebuilt directly rather
			  // than through getExtra, with column 5 of each form row as the prefilled value, so
			  // fristimeno does not apply here.
			  Handler handler0=new Handler();
			handler0.postDelayed(new Runnable() {
				
				@Override
				public void run() {
						LinearLayout dynamicLl = (LinearLayout) findViewById(R.id.extra);
						if (dynamicLl.getChildCount() > 0)
						dynamicLl.removeAllViews();
						EidtSubcatId=null;
						SpinnerSubcatId=null;
						int count=db.getNumFormEditText(Integer.parseInt(result.get(0).get("subcat")));
						formEdittexts=new EditText[count];
						EidtSubcatId=new Integer[count];
						count=db.getNumFormSpinner(Integer.parseInt(result.get(0).get("subcat")));
						formSpiiners=new Spinner[count];
						SpinnerSubcatId=new Integer[count];
						Cursor extras=db.getForm(Integer.parseInt(result.get(0).get("subcat")));
						extras.moveToFirst();
						int i=0,m=0;
						while(extras.isAfterLast()==false) {
						if (extras.getString(3).equals("text")) {
								addEditText(extras.getString(2),i,extras.getString(5));
								EidtSubcatId[i]=extras.getInt(0);
								i++;
								}
						else if (extras.getString(3).equals("spinner")) {
								addSpinner(extras.getString(2),m,extras.getString(4),extras.getString(5));
								SpinnerSubcatId[m]=extras.getInt(0);
								m++;
								}
								extras.moveToNext();
								}
			}
		}, 600);
		  
		  
			  // Each watcher is attached after setText, so filling the loaded value does not
			  // itself set sthChanged.
			  onvan.setText(Z_Farsi.Convert(result.get(0).get("onvan")));
			  onvan.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						sthChanged=true;
					}
				});
			  pre_adKind=result.get(0).get("adKind");
			  name.setText(Z_Farsi.Convert(result.get(0).get("name")));
			  tel.setText(Z_Farsi.Convert(result.get(0).get("tel")));
			  tel.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						sthChanged=true;
					}
				});
			  email.setText(Z_Farsi.Convert(result.get(0).get("email")));
			  email.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						sthChanged=true;
					}
				});
			  gheymat.setText(Z_Farsi.Convert(result.get(0).get("price")));
			  gheymat.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						sthChanged=true;
					}
				});
			  moreinfo.setText(Z_Farsi.Convert(result.get(0).get("tozih")));
			  moreinfo.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
	
					}
				});
			  // A stored payam of "0" checks the disable box; any other value leaves it as laid
			  // out.
			  if(result.get(0).get("payam").equals("0")){
				  payam.setChecked(true);
			  }
			  // The category and subcategory spinners are selected by matching the names from
			  // db.getCatName; any exception, such as a non-numeric cat, is printed and the
			  // remaining steps continue.
			  try {
			     List<String> lables = db.getAllCats();
			     ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(EditAd.this,R.layout.spinner_item, lables);
			     catagory.setAdapter(dataAdapter);
			     int pos=-5;
			     pos=dataAdapter.getPosition(db.getCatName(result.get(0).get("cat")));
				catagory.setSelection(pos);
				List<String>lables2=db.getAllSubCats(Integer.parseInt(result.get(0).get("cat")));
				ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(EditAd.this,R.layout.spinner_item, lables2);
				subcatagory.setAdapter(dataAdapter1);
				// p_subcat may be -1 when the subcategory name is not in the list.
				p_subcat=dataAdapter1.getPosition(db.getCatName(result.get(0).get("subcat")));
				subcatagory.setSelection(p_subcat);
			  }catch(Exception e) {
				  e.printStackTrace();
			  }
			  Handler handler=new Handler();
			  // At 1000 ms the subcategory is selected again after the category callbacks have
			  // reloaded its adapter, sthChanged is cleared, and omu and est ads get their type
			  // position again.
			  handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
					subcatagory.setSelection(p_subcat);
					sthChanged=false;
					String type=result.get(0).get("adKind");
					if(type.equals("game")) {
					}
					else if(type.equals("omu")) {
						  noe_agahi.setSelection(0);
					  }
					else if(type.equals("est")) {
						  noe_agahi.setSelection(1);
					  }
					}
			  }, 1000);
			  Handler handler3=new Handler();
			  // At 1500 ms sthChanged is cleared once more, after the callbacks caused by the 1000
			  // ms step.
			  handler3.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						sthChanged=false;
						
					}
			  }, 1500);
			  
			  try {
			     ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(EditAd.this,R.layout.spinner_item,getResources().getStringArray(R.array.ostan_newadd));
			     ostan.setAdapter(spinnerArrayAdapter);
			     // The stored ostan value is used directly as the province spinner position.
			     ostan.setSelection(Integer.parseInt(result.get(0).get("ostan")));
			     
			     List<String> lables = db.getShahrestan(Integer.parseInt(result.get(0).get("ostan")));
			     ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(EditAd.this,R.layout.spinner_item, lables);
			     shahrestan.setAdapter(dataAdapter);
			     Cursor citi=db.getShahrestanIdes(Integer.parseInt(result.get(0).get("shahr")));
			     shahrestanid=null;
			     shahrestanid=new Integer[citi.getCount()];
			     for(int i=0;i<citi.getCount();i++) {
			    	 shahrestanid[i]=citi.getInt(0);
			    	 citi.moveToNext();
			     }	
			     citi.close();
			     int pos=0;
			     // The city position stays 0 when shahr is null, "-1" or "0".
			     if(result.get(0).get("shahr")!=null && !result.get(0).get("shahr").equals("-1") && !result.get(0).get("shahr").equals("0")) {
			     pos=dataAdapter.getPosition(db.getShahrestanpos(result.get(0).get("shahr"),result.get(0).get("ostan")));
			     }
				p_shahrestan=pos;
					shahrestan.setSelection(p_shahrestan);
				}
				catch(Exception e) {}
			  
			  Handler handler5=new Handler();
			  // At 1900 ms the subcategory button shows "category - subcategory" and gets the
			  // click handler that opens the two-list picker dialog.
			  handler5.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					try {
						btsubcat.setText(db.getCatName(result.get(0).get("cat"))+" - "+db.getCatName(result.get(0).get("subcat")));
					}catch(Exception e) {
						btsubcat.setText("انتخاب");
					}
					btsubcat.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							final Dialog dialog = new Dialog(EditAd.this, R.style.DialogStyler);
							dialog.setContentView(R.layout.subcatdialog);
							final ListView lvcat=(ListView)dialog.findViewById(R.id.listView1);
							final ListView listView2 = (ListView) dialog.findViewById(R.id.listView2);
							 
							 List<String> lables = db.getAllCats();

							 // Type 1 restricts the picker to category 56 and type 2 to 70, the
							 // same ids the category listener pins; the category list is hidden
							 // and subcategories show at once.
							 if(noe_agahi.getSelectedItemPosition()==1){
								 lvcat.setVisibility(View.GONE);
								 List<String> lables2=db.getAllSubCats(56);
								 ArrayAdapter myAdap = (ArrayAdapter) catagory.getAdapter();
								       int spinnerPosition = myAdap.getPosition(db.getCatName("56"));
								       catagory.setSelection(spinnerPosition);
								       
								       ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(EditAd.this,R.layout.cat_row,R.id.textView1, lables2);
									 subcatagory.setAdapter(dataAdapter);
								       listView2.setVisibility(View.VISIBLE);
									 listView2.setAdapter(dataAdapter);
									 listView2.setOnItemClickListener(new OnItemClickListener() {
											@Override
											public void onItemClick(AdapterView<?> arg0, View arg1,
													int arg2, long arg3) {
													subcatagory.setSelection(arg2);
													dialog.dismiss();
													btsubcat.setText(Z_Farsi.Convert(subcatagory.getSelectedItem().toString()));
													tvtakmili.setText(Z_Farsi.Convert(catagory.getSelectedItem().toString()+" - "+subcatagory.getSelectedItem().toString()));
												
											}
										});
							 }else if(noe_agahi.getSelectedItemPosition()==2){
								 lvcat.setVisibility(View.GONE);
								 List<String> lables2=db.getAllSubCats(70);
								   ArrayAdapter myAdap = (ArrayAdapter) catagory.getAdapter();
								       int spinnerPosition = myAdap.getPosition(db.getCatName("70"));
								       catagory.setSelection(spinnerPosition);
								       
								       ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(EditAd.this,R.layout.cat_row,R.id.textView1, lables2);
									 subcatagory.setAdapter(dataAdapter);
								       listView2.setVisibility(View.VISIBLE);
									 listView2.setAdapter(dataAdapter);
									 listView2.setOnItemClickListener(new OnItemClickListener() {
											@Override
											public void onItemClick(AdapterView<?> arg0, View arg1,
													int arg2, long arg3) {
													subcatagory.setSelection(arg2);
													dialog.dismiss();
													btsubcat.setText(Z_Farsi.Convert(subcatagory.getSelectedItem().toString()));
													tvtakmili.setText(Z_Farsi.Convert(catagory.getSelectedItem().toString()+" - "+subcatagory.getSelectedItem().toString()));
												
											}
										});
							 }else {
								
							     // For other types the category list is shown first; picking one
							     // fades it out and selects the category, and the subcategories
							     // are loaded for catid when the fade ends, by which time the
							     // category listener has updated catid.
							     ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(EditAd.this,R.layout.cat_row,R.id.textView1, lables);
								 lvcat.setAdapter(dataAdapter);
								 lvcat.setOnItemClickListener(new OnItemClickListener() {
										@Override
										public void onItemClick(AdapterView<?> arg0, View arg1,
												int arg2, long arg3) {
											Animation animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide);
											final Animation animFadein = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.show);
										    lvcat.startAnimation(animFadeOut);
											catagory.setSelection(arg2);
											animFadeOut.setAnimationListener(new AnimationListener() {
												
												@Override
												public void onAnimationStart(Animation animation) {
												}
												
												@Override
												public void onAnimationRepeat(Animation animation) {
												}
												
												@Override
												public void onAnimationEnd(Animation animation) {
													lvcat.setVisibility(View.GONE);
													List<String> lables = db.getAllSubCats(catid);
												     ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(EditAd.this,R.layout.cat_row,R.id.textView1, lables);
												     subcatagory.setAdapter(dataAdapter);
												     listView2.setAdapter(dataAdapter);
													 listView2.startAnimation(animFadein);
												     listView2.setVisibility(View.VISIBLE);
												     listView2.setOnItemClickListener(new OnItemClickListener() {
														@Override
														public void onItemClick(AdapterView<?> arg0, View arg1,
																int arg2, long arg3) {
																// A subcategory pick selects it in the spinner,
																// closes the dialog and writes the chosen names onto
																// the button and tvtakmili.
																subcatagory.setSelection(arg2);
																dialog.dismiss();
																btsubcat.setText(Z_Farsi.Convert(subcatagory.getSelectedItem().toString()));
																tvtakmili.setText(Z_Farsi.Convert(catagory.getSelectedItem().toString()+" - "+subcatagory.getSelectedItem().toString()));
															
														}
													});
											
												}
											});

										}
									});
							 }

							dialog.show();
						}
						
					});

				}
			},1900);

			  Handler handler4=new Handler();
			  handler4.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// From 2000 ms on a type change clears the extra rows.
					allowit=true;
					
				}
			}, 2000);
			
				}
			}
		}
	}

/**
 * Replaces the stored cities with the server's list through its own DatabaseHandler, which shadows
 * the activity's db field.
 */
private class getCities extends AsyncTask<Void, Void, Void> {
	DatabaseHandler db;
	private static final String TAG_CONTACTS = "contacts";
	 JSONArray contacts = null;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		 
        pDialog = new ProgressDialog(EditAd.this);
        pDialog.setMessage(Z_Farsi.Convert("در حال دریافت اطلاعات"));
        pDialog.setCancelable(true);
        pDialog.show();
        db=new DatabaseHandler(EditAd.this);
        if(!db.isOpen()){
        	db.open();
        }
        // Cities are wiped before downloading; rows that fail to insert and any other exception in
        // doInBackground are ignored.
        db.removeCities();
		
	}
	@Override
	protected Void doInBackground(Void... arg0) {
		Spots_tab1_json sh = new Spots_tab1_json();

		String jsonStr = sh.makeServiceCall("https://ads.example/getCities.php", Spots_tab1_json.GET);

		
		try {
		 if (jsonStr != null) {
					JSONObject jsonObj = new JSONObject(jsonStr);
					contacts = jsonObj.getJSONArray(TAG_CONTACTS);

					for (int i = 0; i < contacts.length(); i++) {
					JSONObject c = contacts.getJSONObject(i);

					String id = c.getString("id");
					String name = c.getString("name");
					String province = c.getString("province");
				
					id = new String(id.getBytes("ISO-8859-1"), "UTF-8");
					name = new String(name.getBytes("ISO-8859-1"), "UTF-8");
					province = new String(province.getBytes("ISO-8859-1"), "UTF-8");
					 try {
			        	db.insertOstan(id, name,Integer.parseInt(province));
			        	
			        } catch (Exception e) {
			        }
					}
		 }}
		catch(Exception e) {
		}
		 
		return null;

	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	      if (pDialog != null && pDialog.isShowing())
	       {
	          pDialog.dismiss();
	       }
	      	if(!isCancelled()) {
	      		// firstTime is written to the "game" preferences whenever the task is not
	      		// cancelled, whether or not the download worked.
	      		SharedPreferences settings = getSharedPreferences("game", 0);
			    SharedPreferences.Editor pref = settings.edit();
			    pref.putBoolean("firstTime", false);
			    pref.commit();
	      	}
	  	// makeMain and getAd run only when the intent has extras.
	  	Bundle bl=getIntent().getExtras();
    	if(bl!=null) {
    		makeMain();
    		adId=bl.getString("id");
    		new getAd().execute();
    	}
		}
	
	}

/**
 * Sends the edited ad as a form POST and routes to the next screen from the reply.
 */
private class postdata extends AsyncTask<String, String, String> {
	
	/**
	 * p here is the password-like value read from preferences.
	 */
	String uid="0",p="",sku;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Resets the activity-level goterr that onPostExecute reads.
		goterr=false;
        pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(Z_Farsi.Convert("در حال ویرایش آگهی ") );
        pDialog.setCancelable(true);
        pDialog.show();
        SharedPreferences settings = getSharedPreferences("settings", 0);
		 uid = settings.getString("uid",
				    "0");
		 p = settings.getString("p",
				    "0");
		 // sku stays null for type 0, which only the Payit branch reads and that branch needs type
		 // 1 or 2.
		 if(noe_agahi.getSelectedItemPosition()==1) {
			 sku="est";
		 }else if(noe_agahi.getSelectedItemPosition()==2) {
			 sku="game";
		 }
	}

	@Override
	protected String doInBackground(String... params) {

		 String responseBody = "";
	     HttpClient httpclient = new DefaultHttpClient();
	     HttpPost httppost = new HttpPost("https://ads.example/getEditAdd.php?f=androidphone");

	     List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	     nameValuePairs.add(new BasicNameValuePair("name",name.getText().toString()));
	     nameValuePairs.add(new BasicNameValuePair("email",email.getText().toString()));
	     nameValuePairs.add(new BasicNameValuePair("addType",Integer.toString(noe_agahi.getSelectedItemPosition())));
	     nameValuePairs.add(new BasicNameValuePair("tel",tel.getText().toString()));
	     nameValuePairs.add(new BasicNameValuePair("onvan",onvan.getText().toString()));
	     nameValuePairs.add(new BasicNameValuePair("catid",Integer.toString(catid)));
	     nameValuePairs.add(new BasicNameValuePair("subcat",Integer.toString(subcatid)));
		 // The province is sent one-based: position 4 is sent as "5".
		 nameValuePairs.add(new BasicNameValuePair("ostan",Integer.toString(ostan.getSelectedItemPosition()+1)));
		 try {
		 // City position p above 0 sends shahrestanid[p-1], for example position 3 sends
		 // shahrestanid[2]; position 0 or an index error sends "-1".
		 if(shahrestan.getSelectedItemPosition()>0) 	nameValuePairs.add(new BasicNameValuePair("shahrestan",Integer.toString(shahrestanid[shahrestan.getSelectedItemPosition()-1])));
		 else if(shahrestan.getSelectedItemPosition()==0) nameValuePairs.add(new BasicNameValuePair("shahrestan","-1"));
		 }catch(Exception e) {
			 nameValuePairs.add(new BasicNameValuePair("shahrestan","-1"));
		 }
		 // Thousands separators are removed, so "1,250,000" is sent as "1250000".
		 nameValuePairs.add(new BasicNameValuePair("gheymat",gheymat.getText().toString().replace(",", "")));
	     nameValuePairs.add(new BasicNameValuePair("tozihat_kamel",moreinfo.getText().toString()));
	     nameValuePairs.add(new BasicNameValuePair("uid",uid));
	     nameValuePairs.add(new BasicNameValuePair("p",p));
	     nameValuePairs.add(new BasicNameValuePair("adId",adId));
	     
	     nameValuePairs.add(new BasicNameValuePair("adType_edit",adType));
	     // The disable box is sent as "true" or "false".
	     nameValuePairs.add(new BasicNameValuePair("payam",Boolean.toString(payam.isChecked())));

	     try {
	     // Extra values go as t0..tn-1 and s0..sm-1 with their field ids as subCatId<i> and
	     // ssubCatId<i> plus the counts EditTextLen and SpinnerLen; an exception here stops adding
	     // the remaining extra pairs but the post still goes out.
	     for(int i=0;i<formEdittexts.length;i++) {
	    	 nameValuePairs.add(new BasicNameValuePair("t"+i,formEdittexts[i].getText().toString()));
	     }
	     for(int i=0;i<EidtSubcatId.length;i++) {
	    	 nameValuePairs.add(new BasicNameValuePair("subCatId"+i,EidtSubcatId[i].toString()));
	     }
	     nameValuePairs.add(new BasicNameValuePair("EditTextLen",Integer.toString(EidtSubcatId.length)));
	     
	     
	     for(int i=0;i<formSpiiners.length;i++) {
	    	 nameValuePairs.add(new BasicNameValuePair("s"+i,formSpiiners[i].getSelectedItem().toString()));
	     }
	     
	     for(int i=0;i<SpinnerSubcatId.length;i++) {
	    	 nameValuePairs.add(new BasicNameValuePair("ssubCatId"+i,SpinnerSubcatId[i].toString()));
	     }
	     nameValuePairs.add(new BasicNameValuePair("SpinnerLen",Integer.toString(SpinnerSubcatId.length)));
	
	     }catch(Exception e) {}
	     
	     try {
	        UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairs,"UTF-8");
	        httppost.setEntity(urlEncodedFormEntity);
	        
	         HttpResponse response = httpclient.execute(httppost);
	      
	           // Only a 200 reply reads the body; any other status leaves it empty, so no success
	           // branch matches and goterr stays false.
	           switch (response.getStatusLine().getStatusCode()) {
	              case HttpStatus.SC_OK:
	                 HttpEntity entity = response.getEntity();
	                    if (entity != null) {
	               	responseBody = EntityUtils.toString(entity);
	               	}
	             break;
	             case HttpStatus.SC_BAD_REQUEST:
	         break;
	          } 
	     } catch (Exception e) {
	      goterr=true;
	    }
	     return (responseBody);}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		if(pDialog.isShowing() && pDialog!=null)
        pDialog.dismiss();
		// Without a network or encoding error the reply decides the route; with one only the error
		// toast shows.
		if(!goterr){
      if (!isCancelled()) 
      {
 		// Every branch needs the "ok" reply; without it the dialog just closes and the screen
 		// stays open.
 		if(result.contains("ok") && noe_agahi.getSelectedItemPosition()==0)
 		{ 
 			// Type 0 edits go back to Profiles.
 			MyToast.makeText(EditAd.this, "آگهی با موفقیت ویرایش شد");
 			startActivity(new Intent(EditAd.this,Profiles.class));
 			finish();
 		}	
 		else if(result.contains("ok") && ((adType.contains("game") && noe_agahi.getSelectedItemPosition()==2) || (adType.contains("est") && noe_agahi.getSelectedItemPosition()==1)))
 		{
 			MyToast.makeText(EditAd.this, "آگهی با موفقیت ویرایش شد");
 			startActivity(new Intent(EditAd.this,Profiles.class));
 			finish();
 		}
 		else if (result.contains("ok") && noe_agahi.getSelectedItemPosition()!=0){
 			Intent in=new Intent(EditAd.this,Payit.class);
 			in.putExtra("id", adId);
 			in.putExtra("sku", sku);
 			in.putExtra("update","true");
 			startActivity(in);
 			finish();	
 		}	
      }
		}
		else if(goterr) {
			MyToast.makeText(EditAd.this, Z_Farsi.Convert("اشکالی به وجود آمده است . مجددا سعی کنید"));
		}
		
	}
}	
}
