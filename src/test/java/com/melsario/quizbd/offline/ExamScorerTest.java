/*
 * Checks ExamScorer's arithmetic against the three-question package from TestSupport, whose
 * correct option indices are 1, 2 and 0. It covers negative marking, out-of-range choices,
 * negative rates and an answer array of the wrong length.
 */
package com.melsario.quizbd.offline;

import static com.melsario.quizbd.TestSupport.pack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.List;

import org.junit.Test;

public class ExamScorerTest {
    private final List<OfflineModels.Question> questions = pack("exam-1", "attempt-1", 60).questions;

    @Test
    public void wrongAnswersCostTheNegativeMarkAndUnansweredOnesNothing() {
        // Correct, wrong and unanswered, at two marks a correct answer and half a mark off a wrong one.
        OfflineModels.Result result = ExamScorer.score(questions, new int[]{1, 0, -1}, 2, 0.5);
        assertEquals(1, result.correct);
        assertEquals(1, result.wrong);
        assertEquals(1, result.unanswered);
        assertEquals(0.5, result.negativeDeduction, 1e-9);
        assertEquals(1.5, result.score, 1e-9);
    }

    @Test
    public void anOutOfRangeOptionIsWrongAndNegativeRatesCountAsZero() {
        // 7 is not a valid option for q1, so it counts as wrong; q2 and q3 are correct. Both rates
        // are clamped to 0, so the score is 0 × 2 − 0 × 1 = 0.
        OfflineModels.Result result = ExamScorer.score(questions, new int[]{7, 2, 0}, -1, -0.5);
        assertEquals(2, result.correct);
        assertEquals(1, result.wrong);
        assertEquals(0, result.negativeDeduction, 1e-9);
        assertEquals(0, result.score, 1e-9);
    }

    @Test
    public void aCountMismatchIsRefused() {
        // Two answers for three questions.
        assertThrows(IllegalArgumentException.class, () -> ExamScorer.score(questions, new int[]{1, 2}, 1, 0.25));
    }
}
