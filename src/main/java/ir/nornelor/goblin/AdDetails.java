/*
 * Shows one classified ad: it resolves the ad id and type from a deep-link URI or from intent
 * extras, downloads the ad's JSON in the background, and fills the detail views, image slider,
 * contact buttons and custom action bar from it. onCreate calls declare() first to bind views and
 * read the extras, then chooses the id, starts GetContacts, and finally calls actionbar(), which
 * needs ad_id to set the favourite icon. GetContacts, AsyncMsg and sendTakhalof all share the
 * pDialog progress field, and their results land in activity fields such as uid, userto, tel,
 * jsonStr and enable_comment that the click handlers read later. A stored JSON copy can also be
 * shown through fromFavorits, which runs the same parsing and display steps without the network.
 */
package ir.nornelor.goblin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity holds the state of the single ad it shows, in fields that the intent handling, the
 * download task and the many click listeners all read and write.
 */
public class AdDetails extends DrawerActivity {

	/**
	 * Id of the shown ad; it stays 0 unless the URI or the extras give a number, and the download
	 * starts only when it is above 0.
	 */
	int ad_id=0;
	Bundle intentExtras;
	DatabaseHandler db;
	TextView tvname,tvonvan,tvgheymat,tvinformations,tvdates,tvshahrestan,tvstate,tvemail,tvcall,tvgozaresh,
	tvtozihat,tvtozihatesh,tvfulldata,tvcallinformation, tvphone, tvmail,tvusername,tvvisiters,tvchat;	
	/**
	 * url is the details request built from ad_id; uid is the poster's id from the JSON and is
	 * passed to the Ads screen by the avatar listeners, so it is empty until a load succeeds.
	 */
	String url="",uid="",profileImg="";
	String[] ostans, astate, imges;
	/**
	 * Set when the favourite icon is tapped; onBackPressed uses it together with fromfav.
	 */
	Boolean favchanged = false;
	private ImageLoadingListener imageListener;
	private static final String TAG_CONTACTS = "contacts";
	DisplayImageOptions options;
	/**
	 * jsonStr keeps the raw details response, or the stored copy in fromFavorits, so the favourite
	 * button can save it; tel is read by the SMS and call buttons.
	 */
	String img="",gheymat="",email="",tel="",tozihat_kamel="",jsonStr="";
	SharedPreferences settings;
	EditText etSearch;
	String userto;
	String onvan="", fori, ostan="", shahrestan="", dates="", name="";
	ImageView imguser;
	RelativeLayout buttonEmail, buttoncall, buttonChat, buttonGozaresh;
	/**
	 * contacts holds the array parsed from the "contacts" key; the code reads only element 0 of
	 * it.
	 */
	JSONArray contacts = null;
	ProgressDialog pDialog;
	/**
	 * Copy of the "payam" field parsed as an int; the chat handlers allow a conversation only when
	 * it equals 1.
	 */
	int enable_comment;
	/**
	 * Ad category; "ekhtesasi" and "vije" send the user to SpecialAds, "game" hides the title and
	 * location lines, and the value is also put into the share and email links.
	 */
	String adtype;
	/**
	 * fromfav comes from the "fav" extra; enableCOmments is true when "payam" is exactly "1" and
	 * is set only in GetContacts.onPostExecute.
	 */
	Boolean fromfav,enableCOmments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adsdetails);
		typeface = Typeface.createFromAsset(getAssets(), "yekan.ttf");
		// declare() must run before the intent branch below, because it binds every view and sets
		// intentExtras, which the non-deep-link path reads.
		declare();
		Intent intent = getIntent();
		// getting uri which invoked this activity
		if(Intent.ACTION_VIEW.equals(intent.getAction())){
			// A VIEW intent is a deep link; the ad id comes either from a "pr-" path segment or
			// from the "id" and "t" query parameters.
			Uri uri = getIntent().getData();
			// Path form: the text after the first '-' in the whole URI, cut at the next '/'. For
			// example "…/pr-123/title" gives "123/title", then "123", so ad_id becomes 123 and the
			// type is "omu".
			if(uri.toString().contains("pr-")){
				String u=uri.toString();
				u=u.substring(u.indexOf("-")+1);
				try{
					// If no '/' follows, indexOf returns -1, substring throws, and the catch opens
					// FistActiivty instead.
					u=u.substring(0,u.indexOf("/"));
					adtype="omu";
					ad_id=Integer.parseInt(u);
				}catch(Exception ew){
					startActivity(new Intent(AdDetails.this,FistActiivty.class));
				}
			}else{
				// Query form: a missing or non-numeric "id" makes parseInt throw, and the catch
				// opens FistActiivty; an id of 0 also closes this screen.
				try{
					ad_id = Integer.parseInt(uri.getQueryParameter("id"));
					if(ad_id==0)
					{
						startActivity(new Intent(AdDetails.this,FistActiivty.class));
						AdDetails.this.finish();
					}
				}catch(Exception ew){
					startActivity(new Intent(AdDetails.this,FistActiivty.class));
				}
				// A missing "t" makes adtype null, so equals throws and the catch falls back to
				// "omu"; an empty "t" also becomes "omu".
				try{
					adtype= uri.getQueryParameter("t");
					// Special and featured ads are shown by SpecialAds, so the id is handed over
					// as a string together with the type, and this activity finishes.
					if(adtype.equals("ekhtesasi"))
					{
						Intent in=new Intent(AdDetails.this,SpecialAds.class);
						in.putExtra("id",(Integer.toString(ad_id)));
						in.putExtra("adtype", "ekhtesasi");
						startActivity(in);
						AdDetails.this.finish();
					}
					else if(adtype.equals("vije"))
					{
						Intent in=new Intent(AdDetails.this,SpecialAds.class);
						in.putExtra("id",(Integer.toString(ad_id)));
						in.putExtra("vije",true);
						in.putExtra("adtype", "vije");
						startActivity(in);
						AdDetails.this.finish();
					}
					else if(adtype.equals("omu") && adtype.equals("est"))
					{
						startActivity(new Intent(AdDetails.this,FistActiivty.class));
						AdDetails.this.finish();
					}
					if(adtype.length()==0)
						adtype="omu";
				}catch(Exception e)
				{
					adtype="omu";
				}			}		
				// The fetch starts only when the network check passes and a positive id was found;
				// otherwise the views keep their declare() defaults.
				if(NetworkAvailable.isNetworkAvailable(AdDetails.this))
				{
					if(ad_id > 0)
					{	
						url= "http://classifieds.example/getDetails.php?id="+ ad_id;
						new GetContacts().execute();		
					}
				}else {
					MyToast.makeText(AdDetails.this, Z_Farsi.Convert("اتصال به اینترنت برقرار نیست"));
				}
		}else 
		{
		// Normal launch: the caller passes "adtype", an optional "fav" flag and the id as a String
		// extra, which parseInt converts. A non-numeric id throws here.
		if(intentExtras!=null)
		{
			adtype=intentExtras.getString("adtype");
			try{
				fromfav = intentExtras.getBoolean("fav");
			}catch(Exception s)
			{
				fromfav=false;
			}
			ad_id=Integer.parseInt(intentExtras.getString("id"));
			if(NetworkAvailable.isNetworkAvailable(AdDetails.this))
			{
				if(ad_id > 0)
				{	
					url="http://classifieds.example/getDetails.php?id="+ ad_id;
					new GetContacts().execute();		
				}
			}else {
				MyToast.makeText(AdDetails.this, Z_Farsi.Convert("اتصال به اینترنت برقرار نیست"));
			}
		}	
		}
		
		// The avatar and the user row both open the Ads list for the poster, using whatever uid
		// holds at tap time.
		imguser.setOnClickListener(new View.OnClickListener() {	

			@Override
			public void onClick(View v) {
				Intent in=new Intent(AdDetails.this,Ads.class);
				in.putExtra("for", "others");
				in.putExtra("uid", uid);
				startActivity(in);
			}			
		});
		LinearLayout lnusermg=(LinearLayout) findViewById(R.id.lnusermg);
		lnusermg.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent in=new Intent(AdDetails.this,Ads.class);
				in.putExtra("for", "others");
				in.putExtra("uid", uid);
				startActivity(in);
			}
		});
		// Reporting needs a login: the "uid" preference defaults to "0", and "0" means nobody is
		// signed in, so the drawer is opened instead.
		tvgozaresh.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				if(!settings.getString("uid","0").equals("0"))
				{

					final AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(AdDetails.this);
					confirmBuilder.setMessage(Z_Farsi.Convert(("آیا از گزارش تخلف این آگهی اطمینان دارید ؟")));
					confirmBuilder.setPositiveButton(Z_Farsi.Convert(("بله")), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The second dialog collects the reason; only text longer than 3
							// characters, so at least 4, is sent through sendTakhalof.
							final EditText txtReason = new EditText(AdDetails.this);
							txtReason.setGravity(Gravity.RIGHT);
							txtReason.setTypeface(typeface);
							new AlertDialog.Builder(AdDetails.this)
							.setTitle(Z_Farsi.Convert("گزارش دادن آگهی"))
							.setMessage(Z_Farsi.Convert("لطفا دلیل گزارش دادن آگهی را بنویسید"))
							.setView(txtReason)
							.setPositiveButton(Z_Farsi.Convert("ارسال"), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									String reason=txtReason.getText().toString();
									if(reason.length()>3)
										new sendTakhalof(reason).execute();
									else MyToast.makeText(AdDetails.this, Z_Farsi.Convert("طول پیام بسیار کوتاه است"));
								}
							}) 
							.setNegativeButton(Z_Farsi.Convert("بیخیال"), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {}
							}).show();

						}
					});

					confirmBuilder.setNegativeButton(Z_Farsi.Convert(("نه")), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

					confirmBuilder.show();		
				}else 
				{
					MyToast.makeText(AdDetails.this, Z_Farsi.Convert("جهت ارسال گزارش تخلف ابتدا وارد شوید"));
					DrawerActivity.open();
				}

			}		
		});	
		// The action bar is built last because its favourite icon reads db.isLiked(ad_id), which
		// needs the id resolved above.
		actionbar();
	}
	/**
	 * Installs the real chat handlers on tvchat and buttonChat. The buttonChat listener replaces
	 * the one from declare(), which only calls this method, so the first tap before a load just
	 * installs these handlers.
	 */
	private void Chat()
	{
		try{
			// Checks run in order: network, then enable_comment == 1, then the poster must not be
			// the signed-in user (the "username" preference), then enableCOmments. Only when all
			// pass does Chat open with the poster's username.
			tvchat.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					if(NetworkAvailable.isNetworkAvailable(AdDetails.this))
					{
						if(enable_comment==1) {   // yani payam gozasshte hast

						if(userto!=null && userto.equals(settings.getString("username", ""))){
							MyToast.makeText(AdDetails.this, Z_Farsi.Convert("تنها با کاربران دیگر میتوانید گفتگو ایجاد کنید"));
						}else {
							if(enableCOmments==false)
							{
								MyToast.makeText(AdDetails.this, Z_Farsi.Convert("ایجاد گفتگو توسط این کاربر غیر فعال شده است"));
							}else {
								Intent in=new Intent(AdDetails.this,Chat.class);
								in.putExtra("username", userto);
								startActivity(in); 
							}
						}
						}else{
							MyToast.makeText(AdDetails.this, Z_Farsi.Convert("ایجاد گفتگو توسط این کاربر غیر فعال شده است."));
						}

					}else {
						MyToast.makeText(AdDetails.this, Z_Farsi.Convert("اتصال به اینترنت برقرار نیست"));
					}

				}
			});
			// Same checks as the tvchat handler, repeated so that the large chat button behaves
			// like the text link.
			buttonChat=(RelativeLayout) findViewById(R.id.buttonChat);
			buttonChat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(NetworkAvailable.isNetworkAvailable(AdDetails.this))
					{
						if(enable_comment==1) {   // yani payam gozasshte hast

						if(userto!=null && userto.equals(settings.getString("username", ""))){
							MyToast.makeText(AdDetails.this, Z_Farsi.Convert("تنها با کاربران دیگر میتوانید گفتگو ایجاد کنید"));
						}else {
							if(enableCOmments==false)
							{
								MyToast.makeText(AdDetails.this, Z_Farsi.Convert("ایجاد گفتگو توسط این کاربر غیر فعال شده است"));
							}else {
								Intent in=new Intent(AdDetails.this,Chat.class);
								in.putExtra("username", userto);
								startActivity(in); 
							}
						} 
						}else{
							MyToast.makeText(AdDetails.this, Z_Farsi.Convert("ایجاد گفتگو توسط این کاربر غیر فعال شده است."));
						}
					}else {
						MyToast.makeText(AdDetails.this, Z_Farsi.Convert("اتصال به اینترنت برقرار نیست"));
					}

				}			
			});	
		}catch(Exception e){}
	}
	/**
	 * Shows the ad from the locally stored JSON instead of the network; parsing and display mirror
	 * GetContacts but with fewer fields and no visitor count.
	 */
	private void fromFavorits()
	{
		if(!db.isOpen())
			db.open();
		
		// Column 1 of the cursor for this ad is taken as the JSON text, the same shape as the
		// details response.
		Cursor c=db.getLike(ad_id, 0);
		jsonStr = c.getString(1);
		
		ArrayList<HashMap<String, String>> dataC= new ArrayList<HashMap<String,String>>();
		if(jsonStr != null) 
		{   
			try {			

				JSONObject jsonObj = new JSONObject(jsonStr);
				contacts = jsonObj.getJSONArray(TAG_CONTACTS);
				JSONObject o = contacts.getJSONObject(0);
				HashMap<String, String> d = new HashMap<String, String>();
				// Each field is turned back into bytes as ISO-8859-1 and decoded as UTF-8. This
				// recovers text whose UTF-8 bytes were read as Latin-1 characters: "Ã©" (C3 A9)
				// becomes "é".
				d.put("bigimg", new String(o.getString("bigimg").getBytes("ISO-8859-1"), "UTF-8"));                        
				d.put("tozih", new String(o.getString("tozih").getBytes("ISO-8859-1"), "UTF-8"));
				d.put("tel", new String(o.getString("tel").getBytes("ISO-8859-1"), "UTF-8"));
				// uid and the "payam" number are decoded with the platform default charset rather
				// than UTF-8.
				uid=new String(o.getString("uid").getBytes("ISO-8859-1"));
				d.put("email", new String(o.getString("email").getBytes("ISO-8859-1"), "UTF-8"));
				d.put("price", new String(o.getString("price").getBytes("ISO-8859-1"), "UTF-8"));
				d.put("dates", new String(o.getString("dates").getBytes("ISO-8859-1"), "UTF-8"));
				d.put("name", new String(o.getString("name").getBytes("ISO-8859-1"), "UTF-8"));   
				d.put("onvan", new String(o.getString("onvan").getBytes("ISO-8859-1"), "UTF-8"));   
				d.put("ostan", new String(o.getString("ostan").getBytes("ISO-8859-1"), "UTF-8"));                        
				d.put("shahr", new String(o.getString("shahr").getBytes("ISO-8859-1"), "UTF-8"));                        
				userto=new String(o.getString("username").getBytes("ISO-8859-1"), "UTF-8");  
				// A non-numeric "payam" throws NumberFormatException, which neither catch here
				// handles.
				enable_comment=Integer.parseInt(new String(o.getString("payam").getBytes("ISO-8859-1")));

				dataC.add(d);
			} catch (JSONException e) {
			}catch (UnsupportedEncodingException e) {} 
		};
		// An empty list means parsing failed or there was no JSON, and a load-problem toast is
		// shown instead.
		if(dataC.size()>0)
		{
			tel=dataC.get(0).get("tel");
			tvphone.setText(Z_Farsi.Convert("تلفن تماس :" + dataC.get(0).get("tel")));
			tvname.setText(Z_Farsi.Convert("نام و نام خانوادگی :" + dataC.get(0).get("name")));
			tvmail.setText(Html.fromHtml(Z_Farsi.Convert("آدرس ایمیل :"+"<font color='#2A00FF'>" + dataC.get(0).get("email")+"</font>")));
			if(dataC.get(0).get("email").contains("@"))
				tvmail.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
								"mailto",dataC.get(0).get("email"), null));
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, onvan);
						emailIntent.putExtra(Intent.EXTRA_TEXT, onvan+"\n"+"  \n http://classifieds.example/index.php?p=dis_add&id="+ad_id+"&t="+adtype+" \n این اگهی در رادار ثبت شده است .دانلود اپلیکیشن رادار از لینک زیر:" + "\n http://classifieds.example/app.apk");
						startActivity(Intent.createChooser(emailIntent, "ایمیل"));			
					}
				});
			tvonvan.setText(Z_Farsi.Convert(dataC.get(0).get("onvan")));
			try{
				// Here the stored province number is treated as 1-based, so "1" selects ostans[0];
				// any parse or index error leaves just the label.
				tvstate.setText(Z_Farsi.Convert("استان :" + ostans[Integer.parseInt(dataC.get(0).get("ostan"))-1]));
			}catch(Exception q)
			{
				tvstate.setText(Z_Farsi.Convert("استان :"));
			}
			try{
				// The city name is looked up in the local database by its numeric id; any failure
				// leaves just the label.
				tvshahrestan.setText(Z_Farsi.Convert("شهرستان :" + db.getShahrestanId(Integer.parseInt(dataC.get(0).get("shahr")))));			
			}catch(Exception q)
			{
				tvshahrestan.setText(Z_Farsi.Convert("شهرستان :"));
			}

			tvgheymat.setText(Z_Farsi.Convert("قیمت :" + dataC.get(0).get("price")+" تومان"));
			tvdates.setText(Z_Farsi.Convert("زمان درج :" + dataC.get(0).get("dates")));
			// The price used by values() comes from the "price" extra here, not from the stored
			// JSON, so values() may overwrite the price line set just above.
			gheymat=intentExtras.getString("price");

			// The slider is used only when the image list is non-empty and not one of the "0" or
			// "0#" placeholders; otherwise the slider area is removed.
			if(dataC.get(0).get("bigimg").length()>0 && !dataC.get(0).get("bigimg").equals("0#") && !dataC.get(0).get("bigimg").equals("0")) 
			{
				makeSlider(dataC.get(0).get("bigimg"));
				((LinearLayout)findViewById(R.id.bigmoshahede)).setVisibility(View.VISIBLE);

			}else {
				((RelativeLayout)findViewById(R.id.slidelayout)).setVisibility(View.GONE);
			}
			// Newlines are turned into <br /> before Html.fromHtml, which would otherwise fold
			// them into spaces.
			String tozih=dataC.get(0).get("tozih").replace("\n", "<br />");
			tvtozihat.setText(Html.fromHtml(tozih));
			try{
				values();
			}catch(Exception ee){}

			if(NetworkAvailable.isNetworkAvailable(AdDetails.this))
				Chat();

			// The main content layout is revealed after a short delay, here 500 ms, once the
			// fields are filled.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {	
				@Override
				public void run() {
					((LinearLayout) findViewById(R.id.load)).setVisibility(View.VISIBLE);
				}
			}, 500);

		}else MyToast.makeText(AdDetails.this, Z_Farsi.Convert(getResources().getString(R.string.problemload)));
	}
	/**
	 * Splits a '#'-separated image list and binds it to the pager and circle indicator.
	 */
	private void makeSlider(String bigimg)
	{

		// Lists without '#', or of 2 characters or fewer, are ignored and the slider stays as
		// declared in the layout.
		if(bigimg.contains("#") && bigimg.length()>2)
		{  
			int counter = 0;
			for(int i = 0; i < bigimg.length(); i++) {
				if( bigimg.charAt(i) == '#' ) {
					counter++;
				}
			}
			// The array is sized by the number of '#' characters, so the list is expected to end
			// each name with '#'. "a.jpg#b.jpg#" gives 2 slots and 2 tokens; StringTokenizer skips
			// empty tokens, so "#a#" gives 2 slots and 1 token.
			String img[]=new String[counter];
			StringTokenizer tokenizer = new StringTokenizer(bigimg,"#");
			counter=0;

			while (tokenizer.hasMoreTokens()) {
				String token= tokenizer.nextToken();
				img[counter]=token;
				counter++;
			}
			viewPager = (ViewPager) findViewById(R.id.pager);
			adapter = new ViewPagerAdapter(this,img,"Opitures",true);
			viewPager.setAdapter(adapter);

			mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
			mIndicator.setViewPager(viewPager);
			// The indicator starts on the last page, index count - 1.
			mIndicator.setCurrentItem(adapter.getCount()-1);
		}
	}
	/**
	 * Slider objects created by makeSlider; they stay null when no images are shown.
	 */
	ViewPager viewPager ;
	PagerAdapter adapter ;
	CirclePageIndicator mIndicator ;
	/**
	 * Rewrites the price line from gheymat: a value that contains the negotiable-price resource
	 * string, or is only 0 or 1 characters long, is shown as the negotiable label.
	 */
	private void values() {

		// Example: "250000" passes both tests and is shown with the currency suffix; "5" is too
		// short and shows the negotiable label.
		if(!gheymat.contains(this.getString(R.string.tavafoghi)) && gheymat.length()>1)
		{
			tvgheymat.setText(Z_Farsi.Convert("قیمت :" + gheymat + " تومان"));
		}else {
			{			
				tvgheymat.setText(Z_Farsi.Convert("قیمت : توافقی"));
			}
		}
	}
	/**
	 * Formats an int with ',' grouping every three digits and no decimals, independent of the
	 * device locale: 1234567 becomes "1,234,567" and 0 becomes "0".
	 */
	public String  getCurrency(int number)
	{
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setGroupingSeparator(',');
		symbols.setDecimalSeparator('.');
		String pattern = "###,###,###";
		DecimalFormat decimalFormat = new DecimalFormat(pattern, symbols);

		return decimalFormat.format(number);
	}
	/**
	 * Binds views, sets fonts and fixed labels, sets up the image loader and the local database,
	 * wires the contact and report buttons, and reads the intent extras last.
	 */
	private void declare()

	{
		typeface = Typeface.createFromAsset(getAssets(),"yekan.ttf");
		imguser=(ImageView) findViewById(R.id.imguser);	
		tvchat=(TextView) findViewById(R.id.tvchat);
		tvchat.setTypeface(typeface);
		tvchat.setText(Z_Farsi.Convert("گفتگو"));
		tvusername=(TextView) findViewById(R.id.tvusername);
		// The shared imageLoader is initialised with default settings; the options show the user
		// drawable while loading, on failure and for an empty URI, and cache in memory and on
		// disc.
		ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
		imageLoader.init(config);
		options = new DisplayImageOptions.Builder()
		.showImageOnFail(R.drawable.user)
		.showStubImage(R.drawable.user)
		.showImageForEmptyUri(R.drawable.user)
		.cacheInMemory()
		.cacheOnDisc()
		.build();	
		imageListener = new AdDetails.ImageDisplayListener();	
		// The "settings" preferences hold the signed-in "uid" and "username" that the report,
		// new-ad and chat checks read.
		settings = getSharedPreferences("settings", 0);
		tvtozihat=(TextView) findViewById(R.id.tvtozihat);
		tvtozihat.setTypeface(typeface);
		tvstate=(TextView) findViewById(R.id.tvstate);
		tvstate.setTypeface(typeface);
		tvtozihatesh=(TextView) findViewById(R.id.tvtozihatesh);
		astate=getResources().getStringArray(R.array.ostan);
		tvonvan=(TextView) findViewById(R.id.tvonvan);
		tvonvan.setTypeface(typeface,Typeface.BOLD);
		TextView tvinfochat=(TextView) findViewById(R.id.tvinfochat);
		tvinfochat.setTypeface(typeface,Typeface.BOLD);
		tvgheymat=(TextView) findViewById(R.id.tvgheymat);
		tvgheymat.setTypeface(typeface);
		tvtozihatesh=(TextView) findViewById(R.id.tvtozihatesh);
		tvtozihatesh.setTypeface(typeface,Typeface.BOLD);
		tvemail=(TextView) findViewById(R.id.tvemail);
		tvemail.setTypeface(typeface);
		tvemail.setText(Z_Farsi.Convert("پیام (sms)"));
		tvcall=(TextView) findViewById(R.id.tvcall);
		tvcall.setTypeface(typeface);
		tvcall.setText(Z_Farsi.Convert(getString(R.string.makecall)));
		tvdates=(TextView) findViewById(R.id.tvdates);
		tvdates.setTypeface(typeface);
		tvshahrestan=(TextView) findViewById(R.id.tvshahrestan);
		tvshahrestan.setTypeface(typeface);
		TextView tvonvantitle=(TextView) findViewById(R.id.tvonvantitle);
		tvonvantitle.setTypeface(typeface,Typeface.BOLD);
		tvcallinformation=(TextView) findViewById(R.id.tvcallinformation);
		tvcallinformation.setTypeface(typeface,Typeface.BOLD);
		ostans=getResources().getStringArray(R.array.ostan);
		tvgozaresh=(TextView)findViewById(R.id.tvgozaresh);
		tvgozaresh.setTypeface(typeface);
		tvgozaresh.setText(Z_Farsi.Convert("گزارش تخلف"));
		tvtozihatesh.setText(Z_Farsi.Convert("اطلاعات آگهی"));
		tvcallinformation.setText(Z_Farsi.Convert(getString(R.string.callinformation)));		

		tvphone=(TextView) findViewById(R.id.tvphone);		
		tvphone.setTypeface(typeface);

		tvname=(TextView) findViewById(R.id.tvname);
		tvname.setTypeface(typeface);

		tvmail=(TextView) findViewById(R.id.tvmail);
		tvmail.setTypeface(typeface);

		// The database stays open for the activity's lifetime; favourites, city names and stored
		// ads are read through it.
		db = new DatabaseHandler(this);
		if(!db.isOpen())
			db.open();

		buttonEmail=(RelativeLayout) findViewById(R.id.buttonEmail);
		buttonEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// SMS opens the messaging app only for a tel longer than 5 characters; tel is
				// empty until a load fills it.
				if(tel.length()>5)
				{
					Uri uri = Uri.parse("smsto:" + tel);  
					Intent it = new Intent(Intent.ACTION_SENDTO, uri);  
					it.putExtra("sms_body", "");  
					startActivity(it);  

				}else MyToast.makeText(AdDetails.this, Z_Farsi.Convert(getString(R.string.noadmail)));				
			}
		});
		buttoncall=(RelativeLayout) findViewById(R.id.buttonCall);
		buttoncall.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// The call button uses a slightly different limit: under 5 characters is refused,
				// so exactly 5 is dialled, while SMS needs 6 or more.
				if(tel.length()<5)
				{
					MyToast.makeText(AdDetails.this, Z_Farsi.Convert(getString(R.string.notel)));
				}else
				{
					try
					{
						// ACTION_DIAL only opens the dialler with the number; if no app can handle
						// it, the catch shows a toast.
						Intent intent = new Intent(Intent.ACTION_DIAL,Uri.fromParts("tel", tel, null));
						startActivity(intent);	
					}catch(Exception e)
					{
						MyToast.makeText(AdDetails.this, Z_Farsi.Convert(getString(R.string.nosuptel)));
					}
				}
			}
		});
		// Placeholder handler: tapping it calls Chat(), which installs the real listeners on this
		// button and tvchat.
		buttonChat=(RelativeLayout) findViewById(R.id.buttonChat);
		buttonChat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Chat();
			}


		});		
		buttonGozaresh=(RelativeLayout) findViewById(R.id.buttonGozaresh);
		buttonGozaresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Same login check and two-step report dialogs as the tvgozaresh listener in
				// onCreate.
				if(!settings.getString("uid","0").equals("0"))
				{
					final AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(AdDetails.this);
					confirmBuilder.setMessage(Z_Farsi.Convert(("آیا از گزارش تخلف این آگهی اطمینان دارید ؟")));
					confirmBuilder.setPositiveButton(Z_Farsi.Convert(("بله")), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							final EditText txtReason = new EditText(AdDetails.this);
							txtReason.setGravity(Gravity.RIGHT);
							txtReason.setTypeface(typeface);
							new AlertDialog.Builder(AdDetails.this)
							.setTitle(Z_Farsi.Convert("گزارش دادن آگهی"))
							.setMessage(Z_Farsi.Convert("لطفا دلیل گزارش دادن آگهی را بنویسید"))
							.setView(txtReason)
							.setPositiveButton(Z_Farsi.Convert("ارسال"), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									String reason=txtReason.getText().toString();
									if(reason.length()>3)
										new sendTakhalof(reason).execute();
									else MyToast.makeText(AdDetails.this, Z_Farsi.Convert("طول پیام بسیار کوتاه است"));
								}
							}) 
							.setNegativeButton(Z_Farsi.Convert("بیخیال"), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {}
							}).show();

						}
					});

					confirmBuilder.setNegativeButton(Z_Farsi.Convert(("نه")), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

					confirmBuilder.show();		

				}else 
				{
					MyToast.makeText(AdDetails.this, Z_Farsi.Convert("جهت ارسال گزارش تخلف ابتدا وارد شوید"));
					DrawerActivity.open();
				}
			}
		});
		// On tablets, per the isTablet resource, the four action buttons are set to a fixed height
		// of 100 pixels.
		Boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		if(isTablet==true)
		{
			ViewGroup.LayoutParams lp = buttonGozaresh.getLayoutParams();
			lp.height=100;
			buttonGozaresh.requestLayout();
			buttonChat.getLayoutParams().height=100;
			buttonChat.requestLayout();
			buttoncall.getLayoutParams().height=100;
			buttoncall.requestLayout();
			buttonEmail.getLayoutParams().height=100;
			buttonEmail.requestLayout();

		}

		// Read at the very end, so onCreate sees the extras only after declare() returns.
		intentExtras = getIntent().getExtras();

	}

	/**
	 * Inflates the custom action bar and wires menu, new ad, share, favourite, notification and
	 * search buttons.
	 */
	private void actionbar() {

		final ActionBar actionBar = getSupportActionBar();
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);


		final View mCustomView = mInflater.inflate(R.layout.actionbar,null);
		ImageView nDrawer=(ImageView) mCustomView.findViewById(R.id.imageView4);
		nDrawer.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				open();				
			}
		});
		TextView tvtitle=(TextView) mCustomView.findViewById(R.id.textVieww1);
		tvtitle.setTypeface(typeface);
		ImageView imglogo=(ImageView) mCustomView.findViewById(R.id.imglogo);
		imglogo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				open();
			}
		});

		ImageView imgnew=(ImageView) mCustomView.findViewById(R.id.imgnew);
		imgnew.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				if(!settings.getString("uid","0").equals("0"))
				{
					Intent in=new Intent(AdDetails.this,NewAdd2.class);
					startActivity(in);
				}else {
					MyToast.makeText(AdDetails.this, (Z_Farsi.Convert("جهت ایجاد اگهی ، ابتدا عضو شوید")));
					DrawerActivity.open();
				}

			}
		});

		// Shares the title, the web link built from ad_id and adtype, and the app download text as
		// plain text through a chooser.
		final ImageView imgshare=(ImageView) mCustomView.findViewById(R.id.imgshare);
		imgshare.setVisibility(View.VISIBLE);
		imgshare.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				String shareBody=onvan + "\n"+"  \n http://classifieds.example/index.php?p=dis_add&id="+ad_id+"&t="+adtype+" \n این اگهی در رادار ثبت شده است .دانلود اپلیکیشن رادار از لینک زیر:" + "\n http://classifieds.example/app.apk";
				shareBody = Z_Farsi.Convert(shareBody);
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
				startActivity(Intent.createChooser(sharingIntent, Z_Farsi.Convert(getString(R.string.share))));
			}

		});

		// The icon starts filled when the database already lists this ad as a favourite.
		final ImageView imgfav=(ImageView) mCustomView.findViewById(R.id.imgLike);
		if(db.isLiked(ad_id))
		{
			imgfav.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_action_favoriteon));

		}
		imgfav.setVisibility(View.VISIBLE);
		imgfav.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Each tap flips the favourite state: a liked ad is removed; otherwise the current
				// jsonStr and adtype are stored so fromFavorits can show the ad later.
				favchanged=true;
				if(db.isLiked(ad_id))
				{
					db.removeLike(ad_id);
					MyToast.makeText(AdDetails.this, Z_Farsi.Convert("این آگهی از علاقه مندی ها حذف شد"));
					imgfav.setImageDrawable(AdDetails.this.getResources().getDrawable(R.drawable.ic_action_favorite));
				}
				else
				{
					if(jsonStr!=null)
					{	
						MyToast.makeText(AdDetails.this, Z_Farsi.Convert("این آگهی به لیست علاقه مندی ها اضافه شد"));
						db.insertLike(ad_id, jsonStr,adtype);
						imgfav.setImageDrawable(AdDetails.this.getResources().getDrawable(R.drawable.ic_action_favoriteon));
					}
				}
			}
		});

		ImageView imgding=(ImageView) mCustomView.findViewById(R.id.imgding);
		imgding.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {

				F.ding(AdDetails.this);

			}
		});

		// The search icon cycles the inline field: hidden means show it, focus it and raise the
		// keyboard; visible and empty means hide it again.
		final ImageView imgsearch=(ImageView) mCustomView.findViewById(R.id.imgsearch);
		imgsearch.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				etSearch=(EditText) mCustomView.findViewById(R.id.editText1);

				if(etSearch.getVisibility()==View.GONE )
				{
					etSearch.setVisibility(View.VISIBLE);
					imgfav.setVisibility(View.GONE);
					imgshare.setVisibility(View.GONE);
					etSearch.requestFocus();
					etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {                       
							getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}
					});
					InputMethodManager imm = (InputMethodManager)getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
				}else
					if(etSearch.getVisibility()==View.VISIBLE && etSearch.getText().length()<1){
						etSearch.setVisibility(View.GONE);
						imgfav.setVisibility(View.VISIBLE);
						imgshare.setVisibility(View.VISIBLE);
						etSearch.setText("");
						InputMethodManager imm = (InputMethodManager)getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
					}
					else if(etSearch.getVisibility()==View.VISIBLE && etSearch.getText().length()>2){
						Intent in=new Intent(AdDetails.this,FistActiivty.class);
						in.putExtra("searchvalue",etSearch.getText().toString());
						startActivity(in);
						etSearch.setVisibility(View.GONE);
						imgfav.setVisibility(View.VISIBLE);
						imgshare.setVisibility(View.VISIBLE);
						etSearch.setText("");
					}else if(etSearch.getVisibility()==View.VISIBLE && etSearch.getText().length()<=2)
					{
						MyToast.makeText(AdDetails.this,Z_Farsi.Convert("عبارت جستجو خیلی کوتاه است"));
					}

			}
		});

		// The custom view replaces the title, logo and home icon, while up navigation stays
		// enabled.
		actionBar.setCustomView(mCustomView);
		actionBar.setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(null);

	} 
	/**
	 * Downloads the ad details, parses the first record on the worker thread, and fills the views
	 * on the UI thread.
	 */
	private class GetContacts extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
		/**
		 * Set by doInBackground on a missing response or a parse failure; onPostExecute then shows
		 * an error instead of reading the empty list.
		 */
		boolean goterr=false;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The cancelable dialog is stored in the shared pDialog field so that onStop can
			// dismiss it.
			pDialog = new ProgressDialog(AdDetails.this);
			pDialog.setMessage(Z_Farsi.Convert("در حال دریافت اطلاعات")); 
			pDialog.setCancelable(true);
			pDialog.show();  
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(Void... arg0) {

			Spots_tab1_json sh = new Spots_tab1_json();
			// jsonStr keeps the raw reply so the favourite button can store it.
			jsonStr = sh.makeServiceCall(url, Spots_tab1_json.GET);
			ArrayList<HashMap<String, String>> dataC= new ArrayList<HashMap<String,String>>();
			if(jsonStr != null) 
			{   
				try {			
					JSONObject jsonObj = new JSONObject(jsonStr);
					// Only contacts[0] is read; an empty array makes getJSONObject throw
					// JSONException, which sets goterr.
					contacts = jsonObj.getJSONArray(TAG_CONTACTS);
					JSONObject o = contacts.getJSONObject(0);
					HashMap<String, String> d = new HashMap<String, String>();
					d.put("bigimg", new String(o.getString("bigimg").getBytes("ISO-8859-1"), "UTF-8"));                        
					d.put("tozih", new String(o.getString("tozih").getBytes("ISO-8859-1"), "UTF-8"));
					d.put("tel", new String(o.getString("tel").getBytes("ISO-8859-1"), "UTF-8"));
					// uid, userto, fori and enable_comment are activity fields set from this
					// worker thread and read later by the UI listeners.
					uid=new String(o.getString("uid").getBytes("ISO-8859-1"));
					d.put("email", new String(o.getString("email").getBytes("ISO-8859-1"), "UTF-8"));
					d.put("price", new String(o.getString("price").getBytes("ISO-8859-1"), "UTF-8"));
					d.put("dates", new String(o.getString("dates").getBytes("ISO-8859-1"), "UTF-8"));
					d.put("visiters", new String(o.getString("numVisited").getBytes("ISO-8859-1"), "UTF-8"));
					d.put("payam", new String(o.getString("payam").getBytes("ISO-8859-1"), "UTF-8"));
					d.put("more", new String(o.getString("more").getBytes("ISO-8859-1"), "UTF-8"));
					d.put("pimage", new String(o.getString("pimage").getBytes("ISO-8859-1"), "UTF-8"));
					d.put("name", new String(o.getString("name").getBytes("ISO-8859-1"), "UTF-8"));   
					d.put("onvan", new String(o.getString("onvan").getBytes("ISO-8859-1"), "UTF-8"));   
					d.put("ostan", new String(o.getString("ostan").getBytes("ISO-8859-1"), "UTF-8"));                        
					d.put("shahrestan", new String(o.getString("shahr").getBytes("ISO-8859-1"), "UTF-8"));                        
					d.put("dates", new String(o.getString("dates").getBytes("ISO-8859-1"), "UTF-8"));   
					d.put("img", new String(o.getString("img").getBytes("ISO-8859-1"), "UTF-8"));                        
					userto=new String(o.getString("username").getBytes("ISO-8859-1"), "UTF-8");
					fori=new String(o.getString("fori").getBytes("ISO-8859-1"), "UTF-8");
					// A non-numeric "payam" throws NumberFormatException, which is not one of the
					// caught types.
					enable_comment=Integer.parseInt(new String(o.getString("payam").getBytes("ISO-8859-1")));
					dataC.add(d);
				} catch (JSONException e) {
					goterr=true;
				}catch (UnsupportedEncodingException e) {
					goterr=true;
				} 
			}else
			{
				goterr=true;
			}
			// On error the list is empty, so onPostExecute must check goterr before calling
			// get(0).
			return dataC;

		}
		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			super.onPostExecute(result);
			// The progress dialog is dismissed before either result path.
			if (pDialog.isShowing() && pDialog != null)
			{
				pDialog.dismiss();
			}
			// Any failure, or a cancelled task, ends with a single load-problem toast and leaves
			// the views unchanged.
			if(isCancelled() || goterr==true){
				MyToast.makeText(AdDetails.this, Z_Farsi.Convert(getResources().getString(R.string.problemload)));
			} else{
				{
					name=result.get(0).get("name");
					onvan=result.get(0).get("onvan");
					ostan=result.get(0).get("ostan");
					shahrestan=result.get(0).get("shahrestan");
					dates=result.get(0).get("dates");
					profileImg=result.get(0).get("pimage");
					img=result.get(0).get("img");
					// Only the exact string "1" enables chat creation; any other value disables
					// it.
					if(result.get(0).get("payam").equals("1"))
						enableCOmments=true;
					else enableCOmments=false;
					tvusername.setText(userto);
					// A profile picture name longer than 3 characters is loaded from the server's
					// user picture folder; otherwise the default user drawable is shown.
					if(result.get(0).get("pimage").length()>3)
					{
						imageLoader.displayImage("http://classifieds.example/usersPic/" + result.get(0).get("pimage"), imguser, options, imageListener);
					}else
					{
						imguser.setImageDrawable(getResources().getDrawable(R.drawable.user)) ;
					}
					tel=result.get(0).get("tel");
					tvphone.setText(Z_Farsi.Convert("تلفن تماس :" + result.get(0).get("tel")));
					tvname.setText(Z_Farsi.Convert("نام و نام خانوادگی :" + result.get(0).get("name")));
					tvmail.setText(Html.fromHtml(Z_Farsi.Convert("آدرس ایمیل :"+"<font color='#2A00FF'>" + result.get(0).get("email")+"</font>")));
					if(result.get(0).get("email").contains("@"))
						tvmail.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
										"mailto",result.get(0).get("email"), null));
								emailIntent.putExtra(Intent.EXTRA_SUBJECT, onvan);
								emailIntent.putExtra(Intent.EXTRA_TEXT, onvan+"\n"+"  \n http://classifieds.example/index.php?p=dis_add&id="+ad_id+"&t="+adtype);
								startActivity(Intent.createChooser(emailIntent, "ایمیل"));			
							}
						});
					
					// "game" ads skip the title, province and city lines.
					if(!adtype.equals("game")){
					tvonvan.setText(Z_Farsi.Convert(onvan));	
					// Here the province number is used directly as the array index, so "0" selects
					// ostans[0]; a non-numeric value throws.
					if(ostan.length()==0)
						tvstate.setText(Z_Farsi.Convert("استان :"));
					else
						tvstate.setText(Z_Farsi.Convert("استان :" + ostans[Integer.parseInt(ostan)]));
					// "-1" means the whole province; a looked-up city name of 2 characters or
					// fewer is shown the same way, and a failed lookup leaves the line unchanged.
					if(shahrestan.equals("-1"))
						tvshahrestan.setText(Z_Farsi.Convert("شهرستان : سرتاسر استان"));
					else {
						try{
							String sh = db.getShahrestanId(Integer.parseInt(shahrestan));
							if(sh.length()>2)
							{
								tvshahrestan.setText(Z_Farsi.Convert("شهرستان :" + sh));
							}else
							{
								tvshahrestan.setText(Z_Farsi.Convert("شهرستان : سرتاسر استان"));
							}
						}catch(Exception e){
						}
					}  
					}
					// Extra info is shown unless "more" is "0"; it is rendered as HTML.
					if(!result.get(0).get("more").equals("0"))
					{
						((LinearLayout) findViewById(R.id.moreinfoln)).setVisibility(View.VISIBLE);
						TextView tvmoreinfo=(TextView) findViewById(R.id.tvmoreinfo);
						tvmoreinfo.setTypeface(typeface,Typeface.BOLD);
						tvmoreinfo.setText(Z_Farsi.Convert("اطلاعات تکمیلی"));				
						TextView tvmoreinfos=(TextView) findViewById(R.id.tvmoreinfos);
						tvmoreinfos.setTypeface(typeface);

						tvmoreinfos.setText(Html.fromHtml(result.get(0).get("more")));
						// On API 11 and above a long press copies the description, with <br />
						// turned back into newlines, plus a fixed text and the ad and app links.
						// Returning false leaves the event unconsumed.
						tvmoreinfos.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {  
									ClipboardManager _clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
									String clip= result.get(0).get("tozih");
									clip=clip.replace("<br />","\n");
									clip+="\n\nبرای دیدن عکس وخرید و توضیحات بیشتر به لینک زیر مراجعه نماید.";
									clip+="\n http://classifieds.example/index.php?p=dis_add&id="+ad_id+"&t="+adtype;
									clip+= " \n این اگهی در رادار ثبت شده است .دانلود اپلیکیشن رادار از لینک زیر:";
									clip+="\n http://classifieds.example/app.apk";									
									_clipboard.setText(clip);
									MyToast.makeText(AdDetails.this, Z_Farsi.Convert("متن در کلیپ بورد کپی شد"));
								}
								return false;
							}
						});
					}
					// Same negotiable-price rule as values(): text containing the negotiable
					// string, or of length 1 or less, shows the negotiable label.
					if(!result.get(0).get("price").contains(AdDetails.this.getString(R.string.tavafoghi)) && result.get(0).get("price").length()>1)
					{
						tvgheymat.setText(Z_Farsi.Convert("قیمت :" + result.get(0).get("price")+" تومان"));
					}else {
						{			
							tvgheymat.setText(Z_Farsi.Convert("قیمت : توافقی "));
						}
					}
					tvdates.setText(Z_Farsi.Convert("زمان درج :" + dates));
					// gheymat is saved so that values() below, and any later call, uses the
					// downloaded price.
					gheymat=result.get(0).get("price");
					String tozih=result.get(0).get("tozih").replace("\n", "<br />");
					tvtozihat.setText(Html.fromHtml(tozih));
					tvtozihat.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {  
								ClipboardManager _clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
								String clip= result.get(0).get("tozih");
								clip=clip.replace("<br />","\n");
								clip+="\n\nبرای دیدن عکس وخرید و توضیحات بیشتر به لینک زیر مراجعه نماید.";
								clip+="\n http://classifieds.example/index.php?p=dis_add&id="+ad_id+"&t="+adtype;
								clip+= " \n این اگهی در رادار ثبت شده است .دانلود اپلیکیشن رادار از لینک زیر:";
								clip+="\n http://classifieds.example/app.apk";									
								_clipboard.setText(clip);
								MyToast.makeText(AdDetails.this, Z_Farsi.Convert("متن در کلیپ بورد کپی شد"));
							}
							return false;
						}
					});


					// Same slider rule as in fromFavorits: skip empty, "0" and "0#" lists.
					if(result.get(0).get("bigimg").length()>0 && !result.get(0).get("bigimg").equals("0#") && !result.get(0).get("bigimg").equals("0")) 
					{
						makeSlider(result.get(0).get("bigimg"));
						((LinearLayout)findViewById(R.id.bigmoshahede)).setVisibility(View.VISIBLE);

					}else {
						((RelativeLayout)findViewById(R.id.slidelayout)).setVisibility(View.GONE);
					}
					// Chat() runs after userto, enable_comment and enableCOmments are set, so its
					// checks see the loaded values.
					if(NetworkAvailable.isNetworkAvailable(AdDetails.this))
						Chat();
					tvvisiters=(TextView) findViewById(R.id.tvvisiters);
					tvvisiters.setTypeface(typeface);
					// The visitor count is shown only on this network path, then its row is
					// revealed.
					tvvisiters.setText(Z_Farsi.Convert("تعداد بازدید :")+result.get(0).get("visiters"));
					((LinearLayout)findViewById(R.id.lnbazdid)).setVisibility(View.VISIBLE);

					values();
					// The main content layout is revealed 700 ms after the fields are filled.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {	
						@Override
						public void run() {
							((LinearLayout) findViewById(R.id.load)).setVisibility(View.VISIBLE);
						}
					}, 700);

				}
			}
		}
	}
	/**
	 * Back first hides an open search field, then chooses where to go.
	 */
	@Override
	public void onBackPressed() {

		if(etSearch!=null && etSearch.getVisibility()==View.VISIBLE)
			etSearch.setVisibility(View.GONE);

		// When the extras carry "fromSchema", back opens FistActiivty and finishes this screen
		// instead of returning to the previous one.
		if(intentExtras!=null && intentExtras.getString("fromSchema")!=null){
			startActivity(new Intent(AdDetails.this,FistActiivty.class));
			finish();
		}else
		if(favchanged==true && Boolean.TRUE.equals(fromfav))
		{Intent in = new Intent(AdDetails.this, Ads.class);
		in.putExtra("for", "favorits");
		startActivity(in);}
		else super.onBackPressed();
	}
	/**
	 * Posts a private message about an ad as the form field "msg" and stores it locally when the
	 * server reply contains "ok".
	 */
	public class AsyncMsg extends AsyncTask<Void, String, String>
	{
		String ad_id,Uid,Msg,Onvan, Name;
		/**
		 * Set when building the form or the HTTP exchange throws; onPostExecute treats it like a
		 * null result.
		 */
		Boolean goterror;
		public AsyncMsg(String ad_id, String uid, String Msg, String Onvan, String Name) {
			super();
			this.goterror=false;
			this.ad_id = ad_id;
			this.Uid = uid;
			this.Msg = Msg;
			this.Onvan = Onvan;
			this.Name = Name;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(AdDetails.this);
			pDialog.setMessage(Z_Farsi.Convert("در حال ارسال پیام")); 
			pDialog.setCancelable(true);
			pDialog.show();  
		}
		@Override
		protected String doInBackground(Void... params) {
			HttpClient httpClient = new DefaultHttpClient();
			// The ad id and sender id go in the query string, and only the message text is
			// form-encoded as UTF-8.
			HttpPost httpPost = new HttpPost("http://classifieds.example/getMsgPrivate.php?f=sample-client&id="+ad_id+"&uid="+Uid);
			List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
			nameValuePairList.add(new BasicNameValuePair("msg", Msg));

			try {
				UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairList,"UTF-8");
				httpPost.setEntity(urlEncodedFormEntity);

				try {
					HttpResponse httpResponse = httpClient.execute(httpPost);
					InputStream inputStream = httpResponse.getEntity().getContent();
					InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
					BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
					StringBuilder stringBuilder = new StringBuilder();
					String bufferedStrChunk = null;
					// readLine drops the line breaks, so a multi-line reply is joined into one
					// string.
					while((bufferedStrChunk = bufferedReader.readLine()) != null){
						stringBuilder.append(bufferedStrChunk);
					}
					return stringBuilder.toString();
				} catch (ClientProtocolException cpe) {
					goterror=true;
				} catch (IOException ioe) {
					goterror=true;
				}
			} catch (UnsupportedEncodingException uee) {
				goterror=true;
			}
			// Reached only after an exception; the caller sees null together with goterror.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
		if(result!=null && !goterror)
			{
				// A reply containing "ok" counts as success. The rest of the reply, with "ok"
				// removed, is saved with the message, direction 1 and the "user" tag. A reply
				// without "ok" shows nothing.
				if(result.contains("ok"))
				{
					MyToast.makeText(AdDetails.this,"پیام با موفقیت ارسال شد");
					DatabaseHandler db = new DatabaseHandler(AdDetails.this);
					if(!db.isOpen())
						db.open();		
					db.insertMsg(Uid, ad_id, Msg, Onvan,Name , result.replace("ok",""), 1,"user");	
				}
				
			}else
			{
				MyToast.makeText(AdDetails.this, getString(R.string.problem));
			}

		}
	}
	/**
	 * Sends an abuse report: the signed-in uid and ad_id go in the URL, and the reason is posted
	 * as a UTF-8 "msg" field.
	 */
	public class sendTakhalof extends AsyncTask<String, String, String>
	{
		String msg;
		Boolean goterr=false;
		public sendTakhalof(String reason) {
			this.msg=reason;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(AdDetails.this);
			pDialog.setMessage(Z_Farsi.Convert("در حال ارسال اطلاعات")); 
			pDialog.setCancelable(true);
			pDialog.show(); 
		}
		@Override
		protected String doInBackground(String... params) {
			String responseBody="";

			final HttpClient httpclient = new DefaultHttpClient();
			// The "uid" preference defaults to "" here, but callers start this task only when it
			// is not "0".
			HttpPost httppost = new HttpPost("http://classifieds.example/getTakhalof2.php?uid="+settings.getString("uid", "")+"&id="+ad_id);
			try {
				final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("msg", msg));
				final UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
				httppost.setEntity(urlEncodedFormEntity);
				final HttpResponse response = httpclient.execute(httppost);
				final int responseCode = response.getStatusLine()
						.getStatusCode();
				// The body is read only for HTTP 200; any other status returns "" with goterr
				// still false.
				switch (responseCode) {
				case 200:
					final HttpEntity entity = response.getEntity();
					if (entity != null) {
						responseBody = EntityUtils.toString(entity);
					}
					break;
				}
			} catch (final Exception e) {
				goterr=true;
			}
			// "" for a non-200 status or an exception, otherwise the server body.
			return responseBody;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (pDialog.isShowing() && pDialog != null)
			{
				pDialog.dismiss();
			}
			// A success toast appears only for a body that is exactly "ok"; a non-200 or different
			// reply shows nothing, and only an exception shows the retry message.
			if(!goterr && !isCancelled()){
				if(result.equals("ok"))
					MyToast.makeText(AdDetails.this, Z_Farsi.Convert("گزارش تخلف با موفقیت ثبت شد"));
			}else
			{
				if(goterr)
					MyToast.makeText(AdDetails.this, Z_Farsi.Convert("اشکالی به وجود آمده است . مجددا سعی کنید"));
			}
		}
	}
	/**
	 * Fades an image in the first time its URI is shown and shows it directly on later loads.
	 */
	private static class ImageDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so the record of shown URIs is kept by all instances for the
		 * life of the process and grows with each new URI.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// A URI counts as new only if it is not yet in the list; it is added after the
				// fade starts.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * Shows the send-message dialog and starts AsyncMsg with the given ad, user, title and name
	 * when the text is long enough.
	 */
	private void BoxMsg(final String adId,final String Uid,final String onvan,final String name) {
		final Dialog dialog = new Dialog(AdDetails.this,R.style.DialogStyler);
		dialog.setContentView(R.layout.msg);
		dialog.setTitle(Z_Farsi.Convert("ارسال پیام به آگهی دهنده"));

		final EditText etMsg=(EditText) dialog.findViewById(R.id.editText1);
		etMsg.setTypeface(typeface);

		TextView textView1=(TextView) dialog.findViewById(R.id.textView1);
		textView1.setTypeface(typeface);
		textView1.setText(Z_Farsi.Convert("ارسال پیام به آگهی دهنده"));
		Button btOK = (Button) dialog.findViewById(R.id.submit);	
		btOK.setTypeface(typeface);
		btOK.setText(Z_Farsi.Convert("ارسال پیام"));
		btOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The message must be longer than 10 characters; the dialog closes only when the
				// task is started.
				if(etMsg.getText().length()>10)
				{
					new AsyncMsg(adId, Uid, etMsg.getText().toString(), onvan, name).execute();		
					dialog.dismiss();
				}else 
				{
					MyToast.makeText(AdDetails.this, Z_Farsi.Convert("متن پیام کوتاه است"));
				}

			}
		});
		Button btNO = (Button) dialog.findViewById(R.id.close);
		btNO.setTypeface(typeface);
		btNO.setText(Z_Farsi.Convert("بیخیال"));
		btNO.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
		// The size class is read from the screenLayout bits and applied after show(): large and
		// xlarge screens get an 800-pixel wide window, others a full-width one.
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		if(screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE||screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			dialog.getWindow().setLayout(800, LinearLayout.LayoutParams.WRAP_CONTENT); 
		}else {
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(dialog.getWindow().getAttributes());
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setAttributes(lp);    	
		}		
	}
	/**
	 * Dismisses the shared progress dialog when the activity leaves the screen. Since each task
	 * replaces pDialog, only the most recently shown dialog is reached here.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		try {
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
		} catch (Exception e) {

		}
	}

}
