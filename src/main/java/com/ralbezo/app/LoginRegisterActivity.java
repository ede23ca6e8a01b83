/*
 * Collects an email and password, plus a name for registering, posts them to the server's sign-in
 * or register path and finishes with RESULT_OK when the JSON reply says is_signed_in; any other
 * reply or a failed request shows a toast and keeps the screen open. Empty fields are refused
 * locally before any request is made.
 */
package com.ralbezo.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Signs in or registers at the server and finishes with RESULT_OK. Skip, shown when the
 * "showlogin" extra is true, finishes with 1; back finishes with RESULT_CANCELED.
 */
public class LoginRegisterActivity extends AppCompatActivity {

    /**
     * Distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell a skip from a
     * sign-in or a back press.
     */
    static final int RESULT_SKIPPED = 1;

    private EditText nameText;
    private EditText emailText;
    private EditText passwordText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The session cookie set by the server is kept for the later requests of the app
        PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
        // Installed before any request is posted from this screen, so the cookies of the sign-in
        // reply land in the store.
        StorylineRestClient.setAsyncHttpClient(myCookieStore);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_register);

        nameText = (EditText) findViewById(R.id.login_name);
        emailText = (EditText) findViewById(R.id.login_email);
        passwordText = (EditText) findViewById(R.id.login_password);
        if (getIntent().getBooleanExtra("showlogin", false)) {
            findViewById(R.id.login_skip).setVisibility(View.VISIBLE);
        }
    }

    public void signIn(View v) {
        RequestParams params = credentials();
        if (params != null) {
            send("app/sign_in", params);
        }
    }

    public void register(View v) {
        RequestParams params = credentials();
        if (params != null) {
            // The name is only sent on register, trimmed like the email.
            params.put("name", nameText.getText().toString().trim());
            send("app/register", params);
        }
    }

    public void skip(View v) {
        setResult(RESULT_SKIPPED);
        finish();
    }

    // The email and password to send, or null (and a message) when either is empty
    private RequestParams credentials() {
        String email = emailText.getText().toString().trim();
        // The password is not trimmed, so leading or trailing spaces stay part of it.
        String password = passwordText.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Enter your email and password", Toast.LENGTH_SHORT).show();
            return null;
        }
        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("password", password);
        return params;
    }

    private void send(String path, RequestParams params) {
        StorylineRestClient.post(path, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // optBoolean reads a missing key as false, so a reply without is_signed_in counts
                // as a refusal and its "message" is shown, falling back to the fixed text.
                if (response.optBoolean("is_signed_in")) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    showMessage(response.optString("message", "Could not sign in"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                // A null response means no JSON body came back, as when the server is unreachable,
                // so the network message is shown instead of a server one.
                showMessage(response != null ? response.optString("message", "Could not sign in") : "Network not Working");
            }
        });
    }

    private void showMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
}
