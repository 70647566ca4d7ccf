/*
 * Scores an attempt by checking each answer index against its question's correct option. A
 * negative index counts as unanswered. The result holds the counts, the score and the total
 * deduction.
 */
package com.melsario.quizbd.offline;

import java.util.List;

public final class ExamScorer {
    private ExamScorer() { }

    public static OfflineModels.Result score(List<OfflineModels.Question> questions, int[] answers, double marksPerCorrect, double negativeMark) {
        if (questions == null || answers == null || questions.size() != answers.length) throw new IllegalArgumentException("Question/answer cardinality mismatch");
        int correct = 0, wrong = 0, unanswered = 0;
        for (int i = 0; i < questions.size(); ++i) {
            int answer = answers[i];
            if (answer < 0) unanswered++;
            else if (answer == questions.get(i).correctOption) correct++; else wrong++;
        }
        // Negative rates are clamped to zero. For example, 6 correct and 3 wrong at 1 and 0.25
        // gives 6 − 0.75 = 5.25; the score can still drop below zero.
        double deduction = wrong * Math.max(0D, negativeMark);
        double score = correct * Math.max(0D, marksPerCorrect) - deduction;
        return new OfflineModels.Result(correct, wrong, unanswered, score, deduction);
    }
}
