/*
 * Holds the plain value types shared by the offline exam code: a downloaded package, its
 * questions, and a scored result. All fields are public and final and are set once in the
 * constructors. Nothing here parses or computes them.
 */
package com.melsario.quizbd.offline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class OfflineModels {
    private OfflineModels() {
    }

    /** An immutable exam package downloaded for offline use. */
    public static final class ExamPackage {
        public final String examId;
        public final String contentVersion;
        public final String packageHash;
        public final String title;
        public final String instructions;
        public final String serverAttemptId;
        /**
         * Total time in seconds. The library screen fills it from the package's minutes multiplied
         * by 60.
         */
        public final int durationSeconds;
        public final double marksPerCorrect;
        public final double negativeMark;
        public final List<Question> questions;

        public ExamPackage(String examId, String contentVersion, String packageHash, String title, String instructions, String serverAttemptId, int durationSeconds, double marksPerCorrect, double negativeMark, List<Question> questions) {
            this.examId = examId;
            this.contentVersion = contentVersion;
            this.packageHash = packageHash;
            this.title = title;
            this.instructions = instructions;
            this.serverAttemptId = serverAttemptId;
            this.durationSeconds = durationSeconds;
            this.marksPerCorrect = marksPerCorrect;
            this.negativeMark = negativeMark;
            // Copying into an unmodifiable list means later changes to the caller's list do not
            // reach the package, and the package's own list cannot be changed.
            this.questions = Collections.unmodifiableList(new ArrayList<>(questions));
        }
    }

    /**
     * One multiple-choice question. When built by the library screen, it always has exactly four
     * options.
     */
    public static final class Question {
        public final String id;
        public final String text;
        public final String[] options;
        /**
         * Index into options. The library screen sets -1 when the server omits it.
         */
        public final int correctOption;
        public final int position;

        public Question(String id, String text, String[] options, int correctOption, int position) {
            this.id = id;
            this.text = text;
            this.options = options;
            this.correctOption = correctOption;
            this.position = position;
        }
    }

    /**
     * Counts of correct, wrong and unanswered questions, with the final score and the amount
     * deducted for negative marking.
     */
    public static final class Result {
        public final int correct;
        public final int wrong;
        public final int unanswered;
        public final double score;
        public final double negativeDeduction;

        public Result(int correct, int wrong, int unanswered, double score, double negativeDeduction) {
            this.correct = correct;
            this.wrong = wrong;
            this.unanswered = unanswered;
            this.score = score;
            this.negativeDeduction = negativeDeduction;
        }
    }
}
