/*
 * Robolectric tests of SessionApplication's state rules: purchase flags become ad and feature
 * flags when configureAdsAndFeatures runs, a subscription type name gives an id and a price text,
 * and the day-of-week and shift arrays decide whether all days are meant and whether a shift
 * filter is needed.
 */
package obtalio.github.relatorioccb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionApplicationTest {

    private SessionApplication session() {
        return (SessionApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void purchasesTurnOffAdsAndOnlyFullPlansGiveFeatures() {
        SessionApplication s = session();
        // The flags change only when configureAdsAndFeatures runs, so it is called again after
        // each setter.
        s.configureAdsAndFeatures();
        assertFalse(s.isNoAds());
        assertFalse(s.isHasFeatures());

        // Buying only the ad bar removes ads but gives no features.
        s.setInappAdsBar(true);
        s.configureAdsAndFeatures();
        assertTrue(s.isNoAds());
        assertFalse(s.isHasFeatures());

        s.setInappAdsBar(false);
        // A subscription gives features once the ad-bar flag is cleared.
        s.setSubscribed(true);
        s.configureAdsAndFeatures();
        assertTrue(s.isHasFeatures());
    }

    @Test
    public void subscriptionTypeGivesItsIdAndPrice() {
        SessionApplication s = session();
        s.setSubscribeType("Semestral");
        // Each name has an id from 1 to 3 and a comma-decimal price text.
        assertEquals(2, s.getTypeIdByName());
        assertEquals("24,99", s.getPaidValue());
        s.setSubscribeType("Ano");
        assertEquals(3, s.getTypeIdByName());
        assertEquals("44,99", s.getPaidValue());
        s.setSubscribeType("Mensal");
        assertEquals(1, s.getTypeIdByName());
        assertEquals("4,99", s.getPaidValue());
    }

    @Test
    public void noneOrAllDaysMeanAllAndShiftOnlyWhenPartial() {
        SessionApplication s = session();
        // With no day selected, all days count as selected and no shift is needed.
        assertTrue(s.allDaysOfWeekSelected());
        assertFalse(s.needsToIncludeShift());
        // The getters return the live arrays, so writing to them changes the session's state
        // directly.
        s.getDaysOfWeek()[0] = true;
        s.getDayShift()[1] = true;
        assertFalse(s.allDaysOfWeekSelected());
        assertTrue(s.needsToIncludeShift());
        // Filling all seven days and all three shifts counts as all days again, and then no shift
        // filter is needed.
        for (int i = 0; i < 7; i++) s.getDaysOfWeek()[i] = true;
        for (int i = 0; i < 3; i++) s.getDayShift()[i] = true;
        assertTrue(s.allDaysOfWeekSelected());
        assertFalse(s.needsToIncludeShift());
    }
}
