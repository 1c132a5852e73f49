// Stand-in for the app's application server (test/dev use only).
package stubserver;

import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import stubserver.Assets.Asset;
import stubserver.Assets.VPAsset;
import stubserver.Assets.VPAssetHistory;

/**
 * VPAssetService, the transfer methods: inter-company and inter-branch despatch (send), receipt,
 * status lists and cancel; location transfer within a branch; final despatch of disposed assets.
 *
 * A send puts the asset in transit: it stays in its company and branch until the destination
 * receives it, which moves it there ({@link Assets#move}). An asset is in transit while a
 * transfer for it has status "In Transit". A company despatch needs a pending company-transfer
 * document naming the asset's tracking number and the destination company and branch.
 *
 * Seed sections: "companyTransferDocuments" (pending documents) and "transfersInTransit"
 * (transfers already sent, applied to the shared asset store when this service registers).
 */
final class TransferService {
    static final String NAME = "VPAssetService";

    /** Transfer kinds; also the history's TransactionType. */
    static final String COMPANY = "Company Transfer";
    static final String BRANCH = "Branch Transfer";
    static final String LOCATION = "Location Transfer";
    static final String FINAL = "Final Despatch";

    static final String IN_TRANSIT = "In Transit";
    static final String RECEIVED = "Received";
    static final String CANCELLED = "Cancelled";
    static final String COMPLETED = "Completed";
    /** The status a validated, not yet saved, send is described with. */
    static final String READY = "Ready to Send";

    static final String DOCUMENT_TYPE = "Company Transfer Document";

    // ---- The client's data classes, field for field ----

    /** The client's VPTransfer (company transfers). */
    static class VPTransfer {
        int SeqNo;
        String SourceType, SourceDocRef, UpliftNo, SrcCompanyName, SrcBranchName, SrcLocation, SrcDate, SrcUserId,
                SrcComment, SrcGcsLoc, SrcAssetNo, DstCompanyName, DstBranchName, DstLocation, DstDate, DstUserId,
                DstComment, DstGcsLoc, DstAssetNo, TrackingNo, TransferStatus, UserId, SysDate;
    }

    /** The client's VPInTransitTransfer (branch and location transfers). */
    static final class VPInTransitTransfer {
        int SeqNo;
        String UpliftNo, SrcBranchName, SrcLocation, SrcDate, SrcUserId, SrcComment, SrcGcsLoc, DstBranchName,
                DstLocation, DstDate, DstUserId, DstComment, DstGcsLoc, AssetNo, TrackingNo, TransferStatus, UserId,
                SysDate;
    }

    /** The client's VPCompanyTransferSend. */
    static final class VPCompanyTransferSend {
        String UpliftNo, TrackingNo, SrcComment, SrcGcsLoc;
    }

    /** The client's VPBranchTransferSend. */
    static final class VPBranchTransferSend {
        String UpliftNo, DstBranchName, DstLocation, TrackingNo, SrcComment, SrcGcsLoc;
    }

    /** The client's VPCompanyTransferReceipt and VPBranchTransferReceipt (the same fields). */
    static final class VPTransferReceipt {
        String DstLocation, TrackingNo, DstComment, DstGcsLoc;
    }

    /** The client's VPLocationTransfer. */
    static final class VPLocationTransfer {
        String TrackingNo, DstLocation, DstComment, DstGcsLoc;
    }

    /** The client's VPConfirmFinalSend. */
    static final class VPConfirmFinalSend {
        String UpliftNo, AssetNo, TrackingNo, TranComment, TranGcsLoc;
    }

    // ---- What the server holds ----

    /** Seed "companyTransferDocuments": a company transfer waiting to be despatched. */
    static final class Document {
        String DocumentNo, TrackingNo, DstCompanyName, DstBranchName;
        /** "Pending", "In Transit" or "Completed". */
        transient String state = "Pending";
    }

    /** Seed "transfersInTransit": a send made before the server started. */
    static final class SeedTransfer {
        String Kind, TrackingNo, DocumentNo, DstBranchName, DstLocation, UpliftNo, SrcUserId, SrcDate, SrcComment,
                SrcGcsLoc;
    }

    /** One transfer: its kind, the asset and (company transfers) the document, and the client's fields. */
    static final class Transfer extends VPTransfer {
        String Kind;
        transient Asset asset;
        transient Document doc;
    }

