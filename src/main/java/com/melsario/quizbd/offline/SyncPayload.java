/*
 * Serialises one finished attempt into a single JSON string. The top level holds identity and
 * timing fields, an answers array with one row per question, and the score totals nested under
 * result. Because the string is stored once and sent later, renaming a key here changes the body
 * of every sync made after the change.
 */
package com.melsario.quizbd.offline;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Builds the JSON text of a finished attempt that the outbox stores and the sync sends as is.
 */
public final class SyncPayload {
    private SyncPayload() { }

    /**
     * answers must have at least questions.size() entries, because answers[i] is read for each
     * question index. Any extra entries are ignored.
     */
    public static String build(String attemptUuid, String examId, String contentVersion, String packageHash,
                               String startedAt, String completedAt, long elapsedSeconds,
                               List<OfflineModels.Question> questions, int[] answers, OfflineModels.Result result) {
        try {
            JSONArray rows = new JSONArray();
            // One row per question in package order; -1 marks an unanswered question.
            for (int i = 0; i < questions.size(); i++)
                rows.put(new JSONObject().put("question_id", questions.get(i).id).put("option_index", answers[i]));
            JSONObject score = new JSONObject().put("correct", result.correct).put("wrong", result.wrong)
                    .put("unanswered", result.unanswered).put("score", result.score)
                    .put("negative_deduction", result.negativeDeduction);
            // The attempt UUID travels inside the body.
            return new JSONObject().put("attempt_uuid", attemptUuid).put("exam_id", examId)
                    .put("content_version", contentVersion).put("package_hash", packageHash)
                    .put("started_at", startedAt).put("completed_at", completedAt)
                    .put("elapsed_seconds", elapsedSeconds).put("answers", rows).put("result", score).toString();
        } catch (JSONException e) {
            // org.json throws this, for example, when a score or deduction is NaN or infinite. It
            // is rethrown unchecked so callers need no try block.
            throw new IllegalArgumentException("Result cannot be encoded", e);
        }
    }
}
