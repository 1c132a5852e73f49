// Stand-in for the app's application server (test/dev use only).
package stubserver;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import stubserver.Assets.Asset;
import stubserver.Assets.VPAsset;
import stubserver.Assets.VPAssetFamilyValue;
import stubserver.Assets.VPAssetHistory;
import stubserver.Assets.VPJSONFamilyD;
import stubserver.Assets.VPJSONFamilyH;
import stubserver.Assets.VPJSONImage;

/**
 * VPAssetService, the methods of the asset screens: lookups, asset maintenance (asset sets),
 * look-ups by asset or tracking number, history, browse by distance, images.
 * The data lives in {@link Assets}, which later services share.
 */
final class AssetService {
    static final String NAME = "VPAssetService";

    /** The client's VPJSONAssetSet: an asset with its family values. */
    static final class VPJSONAssetSet {
        VPAsset Asset;
        List<VPAssetFamilyValue> AssetFamilyValueList = new ArrayList<>();
    }

    /** The client's VPJSONAssetQuery; the browse screen sends RangeM and AssetGcsLoc. */
    static final class VPJSONAssetQuery {
        String AssetNo, TrackingNo, Description, AssetStatus, GroupCode, Category, Family, Location, Phantom,
                AssetAddress, AssetGcsLoc;
        Integer RangeM;
    }

    private final Assets assets;

    private AssetService(Store store) {
        this.assets = Assets.of(store);
    }

