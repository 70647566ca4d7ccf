package com.melsario.quizbd;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsario.quizbd.offline.OfflineExamLibraryActivity;
import com.melsario.quizbd.offline.OfflineModels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the tests share: the texts on a screen, a tap on one, waiting for background work, a Google account, a session. */
public final class TestSupport {
    private TestSupport() { }

    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        for (TextView view : textViews(activity.getWindow().getDecorView(), new ArrayList<>())) out.add(view.getText().toString());
        return out;
    }

    public static void click(Activity activity, String text) {
        for (TextView view : textViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (!text.equals(view.getText().toString())) continue;
            view.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        throw new AssertionError("No \"" + text + "\" on screen: " + texts(activity));
    }

    private static List<TextView> textViews(View view, List<TextView> out) {
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) textViews(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /** Runs the main looper until the background work that posts to it is done, 20 s at most. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            Thread.sleep(50);
        }
    }

    /** Opens the offline library and waits until its feed has loaded. */
    public static Activity openLibrary() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(OfflineExamLibraryActivity.class).setup().get();
        waitFor(() -> feedLoaded(activity));
        return activity;
    }

    public static boolean feedLoaded(Activity library) {
        return library.getWindow().getDecorView().findViewWithTag("feed-progress") == null;
    }

    /** Taps the exam's submit button and confirms the dialog. */
    public static void finishByDialog(Activity exam) {
        click(exam, "ফলাফল দেখুন ও জমা দিন");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores a session token that the stand-in server issued, as MainActivity's sign-in does. */
    public static String signIn(Context context) throws Exception {
        String token = OfflineExamLibraryActivity.request("POST", ApiConfig.AUTH_BASE_URL + "/google", null, "{\"id_token\":\"test-id-token\"}").getString("session_token");
        context.getSharedPreferences("quizbd_auth", Context.MODE_PRIVATE).edit().putString("session_token", token).commit();
        return token;
    }

    /** Adds a Google account to the phone, with an ID token for this app's web client unless idToken is null. */
    public static void addGoogleAccount(Context context, String idToken) {
        Account account = new Account("learner@gmail.com", "com.google");
        shadowOf(AccountManager.get(context)).addAccount(account);
        if (idToken != null) AccountManager.get(context).setAuthToken(account, "audience:server:client_id:" + context.getString(R.string.default_web_client_id), idToken);
    }

    /** A three-question package: one mark a correct answer, half a mark off a wrong one. */
    public static OfflineModels.ExamPackage pack(String examId, String serverAttemptId, int durationSeconds) {
        List<OfflineModels.Question> questions = Arrays.asList(
                new OfflineModels.Question("q1", "Capital?", new String[]{"Chattogram", "Dhaka", "Khulna", "Sylhet"}, 1, 1),
                new OfflineModels.Question("q2", "Days in a week?", new String[]{"5", "6", "7", "8"}, 2, 2),
                new OfflineModels.Question("q3", "National flower?", new String[]{"Water lily", "Rose", "Jasmine", "Lotus"}, 0, 3));
        return new OfflineModels.ExamPackage(examId, "7", "hash-7", "Practice exam", "", serverAttemptId, durationSeconds, 1, 0.5, questions);
    }
}
