/*
 * Fragment screen that loads the signed-in user's profile from a server into the "settings"
 * preferences, shows it in editable fields and spinners, and posts edits back. On start it counts
 * the local city table. With fewer than 100 rows it first runs getCities, which calls makeMain
 * when done; otherwise makeMain runs at once. makeMain starts Getdata, binds views in declare and
 * wires the button and province listener, and Getdata then stores the server record and calls fill
 * to show it. The button leads through checkFields to postdata, which sends the form and, on
 * success, writes it back to the same preferences and opens Profiles.
 */
package ir.nornelor.goblin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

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
import org.json.JSONArray;
import org.json.JSONObject;

public class EditProfile extends Fragment{
    
    View v;
   
    EditText name,famil,sen,email,tel;
    Spinner tahol,jensiyat,ostan;
    TextView tvname,tvfamil,tvaddress,tvmobile,tvpass,tvemail,tvtel;
    CheckBox rules;
    ProgressDialog pDialog;
    Button bt;
    SharedPreferences settings;
    Typeface typeface;
    Spinner shahrestan;
    /**
     * County ids aligned with county spinner positions: index 0 is always 0 and index i holds the
     * id from the i-th cursor row. It is rebuilt in fill and whenever the province changes.
     */
    Integer[] shahrestanid;
    /**
     * first_shahrestan lets the county listener reapply p_shahrestan exactly once; p_shahrestan is
     * the saved county position found in fill, or 0 if that lookup failed.
     */
    Boolean first_shahrestan=true;int p_shahrestan;
    /**
     * Holds the contacts array from the last Getdata response; getCities keeps its own separate
     * array.
     */
    JSONArray contacts = null;
    private static final String TAG_CONTACTS = "contacts";
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
    // Not attached to container here, because the fragment host adds the returned view; v is kept
    // for the findViewById calls in declare.
    v = inflater.inflate(R.layout.editprofile, container, false);
    
