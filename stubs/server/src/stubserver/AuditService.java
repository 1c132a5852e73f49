// Stand-in for the app's application server (test/dev use only).
package stubserver;

import com.google.gson.reflect.TypeToken;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import stubserver.Assets.Asset;

/**
 * VPAuditService, the audit (stocktake) screens. An audit card belongs to a company and branch and
 * to one or more users; it lists locations, each with the assets expected there. Users count
 * (scan) assets at a card's locations and may add new locations to it; the status screens compare
 * what was counted with what was expected.
 *
 * Seed section "auditCards": {CompanyName, BranchName, AuditNo, AuditCard, Description1..4,
 * CardStatus, Users: [user name], Locations: [{LocationCode, LocationDesc, Assets: [tracking no]}],
 * Counts: [{UserId, SysDate, VPJSONAssetCount fields}]}.
 */
final class AuditService {
    static final String NAME = "VPAuditService";
    static final String OPEN = "Open";

    /** The client's VPJSONAuditCard. */
    static final class VPJSONAuditCard {
        String AuditNo, AuditCard, Description1, Description2, Description3, Description4, LocationUser, CardStatus;
    }

    /** The client's VPJSONAuditCardQuery. */
    static final class VPJSONAuditCardQuery {
        String AuditNo, AuditCard;
    }

    /** The client's VPJSONAuditLocationQuery. */
    static final class VPJSONAuditLocationQuery {
        String AuditCard, CountLocation;
    }

    /** The client's VPJSONAuditCardScanQuery. */
    static final class VPJSONAuditCardScanQuery {
        String AuditNo, AuditCard, CountLocation;
    }

    /** The client's VPJSONAssetCount. */
    static class VPJSONAssetCount {
        String TrackingNo, CountLocation, TranComment, NewDesc;
        Double CountQty;
        String InspectCode, NewAltAssetNo, NewProdSerial, TranGcsLoc;
    }

    /** The client's VPJSONAuditAssetSaveResult. */
    static final class VPJSONAuditAssetSaveResult {
        Integer AssetCount;
        Double AssetQty;
        Integer TotalAssetCountForCard;
    }

    /** The client's VPJSONLocation. */
    static final class VPJSONLocation {
        String LocationCode, LocationDesc, TranGcsLoc;
    }

    /** The client's VPJSONDisplay: one label/value row. */
    static final class VPJSONDisplay {
        final String DisplayLabel, DisplayValue;

        VPJSONDisplay(String label, String value) {
            DisplayLabel = label == null ? "" : label;
            DisplayValue = value == null ? "" : value;
        }
    }

    /** A location on a card and the tracking numbers of the assets expected there. */
    static final class Location {
        String LocationCode, LocationDesc, TranGcsLoc, UserId, SysDate;
        List<String> Assets = new ArrayList<>();
        transient List<Asset> expected = new ArrayList<>();
    }

    /** One count recorded on a card. */
    static final class Count extends VPJSONAssetCount {
        String UserId, SysDate;
        transient Asset asset;
        /** Order of recording, over all cards. */
        transient int seq;
    }

    /** An audit card as held. */
    static final class Card {
        String CompanyName, BranchName, AuditNo, AuditCard, Description1, Description2, Description3, Description4, CardStatus;
        List<String> Users = new ArrayList<>();
        List<Location> Locations = new ArrayList<>();
        /** Oldest first. */
        List<Count> Counts = new ArrayList<>();

        Location location(String code) {
            for (Location l : Locations) {
                if (l.LocationCode.equalsIgnoreCase(code.trim())) return l;
            }
            return null;
        }

        boolean hasUser(String user) {
            for (String u : Users) if (u.equalsIgnoreCase(user)) return true;
            return false;
        }
    }

    private final Assets assets;
    private final List<Card> cards = new ArrayList<>();
    private int lastSeq;

    private AuditService(Store store) {
        this.assets = Assets.of(store);
        Card[] seeded = store.section("auditCards", Card[].class);
        if (seeded == null) return;
        for (Card c : seeded) {
            if (store.company(c.CompanyName) == null || store.company(c.CompanyName).branch(c.BranchName) == null) {
                throw new IllegalArgumentException("seed: audit card " + c.AuditCard + " names unknown company/branch "
                        + c.CompanyName + "/" + c.BranchName);
            }
            if (c.CardStatus == null) c.CardStatus = OPEN;
            for (Location l : c.Locations) {
                l.expected = new ArrayList<>();
                for (String tn : l.Assets) l.expected.add(seedAsset(c, tn));
            }
            for (Count n : c.Counts) {
                if (c.location(n.CountLocation) == null) {
                    throw new IllegalArgumentException("seed: count on card " + c.AuditCard + " at unknown location " + n.CountLocation);
                }
                if (n.UserId == null) throw new IllegalArgumentException("seed: count on card " + c.AuditCard + " names no UserId");
                n.asset = seedAsset(c, n.TrackingNo);
                n.seq = ++lastSeq;
            }
            cards.add(c);
        }
    }

