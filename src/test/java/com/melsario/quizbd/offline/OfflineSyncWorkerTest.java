/*
 * Exercises OfflineSyncWorker end to end against the server. A finished exam syncs once and keeps
 * its receipt; an attempt the server never issued is rejected with its HTTP status; with no token
 * or a refused token, the row stays pending. State is read straight from the sync_outbox table,
 * and the worker runs on its own executor, so the tests poll or sleep.
 */
package com.melsario.quizbd.offline;

import static com.melsario.quizbd.TestSupport.click;
import static com.melsario.quizbd.TestSupport.finishByDialog;
import static com.melsario.quizbd.TestSupport.openLibrary;
import static com.melsario.quizbd.TestSupport.pack;
import static com.melsario.quizbd.TestSupport.signIn;
import static com.melsario.quizbd.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineSyncWorkerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final OfflineExamDb db = new OfflineExamDb(context);

    /** state, receipt, send count and last error of the only outbox row. */
    private String[] outbox() {
        // Reads only the first row, so each test must leave exactly one outbox row.
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT state,receipt,attempts,last_error FROM sync_outbox", null)) {
            assertTrue(c.moveToFirst());
            return new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)};
        }
    }

    /** Completes an attempt of a package whose server attempt id is given, as OfflineExamActivity does. */
    private void finishAttempt(String serverAttemptId) {
        // The server attempt id chosen here decides how the server answers the sync.
        OfflineModels.ExamPackage pkg = pack("weekly-gk-01", serverAttemptId, 600);
        db.savePackage(pkg);
        OfflineExamDb.Attempt attempt = db.startOrResume(pkg);
        OfflineModels.Result result = ExamScorer.score(pkg.questions, attempt.answers, 1, 0.5);
        // The payload is built with SyncPayload, as the exam screen does, so the server receives a
        // body in the real shape.
        db.complete(attempt, pkg, 30, "2026-12-16T10:00:00.000+0600", SyncPayload.build(attempt.uuid, pkg.examId, pkg.contentVersion,
                pkg.packageHash, attempt.startedAt, "2026-12-16T10:00:00.000+0600", 30, pkg.questions, attempt.answers, result));
    }

    @Test
    public void aFinishedExamSyncsOnceWithTheServersReceipt() throws Exception {
        signIn(context);
        click(openLibrary(), "ডাউনলোড করুন");
        waitFor(() -> !db.availablePackages().isEmpty());
        OfflineModels.ExamPackage pkg = db.availablePackages().get(0);
        Activity exam = Robolectric.buildActivity(OfflineExamActivity.class, OfflineExamActivity.intent(context, pkg.examId, pkg.contentVersion)).setup().get();
        // Finishing the exam enqueues the sync by itself; the test never calls enqueue before
        // waiting.
        click(exam, "B.  ঢাকা");
        finishByDialog(exam);
        waitFor(() -> OfflineExamDb.SYNCED.equals(outbox()[0]));
        String receipt = outbox()[1];
        assertFalse(receipt.isEmpty());
        // A second run must not resend a synced row, so the send count stays 1 and the receipt is
        // unchanged.
        OfflineSyncWorker.enqueue(context);
        // There is no state change to wait for here, so the test sleeps to give the run time to
        // finish.
        Thread.sleep(1000);
        assertNull(db.nextPending());
        assertEquals(receipt, outbox()[1]);
        assertEquals("1", outbox()[2]);
    }

    @Test
    public void aRowForAnAttemptTheServerNeverIssuedIsRejected() throws Exception {
        signIn(context);
        // The server returns 404 for this attempt id, which the worker treats as final.
        finishAttempt("never-issued");
        OfflineSyncWorker.enqueue(context);
        waitFor(() -> OfflineExamDb.REJECTED.equals(outbox()[0]));
        // last_error holds exactly the message markRejected is given.
        assertEquals("HTTP 404", outbox()[3]);
    }

    @Test
    public void withoutAUsableSessionTheRowStaysPending() throws Exception {
        // With no token stored, the worker returns before opening the database, so the send count
        // stays 0.
        finishAttempt("server-attempt-1");
        OfflineSyncWorker.enqueue(context);
        Thread.sleep(1000);
        assertEquals(OfflineExamDb.PENDING, outbox()[0]);
        assertEquals("0", outbox()[2]);
        // The server answers this token with 401, which the worker treats as worth retrying later.
        context.getSharedPreferences("quizbd_auth", Context.MODE_PRIVATE).edit().putString("session_token", "expired-session").commit();
        OfflineSyncWorker.enqueue(context);
        waitFor(() -> "1".equals(outbox()[2]) && OfflineExamDb.PENDING.equals(outbox()[0]));
        // A pending row's last_error is String.valueOf of the exception, which adds the class
        // name, so only a contains check fits.
        assertTrue(outbox()[3].contains("HTTP 401"));
    }
}