    private final Store store;
    private final Assets assets;
    private final List<Document> documents = new ArrayList<>();
    /** Every transfer made, oldest first. */
    private final List<Transfer> transfers = new ArrayList<>();
    private int lastSeqNo;

    private TransferService(Store store) {
        this.store = store;
        this.assets = Assets.of(store);
        Document[] docs = store.section("companyTransferDocuments", Document[].class);
        if (docs != null) {
            for (Document d : docs) {
                d.state = "Pending";
                Store.Company co = store.company(d.DstCompanyName);
                if (blank(d.DocumentNo) || blank(d.TrackingNo) || co == null || co.branch(d.DstBranchName) == null) {
                    throw new IllegalArgumentException("seed: company transfer document " + d.DocumentNo
                            + " needs a DocumentNo, a TrackingNo and a known DstCompanyName/DstBranchName");
                }
                d.DstCompanyName = co.CompanyName;
                d.DstBranchName = co.branch(d.DstBranchName).BranchName;
                documents.add(d);
            }
        }
        SeedTransfer[] sent = store.section("transfersInTransit", SeedTransfer[].class);
        if (sent != null) for (SeedTransfer st : sent) seedTransfer(st);
    }

    static void register(Dispatcher d, Store store) {
        TransferService s = new TransferService(store);
        d.register(NAME, "ValidateAddCompanyTransferSendList", s::validateCompanySend);
        d.register(NAME, "DoAddCompanyTransferSendList", s::doCompanySend);
        d.register(NAME, "GetCompanyTransferSendList", s::companySendList);
        d.register(NAME, "DoDeleteCompanyTransferSendList", s::deleteCompanySend);
        d.register(NAME, "ValidateAddCompanyTransferReceiptList", s::validateCompanyReceipt);
        d.register(NAME, "DoAddCompanyTransferReceiptList", s::doCompanyReceipt);
        d.register(NAME, "GetCompanyTransferReceiptList", s::companyReceiptList);
        d.register(NAME, "ValidateAddBranchTransferSendList", s::validateBranchSend);
        d.register(NAME, "DoAddBranchTransferSendList", s::doBranchSend);
        d.register(NAME, "GetBranchTransferSendList", s::branchSendList);
        d.register(NAME, "DoDeleteBranchTransferSendList", s::deleteBranchSend);
        d.register(NAME, "ValidateAddBranchTransferReceiptList", s::validateBranchReceipt);
        d.register(NAME, "DoAddBranchTransferReceiptList", s::doBranchReceipt);
        d.register(NAME, "GetBranchTransferReceiptList", s::branchReceiptList);
        d.register(NAME, "DoLocationTransferList", s::locationTransfer);
        d.register(NAME, "DoLocationConfirmOffsiteList", s::confirmOffsite);
    }

    // ---- Helpers ----

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    /** Null for blank, else trimmed. */
    private static String clean(String s) {
        return blank(s) ? null : s.trim();
    }

    private static boolean same(String a, String b) {
        return a != null && b != null && a.equalsIgnoreCase(b);
    }

    /** A list arg that must be there and hold at least one item. */
    private <T> List<T> items(Call c, String name, Type type) throws Refusal {
        List<T> list = c.arg(name, type);
        if (list == null) throw new Refusal("Missing argument " + name + " for " + c.method);
        if (list.isEmpty()) throw new Refusal("Nothing to do: " + name + " for " + c.method + " is empty");
        for (T t : list) if (t == null) throw new Refusal(name + " for " + c.method + " holds a null entry");
        return list;
    }

    private static String trackingNo(String given) throws Refusal {
        String t = clean(given);
        if (t == null) throw new Refusal("No tracking number given");
        return t;
    }

    /** "Uplift U1; Document D1; comment", leaving out what is blank. */
    private static String comments(String... parts) {
        List<String> out = new ArrayList<>();
        for (String p : parts) if (!blank(p)) out.add(p.trim());
        return out.isEmpty() ? null : String.join("; ", out);
    }

    private static String uplift(String no) {
        return blank(no) ? null : "Uplift " + no.trim();
    }

