// Stand-in for the app's application server (test/dev use only).
package stubserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The assets of every company and branch, with their family values, history and images, and the
 * lookup lists (inspect codes, cost centres, categories, families). One instance per Store,
 * loaded from the seed on first use: services get it with {@link #of(Store)}.
 * Every method runs under the dispatcher's lock on the Store.
 *
 * Seed sections: "assets", "assetHistory", "assetImages", "inspectCodes", "costCentres",
 * "categories", "families".
 */
public final class Assets {

    // ---- The client's data classes, field for field (Gson maps the names directly) ----

    /** The client's VPAsset. */
    public static class VPAsset {
        public String AssetNo, Description, AssetStatus, GroupCode, Category, ParentAssetNo, AlphaCode, Family,
                CostCentre, Location, ContractCode, EntityCode, TrackingNo, AddedDate, AddedPeriod, EffDate, EffPeriod,
                DisposedDate, DisposedPeriod, PeriodWhenDisposed, OrderDocType, OrderNo, SalesDocType, SalesNo,
                SuspendedDate, SuspendedPeriod, PeriodWhenSuspended;
        public Double InsuranceVal;
        public String InspectCode;
        public Integer Quantity, QuantityAlloc;
        public String Phantom, ExistedErp, AltAssetNo, ProdSerialNo;
        public Boolean AssetSent, ReturnedToSupplier;
        public String ApprovedBy1, ApprovedOn1, ApprovedBy2, ApprovedOn2, AssetAddress, AssetGcsLoc, UserId, SysDate;
    }

    /** The client's VPAssetFamilyValue: the value of one family line for one asset. */
    public static final class VPAssetFamilyValue {
        public String AssetNo, Family;
        public Integer FamilyLineNo;
        public String FieldValue;
        public Integer SortOrder;
        public String AnalysisValYn, AnalysisValCode, AnalysisDispYn, AnalysisDispName, UserId, SysDate;
    }

    /** The client's VPAssetHistory. SequenceNo is zero-padded: the client sorts it as text. */
    public static class VPAssetHistory {
        public String SequenceNo, TrackingNo, AssetNo, Description, TransactionType, Dated, Status,
                FromCompanyName, FromBranchName, FromLocation, ToCompanyName, ToBranchName, ToLocation,
                Comments, InspectCode, AssetSent, UserId, SysDate;
    }

    /** The client's VPJSONImage; ImageBin is the image's bytes in base64. */
    public static class VPJSONImage {
        public String AssetNo, TrackingNo, ImageName, ImageDate, ImageBin, ScanGcsLoc;
    }

    /** The client's VPJSONAssetInspection (an asset condition). */
    public static final class VPJSONAssetInspection {
        public String InspectCode, Description;
    }

    /** The client's VPJSONCostCentre. */
    public static final class VPJSONCostCentre {
        public String CostCentre, Description, AssetType, GlCode, GlWildcard, ClassId, UserId, SysDate;
    }

    /** The client's VPJSONCategory. */
    public static final class VPJSONCategory {
        public String Category, Description, UserId, SysDate;
    }

    /** The client's VPJSONFamilyH. */
    public static class VPJSONFamilyH {
        public String Family, Description, UserId, SysDate;
    }

    /** The client's VPJSONFamilyD: one field line of a family. */
    public static final class VPJSONFamilyD {
        public String Family;
        public Integer FamilyLineNo, SortOrder;
        public String AnalysisValYn, AnalysisValCode, AnalysisDispYn, AnalysisDispName, UserId, SysDate;
    }

    // ---- What the server holds ----

    /** One asset where it is held. Replies carry {@link #view} copies, never this object. */
    public static final class Asset extends VPAsset {
        public String CompanyName, BranchName;
        /** One value per line of the asset's family. */
        public List<VPAssetFamilyValue> FamilyValues = new ArrayList<>();
        /** Oldest first. */
        public List<VPAssetHistory> History = new ArrayList<>();
        /** In the order they were added. */
        public List<VPJSONImage> Images = new ArrayList<>();

        /** "KH-0001 (tracking no K10001)". */
        public String label() {
            return AssetNo + (TrackingNo == null ? "" : " (tracking no " + TrackingNo + ")");
        }
    }

    /** Seed "families": a family and its field lines. */
    public static final class Family extends VPJSONFamilyH {
        public List<VPJSONFamilyD> Lines = new ArrayList<>();
    }

    /** Seed "assetHistory" and "assetImages" entries name the asset's company. */
    static final class SeedHistory extends VPAssetHistory {
        String CompanyName;
    }

    static final class SeedImage extends VPJSONImage {
        String CompanyName;
    }

    public static final String ACTIVE = "Active";
    public static final String DISPOSED = "Disposed";

    private static final Map<Store, Assets> BY_STORE = new IdentityHashMap<>();

    private final Store store;
    /** Live assets, in seed and then creation order. */
    public final List<Asset> list = new ArrayList<>();
    /** Deleted assets, kept so that their history can still be read. */
    public final List<Asset> deleted = new ArrayList<>();
    public final List<VPJSONAssetInspection> inspectCodes = new ArrayList<>();
    public final List<VPJSONCostCentre> costCentres = new ArrayList<>();
    public final List<VPJSONCategory> categories = new ArrayList<>();
    public final List<Family> families = new ArrayList<>();
    private int lastSequenceNo;

    /** The assets of this store, loaded from its seed on the first call. */
    public static synchronized Assets of(Store store) {
        Assets a = BY_STORE.get(store);
        if (a == null) {
            a = new Assets(store);
            BY_STORE.put(store, a);
        }
        return a;
    }

    private Assets(Store store) {
        this.store = store;
        addAll(inspectCodes, store.section("inspectCodes", VPJSONAssetInspection[].class));
        addAll(costCentres, store.section("costCentres", VPJSONCostCentre[].class));
        addAll(categories, store.section("categories", VPJSONCategory[].class));
        addAll(families, store.section("families", Family[].class));
        for (Family f : families) {
            for (VPJSONFamilyD d : f.Lines) d.Family = f.Family;
            f.Lines.sort((x, y) -> Integer.compare(order(x), order(y)));
        }
        Asset[] seeded = store.section("assets", Asset[].class);
        if (seeded != null) {
            for (Asset a : seeded) {
                if (store.company(a.CompanyName) == null || store.company(a.CompanyName).branch(a.BranchName) == null) {
                    throw new IllegalArgumentException("seed: asset " + a.AssetNo + " names unknown company/branch "
                            + a.CompanyName + "/" + a.BranchName);
                }
                if (a.QuantityAlloc == null) a.QuantityAlloc = 0;
                a.FamilyValues = familyValues(a, a.FamilyValues, a.UserId, a.SysDate);
                list.add(a);
            }
        }
        SeedHistory[] hs = store.section("assetHistory", SeedHistory[].class);
        if (hs != null) {
            for (SeedHistory h : hs) {
                Asset a = seedAsset(h.CompanyName, h.AssetNo, h.TrackingNo);
                VPAssetHistory e = copy(h, VPAssetHistory.class);
                fillHistory(e, a);
                a.History.add(e);
            }
        }
        SeedImage[] is = store.section("assetImages", SeedImage[].class);
        if (is != null) {
            for (SeedImage i : is) {
                Asset a = seedAsset(i.CompanyName, i.AssetNo, i.TrackingNo);
                VPJSONImage img = copy(i, VPJSONImage.class);
                img.AssetNo = a.AssetNo;
                img.TrackingNo = a.TrackingNo;
                a.Images.add(img);
            }
        }
    }

    private static <T> void addAll(List<T> to, T[] from) {
        if (from != null) to.addAll(List.of(from));
    }

    private Asset seedAsset(String company, String assetNo, String trackingNo) {
        Asset a = find(company, null, assetNo, trackingNo);
        if (a == null) throw new IllegalArgumentException("seed: no asset " + assetNo + "/" + trackingNo + " in " + company);
        return a;
    }

    // ---- Finding assets ----

    static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static boolean same(String a, String b) {
        return a != null && b != null && a.equalsIgnoreCase(b);
    }

    /** The company's asset with this asset number, or null. */
    public Asset byAssetNo(String company, String assetNo) {
        for (Asset a : list) {
            if (same(a.CompanyName, company) && same(a.AssetNo, assetNo)) return a;
        }
        return null;
    }

    /** The company's asset with this tracking number, or null. */
    public Asset byTrackingNo(String company, String trackingNo) {
        for (Asset a : list) {
            if (same(a.CompanyName, company) && same(a.TrackingNo, trackingNo)) return a;
        }
        return null;
    }

    /**
     * The asset with this asset number and/or tracking number (blank: not given) in the company, and
     * in the branch unless branch is null. Null when none matches, or when the two numbers name
     * different assets.
     */
    public Asset find(String company, String branch, String assetNo, String trackingNo) {
        Asset byNo = blank(assetNo) ? null : byAssetNo(company, assetNo);
        Asset byTr = blank(trackingNo) ? null : byTrackingNo(company, trackingNo);
        Asset a;
        if (!blank(assetNo) && !blank(trackingNo)) a = byNo == byTr ? byNo : null;
        else a = byNo != null ? byNo : byTr;
        if (a == null || (branch != null && !same(a.BranchName, branch))) return null;
        return a;
    }

    /**
     * The asset a caller names, in the session's company and (with branchOnly) its branch; a
     * refusal that says what is wrong otherwise.
     */
    public Asset need(Session s, String assetNo, String trackingNo, boolean branchOnly) throws Refusal {
        if (blank(assetNo) && blank(trackingNo)) throw new Refusal("No asset number or tracking number given");
        String co = s.companyName;
        Asset byNo = blank(assetNo) ? null : byAssetNo(co, assetNo);
        Asset byTr = blank(trackingNo) ? null : byTrackingNo(co, trackingNo);
        if (!blank(assetNo) && byNo == null) throw new Refusal("Unknown asset number " + assetNo + " in " + co);
        if (!blank(trackingNo) && byTr == null) throw new Refusal("Unknown tracking number " + trackingNo + " in " + co);
        if (byNo != null && byTr != null && byNo != byTr) {
            throw new Refusal("Asset number " + byNo.AssetNo + " has "
                    + (byNo.TrackingNo == null ? "no tracking number" : "tracking number " + byNo.TrackingNo)
                    + ", not " + trackingNo + " (that is asset " + byTr.AssetNo + ")");
        }
        Asset a = byNo != null ? byNo : byTr;
        if (branchOnly && !same(a.BranchName, s.branchName)) {
            throw new Refusal("Asset " + a.label() + " is held by branch " + a.BranchName + ", not " + s.branchName);
        }
        return a;
    }

    /** The live assets of a company's branch. */
    public List<Asset> inBranch(String company, String branch) {
        List<Asset> out = new ArrayList<>();
        for (Asset a : list) {
            if (same(a.CompanyName, company) && same(a.BranchName, branch)) out.add(a);
        }
        return out;
    }

    /** The asset with this tracking number in any company, or null (a tracking number is a physical tag). */
    public Asset byTrackingNoAnywhere(String trackingNo) {
        for (Asset a : list) {
            if (same(a.TrackingNo, trackingNo)) return a;
        }
        return null;
    }

    /**
     * Refuses when another asset already has this asset number (in the company) or this tracking
     * number (in any company).
     */
    public void checkFree(String company, String assetNo, String trackingNo, Asset except) throws Refusal {
        Asset other = blank(assetNo) ? null : byAssetNo(company, assetNo);
        if (other != null && other != except) {
            throw new Refusal("Asset number " + assetNo + " already exists in " + company + " (branch " + other.BranchName + ")");
        }
        other = blank(trackingNo) ? null : byTrackingNoAnywhere(trackingNo);
        if (other != null && other != except) {
            throw new Refusal("Tracking number " + trackingNo + " is already used by asset " + other.AssetNo + " of " + other.CompanyName);
        }
    }

    /** Takes the asset out of the live list (its history stays readable through {@link #deleted}). */
    public void remove(Asset a) {
        list.remove(a);
        deleted.add(a);
    }

    // ---- History ----

    /** The current date, as the history's Dated. */
    public static String today() {
        return LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE);
    }

    /** The current date and time, as SysDate and ImageDate. */
    public static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private void fillHistory(VPAssetHistory e, Asset a) {
        e.SequenceNo = String.format("%08d", ++lastSequenceNo);
        if (e.AssetNo == null) e.AssetNo = a.AssetNo;
        if (e.TrackingNo == null) e.TrackingNo = a.TrackingNo == null ? "" : a.TrackingNo;
        if (e.Description == null) e.Description = a.Description;
    }

    /**
     * Appends an entry to the asset's history and returns it: type and status say what happened
     * (e.g. "Maintenance"/"Edited", "Location Transfer"/"Completed"); From and To are left empty for
     * the caller to fill when they apply.
     */
    public VPAssetHistory addHistory(Asset a, String user, String type, String status, String comments) {
        VPAssetHistory e = new VPAssetHistory();
        fillHistory(e, a);
        e.TransactionType = type;
        e.Status = status;
        e.Dated = today();
        e.Comments = comments;
        e.InspectCode = a.InspectCode;
        e.AssetSent = Boolean.TRUE.equals(a.AssetSent) ? "Y" : "N";
        e.UserId = user;
        e.SysDate = now();
        a.History.add(e);
        return e;
    }

    /**
     * Moves the asset to another company, branch and/or location (null keeps that part as it is)
     * and records the move, from where it was to where it is now, in its history.
     */
    public VPAssetHistory move(Asset a, String user, String type, String status,
                               String toCompany, String toBranch, String toLocation, String comments) {
        String fromCompany = a.CompanyName, fromBranch = a.BranchName, fromLocation = a.Location;
        if (toCompany != null) a.CompanyName = toCompany;
        if (toBranch != null) a.BranchName = toBranch;
        if (toLocation != null) a.Location = toLocation;
        a.UserId = user;
        a.SysDate = now();
        VPAssetHistory e = addHistory(a, user, type, status, comments);
        e.FromCompanyName = fromCompany;
        e.FromBranchName = fromBranch;
        e.FromLocation = fromLocation;
        e.ToCompanyName = a.CompanyName;
        e.ToBranchName = a.BranchName;
        e.ToLocation = a.Location;
        return e;
    }

    // ---- Families and lookups ----

    private static int order(VPJSONFamilyD d) {
        return d.SortOrder != null ? d.SortOrder : d.FamilyLineNo != null ? d.FamilyLineNo : 0;
    }

    /** The family with this code, or null. */
    public Family family(String code) {
        for (Family f : families) {
            if (same(f.Family, code)) return f;
        }
        return null;
    }

    /**
     * One value per line of the asset's family, in line order: the given value with the same line
     * number, else the asset's current value for that line, else none. A value that changes is
     * stamped with user and when. Values for lines the family lacks are dropped.
     */
    public List<VPAssetFamilyValue> familyValues(Asset a, List<VPAssetFamilyValue> given, String user, String when) {
        List<VPAssetFamilyValue> out = new ArrayList<>();
        Family f = family(a.Family);
        if (f == null) return out;
        for (VPJSONFamilyD d : f.Lines) {
            VPAssetFamilyValue old = line(a.FamilyValues, d.FamilyLineNo);
            if (old != null && old.Family != null && !same(old.Family, f.Family)) old = null; // another family's line
            VPAssetFamilyValue in = line(given, d.FamilyLineNo);
            VPAssetFamilyValue v = new VPAssetFamilyValue();
            v.AssetNo = a.AssetNo;
            v.Family = f.Family;
            v.FamilyLineNo = d.FamilyLineNo;
            v.SortOrder = d.SortOrder;
            v.AnalysisValYn = d.AnalysisValYn;
            v.AnalysisValCode = d.AnalysisValCode;
            v.AnalysisDispYn = d.AnalysisDispYn;
            v.AnalysisDispName = d.AnalysisDispName;
            v.FieldValue = in != null ? in.FieldValue : old != null ? old.FieldValue : null;
            if (old != null && Objects.equals(old.FieldValue, v.FieldValue)) {
                v.UserId = old.UserId;
                v.SysDate = old.SysDate;
            }
            if (v.UserId == null) v.UserId = user;
            if (v.SysDate == null) v.SysDate = when;
            out.add(v);
        }
        return out;
    }

    private static VPAssetFamilyValue line(List<VPAssetFamilyValue> values, Integer lineNo) {
        if (values == null || lineNo == null) return null;
        for (VPAssetFamilyValue v : values) {
            if (v != null && lineNo.equals(v.FamilyLineNo)) return v;
        }
        return null;
    }

    public boolean knownInspectCode(String code) {
        for (VPJSONAssetInspection i : inspectCodes) if (same(i.InspectCode, code)) return true;
        return false;
    }

    public boolean knownCostCentre(String code) {
        for (VPJSONCostCentre c : costCentres) if (same(c.CostCentre, code)) return true;
        return false;
    }

    public boolean knownCategory(String code) {
        for (VPJSONCategory c : categories) if (same(c.Category, code)) return true;
        return false;
    }

    // ---- Replies ----

    /** A copy of the asset as the client's VPAsset (no company/branch, values, history or images). */
    public VPAsset view(Asset a) {
        return store.gson.fromJson(store.gson.toJsonTree(a, VPAsset.class), VPAsset.class);
    }

    /**
     * A deep copy of o as type t, through JSON: fields t lacks are dropped (replies are written
     * outside the lock, so they carry copies).
     */
    public <T> T copy(Object o, Class<T> t) {
        return store.gson.fromJson(store.gson.toJsonTree(o), t);
    }
}
