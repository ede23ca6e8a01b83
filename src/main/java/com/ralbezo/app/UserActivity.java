/*
 * Shows the signed-in user's full name, user name, email and picture, all read from intent extras,
 * and signs the user out. The picture loads only after the image view has been measured, so it can
 * be resized to fit the view. Logout ends the Facebook session, posts the device's registration id
 * to the server, and closes the screen with RESULT_OK once the server reports the user signed out.
 */
package com.ralbezo.app;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.devspark.robototextview.widget.RobotoTextView;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import org.apache.http.Header;
import org.json.JSONObject;

public class UserActivity extends AppCompatActivity {

    private String regid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Facebook SDK is initialised before the layout is set and before initiateLogout uses
        // LoginManager.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_user);
        // Read once here and sent with the sign-out request.
        regid = new RegIdStore(getApplicationContext()).getRegistrationId();



        ((RobotoTextView)findViewById(R.id.user_name)).setText("Full Name: " + getIntent().getStringExtra("fullname"));
        ((RobotoTextView) findViewById(R.id.user_alias)).setText("User Name: " + getIntent().getStringExtra("username"));
        ((RobotoTextView)findViewById(R.id.user_email)).setText("Email Address: " + getIntent().getStringExtra("email"));
        final ImageView userImageView = (ImageView)findViewById(R.id.user_image);
        ViewTreeObserver vto = userImageView.getViewTreeObserver();
        // A pre-draw listener runs after measuring, when the view's width and height are known and
        // can be passed to resize.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing itself first makes the load happen only on the first draw, not on every
                // frame.
                userImageView.getViewTreeObserver().removeOnPreDrawListener(this);
                final int finalHeight = userImageView.getMeasuredHeight();
                final int finalWidth = userImageView.getMeasuredWidth();
                Log.i("HEIGHT WIDTH : ", finalHeight + " : " +finalWidth);
                Log.i("USER IMAGE : ", getIntent().getStringExtra("picture"));

                // An empty picture URL skips loading and leaves the view's own drawable.
                if (!getIntent().getStringExtra("picture").isEmpty()) {
                    Log.i("USER IMAGE : ", getIntent().getStringExtra("picture"));
                    Picasso.with(userImageView.getContext()).load(getIntent().getStringExtra("picture"))
                            .resize(finalWidth, finalHeight).centerCrop().into(userImageView);
                }

                // Returning true lets this frame draw.
                return true;
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_user, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action; any other item goes to the default
            // handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The Facebook session ends locally before the server call. The dialog closes on any
     * response or failure. The screen finishes with RESULT_OK only when the server reports
     * is_signed_in false. A missing key is ignored and the screen stays open.
     */
    public void initiateLogout(View v){
        LoginManager.getInstance().logOut();
        final ProgressDialog progressDialog =
                ProgressDialog.show(UserActivity.this, "", "Logging out...");
        RequestParams requestParams = new RequestParams();
        // The server is told which device to sign out by this id.
        requestParams.put("regid", regid);
        StorylineRestClient.post("app/sign_out", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Dismissed before the flag is read, so the dialog closes even when the response
                // lacks it.
                progressDialog.dismiss();
                try {
                    if (!response.getBoolean("is_signed_in")){
                        setResult(RESULT_OK);
                        finish();
                    }
                }
                catch (Exception ex){
                }
            }

            // These two overloads handle JSON and plain-text error bodies; both only close the
            // dialog and leave the screen open.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                progressDialog.dismiss();
            }
        });

    }
}
