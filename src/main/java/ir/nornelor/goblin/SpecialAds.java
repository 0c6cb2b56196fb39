/*
 * Shows the details of one special ad, picked by the integer "id" extra, either fetched over HTTP
 * by GetContacts or read back from the favorites row in DatabaseHandler. Both paths parse the same
 * JSON shape: a "contacts" array whose first object holds the fields. Each string is re-decoded
 * from ISO-8859-1 bytes to UTF-8, then the shared TextViews are filled and an image slider may be
 * built from a '#'-separated list. The raw JSON stays in jsonStr so the action-bar favorite icon
 * can store it, and declare() must run before either path so the views, ostans and db exist. A
 * message dialog posts text through AsyncMsg, and both background tasks share the single pDialog
 * field, which onStop dismisses.
 */
package ir.nornelor.goblin;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends DrawerActivity; every drawer and logo icon in the custom action bar calls its static
 * open().
 */
public class SpecialAds extends DrawerActivity {

    /**
     * Bound and given the typeface in declare(); tvphone, tvname and tvmail hold the contact
     * block, filled by whichever data path ran.
     */
    TextView tvtozihat, tvonvan, tvemail, tvcall, tvshahrestan,
            tvtozihatesh, tvcallinformation, tvphone, tvname, tvmail;
    Typeface myTypeface;
    EditText etSearch;
    String id;
    String[] imges;
    /**
     * Province names from R.array.ostan, indexed directly by the ad's numeric "ostan" value; the
     * value "0" is handled separately as all provinces.
     */
    String[] ostans;
    PagerAdapter adapter;
    ViewPager viewPager;
    CirclePageIndicator mIndicator;
    /**
     * Parsed from the "id" extra; used in the request URL, the favorites row, the share and email
     * text and the message request.
     */
    int adId;
    /**
     * Shared by GetContacts and AsyncMsg; each onPreExecute replaces it, so only the most recently
     * created dialog can still be dismissed through this field.
     */
    ProgressDialog pDialog;
    SharedPreferences settings;
    /**
     * fromfav comes from the "fav" extra and is read in onBackPressed together with favChanged;
     * vije is set only when the "vije" extra is true.
     */
    Boolean fromfav, vije;
    // URL to get contacts JSON
    String url = "";

    // JSON Node names
    private static final String TAG_CONTACTS = "contacts";
    /**
     * Raw JSON of the ad, written by fromFavorits or by GetContacts on its worker thread, and
     * handed unchanged to insertLike; it stays "" until a load writes it.
     */
    String jsonStr = "", img = "";

