// Stand-in for the app's application server (test/dev use only).
package stubserver;

import com.google.gson.reflect.TypeToken;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import stubserver.Assets.Asset;

/**
 * VPAssetService, the allocation screens: an allocation books part of an asset's quantity
 * (QuantityAlloc) to an entity; a deallocation gives it back and closes the allocation at zero.
 *
 * Seed section "allocations": VPAlloc entries plus CompanyName; the open ones raise their asset's
 * QuantityAlloc when loaded.
 */
final class AllocationService {
    static final String NAME = "VPAssetService";
    static final String OPEN = "Open";
    static final String CLOSED = "Closed";

    /** The client's VPAlloc. */
    static class VPAlloc {
        Integer AllocNo;
        String AssetNo, AllocType, AllocDocRef, AllocStatus, TrackingNo;
        Integer Quantity;
        String AllocLocation, AllocContract, AllocEntity, AllocCustomer, Comment, UserId, SysDate;
    }

    /** An allocation as held: the reply fields plus the asset it books. */
    static final class Allocation extends VPAlloc {
        String CompanyName;
        transient Asset asset;
    }

    /** The client's VPTranAlloc. */
    static final class VPTranAlloc {
        String TrackingNo, AssetNo, ContractCode, Customer, EntityCode, Location, DocRef, DocType;
        Integer Quantity;
        String Comment, TranDate, TranGcsLoc;
    }

    /** The client's VPTranDeAlloc. */
    static final class VPTranDeAlloc {
        Integer AllocNo;
        String TrackingNo, AssetNo, Comment;
        Integer Quantity;
        String TranDate, TranGcsLoc;
    }

    private final Store store;
    private final Assets assets;
    private final List<Allocation> allocations = new ArrayList<>();
    private int lastAllocNo = 1000;

    private AllocationService(Store store) {
        this.store = store;
        this.assets = Assets.of(store);
        Allocation[] seeded = store.section("allocations", Allocation[].class);
        if (seeded == null) return;
        for (Allocation al : seeded) {
            Asset a = assets.find(al.CompanyName, null, al.AssetNo, al.TrackingNo);
            if (a == null) throw new IllegalArgumentException("seed: allocation " + al.AllocNo + " names unknown asset "
                    + al.AssetNo + "/" + al.TrackingNo + " in " + al.CompanyName);
            al.asset = a;
            al.AssetNo = a.AssetNo;
            al.TrackingNo = a.TrackingNo;
            if (al.AllocStatus == null) al.AllocStatus = OPEN;
            if (OPEN.equals(al.AllocStatus)) {
                int now = alloc(a) + al.Quantity;
                if (now > qty(a)) throw new IllegalArgumentException("seed: allocation " + al.AllocNo
                        + " books more of " + a.AssetNo + " than its quantity " + qty(a));
                a.QuantityAlloc = now;
            }
            lastAllocNo = Math.max(lastAllocNo, al.AllocNo);
            allocations.add(al);
        }
    }

