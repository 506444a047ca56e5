/*
 * Collects constants shared across the app: string keys, JSON field names, integer codes, timing
 * and retry values, and phone numbers. Only getRoadSquadPhone holds logic, and it returns a
 * private constant.
 */
package com.peldalio.fuelbook.data;

public class FuelbookInternalConstants {

	public static final int DEFAULT_ZOOM = 10;
	
	public static final String QUICK_SEARCH = "QuickSearch";
	public static final String POWER_SEARCH = "PowerSearch";
	
	/**
	 * These keys begin with the same "PowerSearch" text as POWER_SEARCH but are distinct strings,
	 * so they never collide with it.
	 */
	public static final String PS_TRUCKSTOP = "PowerSearchTruckStop";
	public static final String PS_REGION = "PowerSearchRegion";
	public static final String PS_HIGHWAY = "PowerSearchHighway";
	public static final String COLOR_CODE_CELLS = "ColorCodeCells";
	public static final String COLOR_CODE_HEADER = "ColorCodeHeader";
	public static final String FUELBOOK_SHARED_PREFERENCES = "fuelbook";
	

	
	/**
	 * 1000 * 60 is evaluated as the int 60000 and widened to long. GPS_DISTANCE is a float of
	 * 1000.
	 */
	public static final long GPS_TIMER = 1000 * 60;
	public static final float GPS_DISTANCE = 1000;
	
	public static final String FUELSTOP_ID = "FuelstopId";
	public static final String FUELSTOP_NAME = "MapInfoName";
	public static final String FUELSTOP_LATITUDE = "MapInfoLatitude";
	public static final String FUELSTOP_LONGITUDE = "MapInfoLongitude";
	public static final String FUELSTOP_LOCATION = "MapInfoLocation";
	
	/**
	 * Several constants share the same text. JSON_CHAIN_NAME and CHECKIN_NAME are both "name", for
	 * example. Changing one leaves the others as they are, so each must be kept in step with its
	 * own counterpart.
	 */
	public static final String JSON_CHECKIN_ENABLED = "enabled";
	public static final String JSON_CHECKIN_EMAIL = "email";
	
	public static final String JSON_CHAIN_ID = "id";
	public static final String JSON_CHAIN_NAME = "name";
	
	/**
	 * RELOAD_VIEW and UPDATE_PARKING are 201 and 200, which lie apart from the filter codes 101 to
	 * 104 further down.
	 */
	public static final int RELOAD_VIEW = 201;
	public static final int UPDATE_PARKING = 200;
	
	public static final String WELCOME_URL = "WelcomeImageURL";
	public static final String DID_SEE_WELCOME = "UserHasSeenCurrentWelcomeImage";
	
	public static final String HIDE_RANKINGS = "hideRankings";
	public static final String HIDE_ROUTES = "hideRoutes";
	public static final String DEFAULT_SORT = "defaultSort";
	public static final String USE_DEFAULT_COLORS = "useDefaultColors";
	public static final String SHOULD_HIDE_PRICE = "shouldHideFuelPrice";
	public static final String RESTART_FOR_UI = "restartForUI";
	public static final String SHOW_LIVE_MARKET = "showLiveMarket";
	public static final String CODE_ALLOW_SERVICE_OPTION = "allowsServiceOption";

	public static final String URL_WELCOME_IMAGE = "UrlWelcomeImage";
	public static final String URL_PARTNER_LOGO = "UrlPartnerLogo";

    /**
     * Each filter flag key is its own string ending in "FilterFlag". CHAIN_FILTER_IDS is a
     * separate key for the chain selection.
     */
    public static final String SINGLE_STATE_FILTER = "SingleStateFilterFlag";
	public static final String GOODYEAR_SERVICES_FILTER = "GoodyearServicesFilterFlag";
    public static final String STATE_FILTER = "StateFilterFlag";
    public static final String HIGHWAY_FILTER = "HighwayFilterFlag";
	public static final String CHAIN_FILTER = "ChainFilterFlag";
	public static final String SERVICES_FILTER = "ServicesFilterFlag";

	public static final String CHAIN_FILTER_IDS = "ChainFilterIds";

	/**
	 * The four filter codes run consecutively from 101 to 104, one per filter type, each matching
	 * a flag key above.
	 */
	public static final int STATE_FILTER_CODE = 101;
    public static final int HIGHWAY_FILTER_CODE = 102;
	public static final int CHAIN_FILTER_CODE = 103;
	public static final int SERVICES_FILTER_CODE = 104;

	/**
	 * The power search keys share the "PowerSearch" prefix with the search keys near the top, yet
	 * each string is distinct.
	 */
	public static final String POWER_SEARCH_STATES = "PowerSearchStates";
	public static final String POWER_SEARCH_HIGHWAYS = "PowerSearchHighways";
	public static final String POWER_SEARCH_CHAINS = "PowerSearchChains";
	public static final String POWER_SEARCH_SERVICES = "PowerSearchServices";

	public static final String DISCOUNT_PROGRAM = "DiscountProgram";
	public static final String DISCOUNT_TOKEN = "DiscountToken";

	public static final String DISCOUNT_FIRST = "DiscountFirst";
	public static final String DISCOUNT_LAST = "DiscountLast";
	public static final String DISCOUNT_EMAIl = "DiscountEmail";

	public static final String CHECKIN_NAME = "name";
	public static final String CHECKIN_PHONE = "phone";
	public static final String CHECKIN_FROM = "from";
	public static final String CHECKIN_TO = "to";
	public static final String CHECKIN_LAT = "lat";
	public static final String CHECKIN_LON = "lon";

	/**
	 * CHECKIN_EMAILS and the personal check-in keys are longer strings, separate from the short
	 * lowercase check-in field names above.
	 */
	public static final String CHECKIN_EMAILS = "CheckinEmailList";

	public static final String CHECKIN_PERSONAL_FIRST = "CheckinFirst";
	public static final String CHECKIN_PERSONAL_LAST = "CheckinLast";
	public static final String CHECKIN_PERSONAL_EMAIL = "CheckinMyEmail";
	public static final String CHECKIN_PERSONAL_PHONE = "CheckinPhone";

	public static final String LIVE_MARKET_NEEDS_REFRESH = "LiveMarketNeedsRefresh";

	/**
	 * MAX_FIX_ATTEMPTS, RETRY_COUNT and RETRY_DELAY are plain counts and a long delay value. Their
	 * meaning comes only from the code that reads them.
	 */
	public static final int MAX_FIX_ATTEMPTS = 10;
	public static final int RETRY_COUNT = 3;
	public static final long RETRY_DELAY = 1000;

	/**
	 * The phone numbers are stored as bare digit strings, with no spaces, dashes or plus sign.
	 */
	public static final String ACCOUNT_PHONE = "18005550100";
	public static final String BRIDGE_NATIONAL_PHONE = "18005550101";

	/**
	 * Reading ROADSQUAD_PHONE here before its declaration is valid Java, since a method body can
	 * use any static field of its class.
	 */
	public static String getRoadSquadPhone() {
	    return ROADSQUAD_PHONE;
	}
	private static final String ROADSQUAD_PHONE = "18005550104";

	public static final String GENERAL_HELP_PHONE = "18005550102";
	public static final String PERMITTING_PHONE = "18005550103";
}
