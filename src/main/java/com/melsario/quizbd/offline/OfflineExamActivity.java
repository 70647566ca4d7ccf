/*
 * Runs one offline attempt of a downloaded exam package, building its whole UI in code. onCreate
 * looks up the package by id and content version in OfflineExamDb, then starts or resumes an
 * attempt, renders every question card and starts a one-second ticker. Each tap writes the choice
 * into attempt.answers and saves it to the database at once. That array is the state shared by the
 * styling, the progress counter and the final scoring. Completion comes from either the confirm
 * dialog or the timer reaching zero. It scores locally with ExamScorer, stores a sync payload
 * through the database, schedules OfflineSyncWorker and swaps the screen for a result view.
 */
package com.melsario.quizbd.offline;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melsario.quizbd.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class OfflineExamActivity extends Activity {
    public static final String EXTRA_EXAM_ID = "exam_id";
    public static final String EXTRA_CONTENT_VERSION = "content_version";

    /**
     * The no-argument Handler binds to the looper of the thread building the activity, so ticker
     * runs and UI updates stay on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Holds one array of four option views per question, in question order, so a question index
     * doubles as the list index.
     */
    private final ArrayList<TextView[]> optionRows = new ArrayList<>();
    private OfflineExamDb db;
    private OfflineModels.ExamPackage exam;
    private OfflineExamDb.Attempt attempt;
    private Typeface font;
    private TextView progress, timer;
    private Button submit;
    private Runnable ticker;
    /**
     * Becomes true once completion begins and never resets. It blocks answer changes, further
     * ticks and a second completion.
     */
    private boolean terminal;

    /**
     * Builds the launch intent; onCreate needs both extras to find the exact package.
     */
    public static Intent intent(Context context, String examId, String contentVersion) {
        return new Intent(context, OfflineExamActivity.class).putExtra(EXTRA_EXAM_ID, examId).putExtra(EXTRA_CONTENT_VERSION, contentVersion);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.rgb(11, 31, 58));
        // Any failure loading the bundled font falls back to the default typeface, so text still
        // renders.
        try { font = Typeface.createFromAsset(getAssets(), "fonts/HindSiliguri-Regular.ttf"); } catch (Exception ignored) { font = Typeface.DEFAULT; }
        db = new OfflineExamDb(this);
        String examId = getIntent().getStringExtra(EXTRA_EXAM_ID);
        String version = getIntent().getStringExtra(EXTRA_CONTENT_VERSION);
        // A null package means nothing matches this id/version pair; the activity then shows a
        // notice and closes before touching the attempt.
        exam = db.packageByIdentity(examId, version);
        if (exam == null) {
            Toast.makeText(this, "এই অফলাইন পরীক্ষার প্যাকেজ পাওয়া যায়নি।", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        try {
            // startOrResume throws IllegalStateException for an attempt that cannot continue; that
            // is reported and the activity closes without rendering.
            attempt = db.startOrResume(exam);
        } catch (IllegalStateException e) {
            Toast.makeText(this, "এই ডাউনলোড করা attempt শেষ হয়েছে। নতুন attempt পেতে আবার ডাউনলোড করুন।", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        renderExam();
        // Sync is queued on every open as well as after completion, so earlier finished attempts
        // also get a chance to upload.
        OfflineSyncWorker.enqueue(this);
    }

    @Override
    protected void onDestroy() {
        stopTicker();
        super.onDestroy();
    }

    /**
     * Stacks header, status bar, scrollable questions and submit button. The scroll view gets
     * weight 1 with zero height, so it takes the space left between them.
     */
    private void renderExam() {
        LinearLayout root = column();
        root.setBackgroundColor(Color.rgb(244, 247, 250));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(12), dp(8), dp(12), dp(8));
        header.setBackgroundColor(Color.WHITE);
        Button back = button("‹ তালিকা", false);
        back.setOnClickListener(view -> finish());
        header.addView(back, new LinearLayout.LayoutParams(dp(94), dp(46)));
        TextView title = text(exam.title, 17, Color.rgb(11, 31, 58), true);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(46), 1));
        timer = text("00:00", 16, Color.rgb(190, 47, 65), true);
        timer.setGravity(Gravity.CENTER);
        timer.setBackground(round(Color.rgb(255, 239, 242), Color.rgb(255, 205, 214), 12));
        header.addView(timer, new LinearLayout.LayoutParams(dp(84), dp(46)));
        root.addView(header);

        LinearLayout subHeader = new LinearLayout(this);
        subHeader.setGravity(Gravity.CENTER_VERTICAL);
        subHeader.setPadding(dp(14), dp(5), dp(14), dp(5));
        subHeader.setBackgroundColor(Color.rgb(232, 247, 251));
        progress = text("", 14, Color.rgb(11, 31, 58), true);
        subHeader.addView(progress, new LinearLayout.LayoutParams(0, dp(38), 1));
        TextView mode = text("অফলাইন • পরে সিঙ্ক হবে", 12, Color.rgb(0, 120, 145), true);
        mode.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        subHeader.addView(mode, new LinearLayout.LayoutParams(0, dp(38), 1));
        root.addView(subHeader);

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = column();
        content.setPadding(dp(14), dp(14), dp(14), dp(18));
        scroll.addView(content);
        // The instructions box is added only when the package has non-empty instructions.
        if (!exam.instructions.isEmpty()) {
            TextView instructions = text(exam.instructions, 14, Color.rgb(60, 74, 89), false);
            instructions.setPadding(dp(12), dp(10), dp(12), dp(10));
            instructions.setBackground(round(Color.WHITE, Color.rgb(215, 225, 232), 12));
            content.addView(instructions, matchWrap(0, 0, 0, dp(10)));
        }
        for (int i = 0; i < exam.questions.size(); ++i) content.addView(questionCard(i), matchWrap(0, 0, 0, dp(14)));
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        submit = button("ফলাফল দেখুন ও জমা দিন", true);
        submit.setOnClickListener(view -> confirmComplete());
        root.addView(submit, new LinearLayout.LayoutParams(MATCH_PARENT, dp(54)));
        setContentView(root);
        // Fills in progress and timer right away, before the first tick arrives.
        refresh();
        startTicker();
    }

    /**
     * Builds one question card with four tappable option rows, labelled A to D. It expects
     * q.options to hold at least four entries.
     */
    private View questionCard(int questionIndex) {
        OfflineModels.Question q = exam.questions.get(questionIndex);
        LinearLayout card = column();
        card.setPadding(dp(15), dp(14), dp(15), dp(15));
        card.setBackground(round(Color.WHITE, Color.rgb(221, 230, 237), 16));
        card.addView(text("প্রশ্ন " + bn(questionIndex + 1) + " • MCQ", 12, Color.rgb(0, 130, 153), true));
        TextView question = text(q.text, 18, Color.rgb(29, 42, 58), true);
        question.setLineSpacing(dp(3), 1);
        card.addView(question, matchWrap(0, dp(7), 0, dp(12)));
        TextView[] rows = new TextView[4];
        for (int option = 0; option < 4; ++option) {
            final int selected = option;
            TextView row = text((char) ('A' + option) + ".  " + q.options[option], 16, Color.rgb(37, 50, 66), false);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight(dp(54));
            row.setPadding(dp(12), dp(8), dp(12), dp(8));
            row.setOnClickListener(view -> select(questionIndex, selected));
            rows[option] = row;
            card.addView(row, matchWrap(0, 0, 0, dp(8)));
        }
        // The rows must be added before styleQuestion, which reads them back by questionIndex; the
        // resumed answer is highlighted right away.
        optionRows.add(rows);
        styleQuestion(questionIndex);
        return card;
    }

    /**
     * Tapping the chosen option again does nothing, so no redundant write happens. After
     * completion, taps are ignored altogether.
     */
    private void select(int questionIndex, int option) {
        if (terminal || attempt.answers[questionIndex] == option) return;
        // The in-memory array is updated before the database write so styling and progress reflect
        // the tap even if the save is slow.
        attempt.answers[questionIndex] = option;
        db.saveAnswer(attempt.uuid, exam.questions.get(questionIndex), option);
        styleQuestion(questionIndex);
        refresh();
    }

    /**
     * Highlights only the row whose index equals the stored answer. A negative (unanswered) value
     * leaves all four rows plain.
     */
    private void styleQuestion(int questionIndex) {
        TextView[] rows = optionRows.get(questionIndex);
        for (int i = 0; i < rows.length; ++i) {
            boolean chosen = attempt.answers[questionIndex] == i;
            rows[i].setTextColor(chosen ? Color.WHITE : Color.rgb(37, 50, 66));
            rows[i].setBackground(round(chosen ? Color.rgb(0, 143, 170) : Color.WHITE, chosen ? Color.rgb(0, 143, 170) : Color.rgb(213, 223, 231), 12));
        }
    }

    /**
     * Counts non-negative answers as answered, matching the rule ExamScorer uses.
     */
    private void refresh() {
        int answered = 0;
        for (int answer : attempt.answers) if (answer >= 0) answered++;
        progress.setText("উত্তর দেওয়া: " + bn(answered) + " / " + bn(exam.questions.size()));
        long remaining = remainingSeconds();
        // The time is formatted as minutes and seconds and then converted to local digits; for
        // example, 125 seconds becomes 02:05. Minutes above 99 simply print more digits.
        timer.setText(bn(String.format(Locale.US, "%02d:%02d", remaining / 60L, remaining % 60L)));
    }

    /**
     * Returns seconds left, never below zero. For example, with a 600-second duration, 120 saved
     * seconds and a start 30 seconds ago, elapsed is max(120, 30) = 120 and 480 remain. Taking the
     * larger value keeps time already used when the attempt is resumed.
     */
    private long remainingSeconds() {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // elapsedRealtime counts from device boot. A reading below the stored start value is
        // treated as no time left, which ends the attempt on the next tick.
        if (elapsedRealtime < attempt.startedElapsed) return 0;
        long elapsed = Math.max(attempt.savedElapsedSeconds, (elapsedRealtime - attempt.startedElapsed) / 1000L);
        return Math.max(0L, exam.durationSeconds - elapsed);
    }

    /**
     * Time used is the duration minus the time left. It is capped at the duration because
     * remainingSeconds never drops below zero.
     */
    private long elapsedSeconds() { return Math.max(0L, exam.durationSeconds - remainingSeconds()); }

    /**
     * Any earlier ticker is removed first so only one chain of callbacks runs. The first run is
     * posted immediately, and each run reposts itself one second later until time runs out.
     */
    private void startTicker() {
        stopTicker();
        ticker = new Runnable() {
            @Override public void run() {
                if (terminal) return;
                refresh();
                // Hitting zero completes the attempt as time-expired instead of rescheduling,
                // which ends the chain.
                if (remainingSeconds() == 0L) complete(true);
                else handler.postDelayed(this, 1000L);
            }
        };
        handler.post(ticker);
    }

    /**
     * Called from onDestroy and complete so no posted tick outlives the screen or the attempt.
     */
    private void stopTicker() {
        if (ticker != null) handler.removeCallbacks(ticker);
        ticker = null;
    }

    /**
     * Manual completion needs confirmation; cancelling leaves the attempt and ticker running.
     */
    private void confirmComplete() {
        if (terminal) return;
        new AlertDialog.Builder(this)
                .setTitle("পরীক্ষা শেষ করবেন?")
                .setMessage("আপনার ফলাফল এখনই এই ফোনে দেখা যাবে। ইন্টারনেট পেলে উত্তর পরে সিঙ্ক হবে।")
                .setPositiveButton("শেষ করুন", (dialog, which) -> complete(false))
                .setNegativeButton("ফিরে যান", null)
                .show();
    }

    private void complete(boolean timeExpired) {
        if (terminal) return;
        // The flag is set before any other step so a tick arriving during completion cannot score
        // the attempt a second time.
        terminal = true;
        stopTicker();
        // Elapsed time is captured right after the ticker stops, before scoring, and the same
        // value goes into both the payload and the database.
        long elapsed = elapsedSeconds();
        OfflineModels.Result result = ExamScorer.score(exam.questions, attempt.answers, exam.marksPerCorrect, exam.negativeMark);
        // The completion timestamp uses a fixed US locale and a numeric zone offset, so it has the
        // same format on every device.
        String completedAt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date());
        String payload = SyncPayload.build(attempt.uuid, exam.examId, exam.contentVersion, exam.packageHash,
                attempt.startedAt, completedAt, elapsed, exam.questions, attempt.answers, result);
        // If the database refuses to complete the attempt, the screen shows a notice and closes
        // without displaying a result.
        if (!db.complete(attempt, exam, elapsed, completedAt, payload)) {
            Toast.makeText(this, "পরীক্ষাটি আগে শেষ হয়েছে।", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Sync is queued only after the payload is stored, so the worker finds it.
        OfflineSyncWorker.enqueue(this);
        showResult(result, timeExpired);
    }

    /**
     * Replaces the exam layout with a result screen showing the score, the counts and the
     * deduction.
     */
    private void showResult(OfflineModels.Result result, boolean timeExpired) {
        LinearLayout root = column();
        root.setPadding(dp(14), dp(18), dp(14), dp(18));
        root.setBackgroundColor(Color.rgb(244, 247, 250));
        TextView title = text(timeExpired ? "সময় শেষ — স্থানীয় ফলাফল" : "স্থানীয় ফলাফল", 22, Color.rgb(11, 31, 58), true);
        title.setGravity(Gravity.CENTER);
        root.addView(title);
        TextView score = text(format(result.score) + " নম্বর", 36, Color.rgb(11, 31, 58), true);
        score.setGravity(Gravity.CENTER);
        score.setPadding(0, dp(14), 0, dp(8));
        root.addView(score);
        TextView summary = text("সঠিক: " + bn(result.correct) + "   ভুল: " + bn(result.wrong) + "   অনুত্তরিত: " + bn(result.unanswered) +
                "\nকাটা নম্বর: " + format(result.negativeDeduction) + "\n\nফলাফল ফোনে সংরক্ষিত আছে। ইন্টারনেট সংযোগ পেলে একই attempt UUID দিয়ে একবারই সিঙ্ক হবে।", 15, Color.rgb(56, 70, 86), false);
        summary.setGravity(Gravity.CENTER);
        summary.setPadding(dp(14), dp(14), dp(14), dp(14));
        summary.setBackground(round(Color.WHITE, Color.rgb(216, 227, 234), 14));
        root.addView(summary, matchWrap(0, dp(12), 0, dp(12)));
        Button close = button("মডেল টেস্টে ফিরুন", true);
        close.setOnClickListener(view -> {
            // CLEAR_TOP returns to an existing MainActivity, clearing the activities above it,
            // rather than stacking a new one.
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        });
        root.addView(close, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));
        setContentView(root);
    }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    private TextView text(String value, float sizeSp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setTypeface(font, bold ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }

    private Button button(String value, boolean primary) {
        Button view = new Button(this);
        view.setText(value);
        view.setTextSize(15);
        view.setTypeface(font, Typeface.BOLD);
        view.setTextColor(primary ? Color.WHITE : Color.rgb(11, 31, 58));
        view.setAllCaps(false);
        view.setBackground(round(primary ? Color.rgb(11, 31, 58) : Color.WHITE, primary ? Color.rgb(11, 31, 58) : Color.rgb(190, 210, 220), 12));
        return view;
    }

    /**
     * A stroke value of 0 (fully transparent) skips the border entirely.
     */
    private GradientDrawable round(int fill, int stroke, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        if (stroke != 0) shape.setStroke(dp(1), stroke);
        shape.setCornerRadius(dp(radiusDp));
        return shape;
    }

    private LinearLayout.LayoutParams matchWrap(int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(dp(left), dp(top), dp(right), dp(bottom));
        return params;
    }

    /**
     * Converts dp to pixels with rounding; for example, 12 dp at density 2.75 gives 33 + 0.5 =
     * 33.5, which truncates to 33.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }
    /**
     * Swaps each ASCII digit for the character at the same index of the Bengali digit string and
     * copies every other character unchanged.
     */
    private String bn(Object value) {
        String source = String.valueOf(value);
        StringBuilder out = new StringBuilder();
        String digits = "০১২৩৪৫৬৭৮৯";
        for (int i = 0; i < source.length(); ++i) {
            char c = source.charAt(i);
            out.append(c >= '0' && c <= '9' ? digits.charAt(c - '0') : c);
        }
        return out.toString();
    }
    /**
     * Prints two decimals, then strips trailing zeros and any bare point: 5.25 stays, 5.50 becomes
     * 5.5 and 10.00 becomes 10.
     */
    private String format(double value) { return String.format(Locale.US, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", ""); }
}