    private Asset seedAsset(Card c, String trackingNo) {
        Asset a = assets.byTrackingNo(c.CompanyName, trackingNo);
        if (a == null) throw new IllegalArgumentException("seed: audit card " + c.AuditCard + " names unknown tracking number " + trackingNo);
        return a;
    }

    static void register(Dispatcher d, Store store) {
        AuditService s = new AuditService(store);
        d.register(NAME, "JSONGetAuditCardListForUser", s::cardListForUser);
        d.register(NAME, "JSONGetAuditCardListForAdmin", s::cardListForAdmin);
        d.register(NAME, "JSONGetLocationForAuditCard", s::locationForCard);
        d.register(NAME, "JSONGetAssetForAudit", s::assetForAudit);
        d.register(NAME, "JSONDoAddAssetAuditCountList", s::addCounts);
        d.register(NAME, "JSONDoAddANewHHLocationList", s::addLocations);
        d.register(NAME, "JSONGetAuditCardLastScannedForUserDisplayList", s::lastScanned);
        d.register(NAME, "JSONGetAssetAuditScanSummary", s::scanSummary);
        d.register(NAME, "JSONGetAssetAuditScanUnscannedDetailDisplayList", s::unscanned);
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static String clean(String s) {
        return blank(s) ? null : s.trim();
    }

    private static String num(Double d) {
        if (d == null) return "";
        return d == Math.rint(d) ? String.valueOf(d.longValue()) : String.valueOf(d);
    }

    // ---- Cards ----

    private boolean inSession(Card c, Session s) {
        return c.CompanyName.equalsIgnoreCase(s.companyName) && c.BranchName.equalsIgnoreCase(s.branchName);
    }

    /** The card with this code in the session's company and branch; refused when there is none. */
    private Card card(Session s, String code) throws Refusal {
        if (blank(code)) throw new Refusal("No audit card given");
        for (Card c : cards) {
            if (inSession(c, s) && c.AuditCard.equalsIgnoreCase(code.trim())) return c;
        }
        throw new Refusal("Unknown audit card " + code + " in " + s.companyName + " " + s.branchName);
    }

    private static Card open(Card c) throws Refusal {
        if (!OPEN.equalsIgnoreCase(c.CardStatus)) throw new Refusal("Audit card " + c.AuditCard + " is " + c.CardStatus);
        return c;
    }

    private static Location location(Card c, String code) throws Refusal {
        if (blank(code)) throw new Refusal("No location given for audit card " + c.AuditCard);
        Location l = c.location(code);
        if (l == null) throw new Refusal("Location " + code.trim() + " is not on audit card " + c.AuditCard);
        return l;
    }

    private static boolean matches(Card c, VPJSONAuditCardQuery q) {
        return q == null || ((blank(q.AuditNo) || c.AuditNo.equalsIgnoreCase(q.AuditNo.trim()))
                && (blank(q.AuditCard) || c.AuditCard.equalsIgnoreCase(q.AuditCard.trim())));
    }

    private static VPJSONAuditCard view(Card c, String user) {
        VPJSONAuditCard v = new VPJSONAuditCard();
        v.AuditNo = c.AuditNo;
        v.AuditCard = c.AuditCard;
        v.Description1 = c.Description1;
        v.Description2 = c.Description2;
        v.Description3 = c.Description3;
        v.Description4 = c.Description4;
        v.LocationUser = user;
        v.CardStatus = c.CardStatus;
        return v;
    }

    /** JSONGetAuditCardListForUser {AuditQuery} -> the open cards of the session's branch that belong to the session user. */
    Object cardListForUser(Call c) throws Refusal {
        VPJSONAuditCardQuery q = c.arg("AuditQuery", VPJSONAuditCardQuery.class);
        List<VPJSONAuditCard> out = new ArrayList<>();
        for (Card card : cards) {
            if (inSession(card, c.session) && matches(card, q) && OPEN.equalsIgnoreCase(card.CardStatus)
                    && card.hasUser(c.session.userName())) {
                out.add(view(card, c.session.userName()));
            }
        }
        return out;
    }

    /** JSONGetAuditCardListForAdmin {AuditQuery} -> every card of the session's branch, one row per user it belongs to. */
    Object cardListForAdmin(Call c) throws Refusal {
        VPJSONAuditCardQuery q = c.arg("AuditQuery", VPJSONAuditCardQuery.class);
        List<VPJSONAuditCard> out = new ArrayList<>();
        for (Card card : cards) {
            if (!inSession(card, c.session) || !matches(card, q)) continue;
            if (card.Users.isEmpty()) out.add(view(card, null));
            for (String u : card.Users) out.add(view(card, u));
        }
        return out;
    }

    /** JSONGetLocationForAuditCard {AuditLocationQuery: AuditCard, CountLocation} -> the location's description. */
    Object locationForCard(Call c) throws Refusal {
        VPJSONAuditLocationQuery q = c.arg("AuditLocationQuery", VPJSONAuditLocationQuery.class);
        if (q == null) throw new Refusal("Missing argument AuditLocationQuery for " + c.method);
        return location(card(c.session, q.AuditCard), q.CountLocation).LocationDesc;
    }

    // ---- Assets ----

    /**
     * JSONGetAssetForAudit {AssetQuery: TrackingNo and/or AssetNo} -> [VPJSONDisplay] describing an
     * asset of the session's company; [] when they name none (the screens then call it invalid).
     */
    Object assetForAudit(Call c) throws Refusal {
        AssetService.VPJSONAssetQuery q = c.arg("AssetQuery", AssetService.VPJSONAssetQuery.class);
        if (q == null) throw new Refusal("Missing argument AssetQuery for " + c.method);
        if (blank(q.TrackingNo) && blank(q.AssetNo)) throw new Refusal("The tracking number is invalid: none given");
        Asset a = assets.find(c.session.companyName, null, clean(q.AssetNo), clean(q.TrackingNo));
        List<VPJSONDisplay> out = new ArrayList<>();
        if (a == null) return out;
        out.add(new VPJSONDisplay("Tracking No", a.TrackingNo));
        out.add(new VPJSONDisplay("Asset No", a.AssetNo));
        out.add(new VPJSONDisplay("Description", a.Description));
        out.add(new VPJSONDisplay("Alt Asset No", a.AltAssetNo));
        out.add(new VPJSONDisplay("Serial No", a.ProdSerialNo));
        out.add(new VPJSONDisplay("Quantity", a.Quantity == null ? "" : String.valueOf(a.Quantity)));
        out.add(new VPJSONDisplay("Branch", a.BranchName));
        out.add(new VPJSONDisplay("Location", a.Location));
        out.add(new VPJSONDisplay("Condition", a.InspectCode));
        out.add(new VPJSONDisplay("Status", a.AssetStatus));
        return out;
    }

    // ---- Counts and new locations ----

    /**
     * JSONDoAddAssetAuditCountList {AuditCard, AuditCountList: [VPJSONAssetCount]} ->
     * VPJSONAuditAssetSaveResult. Each count names a location on the (open) card and an asset of
     * the session's company; all are checked before any is recorded, for the session user now.
     */
    Object addCounts(Call c) throws Refusal {
        Card card = open(card(c.session, c.str("AuditCard")));
        List<VPJSONAssetCount> in = c.arg("AuditCountList", new TypeToken<List<VPJSONAssetCount>>() {}.getType());
        if (in == null) throw new Refusal("Missing argument AuditCountList for " + c.method);
        List<Count> made = new ArrayList<>();
        for (VPJSONAssetCount n : in) {
            if (n == null) throw new Refusal("Empty entry in AuditCountList");
            Location l = location(card, n.CountLocation);
            if (blank(n.TrackingNo)) throw new Refusal("A tracking number is required for each count");
            Asset a = assets.byTrackingNo(c.session.companyName, n.TrackingNo.trim());
            if (a == null) throw new Refusal("The tracking number " + n.TrackingNo.trim() + " is invalid: no such asset in " + c.session.companyName);
            if (n.CountQty != null && n.CountQty < 0) throw new Refusal("The count quantity cannot be negative (" + num(n.CountQty) + ")");
            if (!blank(n.InspectCode) && !assets.knownInspectCode(n.InspectCode.trim())) throw new Refusal("Unknown inspect code " + n.InspectCode);
            Count k = new Count();
            k.asset = a;
            k.TrackingNo = a.TrackingNo;
            k.CountLocation = l.LocationCode;
            k.TranComment = clean(n.TranComment);
            k.NewDesc = clean(n.NewDesc);
            k.CountQty = n.CountQty;
            k.InspectCode = clean(n.InspectCode);
            k.NewAltAssetNo = clean(n.NewAltAssetNo);
            k.NewProdSerial = clean(n.NewProdSerial);
            k.TranGcsLoc = clean(n.TranGcsLoc);
            k.UserId = c.session.userName();
            k.SysDate = Assets.now();
            made.add(k);
        }
        for (Count k : made) {
            k.seq = ++lastSeq;
            card.Counts.add(k);
            assets.addHistory(k.asset, k.UserId, "Audit", "Counted", "Audit card " + card.AuditCard + ", location "
                    + k.CountLocation + ", quantity " + num(k.CountQty) + (k.TranComment == null ? "" : "; " + k.TranComment));
        }
        Set<Asset> distinct = new LinkedHashSet<>();
        double qty = 0;
        for (Count k : card.Counts) {
            distinct.add(k.asset);
            if (k.CountQty != null) qty += k.CountQty;
        }
        VPJSONAuditAssetSaveResult r = new VPJSONAuditAssetSaveResult();
        r.AssetCount = distinct.size();
        r.AssetQty = qty;
        r.TotalAssetCountForCard = card.Counts.size();
        return r;
    }

    /**
     * JSONDoAddANewHHLocationList {AuditCard, HHLocationList: [VPJSONLocation]} -> the added
     * [VPJSONLocation]. Each needs a code and a description; a code already on the card is refused.
     */
    Object addLocations(Call c) throws Refusal {
        Card card = open(card(c.session, c.str("AuditCard")));
        List<VPJSONLocation> in = c.arg("HHLocationList", new TypeToken<List<VPJSONLocation>>() {}.getType());
        if (in == null) throw new Refusal("Missing argument HHLocationList for " + c.method);
        Set<String> codes = new LinkedHashSet<>();
        for (VPJSONLocation l : in) {
            if (l == null || blank(l.LocationCode)) throw new Refusal("A location code is required for each new location");
            String code = l.LocationCode.trim();
            if (blank(l.LocationDesc)) throw new Refusal("A description is required for new location " + code);
            if (card.location(code) != null) throw new Refusal("Location " + code + " is already on audit card " + card.AuditCard);
            if (!codes.add(code.toUpperCase())) throw new Refusal("Location " + code + " is given more than once");
        }
        List<VPJSONLocation> out = new ArrayList<>();
        for (VPJSONLocation l : in) {
            Location n = new Location();
            n.LocationCode = l.LocationCode.trim();
            n.LocationDesc = l.LocationDesc.trim();
            n.TranGcsLoc = clean(l.TranGcsLoc);
            n.UserId = c.session.userName();
            n.SysDate = Assets.now();
            card.Locations.add(n);
            VPJSONLocation v = new VPJSONLocation();
            v.LocationCode = n.LocationCode;
            v.LocationDesc = n.LocationDesc;
            v.TranGcsLoc = n.TranGcsLoc == null ? "" : n.TranGcsLoc;
            out.add(v);
        }
        return out;
    }

    // ---- Enquiries ----

    /**
     * JSONGetAuditCardLastScannedForUserDisplayList {AuditQuery: AuditCard (or none: any card of the
     * session's branch)} -> the session user's last count as [VPJSONDisplay]; [] when there is none.
     */
    Object lastScanned(Call c) throws Refusal {
        VPJSONAuditCardQuery q = c.arg("AuditQuery", VPJSONAuditCardQuery.class);
        List<Card> scope = new ArrayList<>();
        if (q != null && !blank(q.AuditCard)) scope.add(card(c.session, q.AuditCard));
        else for (Card card : cards) if (inSession(card, c.session) && matches(card, q)) scope.add(card);
        Count last = null;
        Card lastCard = null;
        for (Card card : scope) {
            for (Count k : card.Counts) {
                if (k.UserId.equalsIgnoreCase(c.session.userName()) && (last == null || k.seq > last.seq)) {
                    last = k;
                    lastCard = card;
                }
            }
        }
        List<VPJSONDisplay> out = new ArrayList<>();
        if (last == null) return out;
        out.add(new VPJSONDisplay("Audit Card", lastCard.AuditCard));
        out.add(new VPJSONDisplay("Location", last.CountLocation));
        out.add(new VPJSONDisplay("Tracking No", last.TrackingNo));
        out.add(new VPJSONDisplay("Asset No", last.asset.AssetNo));
        out.add(new VPJSONDisplay("Description", last.NewDesc != null ? last.NewDesc : last.asset.Description));
        out.add(new VPJSONDisplay("Quantity", num(last.CountQty)));
        out.add(new VPJSONDisplay("Condition", last.InspectCode));
        if (last.NewAltAssetNo != null) out.add(new VPJSONDisplay("Alt Asset No", last.NewAltAssetNo));
        if (last.NewProdSerial != null) out.add(new VPJSONDisplay("Serial No", last.NewProdSerial));
        if (last.TranComment != null) out.add(new VPJSONDisplay("Comment", last.TranComment));
        out.add(new VPJSONDisplay("Scanned", last.SysDate));
        return out;
    }

    /** The card a scan query names (AuditNo, when given, must match it). */
    private Card scanCard(Call c, VPJSONAuditCardScanQuery q) throws Refusal {
        if (q == null || blank(q.AuditCard)) throw new Refusal("Select an audit card first");
        Card card = card(c.session, q.AuditCard);
        if (!blank(q.AuditNo) && !card.AuditNo.equalsIgnoreCase(q.AuditNo.trim())) {
            throw new Refusal("Audit card " + card.AuditCard + " belongs to audit " + card.AuditNo + ", not " + q.AuditNo.trim());
        }
        return card;
    }

    /** The card's locations the query asks about: the one named, or all. */
    private static List<Location> scanLocations(Card card, VPJSONAuditCardScanQuery q) throws Refusal {
        if (blank(q.CountLocation)) return card.Locations;
        return List.of(location(card, q.CountLocation));
    }

    /** The assets counted on the card at this location. */
    private Set<Asset> counted(Card card, Location l) {
        Set<Asset> out = new LinkedHashSet<>();
        for (Count k : card.Counts) {
            if (k.CountLocation.equalsIgnoreCase(l.LocationCode) && assets.list.contains(k.asset)) out.add(k.asset);
        }
        return out;
    }

    /** The live assets expected at this location. */
    private List<Asset> expected(Location l) {
        List<Asset> out = new ArrayList<>();
        for (Asset a : l.expected) if (assets.list.contains(a)) out.add(a);
        return out;
    }

    /**
     * JSONGetAssetAuditScanSummary {AuditScanQuery: AuditCard, CountLocation (optional)} ->
     * [VPJSONDisplay]: one row per location (expected, scanned, of which not expected there,
     * unscanned), then the card's (or location's) totals. Scanned: counted at that location.
     */
    Object scanSummary(Call c) throws Refusal {
        VPJSONAuditCardScanQuery q = c.arg("AuditScanQuery", VPJSONAuditCardScanQuery.class);
        Card card = scanCard(c, q);
        List<VPJSONDisplay> out = new ArrayList<>();
        out.add(new VPJSONDisplay("Audit Card", card.AuditCard + " (" + card.AuditNo + ") " + card.CardStatus));
        int te = 0, ts = 0, tx = 0, tu = 0;
        for (Location l : scanLocations(card, q)) {
            List<Asset> exp = expected(l);
            Set<Asset> got = counted(card, l);
            int extra = 0, missing = 0;
            for (Asset a : got) if (!exp.contains(a)) extra++;
            for (Asset a : exp) if (!got.contains(a)) missing++;
            out.add(new VPJSONDisplay(l.LocationCode + " " + l.LocationDesc, "Expected " + exp.size() + ", scanned " + got.size()
                    + (extra == 0 ? "" : " (" + extra + " not expected here)") + ", unscanned " + missing));
            te += exp.size();
            ts += got.size();
            tx += extra;
            tu += missing;
        }
        out.add(new VPJSONDisplay("Total expected", String.valueOf(te)));
        out.add(new VPJSONDisplay("Total scanned", String.valueOf(ts)));
        out.add(new VPJSONDisplay("Scanned, not expected", String.valueOf(tx)));
        out.add(new VPJSONDisplay("Total unscanned", String.valueOf(tu)));
        return out;
    }

    /**
     * JSONGetAssetAuditScanUnscannedDetailDisplayList {AuditScanQuery: AuditCard, CountLocation
     * (optional)} -> [VPJSONDisplay] of the expected assets not counted at their location:
     * label the tracking number, value the description (and, for the whole card, the location).
     */
    Object unscanned(Call c) throws Refusal {
        VPJSONAuditCardScanQuery q = c.arg("AuditScanQuery", VPJSONAuditCardScanQuery.class);
        Card card = scanCard(c, q);
        boolean oneLocation = !blank(q.CountLocation);
        List<VPJSONDisplay> out = new ArrayList<>();
        for (Location l : scanLocations(card, q)) {
            Set<Asset> got = counted(card, l);
            for (Asset a : expected(l)) {
                if (got.contains(a)) continue;
                out.add(new VPJSONDisplay(a.TrackingNo, a.Description + (oneLocation ? "" : " (expected at " + l.LocationCode + ")")));
            }
        }
        return out;
    }
}
