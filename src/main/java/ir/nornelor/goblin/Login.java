/*
 * Runs a sign-in screen. It labels the form, checks the entered identifier and password, and
 * starts postdata, which sends them to a login endpoint and, on success, copies the returned
 * profile fields into the "settings" SharedPreferences before opening FistActiivty. A recovery
 * dialog offers three panels (mobile plus meli code, email, or username by email) and starts
 * AsyncForgot, whose text reply is shown in an alert. Both tasks share the activity's pDialog
 * field, which each onPreExecute replaces and onPostExecute or onDestroy dismisses. declare() must
 * run before the click listeners and actionbar(), because it assigns the views and the typeface
 * they use.
 */
package ir.nornelor.goblin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends DrawerActivity; the two action-bar icons set up in actionbar() call its open() method.
 */
public class Login extends DrawerActivity
{

    /**
     * Loaded from assets in declare() and null until then; actionbar() and the recovery dialog's
     * mode buttons read it, so they depend on declare() having run first.
     */
    Typeface typeface;
    TextView tvemail, tvpass, tvforget;
    EditText email, pass;
    Button bt;
    ProgressDialog pDialog;
    /**
     * Error flag for postdata only. It is reset in onPreExecute, set on the worker thread when any
     * exception escapes the parsing, and read back in onPostExecute, which AsyncTask runs after
     * doInBackground finishes.
     */
    Boolean goterr = false;
    /**
     * Holds the last parsed "contacts" array from a login reply; it is written on the background
     * thread and only its first element is used.
     */
    JSONArray contacts = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        // On tablet configurations the form is pinned to 700 pixels wide (layout params are in px)
        // instead of stretching across the screen; requestLayout applies the change.
        if (getResources().getBoolean(R.bool.isTablet))
        {
            LinearLayout main = (LinearLayout) findViewById(R.id.main);
            main.getLayoutParams().width = 700;
            main.requestLayout();
        }
        // Assigns bt, tvforget and the form fields, so it has to come before the listeners below
        // dereference them.
        declare();
        bt.setOnClickListener(new OnClickListener()
        {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v)
            {
                // The network is checked here so the user gets the offline toast at once;
                // checkFields repeats the check after validating the fields.
                if (!NetworkAvailable.isNetworkAvailable(Login.this))
                {
                    MyToast.makeText(Login.this,
                            Z_Farsi.Convert("اتصال به اینترنت برقرار نیست"));
                }
                else
                {
                    checkFields();
                }

            }

        });
        tvforget.setOnClickListener(new OnClickListener()
        {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v)
            {
                // A new dialog is built on every tap of the forgot-password text, and all its
                // views are looked up inside it, so nothing survives a dismiss.
                final Dialog dialog = new Dialog(Login.this,
                        R.style.DialogStyler);
                dialog.setContentView(R.layout.forgetpassword);
                dialog.setTitle(Z_Farsi.Convert("فراموشی رمز عبور"));
                final LinearLayout lnemail = (LinearLayout) dialog
                        .findViewById(R.id.lnemail);
                final LinearLayout lnemail2 = (LinearLayout) dialog
                        .findViewById(R.id.lnemail2);
                final LinearLayout lntel = (LinearLayout) dialog
                        .findViewById(R.id.lntel);
                final LinearLayout tools = (LinearLayout) dialog
                        .findViewById(R.id.tools);
                final LinearLayout toolss = (LinearLayout) dialog
                        .findViewById(R.id.toolss);
                final EditText mobile = (EditText) dialog
                        .findViewById(R.id.mobile);
                final EditText meli = (EditText) dialog
                        .findViewById(R.id.codemeli);
                final EditText email = (EditText) dialog
                        .findViewById(R.id.email);
                final EditText email2 = (EditText) dialog
                        .findViewById(R.id.email2);
                TextView text = (TextView) dialog.findViewById(R.id.tvmobile);
                text.setText(Z_Farsi.Convert("موبایل "));
                TextView tvmeli = (TextView) dialog
                        .findViewById(R.id.tvcodemeli);
                tvmeli.setText(Z_Farsi.Convert("کد ملی"));
                TextView tvemail = (TextView) dialog.findViewById(R.id.tvemail);
                tvemail.setText(Z_Farsi.Convert("آدرس ایمیل"));
                TextView tvemail2 = (TextView) dialog
                        .findViewById(R.id.tvemail2);
                tvemail2.setText(Z_Farsi.Convert("آدرس ایمیل"));
                Button btOK = (Button) dialog.findViewById(R.id.submit);
                btOK.setText(Z_Farsi.Convert("درخواست"));
                btOK.setOnClickListener(new OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        // The submit action depends on which panel the mode buttons made visible,
                        // tested in this order: mobile/meli panel, username-by-email panel, and
                        // otherwise the email panel.
                        if (lntel.getVisibility() == View.VISIBLE)
                        {
                            // Mobile must have at least 10 characters and meli exactly 10; for
                            // example a 9-digit meli is rejected with a toast and the dialog stays
                            // open.
                            if (mobile.getText().toString().length() < 10)
                            {
                                MyToast.makeText(Login.this,
                                        Z_Farsi
                                                .Convert("شماره همراه را به صورت صحیح وارد کنید"));
                            }
                            else if (meli.getText().toString().length() != 10)
                            {
                                MyToast
                                        .makeText(
                                                Login.this,
                                                Z_Farsi
                                                        .Convert("کد ملی را به صورت صحیح وارد کنید"));
                            }
                            else
                            {
                                // The email field's text is sent too, even though its panel is
                                // hidden in this mode, so it is usually empty; the dialog closes
                                // only after the task has been started.
                                new AsyncForgot(mobile.getText().toString(),
                                        meli.getText().toString(), email
                                        .getText().toString())
                                        .execute();
                                dialog.dismiss();

                            }
                        }
                        else if (lnemail2.getVisibility() == View.VISIBLE)
                        {
                            // A recovery email shorter than 10 characters is rejected; no other
                            // format check is made.
                            if (email2.getText().toString().length() < 10)
                            {
                                MyToast
                                        .makeText(
                                                Login.this,
                                                Z_Farsi
                                                        .Convert("آدرس ایمیل را به صورت صحیح وارد کنید"));
                            }
                            else
                            {
                                // The literal "username" goes in the mobile slot as a marker:
                                // AsyncForgot.onPostExecute compares mobile against it to label
                                // the reply as a username rather than a new password.
                                new AsyncForgot("username", meli.getText()
                                        .toString(), email2.getText()
                                        .toString()).execute();
                                dialog.dismiss();
                            }
                        }
                        else
                        {
                            if (email.getText().toString().length() < 10)
                            {
                                MyToast
                                        .makeText(
                                                Login.this,
                                                Z_Farsi
                                                        .Convert("آدرس ایمیل را به صورت صحیح وارد کنید"));

                            }
                            else
                            {
                                // Email mode sends whatever the hidden mobile and meli fields
                                // contain alongside the email.
                                new AsyncForgot(mobile.getText().toString(),
                                        meli.getText().toString(), email
                                        .getText().toString())
                                        .execute();
                                dialog.dismiss();

                            }
                        }
                    }
                });

                Button btNO = (Button) dialog.findViewById(R.id.cnacel);
                btNO.setText(Z_Farsi.Convert("بیخیال"));
                btNO.setOnClickListener(new OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                    }
                });

                final Button byusername = (Button) dialog
                        .findViewById(R.id.byusername);
                // These three buttons choose the recovery mode: each shows its own input panel,
                // hides the toolss row holding the choices and shows the tools row.
                byusername.setTypeface(typeface);
                byusername.setText(Z_Farsi.Convert("فراموشی نام کاربری"));
                byusername.setOnClickListener(new OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        lnemail2.setVisibility(View.VISIBLE);
                        toolss.setVisibility(View.GONE);
                        tools.setVisibility(View.VISIBLE);
                    }
                });

                final Button byemail = (Button) dialog
                        .findViewById(R.id.byemail);
                byemail.setTypeface(typeface);
                byemail.setText(Z_Farsi.Convert("بازیابی رمز عبور از طریق ایمیل"));
                byemail.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        lnemail.setVisibility(View.VISIBLE);
                        toolss.setVisibility(View.GONE);
                        tools.setVisibility(View.VISIBLE);
                    }
                });

                final Button bytel = (Button) dialog.findViewById(R.id.bytel);
                bytel.setTypeface(typeface);
                bytel.setText(Z_Farsi
                        .Convert("بازیابی رمز عبور از طریق کد ملی و شماره همراه"));
                bytel.setOnClickListener(new OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        lntel.setVisibility(View.VISIBLE);
                        toolss.setVisibility(View.GONE);
                        tools.setVisibility(View.VISIBLE);

                    }
                });

                // Copies the window's current attributes so that only width and height change; the
                // dialog then spans the screen width and wraps its content vertically.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialog.getWindow().setAttributes(lp);

                dialog.show();

            }

        });
        // Runs last in onCreate because it reads the typeface assigned by declare().
        actionbar();
    }

    /**
     * Validates the login form in order and stops at the first failure: identifier under 5
     * characters, password under 5 characters, then no network; only when all pass does it start
     * postdata.
     */
    private void checkFields()
    {
        if (email.getText().length() < 5)
        {
            MyToast.makeText(this,
                    Z_Farsi.Convert("شماره همراه صحیح وارد کنید"));
        }
        else if (pass.getText().length() < 5)
        {
            MyToast
                    .makeText(
                            this,
                            Z_Farsi
                                    .Convert("رمز عبور نمیتواند کمتر از 5 کارکتر باشد"));

        }
        else if (!NetworkAvailable.isNetworkAvailable(this))
        {
            MyToast.makeText(this,
                    Z_Farsi.Convert("اتصال به اینترنت برقرار نیست"));

        }
        else
        {
            new postdata().execute();
        }
    }

    private void declare()
    {
        // The font file must exist in assets; createFromAsset fails for a missing asset, and every
        // label set here uses the result.
        typeface = Typeface.createFromAsset(getAssets(), "yekan.ttf");
        email = (EditText) findViewById(R.id.email);
        pass = (EditText) findViewById(R.id.pass);

        tvpass = (TextView) findViewById(R.id.tvpass);
        tvpass.setTypeface(typeface);
        tvpass.setText(Z_Farsi.Convert("رمز عبور"));

        tvemail = (TextView) findViewById(R.id.tvemail);
        tvemail.setTypeface(typeface);
        tvemail.setText(Z_Farsi.Convert("نام کاربری یا شماره همراه"));

        tvforget = (TextView) findViewById(R.id.tvforgetpass);
        tvforget.setTypeface(typeface);
        tvforget.setText(Z_Farsi
                .Convert("رمز عبور یا نام کاربری خود را فراموش کرده اید؟"));

        bt = (Button) findViewById(R.id.button1);
        bt.setTypeface(typeface);
        bt.setText(Z_Farsi.Convert("ورود"));

    }

    // Encodes a value for use in a URL query string
    private static String encode(String value)
    {
        // A null value passes through as null; string concatenation in the callers then writes it
        // into the URL as the text "null".
        if (value == null)
            return null;
        try
        {
            // Spaces become "+" and reserved characters are percent-escaped, e.g. "a b&c" encodes
            // to "a+b%26c", so a value cannot break into another query parameter.
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // Falls back to the raw value if UTF-8 is reported unsupported.
            return value;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // dismiss the progress dialog if it is still showing
        try
        {
            // Dismisses a progress dialog still showing when the activity is destroyed. The try
            // also absorbs the exception raised when pDialog is null because no task ever ran.
            if (pDialog.isShowing() && pDialog != null)
                pDialog.dismiss();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Login task: shows a progress dialog, calls the login endpoint on a worker thread, stores the
     * profile on success, then reports the outcome on the UI thread. Its result travels through
     * the jsonStr field, not the return value.
     */
    private class postdata extends AsyncTask<String, String, String>
    {

        String jsonStr;
        Editor pref;
        SharedPreferences settings;

        @SuppressWarnings("deprecation")
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Clears any failure left by an earlier attempt so it cannot trigger the error toast
            // again.
            goterr = false;
            pDialog = new ProgressDialog(Login.this);
            pDialog.setMessage(Z_Farsi.Convert(Z_Farsi
                    .Convert("در حال ارسال اطلاعات")));
            pDialog.setCancelable(true);
            pDialog.show();

            // The editor is opened on the UI thread; edits are only written by the commit at the
            // end of doInBackground, so a failure partway leaves the stored settings unchanged.
            settings = getSharedPreferences("settings", 0);
            pref = settings.edit();

        }

        @Override
        protected String doInBackground(String... params)
        {
            Spots_tab1_json sh = new Spots_tab1_json();

            // Both the identifier and the password are trimmed and URL-encoded before they go into
            // the GET query; the code allows for a null reply from makeServiceCall.
            jsonStr = sh.makeServiceCall(
                    "https://api.example/getLogin.php?us="
                            + encode(email.getText().toString().trim()) + "&p="
                            + encode(pass.getText().toString().trim()),
                    Spots_tab1_json.GET);

            // A reply containing "notFoundss" means the credentials were refused; in that case
            // nothing is parsed or stored.
            boolean contains = jsonStr != null && jsonStr.contains("notFoundss");
            try
            {
                if (!contains)
                {

                    // A null or non-JSON reply makes this constructor throw, which the catch turns
                    // into goterr = true.
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    contacts = jsonObj.getJSONArray(TAG_CONTACTS);
                    // Only the first array element is read; an empty array throws and is reported
                    // as an error.
                    JSONObject c = contacts.getJSONObject(0);

                    pref.putBoolean("login", true);
                    // Each string is re-encoded to ISO-8859-1 bytes and decoded as UTF-8,
                    // recovering text whose UTF-8 bytes were read as Latin-1: for example "Ã©"
                    // gives bytes C3 A9, which decode to "é".
                    pref.putString("name",
                            new String(c.getString("name").getBytes("ISO-8859-1"),
                                    "UTF-8"));
                    // Any non-empty name marks the profile as edited; an empty name leaves
                    // editedProfile as it was rather than setting it to false.
                    if (new String(c.getString("name").getBytes("ISO-8859-1"))
                            .length() > 0)
                    {
                        pref.putBoolean("editedProfile", true);
                    }
                    pref.putString("email",
                            new String(c.getString("email").getBytes("ISO-8859-1"),
                                    "UTF-8"));
                    pref.putString("uid",
                            new String(c.getString("id").getBytes("ISO-8859-1"), "UTF-8"));
                    pref.putString("mobile",
                            new String(c.getString("mobile").getBytes("ISO-8859-1"),
                                    "UTF-8"));
                    pref.putString("famil",
                            new String(c.getString("famil").getBytes("ISO-8859-1"),
                                    "UTF-8"));
                    pref.putString(
                            "pimage",
                            new String(c.getString("avatarPicName").getBytes(
                                    "ISO-8859-1"), "UTF-8"));
                    pref.putString("username",
                            new String(c.getString("username").getBytes("ISO-8859-1"),
                                    "UTF-8"));
                    pref.putString("p",
                            new String(c.getString("pass").getBytes("ISO-8859-1"),
                                    "UTF-8"));
                    pref.putString("sen",
                            new String(c.getString("sen").getBytes("ISO-8859-1"),
                                    "UTF-8"));
                    pref.putString("mojudi",
                            new String(c.getString("mojudi").getBytes("ISO-8859-1"),
                                    "UTF-8"));

                    // Only an exact "0" disables byEmail; any other value, including an empty
                    // string, enables it.
                    if (new String(c.getString("byEmail").getBytes("ISO-8859-1"),
                            "UTF-8").equals("0"))
                        pref.putBoolean("byEmail", false);
                    else
                        pref.putBoolean("byEmail", true);
                    // joinerNum must be an integer: a non-numeric value throws
                    // NumberFormatException, which aborts the whole save. For example "3" stores
                    // joinerNum 3 and joiner true, while "0" stores neither.
                    if (Integer.parseInt(new String(c.getString("joinerNum")
                            .getBytes("ISO-8859-1"), "UTF-8")) > 0)
                    {
                        pref.putInt("joinerNum", Integer.parseInt(new String(c
                                .getString("joinerNum").getBytes("ISO-8859-1"),
                                "UTF-8")));
                        pref.putBoolean("joiner", true);
                    }
                    // Decoded with the platform default charset (UTF-8 on Android). The two
                    // recognised text values map to 1 and 2; anything else, including an empty
                    // value, maps to 0, so parseInt below never fails.
                    String jensiyat = new String(c.getString("jensiyat")
                            .getBytes("ISO-8859-1"));
                    if (jensiyat.equals("مرد"))
                        jensiyat = "1";
                    else if (jensiyat.equals("زن"))
                        jensiyat = "2";
                    else
                        jensiyat = "0";

                    pref.putInt("jensiyat", Integer.parseInt(jensiyat));

                    // Same three-way mapping as jensiyat: two recognised values become 1 and 2,
                    // and everything else becomes 0.
                    String tahol = new String(c.getString("tahol").getBytes(
                            "ISO-8859-1"));

                    if (tahol.equals("مجرد"))
                        tahol = "1";
                    else if (tahol.equals("متاهل"))
                        tahol = "2";
                    else
                        tahol = "0";
                    pref.putInt("tahol", Integer.parseInt(tahol));

                    // Province and city are stored under ostan2 and city2, not under the
                    // response's key names.
                    pref.putString("ostan2",
                            new String(c.getString("ostan").getBytes("ISO-8859-1"),
                                    "UTF-8"));
                    pref.putString("city2",
                            new String(c.getString("city").getBytes("ISO-8859-1"),
                                    "UTF-8"));

                    pref.putString("moaref",
                            new String(c.getString("moaref").getBytes("ISO-8859-1"),
                                    "UTF-8"));

                    // Writes every edit at once, synchronously on the worker thread; an exception
                    // anywhere above skips this line.
                    pref.commit();

                }
            }
            catch (Exception e)
            {
                goterr = true;
            }

            // Always returns null; onPostExecute relies on goterr and jsonStr instead.
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            if (pDialog.isShowing() && pDialog != null)
                pDialog.dismiss();

            // An error flagged in doInBackground shows a generic retry toast and leaves the user
            // on this screen.
            if (goterr || isCancelled())
            {

                if (goterr)
                {
                    MyToast
                            .makeText(
                                    Login.this,
                                    Z_Farsi
                                            .Convert("اشکالی به وجود آمده است . مجددا سعی کنید"));
                }
            }
            else
            {
                // jsonStr is non-null here, because a null reply would have set goterr. The
                // refusal marker gives a wrong-credentials toast.
                if (jsonStr.contains("notFoundss"))
                {
                    MyToast
                            .makeText(
                                    Login.this,
                                    Z_Farsi
                                            .Convert("شماره همراه یا رمز عبور اشتباه است"));
                }
                else
                {

                    MyToast.makeText(Login.this,
                            Z_Farsi.Convert("با موفقیت وارد شدید"));
                    // Calling finish after starting the next activity removes the login screen
                    // from the back stack.
                    startActivity(new Intent(Login.this, FistActiivty.class));
                    finish();
                }

            }
        }
    }

    /**
     * Recovery task: sends mobile, meli and email to the forgot-password endpoint and shows the
     * server's plain-text reply in an alert. The mobile value "username" selects how the reply is
     * labelled.
     */
    public class AsyncForgot extends AsyncTask<Void, String, String>
    {

        String email, meli, mobile;
        /**
         * Error flag private to each recovery task, separate from the activity's goterr.
         */
        Boolean goterror = false;

        public AsyncForgot(String mob, String meli, String email)
        {
            this.mobile = mob;
            this.meli = meli;
            this.email = email;

        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            pDialog = new ProgressDialog(Login.this);
            pDialog.setMessage(Z_Farsi.Convert(Z_Farsi
                    .Convert("در حال ارسال اطلاعات")));
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected String doInBackground(Void... params)
        {
            // Random value in the range 1000000000 to 9999999999 (floor of up to 8999999999 plus
            // 1000000000), added as the n parameter so each request URL differs and is not served
            // from a cache.
            long rnd = (long) (Math.floor(Math.random() * 9000000000L) + 1000000000L);
            HttpClient httpclient = new DefaultHttpClient();
            String url = "https://api.example/getForgotPass.php?mob="
                    + encode(mobile) + "&meli=" + encode(meli) + "&email=" + encode(email) + "&n="
                    + rnd;
            HttpGet httpget = new HttpGet(url);

            try
            {
                // Asks intermediaries not to serve or keep a cached copy of this request.
                httpget.setHeader("Cache-Control", "no-cache");
                httpget.setHeader("Cache-Control", "no-store");

                // Runs synchronously on the worker thread; network and I/O failures go to the
                // catch and set goterror.
                HttpResponse response = httpclient.execute(httpget);
                response.setHeader("Cache-Control",
                        "no-cache, no-store, must-revalidate");
                response.setHeader("Pragma", "no-cache");
                InputStream inputStream = response.getEntity().getContent();
                BufferedReader r = new BufferedReader(new InputStreamReader(
                        inputStream));
                StringBuilder total = new StringBuilder();
                String line;
                // Lines are joined without separators, so a reply "ab\ncd" becomes "abcd"; the
                // alert therefore shows a multi-line reply as a single line.
                while ((line = r.readLine()) != null)
                {
                    total.append(line);
                }

                inputStream.close();
                String result = total.toString();

                return result;

            }
            catch (Exception e)
            {
                // After a failure the method falls through and returns null, and onPostExecute
                // treats a null result as an error.
                goterror = true;
            }
            return null;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // Dismisses the shared progress dialog, which may have been replaced by a later task's
            // dialog.
            if (pDialog != null && pDialog.isShowing())
                pDialog.dismiss();

            // A null result or a caught exception both give the generic problem toast.
            if (result == null || goterror)
            {
                MyToast.makeText(Login.this,
                        Z_Farsi.Convert(getString(R.string.problem)));
            }
            else
            {
                // A refusal is recognised either as a reply exactly equal to "notFound" or as a
                // reply containing the server's own refusal sentence; the toast shows that
                // sentence as plain text.
                if (result.equals("notFound")
                        || result
                        .contains("اطلاعات وارد شده صحیح نیست"))
                {
                    MyToast
                            .makeText(Login.this,
                                    "اطلاعات وارد شده صحیح نیست");
                }
                else
                {
                    // The "username" marker set by the username-recovery branch decides whether
                    // the reply is presented as the username or as a new password.
                    if (mobile.equals("username"))
                    {

                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                Login.this);
                        builder.setMessage(
                                Z_Farsi.Convert("نام کاربری شما : \n")
                                        + result)
                                .setPositiveButton(
                                        Z_Farsi.Convert("بستن"),
                                        new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id)
                                            {
                                                // Closing the alert only cancels it; the user stays
                                                // on the login screen to sign in.
                                                dialog.cancel();
                                            }
                                        });
                        builder.show();

                    }
                    else
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                Login.this);
                        builder.setMessage(
                                Z_Farsi
                                        .Convert("رمز عبور جدید شما : \n")
                                        + result)
                                .setPositiveButton(
                                        Z_Farsi.Convert("بستن"),
                                        new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id)
                                            {
                                                dialog.cancel();
                                            }
                                        });
                        builder.show();
                    }

                }
            }

        }
    }

    /**
     * Replaces the support action bar's standard contents with the inflated custom view. The
     * drawer icon and the logo both open the drawer, and the imgding view is hidden on this
     * screen.
     */
    private void actionbar()
    {

        ActionBar actionBar = getSupportActionBar();

        LayoutInflater mInflater = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View mCustomView = mInflater.inflate(R.layout.actionbar, null);
        ImageView nDrawer = (ImageView) mCustomView
                .findViewById(R.id.imageView4);
        nDrawer.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                open();
            }
        });
        ImageView imglogo = (ImageView) mCustomView.findViewById(R.id.imglogo);
        imglogo.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                open();
            }
        });
        ImageView imgding = (ImageView) mCustomView.findViewById(R.id.imgding);
        imgding.setVisibility(View.GONE);

        TextView titlebar = ((TextView) mCustomView.findViewById(R.id.textVieww1));
        // Uses the typeface from declare() in bold for the screen title.
        titlebar.setTypeface(typeface, Typeface.BOLD);
        titlebar.setText(Z_Farsi.Convert("ورود"));

        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // The default title and home icon are turned off so that only the custom view's title and
        // icons show.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setIcon(null);

    }

    /**
     * Key of the array in the login reply whose first element holds the user's profile fields.
     */
    private static final String TAG_CONTACTS = "contacts";
}
