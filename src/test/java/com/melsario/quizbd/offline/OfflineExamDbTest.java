/*
 * Checks OfflineExamDb's rules directly. A second save of a stored exam version keeps the first
 * saved questions but takes the new server attempt. A package with a blank hash or a three-option
 * question is refused. Completing an attempt a second time returns false and adds no second outbox
 * row.
 */
package com.melsario.quizbd.offline;

import static com.melsario.quizbd.TestSupport.pack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineExamDbTest {
    private final OfflineExamDb db = new OfflineExamDb(RuntimeEnvironment.getApplication());

    @Test
    public void savingAStoredVersionAgainKeepsItsQuestionsAndTakesTheNewServerAttempt() {
        db.savePackage(pack("exam-1", "attempt-1", 60));
        OfflineModels.ExamPackage changed = pack("exam-1", "attempt-2", 60);
        // Same exam and version "7", but only one question and a different server attempt.
        db.savePackage(new OfflineModels.ExamPackage(changed.examId, changed.contentVersion, changed.packageHash, changed.title,
                changed.instructions, changed.serverAttemptId, 60, 1, 0.5, changed.questions.subList(0, 1)));
        OfflineModels.ExamPackage stored = db.packageByIdentity("exam-1", "7");
        assertEquals("attempt-2", stored.serverAttemptId);
        // The three questions from the first save remain, and the listing still shows one package,
        // not two.
        assertEquals(3, stored.questions.size());
        assertEquals(1, db.availablePackages().size());
    }

    @Test
    public void anIncompletePackageIsRefused() {
        OfflineModels.ExamPackage full = pack("exam-1", "attempt-1", 60);
        // A hash that is only a space counts as blank.
        assertThrows(IllegalArgumentException.class, () -> db.savePackage(new OfflineModels.ExamPackage("exam-1", "7", " ", "t", "",
                "attempt-1", 60, 1, 0, full.questions)));
        // The package questions have four options; this one has three.
        assertThrows(IllegalArgumentException.class, () -> db.savePackage(new OfflineModels.ExamPackage("exam-1", "7", "hash", "t", "",
                "attempt-1", 60, 1, 0, Collections.singletonList(new OfflineModels.Question("q1", "Q?", new String[]{"a", "b", "c"}, 0, 1)))));
        assertTrue(db.availablePackages().isEmpty());
    }

    @Test
    public void completingAFinishedAttemptAgainWritesNothing() {
        OfflineModels.ExamPackage pkg = pack("exam-1", "attempt-1", 60);
        db.savePackage(pkg);
        OfflineExamDb.Attempt attempt = db.startOrResume(pkg);
        assertTrue(db.complete(attempt, pkg, 10, "first", "{\"n\":1}"));
        // A second completion returns false, and the outbox keeps the first payload only.
        assertFalse(db.complete(attempt, pkg, 20, "second", "{\"n\":2}"));
        assertEquals(1, db.pendingCount());
        assertEquals("{\"n\":1}", db.nextPending().payload);
    }
}
