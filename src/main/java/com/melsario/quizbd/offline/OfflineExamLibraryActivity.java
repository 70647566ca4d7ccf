/*
 * Builds, entirely in code, a screen that lists exam packages already stored on the device and
 * offline-enabled exams found in the public categories feed, and lets a signed-in user download
 * one of them. onCreate opens the database, queues the sync worker and builds the frame.
 * loadOwnerFeed then redraws the saved packages from the database, fetches the feed on a worker
 * thread and hands the collected exams back to the UI thread. A download posts the installation id
 * with the session token, parses the reply into an ExamPackage, stores it and reloads the list.
 * The content layout and the feedLoad counter are shared by all of these steps.
 */
package com.melsario.quizbd.offline;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melsario.quizbd.ApiConfig;
import com.melsario.quizbd.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfflineExamLibraryActivity extends Activity {
    private static final String FREE_WEEKLY_KEY = "exam_free_weekly";
    /**
     * Shared brand colour for the status bar, the top bar, the headings and the fill of primary
     * buttons.
     */
    private final int navy = Color.rgb(11, 31, 58);
    private Typeface font;
    private OfflineExamDb db;
    private LinearLayout content;
    /**
     * Generation counter for feed loads. Each loadOwnerFeed call takes the next value, and a reply
     * is shown only if its value is still the latest one.
     */
    private int feedLoad;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(navy);
        try {
            font = Typeface.createFromAsset(getAssets(), "fonts/HindSiliguri-Regular.ttf");
        } catch (Exception ignored) {
            font = Typeface.DEFAULT;
        }
        // The database must exist before renderScreen runs, because renderScreen calls
        // loadOwnerFeed, which reads saved packages straight away.
        db = new OfflineExamDb(this);
        OfflineSyncWorker.enqueue(this);
        renderScreen();
    }

    private void renderScreen() {
        LinearLayout root = column();
        root.setBackgroundColor(Color.rgb(244, 247, 250));
        LinearLayout top = new LinearLayout(this);
        top.setPadding(dp(10), dp(10), dp(10), dp(10));
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setBackgroundColor(navy);
        Button exit = button("‹ ফিরে যান", false);
        exit.setTextColor(Color.WHITE);
        exit.setBackground(round(Color.rgb(25, 61, 103), 0, 12));
        exit.setOnClickListener(view -> finish());
        top.addView(exit, new LinearLayout.LayoutParams(dp(110), dp(46)));
        TextView title = text("অফলাইন পরীক্ষা", 20, Color.WHITE, true);
        title.setGravity(Gravity.CENTER);
        top.addView(title, new LinearLayout.LayoutParams(0, dp(46), 1));
        Button refresh = button("রিফ্রেশ", false);
        refresh.setTextColor(Color.WHITE);
        refresh.setBackground(round(Color.rgb(25, 61, 103), 0, 12));
        refresh.setOnClickListener(view -> loadOwnerFeed());
        top.addView(refresh, new LinearLayout.LayoutParams(dp(96), dp(46)));
        root.addView(top);
        ScrollView scroll = new ScrollView(this);
        content = column();
        content.setPadding(dp(14), dp(16), dp(14), dp(24));
        scroll.addView(content);
        // A zero height with weight 1 makes the scroll area fill whatever height is left below the
        // top bar.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(root);
        loadOwnerFeed();
    }

    private void renderSavedAndLoading() {
        content.removeAllViews();
        TextView intro = text("অনুমোদিত পরীক্ষা ডাউনলোড করে ইন্টারনেট ছাড়াই দিন। ফলাফল সঙ্গে সঙ্গে দেখা যাবে এবং ইন্টারনেট এলে স্বয়ংক্রিয়ভাবে সিঙ্ক হবে।", 14, Color.rgb(69, 84, 101), false);
        intro.setLineSpacing(dp(3), 1f);
        content.addView(intro, wrap(0, 0, 0, dp(14)));
        List<OfflineModels.ExamPackage> packages = db.availablePackages();
        if (!packages.isEmpty()) {
            content.addView(text("ডাউনলোড করা পরীক্ষা", 18, navy, true), wrap(0, dp(4), 0, dp(8)));
            for (OfflineModels.ExamPackage pack : packages) content.addView(savedCard(pack), wrap(0, 0, 0, dp(10)));
        }
        content.addView(text("ডাউনলোডের জন্য উপলভ্য", 18, navy, true), wrap(0, dp(10), 0, dp(8)));
        ProgressBar loading = new ProgressBar(this);
        // The tag lets removeProgress find and remove this spinner later without keeping a field
        // for it.
        loading.setTag("feed-progress");
        content.addView(loading, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(48)));
    }

    private View savedCard(OfflineModels.ExamPackage pack) {
        LinearLayout card = card();
        card.addView(text(pack.title, 17, navy, true));
        // Integer division rounds down to whole minutes, so a 90-second package shows 1 minute.
        card.addView(text("ডাউনলোড করা • " + bn(pack.questions.size()) + "টি প্রশ্ন • " + bn(pack.durationSeconds / 60) + " মিনিট", 13, Color.rgb(59, 117, 84), true), wrap(0, dp(5), 0, dp(8)));
        Button start = button("অফলাইনে পরীক্ষা শুরু করুন", true);
        start.setOnClickListener(view -> startActivity(OfflineExamActivity.intent(this, pack.examId, pack.contentVersion)));
        card.addView(start, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        return card;
    }

    private View feedCard(FeedExam exam) {
        LinearLayout card = card();
        card.addView(text(exam.title, 17, navy, true));
        // A duration of zero or less, which is also the default when the feed omits it, shows a
        // label instead of a minute count.
        card.addView(text("অনুমোদিত অফলাইন প্যাকেজ • " + (exam.durationMinutes > 0 ? bn(exam.durationMinutes) + " মিনিট" : "সময় প্যাকেজে নির্ধারিত"), 13, Color.rgb(0, 123, 148), true), wrap(0, dp(5), 0, dp(8)));
        Button download = button("ডাউনলোড করুন", true);
        download.setOnClickListener(view -> downloadPackage(exam, download));
        card.addView(download, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        return card;
    }

    private LinearLayout card() {
        LinearLayout card = column();
        card.setPadding(dp(14), dp(14), dp(14), dp(13));
        card.setBackground(round(Color.WHITE, Color.rgb(209, 222, 231), 15));
        return card;
    }

    private void loadOwnerFeed() {
        renderSavedAndLoading();
        // For example, two quick refresh taps give loads 1 and 2. If load 1's reply arrives after
        // load 2 has started, 1 no longer equals feedLoad, so that reply is dropped.
        int load = ++feedLoad;
        // The network request runs off the main thread. Every view change is posted back with
        // runOnUiThread, and only the latest load's answer fills the list.
        new Thread(() -> {
            try {
                // Appending the current time in milliseconds makes every request URL different.
                JSONObject payload = request("GET", ApiConfig.PUBLIC_API_BASE_URL + "/categories?ts=" + System.currentTimeMillis(), null, null);
                List<FeedExam> exams = new ArrayList<>();
                // The walk starts outside the free weekly category, so only exams at or below an
                // object whose key matches are collected.
                collectFreeWeekly(payload, false, exams);
                runOnUiThread(() -> { if (load == feedLoad) showFeed(exams); });
            } catch (Exception error) {
                runOnUiThread(() -> { if (load == feedLoad) showFeedError(); });
            }
        }).start();
    }

    private void showFeed(List<FeedExam> exams) {
        removeProgress();
        if (exams.isEmpty()) {
            content.addView(text("এখন কোনো অফলাইন-উপযোগী পরীক্ষা প্রকাশিত হয়নি।", 14, Color.rgb(83, 96, 111), false));
            return;
        }
        for (FeedExam exam : exams) content.addView(feedCard(exam), wrap(0, 0, 0, dp(10)));
    }

    private void showFeedError() {
        removeProgress();
        content.addView(text("পরীক্ষার তালিকা লোড করা যায়নি। ইন্টারনেট যাচাই করে রিফ্রেশ করুন।", 14, Color.rgb(170, 59, 69), false));
    }

    private void removeProgress() {
        View old = content.findViewWithTag("feed-progress");
        if (old != null) content.removeView(old);
    }

    private void downloadPackage(FeedExam exam, Button button) {
        // A missing token reads as the empty default and so takes the sign-in path below.
        String token = getSharedPreferences("quizbd_auth", MODE_PRIVATE).getString("session_token", "");
        if (token == null || token.trim().isEmpty()) {
            Toast.makeText(this, "অফলাইন প্যাকেজ ডাউনলোডের আগে সাইন ইন প্রয়োজন।", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return;
        }
        // The button stays disabled while the request is in flight, so repeated taps cannot start
        // parallel downloads of the same exam.
        button.setEnabled(false);
        button.setText("ডাউনলোড হচ্ছে…");
        new Thread(() -> {
            try {
                String body = new JSONObject().put("installation_id", installationId()).toString();
                // The exam id is encoded as a single path segment, and the session token is sent
                // as a Bearer header.
                JSONObject payload = request("POST", "https://api.example/api/live-exams/" + segment(exam.id) + "/offline-attempts", token, body);
                OfflineModels.ExamPackage pack = parsePackage(payload, exam.id);
                // Parsing and saving both run on this worker thread. A parse failure throws before
                // anything is saved.
                db.savePackage(pack);
                OfflineSyncWorker.enqueue(this);
                runOnUiThread(() -> {
                    Toast.makeText(this, "পরীক্ষাটি অফলাইনের জন্য প্রস্তুত।", Toast.LENGTH_LONG).show();
                    // Reloading rebuilds the whole list, so the new package appears under the
                    // downloaded section.
                    loadOwnerFeed();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    // On any failure the button is restored, so the user can try again.
                    button.setEnabled(true);
                    button.setText("ডাউনলোড করুন");
                    Toast.makeText(this, "প্যাকেজ ডাউনলোড করা যায়নি। আবার চেষ্টা করুন।", Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    private OfflineModels.ExamPackage parsePackage(JSONObject payload, String examId) throws Exception {
        JSONObject pack = payload.optJSONObject("package");
        // Exceptions thrown here go up to downloadPackage, which treats them like any other
        // download failure.
        if (pack == null) throw new IllegalArgumentException("Missing package");
        JSONObject attempt = payload.optJSONObject("attempt");
        String attemptId = attempt == null ? "" : attempt.optString("id", "");
        // The content version is the numeric revision id as text, and it becomes "0" when the id
        // is absent.
        String version = String.valueOf(pack.optLong("revision_id", 0L));
        JSONArray rows = pack.optJSONArray("questions");
        if (rows == null) throw new IllegalArgumentException("Missing questions");
        List<OfflineModels.Question> questions = new ArrayList<>();
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            JSONArray options = row == null ? null : row.optJSONArray("options");
            // A single row that is not an object, or that does not have exactly four options,
            // rejects the whole package.
            if (row == null || options == null || options.length() != 4) throw new IllegalArgumentException("Invalid question");
            // correct_option defaults to -1 when absent, and sort_order falls back to the row's
            // index in the array.
            questions.add(new OfflineModels.Question(row.optString("id", ""), row.optString("text", ""), new String[]{options.optString(0), options.optString(1), options.optString(2), options.optString(3)}, row.optInt("correct_option", -1), row.optInt("sort_order", index)));
        }
        // Minutes become seconds here, so 30 gives 1800. Marks default to 1 per correct answer
        // with no negative mark, and the hash is trimmed.
        return new OfflineModels.ExamPackage(examId, version, pack.optString("revision_sha256", "").trim(), pack.optString("title", ""), pack.optString("instructions", ""), attemptId, pack.optInt("duration_minutes", 0) * 60, pack.optDouble("marks_per_correct", 1), pack.optDouble("negative_mark", 0), questions);
    }

    private String installationId() {
        SharedPreferences preferences = getSharedPreferences("quizbd_offline", MODE_PRIVATE);
        String id = preferences.getString("installation_id", "");
        // Any stored id shorter than 16 characters, including the empty default, is replaced by a
        // new random UUID. The UUID is 36 characters long, so the saved value is reused on later
        // calls.
        if (id == null || id.length() < 16) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("installation_id", id).apply();
        }
        return id;
    }

    /** Walks the category tree and collects offline-enabled exams found under the free weekly category. */
    private void collectFreeWeekly(Object value, boolean insideWeekly, List<FeedExam> exams) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            // Once an ancestor matches the key, the flag stays true for every object beneath it.
            boolean weekly = insideWeekly || FREE_WEEKLY_KEY.equals(object.optString("key", ""));
            JSONArray liveExams = object.optJSONArray("live_exams");
            if (weekly && liveExams != null) {
                for (int examIndex = 0; examIndex < liveExams.length(); examIndex++) {
                    JSONObject liveExam = liveExams.optJSONObject(examIndex);
                    // Skips exams that are not offline-enabled or have a blank id. A missing
                    // title falls back to a default label.
                    if (liveExam == null || !liveExam.optBoolean("offline_enabled", false) || liveExam.optString("id", "").trim().isEmpty()) continue;
                    exams.add(new FeedExam(liveExam.optString("id"), liveExam.optString("title", "পরীক্ষা"), liveExam.optInt("duration_minutes", 0)));
                }
            }
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                Object child = object.opt(keys.next());
                // Only nested objects and arrays are visited. Plain values cannot hold exams. The
                // live_exams array itself is visited again here as an ordinary child.
                if (child instanceof JSONObject || child instanceof JSONArray) collectFreeWeekly(child, weekly, exams);
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            // Arrays carry no key, so each element inherits the flag of the object that holds the
            // array.
            for (int index = 0; index < array.length(); index++) collectFreeWeekly(array.opt(index), insideWeekly, exams);
        }
    }

    /**
     * Sends one HTTP request and returns the body parsed as a JSON object. It is static, so it can
     * be called without an activity instance. It throws on connection errors, on any status
     * outside 200–299, or on a body that is not a JSON object.
     */
    public static JSONObject request(String method, String urlText, String bearer, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlText).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "QuizBD-Android");
            // A null bearer sends no Authorization header, which is how the public feed GET is
            // made.
            if (bearer != null) connection.setRequestProperty("Authorization", "Bearer " + bearer.trim());
            // A null body means nothing is written, so the request carries no Content-Type.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) { output.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            int code = connection.getResponseCode();
            // A non-2xx reply is read from the error stream, which may be null. read turns a null
            // stream into an empty string.
            String response = read(code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream());
            // The status check comes after the body is read, so a failed reply is still consumed
            // before the exception is thrown.
            if (code < 200 || code >= 300) throw new IllegalStateException("HTTP " + code);
            return new JSONObject(response);
        } finally {
            // disconnect runs on every path, including exceptions.
            connection.disconnect();
        }
    }

    private static String read(InputStream input) throws Exception {
        if (input == null) return "";
        try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int count;
            while ((count = stream.read(buffer)) != -1 && output.size() < 256 * 1024) output.write(buffer, 0, count);
            return output.toString("UTF-8");
        }
    }

    /**
     * Form encoding turns spaces into "+". Replacing them gives "%20", which is correct in a URL
     * path, so "a b" becomes "a%20b". A literal "+" in the input is already encoded as "%2B" and
     * is not affected.
     */
    static String segment(String value) throws Exception { return URLEncoder.encode(value, "UTF-8").replace("+", "%20"); }
    private LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    private TextView text(String value, float size, int color, boolean bold) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setTypeface(font, bold ? Typeface.BOLD : Typeface.NORMAL); return view; }
    private Button button(String title, boolean primary) { Button button = new Button(this); button.setText(title); button.setAllCaps(false); button.setTextSize(15); button.setTypeface(font, Typeface.BOLD); button.setTextColor(primary ? Color.WHITE : navy); button.setBackground(round(primary ? navy : Color.WHITE, primary ? navy : Color.rgb(190, 210, 220), 12)); return button; }
    /**
     * A stroke of 0 means no border is drawn. The top-bar buttons pass 0 for this reason.
     */
    private GradientDrawable round(int fill, int stroke, int radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(fill); if (stroke != 0) drawable.setStroke(dp(1), stroke); drawable.setCornerRadius(dp(radius)); return drawable; }
    private LinearLayout.LayoutParams wrap(int left, int top, int right, int bottom) { LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); parameters.setMargins(dp(left), dp(top), dp(right), dp(bottom)); return parameters; }
    /**
     * Converts dp to pixels, rounding to the nearest pixel. At density 2.0, dp(10) gives (int)
     * 20.5, which is 20. At density 1.5, dp(1) gives 2.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
    /** Replaces ASCII digits with Bengali digits. */
    private String bn(Object value) { String source = String.valueOf(value); String digits = "০১২৩৪৫৬৭৮৯"; StringBuilder result = new StringBuilder(); for (int i = 0; i < source.length(); i++) { char c = source.charAt(i); result.append(c >= '0' && c <= '9' ? digits.charAt(c - '0') : c); } return result.toString(); }

    /**
     * One downloadable exam from the feed. The id is never blank, because the collector skips such
     * entries, and durationMinutes is 0 when the feed omits it.
     */
    private static final class FeedExam {
        final String id; final String title; final int durationMinutes;
        FeedExam(String id, String title, int durationMinutes) { this.id = id; this.title = title; this.durationMinutes = durationMinutes; }
    }
}
