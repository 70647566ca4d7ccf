package com.melsario.quizbd.offline;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the outbox's finished attempts to the server, one background run at a time, in order.
 * A row ends synced with the server's receipt, rejected on a final 4xx, or pending for the next run.
 */
public final class OfflineSyncWorker {
    private static final ExecutorService RUNS = Executors.newSingleThreadExecutor();

    private OfflineSyncWorker() { }

    public static void enqueue(Context context) {
        Context app = context.getApplicationContext();
        RUNS.execute(() -> run(app));
    }

    private static void run(Context context) {
        String token = context.getSharedPreferences("quizbd_auth", Context.MODE_PRIVATE).getString("session_token", "");
        // Without a session nothing is sent; the rows stay pending.
        if (token == null || token.trim().isEmpty()) return;
        try (OfflineExamDb db = new OfflineExamDb(context)) {
            for (OfflineExamDb.Outbox row = db.nextPending(); row != null; row = db.nextPending()) {
                db.markSending(row.uuid);
                try {
                    String url = "https://api.example/api/live-exams/" + OfflineExamLibraryActivity.segment(row.examId)
                            + "/offline-attempts/" + OfflineExamLibraryActivity.segment(row.serverAttemptId) + "/sync";
                    db.markSynced(row.uuid, OfflineExamLibraryActivity.request("POST", url, token, row.payload).optString("receipt", ""));
                } catch (Exception error) {
                    int code = httpCode(error);
                    // A 4xx other than 401, 408 and 429 is final; anything else is tried again later.
                    if (code >= 400 && code < 500 && code != 401 && code != 408 && code != 429) {
                        db.markRejected(row.uuid, "HTTP " + code);
                    } else {
                        db.markPending(row.uuid, String.valueOf(error));
                        return;
                    }
                }
            }
        }
    }

    /** The status that request() put in its "HTTP n" message, or -1 for any other failure. */
    private static int httpCode(Exception error) {
        String message = error.getMessage();
        if (!(error instanceof IllegalStateException) || message == null || !message.startsWith("HTTP ")) return -1;
        try { return Integer.parseInt(message.substring(5)); } catch (NumberFormatException e) { return -1; }
    }
}
