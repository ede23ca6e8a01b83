package com.ralbezo.app;

import android.app.Application;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void userDetailsOutliveTheirStoreAndClearKeepsShowLogin() {
        UserDetailStore store = new UserDetailStore(app);
        store.addUserDetail("showlogin", "false");
        java.util.HashMap<String, String> details = new java.util.HashMap<>();
        details.put("email", "asha@example.com");
        details.put("myfeed", "\"101\",\"401\"");
        store.addUserDetails(details);

        UserDetailStore later = new UserDetailStore(app);
        assertEquals("asha@example.com", later.getUserDetails().get("email"));
        assertEquals("\"101\",\"401\"", later.getUserDetails().get("myfeed"));

        later.clear();
        UserDetailStore cleared = new UserDetailStore(app);
        assertNull(cleared.getUserDetails().get("email"));
        assertEquals("false", cleared.getUserDetails().get("showlogin"));
    }

    private static JSONObject syncPost(String path, RequestParams params) {
        final JSONObject[] answer = new JSONObject[1];
        StorylineRestClient.sync_post(path, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                answer[0] = response;
            }
        });
        return answer[0];
    }

    @Test
    public void blockingRequestsCarryTheStoredSessionCookie() throws Exception {
        String email = "cookie" + System.nanoTime() + "@example.com";
        StorylineRestClient.setAsyncHttpClient(new PersistentCookieStore(app));
        RequestParams register = new RequestParams("name", "Ravi Menon", "email", email, "password", "pw");
        assertTrue(syncPost("app/register", register).getBoolean("is_signed_in"));

        // A new client, as after a restart, reads the cookie back from the store
        StorylineRestClient.setAsyncHttpClient(new PersistentCookieStore(app));
        assertEquals(email, syncPost("app/user_details", null).getString("email"));
        syncPost("app/sign_out", new RequestParams("regid", ""));
        assertNull(syncPost("app/user_details", null));
    }

    @Test
    public void cacheKeepsTheLatestResponsePerCategory() {
        DatabaseBackend db = DatabaseBackend.getInstance(app);
        assertNull(db.getCategoryData("India"));
        db.writeCategoryData("India", "[1]");
        db.writeCategoryData("India", "[2]");
        db.writeCategoryData("World", "[3]");
        assertEquals("[2]", db.getCategoryData("India"));
        assertEquals("[3]", db.getCategoryData("World"));
    }

    @Test
    public void registrationIdOfAnotherAppVersionCountsAsNone() {
        app.getSharedPreferences("RegIdStore", 0).edit()
                .putString("registration_id", "APA91old").putInt("appVersion", 1).commit();
        assertEquals("APA91old", new RegIdStore(app).getRegistrationId());
        app.getSharedPreferences("RegIdStore", 0).edit().putInt("appVersion", 0).commit();
        assertEquals("", new RegIdStore(app).getRegistrationId());
    }

    @Test
    public void coverImageIsTheFirstArticleImageElseASummaryImage() throws Exception {
        String story = "{\"id\":\"7\",\"story_type\":\"summary\",\"title\":\"T\","
                + "\"min(unix_timestamp(article.timestamp))\":\"1\",\"max(unix_timestamp(article.timestamp))\":\"2\","
                + "\"article_list\":[{\"url\":\"u\",\"headline\":\"h\",\"publisher\":\"p\",\"image_url\":\"%s\","
                + "\"unix_timestamp(timestamp)\":\"1\"}],\"summary\":[{\"text\":\"a\"},{\"text\":\"b\",\"image\":\"s.png\"}]}";
        assertEquals("a.png", Timeline.parseJsonToTimeline(new JSONObject(String.format(story, "a.png"))).getImage_url());
        Timeline noArticleImage = Timeline.parseJsonToTimeline(new JSONObject(String.format(story, "")));
        assertEquals("s.png", noArticleImage.getImage_url());
        assertEquals("", noArticleImage.getSummaryUnits().get(0).getImage_url());
    }
}
