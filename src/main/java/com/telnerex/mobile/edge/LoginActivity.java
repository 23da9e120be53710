/*
 * Decides at launch whether to show a login form or go straight to the landing page, and runs the
 * form login itself. onCreate sends a first run to the feature tour, reuses a stored active
 * session (renewing it through SessionCheckTask when it is older than six days), or else builds
 * the form after a splash delay. attemptLogin checks the fields and starts LoginTask, which logs
 * in off the UI thread and then either hands off to SAML sign-in, saves organization branding and
 * opens the landing page, or shows an error toast picked by code. The SAML result returns through
 * onActivityResult under request code 111 and becomes a saved session, while the loginTask field
 * keeps only one attempt running at a time.
 */
package com.telnerex.mobile.edge;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnerex.mobile.base.activity.PasscodeLockActivity;
import com.telnerex.mobile.base.activity.BlankActivity;
import com.telnerex.mobile.base.browse.LoginHandler;
import com.telnerex.mobile.base.config.AppPrefs;
import com.telnerex.mobile.base.database.EdgeDatabaseHelper;
import com.telnerex.mobile.base.http.ApiClient;
import com.telnerex.mobile.base.http.HttpRequest;
import com.telnerex.mobile.base.http.HttpResponse;
import com.telnerex.mobile.base.model.NodeInfo;
import com.telnerex.mobile.base.model.ShareSettings;
import com.telnerex.mobile.base.model.ViewOptions;
import com.telnerex.mobile.base.util.AppConstants;
import com.telnerex.mobile.base.util.CVUtilMethods;
import com.telnerex.mobile.base.util.CurrentUserCache;
import com.telnerex.mobile.base.util.Customization;
import com.telnerex.mobile.base.util.IpAddressStore;
import com.telnerex.mobile.base.util.RequestBuilder;
import com.telnerex.mobile.edge.activity.ApplicationFeaturesTourActivity;
import com.telnerex.mobile.edge.activity.AuthenticationActivity;
import com.telnerex.mobile.edge.activity.LandingPageListActivity;
import com.telnerex.mobile.edge.service.UploadServiceUsedForAutoUpload;
import com.telnerex.mobile.preferences.TipUtils;
import com.facebook.stetho.Stetho;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via email/password.
 */
