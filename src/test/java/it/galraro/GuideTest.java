/*
 * Drives the guide screen end to end on the helpers of JobTestBase. openGuide logs a saved user in
 * through the splash, dismisses any popup Home opened, taps the guide tile and builds the
 * Container that the tile started. clickRow and rowText then wait for RecyclerView rows, which the
 * app fills only after the backend answers on Volley threads. The tests walk from sections to
 * entries and back, route a locked entry to the purchase screen, survive activity recreation, and
 * leave the guide while its banner call is still open.
 */
package it.galraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import it.galraro.hideMenuActivities.PurchasePage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The guide, with its banner at position 3. */
public class GuideTest extends JobTestBase {

    @Test
    public void sectionLeadsToEntryDescriptionAndBackGoesLevelByLevel() {
        Container guide = openGuide("anna@example.com", "password2").get();
        RecyclerView rv = guide.findViewById(R.id.rv_guide);
        assertEquals("Parking guide", rowText(rv, 0));
        clickRow(rv, 0);
        assertEquals("Parking guide", text(guide.getWindow().getDecorView(), R.id.tv_intestazione));
        assertEquals("Towing", rowText(rv, 1));
        // Index 2 is the banner at position 3. Its view count reaching 1 shows the banner was
        // fetched before the entry is opened.
        waitUntil(() -> backend.ads.get(2).Views == 1);
        clickRow(rv, 1);
        // The entry detail is a fragment in fl_container, so its texts are read from that
        // fragment's view rather than from the activity's list.
        View page = guide.manager.findFragmentById(R.id.fl_container).getView();
        assertEquals("Towing", text(page, R.id.tv_title));
        assertEquals("What to do if your car was towed.", text(page, R.id.tv_content).trim());
        // Each back tap goes up one level: first from the detail to the entries, then from the
        // entries to the sections.
        click(guide, R.id.iv_btnback);
        RecyclerView back = guide.findViewById(R.id.rv_guide);
        assertEquals("Towing", rowText(back, 1));
        click(guide, R.id.iv_btnback);
        assertEquals("Parking guide", rowText(back, 0));
        // At the top level iv_twit closes the whole guide, which isFinishing confirms.
        click(guide, R.id.iv_twit);
        assertTrue(guide.isFinishing());
    }

    @Test
    public void lockedEntryAsksForSubscriptionAndLeadsToPurchase() {
        Container guide = openGuide("mario@example.com", "password1").get();
        RecyclerView rv = guide.findViewById(R.id.rv_guide);
        clickRow(rv, 0);
        assertEquals("Towing", rowText(rv, 1));
        // Row 0 has no lock icon and row 1 has one, so for this free account the second entry is
        // locked.
        assertEquals(View.INVISIBLE, rv.getChildAt(0).findViewById(R.id.iv_item).getVisibility());
        assertEquals(View.VISIBLE, rv.getChildAt(1).findViewById(R.id.iv_item).getVisibility());
        clickRow(rv, 1);
        assertEquals(app.getString(R.string.subscriptionMesagge), text(latestDialog(), R.id.tv_contenuto));
        // Confirming the subscription dialog must start PurchasePage, and follow asserts the
        // started class.
        click(latestDialog().getWindow().getDecorView(), R.id.btn_confirm);
        follow(PurchasePage.class);
    }

    @Test
    public void entryDescriptionRecreatedBySystemReturnsToTheGuide() {
        ActivityController<Container> guide = openGuide("anna@example.com", "password2");
        RecyclerView rv = guide.get().findViewById(R.id.rv_guide);
        clickRow(rv, 0);
        clickRow(rv, 1);
        // Recreating the activity while an entry detail is open must bring the guide back to its
        // section list, and a second recreation must do the same.
        guide.recreate();
        assertEquals("Parking guide", rowText(guide.get().findViewById(R.id.rv_guide), 0));
        guide.recreate();
        assertEquals("Parking guide", rowText(guide.get().findViewById(R.id.rv_guide), 0));
    }

    @Test
    public void bannerErrorAfterLeavingTheGuideIsDropped() {
        ActivityController<Container> guide = openGuide("anna@example.com", "password2");
        // Revoking the token on the backend and giving the local token a past expiry make the
        // banner request that follows fail.
        backend.tokens.get(global.user.AuthToken.Token).Revoked = true;
        global.user.AuthToken.Expiry = "2000-01-01 00:00:00";
        // The row tap and the full teardown both run while this test holds the backend's lock.
        // waitForCalls then runs the looper until the app's calls to the backend are answered,
        // after the guide is already destroyed.
        synchronized (backend) {
            clickRow(guide.get().findViewById(R.id.rv_guide), 0);
            guide.pause().stop().destroy();
        }
        waitForCalls();
    }

    private ActivityController<Container> openGuide(String email, String password) {
        Home home = startLoggedIn(email, password);
        // Home may open a popup on arrival, such as the purchase popup for free users, and it is
        // dismissed so the guide tile can be tapped.
        if (latestDialog() != null)
            latestDialog().dismiss();
        click(home, R.id.rel_guide);
        // setup runs create, start and resume on a Container built from the intent that the tile
        // started.
        return Robolectric.buildActivity(Container.class, nextStarted()).setup();
    }

    private void clickRow(RecyclerView rv, int i) {
        // Rows exist only after the backend answers, so both helpers wait for at least i + 1
        // children before touching row i.
        waitUntil(() -> rv.getChildCount() > i);
        rv.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String rowText(RecyclerView rv, int i) {
        // Same wait as clickRow; an index with no row times out after 15 s in waitUntil.
        waitUntil(() -> rv.getChildCount() > i);
        return text(rv.getChildAt(i), R.id.tv_item);
    }
}