    /** The client's "latitude:longitude" as the asset store's "lat=..;lon=..", or null when it is not that. */
    private static String gcs(String latLon) {
        if (blank(latLon)) return null;
        String[] p = latLon.trim().split(":");
        if (p.length != 2) return null;
        try {
            double lat = Double.parseDouble(p[0].trim()), lon = Double.parseDouble(p[1].trim());
            return "lat=" + lat + ";lon=" + lon;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean disposed(Asset a) {
        return !blank(a.DisposedDate) || same(a.AssetStatus, Assets.DISPOSED);
    }

    /** The asset's transfer in transit, or null. */
    private Transfer inTransit(Asset a) {
        for (Transfer t : transfers) if (t.asset == a && IN_TRANSIT.equals(t.TransferStatus)) return t;
        return null;
    }

    /** The transfer in transit with this tracking number, or null. */
    private Transfer inTransit(String trackingNo) {
        for (Transfer t : transfers) if (same(t.TrackingNo, trackingNo) && IN_TRANSIT.equals(t.TransferStatus)) return t;
        return null;
    }

    private static String where(String company, String branch) {
        return company + " " + branch;
    }

    private static String describe(Transfer t) {
        return t.Kind.toLowerCase() + " " + t.SeqNo + " from " + where(t.SrcCompanyName, t.SrcBranchName) + " to "
                + where(t.DstCompanyName, t.DstBranchName) + ", sent " + t.SrcDate + " by " + t.SrcUserId;
    }

    /** Refuses when an asset may not be sent: disposed, sent off site, already in transit, or twice in one list. */
    private void checkSendable(Asset a, Map<Asset, Boolean> seen) throws Refusal {
        if (disposed(a)) {
            throw new Refusal("Asset " + a.label() + " is disposed (" + (blank(a.DisposedDate) ? a.AssetStatus : "on " + a.DisposedDate)
                    + "): it cannot be transferred");
        }
        if (Boolean.TRUE.equals(a.AssetSent)) throw new Refusal("Asset " + a.label() + " has been sent off site");
        Transfer t = inTransit(a);
        if (t != null) throw new Refusal("Asset " + a.label() + " is already in transit (" + describe(t) + ")");
        if (seen.put(a, Boolean.TRUE) != null) throw new Refusal("Asset " + a.label() + " is in the list more than once");
    }

    private int nextSeqNo() {
        return ++lastSeqNo;
    }

    /** A new send of the asset from where it is, by the user, as described (not yet saved). */
    private Transfer newSend(String kind, Asset a, String user, String upliftNo, String comment, String gcsLoc) {
        Transfer t = new Transfer();
        t.Kind = kind;
        t.asset = a;
        t.UpliftNo = clean(upliftNo);
        t.SrcCompanyName = a.CompanyName;
        t.SrcBranchName = a.BranchName;
        t.SrcLocation = a.Location;
        t.SrcDate = Assets.now();
        t.SrcUserId = user;
        t.SrcComment = clean(comment);
        t.SrcGcsLoc = clean(gcsLoc);
        t.SrcAssetNo = a.AssetNo;
        t.DstAssetNo = a.AssetNo;
        t.TrackingNo = a.TrackingNo;
        t.TransferStatus = READY;
        t.UserId = user;
        t.SysDate = t.SrcDate;
        return t;
    }

    /** Saves a described send: the asset goes in transit and its history says so. */
    private void saveSend(Transfer t) {
        t.SeqNo = nextSeqNo();
        t.TransferStatus = IN_TRANSIT;
        if (t.doc != null) t.doc.state = IN_TRANSIT;
        transfers.add(t);
        VPAssetHistory h = assets.addHistory(t.asset, t.SrcUserId, t.Kind, "Sent",
                comments(uplift(t.UpliftNo), t.doc == null ? null : "Document " + t.doc.DocumentNo, t.SrcComment));
        h.Dated = t.SrcDate.substring(0, Math.min(10, t.SrcDate.length()));
        h.SysDate = t.SrcDate;
        h.FromCompanyName = t.SrcCompanyName;
        h.FromBranchName = t.SrcBranchName;
        h.FromLocation = t.SrcLocation;
        h.ToCompanyName = t.DstCompanyName;
        h.ToBranchName = t.DstBranchName;
        h.ToLocation = t.DstLocation;
    }

    private VPTransfer companyView(Transfer t) {
        return assets.copy(t, VPTransfer.class);
    }

    private VPInTransitTransfer branchView(Transfer t) {
        VPInTransitTransfer v = assets.copy(t, VPInTransitTransfer.class);
        v.AssetNo = t.SrcAssetNo;
        return v;
    }

    // ---- Seed ----

    private void seedTransfer(SeedTransfer st) {
        Asset a = assets.byTrackingNoAnywhere(st.TrackingNo);
        if (a == null) throw new IllegalArgumentException("seed: transfer in transit names unknown tracking number " + st.TrackingNo);
        if (inTransit(a) != null) throw new IllegalArgumentException("seed: asset " + a.label() + " is in transit twice");
        String user = blank(st.SrcUserId) ? "admin" : st.SrcUserId;
        Transfer t = newSend(COMPANY.equalsIgnoreCase(st.Kind) || "Company".equalsIgnoreCase(st.Kind) ? COMPANY : BRANCH,
                a, user, st.UpliftNo, st.SrcComment, st.SrcGcsLoc);
        if (!blank(st.SrcDate)) {
            t.SrcDate = st.SrcDate;
            t.SysDate = st.SrcDate;
        }
        if (t.Kind.equals(COMPANY)) {
            Document d = null;
            for (Document x : documents) if (same(x.DocumentNo, st.DocumentNo)) d = x;
            if (d == null || !same(d.TrackingNo, a.TrackingNo) || !"Pending".equals(d.state)) {
                throw new IllegalArgumentException("seed: company transfer of " + a.label()
                        + " needs a pending document for it, not " + st.DocumentNo);
            }
            t.doc = d;
            t.SourceType = DOCUMENT_TYPE;
            t.SourceDocRef = d.DocumentNo;
            t.DstCompanyName = d.DstCompanyName;
            t.DstBranchName = d.DstBranchName;
        } else {
            Store.Branch b = store.company(a.CompanyName).branch(st.DstBranchName);
            if (b == null || same(b.BranchName, a.BranchName)) {
                throw new IllegalArgumentException("seed: branch transfer of " + a.label() + " to bad branch " + st.DstBranchName);
            }
            t.DstCompanyName = a.CompanyName;
            t.DstBranchName = b.BranchName;
        }
        t.DstLocation = clean(st.DstLocation);
        saveSend(t);
    }

    // ---- Company despatch ----

    private static final Type COMPANY_SENDS = new TypeToken<List<VPCompanyTransferSend>>() {}.getType();

    /** The pending document for this tracking number, or null. */
    private Document pendingDocument(String trackingNo) {
        for (Document d : documents) if (same(d.TrackingNo, trackingNo) && "Pending".equals(d.state)) return d;
        return null;
    }

    private List<Transfer> planCompanySends(Call c) throws Refusal {
        List<VPCompanyTransferSend> in = items(c, "TransferList", COMPANY_SENDS);
        Session s = c.session;
        List<Transfer> out = new ArrayList<>();
        Map<Asset, Boolean> seen = new IdentityHashMap<>();
        for (VPCompanyTransferSend x : in) {
            Asset a = assets.need(s, null, trackingNo(x.TrackingNo), true);
            checkSendable(a, seen);
            Document d = pendingDocument(a.TrackingNo);
            if (d == null) {
                throw new Refusal("No pending company transfer document for asset " + a.label()
                        + ": a company despatch needs one naming the destination");
            }
            if (same(d.DstCompanyName, a.CompanyName)) {
                throw new Refusal("Company transfer document " + d.DocumentNo + " sends asset " + a.label()
                        + " within " + a.CompanyName + ": use a branch despatch");
            }
            Asset clash = assets.byAssetNo(d.DstCompanyName, a.AssetNo);
            if (clash != null) {
                throw new Refusal("Asset number " + a.AssetNo + " already exists in " + d.DstCompanyName + " (branch "
                        + clash.BranchName + "): asset " + a.label() + " cannot be transferred there");
            }
            Transfer t = newSend(COMPANY, a, s.userName(), x.UpliftNo, x.SrcComment, x.SrcGcsLoc);
            t.doc = d;
            t.SourceType = DOCUMENT_TYPE;
            t.SourceDocRef = d.DocumentNo;
            t.DstCompanyName = d.DstCompanyName;
            t.DstBranchName = d.DstBranchName;
            out.add(t);
        }
        return out;
    }

    /** ValidateAddCompanyTransferSendList {TransferList: [VPCompanyTransferSend]} -> [VPTransfer] as the send would make them; saves nothing. */
    Object validateCompanySend(Call c) throws Refusal {
        List<VPTransfer> out = new ArrayList<>();
        for (Transfer t : planCompanySends(c)) out.add(companyView(t));
        return out;
    }

    /** DoAddCompanyTransferSendList {TransferList: [VPCompanyTransferSend]} -> the [VPTransfer] now in transit. */
    Object doCompanySend(Call c) throws Refusal {
        List<VPTransfer> out = new ArrayList<>();
        for (Transfer t : planCompanySends(c)) {
            saveSend(t);
            out.add(companyView(t));
        }
        return out;
    }

    /** GetCompanyTransferSendList {DstCompanyName (blank: any)} -> [VPTransfer] sent by the session's branch, still in transit. */
    Object companySendList(Call c) {
        String dst = clean(c.str("DstCompanyName"));
        List<VPTransfer> out = new ArrayList<>();
        for (Transfer t : transfers) {
            if (t.Kind.equals(COMPANY) && IN_TRANSIT.equals(t.TransferStatus) && fromSession(t, c.session)
                    && (dst == null || same(t.DstCompanyName, dst))) out.add(companyView(t));
        }
        return out;
    }

    /** GetCompanyTransferReceiptList {} -> [VPTransfer] in transit to the session's company and branch. */
    Object companyReceiptList(Call c) {
        List<VPTransfer> out = new ArrayList<>();
        for (Transfer t : transfers) {
            if (t.Kind.equals(COMPANY) && IN_TRANSIT.equals(t.TransferStatus) && toSession(t, c.session)) out.add(companyView(t));
        }
        return out;
    }

    private static boolean fromSession(Transfer t, Session s) {
        return same(t.SrcCompanyName, s.companyName) && same(t.SrcBranchName, s.branchName);
    }

    private static boolean toSession(Transfer t, Session s) {
        return same(t.DstCompanyName, s.companyName) && same(t.DstBranchName, s.branchName);
    }

    // ---- Branch despatch ----

    private static final Type BRANCH_SENDS = new TypeToken<List<VPBranchTransferSend>>() {}.getType();

    private List<Transfer> planBranchSends(Call c) throws Refusal {
        List<VPBranchTransferSend> in = items(c, "TransferList", BRANCH_SENDS);
        Session s = c.session;
        Store.Company co = store.company(s.companyName);
        List<Transfer> out = new ArrayList<>();
        Map<Asset, Boolean> seen = new IdentityHashMap<>();
        for (VPBranchTransferSend x : in) {
            Asset a = assets.need(s, null, trackingNo(x.TrackingNo), true);
            String dst = clean(x.DstBranchName);
            if (dst == null) throw new Refusal("No destination branch given for asset " + a.label());
            Store.Branch b = co == null ? null : co.branch(dst);
            if (b == null) throw new Refusal("Unknown branch " + dst + " in " + s.companyName);
            if (same(b.BranchName, s.branchName)) {
                throw new Refusal("Asset " + a.label() + " is already at branch " + b.BranchName + ": choose another destination branch");
            }
            checkSendable(a, seen);
            Transfer t = newSend(BRANCH, a, s.userName(), x.UpliftNo, x.SrcComment, x.SrcGcsLoc);
            t.DstCompanyName = a.CompanyName;
            t.DstBranchName = b.BranchName;
            t.DstLocation = clean(x.DstLocation);
            out.add(t);
        }
        return out;
    }

    /** ValidateAddBranchTransferSendList {TransferList: [VPBranchTransferSend]} -> [VPInTransitTransfer] as the send would make them; saves nothing. */
    Object validateBranchSend(Call c) throws Refusal {
        List<VPInTransitTransfer> out = new ArrayList<>();
        for (Transfer t : planBranchSends(c)) out.add(branchView(t));
        return out;
    }

    /** DoAddBranchTransferSendList {TransferList: [VPBranchTransferSend]} -> the [VPInTransitTransfer] now in transit. */
    Object doBranchSend(Call c) throws Refusal {
        List<VPInTransitTransfer> out = new ArrayList<>();
        for (Transfer t : planBranchSends(c)) {
            saveSend(t);
            out.add(branchView(t));
        }
        return out;
    }

    /** GetBranchTransferSendList {DstBranchName (blank: any)} -> [VPInTransitTransfer] sent by the session's branch, still in transit. */
    Object branchSendList(Call c) {
        String dst = clean(c.str("DstBranchName"));
        List<VPInTransitTransfer> out = new ArrayList<>();
        for (Transfer t : transfers) {
            if (t.Kind.equals(BRANCH) && IN_TRANSIT.equals(t.TransferStatus) && fromSession(t, c.session)
                    && (dst == null || same(t.DstBranchName, dst))) out.add(branchView(t));
        }
        return out;
    }

    /** GetBranchTransferReceiptList {} -> [VPInTransitTransfer] in transit to the session's branch. */
    Object branchReceiptList(Call c) {
        List<VPInTransitTransfer> out = new ArrayList<>();
        for (Transfer t : transfers) {
            if (t.Kind.equals(BRANCH) && IN_TRANSIT.equals(t.TransferStatus) && toSession(t, c.session)) out.add(branchView(t));
        }
        return out;
    }

    // ---- Receipts ----

    private static final Type RECEIPTS = new TypeToken<List<VPTransferReceipt>>() {}.getType();

    /** A receipt checked and ready to save. */
    private static final class Receipt {
        Transfer t;
        String location, comment, gcsLoc;
    }

    /**
     * The receipts of the TransferList, each for a transfer of this kind in transit to the
     * session's company and branch. With forSave, each needs a location (given, or the one the
     * send named).
     */
    private List<Receipt> planReceipts(Call c, String kind, boolean forSave) throws Refusal {
        List<VPTransferReceipt> in = items(c, "TransferList", RECEIPTS);
        Session s = c.session;
        List<Receipt> out = new ArrayList<>();
        Map<Transfer, Boolean> seen = new IdentityHashMap<>();
        for (VPTransferReceipt x : in) {
            String tn = trackingNo(x.TrackingNo);
            Transfer t = inTransit(tn);
            if (t == null) {
                Asset a = assets.byTrackingNoAnywhere(tn);
                if (a == null) throw new Refusal("Unknown tracking number " + tn);
                throw new Refusal("Asset " + a.label() + " of " + where(a.CompanyName, a.BranchName) + " is not in transit");
            }
            if (!t.Kind.equals(kind)) {
                throw new Refusal("Tracking number " + tn + " is in a " + t.Kind.toLowerCase() + ", not a " + kind.toLowerCase()
                        + " (" + describe(t) + ")");
            }
            if (!toSession(t, s)) {
                throw new Refusal("Asset " + t.asset.label() + " is in transit to " + where(t.DstCompanyName, t.DstBranchName)
                        + ", not to " + where(s.companyName, s.branchName));
            }
            if (!assets.list.contains(t.asset)) {
                throw new Refusal("Asset " + t.asset.label() + " was deleted from " + t.SrcCompanyName + " while in transit");
            }
            if (kind.equals(COMPANY)) {
                Asset clash = assets.byAssetNo(t.DstCompanyName, t.DstAssetNo);
                if (clash != null && clash != t.asset) {
                    throw new Refusal("Asset number " + t.DstAssetNo + " already exists in " + t.DstCompanyName + " (branch "
                            + clash.BranchName + "): asset " + t.asset.label() + " cannot be received");
                }
            }
            if (seen.put(t, Boolean.TRUE) != null) throw new Refusal("Tracking number " + tn + " is in the list more than once");
            Receipt r = new Receipt();
            r.t = t;
            r.location = clean(x.DstLocation) != null ? clean(x.DstLocation) : t.DstLocation;
            if (forSave && r.location == null) {
                throw new Refusal("No location given: enter the location at " + t.DstBranchName + " where asset "
                        + t.asset.label() + " is received");
            }
            r.comment = clean(x.DstComment);
            r.gcsLoc = clean(x.DstGcsLoc);
            out.add(r);
        }
        return out;
    }

    /** A copy of the transfer with the receipt's destination filled in, as validation describes it. */
    private Transfer described(Receipt r) {
        Transfer v = assets.copy(r.t, Transfer.class);
        v.DstLocation = r.location;
        v.DstComment = r.comment;
        v.DstGcsLoc = r.gcsLoc;
        return v;
    }

    /** Saves a receipt: the asset moves to the destination and the transfer ends. */
    private void saveReceipt(Receipt r, String user) {
        Transfer t = r.t;
        t.DstLocation = r.location;
        t.DstDate = Assets.now();
        t.DstUserId = user;
        t.DstComment = r.comment;
        t.DstGcsLoc = r.gcsLoc;
        t.TransferStatus = RECEIVED;
        t.UserId = user;
        t.SysDate = t.DstDate;
        if (t.doc != null) t.doc.state = COMPLETED;
        Asset a = t.asset;
        assets.move(a, user, t.Kind, RECEIVED, t.DstCompanyName, t.DstBranchName, r.location,
                comments(uplift(t.UpliftNo), t.doc == null ? null : "Document " + t.doc.DocumentNo, r.comment));
        String g = gcs(r.gcsLoc);
        if (g != null) a.AssetGcsLoc = g;
    }

    /** ValidateAddCompanyTransferReceiptList {TransferList: [VPCompanyTransferReceipt]} -> [VPTransfer] the receipts would end; saves nothing. */
    Object validateCompanyReceipt(Call c) throws Refusal {
        List<VPTransfer> out = new ArrayList<>();
        for (Receipt r : planReceipts(c, COMPANY, false)) out.add(companyView(described(r)));
        return out;
    }

    /** DoAddCompanyTransferReceiptList {TransferList: [VPCompanyTransferReceipt]} -> the received [VPTransfer]. */
    Object doCompanyReceipt(Call c) throws Refusal {
        List<VPTransfer> out = new ArrayList<>();
        for (Receipt r : planReceipts(c, COMPANY, true)) {
            saveReceipt(r, c.session.userName());
            out.add(companyView(r.t));
        }
        return out;
    }

    /** ValidateAddBranchTransferReceiptList {TransferList: [VPBranchTransferReceipt]} -> [VPInTransitTransfer] the receipts would end; saves nothing. */
    Object validateBranchReceipt(Call c) throws Refusal {
        List<VPInTransitTransfer> out = new ArrayList<>();
        for (Receipt r : planReceipts(c, BRANCH, false)) out.add(branchView(described(r)));
        return out;
    }

    /** DoAddBranchTransferReceiptList {TransferList: [VPBranchTransferReceipt]} -> the received [VPInTransitTransfer]. */
    Object doBranchReceipt(Call c) throws Refusal {
        List<VPInTransitTransfer> out = new ArrayList<>();
        for (Receipt r : planReceipts(c, BRANCH, true)) {
            saveReceipt(r, c.session.userName());
            out.add(branchView(r.t));
        }
        return out;
    }

    // ---- Cancel ----

    private static final Type STRINGS = new TypeToken<List<String>>() {}.getType();

    /**
     * {TrackingNoList: [tracking number]}: cancels those sends of this kind, each still in transit
     * and sent from the session's company and branch; returns the cancelled [VPTransfer].
     */
    private Object cancel(Call c, String kind) throws Refusal {
        List<String> in = items(c, "TrackingNoList", STRINGS);
        Session s = c.session;
        List<Transfer> todo = new ArrayList<>();
        for (String x : in) {
            String tn = trackingNo(x);
            Transfer t = inTransit(tn);
            if (t == null) {
                Asset a = assets.byTrackingNoAnywhere(tn);
                if (a == null) throw new Refusal("Unknown tracking number " + tn);
                throw new Refusal("Asset " + a.label() + " is not in transit: there is no send to cancel");
            }
            if (!t.Kind.equals(kind)) {
                throw new Refusal("Tracking number " + tn + " is in a " + t.Kind.toLowerCase() + ", not a " + kind.toLowerCase());
            }
            if (!fromSession(t, s)) {
                throw new Refusal("Only " + where(t.SrcCompanyName, t.SrcBranchName) + ", which sent asset " + t.asset.label()
                        + ", can cancel its send");
            }
            if (todo.contains(t)) throw new Refusal("Tracking number " + tn + " is in the list more than once");
            todo.add(t);
        }
        List<VPTransfer> out = new ArrayList<>();
        for (Transfer t : todo) {
            t.TransferStatus = CANCELLED;
            t.UserId = s.userName();
            t.SysDate = Assets.now();
            if (t.doc != null) t.doc.state = "Pending";
            VPAssetHistory h = assets.addHistory(t.asset, s.userName(), t.Kind, CANCELLED,
                    comments(uplift(t.UpliftNo), t.doc == null ? null : "Document " + t.doc.DocumentNo, "send of " + t.SrcDate + " cancelled"));
            h.FromCompanyName = t.SrcCompanyName;
            h.FromBranchName = t.SrcBranchName;
            h.FromLocation = t.SrcLocation;
            h.ToCompanyName = t.DstCompanyName;
            h.ToBranchName = t.DstBranchName;
            h.ToLocation = t.DstLocation;
            out.add(companyView(t));
        }
        return out;
    }

    /** DoDeleteCompanyTransferSendList {TrackingNoList} -> the cancelled [VPTransfer]. */
    Object deleteCompanySend(Call c) throws Refusal {
        return cancel(c, COMPANY);
    }

    /** DoDeleteBranchTransferSendList {TrackingNoList} -> the cancelled [VPTransfer] (the client's declared type). */
    Object deleteBranchSend(Call c) throws Refusal {
        return cancel(c, BRANCH);
    }

    // ---- Location transfer ----

    private static final Type LOCATION_TRANSFERS = new TypeToken<List<VPLocationTransfer>>() {}.getType();

    /**
     * DoLocationTransferList {TransferList: [VPLocationTransfer]} -> [VPInTransitTransfer], one per
     * asset moved to its DstLocation within the session's branch (status "Completed").
     */
    Object locationTransfer(Call c) throws Refusal {
        List<VPLocationTransfer> in = items(c, "TransferList", LOCATION_TRANSFERS);
        Session s = c.session;
        List<Asset> todo = new ArrayList<>();
        Map<Asset, Boolean> seen = new IdentityHashMap<>();
        for (VPLocationTransfer x : in) {
            Asset a = assets.need(s, null, trackingNo(x.TrackingNo), true);
            String loc = clean(x.DstLocation);
            if (loc == null) throw new Refusal("No location given to move asset " + a.label() + " to");
            Transfer t = inTransit(a);
            if (t != null) throw new Refusal("Asset " + a.label() + " is in transit (" + describe(t) + ")");
            if (Boolean.TRUE.equals(a.AssetSent)) throw new Refusal("Asset " + a.label() + " has been sent off site");
            if (same(a.Location, loc)) throw new Refusal("Asset " + a.label() + " is already at location " + a.Location);
            if (seen.put(a, Boolean.TRUE) != null) throw new Refusal("Asset " + a.label() + " is in the list more than once");
            todo.add(a);
        }
        List<VPInTransitTransfer> out = new ArrayList<>();
        for (int i = 0; i < todo.size(); i++) {
            Asset a = todo.get(i);
            VPLocationTransfer x = in.get(i);
            Transfer t = newSend(LOCATION, a, s.userName(), null, null, null);
            t.SeqNo = nextSeqNo();
            t.DstCompanyName = a.CompanyName;
            t.DstBranchName = a.BranchName;
            t.DstLocation = clean(x.DstLocation);
            t.DstDate = t.SrcDate;
            t.DstUserId = s.userName();
            t.DstComment = clean(x.DstComment);
            t.DstGcsLoc = clean(x.DstGcsLoc);
            t.TransferStatus = COMPLETED;
            transfers.add(t);
            assets.move(a, s.userName(), LOCATION, COMPLETED, null, null, t.DstLocation, t.DstComment);
            String g = gcs(t.DstGcsLoc);
            if (g != null) a.AssetGcsLoc = g;
            out.add(branchView(t));
        }
        return out;
    }

    // ---- Final despatch ----

    private static final Type FINAL_SENDS = new TypeToken<List<VPConfirmFinalSend>>() {}.getType();

    /**
     * DoLocationConfirmOffsiteList {SendList: [VPConfirmFinalSend]} -> [VPAsset]: each disposed
     * asset of the session's branch is marked as sent off site (AssetSent true).
     */
    Object confirmOffsite(Call c) throws Refusal {
        List<VPConfirmFinalSend> in = items(c, "SendList", FINAL_SENDS);
        Session s = c.session;
        List<Asset> todo = new ArrayList<>();
        Map<Asset, Boolean> seen = new IdentityHashMap<>();
        for (VPConfirmFinalSend x : in) {
            Asset a = assets.need(s, clean(x.AssetNo), clean(x.TrackingNo), true);
            if (!disposed(a)) {
                throw new Refusal("Asset " + a.label() + " is not disposed (status " + a.AssetStatus
                        + "): only disposed assets can be finally despatched");
            }
            if (Boolean.TRUE.equals(a.AssetSent)) throw new Refusal("Asset " + a.label() + " has already been sent off site");
            if (seen.put(a, Boolean.TRUE) != null) throw new Refusal("Asset " + a.label() + " is in the list more than once");
            todo.add(a);
        }
        List<VPAsset> out = new ArrayList<>();
        for (int i = 0; i < todo.size(); i++) {
            Asset a = todo.get(i);
            VPConfirmFinalSend x = in.get(i);
            a.AssetSent = Boolean.TRUE;
            a.UserId = s.userName();
            a.SysDate = Assets.now();
            VPAssetHistory h = assets.addHistory(a, s.userName(), FINAL, COMPLETED, comments(uplift(x.UpliftNo), x.TranComment));
            h.FromCompanyName = a.CompanyName;
            h.FromBranchName = a.BranchName;
            h.FromLocation = a.Location;
            out.add(assets.view(a));
        }
        return out;
    }
}
