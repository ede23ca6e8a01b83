/*
 * Robolectric tests of the account flows (onboarding, registering, signing in, skipping, logging
 * out and the profile screen) against the local server that TestSupport starts before each test.
 * Activities started by a screen are not run on their own: the tests build the login or profile
 * screen themselves and hand its result back with receiveResult on the captured intent, the way
 * the real result would arrive.
 */
package com.ralbezo.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private Application app;
    private String email;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        // nanoTime makes each test's email new, so registering doesn't hit an account made by an
        // earlier test.
        email = "reader" + System.nanoTime() + "@example.com";
    }

    /**
     * setup() runs the activity's start-up before the test touches its views; showLogin decides
     * whether the skip button is shown.
     */
    private LoginRegisterActivity loginScreen(boolean showLogin) {
        Intent intent = new Intent(app, LoginRegisterActivity.class).putExtra("showlogin", showLogin);
        return Robolectric.buildActivity(LoginRegisterActivity.class, intent).setup().get();
    }

    // Fills the form and taps the button; returns whether the screen finished
    private boolean submit(LoginRegisterActivity screen, String name, String mail, String password, int button)
            throws Exception {
        ((EditText) screen.findViewById(R.id.login_name)).setText(name);
        ((EditText) screen.findViewById(R.id.login_email)).setText(mail);
        ((EditText) screen.findViewById(R.id.login_password)).setText(password);
        // Snapshot of the toast count, so the wait ends on a new toast or on the screen finishing,
        // whichever the click leads to.
        int toasts = ShadowToast.shownToastCount();
        screen.findViewById(button).performClick();
        TestSupport.waitFor(() -> screen.isFinishing() || ShadowToast.shownToastCount() > toasts);
        // A finished screen means the server accepted the request; a refusal only shows a toast.
        return screen.isFinishing();
    }

    // Starts the app, registers through the login screen and hands the result to MainActivity
    private MainActivity signedInMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh start opens onboarding first; its intent is kept so the login result can be
        // delivered against it.
        Intent onboarding = shadowOf(main).getNextStartedActivity();
        LoginRegisterActivity screen = loginScreen(true);
        assertTrue(submit(screen, "Asha Rao", email, "secret", R.id.login_register));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The login screen's RESULT_OK is passed to MainActivity as the onboarding result;
        // MainActivity then stores the user, which the wait below checks through the email.
        shadowOf(main).receiveResult(onboarding, Activity.RESULT_OK, null);
        TestSupport.waitFor(() -> email.equals(new UserDetailStore(app).getUserDetails().get("email")));
        return main;
    }

    private static Menu menu(MainActivity main) throws Exception {
        TestSupport.waitFor(() -> true);
        return shadowOf(main).getOptionsMenu();
    }

    @Test
    public void onboardingShowsThreePagesAndPassesTheLoginResultOn() throws Exception {
        Onboarding onboarding = Robolectric.buildActivity(Onboarding.class,
                new Intent(app, Onboarding.class).putExtra("showlogin", true)).setup().get();
        ViewPager pager = (ViewPager) onboarding.findViewById(R.id.onboarding_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(onboarding.findViewById(R.id.onboarding_indicator) instanceof CirclePageIndicator);

        View discover = onboarding.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals("Discover", ((TextView) discover.findViewById(R.id.onboarding_text_title)).getText().toString());
        // Only the first page's fragment exists at first; the third is created after paging to it,
        // hence the wait for three fragments.
        pager.setCurrentItem(2);
        TestSupport.waitFor(() -> onboarding.getSupportFragmentManager().getFragments().size() == 3);
        View track = onboarding.getSupportFragmentManager().getFragments().get(2).getView();
        assertEquals("Track", ((TextView) track.findViewById(R.id.onboarding_text_title)).getText().toString());
        assertEquals(View.VISIBLE, track.findViewById(R.id.next_text).getVisibility());
        assertEquals(View.GONE, track.findViewById(R.id.skip_text).getVisibility());

        // Skip on the first page opens login with showlogin true, and login's RESULT_OK becomes
        // onboarding's own result.
        discover.findViewById(R.id.skip_text).performClick();
        Intent login = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(LoginRegisterActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("showlogin", false));
        shadowOf(onboarding).receiveResult(login, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(onboarding).getResultCode());
        assertTrue(onboarding.isFinishing());
    }

    @Test
    public void registeringSignsInAndMainActivityStoresTheUserAndShowsLogout() throws Exception {
        MainActivity main = signedInMain();
        // The stored details come from the registration: the full name, its first word as first
        // name, and showlogin turned off.
        Map<String, String> details = new UserDetailStore(app).getUserDetails();
        assertEquals("Asha Rao", details.get("fullname"));
        assertEquals("Asha", details.get("firstname"));
        assertEquals("false", details.get("showlogin"));
        Menu menu = menu(main);
        assertEquals("Logout", menu.findItem(R.id.action_login).getTitle().toString());
        assertTrue(menu.findItem(R.id.action_profile).isVisible());

        // A later start identifies the stored user on both Mixpanel projects
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(email, CommonHelper.getMixpanel(later).getDistinctId());
        assertEquals(email, CommonHelper.getAppMixpanel(later).getDistinctId());
    }

    @Test
    public void signInAcceptsTheRightPasswordAndRefusesEmptyFieldsWrongPasswordAndTakenEmail() throws Exception {
        // One account is registered first; the rest of the test reuses one screen, since each
        // refused submit leaves it open.
        assertTrue(submit(loginScreen(false), "Asha Rao", email, "secret", R.id.login_register));

        LoginRegisterActivity screen = loginScreen(false);
        assertEquals(View.GONE, screen.findViewById(R.id.login_skip).getVisibility());
        // An empty password is refused locally with no request; the next two refusals carry the
        // server's own messages.
        assertFalse(submit(screen, "", email, "", R.id.login_sign_in));
        assertEquals("Enter your email and password", ShadowToast.getTextOfLatestToast());
        assertFalse(submit(screen, "", email, "wrong", R.id.login_sign_in));
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
        assertFalse(submit(screen, "Other", email, "other", R.id.login_register));
        assertEquals("An account with this email already exists", ShadowToast.getTextOfLatestToast());
        assertTrue(submit(screen, "", email, "secret", R.id.login_sign_in));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void skipStopsTheForcedPromptAndBackOnItClosesTheApp() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent onboarding = shadowOf(main).getNextStartedActivity();
        LoginRegisterActivity screen = loginScreen(true);
        screen.findViewById(R.id.login_skip).performClick();
        // 1 is LoginRegisterActivity.RESULT_SKIPPED; MainActivity answers it by setting showlogin
        // to "false" and staying open.
        assertEquals(1, shadowOf(screen).getResultCode());
        shadowOf(main).receiveResult(onboarding, 1, null);
        assertEquals("false", new UserDetailStore(app).getUserDetails().get("showlogin"));
        assertFalse(main.isFinishing());
        // With showlogin off, a new start opens no onboarding or login screen.
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity());

        // With the prompt still forced, leaving it closes the app
        new UserDetailStore(app).addUserDetail("showlogin", "true");
        MainActivity forced = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent prompt = shadowOf(forced).getNextStartedActivity();
        assertEquals(LoginRegisterActivity.class.getName(), prompt.getComponent().getClassName());
        LoginRegisterActivity back = loginScreen(true);
        // Back gives RESULT_CANCELED, and MainActivity finishes when it gets that for the forced
        // prompt.
        back.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        shadowOf(forced).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        assertTrue(forced.isFinishing());
    }

    @Test
    public void logoutFromTheMenuSignsOutAndClearsAllButShowLogin() throws Exception {
        MainActivity main = signedInMain();
        shadowOf(main).clickMenuItem(R.id.action_login);
        // Logout clears the stored details but writes showlogin "false" back, so the next start
        // doesn't force the prompt.
        TestSupport.waitFor(() -> !new UserDetailStore(app).getUserDetails().containsKey("email"));
        Map<String, String> details = new UserDetailStore(app).getUserDetails();
        assertEquals("false", details.get("showlogin"));
        assertNull(details.get("fullname"));
        assertEquals("Login", menu(main).findItem(R.id.action_login).getTitle().toString());
        assertFalse(menu(main).findItem(R.id.action_profile).isVisible());
    }

    @Test
    public void profileShowsTheUserAndItsLogoutReturnsToMainActivity() throws Exception {
        MainActivity main = signedInMain();
        shadowOf(main).clickMenuItem(R.id.action_profile);
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());

        UserActivity user = Robolectric.buildActivity(UserActivity.class, profile).setup().get();
        assertEquals("Full Name: Asha Rao", ((TextView) user.findViewById(R.id.user_name)).getText().toString());
        // The alias shown is the part of the email before "@".
        assertEquals("User Name: " + email.split("@")[0], ((TextView) user.findViewById(R.id.user_alias)).getText().toString());
        assertEquals("Email Address: " + email, ((TextView) user.findViewById(R.id.user_email)).getText().toString());
        // A sign-out that can't reach the server closes its dialog and keeps the screen
        int port = java.net.URI.create(StorylineRestClient.BASE_URL).getPort();
        // The port is read from BASE_URL before stopping, so the server comes back at the address
        // the app uses.
        newsserver.NewsServer.stop();
        try {
            user.findViewById(R.id.user_logout).performClick();
            TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertFalse(user.isFinishing());
        } finally {
            // Restarted in finally so the remaining steps and later tests have a server even when
            // an assertion fails.
            newsserver.NewsServer.start(port);
        }
        // With the server back, the same button signs out and finishes the profile with RESULT_OK.
        user.findViewById(R.id.user_logout).performClick();
        TestSupport.waitFor(user::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(user).getResultCode());

        // Handing that result to MainActivity clears the stored email and turns the menu back to
        // Login.
        shadowOf(main).receiveResult(profile, Activity.RESULT_OK, null);
        assertNull(new UserDetailStore(app).getUserDetails().get("email"));
        assertEquals("Login", menu(main).findItem(R.id.action_login).getTitle().toString());
    }
}