@SuppressLint("NewApi")
public class LoginActivity extends BlankActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();

    private SwitchCompat secureSwitch;
    private TextView helpText;
    private EdgeDatabaseHelper authHelper;
    /**
     * Secure flag captured by attemptLogin; since that method forces the switch on just before
     * reading it, every login request carries true here.
     */
    private boolean serverSecure;

    /**
     * Snapshots of the form taken by attemptLogin at the moment of the attempt; later edits to the
     * fields do not change a running LoginTask.
     */
    private String username;
    private String password;
    private String serverUrl;
    /**
     * Settings.Secure.ANDROID_ID read in onCreate; it is sent as the login request description and
     * appended to the SAML URL, and stored as the session note after SAML sign-in.
     */
    private String deviceId;

    private final int splashDelay = 1000;
    /**
     * Keep track of the login task so that only one login attempt runs at a time.
     */
    private LoginTask loginTask = null;
    /**
     * The form widgets are assigned only in the form branch of onCreate, so they stay null when
     * the activity forwards an existing session, which is why onSaveInstanceState checks each one.
     */
    private EditText emailField;
    private EditText passwordField;
    private EditText serverField;
    /**
     * Created lazily by showProgress the first time the form fades out for a login, then reused
     * with show() and cancel() on later attempts.
     */
    private ProgressDialog progressDialog;

    /**
     * Assigned inside the delayed setup runnable in the same UI-thread pass that installs the
     * listeners able to call attemptLogin, so showProgress sees it set whenever a login can start.
     */
    private View loginForm;

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // This flag tells the next onCreate to skip the splash animation, use a zero setup delay
        // and put the saved text back into the fields.
        savedInstanceState.putBoolean("already_loaded", true);

        // Each field may be null when onCreate took a session-forwarding path and never inflated
        // the form.
        if(emailField != null) {
            savedInstanceState.putString("entered_username", emailField.getText().toString());
        }

        if(passwordField != null) {
            savedInstanceState.putString("entered_password", passwordField.getText().toString());
        }

        if(serverField != null) {
            savedInstanceState.putString("entered_server", serverField.getText().toString());
        }

        if(secureSwitch != null) {
            savedInstanceState.putBoolean("entered_server_security", secureSwitch.isChecked());
        }
    }

    /**
     * Called from onResume; first tints the logo with the theme primary color, then lets branding
     * saved in default preferences override it. A saved primary color recolors the main panel, the
     * status bar and the logo tint; a saved logo replaces the text logo with a bitmap decoded from
     * the stored Base64 string at a fixed 200 by 100 pixel size. Nothing changes when the keys are
     * absent, for example after LoginTask clears the saved customization.
     */
    private void applyCustomization(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if(findViewById(R.id.to_hide) != null) {
            DrawableCompat.setTint(((ImageView)findViewById(R.id.to_hide)).getDrawable(), getResources().getColor(R.color.colorPrimary));
        }
        if(prefs.contains("customization_primary_color") && findViewById(R.id.mainPanel) != null) {
            int color = Customization.parseHexColor(prefs.getString("customization_primary_color",  null));
            findViewById(R.id.mainPanel).setBackgroundColor(color);
            getWindow().setStatusBarColor(color);
            DrawableCompat.setTint(((ImageView)findViewById(R.id.to_hide)).getDrawable(), color);
        }
        // The text logo is made INVISIBLE rather than GONE, so it keeps its space in the layout
        // while the custom image shows.
        if(prefs.contains("customization_logo") && findViewById(R.id.to_hide) != null) {
            ((ImageView)findViewById(R.id.telnerexTextLogo1)).setVisibility(View.INVISIBLE);
            Bitmap bitmap = Customization.decodeBase64Bitmap(prefs.getString("customization_logo", null));
            ((ImageView)findViewById(R.id.to_hide)).getLayoutParams().width = 200;
            ((ImageView)findViewById(R.id.to_hide)).getLayoutParams().height = 100;
            ((ImageView)findViewById(R.id.to_hide)).setImageDrawable(new BitmapDrawable(getResources(), bitmap));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stetho debug tooling is set up before anything else in the activity runs.
        Stetho.initializeWithDefaults(this);
        // From Android O on, notifications need a channel, so one is registered here on every
        // launch; creating a channel whose id already exists does not add a second one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel("telnerex_edge_notification_channel", "edge_notification_channel", importance);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        File appFilesPath = getFilesDir();
        // The legal PDF is copied out of the assets only when it is not already in the app files
        // directory, so later launches skip the copy; a failed copy removes the partial file and
        // the next launch retries.
        if(!new File(appFilesPath.getAbsolutePath()+"/legal.pdf").exists()) {
            copyLegalDocument();
        }

        IpAddressStore.saveIpAddress(getApplicationContext());
        CVUtilMethods.appContext=getApplicationContext();

        authHelper=new EdgeDatabaseHelper(this);
        // A logout that reopens this screen gets a slide-in transition instead of the default one.
        if(getIntent().getExtras()!=null&&getIntent().getExtras().getBoolean("logout",false)){

            overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.fade_out);
        }
        // An automatic logout shows a short session-expired toast before the form appears.
        if(getIntent().getExtras()!=null&&getIntent().getExtras().getBoolean("is_auto_logout",false)){

            Toast.makeText(this, R.string.session_expired,Toast.LENGTH_SHORT).show();
        }
        // Set on every launch of this screen so that the passcode is asked for again.
        PasscodeLockActivity.forcePasscodeCheck=true;
        deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Must run before setContentView, which only happens in the form branch further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // hide title

        ViewOptions lastUser = LoginHandler.getCurrentSession(this);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The feature tour takes precedence over everything else, even a valid stored session,
        // until the preference reads true.
        if(!preferences.getBoolean("application_feature_tour_shown", false)){
            startActivity(new Intent(this, ApplicationFeaturesTourActivity.class));
            finish();
        }else if(lastUser!=null && lastUser.getColor()!=null
                && lastUser.getColor().trim().length()>0

                && lastUser.isActive()) {

            // Sessions older than six days are renewed first.
            if(lastUser.getTimestamp()<(System.currentTimeMillis()-518400000L)){
                // 518400000 ms is 6 × 24 × 3600 × 1000, six days; a session stamped seven days ago
                // fails the comparison and is renewed in the background, while one stamped
                // yesterday is forwarded at once.
                new SessionCheckTask().execute(lastUser);
            }else {
                // A recent session is cached and handed to the landing page directly, with no
                // network call.
                CurrentUserCache.setCurrentUser(lastUser);
                Intent landingPageIntent = new Intent(this, LandingPageListActivity.class);

                landingPageIntent.putExtra("user_login_model", lastUser);
                landingPageIntent.putExtra("app_first_launch", true);
                // Only the first matching flag is forwarded, in the order upload, settings,
                // download, so an intent carrying two flags opens just the upload screen.
                if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("OPEN_UPLOAD_FRAGMENT"))
                    landingPageIntent.putExtra("OPEN_UPLOAD_FRAGMENT", true);
                else if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("OPEN_SETTINGS_ACTIVITY"))
                    landingPageIntent.putExtra("OPEN_SETTINGS_ACTIVITY", true);
                else if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("OPEN_DOWNLOAD_FRAGMENT"))
                    landingPageIntent.putExtra("OPEN_DOWNLOAD_FRAGMENT", true);
                Intent intent = getIntent();

                String action = intent.getAction();
                String type = intent.getType();

                // Share and view intents are wrapped whole as extras for the landing page; this
                // path forwards them without checking AppConstants.SHARE_INTENTS_ENABLED, unlike
                // LoginTask and SessionCheckTask.
                if (Intent.ACTION_SEND.equals(action) && type != null) {

                    landingPageIntent.putExtra("action_send", intent);
                } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)
                        && type != null) {

                    landingPageIntent.putExtra("action_send_miltiple", intent);
                }else if(Intent.ACTION_VIEW.equals(action)){
                    landingPageIntent.putExtra("browse_from_external_sources", intent);
                }

                // Runs the once-per-app-version preference update for this user before leaving.
                saveVersionInfo(lastUser);


                startActivity(landingPageIntent);
                finish();
            }
        } else {
            // No usable session, so the login form is built.
            setContentView(R.layout.activity_login_page);

            // Set up the login form.
            emailField = (EditText) findViewById(R.id.email);
            passwordField = (EditText) findViewById(R.id.password);
            serverField = (EditText) findViewById(R.id.serverURL);
            secureSwitch = (SwitchCompat) findViewById(R.id.secureSwitch);
            // The switch is forced on and disabled; attemptLogin forces it on again, so the HTTPS
            // flag sent with a login is true even when a restored state unchecked it.
            secureSwitch.setChecked(true);
            findViewById(R.id.secureSwitch).setEnabled(false);

            // 1000 ms leaves room for the splash logo on a fresh start; a restore from saved state
            // drops it to 0 so the form reappears at once.
            int delayTime = 1000;

            if(savedInstanceState != null && savedInstanceState.getBoolean("already_loaded", false)) {
                delayTime = 0;
                emailField.setText(savedInstanceState.getString("entered_username"));
                passwordField.setText(savedInstanceState.getString("entered_password"));
                serverField.setText(savedInstanceState.getString("entered_server"));
                secureSwitch.setChecked(savedInstanceState.getBoolean("entered_server_security"));
            }

            // Last saved login used to prefill username and server; final so the delayed runnable
            // can read it.
            final ViewOptions lastLogin = AppPrefs.loadLogin(this);

            // All form wiring happens in this delayed runnable, so no listener exists and
            // attemptLogin cannot be triggered until it runs.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    View v1 = findViewById(R.id.mainPanel);
                    // The full splash animation runs only on a fresh start and only when mainPanel
                    // is not a LinearLayout; the splash panel fades to transparent over 1000 ms
                    // while the logo waits 1000 ms and then slides up.
                    if (!(v1 instanceof LinearLayout) && (savedInstanceState == null || !savedInstanceState.getBoolean("already_loaded", false))) {
                        final ImageView image = (ImageView) findViewById(R.id.telnerexTextLogo1);

                        Animation fadeOut = new AlphaAnimation(1, 0);

                        fadeOut.setInterpolator(new AccelerateInterpolator());
                        fadeOut.setFillAfter(true);
                        fadeOut.setStartOffset(0);
                        fadeOut.setDuration(1000);


                        final RelativeLayout imagePanel = (RelativeLayout) findViewById(R.id.splashPanel);
                        imagePanel.setAnimation(fadeOut);

                        // The Y delta is -getY() + 15, so a logo sitting at y = 400 moves up 385
                        // pixels and ends 15 pixels from the top of its parent.
                        Animation a = new TranslateAnimation(0, 0, 0, -image.getY() + 15);
                        a.setStartOffset(1000);
                        a.setDuration(1000);
                        a.setFillAfter(true);

                        image.startAnimation(a);
                        a.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // fillAfter only keeps the drawn position, so both views are also
                                // set fully transparent when the slide ends.
                                image.setAlpha(0f);
                                imagePanel.setAlpha(0);
                            }
                        });

                    } else if (!(v1 instanceof LinearLayout)) {
                        final ImageView image = (ImageView) findViewById(R.id.telnerexTextLogo1);
                        final RelativeLayout imagePanel = (RelativeLayout) findViewById(R.id.splashPanel);

                        image.setAlpha(0f);
                        imagePanel.setAlpha(0);

                    }

                    // Holds an email passed in by the launching intent, if any; attemptLogin later
                    // replaces it with the field text.
                    username = getIntent().getStringExtra("com.example.android.authenticatordemo.extra.EMAIL");

                    // The form starts GONE at alpha 1 and the animation also targets alpha 1, so
                    // it changes nothing visible and acts as a timer: after a 1000 ms delay plus
                    // 1000 ms duration the end listener shows the form and focuses the email
                    // field.
                    if (!(v1 instanceof LinearLayout) && (savedInstanceState == null || !savedInstanceState.getBoolean("already_loaded", false))) {

                        final ScrollView loginFrom = (ScrollView) findViewById(R.id.login_form);
                        loginFrom.setAlpha(1);
                        loginFrom.setVisibility(View.GONE);

                        loginFrom.animate().setStartDelay(1000).setDuration(1000).alpha(1).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                loginFrom.setVisibility(View.VISIBLE);
                                emailField.requestFocus();

                            }
                        });
                    } else {
                        final ScrollView loginFrom = (ScrollView) findViewById(R.id.login_form);
                        loginFrom.setAlpha(1);
                        loginFrom.setVisibility(View.VISIBLE);
                        emailField.requestFocus();
                    }

                    // The server field is the last input, so its IME action (the login action id,
                    // or IME_NULL from a hardware Enter key) submits the form; other actions
                    // return false and keep default handling.
                    serverField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView loginPasswordText, int id, KeyEvent keyEvent) {
                            if (id == R.id.login || id == EditorInfo.IME_NULL) {

                                attemptLogin();
                                return true;
                            }
                            return false;
                        }
                    });


                    loginForm = findViewById(R.id.login_form);

                    Button loginButton = (Button) findViewById(R.id.sign_in_button);

                    TextView signInText = (TextView) loginButton;

                    // The sign-in button gets black text and the shared button background here
                    // instead of from the layout.
                    signInText.setTextColor(Color.parseColor("#000000"));
                    loginButton.setBackgroundResource((R.drawable.cv_button));

                    findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The keyboard is hidden for each of the three fields, since any one
                            // of them may hold focus when the button is tapped.
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
                            imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                            imm.hideSoftInputFromWindow(serverField.getWindowToken(), 0);
                            attemptLogin();
                        }
                    });
                    helpText = (TextView) findViewById(R.id.help_text);

                    helpText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            // Help opens a browser only for server versions 10 and 11; for any
                            // other version the intent has no data and the check below skips the
                            // launch.
                            if (TipUtils.getCsVersion(LoginActivity.this) == 10) {
                                i.setData(Uri.parse("http://docs.vendor.example/product/v10/article?p=features/mobile_app/mobile_jump.htm"));
                            } else if (TipUtils.getCsVersion(LoginActivity.this) == 11) {
                                i.setData(Uri.parse("http://docs.vendor.example/product/v11/article?p=features/mobile_app/mobile_jump.htm"));
                            }
                            if (i.getData() != null) {
                                LoginActivity.this.startActivity(i);
                            }
                        }
                    });

                    // This runs after the saved-state restore, so the stored username (kept in the
                    // color field) and server (kept in the category field) replace restored text
                    // in those two fields; the cursor goes to the end of the username.
                    emailField.setText(lastLogin.getColor());
                    emailField.setSelection(emailField.getText().length());
                    emailField.requestFocus();

                    serverField.setText(lastLogin.getCategory());

                }

            }, delayTime);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_login, menu);
        return true;
    }


    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (missing fields, invalid server url), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {
        // A running attempt makes further taps and Enter presses no-ops until onPostExecute or
        // onCancelled clears loginTask.
        if (loginTask != null) {
            return;
        }

        // Reset errors.
        emailField.setError(null);
        passwordField.setError(null);
        serverField.setError(null);

        // Store values at the time of the login attempt.
        username = emailField.getText().toString().trim();
        // The password is taken as typed, with no trim, so surrounding spaces are sent; an empty
        // password passes the checks below.
        password = passwordField.getText().toString();
        serverUrl = serverField.getText().toString().trim();
        // Forcing the switch on here means serverSecure is always true for form logins.
        secureSwitch.setChecked(true);
        serverSecure = secureSwitch.isChecked();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address.
        if (TextUtils.isEmpty(username)) {
            // Each failing check overwrites focusView, so with both username and server missing
            // the focus ends on the server field, the last one checked.
            emailField.setError(getString(R.string.error_field_required));
            focusView = emailField;
            cancel = true;
        }

        // Check for a valid server url.
        if (TextUtils.isEmpty(serverUrl)) {
            serverField.setError(getString(R.string.error_field_required));
            focusView = serverField;
            cancel = true;
        }
        if (serverUrl.contains("http:") || serverUrl.contains("https:")) {
            serverField.setError(getString(R.string.error_invalid_server_url));
            focusView = serverField;
            cancel = true;
        }


        // With any error the fields keep their error marks and no task starts.
        if (cancel) {
            // There was an error; don't attempt login and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            NodeInfo temp = new NodeInfo();
            // NodeInfo carries the request: name holds the username, path the password, label the
            // server, selected the secure flag and description the device id; LoginTask and
            // startSamlAuth read label and description back.
            temp.setName(username);
            temp.setPath(password);
            temp.setLabel(serverUrl);
            temp.setSelected(serverSecure);
            temp.setDescription(deviceId);
            // loginTask is set before execute so the guard at the top of this method already holds
            // when the task starts.
            loginTask = new LoginTask(temp);
            showProgress(true);
            loginTask.execute((Void) null);
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade the
        // login form and then show or hide the progress dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // The form fades to 0 when showing progress or back to 1 when hiding it, over the
            // platform short animation time; the dialog changes only after the fade ends.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Made visible first so a form left GONE by an earlier attempt can fade back in.
            loginForm.setVisibility(View.VISIBLE);
            loginForm.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
                    // On the first attempt there is no dialog yet, so hiding does nothing and
                    // showing creates one; after that the same dialog is shown or cancelled.
                    if (progressDialog == null) {
                        if (show) {
                            progressDialog = ProgressDialog.show(LoginActivity.this, "", getString(R.string.logging_in));
                        }
                    } else {
                        if (show) {
                            progressDialog.show();
                        } else {
                            progressDialog.cancel();
                        }
                    }

                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.

            loginForm.setVisibility(show ? View.GONE : View.VISIBLE);

        }
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class LoginTask extends AsyncTask<Void, Void, ShareSettings> {
        /**
         * Original request kept for onPostExecute, which passes it to startSamlAuth for the server
         * label and device id.
         */
        private NodeInfo loginRequest;
        /**
         * Response for the organization page, set only when login succeeds; applyOrgCustomization
         * reads its body afterwards.
         */
        private HttpResponse response;

        public LoginTask(NodeInfo request) {
            this.loginRequest = request;
        }



        /**
         * Saved branding is cleared first, so a failed login or an organization without branding
         * leaves none behind. The version request runs before login; error code 9997 returns at
         * once as a disabled result that carries the code in retentionDays, which onPostExecute
         * turns into the certificate toast.
         */
        protected ShareSettings doInBackground(Void... params) {
            Customization.clearSavedCustomization(PreferenceManager.getDefaultSharedPreferences(LoginActivity.this));
            HttpResponse httpResponse = LoginHandler.fetchVersionInfo(LoginActivity.this,loginRequest.getLabel(),loginRequest.isSelected());
            ShareSettings response;
            if(httpResponse.getError()&&httpResponse.getErrorCode()==9997){
                response=new ShareSettings();
                response.setEnabled(false);
                response.setRetentionDays(httpResponse.getErrorCode());
                return response;
            }
            // On an enabled result a second request fetches the organization page, built from the
            // session subtitle, for branding.
            response = LoginHandler.login(LoginActivity.this, loginRequest, false);
            if(response.isEnabled()) {
                String org = "/Organization/" + response.getViewOptions().subtitle;
                HttpRequest httpRequest = HttpRequest.get(RequestBuilder.buildWebConsoleUrl(getApplicationContext(), org, false));
                this.response = ApiClient.send(getApplicationContext(), httpRequest);
            }
            return response;
        }


        /**
         * Runs on the UI thread from onPostExecute and reads the organization XML kept by
         * doInBackground. The customization attribute of organizationInfo/organizationProperties
         * is XML-unescaped into JSON; a missing element or attribute raises a NullPointerException
         * that is only logged. A primary color is saved first, and the small logo is read with
         * get, which throws JSONException when the key is absent, so a color-only organization
         * keeps its color and skips the logo.
         */
        private void applyOrgCustomization() {

            SAXReader reader = new SAXReader();
            try {
                String body = this.response.getBody();
                Document document = reader.read(new StringReader(body));
                Element root = document.getRootElement();
                try {
                    String customization = root.element("organizationInfo").element("organizationProperties").attribute("customization").getText();
                    if(customization != null && customization != "") {
                        String decoded = org.apache.commons.lang3.StringEscapeUtils.unescapeXml(customization);
                        JSONObject jsonObject = new JSONObject(decoded);
                        String primaryColor = null;
                        if(jsonObject.has("primaryColor")) {
                            primaryColor = (String) jsonObject.get("primaryColor");
                        }
                        String textColor = null;
                        if(jsonObject.has("headerTextColor")) {
                            textColor = (String) jsonObject.get("headerTextColor");
                        }
                        SharedPreferences preferences = PreferenceManager
                                .getDefaultSharedPreferences(getApplicationContext());
                        if (primaryColor != null && !primaryColor.isEmpty()) {
                            Customization.savePrimaryColor(primaryColor, preferences);
                        }
                        String logo = (String) jsonObject.get("customLogoSmall");
                        if (logo != null && !logo.isEmpty()) {
                            Customization.addEncodedLogo(logo, getResources());
                            // commit writes the logo synchronously, so applyCustomization finds it
                            // when the landing flow returns to this screen.
                            preferences.edit().putString("customization_logo", logo).commit();
                        }
                        if(textColor != null && !textColor.isEmpty()) {
                            // The header text color is read but not applied.
                        }
                    }
                }
                catch (NullPointerException ex) {
                    Log.e(LoginActivity.class.getName(), "Error while parsing customization color " + ex.getMessage());
                }
            } catch (DocumentException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * loginTask is cleared first so a failed attempt can be retried right away.
         */
        protected void onPostExecute(final ShareSettings success) {
            loginTask = null;
            showProgress(false);
            if (progressDialog != null) {
                progressDialog.cancel();
            }
            // A non-empty owner email switches to SAML sign-in in the browser activity, and the
            // form flow ends here without a toast.
            if(success.getOwnerEmail() != null && !success.getOwnerEmail().isEmpty()) {
                startSamlAuth(success.getOwnerEmail(), loginRequest);
                return;
            }
            String message = null;
            if(success.isEnabled()) {
                message = success.getTitle();
            }
            else {
                message = success.getMessage();
            }
            // Success is recognised only by a message starting with "QSDK", taken from the title
            // when enabled and from the message otherwise; every other result, even an enabled
            // one, falls to the error toasts.
            if (message != null && message.length() > 0&&message.startsWith("QSDK")) {
                UploadServiceUsedForAutoUpload.uploadAllowed = true;

                // Branding is saved before the landing page starts; applyCustomization shows it on
                // a later resume of this screen.
                applyOrgCustomization();


                Intent landingPageIntent = new Intent(LoginActivity.this, LandingPageListActivity.class);

                if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("OPEN_UPLOAD_FRAGMENT"))
                    landingPageIntent.putExtra("OPEN_UPLOAD_FRAGMENT", true);
                else if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("OPEN_SETTINGS_ACTIVITY"))
                    landingPageIntent.putExtra("OPEN_SETTINGS_ACTIVITY", true);
                else if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("OPEN_DOWNLOAD_FRAGMENT"))
                    landingPageIntent.putExtra("OPEN_DOWNLOAD_FRAGMENT", true);

                // The session is read back through LoginHandler so that the version info and the
                // user cache use the stored model.
                ViewOptions lastUser = LoginHandler.getCurrentSession(LoginActivity.this.getApplicationContext());
                saveVersionInfo(lastUser);
                CurrentUserCache.setCurrentUser(lastUser);
        if(AppConstants.SHARE_INTENTS_ENABLED){
                    Intent intent = getIntent();

                    String action = intent.getAction();
                    String type = intent.getType();

                    if (Intent.ACTION_SEND.equals(action) && type != null) {

                        landingPageIntent.putExtra("action_send", intent);
                    } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)
                            && type != null) {

                        landingPageIntent.putExtra("action_send_miltiple", intent);
                    }else if(Intent.ACTION_VIEW.equals(action)){
                        landingPageIntent.putExtra("browse_from_external_sources", intent);
                    }
                }


                startActivity(landingPageIntent);

                LoginActivity.this.finish();

            } else {

                // retentionDays carries the server error code; 1116, 1117 and 1146 share the
                // wrong-credentials text and any unlisted code shows the generic
                // check-your-details text. The duration literal 1 equals Toast.LENGTH_LONG.
                switch (success.getRetentionDays()){
                    case 1116:
                        Toast.makeText(getApplicationContext(), R.string.incorrect_username_password, 1).show();
                        break;
                    case 1117:
                        Toast.makeText(getApplicationContext(), R.string.incorrect_username_password, 1).show();
                        break;
                    case 1131:
                        Toast.makeText(getApplicationContext(),R.string.account_is_disabled, 1).show();
                        break;
                    case 1132:
                        Toast.makeText(getApplicationContext(), R.string.account_is_expired, 1).show();
                        break;
                    case 1133:
                        Toast.makeText(getApplicationContext(),R.string.tfa_is_enabled_check_email, 1).show();
                        break;
                    case 1134:
                        Toast.makeText(getApplicationContext(), R.string.tfa_is_enabled_email_not_found,1).show();
                        break;
                    case 1145:
                        Toast.makeText(getApplicationContext(),R.string.account_is_locked, 1).show();
                        break;
                    case 1146:
                        Toast.makeText(getApplicationContext(), R.string.incorrect_username_password, 1).show();
                        break;
                    case 9997:
                        Toast.makeText(getApplicationContext(), R.string.server_certificate_error, 1).show();
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), R.string.verify_login_info, 1).show();
                        break;
                }
            }
        }

        /**
         * Mirrors the end of onPostExecute, dropping the guard and bringing the form back.
         */
        protected void onCancelled() {
            progressDialog.cancel();
            loginTask = null;
            showProgress(false);
        }
    }



    /**
     * Keeps one preference file per user, named from the label and category; a label "g1" with
     * category "srv" gives "edge_preferencesg1srv". When the stored version is below the installed
     * versionCode it records the new code and, if auto upload is off, turns on month-year upload
     * folders, so this runs once per app update per user. Any exception, including a package
     * lookup failure, leaves the file unchanged.
     */
    private void saveVersionInfo(ViewOptions lastUser) {
        SharedPreferences settings = getSharedPreferences("edge_preferences" + lastUser.getLabel() + lastUser.getCategory(), 0);
        int storedPreference = settings.getInt("version_key", 0);
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            if(storedPreference<versionCode){
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("version_key",versionCode);
                if(settings.getString("auto_upload_on_off", getString(R.string.pref_auto_upload_off)).equalsIgnoreCase(getString(R.string.pref_auto_upload_off))) {
                    editor.putBoolean("auto_upload_month_year_folder", true);
                }
                editor.commit();
            }
        } catch (Exception e) {
            // The stored version is left unchanged.
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // 111 is the request code startSamlAuth uses for the SAML sign-in activity.
        switch (requestCode) {
            case 111:

                if (resultCode == Activity.RESULT_OK && data!=null) {

                    String qsdkToken = data.getStringExtra("QSDK_TOKEN");
                    String userId = data.getStringExtra("USER_ID");
                    String userGuid = data.getStringExtra("USER_GUID");
                    String canonicalName = data.getStringExtra("CANONICAL_NAME");
                        // A token means SAML succeeded; the session is built from the current form
                        // fields plus the returned identity, stamped with the current time so the
                        // next launch within six days skips renewal. The user GUID goes into the
                        // label, which saveVersionInfo later uses in the preference file name.
                        if(qsdkToken!=null && !qsdkToken.isEmpty()) {
                            String username = emailField.getText().toString();
                            String serverDomainName = serverField.getText().toString();
                            boolean isHttps = secureSwitch.isChecked();
                            ViewOptions loginModel = new ViewOptions();
                            loginModel.setColor(username);
                            loginModel.setNote(deviceId);
                            loginModel.setVisible(isHttps);
                            loginModel.setCategory(serverDomainName);
                            loginModel.setTimestamp(System.currentTimeMillis());
                            loginModel.setActive(true);
                            loginModel.setUrl(qsdkToken);
                            loginModel.setIcon(canonicalName);
                            loginModel.setCount(Integer.parseInt(userId));
                            loginModel.setLabel(userGuid);
                            EdgeDatabaseHelper authHelper = new EdgeDatabaseHelper(this);
                            authHelper.saveUser(loginModel);
                            AppPrefs.saveLogin(LoginActivity.this, loginModel);
                            CurrentUserCache.setCurrentUser(loginModel);

                            // finish and startActivity both take effect, so the landing page opens
                            // and this screen leaves the back stack.
                            finish();
                            Intent landingPageIntent = new Intent(LoginActivity.this, LandingPageListActivity.class);
                            startActivity(landingPageIntent);
                        } else {
                            Toast.makeText(LoginActivity.this, "Failed to login. Please try again later.", Toast.LENGTH_SHORT).show();
                        }

                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applies saved branding each time the screen returns to the foreground.
        applyCustomization();
    }

    /**
     * Renews an older session before opening the landing page.
     */
    public class SessionCheckTask extends AsyncTask<ViewOptions, Void, Boolean> {
        ProgressDialog progressDialog;

        /**
         * The passed session is not read; LoginHandler.renewSession works from the context.
         */
        protected Boolean doInBackground(final ViewOptions... params) {
            return LoginHandler.renewSession(LoginActivity.this);
        }

        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // On success the same screen flags are forwarded, and share intents only when enabled;
            // unlike the direct path in onCreate, ACTION_VIEW is not forwarded here.
            if (result) {

                Intent landingPageIntent = new Intent(LoginActivity.this, LandingPageListActivity.class);

                if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("OPEN_UPLOAD_FRAGMENT"))
                    landingPageIntent.putExtra("OPEN_UPLOAD_FRAGMENT", true);
                else if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("OPEN_SETTINGS_ACTIVITY"))
                    landingPageIntent.putExtra("OPEN_SETTINGS_ACTIVITY", true);
                else if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("OPEN_DOWNLOAD_FRAGMENT"))
                    landingPageIntent.putExtra("OPEN_DOWNLOAD_FRAGMENT", true);

                if(AppConstants.SHARE_INTENTS_ENABLED){
                    Intent intent = getIntent();

                    String action = intent.getAction();
                    String type = intent.getType();

                    if (Intent.ACTION_SEND.equals(action) && type != null) {

                        landingPageIntent.putExtra("action_send", intent);
                    } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)
                            && type != null) {

                        landingPageIntent.putExtra("action_send_miltiple", intent);
                    }
                }
                startActivity(landingPageIntent);





                ViewOptions lastUser = LoginHandler.getCurrentSession(getApplicationContext());

                saveVersionInfo(lastUser);
                CurrentUserCache.setCurrentUser(lastUser);

                LoginActivity.this.finish();
            } else {

                // On failure every stored user is deactivated and this activity restarts fresh.
                authHelper.deactivateAllUsers();
                LoginActivity.this.finish();
                Intent intent = new Intent(LoginActivity.this, LoginActivity.class);
                startActivity(intent);
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog shows before the background work starts and is dismissed in
            // onPostExecute.
            progressDialog = ProgressDialog.show(LoginActivity.this, "", getString(R.string.logging_in));

        }

    }

    /**
     * Builds the SAML start URL on the entered server, always over https. A non-blank key is
     * Base64-encoded with NO_WRAP and then URL-encoded, since Base64 may contain '+', '/' and '=';
     * for example "a@b" becomes "YUBi". A null or blank key sends an empty samlAppKey.
     */
    private void startSamlAuth(String key, NodeInfo loginRequest) {
        Intent i = new Intent(this, AuthenticationActivity.class);
        String encodedKey = "";
        if(key != null) {
            if(key.trim().length() > 0) {
                key = Base64.encodeToString(key.getBytes(), Base64.NO_WRAP).trim();
                encodedKey = Uri.encode(key);
            }
        }
        String url = "https://" + loginRequest.getLabel() + "/webconsole/initiateMobileSaml.do?consoleType=10&samlAppKey=" + encodedKey + "&deviceId=" + loginRequest.getDescription();
        i.putExtra("auth_server_url", url);
        startActivityForResult(i, 111);
    }

    /**
     * Looks through the root asset names for legal.pdf without regard to case and copies the first
     * match into the files directory. If listing fails nothing is copied; if copying fails both
     * streams are closed and the partial file is deleted, so onCreate retries on the next launch.
     */
    private void copyLegalDocument() {
        AssetManager assetManager = getAssets();
        String[] files = null;
        String filename = "legal.pdf";
        try {
            files = assetManager.list("");
        } catch (IOException e) {

        }
        if(files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].equalsIgnoreCase(filename)) {
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        in = assetManager.open(files[i]);
                        out = new FileOutputStream(getFilesDir().getAbsolutePath() + "/" + files[i]);
                        copyStream(in, out);
                        in.close();
                        in = null;
                        out.flush();
                        out.close();
                        out = null;
                        break;
                    } catch (Exception e) {
                        closeQuietly(in);
                        closeQuietly(out);
                        new File(getFilesDir(), files[i]).delete();
                    }
                }
            }
        }
    }

    /**
     * Used on the failure path, where a second exception from close would hide nothing useful.
     */
    private void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; the caller closes both streams.
     */
    private void copyStream(InputStream from, OutputStream to) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = from.read(buffer)) != -1) {
            to.write(buffer, 0, read);
        }
    }




}