    /* get the view from the xml layout */
    return v;

    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	DatabaseHandler db5 = new DatabaseHandler(getActivity());
		db5.open();
		// The handler is closed right after counting; the listeners and fill open their own
		// handlers.
		int cityCount=db5.getcountcities();db5.close();
		// Fewer than 100 stored cities counts as an incomplete table: getCities clears it,
		// downloads the list and calls makeMain itself, so makeMain is called once on either path.
		if(cityCount<100){new getCities().execute();}
		else{makeMain();}
    }
    
    private void makeMain(){
    	// Getdata starts before declare, but its onPostExecute, and so fill, can only run on the
    	// UI thread after this method returns, by which time declare has bound every view that
    	// fill uses.
    	new Getdata().execute();
    	declare();
    	
    	
    	bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The network is checked here and again inside checkFields.
				if(!NetworkAvailable.isNetworkAvailable(getActivity())){MyToast.makeText(getActivity(), Z_Farsi.Convert("اتصال به اینترنت برقرار نیست"));}
				else{checkFields();}
			}
		});
    	
    	ostan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				DatabaseHandler mdb= new DatabaseHandler(getActivity());
				if(!mdb.isOpen()){mdb.open();}
				// Position 0 is the placeholder province; choosing it empties the county spinner
				// instead of loading a list.
				if(position!=0){
					List<String> lables = mdb.getShahrestan(position);
		        	ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, lables);
		        	shahrestan.setAdapter(dataAdapter);
		        	Cursor citi = mdb.getShahrestanIdes(position);
		        	shahrestanid=null;
		        	// Example: a province whose cursor has 3 rows gives an array of 4, {0, id1,
		        	// id2, id3}, so county position 2 maps to the second row's id.
		        	shahrestanid= new Integer[citi.getCount()+1];
		        	shahrestanid[0]=0;
		        	for(int i=1;i<=citi.getCount();i++){
		        		shahrestanid[i]=citi.getInt(0);
		        		citi.moveToNext();
		        	}
		        	citi.close();
				}
				else{shahrestan.setAdapter(null);}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
    }
    
    private void fill(){
    	// Values come from the preferences Getdata has just written and pass through
    	// Z_Farsi.Convert for display.
    	name.setText(Z_Farsi.Convert(settings.getString("name", "")));
    	famil.setText(Z_Farsi.Convert(settings.getString("famil", "")));
    	sen.setText(Z_Farsi.Convert(settings.getString("sen", "")));
    	email.setText(Z_Farsi.Convert(settings.getString("email", "")));
    	// tahol and jensiyat are stored as spinner positions 0, 1 or 2, the same numbers Getdata
    	// maps them to.
    	tahol.setSelection(settings.getInt("tahol", 0));
    	jensiyat.setSelection(settings.getInt("jensiyat", 0));
    	
    	// Replaces the province adapter set in declare with the ostan_newadd list, so the stored
    	// province number is read as a position in this list.
    	ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item,getResources().getStringArray(R.array.ostan_newadd));
        ostan.setAdapter(spinnerArrayAdapter);
        // ostan2 holds a province position as a string; an empty string means position 0,
        // otherwise the number is used directly as the position.
        if(settings.getString("ostan2", "0").length()==0){ostan.setSelection(0);}
        else{ostan.setSelection(Integer.parseInt(settings.getString("ostan2", "0")));}	
        DatabaseHandler db = new DatabaseHandler(getActivity());
        if(!db.isOpen()){db.open();}
        db.getAllCats();
        List<String> lables;
        // The same stored province picks the county list, so labels and ids below come from one
        // province.
        if(settings.getString("ostan2", "0").length()==0){lables = db.getShahrestan(0);}
        else{lables = db.getShahrestan(Integer.parseInt(settings.getString("ostan2", "0")));}
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, lables);
    	shahrestan.setAdapter(dataAdapter);
    	Cursor citi;
    	if(settings.getString("ostan2", "0").length()==0){citi= db.getShahrestanIdes(0);}
    	else{citi = db.getShahrestanIdes(Integer.parseInt(settings.getString("ostan2", "0")));}
    	shahrestanid=null;
    	// Same layout as in the province listener: slot 0 is 0 and each later slot holds one
    	// cursor row's id.
    	shahrestanid= new Integer[citi.getCount()+1];
    	shahrestanid[0]=0;
    	for(int i=1;i<=citi.getCount();i++){
    		shahrestanid[i]=citi.getInt(0);
    		citi.moveToNext();
    	}
    	citi.close();
    	
    	try
    	{
    		// Only a stored city id that is neither "0" nor empty is looked up; getShahrestanpos
    		// turns the city id and province into a label, and that label's index in the adapter
    		// becomes the saved position.
    		if(!settings.getString("city2", "0").equals("0")&&settings.getString("city2", "0").length()>0){
        		String shahr = settings.getString("city2", "0");
            	String ost = settings.getString("ostan2", "0");
    	        int spinnerPosition = dataAdapter.getPosition(db.getShahrestanpos(shahr,ost));
    	        p_shahrestan = spinnerPosition;
    	        shahrestan.setSelection(spinnerPosition);
        	}
    	}
    	catch(Exception e)
    	{
    		// Any failure in the lookup resets both the saved and the shown county to position 0.
    		p_shahrestan = 0;
	        shahrestan.setSelection(0);
    	}
    	
    	shahrestan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Runs once: the first selection callback, which can arrive after the adapter has
				// been replaced, is redirected to the saved county position; later picks by the
				// user are left alone.
				if(first_shahrestan==true){
					shahrestan.setSelection(p_shahrestan);
					first_shahrestan=false;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
    }

    private void checkFields() {
		// Checks run in order and stop at the first failure with a toast: an email shorter than 4
		// characters, age text exactly "0", then gender, marital status, province and county still
		// on placeholder position 0. Only if all of them pass and a network is available does
		// postdata start.
		if(email.getText().length()<4){MyToast.makeText(getActivity(),Z_Farsi.Convert("آدرس ایمیل صحیح وارد کنید")); return;}
		else if(sen.getText().toString().equals("0")){MyToast.makeText(getActivity(), Z_Farsi.Convert("سن را وارد کنید"));return;}
		else if(jensiyat.getSelectedItemPosition()==0){MyToast.makeText(getActivity(), Z_Farsi.Convert("جنسیت را مشخص کنید"));return;}
		else if(tahol.getSelectedItemPosition()==0){MyToast.makeText(getActivity(), Z_Farsi.Convert("وضعیت تاهل را مشخص کنید"));return;}
		else if(ostan.getSelectedItemPosition()==0){MyToast.makeText(getActivity(), Z_Farsi.Convert("استان را انتخاب کنید"));return;}
		else if(shahrestan.getSelectedItemPosition()==0){MyToast.makeText(getActivity(), Z_Farsi.Convert("شهرستان را انتخاب کنید"));return;}
		else if(NetworkAvailable.isNetworkAvailable(getActivity()))
		{new postdata().execute();}
		else
		{MyToast.makeText(getActivity(), Z_Farsi.Convert("اتصال به اینترنت برقرار نیست"));return;}
	}
    
	private void declare(){
    	    // settings must be set here before fill and postdata's onPreExecute read it.
    	    settings=getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
    	    // One typeface, loaded from assets, is applied to every label and to the button below.
    	    typeface = Typeface.createFromAsset(getActivity().getAssets(), "yekan.ttf");
    	    tahol = (Spinner) v.findViewById(R.id.tahol);
    	    jensiyat = (Spinner) v.findViewById(R.id.jeniyat);
    	    
    	    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item,getResources().getStringArray(R.array.tahol));
            tahol.setAdapter(spinnerArrayAdapter);
    	    
            spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item,getResources().getStringArray(R.array.jensiyat));
            jensiyat.setAdapter(spinnerArrayAdapter);
    	    
    	    // Initial province list; fill later replaces this adapter.
    	    String[] names = getResources().getStringArray(R.array.ostan);
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(
                            getActivity(),
                            R.layout.newcardialogitme,
                            names
                    );
            
    	    ostan=(Spinner) v.findViewById(R.id.ostan);
    	    shahrestan=(Spinner) v.findViewById(R.id.shahrestan);
    	    ostan.setAdapter(adapter);
    	    
    	    name=(EditText) v.findViewById(R.id.name);
    	    famil=(EditText) v.findViewById(R.id.famil);
    	    email=(EditText) v.findViewById(R.id.email);
    	    sen=(EditText) v.findViewById(R.id.sen);
    	    
    	    tvname=(TextView) v.findViewById(R.id.tvname);
    	    tvname.setTypeface(typeface);
    	    tvname.setText(Z_Farsi.Convert("نام "));
    	    tvfamil=(TextView) v.findViewById(R.id.tvfamil);
    	    tvfamil.setTypeface(typeface);
    	    tvfamil.setText(Z_Farsi.Convert("نام خانوادگی "));
    	    TextView tvtahol=(TextView) v.findViewById(R.id.tvtahol);
    	    tvtahol.setTypeface(typeface);
    	    tvtahol.setText(Z_Farsi.Convert("وضعیت تاهل"));
    	    TextView tvsen=(TextView) v.findViewById(R.id.tvsen);
    	    tvsen.setTypeface(typeface);
    	    tvsen.setText(Z_Farsi.Convert("سن"));
    	    TextView tvjeniyat=(TextView) v.findViewById(R.id.tvjeniyat);
    	    tvjeniyat.setTypeface(typeface);
    	    tvjeniyat.setText(Z_Farsi.Convert("جنسیت"));
    	    tvemail=(TextView) v.findViewById(R.id.tvemail);
    	    tvemail.setTypeface(typeface);
    	    tvemail.setText(Z_Farsi.Convert("آدرس ایمیل"));
    	    TextView tvostan=(TextView) v.findViewById(R.id.tvostan);
    	    tvostan.setTypeface(typeface);
    	    tvostan.setText(Z_Farsi.Convert("استان :"));
    	    TextView tvshahrestan=(TextView) v.findViewById(R.id.tvshahrestan);
    	    tvshahrestan.setTypeface(typeface);
    	    tvshahrestan.setText(Z_Farsi.Convert("شهرستان :"));
    	    
    	   
    	    bt=(Button) v.findViewById(R.id.button1);
    	    bt.setTypeface(typeface);
    	    bt.setText(Z_Farsi.Convert("ویرایش پروفایل"));
    	}
	
	private class Getdata extends AsyncTask<String, String, String> {
        
        /**
         * goterr marks any exception during the fetch or parsing; settings and pref here belong to
         * this task and are set in onPreExecute on the UI thread.
         */
        Boolean goterr=false;
        String jsonStr;
        SharedPreferences settings;
        SharedPreferences.Editor pref;
        
        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
        	pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage(Z_Farsi.Convert(Z_Farsi.Convert("در حال دریافت اطلاعات")));
            pDialog.setCancelable(true);
            pDialog.show();
            // The preferences and their editor are obtained on the UI thread, so doInBackground
            // only writes through pref.
            settings=getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
            pref=settings.edit();
        }

		@Override
		protected String doInBackground(String... params) {
			
				Spots_tab1_json sh= new Spots_tab1_json();
				// The request carries the stored uid. When the response contains the marker text,
				// parsing is skipped and onPostExecute shows a not-found message instead of
				// filling the form.
				jsonStr = sh.makeServiceCall("https://app.example/getLogin2.php?us="+settings.getString("uid", ""), Spots_tab1_json.GET);
				boolean contains = jsonStr != null && jsonStr.contains("notFoundss");
				try
				{
					if(!contains)
					{
			               // Only the first object in the contacts array is used.
			               JSONObject jsonObj = new JSONObject(jsonStr);
			               contacts = jsonObj.getJSONArray(TAG_CONTACTS);
			               JSONObject c = contacts.getJSONObject(0);
			               					       					       
            			   pref.putBoolean("EditProfile", true);
            			   // Each value is turned back into ISO-8859-1 bytes and re-read as UTF-8,
            			   // so text whose UTF-8 bytes were read one byte per character becomes
            			   // proper characters again; a two-byte UTF-8 letter read as two Latin-1
            			   // characters, for example, is restored to one.
            			   String name = new String(c.getString("name").getBytes("ISO-8859-1"),"UTF-8"); 
            			   pref.putString("name",name);
            			   
            			   // This decoding is used only for the emptiness test; a non-empty name
            			   // marks the profile as edited.
            			   name = new String((c.getString("name").getBytes("ISO-8859-1"))); 
            			   if(name.length()>0){pref.putBoolean("editedProfile", true);}
            			   
            			   String email = new String(c.getString("email").getBytes("ISO-8859-1"),"UTF-8");
				           pref.putString("email",email);
				           
				           String id = new String(c.getString("id").getBytes("ISO-8859-1"),"UTF-8");
				           // The stored uid is replaced with the id the server returns.
				           pref.putString("uid",id);
				               
				           String mobile= new String(c.getString("mobile").getBytes("ISO-8859-1"),"UTF-8");
				           pref.putString("mobile",mobile);
				           
				           String value= new String(c.getString("famil").getBytes("ISO-8859-1"),"UTF-8");
				           pref.putString("famil",value);
				               
				           value= new String(c.getString("avatarPicName").getBytes("ISO-8859-1"),"UTF-8");
				           pref.putString("pimage",value);
				           
				           value= new String(c.getString("username").getBytes("ISO-8859-1"),"UTF-8");
				           pref.putString("username",value);
				           
				           value= new String(c.getString("pass").getBytes("ISO-8859-1"),"UTF-8");
				           // Stored under key "p", which postdata reads and sends back with the
				           // edit.
				           pref.putString("p",value);
				           
				           value= new String(c.getString("sen").getBytes("ISO-8859-1"),"UTF-8");
				           pref.putString("sen",value);
				           
				           value= new String(c.getString("mojudi").getBytes("ISO-8859-1"),"UTF-8");
				           pref.putString("mojudi",value);                                       
				           
				           value= new String(c.getString("jensiyat").getBytes("ISO-8859-1"));
				           // Gender text becomes a spinner position: the two recognised values
				           // give 1 and 2, and anything else gives 0, which checkFields treats as
				           // not chosen.
				           if(value.equals("مرد")){value = "1";}
		             	   else if(value.equals("زن")){value = "2";}
		             	   else{value = "0";}
				           pref.putInt("jensiyat", Integer.parseInt(value));
				               
				           value= new String(c.getString("tahol").getBytes("ISO-8859-1"));
				           if(value.equals("مجرد")){value = "1";}
			             	else if(value.equals("متاهل")){value = "2";}
			             	else{value = "0";}
				            pref.putInt("tahol",Integer.parseInt(value));
				               
				            value= new String(c.getString("ostan").getBytes("ISO-8859-1"),"UTF-8");
				            // Province and city are kept as strings; fill parses ostan2 as a
				            // position and looks up city2 as a city id.
				            pref.putString("ostan2", value);
				               
				            value= new String(c.getString("city").getBytes("ISO-8859-1"),"UTF-8");
				            pref.putString("city2", value);
				            value= new String(c.getString("moaref").getBytes("ISO-8859-1"),"UTF-8");
				            pref.putString("moaref", value);
				            
				            // commit is the last step, so if any field is missing or fails to
				            // decode, the exception skips it and none of these values are saved.
				            pref.commit();
					}
				}
				catch (Exception e) {goterr=true;}
			
	        // The result is unused; onPostExecute reads goterr and jsonStr from fields instead.
	        return null;
		}
 
        
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (pDialog.isShowing()){
				if (pDialog!=null){pDialog.dismiss();}}
            // The form is filled only when no exception occurred and the task was not cancelled;
            // on an error nothing is shown.
            if(goterr==false&&!isCancelled())
            {
            	if(jsonStr.contains("notFoundss")){MyToast.makeText(getActivity(), Z_Farsi.Convert("شماره همراه یا رمز عبور اشتباه است"));}
            	else{fill();}
            }
        }
    }
	
	private class postdata extends AsyncTask<String, String, String> {
        
        Boolean goterr=false;String uid;String passw;
        @Override
        protected void onPreExecute() {
               super.onPreExecute();
               pDialog = new ProgressDialog(getActivity());
               pDialog.setMessage(Z_Farsi.Convert(Z_Farsi.Convert("در حال ارسال اطلاعات")));
               pDialog.setCancelable(true);
               pDialog.show();
               // uid and password are read on the UI thread from the preferences that Getdata
               // refreshed; a missing uid defaults to "0".
               uid = settings.getString("uid", "0");
               passw = settings.getString("p", "");
        }

		@Override
		protected String doInBackground(String... params) {
			
			int responseCode;
			HttpResponse response;
			String responseBody = "";
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("https://app.example/getEditProfile.php");
			try
			{
				 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
				 // Text fields are sent as typed; tahol, jensiyat and ostan go as spinner
				 // positions, while the county goes as the id looked up through shahrestanid.
				 nameValuePairs.add(new BasicNameValuePair("name",name.getText().toString()));
				 nameValuePairs.add(new BasicNameValuePair("famil",famil.getText().toString()));
				 nameValuePairs.add(new BasicNameValuePair("email",email.getText().toString()));
				 nameValuePairs.add(new BasicNameValuePair("p",passw));
				 nameValuePairs.add(new BasicNameValuePair("uid",uid));
				 nameValuePairs.add(new BasicNameValuePair("sen",sen.getText().toString()));
				 nameValuePairs.add(new BasicNameValuePair("tahol",Integer.toString(tahol.getSelectedItemPosition())));
				 nameValuePairs.add(new BasicNameValuePair("jensiyat",Integer.toString(jensiyat.getSelectedItemPosition())));
				 nameValuePairs.add(new BasicNameValuePair("ostan",Integer.toString(ostan.getSelectedItemPosition())));
				 nameValuePairs.add(new BasicNameValuePair("shahrestan", Integer.toString(shahrestanid[shahrestan.getSelectedItemPosition()])));

				 // The form body is encoded as UTF-8 so non-Latin text reaches the server intact.
				 UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);         				        				 		 
		         httppost.setEntity(urlEncodedFormEntity); 
		         response = httpclient.execute(httppost);
		         responseCode = response.getStatusLine().getStatusCode();
		         // Only status 200 reads the body. Any other status leaves responseBody empty
		         // without setting goterr, so onPostExecute matches neither reply and shows
		         // nothing.
		         switch (responseCode){
		                case HttpStatus.SC_OK:
		                       HttpEntity entity = response.getEntity();
		                       if (entity != null) {responseBody = EntityUtils.toString(entity);}
		                       break;
		         }		         
			}
			catch (Exception e) {goterr=true;}
			// After an exception this is still the empty string, but goterr routes onPostExecute
			// to the error toast.
			return responseBody;
		}

        
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (pDialog.isShowing()){
				if (pDialog!=null){pDialog.dismiss();}}
            if(goterr==false&&!isCancelled())
            {   
                	// The server answers "noUser" for rejected data and "ok" for success; other
                	// replies are ignored.
                	if(result.equals("noUser")){MyToast.makeText(getActivity(), Z_Farsi.Convert("اطلاعات اشتباه است"));}
                	else if(result.equals("ok")){
                		MyToast.makeText(getActivity(), Z_Farsi.Convert("اطلاعات با موفقیت ویرایش شد"));
                		// Saves the submitted values in the same form Getdata stores and fill
                		// reads: tahol and jensiyat as int positions, and the province position
                		// and city id as strings in ostan2 and city2.
                		SharedPreferences.Editor pref = settings.edit();
                		pref.putString("email",email.getText().toString());
        				pref.putString("name",name.getText().toString());
        				pref.putString("famil",famil.getText().toString());
        				pref.putString("sen",sen.getText().toString());
        				pref.putInt("tahol",tahol.getSelectedItemPosition());
        				pref.putInt("jensiyat",jensiyat.getSelectedItemPosition());
        				pref.putString("ostan2",Integer.toString(ostan.getSelectedItemPosition()));
 				        pref.putString("city2",Integer.toString(shahrestanid[shahrestan.getSelectedItemPosition()]));
        				pref.putBoolean("editedProfile", true);
        				pref.commit();
                		// Opens Profiles and finishes the host activity, so it is removed from the
                		// back stack.
                		startActivity(new Intent(getActivity(),Profiles.class));
                    	getActivity().finish();
                	}
                
            }
            else if(goterr==true){MyToast.makeText(getActivity(), Z_Farsi.Convert("اشکالی به وجود آمده است . مجددا سعی کنید"));}
            
        }
    }
	
	
	private class getCities extends AsyncTask<Void, Void, Void> {
   		
   		/**
   		 * Shadows the fragment's contacts and TAG_CONTACTS; this task's array holds only
   		 * downloaded city rows.
   		 */
   		JSONArray contacts = null;
   		
        private static final String TAG_CONTACTS = "contacts";
        
        DatabaseHandler db5;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The handler opened here stays open through doInBackground, where the rows are
            // inserted.
            db5 = new DatabaseHandler(getActivity());
    		db5.open();
    		// Existing cities are removed before the download, so a failed download leaves the
    		// table empty; the next start then counts fewer than 100 and downloads again.
    		db5.removeCities();
            // Showing progress dialog
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage(Z_Farsi.Convert("در حال دریافت اطلاعات"));
            pDialog.setCancelable(true);
            pDialog.show();
 
        }
 
        @Override
        protected Void doInBackground(Void... arg0) {
            Spots_tab1_json sh= new Spots_tab1_json();
    		
            String jsonStr = sh.makeServiceCall("http://app.example/getCities.php", Spots_tab1_json.GET);
            try
            {
            	// A null response skips the loop. Each row's province must parse as an int, and a
            	// row that fails to insert is skipped without stopping the rest.
            	if (jsonStr != null) {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    contacts = jsonObj.getJSONArray(TAG_CONTACTS);
                    for (int i = 0; i < contacts.length(); i++) {
                        JSONObject c = contacts.getJSONObject(i);
                    
                        String id = new String(c.getString("id").getBytes("ISO-8859-1"),"UTF-8");
                        String name = new String(c.getString("name").getBytes("ISO-8859-1"),"UTF-8");
                        String province = new String(c.getString("province").getBytes("ISO-8859-1"),"UTF-8");
                        try{db5.insertOstan(id,name,Integer.parseInt(province));}catch(Exception e){}
                    }
            	}
            } catch (Exception e){}
            return null;
        }
 
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pDialog != null && pDialog.isShowing()){
                  pDialog.dismiss();
            }
            // makeMain runs whether or not the download succeeded, so the profile form still
            // opens.
            makeMain();
        }
   	}
    
}
