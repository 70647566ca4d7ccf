/*
 * Keeps downloaded exam packages, attempts, per-question answers and an upload queue of finished
 * results in a local SQLite database. A package is stored once per exam id and content version
 * together with its questions. startOrResume returns the newest draft attempt for that package or
 * opens a new one, saveAnswer records each choice, and complete marks the attempt completed and
 * queues its payload in a single transaction. A sender drains the queue with nextPending and
 * markSending, then settles each row with markSynced, markRejected or markPending.
 */
package com.melsario.quizbd.offline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import com.melsario.quizbd.offline.OfflineModels.ExamPackage;
import com.melsario.quizbd.offline.OfflineModels.Question;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Each public method opens its own connection via getReadableDatabase or getWritableDatabase; only
 * savePackage and complete group their writes in a transaction.
 */
public final class OfflineExamDb extends SQLiteOpenHelper {
  private static final String NAME = "quizbd_offline_exams.db";
  private static final int VERSION = 1;

  /**
   * DRAFT and COMPLETED are written to attempts.state; PENDING, SENDING, SYNCED and REJECTED are
   * written to sync_outbox.state.
   */
  public static final String DRAFT = "draft";
  public static final String COMPLETED = "completed";
  public static final String PENDING = "pending";
  public static final String SENDING = "sending";
  public static final String SYNCED = "synced";
  public static final String REJECTED = "rejected";

  public OfflineExamDb(Context context) {
    // Passing the application context keeps the helper from holding on to a shorter-lived context
    // such as an activity.
    super(context.getApplicationContext(), NAME, null, VERSION);
  }

