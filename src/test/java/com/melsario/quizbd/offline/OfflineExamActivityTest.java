/*
 * Runs OfflineExamActivity on a package saved before each test: exam-1, version 7, 60 seconds, one
 * mark per correct answer and half a mark off per wrong one. The tests cover answers that persist
 * across a destroyed activity, a finish confirmed by the dialog, finishing when time runs out, and
 * refusing an attempt that is already finished. Results are read from both the screen and
 * OfflineExamDb.
 */
package com.melsario.quizbd.offline;

import static com.melsario.quizbd.TestSupport.click;
import static com.melsario.quizbd.TestSupport.finishByDialog;
import static com.melsario.quizbd.TestSupport.pack;
import static com.melsario.quizbd.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.melsario.quizbd.MainActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfflineExamActivityTest {
    private OfflineExamDb db;

    @Before
    public void storePackage() {
        db = new OfflineExamDb(RuntimeEnvironment.getApplication());
        db.savePackage(pack("exam-1", "server-attempt-1", 60));
    }

    /**
     * The intent is keyed by exam id and content version, which must match the saved package's
     * "7".
     */
    private static ActivityController<OfflineExamActivity> open() {
        return Robolectric.buildActivity(OfflineExamActivity.class, OfflineExamActivity.intent(RuntimeEnvironment.getApplication(), "exam-1", "7")).setup();
    }

    @Test
    public void aChosenAnswerIsSavedAndComesBackWhenTheExamIsOpenedAgain() {
        ActivityController<OfflineExamActivity> first = open();
        click(first.get(), "B.  Dhaka");
        click(first.get(), "D.  8");
        // The second tap on q2 replaces the first choice, so two questions count as answered.
        click(first.get(), "C.  7");
        assertTrue(texts(first.get()).contains("উত্তর দেওয়া: ২ / ৩"));
        // The activity is destroyed and rebuilt, so the counter can only come back from the
        // database.
        first.pause().stop().destroy();
        assertTrue(texts(open().get()).contains("উত্তর দেওয়া: ২ / ৩"));
        // Index 2 is option C, the later choice on q2.
        assertEquals(2, db.startOrResume(db.packageByIdentity("exam-1", "7")).answers[1]);
    }

    @Test
    public void finishingByTheDialogShowsTheNegativeMarkedScoreAndStoresOneOutboxRow() {
        Activity activity = open().get();
        click(activity, "B.  Dhaka");
        click(activity, "A.  5");
        // q1 is correct (+1), q2 is wrong (−0.5) and q3 is unanswered, so the score and the
        // deduction are both 0.5.
        finishByDialog(activity);
        assertTrue(texts(activity).contains("স্থানীয় ফলাফল"));
        assertTrue(texts(activity).contains("0.5 নম্বর"));
        assertEquals(1, db.pendingCount());
        assertTrue(db.nextPending().payload.contains("\"negative_deduction\":0.5"));
        click(activity, "মডেল টেস্টে ফিরুন");
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void runningOutOfTimeFinishesTheAttemptAsExpired() {
        Activity activity = open().get();
        // Moving the clock 61 seconds past a 60-second limit lets the timer finish the attempt by
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(texts(activity).contains("সময় শেষ — স্থানীয় ফলাফল"));
        assertEquals(1, db.pendingCount());
    }

    @Test
    public void aFinishedAttemptIsRefused() {
        // Reopening after completion makes the activity finish immediately with a toast.
        finishByDialog(open().get());
        Activity again = open().get();
        assertTrue(again.isFinishing());
        assertEquals("এই ডাউনলোড করা attempt শেষ হয়েছে। নতুন attempt পেতে আবার ডাউনলোড করুন।", ShadowToast.getTextOfLatestToast());
    }
}
