/*
 * Shows one quiz contest fetched from the server and lets a signed-in user submit an answer.
 * onCreate builds the request URL from the "id" extra and the stored uid, starts GetContacts, then
 * wires the views. GetContacts fills the shared fields price, gameId, rahnamaText and count, then
 * renders the question, the image slider and up to six options. The submit button reads those
 * fields: a paid contest first runs Mojudi to fetch the balance and confirm, while a free one goes
 * straight to AsyncJoin, which records a successful entry in the local database. All three tasks
 * share the one pDialog field, and onStop dismisses it and finishes the activity.
 */
package ir.nornelor.goblin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mosabeghe extends DrawerActivity {

	private static final String TAG_CONTACTS = "contacts";
	Button rahnama, sabt;
	int adId;
	String jsonStr = "";
	String img = "";
	RadioButton op1, op2, op3, op4, op5, op6;
	RadioGroup rd;
	WebView tvtozihat;
	/**
	 * Shared by all three tasks; each onPreExecute replaces it, so only the latest dialog can
	 * still be dismissed through this field.
	 */
	ProgressDialog pDialog;
	SharedPreferences settings;
	JSONArray contacts = null;
	Typeface typeface;
	String[] ostans;
	String[] astate;
	String rahnamaText;
	/**
	 * Contest id from the server's "id" field. It is sent as the id of the join request and stored
	 * locally after a successful join.
	 */
	String gameId;
	String[] imges;
	/**
	 * Value of the server's "joined" field. Submit refuses when it is 1 or more, and it stays 0
	 * until GetContacts has parsed a response.
	 */
	int count = 0;
	/**
	 * Price as text from the server. Empty or "0" means free and skips the balance check;
	 * otherwise Mojudi compares it as an int against the balance.
	 */
	String price;
	String url = "";
	/**
	 * Text of the checked option as displayed, so it holds whatever Z_Farsi.Convert made of the
	 * token. AsyncJoin sends it with spaces turned into '-'.
	 */
	String selected;
	CirclePageIndicator mIndicator;
	PagerAdapter adapter;
	ViewPager viewPager;
	DatabaseHandler db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mosabeghe_details);

		settings = getSharedPreferences("settings", 0);

		Bundle bl = getIntent().getExtras();
		if (bl != null) {
			// The id arrives as a string extra and must parse as an int, or parseInt throws before
			// any request starts.
			adId = Integer.parseInt(bl.getString("id"));
			url = "https://quiz.example/getMosabeghe.php?id=" + adId + "&uid="
					+ settings.getString("uid", "0");

			// Started before declare() runs, but the views are assigned in time: onPostExecute is
			// posted to the main thread and cannot run until onCreate returns. onPreExecute runs
			// right here and creates pDialog.
			new GetContacts().execute();
		}

		declare();
		actionbar();

		sabt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences settings = getSharedPreferences("settings", 0);

				// A uid of "0", the default when none is stored, means the user is not signed in.
				if (!settings.getString("uid", "0").equals("0")) {
					if (count >= 1) {
						MyToast.makeText(Mosabeghe.this,
								Z_Farsi.Convert("شما قبلا در این مسابقه شرکت کرده اید"));
					} else {
						// Takes the first checked option in order. With none checked, selected
						// becomes null and a prompt is shown instead of a request.
						if (op1.isChecked()) {
							selected = op1.getText().toString();

						} else if (op2.isChecked()) {
							selected = op2.getText().toString();

						} else if (op3.isChecked()) {
							selected = op3.getText().toString();

						} else if (op4.isChecked()) {
							selected = op4.getText().toString();

						} else if (op5.isChecked()) {
							selected = op5.getText().toString();

						} else if (op6.isChecked()) {
							selected = op6.getText().toString();

						} else {
							selected = null;
						}
						if (selected != null) {
							// A paid contest goes through Mojudi, which checks the balance and
							// asks for confirmation before it starts AsyncJoin; a free one joins
							// at once. For example, price "2000" runs Mojudi and price "0" runs
							// AsyncJoin.
							if (price.length() != 0 && !price.equals("0")) {

								new Mojudi().execute();

							} else {
								new AsyncJoin().execute();
							}

						} else {
							MyToast.makeText(Mosabeghe.this,
									Z_Farsi.Convert("لطفا یکی از گزینه ها را جهت شرکت در مسابقه انتخاب کنید"));
						}
					}
				} else {

					MyToast.makeText(Mosabeghe.this,
							Z_Farsi.Convert("جهت شرکت در مسابقه ابتدا وارد شوید"));
				}
			}
		});
	}


	/**
	 * Splits the options string on '~' and shows the first six tokens on op1 to op6 in order.
	 * Extra tokens are dropped, and unused buttons keep the visibility the layout gave them.
	 * StringTokenizer skips empty tokens, so "A~~B~C" puts A on op1, B on op2 and C on op3.
	 */
	private void makeOptions(String options) {

		if (options.contains("~") && options.length() > 2) {

			int counter = 0;
			StringTokenizer tokenizer = new StringTokenizer(options, "~");
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				counter++;
				if (counter == 1) {
					op1.setVisibility(View.VISIBLE);
					op1.setText(Z_Farsi.Convert(token));
				}
				if (counter == 2) {
					op2.setVisibility(View.VISIBLE);
					op2.setText(Z_Farsi.Convert(token));
				}
				if (counter == 3) {
					op3.setVisibility(View.VISIBLE);
					op3.setText(Z_Farsi.Convert(token));
				}
				if (counter == 4) {
					op4.setVisibility(View.VISIBLE);
					op4.setText(Z_Farsi.Convert(token));
				}
				if (counter == 5) {
					op5.setVisibility(View.VISIBLE);
					op5.setText(Z_Farsi.Convert(token));
				}
				if (counter == 6) {
					op6.setVisibility(View.VISIBLE);
					op6.setText(Z_Farsi.Convert(token));
				}

			}
		}

	}

	/**
	 * Splits the image list on '#' and hands the names to a ViewPagerAdapter linked to a
	 * CirclePageIndicator. The array gets one slot per '#', so the list is laid out as names each
	 * followed by '#': "a.jpg#b.jpg#" has two '#' and yields two tokens for two slots.
	 */
	private void makeSlider(String bigimg) {
		if (bigimg.contains("#") && bigimg.length() > 2) {
			// Shadows the count field, so the joined count is left untouched.
			int count = 0;
			for (int i = 0; i < bigimg.length(); i++) {
				if (bigimg.charAt(i) == '#') {
					count++;
				}
			}
			String[] img = new String[count];
			StringTokenizer tokenizer = new StringTokenizer(bigimg, "#");
			int index = 0;
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				img[index] = token;
				index++;

			}

			viewPager = (ViewPager) findViewById(R.id.pager);
			adapter = new ViewPagerAdapter(Mosabeghe.this, img, "Opitures",
					false);
			viewPager.setAdapter(adapter);
			mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

			mIndicator.setViewPager(viewPager);
			// Starts on the last page; with two images that is index 1.
			mIndicator.setCurrentItem(adapter.getCount() - 1);
		}
	}

	/**
	 * Finds the option buttons, the radio group and the two buttons, and applies the yekan.ttf
	 * asset font. The options get their text later from makeOptions, and the help button gets its
	 * click listener only after GetContacts succeeds.
	 */
	private void declare() {
		
		tvtozihat = (WebView) findViewById(R.id.tvtozihat);
		Typeface typeface = Typeface.createFromAsset(getAssets(),
				"yekan.ttf");
		
		op1 = (RadioButton) findViewById(R.id.op1);
		op1.setTypeface(typeface);

		op2 = (RadioButton) findViewById(R.id.op2);
		op2.setTypeface(typeface);

		op3 = (RadioButton) findViewById(R.id.op3);
		op3.setTypeface(typeface);

		op4 = (RadioButton) findViewById(R.id.op4);
		op4.setTypeface(typeface);

		op5 = (RadioButton) findViewById(R.id.op5);
		op5.setTypeface(typeface);

		op6 = (RadioButton) findViewById(R.id.op6);
		op6.setTypeface(typeface);

		rd = (RadioGroup) findViewById(R.id.rd);

		rahnama = (Button) findViewById(R.id.rahnama);
		rahnama.setTypeface(typeface);
		rahnama.setText(Z_Farsi.Convert("راهنما"));

		sabt = (Button) findViewById(R.id.sabt);
		sabt.setTypeface(typeface);
		sabt.setText(Z_Farsi.Convert("ثبت"));

	}

	/**
	 * Replaces the action bar with the inflated custom layout. The drawer icon and the logo open
	 * the drawer, and imgding calls F.ding. imgnew opens NewAdd2 for a signed-in user; otherwise
	 * it shows a toast and opens the drawer.
	 */
	private void actionbar() {
		ActionBar actionBar = getSupportActionBar();
		LayoutInflater mInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mCustomView = mInflater.inflate(R.layout.actionbar, null);
		ImageView nDrawer = (ImageView) mCustomView
				.findViewById(R.id.imageView4);

		nDrawer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				open();
			}
		});

		ImageView imglogo = (ImageView) mCustomView.findViewById(R.id.imglogo);
		imglogo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				open();
			}
		});

		ImageView imgding = (ImageView) mCustomView.findViewById(R.id.imgding);
		imgding.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				F.ding(Mosabeghe.this);
			}
		});

		ImageView imgnew = (ImageView) mCustomView.findViewById(R.id.imgnew);
		imgnew.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!settings.getString("uid", "0").equals("0")) {

					Intent in = new Intent(Mosabeghe.this, NewAdd2.class);
					startActivity(in);
				} else {
					MyToast.makeText(Mosabeghe.this,
							Z_Farsi.Convert("جهت ایجاد اگهی ، ابتدا عضو شوید"));
					open();
				}
			}
		});

		// The title, home icon and logo are turned off so that only the custom layout shows in the
		// bar.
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
	 * Dismisses any open progress dialog so its window does not outlive the activity, then
	 * finishes. Leaving the screen, including opening Payit2 or NewAdd2, therefore closes this
	 * contest page instead of keeping it on the back stack.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (pDialog != null) {
			if (pDialog.isShowing())
				pDialog.dismiss();
		}
		finish();
	}

	/**
	 * Sends the chosen answer to the join endpoint and reports the server's reply. "ok" shows a
	 * thank-you toast with the stored username and saves gameId through DatabaseHandler. "already"
	 * shows the already-joined toast, and any other text shows nothing. A null body or an
	 * exception shows the generic problem message.
	 */
	public class AsyncJoin extends
			AsyncTask<Void, String, String> {
		Boolean goterror = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pDialog = new ProgressDialog(Mosabeghe.this);
			pDialog.setMessage(Z_Farsi.Convert(getString(R.string.wait)));
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			SharedPreferences settings = getSharedPreferences("settings", 0);
			// random number keeps the request from being served from a cache
			long number = (long) Math.floor(Math.random() * 9000000000L) + 1000000000L;
			HttpClient httpClient = new DefaultHttpClient();

			// The n value ranges from 1000000000 to 9999999999, so it always has ten digits. The
			// uid and p preferences identify the user, and spaces in the answer become '-' before
			// it goes into the query string. gameId must already have been set by GetContacts.
			HttpGet httpPost = new HttpGet("https://quiz.example/getJoinMosabeghe.php?id="+gameId+"&uid="+settings.getString("uid", "")+"&p="+settings.getString("p", "")+"&s="+selected.replace(" ", "-")+"&n="+number);
			String html = null;
			try {
				httpPost.setHeader("Cache-Control", "no-cache");
				httpPost.setHeader("Cache-Control", "no-store");
				HttpResponse httpResponse = httpClient.execute(httpPost);

				httpResponse.setHeader("Cache-Control",
						"no-cache, no-store, must-revalidate");
				httpResponse.setHeader("Pragma", "no-cache");
				InputStream inputStream = httpResponse.getEntity().getContent();
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(inputStream));
				StringBuilder stringBuilder = new StringBuilder();
				String bufferedStrChunk = null;
				// Lines are joined without separators, so a reply of "ok" followed by a newline
				// still equals "ok".
				while ((bufferedStrChunk = bufferedReader.readLine()) != null) {
					stringBuilder.append(bufferedStrChunk);
				}
				inputStream.close();

				html = stringBuilder.toString();
			} catch (Exception ex) {
				goterror = true;
				html = null;
			}
			return html;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (pDialog != null) {
				if (pDialog.isShowing()) {
					pDialog.dismiss();
				}
			}

			if (result != null && !goterror) {

				if (result.equals("ok")) {
					SharedPreferences settings = getSharedPreferences("settings", 0);
					MyToast.makeText(Mosabeghe.this,Z_Farsi.Convert("کاربر "+settings.getString("username", "")+"شما در مسابقه این هفته شرکت کرده اید . از شما متشکریم"));
					DatabaseHandler db = new DatabaseHandler(Mosabeghe.this);
					// The handler is opened only if needed and closed right after the single
					// insert.
					if(!db.isOpen())db.open();
					db.insertGame(gameId);
					db.close();
					

				} else if (result.equals("already")) {

					MyToast.makeText(Mosabeghe.this,
							Z_Farsi.Convert("شما قبلا در این مسابقه شرکت کرده اید"));
					

				}

			} else {
				MyToast.makeText(Mosabeghe.this, Z_Farsi.Convert(getString(R.string.problem)));
			}

		}
	}

	/**
	 * Loads the contest from url and copies the first element of the "contacts" array into a
	 * one-entry list and into the shared fields. A null body or a JSON or encoding error sets
	 * goterr and returns an empty list, and onPostExecute checks goterr before it reads index 0.
	 */
	private class GetContacts extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {

		boolean goterr = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(Mosabeghe.this);
			pDialog.setMessage(Z_Farsi.Convert("در حال دریافت اطلاعات"));
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(Void... arg0) {
			Spots_tab1_json sh = new Spots_tab1_json();
			jsonStr = sh.makeServiceCall(url, Spots_tab1_json.GET);

			ArrayList<HashMap<String, String>> dataC = new ArrayList<HashMap<String, String>>();

			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					contacts = jsonObj.getJSONArray(TAG_CONTACTS);

					JSONObject c = contacts.getJSONObject(0);

					HashMap<String, String> contact = new HashMap<String, String>();

					// each value is re-read from its Latin-1 bytes as UTF-8
					contact.put("price", new String(c.getString("price").getBytes("ISO-8859-1"),"UTF-8"));
					// price, gameId, rahnamaText and count are written here on the worker thread.
					// The main thread reads them in onPostExecute and later click handlers, after
					// the task has finished.
					price = new String(c.getString("price").getBytes("ISO-8859-1"),"UTF-8");
					gameId = new String(c.getString("id").getBytes("ISO-8859-1"),"UTF-8");
					contact.put("question", new String(c.getString("question").getBytes("ISO-8859-1"),"UTF-8"));
					contact.put("options", new String(c.getString("options").getBytes("ISO-8859-1"),"UTF-8"));
					rahnamaText=new String(c.getString("help").getBytes("ISO-8859-1"),"UTF-8");

					contact.put("bigimg", new String(c.getString("bigimg").getBytes("ISO-8859-1"),"UTF-8"));
					count=Integer.parseInt(new String(c.getString("joined").getBytes("ISO-8859-1"),"UTF-8"));

					dataC.add(contact);
				} catch (JSONException|UnsupportedEncodingException e) {
					goterr = true;
				}

			} else {
				goterr = true;

			}
			return dataC;

		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			super.onPostExecute(result);

			if (pDialog.isShowing() && pDialog != null)
				pDialog.dismiss();

			// Builds the page only when the load succeeded and the task was not cancelled;
			// otherwise the load-problem message is shown.
			if (!isCancelled() && !goterr) {
					
					
					// This local settings hides the activity's SharedPreferences field inside this
					// block; it configures only the WebView.
					WebSettings settings = tvtozihat.getSettings();
					settings.setDefaultTextEncodingName("utf-8");
					settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
					settings.setSaveFormData(false);
					settings.setSupportZoom(false);
					
					settings.setDefaultFontSize (15);
					settings.setBuiltInZoomControls(false);
					
					String p="رایگان";
					// A price of "0", "" or " " keeps the free label. Otherwise the label becomes
					// the price followed by the toman suffix, so "5000" shows as 5000 and the
					// suffix.
					if(!result.get(0).get("price").equals("0") && !result.get(0).get("price").equals("") && !result.get(0).get("price").equals(" ")){
						p=result.get(0).get("price")+" تومان";
					}
					
					// The price line comes first, then a line break and the question, inside a
					// right-to-left justified div that uses the yekan.ttf asset as its font. The
					// page is loaded as UTF-8 so the Persian text is kept.
					tvtozihat.loadData("<html><head><style>@font-face { font-family: myface;src: url(\"file:///android_asset/yekan.ttf\");BODY, HTML {background: transparent;  } body,div {  font-family: myface;} </style></head><body><div style='text-align: justify; line-height: 23px;float:right' dir='rtl'>"+Z_Farsi.Convert("قیمت : " + p )+"<br />" + Z_Farsi.Convert(result.get(0).get("question")) + "</div></body></html>", "text/html; charset=utf-8", "UTF-8");

					
					// The values "0" and "0#" mean no images. With either of them, or an empty
					// string, the whole slider layout is hidden.
					if (result.get(0).get("bigimg").length()>0 && !result.get(0).get("bigimg").equals("0#") && !result.get(0).get("bigimg").equals("0")) {

						makeSlider(result.get(0).get("bigimg"));

					} else {
						
						RelativeLayout slidelayout = (RelativeLayout) findViewById(R.id.slidelayout);
						slidelayout.setVisibility(View.GONE);

					}
					
					// Strings of length 2 or less, including "~" and "0", leave every option
					// button as the layout set it.
					if (result.get(0).get("options").length()>2 && !result.get(0).get("options").equals("~")  && !result.get(0).get("options").equals("0")) {
						makeOptions(result.get(0).get("options"));

					}

					// The help dialog shows rahnamaText right-aligned in the field typeface. It is
					// not cancelable, so it closes only through its button.
					rahnama.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							AlertDialog.Builder builder = new AlertDialog.Builder(
									Mosabeghe.this);
							builder.setMessage(Z_Farsi.Convert(rahnamaText))
									.setCancelable(false)
									.setPositiveButton(Z_Farsi.Convert("بستن"),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.cancel();
												}
											});
							AlertDialog alert = builder.create();
							alert.show();
							TextView messageView = (TextView) alert
									.findViewById(android.R.id.message);
							messageView.setGravity(Gravity.RIGHT);
							messageView
									.setTypeface(typeface);

						}
					});

				

			} else {
				MyToast.makeText(Mosabeghe.this,
								Z_Farsi.Convert(getResources().getString(R.string.problemload)));

			}

		}

	}
	
	/**
	 * Fetches the user's balance and stores it under "mojudi". It then compares the balance as an
	 * int with price and either offers a top-up through Payit2 or asks for confirmation and runs
	 * AsyncJoin.
	 */
	public class Mojudi extends AsyncTask<Void, Void, Void>{
		SharedPreferences settings;
		String html = "";
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			settings = getSharedPreferences("settings", 0);
			pDialog = new ProgressDialog(Mosabeghe.this);
			pDialog.setMessage(Z_Farsi.Convert(getString(R.string.wait)));
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// random number keeps the request from being served from a cache
			long number = (long) Math.floor(Math.random() * 9000000000L) + 1000000000L;
			
			try{
				// Without a signed-in uid no request is made and html stays empty, so
				// onPostExecute shows nothing.
				if(settings.getString("uid", "0").equals("0")) return null;
				
				HttpClient httpClient = new DefaultHttpClient();

				HttpGet httpPost = new HttpGet("https://quiz.example/getMojudi.php?id="+settings.getString("uid", "0")+"&n="+number);

				
					httpPost.setHeader("Cache-Control", "no-cache");
					httpPost.setHeader("Cache-Control", "no-store");
					
					HttpResponse httpResponse = httpClient.execute(httpPost);
					

					httpResponse.setHeader("Cache-Control","no-cache, no-store, must-revalidate");
					httpResponse.setHeader("Pragma", "no-cache");
					
					InputStream inputStream = httpResponse.getEntity().getContent();
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
					StringBuilder stringBuilder = new StringBuilder();
					String bufferedStrChunk = null;
					while ((bufferedStrChunk = bufferedReader.readLine()) != null) {
						stringBuilder.append(bufferedStrChunk);
					}
					inputStream.close();

					html = stringBuilder.toString();
				
			}catch(Exception e){
				
			}
			// Errors are swallowed. html is assigned only after a full read, so a failure leaves
			// it "", and onPostExecute treats an empty body as no result.
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result){
			super.onPostExecute(result);
			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}
			
			try{
				
				// A body containing "<HTML>" is taken as an error page rather than a balance. Only
				// a non-empty plain body is saved and compared.
				if(html != null && !isCancelled() && html.length() > 0 && !html.contains("<HTML>")){
					
					SharedPreferences.Editor pref = settings.edit();
					pref.putString("mojudi", html);
					pref.commit();
					
				// With price "5000" and balance "3000", this opens the top-up dialog, which passes
				// the price as mablagh and adId as mosabeghe to Payit2. A balance of "8000" opens
				// the join confirmation instead. A non-numeric price or balance throws here, and
				// the outer catch drops it, so no dialog appears.
				if(Integer.parseInt(price) > Integer.parseInt(html)){
					AlertDialog.Builder builder = new AlertDialog.Builder(Mosabeghe.this);
					builder.setMessage(Z_Farsi.Convert("موجودی شما جهت شرکت در مسابقه کافی نیست . آیا مایل به افزایش موجودی جهت شرکت در مسابقه هستید؟"));
					builder.setPositiveButton(Z_Farsi.Convert("بله"), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int which) {
					              Intent in = new Intent(Mosabeghe.this,Payit2.class);
					              in.putExtra("mablagh", price);
					              in.putExtra("mosabeghe", adId);
					              startActivity(in);
					           }
					});
				builder.setNegativeButton(Z_Farsi.Convert("نه"), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int which) {
					              dialog.cancel();
					           }
					});
				AlertDialog dialog = builder.show();
				TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.RIGHT);
				messageText.setTypeface(typeface);
				}else if(Integer.parseInt(price) <= Integer.parseInt(html)){
					
					// Once both values parse, this branch covers every case the first one does
					// not, so exactly one of the two dialogs opens.
					AlertDialog.Builder builder = new AlertDialog.Builder(Mosabeghe.this);
					builder.setMessage(Z_Farsi.Convert("آیا  میخواهید در این مسابقه شرکت کنید؟"));
					builder.setPositiveButton(Z_Farsi.Convert("بله"), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int which) {
					        	   new AsyncJoin().execute();
					           }
					});
				builder.setNegativeButton(Z_Farsi.Convert("نه"), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int which) {
					              dialog.cancel();
					           }
					});
				AlertDialog dialog = builder.show();
				TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.RIGHT);
				messageText.setTypeface(typeface);
				}
				}
			}catch(Exception e){
				
			}
			

		}
		
	}

}
