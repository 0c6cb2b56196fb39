/*
 * Runs the sign-up screen. checkFields validates the user name, password and network locally, then
 * checkFieldsReg posts the form. If the reply contains "ok!", it stores the returned ids and
 * default profile values in the "settings" preferences, marks the user logged in and moves to
 * FistActiivty. contactField, contactLabel and byEmail decide whether the contact value is
 * labelled, sent and saved as email or mobile. A link opens a dialog whose postContact task sends
 * a problem report.
 */
package ir.nornelor.goblin;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class Register2 extends DrawerActivity{
	EditText email,pass,username;
	Button button1;
	TextView tvemail,tvpass,tvusername;
	// Register (sign-up by mobile number) reuses this screen with these values changed.
	String contactField = "email", contactLabel = "ایمیل *";
	/**
	 * Saved to preferences on success, and decides whether the entered contact value is also
	 * stored as "mobile".
	 */
	boolean byEmail = true;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.reg2);
		
        // Same tablet rule as the profile screen: the main layout is fixed at 700 raw pixels and
        // requestLayout applies it.
        if (getResources().getBoolean(R.bool.isTablet))
        {					
			LinearLayout main=(LinearLayout) findViewById(R.id.main);	
			LayoutParams params=main.getLayoutParams();	
			params.width=700;
					
			main.requestLayout(); 	
		}
        
		// declare assigns button1 and typeface, so it must run before the listener is attached and
		// before actionbar styles the title; otherwise button1 is still null here.
		declare();
		
		button1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkFields();
			}
		});
		
		actionbar();
		

	};

	
	
	
	/**
	 * Checks run in order and only the first failure is shown. Example: a 3-character user name
	 * gives the user-name message even if the password is also short, while "abcd" with password
	 * "12345" passes both length checks. The contact field is not checked here, and the request
	 * starts only when a network is available.
	 */
	private void checkFields() {
		if(username.getText().length()<4)
			MyToast.makeText(Register2.this, Z_Farsi.Convert("نام  کاربری را وارد کنید"));
		else if(pass.getText().length()<5)
			MyToast.makeText(Register2.this, Z_Farsi.Convert("رمز عبور نمیتواند کمتر از 5 کارکتر باشد"));
		else if(NetworkAvailable.isNetworkAvailable(Register2.this)==false)
			MyToast.makeText(Register2.this, Z_Farsi.Convert("اتصال به اینترنت برقرار نیست"));
		else new checkFieldsReg().execute();
		
	}
	
	
    /**
     * Same custom bar as the profile screen, except the imgding icon is hidden and the title is
     * bold; typeface must already be loaded by declare.
     */
    private void actionbar() {
		
		ActionBar actionBar=getSupportActionBar();
		LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mCustomView = mInflater.inflate(R.layout.actionbar, null);
		
		ImageView nDrawer= (ImageView) mCustomView.findViewById(R.id.imageView4);
		nDrawer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				open();
				
			}
		});
		
		ImageView imglogo=(ImageView) mCustomView.findViewById(R.id.imglogo);
		imglogo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				open();
			}
		});
		
		ImageView imgding=(ImageView) mCustomView.findViewById(R.id.imgding);
		imgding.setVisibility(View.GONE);
		
		TextView titlebar=(TextView) mCustomView.findViewById(R.id.textVieww1);
		titlebar.setTypeface(typeface,Typeface.BOLD);
		titlebar.setText(Z_Farsi.Convert("عضویت"));
		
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

	Typeface typeface,typefacetraffic;
	
	private void declare() {
		
		username=(EditText)findViewById(R.id.username);
		// Turning off long click removes the long-press text menu, so text reaches the field
		// mainly by typing and passes the filter below.
		username.setLongClickable(false);
		
		  // only latin letters, digits and spaces are allowed in the user name
		  InputFilter filter = new InputFilter() {
		        // Each edit passes the inserted text as source. Returning "" drops the whole
		        // insertion, and returning source keeps it; an empty source, as on deletion, ends
		        // up unchanged either way. Example: typing "a" keeps it, while inserting "ab_c" at
		        // once drops all four characters, not only the underscore.
		        public CharSequence filter(CharSequence source, int start,
		                int end, Spanned dest, int dstart, int dend) {                    
		            if (!source.equals("") && !source.toString().matches("[a-zA-Z0-9 ]+")){
		                return "";
		            }
		            return source;
		        }
		    };

		    // setFilters replaces every filter on the field, including any length limit set in the
		    // layout.
		    username.setFilters(new InputFilter[]{filter});
		
		
		pass=(EditText)findViewById(R.id.pass);
		email=(EditText)findViewById(R.id.email);
		 // Loaded before any setTypeface call below and before actionbar applies it to the title.
		 typeface=Typeface.createFromAsset(getAssets(),"yekan.ttf");
		tvemail=(TextView)findViewById(R.id.tvemail);
		tvemail.setTypeface(typeface);
		// The caption comes from contactLabel, so the same field can be labelled for email or
		// mobile sign-up.
		tvemail.setText(Z_Farsi.Convert(contactLabel));

		tvusername=(TextView)findViewById(R.id.tvusername);
		tvusername.setTypeface(typeface);
		tvusername.setText(Z_Farsi.Convert("نام کاربری *"));
		
		tvpass=(TextView)findViewById(R.id.tvpass);
		tvpass.setTypeface(typeface);
		tvpass.setText(Z_Farsi.Convert("رمز عبور *"));
		
		
		button1=(Button)findViewById(R.id.button1);
		button1.setTypeface(typeface);
		button1.setText(Z_Farsi.Convert("عضویت"));
		
		TextView tv=(TextView)findViewById(R.id.tv);
		tv.setTypeface(typeface);
		tv.setText(Z_Farsi.Convert(getResources().getString(R.string.regemail)));
		
		final TextView txt1=(TextView)findViewById(R.id.txt1);
		txt1.setTypeface(typeface, Typeface.BOLD);
		txt1.setText(Html.fromHtml("<font color='#fff'><u>"+("گزارش اشکالات ثبت نام") +"</u></font>"));	
		
		txt1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// A new dialog is built on each tap. Its local fields shadow the activity's email
				// field by name, so email inside these listeners is the dialog's field.
				Dialog dialog=new Dialog(Register2.this,R.style.DialogStyler);
				dialog.setContentView(R.layout.contact);


                final EditText name=(EditText)dialog.findViewById(R.id.name);
            	name.setTypeface(typeface);
				name.setHint("نام");
				
                final EditText tel=(EditText)dialog.findViewById(R.id.tel);
                tel.setTypeface(typeface);
				tel.setHint("تلفن تماس");
				
                final EditText email=(EditText)dialog.findViewById(R.id.email);
                email.setTypeface(typeface);
				email.setHint("آدرس ایمیل");
				
                final EditText payam=(EditText)dialog.findViewById(R.id.payam);
                payam.setTypeface(typeface);
				payam.setHint("متن پیام");
				

				
				Button btOK=(Button)dialog.findViewById(R.id.button1);
				btOK.setTypeface(typeface);
				btOK.setText(Z_Farsi.Convert("ارسال"));
				btOK.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// Only email and message need at least 5 characters; name and phone may be
						// empty. The dialog closes only once the task has been started.
						if(email.getText().toString().length()<5)
							MyToast.makeText(Register2.this, "آدرس ایمیل را وارد کنید");
						else if(payam.getText().toString().length()<5)
							MyToast.makeText(Register2.this, "متن پیام را وارد کنید");						
						else{
							new postContact(name.getText().toString(),tel.getText().toString(),email.getText().toString()
									,payam.getText().toString()).execute();
						dialog.dismiss();}
					}
				});
				
				
				
				// lp starts as a copy of the window's attributes so only width and height change;
				// they are set after show() so they apply to the shown window.
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.copyFrom(dialog.getWindow().getAttributes());
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				dialog.show();
				
				dialog.getWindow().setAttributes(lp);
				
			}
		});
		
		
	}
	
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread.
	 * goterror is written in the background and read in onPostExecute, which AsyncTask runs only
	 * after doInBackground returns.
	 */
	public class checkFieldsReg extends AsyncTask<Void, String, String>{
		 ProgressDialog pDialog;
		 Boolean goterror=false;
		 String imel;
		 
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			 pDialog = new ProgressDialog(Register2.this);

			 pDialog.setMessage(Z_Farsi.Convert(getString(R.string.wait)));
			 // Not cancelable, so the user waits until onPostExecute dismisses it.
			 pDialog.setCancelable(false);
			 pDialog.show();	
			 
			 TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			 // getDeviceId needs the READ_PHONE_STATE permission and returns null where no device
			 // id is available.
			 imel = telephonyManager.getDeviceId();
		}
		


		@Override
		protected String doInBackground(Void... params) {
			
			String responseBody = "";  

			try {  

				//using post method  
				HttpClient httpclient = new DefaultHttpClient(); //Creating object of HttpClient;  
				HttpPost httppost = new HttpPost("https://app.example/getRegEmail.php");

				List	<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>(5);
				nameValuePairs.add(new BasicNameValuePair("username", username.getText().toString().trim()));
				// The contact value goes under the key held in contactField, which is "email"
				// unless changed. User name and contact are trimmed, but the password is sent
				// exactly as typed.
				nameValuePairs.add(new BasicNameValuePair(contactField, email.getText().toString().trim()));
				nameValuePairs.add(new BasicNameValuePair("pass", pass.getText().toString()));






				try {
					// UTF-8 encoding keeps non-Latin characters intact in the form body.
					UrlEncodedFormEntity entity=new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8);
					httppost.setEntity(entity);

					try {


						// The status code is not checked here: whatever body comes back is read,
						// and only an exception sets goterror.
						HttpResponse response = httpclient.execute(httppost);

						InputStream inputStream = response.getEntity().getContent();    
						InputStreamReader inputStreamReader = new InputStreamReader(inputStream);    
						BufferedReader bufferedReader = new BufferedReader(inputStreamReader);     
						StringBuilder stringBuilder = new StringBuilder();     
						String bufferedStrChunk = null;     
						// readLine strips line breaks, so a multi-line reply is joined into one
						// string.
						while((bufferedStrChunk = bufferedReader.readLine()) != null){     
							stringBuilder.append(bufferedStrChunk);    
						}     
						responseBody = stringBuilder.toString();
					} catch (Exception e) {
						goterror=true;
					}

				} catch (Exception e) {
					goterror=true;					
				}


			} catch (Exception e) {
				goterror=true;
			}  

			// Returns "" or a partial body when something throws, so onPostExecute relies on
			// goterror rather than on the result to detect failure.
			return responseBody;

		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (pDialog != null && pDialog.isShowing()) {
		          pDialog.dismiss();
		        }
			
			// doInBackground never returns null, so in practice goterror alone selects the generic
			// problem message.
			if(result==null || goterror==true){
				MyToast.makeText(Register2.this, Z_Farsi.Convert(getString(R.string.problem)));
				
			}
			else
				if(result.contains("ok!")){
					
					SharedPreferences settings=getSharedPreferences("settings", Context.MODE_PRIVATE);
					SharedPreferences.Editor pref=settings.edit();
					//read all info
					String s=result.replace("ok!", "");
	            	 // Every "ok!" is removed and the rest is split on '#'. Example: "ok!42#abc"
	            	 // stores uid "42" and p "abc". StringTokenizer skips empty tokens, so
	            	 // "ok!#abc" would store "abc" as uid; tokens after the third are read but
	            	 // ignored by the switch.
	            	 StringTokenizer st = new StringTokenizer(s,"#");
	       	       int i=0;
	       	 
	       	       while (st.hasMoreTokens()){	       		      
	       		      
	       		      String ss=st.nextToken();
	       		   
	       		      switch (i)
	       		        {
	       		            case 0:
	       		            	pref.putString("uid", ss.trim());
	       		            	break;
	       		            	
	       		            case 1:
	       		            	pref.putString("p", ss.trim());
	       		            	break;
	       		            	
	       		            case 2:
	       		            	pref.putString("moaref", ss.trim());
	       		            	break;
	       		        }	       		     
	       		   i++; 		   
	       	      }  
	       	    // Profile fields are reset to empty or zero defaults for the new account; mobile
	       	    // takes the entered contact value only when byEmail is false.
	       	    pref.putBoolean("byEmail",byEmail);
	       	    pref.putString("moaref", "");
	       	    pref.putString("email", "");
	       	    pref.putString("name", "");
	       	    pref.putString("famil", "");
				pref.putString("mobile", byEmail ? "" : email.getText().toString().trim());
				pref.putString("username", username.getText().toString());
	       	    
	       	    pref.putInt("tahol", 0);
				pref.putInt("jensiyat", 0);
				pref.putString("ostan2", "0");
				pref.putString("city2", "0");
				pref.putString("sen", "");

				
		     	pref.putBoolean("sms",false);
		       	pref.putBoolean("login",true);
		       	// commit writes synchronously, so login is saved before FistActiivty starts;
		       	// finish removes this screen from the back stack.
		       	pref.commit();
				startActivity(new Intent(Register2.this,FistActiivty.class));
				finish();
				}			
					else
							MyToast.makeText(Register2.this, Z_Farsi.Convert(result));
					
			
		}
 
	}

	
	
	/**
	 * Sends the problem report. Its four values come through the constructor rather than through
	 * the arguments given to execute.
	 */
	private class postContact extends AsyncTask<String, String, String> {

		ProgressDialog pDialog;
		String name,tel,email,payam;
		Boolean goterr=false;

		
		public postContact (String name,String tel,String email,String payam){
			this.name=name;this.tel=tel;
			this.email=email;this.payam=payam;
		}
		 @Override
         protected void onPreExecute() {
     		super.onPreExecute();

 		pDialog = new ProgressDialog(Register2.this);
 		
 		pDialog.setMessage(Z_Farsi.Convert("در حال ارسال اطلاعات"));
 		// Cancelable, so back can close the progress dialog, but the request keeps running.
 		pDialog.setCancelable(true);
 		pDialog.show();

     }	
	
		protected String doInBackground(String... v) {

			// Create a new HttpClient and Post Header

			String responseBody = "";  

			try {
				HttpClient httpclient = new DefaultHttpClient(); //Creating object of HttpClient;  
				HttpPost httppost = new HttpPost("https://app.example/getContact.php"); //Creating object of HttpPost with URL parameter;  
				//dynamic information;
				List <NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);




				nameValuePairs.add(new BasicNameValuePair("name", name.toString()));
				nameValuePairs.add(new BasicNameValuePair("tel", tel.toString()));
				nameValuePairs.add(new BasicNameValuePair("email",email.toString()));
				nameValuePairs.add(new BasicNameValuePair("payam",payam.toString()));
				
				
				UrlEncodedFormEntity entity2=new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8);

				httppost.setEntity(entity2);
				HttpResponse response = httpclient.execute(httppost);
				// Only a 200 reply has its body read; any other status leaves responseBody empty
				// and goterr false.
				int responseCode = response.getStatusLine().getStatusCode();
				switch (responseCode) {  
				case HttpStatus.SC_OK:  
					HttpEntity entity = response.getEntity();  				
					if (entity != null) {  
						responseBody = EntityUtils.toString(entity);  
					}break;  
				}  				
			} catch (Exception e) { 
				goterr=true;
			}  

			return responseBody;

		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(pDialog.isShowing() && pDialog != null) pDialog.dismiss();
			
			// With no exception the thank-you message is shown whatever the reply says; an
			// exception shows the retry message instead.
			if(goterr==false && !isCancelled())
				MyToast.makeText(Register2.this, Z_Farsi.Convert("با تشکر از پیام شما"));	
			
			else if(goterr==true)
				MyToast.makeText(Register2.this, Z_Farsi.Convert("اشکالی به وجود آمده است . مجددا سعی کنید"));

		}
	}


	


}
