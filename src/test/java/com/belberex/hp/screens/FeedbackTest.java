/*
 * Tests two feedback entry points against the local HTTP backend. The help-feedback screen in the
 * main activity sends the text with the user's name and flips to a result page that says whether
 * the server accepted it. FeedbackFragment, placed in a plain host, checks content, contact and
 * email format in that order. It sends a valid form, clears the form afterwards, and opens the FAQ
 * from a link. The backend starts and the user is remembered before each test, so sent feedback
 * carries the username; both are undone afterwards.
 */
package com.belberex.hp.screens;

import com.belberex.hp.sync.Host;

import com.belberex.hp.Wait;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belberex.hp.R;
import com.belberex.hp.SQLiteManager.FreshServices;
import com.belberex.hp.activity.HappyPetMainActivity;
import com.belberex.hp.core.Configuration;
import com.belberex.hp.fragment.FaqFragment;
import com.belberex.hp.fragment.FeedbackFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import hosts.HttpBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Rule
    public FreshServices freshServices = new FreshServices();

    /**
     * Records each feedback post as a JSON object, which is read back through feedback().
     */
    private HttpBackend backend;

    @Before
    public void startHost() throws Exception {
        backend = Host.start();
        Host.remember(Screens.USER, "PHONE", "Amy");
    }

    @After
    public void stopHost() {
        Host.stop(backend);
        Configuration.setO2obUser(null);
    }

    /**
     * Reads the newest dialog's message and dismisses the dialog, so the next validation failure
     * is read from its own dialog.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
        dialog.dismiss();
        return text;
    }

    @Test
    public void helpFeedBackSendsTheTextForTheUserAndShowsTheSuccessPage() {
        HappyPetMainActivity activity = Screens.openMain("helpFeedBack");
        activity.findViewById(R.id.mBtn_submit_content).performClick();
        // Empty text is refused with a dialog before anything is sent, and the flipper stays on
        // the form.
        assertEquals(activity.getString(R.string.feedback_cannote_empty), dialogText());

        ((EditText) activity.findViewById(R.id.mtxt_problems_suggestions)).setText("Feeder jams & stops");
        activity.findViewById(R.id.mBtn_submit_content).performClick();
        final ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.mFlipper_function_help_feedback);
        // Sending finishes later; child 1 of the flipper is the result page.
        Wait.waitFor(() -> flipper.getDisplayedChild() == 1);

        assertEquals(activity.getString(R.string.feed_result_success),
                ((TextView) activity.findViewById(R.id.mtxt_feedResult)).getText().toString());
        JSONObject kept = backend.feedback().get(0);
        assertEquals(Screens.USER, kept.optString("username"));
        assertEquals("Feeder jams & stops", kept.optString("message"));
    }

    @Test
    public void aRefusedFeedbackKeepsTheTextForAnotherTry() throws Exception {
        HappyPetMainActivity activity = Screens.openMain("helpFeedBack");
        // A server that answers every request with statusCode 1 makes the send fail; the finally
        // block points hp.http.port back at the backend for the rest of the test and teardown.
        HttpServer refusing = Screens.serverAnswering("{\"statusCode\":1}");
        try {
            EditText text = (EditText) activity.findViewById(R.id.mtxt_problems_suggestions);
            text.setText("Feeder jams & stops");
            activity.findViewById(R.id.mBtn_submit_content).performClick();
            final ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.mFlipper_function_help_feedback);
            Wait.waitFor(() -> flipper.getDisplayedChild() == 1);
            assertEquals(activity.getString(R.string.feed_result_failure),
                    ((TextView) activity.findViewById(R.id.mtxt_feedResult)).getText().toString());
            // The left title button returns to the form at child 0, and the typed text is kept for
            // another try.
            activity.findViewById(R.id.common_title_button_left).performClick();
            assertEquals(0, flipper.getDisplayedChild());
            assertEquals("Feeder jams & stops", text.getText().toString());
        } finally {
            refusing.stop(0);
            System.setProperty("hp.http.port", String.valueOf(backend.port()));
        }
    }

    private static void submit(Activity activity, String content, String contact) {
        ((EditText) activity.findViewById(R.id.ed_main)).setText(content);
        ((EditText) activity.findViewById(R.id.ed_bottom)).setText(contact);
        // The right title text works as the send button of the feedback form.
        activity.findViewById(R.id.common_title_text_right).performClick();
    }

    @Test
    public void feedbackFormSendsAValidFormAndLinksTheFaq() {
        final Activity activity = Screens.host(new FeedbackFragment());
        submit(activity, "Feeder jams", "amy@example.com");
        // The wait needs both conditions: the backend has recorded the post, and the content field
        // has been emptied, which shows that the form was reset after success.
        Wait.waitFor(() -> backend.feedback().size() == 1
                && ((EditText) activity.findViewById(R.id.ed_main)).getText().length() == 0);
        JSONObject kept = backend.feedback().get(0);
        assertEquals("amy@example.com", kept.optString("contactInfo"));
        assertTrue(kept.optString("message").contains("Feeder jams"));

        activity.findViewById(R.id.tv_faq).performClick();
        // Runs the pending fragment transaction now, so the container already holds the FAQ
        // fragment when it is checked.
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof FaqFragment);
    }

    @Test
    public void feedbackFormChecksContentContactAndEmailFormatInTurn() {
        Activity activity = Screens.host(new FeedbackFragment());
        // Each submit has exactly one bad field, checked in the order content, contact, email
        // format; none of them may reach the backend.
        submit(activity, "", "amy@example.com");
        assertEquals(activity.getString(R.string.feedback_cannote_empty), dialogText());
        submit(activity, "Feeder jams", "");
        assertEquals(activity.getString(R.string.mail_not_null), dialogText());
        submit(activity, "Feeder jams", "amy-at-example");
        assertEquals(activity.getString(R.string.email_format_error), dialogText());
        assertEquals(0, backend.feedback().size());
    }
}
