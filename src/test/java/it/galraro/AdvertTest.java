/*
 * Checks advert tracking on the car warnings list under Robolectric: showing the banner counts a
 * view on the backend, the detail screen's button counts a click and opens the link in mWebView,
 * and tapping a warning row brings on another advert. Variants cover an advert without a link, no
 * active advert left, and a banner call failing after the list is gone.
 */
package it.galraro;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Adverts on the warning lists; the guide's banner is in GuideTest. */
public class AdvertTest extends JobTestBase {

    @Test
    public void bannerViewsAreRegisteredAndItsDetailButtonRegistersTheClickAndOpensTheLink() {
        Container car = carWarnings();
        // The first advert shows in the banner and is counted once.
        waitUntil(() -> backend.ads.get(0).Views == 1);
        assertEquals(View.VISIBLE, car.findViewById(R.id.iv_banner).getVisibility());
        click(car, R.id.iv_banner);
        DetailAdvertising detail = follow(DetailAdvertising.class);
        assertEquals("Advert 1", text(detail.getWindow().getDecorView(), R.id.tv_title));
        click(detail, R.id.btn_next);
        Intent web = nextStarted();
        assertEquals(mWebView.class.getName(), web.getComponent().getClassName());
        assertEquals(backend.url() + "info/en/faq", web.getStringExtra("url_link"));
        waitUntil(() -> backend.ads.get(0).Clicks == 1);
        RecyclerView rv = car.findViewById(R.id.rv_avvisi);
        waitUntil(() -> rv.getChildCount() > 0);
        // Tapping a warning row moves on to the second advert, which is counted too.
        rv.getChildAt(0).performClick();
        waitUntil(() -> backend.ads.get(1).Views == 1);
    }

    @Test
    public void advertWithoutLinkHasNoButtonAndNoAdvertHidesTheBanner() {
        backend.ads.get(0).LinkURL = null;
        backend.ads.get(1).Active = false;
        Container car = carWarnings();
        waitUntil(() -> backend.ads.get(0).Views == 1);
        click(car, R.id.iv_banner);
        DetailAdvertising detail = follow(DetailAdvertising.class);
        assertEquals(View.GONE, detail.findViewById(R.id.btn_next).getVisibility());
        RecyclerView rv = car.findViewById(R.id.rv_avvisi);
        waitUntil(() -> rv.getChildCount() > 0);
        rv.getChildAt(0).performClick();
        // With the second advert inactive the banner hides, and nothing is counted for it.
        waitUntil(() -> car.findViewById(R.id.iv_banner).getVisibility() == View.GONE);
        assertEquals(0, backend.ads.get(1).Views);
    }

    @Test
    public void bannerErrorAfterLeavingTheListIsDropped() {
        Home home = startLoggedIn("anna@example.com", "password2");
        // A revoked token plus a past local expiry make the banner call fail.
        backend.tokens.get(global.user.AuthToken.Token).Revoked = true;
        global.user.AuthToken.Expiry = "2000-01-01 00:00:00";
        click(home, R.id.rel_warningCar);
        Intent car = nextStarted();
        // The list is built and torn down while holding backend's monitor; waitForCalls then lets
        // pending calls finish, and the test passes if the late error causes no crash.
        synchronized (backend) {
            Robolectric.buildActivity(Container.class, car).setup().pause().stop().destroy();
        }
        waitForCalls();
    }

    private Container carWarnings() {
        // Logs in as the second seeded user and opens the car warnings.
        Home home = startLoggedIn("anna@example.com", "password2");
        click(home, R.id.rel_warningCar);
        return follow(Container.class);
    }
}
