package it.galraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import it.galraro.hideMenuActivities.PurchasePage;

import org.junit.Test;

/** The guide (J21), with its banner at position 3 (J20). */
public class GuideTest extends JobTestBase {

    @Test
    public void sectionLeadsToEntryDescriptionAndBackGoesLevelByLevel() {
        Container guide = openGuide("anna@example.com", "password2");
        RecyclerView rv = guide.findViewById(R.id.rv_guide);
        assertEquals("Parking guide", rowText(rv, 0));
        clickRow(rv, 0);
        assertEquals("Parking guide", text(guide.getWindow().getDecorView(), R.id.tv_intestazione));
        assertEquals("Towing", rowText(rv, 1));
        waitUntil(() -> backend.ads.get(2).Views == 1);
        clickRow(rv, 1);
        View page = guide.manager.findFragmentById(R.id.fl_container).getView();
        assertEquals("Towing", text(page, R.id.tv_title));
        assertEquals("What to do if your car was towed.", text(page, R.id.tv_content).trim());
        click(guide, R.id.iv_btnback);
        RecyclerView back = guide.findViewById(R.id.rv_guide);
        assertEquals("Towing", rowText(back, 1));
        click(guide, R.id.iv_btnback);
        assertEquals("Parking guide", rowText(back, 0));
        click(guide, R.id.iv_twit);
        assertTrue(guide.isFinishing());
    }

    @Test
    public void lockedEntryAsksForSubscriptionAndLeadsToPurchase() {
        Container guide = openGuide("mario@example.com", "password1");
        RecyclerView rv = guide.findViewById(R.id.rv_guide);
        clickRow(rv, 0);
        assertEquals("Towing", rowText(rv, 1));
        assertEquals(View.INVISIBLE, rv.getChildAt(0).findViewById(R.id.iv_item).getVisibility());
        assertEquals(View.VISIBLE, rv.getChildAt(1).findViewById(R.id.iv_item).getVisibility());
        clickRow(rv, 1);
        assertEquals(app.getString(R.string.subscriptionMesagge), text(latestDialog(), R.id.tv_contenuto));
        click(latestDialog().getWindow().getDecorView(), R.id.btn_confirm);
        follow(PurchasePage.class);
    }

    private Container openGuide(String email, String password) {
        Home home = startLoggedIn(email, password);
        if (latestDialog() != null)
            latestDialog().dismiss();
        click(home, R.id.rel_guide);
        return follow(Container.class);
    }

    private void clickRow(RecyclerView rv, int i) {
        waitUntil(() -> rv.getChildCount() > i);
        rv.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String rowText(RecyclerView rv, int i) {
        waitUntil(() -> rv.getChildCount() > i);
        return text(rv.getChildAt(i), R.id.tv_item);
    }
}
