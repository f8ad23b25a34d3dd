/*
 * Checks that both legal pages open in GenericWebViewActivity at the backend's URLs. They are
 * reached first through the clickable spans in the join screen's agreement text, then, after
 * signing in, through the terms section rows of the account screen. assertPage takes the web
 * screen the caller started and reads the URL its WebView last loaded. It then fetches that URL
 * itself to confirm the backend serves a page containing the expected title.
 */
package com.brideza.walletmaster.activities.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.ScreenTestBase;
import com.brideza.walletmaster.activities.profile.CreateProfileActivity;
import com.brideza.walletmaster.activities.profile.UserProfileActivity;

import org.junit.Test;

import java.net.URL;
import java.util.Scanner;

/** Terms & Conditions and Privacy Policy: from the join screen's links and from the profile rows. */
public class GenericWebViewActivityTest extends ScreenTestBase {

    @Test
    public void theJoinLinksAndTheProfileRowsOpenTheBackendsPages() throws Exception {
        CreateProfileActivity join = launch(CreateProfileActivity.class);
        TextView agreement = join.findViewById(R.id.agreement_textView);
        Spanned text = (Spanned) agreement.getText();
        // Each span's linked text is asserted, so a swap of the two links fails here rather than
        // later in assertPage.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        assertEquals("Terms & Conditions", linked(text, links[0]));
        assertEquals("Privacy Policy", linked(text, links[1]));

        // Calling onClick directly runs the span's handler as a tap would, without needing a
        // laid-out view to hit.
        links[0].onClick(agreement);
        assertPage(join, "/profiles/terms", "Terms of use");
        links[1].onClick(agreement);
        assertPage(join, "/profiles/policy", "Privacy policy");

        signIn();
        UserProfileActivity account = launch(UserProfileActivity.class);
        ViewGroup terms = account.findViewById(R.id.section_terms_of_use);
        terms.getChildAt(1).performClick();
        assertPage(account, "/profiles/terms", "Terms of use");
        terms.getChildAt(2).performClick();
        assertPage(account, "/profiles/policy", "Privacy policy");
    }

    private static String linked(Spanned text, Object span) {
        // Example: a span over "Privacy Policy" yields exactly that substring, cut between the
        // span's start and end offsets.
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
    }

    /** The web view that `from` opened loads the page at path, and the backend serves it with title. */
    private void assertPage(Activity from, String path, String title) throws Exception {
        GenericWebViewActivity screen = follow(from, GenericWebViewActivity.class);
        // The WebView is taken as the first child of the content view, so the screen must set it
        // as its content.
        WebView web = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(backend.baseUrl() + path, url);
        try (Scanner page = new Scanner(new URL(url).openStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // response body at once.
            assertTrue(page.useDelimiter("\\A").next().contains(title));
        }
    }
}