    static void register(Dispatcher d, Store store) {
        AllocationService s = new AllocationService(store);
        d.register(NAME, "GetAssetAllocationList", s::allocationList);
        d.register(NAME, "DoAssetAllocateList", s::allocate);
        d.register(NAME, "DoAssetDeAllocateList", s::deallocate);
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static String clean(String s) {
        return blank(s) ? null : s.trim();
    }

    private static int qty(Asset a) {
        return a.Quantity == null ? 0 : a.Quantity;
    }

    private static int alloc(Asset a) {
        return a.QuantityAlloc == null ? 0 : a.QuantityAlloc;
    }

    private VPAlloc view(Allocation al) {
        return store.gson.fromJson(store.gson.toJsonTree(al, VPAlloc.class), VPAlloc.class);
    }

    /** GetAssetAllocationList {TrackingNo} -> the open [VPAlloc] of that asset of the session's branch, by number. */
    Object allocationList(Call c) throws Refusal {
        Asset a = assets.need(c.session, null, c.str("TrackingNo"), true);
        List<VPAlloc> out = new ArrayList<>();
        for (Allocation al : allocations) {
            if (al.asset == a && OPEN.equals(al.AllocStatus)) out.add(view(al));
        }
        return out;
    }

    /**
     * DoAssetAllocateList {AllocationList: [VPTranAlloc]} -> the new [VPAlloc]. Each names an asset
     * of the session's branch, an entity and a quantity > 0 that, with what is already allocated,
     * does not exceed the asset's quantity. All are checked before any is made.
     */
    Object allocate(Call c) throws Refusal {
        List<VPTranAlloc> in = c.arg("AllocationList", new TypeToken<List<VPTranAlloc>>() {}.getType());
        if (in == null) throw new Refusal("Missing argument AllocationList for " + c.method);
        Map<Asset, Integer> pending = new HashMap<>();
        List<Asset> targets = new ArrayList<>();
        for (VPTranAlloc t : in) {
            if (t == null) throw new Refusal("Empty entry in AllocationList");
            Asset a = assets.need(c.session, clean(t.AssetNo), clean(t.TrackingNo), true);
            if (!Assets.ACTIVE.equalsIgnoreCase(a.AssetStatus)) throw new Refusal("Asset " + a.label() + " is " + a.AssetStatus + " and cannot be allocated");
            if (blank(t.EntityCode)) throw new Refusal("An entity is required to allocate asset " + a.label());
            if (t.Quantity == null) throw new Refusal("A quantity is required to allocate asset " + a.label());
            if (t.Quantity <= 0) throw new Refusal("The quantity to allocate must be more than 0 (got " + t.Quantity + ")");
            int booked = alloc(a) + pending.getOrDefault(a, 0);
            if (booked + t.Quantity > qty(a)) {
                throw new Refusal("Cannot allocate " + t.Quantity + " of asset " + a.label() + ": quantity " + qty(a)
                        + ", already allocated " + booked + ", free " + (qty(a) - booked));
            }
            pending.merge(a, t.Quantity, Integer::sum);
            targets.add(a);
        }
        String user = c.session.userName();
        List<VPAlloc> out = new ArrayList<>();
        for (int i = 0; i < in.size(); i++) {
            VPTranAlloc t = in.get(i);
            Asset a = targets.get(i);
            Allocation al = new Allocation();
            al.AllocNo = ++lastAllocNo;
            al.CompanyName = a.CompanyName;
            al.asset = a;
            al.AssetNo = a.AssetNo;
            al.TrackingNo = a.TrackingNo;
            al.AllocType = clean(t.DocType);
            al.AllocDocRef = clean(t.DocRef);
            al.AllocStatus = OPEN;
            al.Quantity = t.Quantity;
            al.AllocLocation = clean(t.Location);
            al.AllocContract = clean(t.ContractCode);
            al.AllocEntity = t.EntityCode.trim();
            al.AllocCustomer = clean(t.Customer);
            al.Comment = clean(t.Comment);
            al.UserId = user;
            al.SysDate = Assets.now();
            allocations.add(al);
            a.QuantityAlloc = alloc(a) + t.Quantity;
            assets.addHistory(a, user, "Allocation", "Completed", "Allocation " + al.AllocNo + ": " + t.Quantity
                    + " to entity " + al.AllocEntity + (al.Comment == null ? "" : "; " + al.Comment));
            out.add(view(al));
        }
        return out;
    }

    /**
     * DoAssetDeAllocateList {DeAllocationList: [VPTranDeAlloc]} -> the changed [VPAlloc]. Each names
     * an open allocation (of an asset of the session's branch) and, when given, its asset's tracking
     * or asset number; the quantity (all that is left when absent) comes off the allocation and the
     * asset's QuantityAlloc, and the allocation closes at zero. All are checked before any is made.
     */
    Object deallocate(Call c) throws Refusal {
        List<VPTranDeAlloc> in = c.arg("DeAllocationList", new TypeToken<List<VPTranDeAlloc>>() {}.getType());
        if (in == null) throw new Refusal("Missing argument DeAllocationList for " + c.method);
        Map<Allocation, Integer> pending = new HashMap<>();
        List<Allocation> targets = new ArrayList<>();
        List<Integer> amounts = new ArrayList<>();
        for (VPTranDeAlloc t : in) {
            if (t == null || t.AllocNo == null) throw new Refusal("An allocation number is required to deallocate");
            Allocation al = find(c.session, t.AllocNo);
            if (al == null) throw new Refusal("Unknown allocation number " + t.AllocNo + " in " + c.session.companyName);
            if (!assets.list.contains(al.asset) || !al.asset.BranchName.equalsIgnoreCase(c.session.branchName)) {
                throw new Refusal("Allocation " + al.AllocNo + " is of asset " + al.asset.label() + " held by branch "
                        + al.asset.BranchName + ", not " + c.session.branchName);
            }
            if (!blank(t.AssetNo) || !blank(t.TrackingNo)) {
                Asset named = assets.need(c.session, clean(t.AssetNo), clean(t.TrackingNo), true);
                if (named != al.asset) {
                    throw new Refusal("Allocation " + al.AllocNo + " is of asset " + al.asset.label() + ", not " + named.label());
                }
            }
            if (!OPEN.equals(al.AllocStatus)) throw new Refusal("Allocation " + al.AllocNo + " is already closed");
            int left = al.Quantity - pending.getOrDefault(al, 0);
            int q = t.Quantity == null ? left : t.Quantity;
            if (q <= 0) throw new Refusal("The quantity to deallocate must be more than 0 (got " + q + ")");
            if (q > left) {
                throw new Refusal("Cannot deallocate " + q + " from allocation " + al.AllocNo + ": only " + left + " allocated");
            }
            pending.merge(al, q, Integer::sum);
            targets.add(al);
            amounts.add(q);
        }
        String user = c.session.userName();
        List<VPAlloc> out = new ArrayList<>();
        for (int i = 0; i < in.size(); i++) {
            Allocation al = targets.get(i);
            int q = amounts.get(i);
            String comment = clean(in.get(i).Comment);
            al.Quantity -= q;
            al.asset.QuantityAlloc = alloc(al.asset) - q;
            if (al.Quantity == 0) al.AllocStatus = CLOSED;
            if (comment != null) al.Comment = comment;
            al.UserId = user;
            al.SysDate = Assets.now();
            assets.addHistory(al.asset, user, "Deallocation", "Completed", "Allocation " + al.AllocNo + ": " + q
                    + " deallocated, " + (al.Quantity == 0 ? "allocation closed" : al.Quantity + " still allocated")
                    + (comment == null ? "" : "; " + comment));
            out.add(view(al));
        }
        return out;
    }

    private Allocation find(Session s, int allocNo) {
        for (Allocation al : allocations) {
            if (al.AllocNo == allocNo && al.CompanyName.equalsIgnoreCase(s.companyName)) return al;
        }
        return null;
    }
}