    // contacts JSONArray
    JSONArray contacts = null;
    /**
     * Opened in declare(), then reused by fromFavorits, the favorite icon and the city lookup.
     */
    DatabaseHandler db;
    /**
     * onvan and name are captured once a load succeeds and feed the email subject, share text and
     * message metadata; they are null before that.
     */
    String gheymat, onvan, name, adtype;
    TextView tvgheymat, tvinformations, tvdates, tvfulldata, tvstate;
    String[] astate;
    /**
     * Set on any favorite toggle so that back navigation can rebuild the favorites list.
     */
    Boolean favChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.special_ads);

        // Loaded before declare() because declare() applies it to every view it binds.
        myTypeface = Typeface.createFromAsset(getAssets(), "yekan.ttf");
        // views and database must exist before the favorites data is shown
        declare();

        // The extras choose the path: no "for" extra means fetch from the server, "for" equal to
        // "fav" means render the stored JSON, and any other value loads nothing.
        Bundle b = getIntent().getExtras();
        adtype = b.getString("adtype");
        if ((b) != null) {
            // Integer.parseInt throws NumberFormatException if "id" is missing or not numeric.
            adId = Integer.parseInt(b.getString("id"));

            if (b.getString("for") == null) {

                url = "http://ads-site.example/getSpecialDetails.php?id=" + adId;

                // Runs asynchronously, so the views stay empty until onPostExecute fills them.
                new GetContacts().execute();
            } else if (b.getString("for") != null
                    && b.getString("for").equals("fav")) {
                fromFavorits();
            }

            try {
                // Bundle.getBoolean returns false for an absent key.
                fromfav = b.getBoolean("fav");
            } catch (Exception e) {
                fromfav = false;
            }

            if (b.getBoolean("vije")) {
                // The "vije" extra only reveals the isvijeshowit layout; it does not change which
                // data path runs.
                LinearLayout v = (LinearLayout) findViewById(R.id.isvijeshowit);
                v.setVisibility(View.VISIBLE);
                vije = true;
            }

        }
        // Runs after adId is set, so the favorite icon can reflect db.isLiked(adId).
        actionbar();
    }

    /**
     * Renders the ad synchronously on the UI thread from the JSON saved for this id, with no
     * network call.
     */
    private void fromFavorits() {
        if (!db.isOpen())
            db.open();
        // Takes the JSON string from column 2 of the favorites row that getLike returns for this
        // ad.
        jsonStr = db.getLike(adId, 1).getString(2);
        final ArrayList<HashMap<String, String>> dataC = new ArrayList<HashMap<String, String>>();
        if (jsonStr != null) {
            try {

                // Only the first object of the contacts array is used.
                contacts = new JSONObject(jsonStr).getJSONArray(TAG_CONTACTS);
                JSONObject c = contacts.getJSONObject(0);

                HashMap<String, String> contact = new HashMap<String, String>();

                contact.put("bigimg", new String(c.getString("bigimg")
                        .getBytes("ISO-8859-1"), "UTF-8"));
                contact.put("tozih", new String(c.getString("tozih").getBytes(
                        "ISO-8859-1"), "UTF-8"));
                contact.put("tel", new String(c.getString("tel").getBytes(
                        "ISO-8859-1"), "UTF-8"));
                contact.put("email", new String(c.getString("email").getBytes(
                        "ISO-8859-1"), "UTF-8"));
                contact.put("price", new String(c.getString("price").getBytes(
                        "ISO-8859-1"), "UTF-8"));
                contact.put("dates", new String(c.getString("dates").getBytes(
                        "ISO-8859-1"), "UTF-8"));
                contact.put("ostan", new String(c.getString("ostan").getBytes(
                        "ISO-8859-1"), "UTF-8"));
                contact.put("onvan", new String(c.getString("onvan").getBytes(
                        "ISO-8859-1"), "UTF-8"));
                contact.put("shahrestan", new String(c.getString("shahrestan")
                        .getBytes("ISO-8859-1"), "UTF-8"));
                contact.put("namefamil", new String(c.getString("namefamil")
                        .getBytes("ISO-8859-1"), "UTF-8"));
                contact.put("tel", new String(c.getString("tel").getBytes(
                        "ISO-8859-1"), "UTF-8"));
                contact.put("email",
                        new String(
                                c.getString("email").getBytes("ISO-8859-1"),
                                "UTF-8"));
                // img is decoded with the platform default charset rather than an explicit UTF-8.
                img = new String(c.getString("img").getBytes("ISO-8859-1"));

                dataC.add(contact);

            } catch (final JSONException e) {

            } catch (Exception e) {

            }

            // A parse or decoding failure leaves dataC empty, so nothing is filled, no message is
            // shown and the load layout stays hidden.
            if (dataC.size() > 0) {
                tvphone.setText(Z_Farsi.Convert("تلفن تماس :"
                        + dataC.get(0).get("tel")));
                tvname.setText(Z_Farsi.Convert("نام و نام خانوادگی :"
                        + dataC.get(0).get("namefamil")));
                tvmail.setText(Z_Farsi.Convert("آدرس ایمیل :"
                        + dataC.get(0).get("email")));
                // Replaces the plain text set just before with HTML, so the address shows in
                // color.
                tvmail.setText(Html.fromHtml(Z_Farsi
                        .Convert("آدرس ایمیل :<font color='#2A00FF'>"
                                + dataC.get(0).get("email") + "</font>")));
                // Click-to-email is attached only when the address contains '@'.
                if (dataC.get(0).get("email").contains("@"))
                    tvmail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // ACTION_SENDTO with a mailto URI; the subject and body read onvan at
                            // click time, after it has been set below.
                            final Intent emailIntent = new Intent(
                                    Intent.ACTION_SENDTO, Uri.fromParts(
                                            "mailto", dataC.get(0).get("email"),
                                            null));
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, onvan);
                            emailIntent
                                    .putExtra(
                                            Intent.EXTRA_TEXT,
                                            onvan
                                                    + "\n"
                                                    + "  \n http://ads-site.example/index.php?p=dis_add&id="
                                                    + adId + "&t=" + adtype
                                                    + " \n این اگهی در رادار ثبت شده است .دانلود اپلیکیشن رادار از لینک زیر:"
                                                    + "\n http://ads-site.example/app.apk");
                            startActivity(Intent.createChooser(emailIntent,
                                    "ایمیل"));

                        }
                    });
                onvan = dataC.get(0).get("onvan");
                name = dataC.get(0).get("namefamil");
                tvonvan.setText(Z_Farsi.Convert(dataC.get(0).get(
                        "onvan")));
                // "0" means all provinces; any other value indexes ostans, and the city id is
                // resolved to a name through db.getShahrestanId.
                if (dataC.get(0).get("ostan").equals("0")) {
                    tvstate.setText(Z_Farsi.Convert("استان : همه استان ها"));
                } else {
                    tvstate.setText(Z_Farsi.Convert("استان :"
                            + ostans[Integer.parseInt(dataC.get(0).get("ostan"))]));
                    tvshahrestan.setText(Z_Farsi.Convert("شهرستان :"
                            + db.getShahrestanId(Integer.parseInt(dataC.get(0)
                                    .get("shahrestan")))));
                }

                // The description is stored as HTML, so it is rendered through Html.fromHtml.
                tvtozihat.setText(Html.fromHtml(dataC.get(0)
                        .get("tozih")));

                // The slider is built only for a non-empty value other than "0#" and "0";
                // otherwise the whole slide area is hidden.
                if (dataC.get(0).get("bigimg").length() > 0 && !dataC.get(0).get("bigimg").equals("0#") && !dataC.get(0).get("bigimg").equals("0")) {
                    makeSlider(dataC.get(0).get("bigimg"));
                } else {
                    RelativeLayout re = (RelativeLayout) findViewById(R.id.slidelayout);
                    re.setVisibility(View.GONE);
                }

                // The filled content container is revealed 500 ms after the views are set.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout v = (LinearLayout) findViewById(R.id.load);
                        v.setVisibility(View.VISIBLE);
                    }
                }, 500);
            }

        }
    }

    /**
     * Builds the pager only when the value contains '#' and is longer than 2 chars, so "a#" shows
     * nothing and leaves the slide area visible.
     */
    private void makeSlider(String bigimg) {
        if (bigimg.contains("#") && bigimg.length() > 2) {
            int counter = 0;
            // The array is sized by the count of '#'; for "a.jpg#b.jpg#" that is 2, and
            // StringTokenizer yields the two tokens "a.jpg" and "b.jpg", skipping the empty text
            // after the last '#'.
            for (int i = 0; i < bigimg.length(); i++) {
                if (bigimg.charAt(i) == '#') {
                    counter++;
                }
            }
            String[] img = new String[counter];
            StringTokenizer tokenizer = new StringTokenizer(bigimg, "#");
            counter = 0;
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                img[counter] = token;
                counter++;
            }

            viewPager = (ViewPager) findViewById(R.id.pager);
            adapter = new ViewPagerAdapter(SpecialAds.this, img, "Opitures",
                    true);
            viewPager.setAdapter(adapter);
            mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
            mIndicator.setViewPager(viewPager);
            // The indicator starts on the last page, index getCount() - 1.
            mIndicator.setCurrentItem(adapter.getCount() - 1);

        }
    }

    /**
     * Opens the settings preferences and the database, then binds the views and applies the
     * typeface; both data paths depend on this running first.
     */
    private void declare() {
        settings = getSharedPreferences("settings", MODE_PRIVATE);
        db = new DatabaseHandler(SpecialAds.this);
        if (!db.isOpen())
            db.open();

        tvtozihat = (TextView) findViewById(R.id.tvtozihat);
        tvtozihat.setTypeface(myTypeface);

        tvstate = (TextView) findViewById(R.id.tvstate);
        tvstate.setTypeface(myTypeface);

        tvtozihatesh = (TextView) findViewById(R.id.tvtozihatesh);
        astate = getResources().getStringArray(R.array.ostan);

        tvonvan = (TextView) findViewById(R.id.tvonvan);
        tvonvan.setTypeface(myTypeface, Typeface.BOLD);
        tvtozihatesh = (TextView) findViewById(R.id.tvtozihatesh);
        tvtozihatesh.setTypeface(myTypeface, Typeface.BOLD);

        tvemail = (TextView) findViewById(R.id.tvemail);
        tvemail.setTypeface(myTypeface);
        tvemail.setText(Z_Farsi.Convert("ارسال پیام (sms)"));

        tvcall = (TextView) findViewById(R.id.tvcall);
        tvcall.setTypeface(myTypeface);
        tvcall.setText(Z_Farsi.Convert(getString(R.string.makecall)));

        tvshahrestan = (TextView) findViewById(R.id.tvshahrestan);
        tvshahrestan.setTypeface(myTypeface);

        TextView tvmoreinfo = (TextView) findViewById(R.id.tvmoreinfo);
        tvmoreinfo.setTypeface(myTypeface, Typeface.BOLD);

        tvcallinformation = (TextView) findViewById(R.id.tvcallinformation);
        tvcallinformation.setTypeface(myTypeface, Typeface.BOLD);
        // This is the array the province lookups read.
        ostans = getResources().getStringArray(R.array.ostan);

        tvtozihatesh.setText(Z_Farsi.Convert("اطلاعات آگهی"));

        tvcallinformation.setText(Z_Farsi
                .Convert(getString(R.string.callinformation)));

        tvphone = (TextView) findViewById(R.id.tvphone);
        tvphone.setTypeface(myTypeface);
        tvname = (TextView) findViewById(R.id.tvname);
        tvname.setTypeface(myTypeface);
        tvmail = (TextView) findViewById(R.id.tvmail);
        tvmail.setTypeface(myTypeface);

    }

    /**
     * Inflates the custom action bar with drawer, new-ad, favorite, share and message icons, each
     * wired to a listener here.
     */
    private void actionbar() {
        ActionBar actionBar = getSupportActionBar();
        LayoutInflater mInflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mCustomView = mInflater.inflate(R.layout.actionbar, null);

        ImageView nDrawer = (ImageView) mCustomView
                .findViewById(R.id.imageView4);
        nDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerActivity.open();
            }
        });

        ImageView imglogo = (ImageView) mCustomView.findViewById(R.id.imglogo);
        imglogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerActivity.open();
            }
        });

        ImageView imgnew = (ImageView) mCustomView.findViewById(R.id.imgnew);
        imgnew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A stored "uid" of "0", or no stored uid at all, means the user is not signed in,
                // so the new-ad screen opens only for a real uid.
                if (!settings.getString("uid", "0").equals("0")) {
                    startActivity(new Intent(SpecialAds.this, NewAdd2.class));
                } else {
                    MyToast.makeText(
                            SpecialAds.this,
                            Z_Farsi.Convert("جهت ایجاد اگهی ، ابتدا عضو شوید"));
                    DrawerActivity.open();
                }
            }
        });

        final ImageView imgfav = (ImageView) mCustomView
                .findViewById(R.id.imgLike);
        // Sets the initial icon from the stored favorites before any click.
        if (db.isLiked(adId)) {

            imgfav.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_action_favoriteon));
        }
        imgfav.setVisibility(View.VISIBLE);
        imgfav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marked on every click, including a click that inserts nothing.
                favChanged = true;
                if (db.isLiked(adId)) {

                    db.removeLike(adId);
                    MyToast.makeText(SpecialAds.this,
                            Z_Farsi.Convert("این آگهی از علاقه مندی ها حذف شد"));
                    imgfav.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_action_favorite));
                } else {
                    // jsonStr starts as "", so a tap before any load stores an empty string; only
                    // a null network response skips the insert.
                    if (jsonStr != null) {
                        MyToast.makeText(SpecialAds.this, Z_Farsi
                                .Convert("این آگهی به لیست علاقه مندی ها اضافه شد"));

                        db.insertLike(adId, jsonStr, adtype);
                        imgfav.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_action_favoriteon));
                    }
                }
            }
        });

        TextView tvtitle = (TextView) mCustomView.findViewById(R.id.textVieww1);
        tvtitle.setTypeface(myTypeface);

        ImageView imgshare = (ImageView) mCustomView.findViewById(R.id.imgshare);
        imgshare.setVisibility(View.VISIBLE);
        imgshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // Built from onvan, adId and adtype at click time; before a load, Java string
                // concatenation writes onvan as "null".
                String shareBody = (Z_Farsi.Convert(onvan + "\n"
                        + "  \n http://ads-site.example/index.php?p=dis_add&id="
                        + adId + "&t=" + adtype
                        + " \n این اگهی در رادار ثبت شده است .دانلود اپلیکیشن رادار از لینک زیر:"
                        + "\n http://ads-site.example/app.apk"));
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        shareBody);
                startActivity(Intent.createChooser(sharingIntent,
                        Z_Farsi.Convert(getString(R.string.share))));
            }
        });

        ImageView imgcomment = (ImageView) mCustomView
                .findViewById(R.id.imgcomment);
        // The icon is hidden, but its listener is still attached.
        imgcomment.setVisibility(View.GONE);
        imgcomment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkAvailable.isNetworkAvailable(SpecialAds.this)) {
                    MyToast.makeText(SpecialAds.this,
                            Z_Farsi.Convert(getString(R.string.nointernet)));
                } else {
                    // Only a positive numeric uid opens the message dialog.
                    if (Integer.parseInt(settings.getString("uid", "0")) > 0) {
                        BoxMsg(Integer.toString(adId),
                                settings.getString("uid", "0"), onvan, name);
                    } else {
                        MyToast.makeText(SpecialAds.this,
                                Z_Farsi.Convert("جهت ارسال پیام ابتدا وارد شوید"));
                    }
                }

            }
        });

        // Replaces the default title, logo and icon with the custom view while keeping up
        // navigation enabled.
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
     * Shows the compose dialog; the typed text is sent only when it is longer than 10 chars, and
     * the dialog closes as soon as AsyncMsg starts, not when it finishes.
     */
    private void BoxMsg(final String adId, final String Uid, final String onvan,
                        final String name) {
        final Dialog dialog = new Dialog(SpecialAds.this, R.style.DialogStyler);
        dialog.setContentView(R.layout.msg);
        dialog.setTitle(Z_Farsi.Convert("ارسال پیام به آگهی دهنده"));
        // set the custom dialog components - text, image and button
        final EditText etMsg = (EditText) dialog.findViewById(R.id.editText1);
        etMsg.setTypeface(myTypeface);
        TextView textView1 = (TextView) dialog.findViewById(R.id.textView1);
        textView1.setTypeface(myTypeface);
        textView1.setText(Z_Farsi.Convert("ارسال پیام به آگهی دهنده"));
        Button btOK = (Button) dialog.findViewById(R.id.submit);
        btOK.setTypeface(myTypeface);
        btOK.setText(Z_Farsi.Convert("ارسال پیام"));
        btOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (etMsg.getText().length() > 10) {
                    new AsyncMsg(adId, Uid, etMsg.getText().toString(), onvan,
                            name).execute();
                    dialog.dismiss();
                } else {
                    MyToast.makeText(SpecialAds.this,
                            Z_Farsi.Convert("متن پیام کوتاه است"));
                }
            }
        });

        Button btNO = (Button) dialog.findViewById(R.id.close);
        btNO.setTypeface(myTypeface);
        btNO.setText(Z_Farsi.Convert("بیخیال"));
        btNO.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

        // Below large screen size the dialog spans the full width; on large and xlarge screens it
        // gets a fixed width of 800 px.
        if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE)
                && ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE)) {

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(lp);
        } else {
            dialog.getWindow().setLayout(800, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onBackPressed() {
        if (etSearch != null && etSearch.getVisibility() == View.VISIBLE) {
            etSearch.setVisibility(View.GONE);
        }
        // When opened from favorites and a favorite was toggled, starts Ads with "for" set to
        // "favorits" instead of returning to the previous screen, so the list shows the change.
        if (favChanged && fromfav) {
            Intent in = new Intent(this, Ads.class);
            in.putExtra("for", "favorits");
            startActivity(in);
        } else
            super.onBackPressed();
    }

    /**
     * Downloads and parses the ad JSON off the UI thread; goterr records a null response, a JSON
     * error or an encoding error.
     */
    private class GetContacts extends
            AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {

        boolean goterr = false;

        // Showing progress dialog before making http call
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cancelable by the user; onPostExecute still runs and checks isCancelled.
            pDialog = new ProgressDialog(SpecialAds.this);
            pDialog.setMessage(Z_Farsi
                    .Convert("در حال دریافت اطلاعات"));
            pDialog.setCancelable(true);
            pDialog.show();

        }

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(Void... arg0) {

            // Creating service handler class instance
            Spots_tab1_json jsonParser = new Spots_tab1_json();

            // Making a request to url and getting response
            jsonStr = jsonParser.makeServiceCall(url, Spots_tab1_json.GET);

            // Holds exactly one map when no exception occurs, because every such run reaches the
            // add below; otherwise it is empty and goterr is true.
            final ArrayList<HashMap<String, String>> dataC = new ArrayList<HashMap<String, String>>();

            if (jsonStr != null) {
                try {
                    final JSONObject jsonObj = new JSONObject(jsonStr);

                    // Getting JSON Array node
                    contacts = jsonObj.getJSONArray(TAG_CONTACTS);

                    JSONObject c = contacts.getJSONObject(0);

                    HashMap<String, String> contact = new HashMap<String, String>();

                    contact.put("bigimg", new String(c.getString("bigimg")
                            .getBytes("ISO-8859-1"), "UTF-8"));
                    contact.put("tozih", new String(c.getString("tozih")
                            .getBytes("ISO-8859-1"), "UTF-8"));
                    contact.put("tel", new String(c.getString("tel").getBytes(
                            "ISO-8859-1"), "UTF-8"));
                    contact.put("email", new String(c.getString("email")
                            .getBytes("ISO-8859-1"), "UTF-8"));
                    contact.put("price", new String(c.getString("price")
                            .getBytes("ISO-8859-1"), "UTF-8"));
                    contact.put("dates", new String(c.getString("dates")
                            .getBytes("ISO-8859-1"), "UTF-8"));
                    contact.put("ostan", new String(c.getString("ostan")
                            .getBytes("ISO-8859-1"), "UTF-8"));
                    contact.put("onvan", new String(c.getString("onvan")
                            .getBytes("ISO-8859-1"), "UTF-8"));
                    contact.put("shahrestan",
                            new String(c.getString("shahrestan").getBytes(
                                    "ISO-8859-1"), "UTF-8"));
                    contact.put("namefamil",
                            new String(c.getString("namefamil").getBytes(
                                    "ISO-8859-1"), "UTF-8"));
                    contact.put("tel", new String(c.getString("tel").getBytes(
                            "ISO-8859-1"), "UTF-8"));
                    contact.put("email",
                            new String(
                                    c.getString("email").getBytes("ISO-8859-1"),
                                    "UTF-8"));
                    // The visitor count, from the "numVisited" key, exists only on this path and
                    // not in the favorites rendering.
                    contact.put("visiters",
                            new String(c.getString("numVisited").getBytes(
                                    "ISO-8859-1"), "UTF-8"));
                    img = new String(
                            c.getString("img").getBytes("ISO-8859-1"));

                    dataC.add(contact);

                } catch (final JSONException e) {
                    goterr = true;
                } catch (UnsupportedEncodingException e) {
                    goterr = true;
                }
            } else {
                goterr = true;
            }
            return dataC;
        }

        @Override
        protected void onPostExecute(
                final ArrayList<HashMap<String, String>> result) {
            super.onPostExecute(result);

            // Dismiss the progress dialog
            if (pDialog.isShowing() && pDialog != null)
                pDialog.dismiss();

            // With goterr false the list has one entry, so get(0) is valid; on error or
            // cancellation only the problemload toast is shown.
            if (!isCancelled() && !goterr) {

                tvphone.setText(Z_Farsi.Convert("تلفن تماس :"
                        + result.get(0).get("tel")));
                tvname.setText(Z_Farsi.Convert("نام و نام خانوادگی :"
                        + result.get(0).get("namefamil")));
                tvmail.setText(Html.fromHtml(Z_Farsi
                        .Convert("آدرس ایمیل :<font color='#2A00FF'>"
                                + result.get(0).get("email") + "</font>")));
                if (result.get(0).get("email").contains("@"))
                    tvmail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Intent emailIntent = new Intent(
                                    Intent.ACTION_SENDTO, Uri.fromParts(
                                            "mailto", result.get(0)
                                            .get("email"), null));
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, onvan);
                            emailIntent
                                    .putExtra(
                                            Intent.EXTRA_TEXT,
                                            onvan
                                                    + "\n"
                                                    + "  \n http://ads-site.example/index.php?p=dis_add&id="
                                                    + adId + "&t=" + adtype
                                                    + " \n این اگهی در رادار ثبت شده است .دانلود اپلیکیشن رادار از لینک زیر:"
                                                    + "\n http://ads-site.example/app.apk");
                            startActivity(Intent.createChooser(emailIntent,
                                    "ایمیل"));
                        }
                    });

                onvan = result.get(0).get("onvan");
                name = result.get(0).get("namefamil");
                tvonvan.setText(Z_Farsi
                        .Convert(result.get(0).get("onvan")));
                // Catches any failure in the province and city lookup, such as a non-numeric value
                // or an out-of-range index, and leaves those texts unset.
                try {
                    if (result.get(0).get("ostan").equals("0")) {
                        tvstate.setText(Z_Farsi.Convert("استان : همه استان ها"));
                    } else {
                        tvstate.setText(Z_Farsi.Convert("استان :"
                                + ostans[Integer.parseInt(result.get(0).get(
                                "ostan"))]));
                        tvshahrestan
                                .setText(Z_Farsi.Convert("شهرستان :"
                                        + db.getShahrestanId(Integer
                                        .parseInt(result.get(0).get(
                                                "shahrestan")))));

                    }
                } catch (Exception e) {
                }

                TextView tvvisiters = (TextView) findViewById(R.id.tvvisiters);
                tvvisiters.setTypeface(myTypeface);
                tvvisiters
                        .setText(Z_Farsi.Convert("تعداد بازدید :")
                                + result.get(0).get("visiters"));
                LinearLayout lnvisit = (LinearLayout) findViewById(R.id.lnbazdid);
                lnvisit.setVisibility(View.VISIBLE);
                tvtozihat.setText(Html.fromHtml(result.get(0)
                        .get("tozih")));
                tvtozihat.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The clipboard copy happens only on HONEYCOMB or later; older versions
                        // get no copy and no toast.
                        int sdk = Build.VERSION.SDK_INT;
                        ClipboardManager _clipboard = null;
                        if (sdk >= Build.VERSION_CODES.HONEYCOMB) {
                            _clipboard = (ClipboardManager) SpecialAds.this
                                    .getSystemService(Context.CLIPBOARD_SERVICE);

                            // Converts "<br />" tags into newlines, then appends the link text
                            // before copying.
                            String clip = result.get(0).get(
                                    "tozih").replace("<br />", "\n");
                            // Extra text
                            clip += "\n\nبرای دیدن عکس وخرید و توضیحات بیشتر به لینک زیر مراجعه نماید.";
                            clip += "\n http://ads-site.example/index.php?p=dis_add&id="
                                    + SpecialAds.this.adId
                                    + "&t="
                                    + SpecialAds.this.adtype;
                            clip += " \n این اگهی در رادار ثبت شده است .دانلود اپلیکیشن رادار از لینک زیر:";
                            clip += "\n http://ads-site.example/app.apk";

                            _clipboard.setText(clip);
                            MyToast.makeText(
                                    SpecialAds.this,
                                    Z_Farsi.Convert("متن در کلیپ بورد کپی شد"));
                        }
                        // Returns false, so the long click is not consumed.
                        return false;
                    }
                });
                if (result.get(0).get("bigimg").length() > 0 && !result.get(0).get("bigimg").equals("0#") && !result.get(0).get("bigimg").equals("0")) {
                    makeSlider(result.get(0).get("bigimg"));
                } else {
                    RelativeLayout re = (RelativeLayout) findViewById(R.id.slidelayout);
                    re.setVisibility(View.GONE);
                }

                // Same 500 ms reveal as in fromFavorits.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout v = (LinearLayout) findViewById(R.id.load);
                        v.setVisibility(View.VISIBLE);
                    }
                }, 500);
            } else {
                MyToast.makeText(
                        SpecialAds.this,
                        Z_Farsi.Convert(getResources().getString(
                                R.string.problemload)));
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Dismisses the shared dialog when the activity is stopped, so it does not stay attached
        // to a screen that is no longer visible.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    /**
     * Posts one private message for an ad: the ad id and uid go in the query string and the text
     * goes as the UTF-8 form field "msg".
     */
    public class AsyncMsg extends AsyncTask<Void, String, String> {

        String ad_id, Uid, Msg, Onvan, Name;
        /**
         * Set by any thrown exception; onPostExecute treats it like a null result.
         */
        Boolean goterror = false;

        public AsyncMsg(String adId, String uid, String msg, String onvan,
                        String name) {
            this.ad_id = adId;
            this.Uid = uid;
            this.Msg = msg;
            this.Onvan = onvan;
            this.Name = name;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(SpecialAds.this);
            pDialog.setMessage(Z_Farsi.Convert("در حال ارسال پیام"));
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            HttpClient httpClient = new DefaultHttpClient();

            HttpPost httpPost = new HttpPost("http://ads-site.example/getMsgPrivate.php?f="
                    + "API_KEY_PLACEHOLDER"
                    + "&id="
                    + ad_id
                    + "&uid="
                    + Uid);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("msg", Msg));
            try {
                UrlEncodedFormEntity e = new UrlEncodedFormEntity(
                        nameValuePairs, "UTF-8");
                httpPost.setEntity(e);

                // Execute HTTP Post Request
                try {
                    HttpResponse response = httpClient.execute(httpPost);

                    InputStream inputStream = response.getEntity().getContent();
                    InputStreamReader inputStreamReader = new InputStreamReader(
                            inputStream);
                    BufferedReader bufferedReader = new BufferedReader(
                            inputStreamReader);
                    StringBuilder stringBuilder = new StringBuilder();
                    String bufferedStrChunk = null;
                    // readLine drops line breaks, so multi-line responses are joined without
                    // separators.
                    while ((bufferedStrChunk = bufferedReader.readLine()) != null) {
                        stringBuilder.append(bufferedStrChunk);
                    }
                    return stringBuilder.toString();

                } catch (ClientProtocolException e1) {
                    goterror = true;
                } catch (IOException e1) {
                    goterror = true;
                }

            } catch (UnsupportedEncodingException e2) {
                goterror = true;
            }
            // Reached only after an exception, since a successful read returns above.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (pDialog != null && pDialog.isShowing())
                pDialog.dismiss();

            if (result != null && !goterror) {
                // Any response containing "ok" counts as success, and what remains after removing
                // every "ok" is stored with the message; other responses show nothing.
                if (result.contains("ok")) {
                    MyToast.makeText(SpecialAds.this, "پیام با موفقیت ارسال شد");

                    // Uses its own DatabaseHandler instance rather than the activity's db field.
                    DatabaseHandler db = new DatabaseHandler(SpecialAds.this);
                    if (!db.isOpen())
                        db.open();
                    db.insertMsg(Uid, ad_id, Msg, Onvan, Name,
                            result.replace("ok", ""), 1, "user");
                }

            } else {
                MyToast.makeText(SpecialAds.this,
                        getString(R.string.problem));
            }
        }

    }
}
