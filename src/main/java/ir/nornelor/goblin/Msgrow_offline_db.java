/*
 * Shows the stored messages for the ad id passed in the intent. It downloads them from a web
 * service first when the local query comes back empty, and lets the user delete a message
 * (locally, then on the server) or copy its text. onCreate reads the logged-in uid from the
 * "settings" preferences and builds the list only when that uid is positive. getMsges fills the
 * local table and then binds the adapter itself. The fields db, cursor, adapter, pDialog and adId
 * are shared with the tasks' UI-thread callbacks, so declare() must run before any of them.
 */
package ir.nornelor.goblin;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Msgrow_offline_db extends DrawerActivity {
    /**
     * Set from db.getAdIdForMsg(adId) whenever a list is bound, and sent as the id parameter of
     * postdata's request; stays 0 until then.
     */
    int id = 0;

    /**
     * Parsed from the "uid" preference; 0 means nobody is logged in, which skips building the list
     * entirely.
     */
    int uid = 0;

    SharedPreferences settings;

    DatabaseHandler db;

    Cursor cursor;

    /**
     * Set to true by postdata when its request throws, and read in its onPostExecute to choose the
     * error toast over the success path.
     */
    Boolean goterr = false;

    /**
     * Taken from the intent extra "id" and used as the key of every getAllMessages query,
     * including the ones made after a send or a delete.
     */
    int adId;

    ListView lv;

    getListMessages adapter;

    Button bt;

    Typeface typeface;

    EditText msg;

    /**
     * Shared by getMsges and postdata, so it refers to whichever task started last; onStop
     * dismisses it if it is still showing.
     */
    ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sharjrequest);
        // declare() opens db here; makeAllMsgReaded below needs it even when uid is 0 and no list
        // is built.
        declare();
        checkLogin();
        if (uid > 0) {
            try {
                // getExtras() gives null when the intent has no extras, so the call throws and the
                // catch falls back to 0; a missing "id" key also yields 0 from getInt.
                adId = getIntent().getExtras().getInt("id");
            } catch (Exception e) {
                adId = 0;
            }
            MakeListofMessages();
        }
        // Runs whether or not a user is logged in, marking the stored messages read before they
        // are shown.
        db.makeAllMsgReaded();
        actionbar();

        // cancelAll clears every notification this app has posted, not only the message ones.
        NotificationManager notifies = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notifies.cancelAll();

    }

    /**
     * A non-empty local result is bound at once; a null or empty cursor starts getMsges, which
     * queries again and binds the adapter itself once the download is stored.
     */
    private void MakeListofMessages() {
        cursor = db.getAllMessages(adId);
        if (cursor == null || cursor.getCount() <= 0) {
            new getMsges().execute();
        } else {
            id = db.getAdIdForMsg(adId);
            adapter = new getListMessages(this, cursor);
            lv.setAdapter(adapter);
        }
    }

    /**
     * Fetches the current user's messages as a JSON object with a "contacts" array and stores each
     * entry locally. It uses its own DatabaseHandler, opened in onPreExecute, rather than the
     * activity's db field.
     */
    private class getMsges extends AsyncTask<Void, Void, Void> {
        DatabaseHandler db;

        private static final String TAG_CONTACTS = "contacts";
        // contacts JSONArray
        JSONArray contacts = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(Msgrow_offline_db.this);
            pDialog.setMessage(Z_Farsi.Convert("در حال دریافت اطلاعات"));
            pDialog.setCancelable(true);
            pDialog.show();
            db = new DatabaseHandler(Msgrow_offline_db.this);
            if (!db.isOpen()) db.open();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            Spots_tab1_json sh = new Spots_tab1_json();

            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall("https://api.example/getMsges.php?id=" + settings.getString("uid", "0"), Spots_tab1_json.GET);
            // Any parse or decoding failure is swallowed; rows inserted before the failure remain,
            // and onPostExecute still queries and binds whatever is stored.
            try {
                if (jsonStr != null) {
                    // Getting JSON Array node
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    contacts = jsonObj.getJSONArray(TAG_CONTACTS);

                    // looping through All Contacts
                    for (int i = 0; i < contacts.length(); i++) {
                        JSONObject c = contacts.getJSONObject(i);

                        String msg = c.getString("msg");
                        String id = c.getString("id");
                        String date = c.getString("date");

                        // Each string's characters are turned back into bytes as ISO-8859-1 and
                        // re-read as UTF-8, so two characters whose codes equal the two UTF-8
                        // bytes of one letter become that single letter.
                        msg = new String(msg.getBytes("ISO-8859-1"), "UTF-8");
                        id = new String(id.getBytes("ISO-8859-1"), "UTF-8");
                        date = new String(date.getBytes("ISO-8859-1"), "UTF-8");

                        // One local row per contact; only id, msg and date come from the response,
                        // and the other arguments are fixed values.
                        db.insertMsg2(id, "0", "0", msg, "", "", date, 0, "");
                    }
                }
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // If the table is still empty here, no adapter is set and the list stays blank.
            cursor = db.getAllMessages(adId);
            if (cursor != null && cursor.getCount() > 0) {
                id = db.getAdIdForMsg(adId);
                adapter = new getListMessages(Msgrow_offline_db.this, cursor);
                lv.setAdapter(adapter);
            }
        }

    }

    /**
     * Posts the text of msg as the UTF-8 form field "msg", with id and uid in the query string.
     * The response body is returned only for HTTP 200; any other status returns an empty string.
     */
    private class postdata extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(Msgrow_offline_db.this);
            pDialog.setMessage(Z_Farsi.Convert("در حال ارسال پیام"));
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            String object = "";
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("https://api.example/getMsgPrivate.php?f=example-studio&id=" + id + "&uid=" + uid);
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                nameValuePairs.add(new BasicNameValuePair("msg", msg.getText().toString()));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // UTF-8 form encoding keeps non-Latin message text intact in the request body.
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
                httppost.setEntity(entity);
                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);

                // Statuses other than 200 leave object empty, so the "ok" check in onPostExecute
                // fails and no toast is shown.
                int responseStatus = response.getStatusLine().getStatusCode();
                switch (responseStatus) {
                    case HttpStatus.SC_OK:
                        HttpEntity Rentity = response.getEntity();
                        if (Rentity != null) {
                            object = EntityUtils.toString(Rentity);
                        }
                        break;
                    default:

                }

            } catch (Exception e) {
                goterr = true;
            }
            return object;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (pDialog.isShowing() && pDialog != null) {
                pDialog.dismiss();
            }
            // Success needs no exception and a body containing "ok". Every "ok" is removed and the
            // remainder is stored with the message; for example, a body of "ok12:30" stores
            // "12:30".
            if (!goterr && !isCancelled()) {
                if (result.contains("ok")) {
                    int id = db.getAdIdForMsg(adId);
                    // The sent message is written locally so that updateUI can show it without
                    // downloading the list again.
                    db.insertMsg(Integer.toString(uid) + "", id + "", msg.getText().toString(), "", "", result.replace("ok", ""), 1, "user");
                    msg.setText("");
                    adapter.updateUI();
                    // Posting defers the selection until the list has taken the new cursor, so
                    // getCount includes the new row and the last message scrolls into view.
                    lv.post(new Runnable() {
                        @Override
                        public void run() {
                            // Select the last row so it will scroll into view...
                            lv.setSelection(lv.getCount() - 1);
                        }
                    });
                }
            } else if (goterr) {
                MyToast.makeText(Msgrow_offline_db.this,Z_Farsi.Convert("اشکالی به وجود آمده است . مجددا سعی کنید"));
            }
        }
    }

    private void checkLogin() {
        SharedPreferences settings = getSharedPreferences("settings", 0);
        // A missing key yields "0", leaving uid at 0 so onCreate builds no list.
        uid = Integer.parseInt(settings.getString("uid", "0"));
    }

    private void sendMessage() {
        try {
            bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A message of 6 or more characters starts postdata; 5 or fewer only shows a
                    // toast.
                    if (msg.getText().length() > 5) {
                        new postdata().execute();
                    } else {
                        MyToast.makeText(Msgrow_offline_db.this,Z_Farsi.Convert("طول پیام کوتاه است"));
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    private void declare() {
        settings = getSharedPreferences("settings", 0);
        typeface = Typeface.createFromAsset(getAssets(), "yekan.ttf");
        lv = (ListView) findViewById(R.id.listView1);
        db = new DatabaseHandler(this);
        if (!db.isOpen()) {
            db.open();
        }

    }

    /**
     * Binds each row of the getAllMessages cursor by fixed column positions: 0 is the row id, 1 is
     * compared with uid, 3 is the text and 6 is the date. Reordering the table's columns breaks
     * the binding.
     */
    public class getListMessages extends CursorAdapter {

        public getListMessages(Context context, Cursor c) {
            super(context, c);

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.sharjrow, parent, false);
            // The holder is stored in the row's tag, so bindView reuses the looked-up child views
            // when a row is recycled.
            ViewHolder holder = new ViewHolder(row);
            row.setTag(holder);
            return row;
        }

        /**
         * Queries the table again for adId and swaps in the new cursor, so inserts and deletes
         * show up without rebuilding the adapter.
         */
        private void updateUI() {
            swapCursor(db.getAllMessages(adId));
            notifyDataSetChanged();
        }

        public class ViewHolder {
            TextView tvMsg;
            TextView tvDates;
            TextView tvdel;
            LinearLayout ln;

            public ViewHolder(View row) {
                super();
                tvMsg = (TextView) row.findViewById(R.id.msg);
                tvDates = (TextView) row.findViewById(R.id.dates);
                tvdel = (TextView) row.findViewById(R.id.types);
                ln = (LinearLayout) row.findViewById(R.id.msgfrom);
            }
        }

        @Override
        public void bindView(View v, Context context, Cursor c) {
            final ViewHolder holder = (ViewHolder) v.getTag();
            holder.tvMsg.setText(c.getString(3));
            holder.tvDates.setText(c.getString(6));
            holder.tvdel.setText(Z_Farsi.Convert("حذف"));
            holder.tvdel.setTextColor(Color.RED);
            // The row id is kept as an Integer tag, and the delete handlers read it back as a
            // string.
            holder.tvdel.setTag(c.getInt(0));
            holder.tvdel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Msgrow_offline_db.this);
                    builder.setMessage(Z_Farsi.Convert("آیا از حذف این پیام مطمئن هستید؟"));
                    builder.setPositiveButton(Z_Farsi.Convert("بله"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The local delete happens first and does not wait for the server; if
                            // delmsg fails, only a toast appears and the row stays gone locally.
                            db.delmsg(holder.tvdel.getTag().toString());
                            new delmsg(holder.tvdel.getTag().toString()).execute();
                            updateUI();
                        }
                    });
                    builder.setNegativeButton(Z_Farsi.Convert("نه"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.show();
                    // The message TextView exists only after show(), so it is looked up afterwards
                    // and given right alignment and the app font.
                    TextView messageText = (TextView) alert.findViewById(android.R.id.message);
                    messageText.setGravity(Gravity.RIGHT);
                    messageText.setTypeface(typeface);
                }
            });
            holder.tvMsg.setTag(c.getString(3));
            holder.tvMsg.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // Copying happens only on Honeycomb and later; returning false leaves the long
                    // click unconsumed.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        ClipboardManager _clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        _clipboard.setText(holder.tvMsg.getTag().toString());
                        MyToast.makeText(Msgrow_offline_db.this,Z_Farsi.Convert("متن در کلیپ بورد کپی شد"));
                    }
                    return false;
                }
            });
            // Rows whose column 1 equals the logged-in uid get the highlight colour; all others
            // are transparent, which also resets recycled rows.
            if (c.getInt(1) == uid) {// my message
                holder.ln.setBackgroundColor(getResources().getColor(R.color.student));
            } else {
                holder.ln.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Replaces the action bar with a custom view that holds the drawer, search, ding and new-ad
     * buttons, with the title in the app font.
     */
    private void actionbar() {
        final ActionBar actionBar = getSupportActionBar();
        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View mCustomView = inflator.inflate(R.layout.actionbar, null);

        ImageView nDrawer = (ImageView) mCustomView.findViewById(R.id.imageView4);
        nDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerActivity.open();
            }
        });

        TextView titlebar = (TextView) mCustomView.findViewById(R.id.textVieww1);
        titlebar.setTypeface(typeface, Typeface.BOLD);
        titlebar.setText(Z_Farsi.Convert("صندوق پیام"));

        ImageView imgsearch = (ImageView) mCustomView.findViewById(R.id.imgsearch);
        imgsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText etSearch = (EditText) mCustomView.findViewById(R.id.editText1);
                // The search icon cycles through states. Hidden field: show and focus it. Visible
                // and empty: hide it. More than 2 characters: open FistActiivty with "searchvalue"
                // and hide the field. 1 or 2 characters: show a toast. For example, "ab" shows the
                // toast and "abc" opens the search.
                if (etSearch.getVisibility() == View.GONE) {
                    etSearch.setVisibility(View.VISIBLE);
                    etSearch.requestFocus();
                    etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        public void onFocusChange(View v, boolean hasFocus) {
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    });

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
                } else if (etSearch.getVisibility() == View.VISIBLE && etSearch.getText().length() < 1) {
                    etSearch.setVisibility(View.GONE);
                    etSearch.setText("");
                } else if (etSearch.getVisibility() == View.VISIBLE && etSearch.getText().length() > 2) {
                    Intent in = new Intent(Msgrow_offline_db.this, FistActiivty.class);
                    in.putExtra("searchvalue", etSearch.getText().toString());
                    startActivity(in);
                    etSearch.setVisibility(View.GONE);
                    etSearch.setText("");
                } else if (etSearch.getVisibility() == View.VISIBLE && etSearch.getText().length() <= 2) {
                    MyToast.makeText(Msgrow_offline_db.this,Z_Farsi.Convert("عبارت جستجو خیلی کوتاه است"));
                }
            }
        });

        ImageView imgding = (ImageView) mCustomView.findViewById(R.id.imgding);
        imgding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                F.ding(Msgrow_offline_db.this);
            }

        });

        ImageView imgnew = (ImageView) mCustomView.findViewById(R.id.imgnew);
        imgnew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences settings = getSharedPreferences("settings", 0);
                // Any stored uid other than "0" counts as logged in; otherwise the drawer is
                // opened after the toast.
                if (!settings.getString("uid", "0").equals("0"))
                    startActivity(new Intent(Msgrow_offline_db.this, NewAdd2.class));
                else {
                    MyToast.makeText(Msgrow_offline_db.this,Z_Farsi.Convert("جهت ایجاد اگهی ، ابتدا عضو شوید"));
                    DrawerActivity.open();
                }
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
     * Sends a GET request with the message id and the stored uid and "p" preferences. It reports
     * failure only through a toast and never restores the local row.
     */
    public class delmsg extends AsyncTask<Void, String, String> {
        String id;

        public delmsg(String string) {
            id = string;
        }

        Boolean goterror = false;

        @Override
        protected String doInBackground(Void... params) {
            String output = null;
            HttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet("https://api.example/getDelMsg.php?id=" + id + "&uid=" + settings.getString("uid", "0") + "&p=" + settings.getString("p", "0"));
            try {
                request.setHeader("Cache-Control", "no-cache");
                request.setHeader("Cache-Control", "no-store");
                HttpResponse response = client.execute(request);
                response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
                response.setHeader("Pragma", "no-cache");
                InputStream in = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder total = new StringBuilder();
                String line;
                // readLine strips line endings, so the body's lines are joined with no separator.
                while ((line = reader.readLine()) != null) {
                    total.append(line);
                }
                output = total.toString();
                in.close();
            } catch (Exception e) {
                goterror = true;
            }
            return output;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // A null result means the request threw or never produced output; an empty but
            // successful body raises no toast.
            if (result == null || goterror) {
                MyToast.makeText(Msgrow_offline_db.this,getString(R.string.problem));
            }
        }
    }

    /**
     * Each stop closes the database and finishes the activity, so returning to this screen needs a
     * fresh launch, which runs onCreate and opens the database again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            if (db.isOpen()) {
                db.close();
            }
            finish();
        } catch (Exception e) {
        }
    }

}