  @Override public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE packages (exam_id TEXT NOT NULL, content_version TEXT NOT NULL, package_hash TEXT NOT NULL, title TEXT NOT NULL, instructions TEXT NOT NULL, server_attempt_id TEXT NOT NULL, duration_seconds INTEGER NOT NULL, marks_per_correct REAL NOT NULL, negative_mark REAL NOT NULL, downloaded_at INTEGER NOT NULL, PRIMARY KEY(exam_id,content_version))");
    // The UNIQUE position constraint gives each question a single slot, so ORDER BY position
    // yields one stable order.
    db.execSQL("CREATE TABLE questions (exam_id TEXT NOT NULL, content_version TEXT NOT NULL, question_id TEXT NOT NULL, position INTEGER NOT NULL, question_text TEXT NOT NULL, options_json TEXT NOT NULL, correct_option INTEGER NOT NULL, PRIMARY KEY(exam_id,content_version,question_id), UNIQUE(exam_id,content_version,position))");
    db.execSQL("CREATE TABLE attempts (attempt_uuid TEXT PRIMARY KEY, exam_id TEXT NOT NULL, content_version TEXT NOT NULL, started_elapsed INTEGER NOT NULL, started_at TEXT NOT NULL, completed_at TEXT, elapsed_seconds INTEGER NOT NULL DEFAULT 0, state TEXT NOT NULL, FOREIGN KEY(exam_id,content_version) REFERENCES packages(exam_id,content_version))");
    db.execSQL("CREATE TABLE answers (attempt_uuid TEXT NOT NULL, question_id TEXT NOT NULL, option_index INTEGER NOT NULL, PRIMARY KEY(attempt_uuid,question_id), FOREIGN KEY(attempt_uuid) REFERENCES attempts(attempt_uuid))");
    db.execSQL("CREATE TABLE sync_outbox (attempt_uuid TEXT PRIMARY KEY, exam_id TEXT NOT NULL, server_attempt_id TEXT NOT NULL, payload TEXT NOT NULL, state TEXT NOT NULL, attempts INTEGER NOT NULL DEFAULT 0, last_error TEXT, receipt TEXT, updated_at INTEGER NOT NULL, FOREIGN KEY(attempt_uuid) REFERENCES attempts(attempt_uuid))");
    // Matches the WHERE state filter and the ORDER BY updated_at used by nextPending and
    // pendingCount.
    db.execSQL("CREATE INDEX outbox_state_idx ON sync_outbox(state,updated_at)");
  }

  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Any version bump makes opening the database fail instead of dropping tables that may hold
    // unsynced attempts.
    throw new IllegalStateException("No destructive offline exam migration");
  }

  /**
   * Throws IllegalArgumentException before touching the database if validatePackage rejects the
   * package.
   */
  public void savePackage(ExamPackage pkg) {
    validatePackage(pkg);
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      ContentValues p = new ContentValues();
      p.put("exam_id", pkg.examId); p.put("content_version", pkg.contentVersion);
      p.put("package_hash", pkg.packageHash); p.put("title", pkg.title);
      p.put("instructions", pkg.instructions); p.put("server_attempt_id", pkg.serverAttemptId);
      p.put("duration_seconds", pkg.durationSeconds); p.put("marks_per_correct", pkg.marksPerCorrect);
      p.put("negative_mark", pkg.negativeMark); p.put("downloaded_at", System.currentTimeMillis());
      // CONFLICT_IGNORE returns -1 when the (exam_id, content_version) key already exists, so
      // stored questions, hash, title and marks are never overwritten by a re-download.
      long inserted = db.insertWithOnConflict("packages", null, p, SQLiteDatabase.CONFLICT_IGNORE);
      if (inserted != -1) {
        for (Question q : pkg.questions) {
          ContentValues v = new ContentValues();
          v.put("exam_id", pkg.examId); v.put("content_version", pkg.contentVersion);
          v.put("question_id", q.id); v.put("position", q.position);
          v.put("question_text", q.text); v.put("options_json", encodeOptions(q.options));
          v.put("correct_option", q.correctOption);
          // A duplicate question id or position throws here, and because setTransactionSuccessful
          // is skipped the package row is rolled back too.
          db.insertOrThrow("questions", null, v);
        }
      }
      // Package already stored: refresh only the server attempt reference and download time.
      if (inserted == -1) {
        ContentValues refreshed = new ContentValues();
        refreshed.put("server_attempt_id", pkg.serverAttemptId);
        refreshed.put("downloaded_at", System.currentTimeMillis());
        db.update("packages", refreshed, "exam_id=? AND content_version=?",
            new String[]{pkg.examId, pkg.contentVersion});
      }
      db.setTransactionSuccessful();
    } finally { db.endTransaction(); }
  }

  /**
   * Newest download first; loadPackage runs one extra questions query per package row.
   */
  public List<ExamPackage> availablePackages() {
    List<ExamPackage> rows = new ArrayList<ExamPackage>();
    Cursor c = getReadableDatabase().rawQuery(
        "SELECT exam_id,content_version,package_hash,title,instructions,server_attempt_id,duration_seconds,marks_per_correct,negative_mark FROM packages ORDER BY downloaded_at DESC",
        null);
    try {
      while (c.moveToNext()) rows.add(loadPackage(c));
    } finally { c.close(); }
    return rows;
  }

  public ExamPackage packageByIdentity(String examId, String contentVersion) {
    Cursor c = getReadableDatabase().rawQuery(
        "SELECT exam_id,content_version,package_hash,title,instructions,server_attempt_id,duration_seconds,marks_per_correct,negative_mark FROM packages WHERE exam_id=? AND content_version=?",
        new String[]{examId, contentVersion});
    // Returns null when no package matches the pair.
    try { return c.moveToFirst() ? loadPackage(c) : null; }
    finally { c.close(); }
  }

  /**
   * Reads columns by index, so both callers' SELECT lists must keep the order exam_id,
   * content_version, package_hash, title, instructions, server_attempt_id, duration_seconds,
   * marks_per_correct, negative_mark.
   */
  private ExamPackage loadPackage(Cursor c) {
    String examId = c.getString(0); String version = c.getString(1);
    List<Question> questions = new ArrayList<Question>();
    Cursor qc = getReadableDatabase().rawQuery(
        "SELECT question_id,question_text,options_json,correct_option,position FROM questions WHERE exam_id=? AND content_version=? ORDER BY position",
        new String[]{examId, version});
    try { while (qc.moveToNext()) questions.add(new Question(qc.getString(0), qc.getString(1),
        decodeOptions(qc.getString(2)), qc.getInt(3), qc.getInt(4))); }
    finally { qc.close(); }
    return new ExamPackage(examId, version, c.getString(2), c.getString(3), c.getString(4),
        c.getString(5), c.getInt(6), c.getDouble(7), c.getDouble(8), questions);
  }

  /**
   * Only drafts for this exact content version are resumed; the one with the largest
   * started_elapsed wins.
   */
  public Attempt startOrResume(ExamPackage pkg) {
    Cursor existing = getReadableDatabase().rawQuery(
        "SELECT attempt_uuid,started_elapsed,started_at,elapsed_seconds FROM attempts WHERE exam_id=? AND content_version=? AND state=? ORDER BY started_elapsed DESC LIMIT 1",
        new String[]{pkg.examId, pkg.contentVersion, DRAFT});
    try { if (existing.moveToFirst()) return new Attempt(existing.getString(0), existing.getLong(1),
        existing.getString(2), existing.getLong(3), loadAnswers(existing.getString(0), pkg)); }
    finally { existing.close(); }
    // With no draft to resume, an outbox row carrying this server attempt id means a completed
    // attempt already used it, so a new attempt is refused with
    // IllegalStateException("offline_attempt_consumed").
    Cursor consumed = getReadableDatabase().rawQuery(
        "SELECT 1 FROM sync_outbox WHERE server_attempt_id=? LIMIT 1",
        new String[]{pkg.serverAttemptId});
    try { if (consumed.moveToFirst()) throw new IllegalStateException("offline_attempt_consumed"); }
    finally { consumed.close(); }
    String uuid = UUID.randomUUID().toString();
    ContentValues v = new ContentValues();
    v.put("attempt_uuid", uuid); v.put("exam_id", pkg.examId); v.put("content_version", pkg.contentVersion);
    v.put("started_elapsed", SystemClock.elapsedRealtime()); v.put("started_at", String.valueOf(System.currentTimeMillis()));
    v.put("elapsed_seconds", 0); v.put("state", DRAFT);
    getWritableDatabase().insertOrThrow("attempts", null, v);
    return new Attempt(uuid, SystemClock.elapsedRealtime(), String.valueOf(System.currentTimeMillis()), 0, newAnswers(pkg.questions.size()));
  }

  /**
   * CONFLICT_REPLACE on the (attempt_uuid, question_id) key means answering a question again
   * overwrites the earlier choice; the attempt's state is not checked here.
   */
  public void saveAnswer(String attemptUuid, Question question, int option) {
    ContentValues v = new ContentValues();
    v.put("attempt_uuid", attemptUuid); v.put("question_id", question.id);
    v.put("option_index", option);
    getWritableDatabase().insertWithOnConflict("answers", null, v, SQLiteDatabase.CONFLICT_REPLACE);
  }

  public boolean complete(Attempt attempt, ExamPackage pkg, long elapsedSeconds, String completedAt,
                          String payload) {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      ContentValues state = new ContentValues();
      state.put("state", COMPLETED); state.put("elapsed_seconds", elapsedSeconds); state.put("completed_at", completedAt);
      // The state=DRAFT guard makes completion happen once: if the attempt is missing or already
      // completed, no row updates, false is returned and the transaction ends without committing.
      if (db.update("attempts", state, "attempt_uuid=? AND state=?",
          new String[]{attempt.uuid, DRAFT}) != 1) return false;
      ContentValues outbox = new ContentValues();
      outbox.put("attempt_uuid", attempt.uuid); outbox.put("exam_id", pkg.examId);
      outbox.put("server_attempt_id", pkg.serverAttemptId); outbox.put("payload", payload);
      outbox.put("state", PENDING); outbox.put("attempts", 0); outbox.put("updated_at", System.currentTimeMillis());
      // insertOrThrow raises if an outbox row for this attempt exists, which rolls back the state
      // change above as well.
      db.insertOrThrow("sync_outbox", null, outbox);
      db.setTransactionSuccessful();
      return true;
    } finally { db.endTransaction(); }
  }

  /**
   * SENDING rows are included, so a row left mid-send is picked up again; the oldest updated_at
   * comes first, and null means nothing is queued.
   */
  public Outbox nextPending() {
    Cursor c = getReadableDatabase().rawQuery(
        "SELECT attempt_uuid,exam_id,server_attempt_id,payload,state,attempts FROM sync_outbox WHERE state IN (?,?) ORDER BY updated_at LIMIT 1",
        new String[]{PENDING, SENDING});
    try { return c.moveToFirst() ? new Outbox(c.getString(0), c.getString(1), c.getString(2),
        c.getString(3), c.getString(4), c.getInt(5)) : null; }
    finally { c.close(); }
  }

  public void markSending(String attemptUuid) { updateOutbox(attemptUuid, SENDING, null, null, true); }
  public void markSynced(String attemptUuid, String receipt) {
    updateOutbox(attemptUuid, SYNCED, null, receipt, false);
  }
  public void markRejected(String attemptUuid, String error) {
    updateOutbox(attemptUuid, REJECTED, error, null, false);
  }
  public void markPending(String attemptUuid, String error) {
    updateOutbox(attemptUuid, PENDING, error, null, false);
  }
  /**
   * With increment set, raw SQL bumps the attempts counter in place and clears last_error,
   * ignoring error and receipt; for example a row with attempts=2 becomes sending with attempts=3.
   * Otherwise last_error takes error, so null clears it, and receipt is written only when
   * non-null.
   */
  private void updateOutbox(String attemptUuid, String state, String error, String receipt, boolean increment) {
    ContentValues v = new ContentValues();
    v.put("state", state); v.put("last_error", error);
    if (receipt != null) v.put("receipt", receipt);
    v.put("updated_at", System.currentTimeMillis());
    if (increment) getWritableDatabase().execSQL(
        "UPDATE sync_outbox SET state=?, last_error=NULL, attempts=attempts+1, updated_at=? WHERE attempt_uuid=?",
        new Object[]{state, System.currentTimeMillis(), attemptUuid});
    else getWritableDatabase().update("sync_outbox", v, "attempt_uuid=?", new String[]{attemptUuid});
  }

  /**
   * Counts rows still waiting for a final outcome, that is pending or sending; SYNCED and REJECTED
   * rows are not counted.
   */
  public int pendingCount() {
    Cursor c = getReadableDatabase().rawQuery(
        "SELECT COUNT(*) FROM sync_outbox WHERE state IN (?,?)", new String[]{PENDING, SENDING});
    try { return c.moveToFirst() ? c.getInt(0) : 0; } finally { c.close(); }
  }

  /**
   * Maps each stored answer to its question's index in pkg.questions by id; answers whose id is
   * not in the package are dropped and unanswered slots stay -1.
   */
  private int[] loadAnswers(String attemptUuid, ExamPackage pkg) {
    int[] out = newAnswers(pkg.questions.size());
    Cursor c = getReadableDatabase().rawQuery("SELECT question_id,option_index FROM answers WHERE attempt_uuid=?",
        new String[]{attemptUuid});
    try { while (c.moveToNext()) for (int i = 0; i < pkg.questions.size(); i++)
      if (pkg.questions.get(i).id.equals(c.getString(0))) out[i] = c.getInt(1); }
    finally { c.close(); }
    return out;
  }

  /**
   * -1 marks a question with no chosen option.
   */
  private static int[] newAnswers(int size) { int[] answers = new int[size]; Arrays.fill(answers, -1); return answers; }
  /**
   * Every question must have exactly four options and a correctOption from 0 to 3, matching the
   * fixed four-part option encoding.
   */
  private static void validatePackage(ExamPackage p) {
    if (p == null || blank(p.examId) || blank(p.contentVersion) || blank(p.packageHash)
        || blank(p.serverAttemptId) || p.durationSeconds <= 0 || p.questions.isEmpty())
      throw new IllegalArgumentException("Offline package schema is incomplete");
    for (Question q : p.questions) if (q == null || blank(q.id) || blank(q.text) || q.options == null
        || q.options.length != 4 || q.correctOption < 0 || q.correctOption > 3)
      throw new IllegalArgumentException("Invalid downloaded question");
  }
  private static boolean blank(String v) { return v == null || v.trim().isEmpty(); }
  /**
   * Joins the four options with the U+001F separator, first replacing any separator inside an
   * option with a space, so decoding always splits back into four parts.
   */
  private static String encodeOptions(String[] options) {
    return options[0].replace("\u001F", " ") + '\u001F' + options[1].replace("\u001F", " ")
        + '\u001F' + options[2].replace("\u001F", " ") + '\u001F' + options[3].replace("\u001F", " ");
  }
  private static String[] decodeOptions(String value) {
    // The -1 limit keeps trailing empty strings, so an empty fourth option still gives four parts.
    String[] parts = value.split("\u001F", -1);
    // A stored value that does not split into exactly four parts falls back to four empty options
    // instead of failing.
    return parts.length == 4 ? parts : new String[]{"", "", "", ""};
  }

  /**
   * answers follows the question order of the package used to build it; savedElapsedSeconds is the
   * value stored with the attempt, 0 for a new one.
   */
  public static final class Attempt {
    public final String uuid; public final long startedElapsed; public final String startedAt;
    public final long savedElapsedSeconds; public final int[] answers;
    Attempt(String uuid,long startedElapsed,String startedAt,long savedElapsedSeconds,int[] answers){this.uuid=uuid;this.startedElapsed=startedElapsed;this.startedAt=startedAt;this.savedElapsedSeconds=savedElapsedSeconds;this.answers=answers;}
  }
  /**
   * Read-only snapshot of one sync_outbox row; attempts counts how many times markSending has run
   * for it.
   */
  public static final class Outbox { public final String uuid,examId,serverAttemptId,payload,state; public final int attempts;
    Outbox(String uuid,String examId,String serverAttemptId,String payload,String state,int attempts){this.uuid=uuid;this.examId=examId;this.serverAttemptId=serverAttemptId;this.payload=payload;this.state=state;this.attempts=attempts;}
  }
}
