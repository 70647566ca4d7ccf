/*
 * Runs MainActivity under Robolectric through three paths: a successful sign-in whose stored token
 * the server then accepts for a download, two failing sign-ins, and opening the library. Sign-in
 * runs on a real background thread, so the tests poll with waitFor, which pumps the main looper
 * until the posted result shows.
 */
package com.melsario.quizbd;

import static com.melsario.quizbd.TestSupport.addGoogleAccount;
import static com.melsario.quizbd.TestSupport.click;
import static com.melsario.quizbd.TestSupport.texts;
import static com.melsario.quizbd.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.melsario.quizbd.offline.OfflineExamLibraryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Must equal the button's full text exactly, because click matches whole strings.
     */
    private static final String SIGN_IN = "Google দিয়ে সাইন ইন করুন";

    private static String token(Activity activity) {
        return activity.getSharedPreferences("quizbd_auth", Context.MODE_PRIVATE).getString("session_token", "");
    }

    @Test
    public void signInStoresASessionTokenThatTheServerAcceptsForADownload() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The account is added after setup but before the tap, since signIn looks up accounts only
        // when the button is clicked.
        addGoogleAccount(activity, "phone-id-token");
        click(activity, SIGN_IN);
        waitFor(() -> texts(activity).contains("আপনি সাইন ইন করেছেন।"));
        // Reusing the stored token on the offline-attempt endpoint proves the server accepts it,
        // not just that something was saved.
        JSONObject download = OfflineExamLibraryActivity.request("POST", "https://api.example/api/live-exams/weekly-gk-01/offline-attempts", token(activity), "{\"installation_id\":\"test-installation-01\"}");
        assertFalse(download.getJSONObject("attempt").getString("id").isEmpty());
        // The rerender after sign-in removed the sign-in button.
        assertFalse(texts(activity).contains(SIGN_IN));
    }

    @Test
    public void noGoogleAccountOrARefusedTokenStoresNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no account, the toast comes from the click itself, with no background thread
        // involved.
        click(activity, SIGN_IN);
        assertEquals("ফোনে কোনো Google অ্যাকাউন্ট পাওয়া যায়নি।", ShadowToast.getTextOfLatestToast());
        // An account with no token registered for the web-client type makes the background sign-in
        // fail.
        addGoogleAccount(activity, null);
        click(activity, SIGN_IN);
        waitFor(() -> "সাইন ইন করা যায়নি। আবার চেষ্টা করুন।".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", token(activity));
        // After the failure, the empty token keeps the prompt on screen.
        assertTrue(texts(activity).contains(SIGN_IN));
    }

    @Test
    public void offlineButtonOpensTheLibrary() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, "অফলাইন পরীক্ষা");
        // Robolectric records the started intent instead of launching the activity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfflineExamLibraryActivity.class.getName(), next.getComponent().getClassName());
    }
}
