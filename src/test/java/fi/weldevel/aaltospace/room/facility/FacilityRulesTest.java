package fi.weldevel.aaltospace.room.facility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import fi.weldevel.aaltospace.di.modules.NetworkModule;
import fi.weldevel.aaltospace.di.modules.NetworkModule_ProvideGsonFactory;
import fi.weldevel.aaltospace.find_space.SearchQuery;
import fi.weldevel.aaltospace.models.AvailabilityType;
import fi.weldevel.aaltospace.models.Facility;
import fi.weldevel.aaltospace.models.FacilityAvailability;
import fi.weldevel.aaltospace.models.FacilityResponse;
import fi.weldevel.aaltospace.models.Favorite;
import fi.weldevel.aaltospace.models.Identity;
import fi.weldevel.aaltospace.models.IdentityWithDetails;
import fi.weldevel.aaltospace.models.PricingInfo;

import java.math.BigDecimal;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;

/** The rules the space detail rests on: pricing by weekday and length, and the availability shown. */
public class FacilityRulesTest {

    private static final Gson GSON = NetworkModule_ProvideGsonFactory.proxyProvideGson(new NetworkModule("http://127.0.0.1:18080/"));

    private static final String LEVELS = "[{level_name:L0,visible:true,reservable_adhoc:false,reservable_in_advance:false,reservable_whole:false,chargeable:false},"
            + "{level_name:L1,visible:true,reservable_adhoc:true,reservable_in_advance:true,reservable_whole:false,chargeable:false},"
            + "{level_name:L2,visible:true,reservable_adhoc:true,reservable_in_advance:true,reservable_whole:true,chargeable:true}]";

    /** A facility as the backend sends it, with the given status object, seats and pricing. */
    private static Facility facility(String status, String seats, String pricing) {
        return GSON.fromJson("{facility:{buildingCode:R001,spaceType:'Room U201',capacity:4,spaceId:U201,floor:'2',"
                + seats + ",rating:0,userRating:0,type:group,ratingCount:0,pictureUrls:[],category:c,equipments:[],"
                + "filterCategories:[],adjustable:false,temperature:0,nextReservationAt:'',serviceLevels:" + LEVELS
                + ",reservationStatus:" + status + ",pricing:[" + pricing + "]}}", FacilityResponse.class).getFacility();
    }

    private static Identity identity(String level, String multiplier) {
        return GSON.fromJson("{id:x,campusGroup:STUDENT,serviceLevel:" + level + ",pricingMultiplier:" + multiplier + "}", Identity.class);
    }

    private static void assertCents(long expected, BigDecimal actual) {
        assertEquals(0, BigDecimal.valueOf(expected).compareTo(actual));
    }

    @Test
    public void priceFollowsWeekdayLengthDailyCapMultiplierAndVat() {
        Facility f = facility("{now:free}", "freeSeats:4", "{hourly_price:3000,daily_price:16000,days_iso8601:['1','2','3','4','5'],alvpros:'24'},"
                + "{hourly_price:1500,daily_price:8000,days_iso8601:['6']},"
                + "{hourly_price:1000,daily_price:5000,days_iso8601:['1','2','3','4','5','6']}");
        Identity member = identity("L2", "1");
        PricingInfo monday = f.pricingInfoFor(new DateTime(2026, 12, 14, 10, 0));
        assertCents(1500, monday.priceFor(20, member));
        assertCents(3000, monday.priceFor(60, member));
        assertCents(4500, monday.priceFor(70, member));
        assertCents(6000, monday.priceFor(95, member));
        assertCents(16000, monday.priceFor(600, member));
        assertCents(3720, monday.VATPriceFor(60, member));
        assertCents(1500, monday.priceFor(60, identity("L2", "0.5")));
        assertCents(1500, f.pricingInfoFor(new DateTime(2026, 12, 19, 10, 0)).priceFor(60, member));
        assertNull(f.pricingInfoFor(new DateTime(2026, 12, 20, 10, 0)));
        assertTrue(f.chargeable(member));
        assertFalse(f.chargeable(identity("L1", "1")));
    }

    @Test
    public void availabilityNowAndAtTheSearchedTime() {
        Facility f = facility("{now:in_use,on_time:booked}", "freeSeats:2,freeSeatsStartTime:0", "");
        FacilityAvailability now = f.getAvailability();
        assertEquals(new FacilityAvailability(AvailabilityType.InUse, 2, now.getTime()), now);
        assertEquals(AvailabilityType.Booked, f.getAvailabilityAtStartTime().getType());
        assertEquals(0, f.getAvailabilityAtStartTime().getSeats());

        Facility flat = facility("{status:free}", "freeSeats:3", "");
        assertEquals(AvailabilityType.Free, flat.getAvailabilityAtStartTime().getType());
        assertEquals(3, flat.getAvailabilityAtStartTime().getSeats());

        DateTime later = new DateTime(2026, 12, 18, 14, 0);
        SearchQuery query = new SearchQuery(1, later, 60, List.of(), List.of(), List.of(), false, null, List.of());
        IdentityWithDetails student = new IdentityWithDetails(identity("L1", "1"), List.of(new Favorite("U201", "R001")), List.of());
        State state = new State(f, f, query, List.of(), false, student, false);
        assertEquals(later, state.getAvailabilityStartTime().getTime());
        assertEquals(AvailabilityType.Booked, state.getAvailabilityStartTime().getType());
        assertTrue(state.getCanReserveRoom());
        assertTrue(state.isFacilityFavorite());

        IdentityWithDetails visitor = new IdentityWithDetails(identity("L0", "1"), List.of(), List.of());
        State visitorState = new State(f, f, null, List.of(), false, visitor, false);
        assertEquals(f.getAvailabilityAtStartTime().getType(), visitorState.getAvailabilityStartTime().getType());
        assertFalse(visitorState.getCanReserveRoom());
        assertFalse(visitorState.isFacilityFavorite());
    }
}
