/*
 * Runs a one-shot background sync each time the service is started while a network is available.
 * onStartCommand launches several AsyncTasks against the backend. An update check may download and
 * offer a new APK. A category-stamp check can chain a category rebuild, then a city rebuild, then
 * a form-category rebuild. Two per-user counters are fetched when a uid is stored. The tasks share
 * the "settings" SharedPreferences file, and several open their own DatabaseHandler. Results land
 * in keys such as needUpdate, lastCat, nummoaref and mojudi, and exceptions inside the tasks are
 * mostly caught and ignored, leaving stored values unchanged.
 */
package ir.nornelor.goblin;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Services extends Service{
	
	 
	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
		 // Nothing is scheduled while offline, and because START_NOT_STICKY is returned either
		 // way, the system will not restart the service on its own after killing it.
		 if(NetworkAvailable.isNetworkAvailable(this))
		 {
			 
			 
			 DatabaseHandler db = new DatabaseHandler(this);
			  if(!db.isOpen())
					db.open();
			  
			  // Fewer than five stored rows triggers a refetch of the form categories: with 3 rows
			  // getSubcat runs, with 5 or more it is skipped here.
			  if(db.getcountExtras()<5)
				  new getSubcat().execute();
			  
			  // getSubcat has already created and opened its own handler, because onPreExecute
			  // runs synchronously inside execute() on this thread, so closing this one does not
			  // affect it.
			  db.close();
			  // The order of these four does not change the results: each writes different
			  // preference keys, and only Stats and Async can start follow-up tasks.
			  try{
				  new NumMoaref().execute();
				  new Stats().execute();
				  new Async().execute();
				  new Mojudi().execute();
			  }catch(Exception e)
			  {
				  
			  }
		 }
		return Service.START_NOT_STICKY;
	    }

	 @Override
	    public IBinder onBind(Intent intent) {
	        // Binding is not supported; the service can only be started.
	        return null;
	    }
	 /**
	  * Update check: reads the newest version code from the backend as plain text and compares it
	  * with the installed versionCode.
	  */
	 public class Async extends AsyncTask<Void, Void, Void>  {
		 	/**
		 	 * Stays empty when the request fails, which makes parseInt throw in onPostExecute so
		 	 * no update is attempted.
		 	 */
		 	String html="";
		    @Override
		    protected Void doInBackground(Void... voids) {
		     
		        HttpClient httpClient = new DefaultHttpClient();

		        HttpGet httpGet = new HttpGet("http://backend.example/getLastUpdate.php");
		        HttpResponse httpResponse;

		        InputStream inputStream;
		        BufferedReader bufferedReader;
		        try {

		            httpResponse = httpClient.execute(httpGet);
		            inputStream = httpResponse.getEntity().getContent();
		            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		            StringBuilder stringBuilder = new StringBuilder();
		            String bufferedStrChunk = null;
		            // readLine drops line terminators, so a body of "13\n" becomes "13", which
		            // parseInt accepts.
		            while((bufferedStrChunk = bufferedReader.readLine()) != null){
		                stringBuilder.append(bufferedStrChunk);
		            }

		            inputStream.close();

		            html = stringBuilder.toString();

		        } catch (Exception e) {

		        }

		        return null;
		    }

		    @Override
		    protected void onPostExecute(Void aVoid) {
		        super.onPostExecute(aVoid);
		        Integer localVersion = 0;
			
			try {
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				localVersion = packageInfo.versionCode;
				// The body must be a bare integer; an HTML error page or extra text throws
				// NumberFormatException, caught below. With installed version 12, a response of 13
				// starts the download, while 12 or 11 does nothing.
				int newestVersion = Integer.parseInt(html);
				if(newestVersion>localVersion){
					new getNewVersion().execute();
					// needUpdate is set as soon as a newer version is known, before the download
					// finishes; getNewVersion clears it only after it launches the installer.
					SharedPreferences settings = getSharedPreferences("settings", 0);
					SharedPreferences.Editor pref = settings.edit();
					pref.putBoolean("needUpdate", true);
					pref.commit();
				}
				
			} catch (Exception e) {
				
				
			}
		    }
		}
	 /**
	  * Category-stamp check: fetches a value from stats.php and, if it differs from the lastCat
	  * string saved by GetCats, rebuilds the categories.
	  */
	 public class Stats extends AsyncTask<Void, Void, Void>  {
		    String html="";
		    @Override
		    protected Void doInBackground(Void... voids) {
		     
		        HttpClient httpClient = new DefaultHttpClient();

		        HttpGet httpGet = new HttpGet("http://backend.example/stats.php");
		        HttpResponse httpResponse;

		        InputStream inputStream;
		        BufferedReader bufferedReader;
		        try {

		            httpResponse = httpClient.execute(httpGet);
		            inputStream = httpResponse.getEntity().getContent();
		            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		            StringBuilder stringBuilder = new StringBuilder();
		            String bufferedStrChunk = null;
		            while((bufferedStrChunk = bufferedReader.readLine()) != null){
		                stringBuilder.append(bufferedStrChunk);
		            }

		            inputStream.close();

		            html = stringBuilder.toString();

		        } catch (Exception e) {

		        }

		        return null;
		    }

		    @Override
		    protected void onPostExecute(Void aVoid) {
		        super.onPostExecute(aVoid);
		        SharedPreferences settings = getSharedPreferences("settings", 0);
		        if(html != null && html.length() > 0){
		        	// Compared as strings, with "0" when nothing is stored: stored "7" against a
		        	// response of "8" starts GetCats, an equal value does nothing, and a failed
		        	// request starts nothing.
		        	if(!html.equals(settings.getString("lastCat", "0") ) )
		        	new GetCats().execute();
		        	
		        }
		    }
		}
	 /**
	  * Downloads the update APK into app-private storage, accepts it only if its package name and
	  * signing set match the installed app, then opens the system installer on it.
	  */
	 public class getNewVersion extends AsyncTask<Void, Void, Void> { 
	     /**
	      * Becomes true on any download exception or signature mismatch; onPostExecute launches
	      * the installer only while it is still false.
	      */
	     Boolean gotErr = false;

	        @Override
	        protected Void doInBackground(Void... params) {
	            String url = "http://backend.example/update.apk";
	            // Absolute path of the file that openFileOutput("app.apk") writes under
	            // getFilesDir(); the signature check and the installer Uri both point at this same
	            // file.
	            String FileName=getFilesDir()+"/app.apk";
	            int count = 0;
	            try {
	                BufferedInputStream in = new BufferedInputStream(new URL(url).openStream());
	                FileOutputStream fos = openFileOutput("app.apk", MODE_WORLD_READABLE);
	                BufferedOutputStream bout = new BufferedOutputStream(fos,1024);
	                byte[] data = new byte[1024];
	                // read returns -1 at end of stream, which ends the loop; a read of zero bytes
	                // writes nothing and simply loops again.
	                while((count = in.read(data,0,1024))>=0){
	                bout.write(data,0,count);
	                }
	                fos.flush();
	                bout.flush();
	                fos.close();
	                bout.close();
	                in.close();
	                // Checked only after the streams are closed, so PackageManager parses the
	                // complete archive.
	                if(!isSignedLikeThisApp(FileName))
	                	gotErr = true;
	            } catch (Exception e) {
	                gotErr = true;
	            }

	            return null;
	        }
	        /**
	         * Returns true only when the archive parses, declares this app's package name and
	         * carries the same set of signatures as the installed package; an empty signature list
	         * on either side or any exception gives false.
	         */
	        private boolean isSignedLikeThisApp(String path) {
	        	try {
	        		PackageManager pm = getPackageManager();
	        		PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
	        		if(archive == null || archive.signatures == null || archive.signatures.length == 0
	        				|| !getPackageName().equals(archive.packageName))
	        			return false;
	        		PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
	        		if(installed.signatures == null || installed.signatures.length == 0)
	        			return false;
	        		// HashSet equality ignores order and duplicates: archive {A,B} matches
	        		// installed {B,A}, but {A} does not match {A,B}.
	        		return new HashSet<Signature>(Arrays.asList(archive.signatures))
	        				.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
	        	} catch (Exception e) {
	        		return false;
	        	}
	        }
	        @Override
	        protected void onPostExecute(Void result){
	            super.onPostExecute(result);
	            // The installer opens only for a verified download in a task that was not
	            // cancelled; the system installer then asks the user to confirm.
	            if(!gotErr & !isCancelled()){
	                Intent intent = new Intent(Intent.ACTION_VIEW);
	                intent.setDataAndType(Uri.fromFile(new File(getFilesDir()+"/app.apk")),"application/vnd.android.package-archive");
	                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
	                // Service context, not from an Activity.
	                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                startActivity(intent);
	                SharedPreferences settings = getSharedPreferences("settings", 0);
	    			SharedPreferences.Editor pref = settings.edit();
	    			// Cleared once the installer has been shown, not after an install succeeds, so
	    			// a declined install leaves needUpdate false until the next check.
	    			pref.putBoolean("needUpdate", false);
	    			pref.commit();
	            }
	        }
	    }
	 /**
	  * Fetches a per-user number for the stored uid and saves it as the "nummoaref" preference
	  * string.
	  */
	 public class NumMoaref extends AsyncTask<Void, Void, Void>  {
		 	/**
		 	 * Filled in onPreExecute on the calling thread, so doInBackground and onPostExecute
		 	 * read the same SharedPreferences object.
		 	 */
		 	SharedPreferences settings;
		    String html="";
		    @Override
		    protected void onPreExecute() {
		        super.onPreExecute();
		        settings = getSharedPreferences("settings", 0);
		    }
		    @Override
		    protected Void doInBackground(Void... voids) {
		    	try{
		    		// A uid of "0", which is also the default when none is stored, means no
		    		// request is made and html stays empty, so onPostExecute writes nothing.
		    		if(settings.getString("uid", "0").equals("0"))
			    		return null;
		        HttpClient httpClient = new DefaultHttpClient();

		        HttpGet httpGet = new HttpGet("http://backend.example/getnumMoaref.php?id="+settings.getString("uid", "0"));
		        HttpResponse httpResponse;

		        InputStream inputStream;
		        BufferedReader bufferedReader;
		      
		            httpResponse = httpClient.execute(httpGet);
		            inputStream = httpResponse.getEntity().getContent();
		            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		            StringBuilder stringBuilder = new StringBuilder();
		            String bufferedStrChunk = null;
		            while((bufferedStrChunk = bufferedReader.readLine()) != null){
		                stringBuilder.append(bufferedStrChunk);
		            }

		            inputStream.close();

		            html = stringBuilder.toString();

		        } catch (Exception e) {

		        }

		        return null;
		    }

		    @Override
		    protected void onPostExecute(Void aVoid) {
		        super.onPostExecute(aVoid);
		        try{
		        if(html != null && !isCancelled() && html.length() > 0)
			    	if(Integer.parseInt(html) >0 && !html.contains("<HTML>")){
			    		SharedPreferences.Editor pref = settings.edit();
		    			pref.putString("nummoaref",html);
		    			pref.commit();
			    	}
		        }catch(Exception e)
		        {}
		    }
		}
	 /**
	  * Same flow as NumMoaref against getMojudi.php: a positive integer response is stored under
	  * "mojudi".
	  */
	 public class Mojudi extends AsyncTask<Void, Void, Void>  {
		    SharedPreferences settings;
		    String html="";
		    @Override
		    protected void onPreExecute() {
		        super.onPreExecute();
		        settings = getSharedPreferences("settings", 0);
		    }
		    @Override
		    protected Void doInBackground(Void... voids) {
		    	try{
		    		// No request is made unless a uid other than "0" is stored.
		    		if(settings.getString("uid", "0").equals("0"))
			    		return null;
		        HttpClient httpClient = new DefaultHttpClient();

		        HttpGet httpGet = new HttpGet("http://backend.example/getMojudi.php?id="+settings.getString("uid", "0"));
		        HttpResponse httpResponse;

		        InputStream inputStream;
		        BufferedReader bufferedReader;
		        
		    	
		            httpResponse = httpClient.execute(httpGet);
		            inputStream = httpResponse.getEntity().getContent();
		            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		            StringBuilder stringBuilder = new StringBuilder();
		            String bufferedStrChunk = null;
		            while((bufferedStrChunk = bufferedReader.readLine()) != null){
		                stringBuilder.append(bufferedStrChunk);
		            }

		            inputStream.close();

		            html = stringBuilder.toString();

		        } catch (Exception e) {

		        }

		        return null;
		    }

		    @Override
		    protected void onPostExecute(Void aVoid) {
		        super.onPostExecute(aVoid);
		    
		       
		        try{
		        if(html != null && !isCancelled() && html.length() > 0)
			    	if(Integer.parseInt(html) >0 && !html.contains("<HTML>")){
			    		SharedPreferences.Editor pref = settings.edit();
		    			pref.putString("mojudi",html);
		    			pref.commit();
			    	       
				   	}
		        }catch(Exception e)
		        {}
		    }
		}
	 /**
	  * Replaces the rows handled by removeExtras and insertSubCats with the "contacts" array
	  * returned by getFormCats.php.
	  */
	 private class getSubcat extends AsyncTask<Void, Void, Void> {
    	private static final String TAG_CONTACTS = "contacts";
	 	DatabaseHandler db;
		JSONArray contacts = null;
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			db = new DatabaseHandler(Services.this);
		    if(!db.isOpen())
		    	db.open();
		    
		    
		}
 
		@Override
		protected Void doInBackground(Void... arg0) {
			// Creating service handler class instance
			Spots_tab1_json sh = new Spots_tab1_json();
 
			// Making a request to url and getting response
			String jsonStr = sh.makeServiceCall("http://backend.example/getFormCats.php", Spots_tab1_json.GET);
 
			
				try {
					if(jsonStr!=null)
					{
					JSONObject jsonObj = new JSONObject(jsonStr);
 
					// Getting JSON Array node
					contacts = jsonObj.getJSONArray(TAG_CONTACTS);
					// Old rows are removed only after the JSON has parsed and the contacts array
					// was found, so a malformed response leaves them in place; a failure later in
					// the loop leaves a partial set.
					db.removeExtras();
					String onvan,catid,id,types,list;
					// looping through All Contacts
					for (int i = 0; i < contacts.length(); i++) {
						JSONObject c = contacts.getJSONObject(i);
						
						// Re-encoding as ISO-8859-1 and decoding as UTF-8 turns each char back
						// into one byte and rebuilds UTF-8 text: the two chars U+00D8 U+00A7
						// become the single letter U+0627.
						onvan = new String(c.getString("onvan").getBytes("ISO-8859-1"), "UTF-8");
						catid = new String(c.getString("catid").getBytes("ISO-8859-1"), "UTF-8");
						id = new String(c.getString("id").getBytes("ISO-8859-1"), "UTF-8");
						types = new String(c.getString("types").getBytes("ISO-8859-1"), "UTF-8");
						list = new String(c.getString("list").getBytes("ISO-8859-1"), "UTF-8");
						
						try{
							// A failed insert clears every row inserted so far while the loop
							// keeps going, so only rows after the last failure remain.
							db.insertSubCats(id, catid, onvan, types,list);
						}catch(Exception e){db.removeExtras();}
						}
					}
				} catch (JSONException e) {
					
				} catch (UnsupportedEncodingException e) {
					
					}
				
			
			return null;
		}
 
		
		
	}
	 /**
	  * Replaces the stored city list with the one from getCities.php.
	  */
	 private class getCities extends AsyncTask<Void, Void, Void> {
		    private static final String TAG_CONTACTS = "contacts";
		    DatabaseHandler db;
		    JSONArray contacts = null;

		    @Override
		    protected void onPreExecute() {
		    	super.onPreExecute();
		    	db = new DatabaseHandler(Services.this);
		    	if(!db.isOpen())
		    		db.open();
		    }

		    @Override
		    protected Void doInBackground(Void... arg0) {
		    	Spots_tab1_json sh = new Spots_tab1_json();
		    	String jsonStr = sh.makeServiceCall("http://backend.example/getCities.php", Spots_tab1_json.GET);
		    	try {
		    		if(jsonStr!=null)
		    		{
		    			JSONObject jsonObj = new JSONObject(jsonStr);

		    			// Getting JSON Array node
		    			contacts = jsonObj.getJSONArray(TAG_CONTACTS);
		    			db.removeCities();
		    			String id,name,province;
		    			for (int i = 0; i < contacts.length(); i++) {
		    				JSONObject c = contacts.getJSONObject(i);

		    				id = new String(c.getString("id").getBytes("ISO-8859-1"), "UTF-8");
		    				name = new String(c.getString("name").getBytes("ISO-8859-1"), "UTF-8");
		    				province = new String(c.getString("province").getBytes("ISO-8859-1"), "UTF-8");
		    				try{
		    				// province has to be an integer string; a row whose province fails to
		    				// parse, or whose insert fails, is skipped without touching the
		    				// others.
		    				db.insertOstan(id, name, Integer.parseInt(province));
		    				} catch (Exception e) {
		    				}
		    			}
		    		}
		    	} catch (JSONException e) {
		    	} catch (UnsupportedEncodingException e) {
		    	}
		        return null;
		    }

		    @Override
		    protected void onPostExecute(Void result) {
		        super.onPostExecute(result);
		        // Chains the form-category refresh even when this fetch failed, so getSubcat also
		        // runs at the end of GetCats → getCities.
		        new getSubcat().execute();
		    }
		}
	 /**
	  * Rebuilds categories and subcategories from getCats.php; on success it saves the server's
	  * lastCats stamp, so Stats stops rebuilding until that value changes, and then chains
	  * getCities.
	  */
	 private class GetCats extends AsyncTask<Void, Void, Void> {
		    private static final String TAG_CONTACTS = "contacts";

			DatabaseHandler db;
			JSONArray contacts = null;
			/**
			 * Overwritten on every element, so it ends up holding the lastCats field of the final
			 * array element.
			 */
			int lastCat=0;
			/**
			 * Set for a null response, malformed JSON or a non-numeric number field; it blocks the
			 * preference update and the getCities chain.
			 */
			Boolean goterr=false;
			@Override
			protected void onPreExecute() {
				
				super.onPreExecute();
				db = new DatabaseHandler(Services.this);
			    if(!db.isOpen())
			    	db.open();
				
			}
	 
			@Override
			protected Void doInBackground(Void... arg0) {
				// Creating service handler class instance
				Spots_tab1_json sh = new Spots_tab1_json();
	 
				// Making a request to url and getting response
				String jsonStr = sh.makeServiceCall("http://backend.example/getCats.php", Spots_tab1_json.GET);
	 
				if(jsonStr!=null)
				{
					try {
						JSONObject jsonObj = new JSONObject(jsonStr);
			 
						// Getting JSON Array node
						contacts = jsonObj.getJSONArray(TAG_CONTACTS);
						db.removeCats_va_subcats();
						String name,img,id,parrent_id,order;
						
						for (int i = 0; i < contacts.length(); i++) {
							JSONObject c = contacts.getJSONObject(i);
							
							name = new String(c.getString("name").getBytes("ISO-8859-1"), "UTF-8");
							img = new String(c.getString("img").getBytes("ISO-8859-1"), "UTF-8");
							id = new String(c.getString("id").getBytes("ISO-8859-1"), "UTF-8");
							parrent_id = new String(c.getString("parrent_id").getBytes("ISO-8859-1"), "UTF-8");
							// Every category is stored with order 0.
							order ="0";
							if(order==null || order.length()==0)
								order="200";
							try{
							db.insertCats(name, img, id,Integer.parseInt(parrent_id),Integer.parseInt(order));
							}catch(Exception e)
							{
								// As in getSubcat, a failed insert clears categories and
								// subcategories and the loop continues, so only the rows after it
								// remain.
								db.removeCats_va_subcats();
								
							}
							// A missing or non-numeric lastCats aborts the loop through the catch
							// blocks below and sets goterr, leaving the categories only partly
							// rebuilt.
							lastCat = Integer.parseInt(new String(c.getString("lastCats").getBytes("ISO-8859-1"), "UTF-8"));
							}
						} catch (JSONException e) {goterr = true;} catch (UnsupportedEncodingException e) {goterr = true;
							} catch (NumberFormatException e) {goterr = true;}
				}else
					goterr = true;
				
				return null;
			}
	 
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				
				// Only a fully parsed response updates lastCat: a final element with lastCats "8"
				// stores "8", which the next Stats run compares with its fetched value.
				if(!isCancelled() && !goterr){
					
					SharedPreferences settings = getSharedPreferences("settings", 0);
					SharedPreferences.Editor pref = settings.edit();
					pref.putBoolean("firstTime", false);
					pref.putString("lastCat", Integer.toString(lastCat));
					pref.commit();
			  	  // Closed here before getCities opens a handler of its own.
			  	  if(db.isOpen())
						db.close();
					new getCities().execute();
					
				}
				
			}
			
		}
	 
	 
	 
}