    static void register(Dispatcher d, Store store) {
        AssetService s = new AssetService(store);
        d.register(NAME, "JSONGetInspectCodeList", s::inspectCodeList);
        d.register(NAME, "JSONGetCostCentreList", s::costCentreList);
        d.register(NAME, "JSONGetCategoryList", s::categoryList);
        d.register(NAME, "JSONGetFamilyList", s::familyList);
        d.register(NAME, "JSONGetFamilyFieldsList", s::familyFieldsList);
        d.register(NAME, "JSONGetAssetSet", s::getAssetSet);
        d.register(NAME, "JSONDoAddAssetSet", s::addAssetSet);
        d.register(NAME, "JSONDoEditAssetSet", s::editAssetSet);
        d.register(NAME, "JSONDoDeleteAsset", s::deleteAsset);
        d.register(NAME, "GetBranchAsset", s::getBranchAsset);
        d.register(NAME, "GetAsset", s::getAsset);
        d.register(NAME, "GetBranchAssetHistory", s::branchAssetHistory);
        d.register(NAME, "JSONGetAssetList", s::assetList);
        d.register(NAME, "JSONGetAssetImageList", s::assetImageList);
        d.register(NAME, "JSONDoAddAssetImage", s::addAssetImage);
        d.register(NAME, "JSONDoDeleteAssetImage", s::deleteAssetImage);
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    /** Null for blank, else trimmed. */
    private static String clean(String s) {
        return blank(s) ? null : s.trim();
    }

    // ---- Lookups ----

    /** JSONGetInspectCodeList {} -> [VPJSONAssetInspection]. */
    Object inspectCodeList(Call c) {
        return new ArrayList<>(assets.inspectCodes);
    }

    /** JSONGetCostCentreList {} -> [VPJSONCostCentre]. */
    Object costCentreList(Call c) {
        return new ArrayList<>(assets.costCentres);
    }

    /** JSONGetCategoryList {} -> [VPJSONCategory]. */
    Object categoryList(Call c) {
        return new ArrayList<>(assets.categories);
    }

    /** JSONGetFamilyList {} -> [VPJSONFamilyH] (without their lines). */
    Object familyList(Call c) {
        List<VPJSONFamilyH> out = new ArrayList<>();
        for (Assets.Family f : assets.families) out.add(assets.copy(f, VPJSONFamilyH.class));
        return out;
    }

    /** JSONGetFamilyFieldsList {FamilyH: VPJSONFamilyH} -> the family's [VPJSONFamilyD], in sort order. */
    Object familyFieldsList(Call c) throws Refusal {
        VPJSONFamilyH h = c.arg("FamilyH", VPJSONFamilyH.class);
        if (h == null || blank(h.Family)) throw new Refusal("No family given");
        Assets.Family f = assets.family(h.Family);
        if (f == null) throw new Refusal("Unknown family " + h.Family);
        return new ArrayList<VPJSONFamilyD>(f.Lines);
    }

    // ---- Asset sets (maintenance) ----

    private VPJSONAssetSet assetSet(Asset a) {
        VPJSONAssetSet out = new VPJSONAssetSet();
        out.Asset = assets.view(a);
        for (VPAssetFamilyValue v : a.FamilyValues) out.AssetFamilyValueList.add(assets.copy(v, VPAssetFamilyValue.class));
        // an asset without family values (its family has no lines) comes without the list, as a null field does
        if (out.AssetFamilyValueList.isEmpty()) out.AssetFamilyValueList = null;
        return out;
    }

    private VPJSONAssetSet needSet(Call c) throws Refusal {
        VPJSONAssetSet set = c.arg("JSONAssetSet", VPJSONAssetSet.class);
        if (set == null || set.Asset == null) throw new Refusal("Missing argument JSONAssetSet for " + c.method);
        return set;
    }

    /** Refuses lookup codes the server does not know (blank ones are allowed). */
    private void checkCodes(VPAsset in) throws Refusal {
        if (!blank(in.Category) && !assets.knownCategory(in.Category)) throw new Refusal("Unknown category " + in.Category);
        if (!blank(in.Family) && assets.family(in.Family) == null) throw new Refusal("Unknown family " + in.Family);
        if (!blank(in.CostCentre) && !assets.knownCostCentre(in.CostCentre)) throw new Refusal("Unknown cost centre " + in.CostCentre);
        if (!blank(in.InspectCode) && !assets.knownInspectCode(in.InspectCode)) throw new Refusal("Unknown inspect code " + in.InspectCode);
        if (in.Quantity != null && in.Quantity < 0) throw new Refusal("Quantity cannot be negative (" + in.Quantity + ")");
    }

    /** JSONGetAssetSet {Asset: VPAsset (AssetNo and/or TrackingNo)} -> VPJSONAssetSet, from the session's branch. */
    Object getAssetSet(Call c) throws Refusal {
        VPAsset key = c.arg("Asset", VPAsset.class);
        if (key == null) throw new Refusal("Missing argument Asset for " + c.method);
        return assetSet(assets.need(c.session, key.AssetNo, key.TrackingNo, true));
    }

    /** JSONDoAddAssetSet {JSONAssetSet} -> the new VPJSONAssetSet, held by the session's company and branch. */
    Object addAssetSet(Call c) throws Refusal {
        VPJSONAssetSet set = needSet(c);
        VPAsset in = set.Asset;
        Session s = c.session;
        String assetNo = clean(in.AssetNo);
        String trackingNo = clean(in.TrackingNo);
        if (assetNo == null) throw new Refusal("An asset number is required to add an asset");
        assets.checkFree(s.companyName, assetNo, trackingNo, null);
        checkCodes(in);
        Asset a = assets.copy(in, Asset.class);
        a.CompanyName = s.companyName;
        a.BranchName = s.branchName;
        a.AssetNo = assetNo;
        a.TrackingNo = trackingNo;
        a.Description = clean(in.Description);
        a.Category = clean(in.Category);
        a.Family = clean(in.Family);
        a.CostCentre = clean(in.CostCentre);
        a.InspectCode = clean(in.InspectCode);
        a.Location = clean(in.Location);
        a.AssetGcsLoc = clean(in.AssetGcsLoc);
        if (a.Quantity == null) a.Quantity = 1;
        a.QuantityAlloc = 0;
        if (blank(a.AssetStatus)) a.AssetStatus = Assets.ACTIVE;
        a.AddedDate = Assets.today();
        a.UserId = s.userName();
        a.SysDate = Assets.now();
        a.FamilyValues = assets.familyValues(a, set.AssetFamilyValueList, a.UserId, a.SysDate);
        assets.list.add(a);
        VPAssetHistory h = assets.addHistory(a, s.userName(), "Maintenance", "Added", null);
        h.ToCompanyName = a.CompanyName;
        h.ToBranchName = a.BranchName;
        h.ToLocation = a.Location;
        return assetSet(a);
    }

    /**
     * JSONDoEditAssetSet {JSONAssetSet} -> the saved VPJSONAssetSet. The asset number names the
     * asset (of the session's branch); the screen's fields (description, tracking number, quantity,
     * category, family, cost centre, inspect code, GPS location) and the family values are saved.
     */
    Object editAssetSet(Call c) throws Refusal {
        VPJSONAssetSet set = needSet(c);
        VPAsset in = set.Asset;
        Session s = c.session;
        if (blank(in.AssetNo)) throw new Refusal("An asset number is required to edit an asset");
        Asset a = assets.need(s, in.AssetNo.trim(), null, true);
        String trackingNo = clean(in.TrackingNo);
        assets.checkFree(s.companyName, null, trackingNo, a);
        checkCodes(in);
        int quantity = in.Quantity != null ? in.Quantity : a.Quantity != null ? a.Quantity : 0;
        int allocated = a.QuantityAlloc != null ? a.QuantityAlloc : 0;
        if (quantity < allocated) {
            throw new Refusal("Quantity " + quantity + " is less than the " + allocated + " allocated for asset " + a.AssetNo);
        }

        List<String> changed = new ArrayList<>();
        String oldTracking = a.TrackingNo;
        a.Description = change(changed, "description", a.Description, clean(in.Description));
        a.TrackingNo = change(changed, "tracking number", a.TrackingNo, trackingNo);
        Integer oldQty = a.Quantity;
        if (!Objects.equals(oldQty, quantity)) {
            changed.add("quantity " + oldQty + "->" + quantity);
            a.Quantity = quantity;
        }
        a.Category = change(changed, "category", a.Category, clean(in.Category));
        a.Family = change(changed, "family", a.Family, clean(in.Family));
        a.CostCentre = change(changed, "cost centre", a.CostCentre, clean(in.CostCentre));
        a.InspectCode = change(changed, "inspect code", a.InspectCode, clean(in.InspectCode));
        if (!blank(in.AssetGcsLoc)) a.AssetGcsLoc = change(changed, "GPS location", a.AssetGcsLoc, in.AssetGcsLoc.trim());
        String now = Assets.now();
        List<VPAssetFamilyValue> values = assets.familyValues(a, set.AssetFamilyValueList, s.userName(), now);
        if (!sameValues(a.FamilyValues, values)) changed.add("family values");
        a.FamilyValues = values;
        if (!changed.isEmpty()) {
            a.UserId = s.userName();
            a.SysDate = now;
            // images follow the asset's tracking number
            if (!Objects.equals(oldTracking, a.TrackingNo)) for (VPJSONImage i : a.Images) i.TrackingNo = a.TrackingNo;
            assets.addHistory(a, s.userName(), "Maintenance", "Edited", "Changed " + String.join(", ", changed));
        }
        return assetSet(a);
    }

    private static String change(List<String> changed, String what, String old, String now) {
        if (!Objects.equals(old, now)) changed.add(what);
        return now;
    }

    private static boolean sameValues(List<VPAssetFamilyValue> x, List<VPAssetFamilyValue> y) {
        if (x.size() != y.size()) return false;
        for (int i = 0; i < x.size(); i++) {
            if (!Objects.equals(x.get(i).Family, y.get(i).Family) || !Objects.equals(x.get(i).FamilyLineNo, y.get(i).FamilyLineNo)
                    || !Objects.equals(x.get(i).FieldValue, y.get(i).FieldValue)) return false;
        }
        return true;
    }

    /** JSONDoDeleteAsset {Asset: VPAsset} -> the deleted VPAsset (of the session's branch; none may be allocated). */
    Object deleteAsset(Call c) throws Refusal {
        VPAsset key = c.arg("Asset", VPAsset.class);
        if (key == null) throw new Refusal("Missing argument Asset for " + c.method);
        Asset a = assets.need(c.session, key.AssetNo, key.TrackingNo, true);
        if (a.QuantityAlloc != null && a.QuantityAlloc > 0) {
            throw new Refusal("Asset " + a.label() + " has " + a.QuantityAlloc + " allocated: de-allocate it before deleting it");
        }
        VPAssetHistory h = assets.addHistory(a, c.session.userName(), "Maintenance", "Deleted", null);
        h.FromCompanyName = a.CompanyName;
        h.FromBranchName = a.BranchName;
        h.FromLocation = a.Location;
        assets.remove(a);
        return assets.view(a);
    }

    // ---- Look-ups by number, history ----

    /** GetBranchAsset {AssetNo, TrackingNo} -> VPAsset held by the session's branch. */
    Object getBranchAsset(Call c) throws Refusal {
        return assets.view(assets.need(c.session, c.str("AssetNo"), c.str("TrackingNo"), true));
    }

    /** GetAsset {AssetNo, TrackingNo, BranchOnly} -> VPAsset of the session's branch, or (BranchOnly false) company. */
    Object getAsset(Call c) throws Refusal {
        String only = c.str("BranchOnly");
        boolean branchOnly = only == null || Boolean.parseBoolean(only);
        return assets.view(assets.need(c.session, c.str("AssetNo"), c.str("TrackingNo"), branchOnly));
    }

    /**
     * GetBranchAssetHistory {AssetNo, TrackingNo} -> [VPAssetHistory], newest first, of an asset of
     * the session's branch (or one deleted from it).
     */
    Object branchAssetHistory(Call c) throws Refusal {
        String assetNo = c.str("AssetNo"), trackingNo = c.str("TrackingNo");
        Asset a;
        try {
            a = assets.need(c.session, assetNo, trackingNo, true);
        } catch (Refusal r) {
            a = deletedAsset(c.session, assetNo, trackingNo);
            if (a == null) throw r;
        }
        List<VPAssetHistory> out = new ArrayList<>();
        for (VPAssetHistory h : a.History) out.add(assets.copy(h, VPAssetHistory.class));
        out.sort(Comparator.comparing((VPAssetHistory h) -> h.SequenceNo).reversed());
        return out;
    }

    /** The asset last deleted from the session's branch with these numbers, or null. */
    private Asset deletedAsset(Session s, String assetNo, String trackingNo) {
        if (blank(assetNo) && blank(trackingNo)) return null;
        for (int i = assets.deleted.size() - 1; i >= 0; i--) {
            Asset a = assets.deleted.get(i);
            if (a.CompanyName.equalsIgnoreCase(s.companyName) && a.BranchName.equalsIgnoreCase(s.branchName)
                    && (blank(assetNo) || assetNo.trim().equalsIgnoreCase(a.AssetNo))
                    && (blank(trackingNo) || trackingNo.trim().equalsIgnoreCase(a.TrackingNo))) return a;
        }
        return null;
    }

    // ---- Browse ----

    /** {lat, lon} from "lat=..;lon=..;acc=..;alt=..", or null when either is missing or not a number. */
    static double[] latLon(String gcs) {
        if (blank(gcs)) return null;
        Double lat = null, lon = null;
        for (String part : gcs.split(";")) {
            String[] kv = part.split("=", 2);
            if (kv.length != 2) continue;
            try {
                if (kv[0].trim().equalsIgnoreCase("lat")) lat = Double.parseDouble(kv[1].trim());
                if (kv[0].trim().equalsIgnoreCase("lon")) lon = Double.parseDouble(kv[1].trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return lat == null || lon == null ? null : new double[] {lat, lon};
    }

    /** Great-circle distance in metres (haversine). */
    static double metres(double[] p, double[] q) {
        double dLat = Math.toRadians(q[0] - p[0]), dLon = Math.toRadians(q[1] - p[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(p[0])) * Math.cos(Math.toRadians(q[0])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /**
     * JSONGetAssetList {JSONAssetQuery} -> [VPAsset] of the session's branch: with RangeM > 0 those
     * whose AssetGcsLoc lies within RangeM metres of the query's AssetGcsLoc, nearest first; with
     * RangeM 0 or absent (the screen's blank range) all of them, by asset number.
     */
    Object assetList(Call c) throws Refusal {
        VPJSONAssetQuery q = c.arg("JSONAssetQuery", VPJSONAssetQuery.class);
        if (q == null) throw new Refusal("Missing argument JSONAssetQuery for " + c.method);
        List<Asset> mine = assets.inBranch(c.session.companyName, c.session.branchName);
        List<VPAsset> out = new ArrayList<>();
        int range = q.RangeM == null ? 0 : q.RangeM;
        if (range < 0) throw new Refusal("Range cannot be negative (" + range + " m)");
        if (range == 0) {
            mine.sort(Comparator.comparing((Asset a) -> a.AssetNo));
            for (Asset a : mine) out.add(assets.view(a));
            return out;
        }
        double[] here = latLon(q.AssetGcsLoc);
        if (here == null) {
            throw new Refusal("No device location: a search within " + range + " m needs lat= and lon= in AssetGcsLoc (got \""
                    + (q.AssetGcsLoc == null ? "" : q.AssetGcsLoc) + "\")");
        }
        List<Asset> near = new ArrayList<>();
        List<Double> dist = new ArrayList<>();
        for (Asset a : mine) {
            double[] p = latLon(a.AssetGcsLoc);
            if (p == null) continue;
            double m = metres(here, p);
            if (m > range) continue;
            int i = 0;
            while (i < dist.size() && dist.get(i) <= m) i++;
            near.add(i, a);
            dist.add(i, m);
        }
        for (Asset a : near) out.add(assets.view(a));
        return out;
    }

    // ---- Images ----

    /** The JSONImage arg; its AssetNo and/or TrackingNo name an asset anywhere in the session's company. */
    private VPJSONImage imageArg(Call c) throws Refusal {
        VPJSONImage key = c.arg("JSONImage", VPJSONImage.class);
        if (key == null) throw new Refusal("Missing argument JSONImage for " + c.method);
        return key;
    }

    /** JSONGetAssetImageList {JSONImage: AssetNo and/or TrackingNo} -> [VPJSONImage], oldest first. */
    Object assetImageList(Call c) throws Refusal {
        VPJSONImage key = imageArg(c);
        Asset a = assets.need(c.session, key.AssetNo, key.TrackingNo, false);
        List<VPJSONImage> out = new ArrayList<>();
        for (VPJSONImage i : a.Images) out.add(assets.copy(i, VPJSONImage.class));
        return out;
    }

    /** JSONDoAddAssetImage {JSONImage} -> the stored VPJSONImage (ImageDate set by the server). */
    Object addAssetImage(Call c) throws Refusal {
        VPJSONImage in = imageArg(c);
        Asset a = assets.need(c.session, in.AssetNo, in.TrackingNo, false);
        String name = clean(in.ImageName);
        if (name == null) throw new Refusal("An image name is required");
        if (image(a, name) != null) throw new Refusal("Asset " + a.label() + " already has an image named " + name);
        if (blank(in.ImageBin)) throw new Refusal("No image data (ImageBin) for image " + name);
        try {
            if (Base64.getMimeDecoder().decode(in.ImageBin).length == 0) throw new IllegalArgumentException("empty");
        } catch (IllegalArgumentException e) {
            throw new Refusal("The image data (ImageBin) of image " + name + " is not base64 image bytes");
        }
        VPJSONImage img = new VPJSONImage();
        img.AssetNo = a.AssetNo;
        img.TrackingNo = a.TrackingNo;
        img.ImageName = name;
        img.ImageDate = Assets.now();
        img.ImageBin = in.ImageBin;
        img.ScanGcsLoc = clean(in.ScanGcsLoc);
        a.Images.add(img);
        return assets.copy(img, VPJSONImage.class);
    }

    /** JSONDoDeleteAssetImage {JSONImage: AssetNo/TrackingNo, ImageName} -> the removed VPJSONImage. */
    Object deleteAssetImage(Call c) throws Refusal {
        VPJSONImage in = imageArg(c);
        Asset a = assets.need(c.session, in.AssetNo, in.TrackingNo, false);
        String name = clean(in.ImageName);
        if (name == null) throw new Refusal("An image name is required");
        VPJSONImage img = image(a, name);
        if (img == null) throw new Refusal("Asset " + a.label() + " has no image named " + name);
        a.Images.remove(img);
        return assets.copy(img, VPJSONImage.class);
    }

    private static VPJSONImage image(Asset a, String name) {
        for (VPJSONImage i : a.Images) {
            if (i.ImageName != null && i.ImageName.equalsIgnoreCase(name)) return i;
        }
        return null;
    }
}
