/*
 * Builds the launcher screen in code: a navy title bar, the logo, then either a sign-in prompt
 * with its button or a signed-in note, and a button that opens the offline exam library. Which
 * middle row appears depends only on whether quizbd_auth/session_token holds a non-blank string.
 * signIn fills that key from a background thread and then calls renderScreen again on the UI
 * thread, which replaces the whole content view. Small helpers create most views so that the font,
 * colours and dp sizing match everywhere.
 */
package com.melsario.quizbd;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melsario.quizbd.offline.OfflineExamLibraryActivity;

import org.json.JSONObject;

/**
 * The launcher: signs the learner in with the phone's Google account, which gives the session
 * token that offline downloads and sync use, and opens the offline exam library.
 */
public final class MainActivity extends Activity {
    /**
     * Used for the status bar, the title background, the primary button fill and stroke, and the
     * secondary button text.
     */
    private final int navy = Color.rgb(11, 31, 58);
    /**
     * Assigned in onCreate before renderScreen runs; every text and button helper reads it, so it
     * must be set before any view is built.
     */
    private Typeface font;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(navy);
        // If the font asset cannot be loaded, any exception falls back to the platform default so
        // the screen still renders.
        try {
            font = Typeface.createFromAsset(getAssets(), "fonts/HindSiliguri-Regular.ttf");
        } catch (Exception ignored) {
            font = Typeface.DEFAULT;
        }
        renderScreen();
    }

    /**
     * Rebuilds the entire view tree on each call rather than updating views, so calling it again
     * after sign-in swaps the prompt for the signed-in note.
     */
    private void renderScreen() {
        LinearLayout root = column();
        root.setBackgroundColor(Color.rgb(244, 247, 250));
        TextView title = text("QuizBD", 20, Color.WHITE, true);
        title.setGravity(Gravity.CENTER);
        title.setBackgroundColor(navy);
        title.setPadding(dp(10), dp(18), dp(10), dp(18));
        root.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout content = column();
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dp(14), dp(24), dp(14), dp(24));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.quizbd_logo);
        content.addView(logo, new LinearLayout.LayoutParams(dp(96), dp(96)));
        // With an empty default, a missing key and a blank stored value both lead to the sign-in
        // branch.
        String token = getSharedPreferences("quizbd_auth", MODE_PRIVATE).getString("session_token", "");
        if (token == null || token.trim().isEmpty()) {
            content.addView(text("অফলাইন পরীক্ষা ডাউনলোড ও ফলাফল সিঙ্কের জন্য সাইন ইন করুন।", 14, Color.rgb(69, 84, 101), false), wrap(0, dp(18), 0, dp(10)));
            Button signIn = button("Google দিয়ে সাইন ইন করুন", false);
            // The button is passed in so signIn can disable it during the request and re-enable it
            // if sign-in fails.
            signIn.setOnClickListener(view -> signIn(signIn));
            content.addView(signIn, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        } else {
            content.addView(text("আপনি সাইন ইন করেছেন।", 14, Color.rgb(59, 117, 84), true), wrap(0, dp(18), 0, dp(10)));
        }
        Button offline = button("অফলাইন পরীক্ষা", true);
        // The library opens whether or not a session exists.
        offline.setOnClickListener(view -> startActivity(new Intent(this, OfflineExamLibraryActivity.class)));
        content.addView(offline, wrap(0, dp(12), 0, 0));
        // A zero height with weight 1 lets the content column fill the height the title bar
        // leaves.
        root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    /**
     * Asks the phone's first Google account for an ID token for this app's web client, exchanges it
     * for a session token off the main thread and stores that under quizbd_auth/session_token.
     */
    private void signIn(Button button) {
        AccountManager accounts = AccountManager.get(this);
        Account[] google = accounts.getAccountsByType("com.google");
        // With no Google account, the method returns before disabling the button, so the user can
        // tap again after adding an account.
        if (google.length == 0) {
            Toast.makeText(this, "ফোনে কোনো Google অ্যাকাউন্ট পাওয়া যায়নি।", Toast.LENGTH_LONG).show();
            return;
        }
        // Requests an ID token whose audience is the web client id from resources; the tests
        // register their token under this same type string.
        String type = "audience:server:client_id:" + getString(R.string.default_web_client_id);
        button.setEnabled(false);
        new Thread(() -> {
            try {
                // blockingGetAuthToken blocks, which is why it runs on this thread and not the
                // main thread. It always uses the first listed account.
                String idToken = accounts.blockingGetAuthToken(google[0], type, true);
                String body = new JSONObject().put("id_token", idToken).toString();
                // optString with an empty default turns a missing session_token into an empty
                // string, which the next line treats as a failure.
                String session = OfflineExamLibraryActivity.request("POST", ApiConfig.AUTH_BASE_URL + "/google", null, body).optString("session_token", "");
                if (session.trim().isEmpty()) throw new IllegalStateException("No session token");
                // apply updates the in-memory preferences at once, so the renderScreen posted next
                // already sees the token.
                getSharedPreferences("quizbd_auth", MODE_PRIVATE).edit().putString("session_token", session).apply();
                runOnUiThread(this::renderScreen);
            } catch (Exception error) {
                // Any failure, whether from the account lookup, the request or a blank session,
                // stores nothing and gives the user the button back.
                runOnUiThread(() -> {
                    button.setEnabled(true);
                    Toast.makeText(this, "সাইন ইন করা যায়নি। আবার চেষ্টা করুন।", Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    private LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    private TextView text(String value, float size, int color, boolean bold) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setTypeface(font, bold ? Typeface.BOLD : Typeface.NORMAL); return view; }
    private Button button(String title, boolean primary) { Button button = new Button(this); button.setText(title); button.setAllCaps(false); button.setTextSize(15); button.setTypeface(font, Typeface.BOLD); button.setTextColor(primary ? Color.WHITE : navy); button.setBackground(round(primary ? navy : Color.WHITE, primary ? navy : Color.rgb(190, 210, 220), 12)); return button; }
    /**
     * A stroke colour of 0 skips the border. The radius is in dp, so 12 gives the same rounding at
     * every density.
     */
    private GradientDrawable round(int fill, int stroke, int radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(fill); if (stroke != 0) drawable.setStroke(dp(1), stroke); drawable.setCornerRadius(dp(radius)); return drawable; }
    private LinearLayout.LayoutParams wrap(int left, int top, int right, int bottom) { LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); parameters.setMargins(dp(left), dp(top), dp(right), dp(bottom)); return parameters; }
    /**
     * Rounds to the nearest pixel: 14 dp at density 2.625 gives 36.75 + 0.5 = 37.25, which becomes
     * 37.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
}
