/*
 * Drives the offline library against the server's exam feed and download endpoint. The cases are a
 * feed listing, a signed-in download, a download with no token, and a download the server refuses.
 * openLibrary waits until the feed progress view is gone; each result is then checked on screen
 * and in OfflineExamDb.
 */
package com.melsario.quizbd.offline;

import static com.melsario.quizbd.TestSupport.click;
import static com.melsario.quizbd.TestSupport.feedLoaded;
import static com.melsario.quizbd.TestSupport.openLibrary;
import static com.melsario.quizbd.TestSupport.signIn;
import static com.melsario.quizbd.TestSupport.texts;
import static com.melsario.quizbd.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.melsario.quizbd.MainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfflineExamLibraryActivityTest {
    private static final String DOWNLOAD = "ডাউনলোড করুন";

    @Test
    public void feedListsOnlyOfflineEnabledExamsUnderTheFreeWeeklyCategory() throws Exception {
        // The feed must show one heading, leave out another heading and one exam title, and offer
        // exactly one download button.
        List<String> texts = texts(openLibrary());
        assertTrue(texts.contains("সাপ্তাহিক সাধারণ জ্ঞান"));
        assertFalse(texts.contains("সাপ্তাহিক লাইভ পরীক্ষা"));
        assertFalse(texts.contains("বিসিএস মডেল টেস্ট ৩"));
        assertEquals(1, texts.stream().filter(DOWNLOAD::equals).count());
    }

    @Test
    public void downloadWithATokenStoresThePackageAndListsIt() throws Exception {
        // signIn stores a session the server issued, so the download request is accepted.
        signIn(RuntimeEnvironment.getApplication());
        Activity activity = openLibrary();
        click(activity, DOWNLOAD);
        // The downloaded-section heading appears only after the package is saved, and the feed
        // reloads after that.
        waitFor(() -> texts(activity).contains("ডাউনলোড করা পরীক্ষা") && feedLoaded(activity));
        List<OfflineModels.ExamPackage> stored = new OfflineExamDb(activity).availablePackages();
        assertEquals(1, stored.size());
        assertEquals("weekly-gk-01", stored.get(0).examId);
        assertEquals("7", stored.get(0).contentVersion);
        // The server's package has four questions, unlike the three-question package built in the
        // tests.
        assertEquals(4, stored.get(0).questions.size());
        assertTrue(texts(activity).contains("অফলাইনে পরীক্ষা শুরু করুন"));
    }

    @Test
    public void downloadWithoutATokenOpensMainActivityAndStoresNothing() throws Exception {
        Activity activity = openLibrary();
        // With no stored token, the tap sends the user to MainActivity and closes the library.
        click(activity, DOWNLOAD);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(new OfflineExamDb(activity).availablePackages().isEmpty());
    }

    @Test
    public void aRefusedDownloadCanBeTriedAgain() throws Exception {
        // A non-empty token that the server does not accept.
        RuntimeEnvironment.getApplication().getSharedPreferences("quizbd_auth", Context.MODE_PRIVATE).edit().putString("session_token", "expired-session").commit();
        Activity activity = openLibrary();
        click(activity, DOWNLOAD);
        waitFor(() -> "প্যাকেজ ডাউনলোড করা যায়নি। আবার চেষ্টা করুন।".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the button is still offered, so the download can be tried again.
        assertTrue(texts(activity).contains(DOWNLOAD));
        assertTrue(new OfflineExamDb(activity).availablePackages().isEmpty());
    }
}
