// Stand-in for the app's application server (test/dev use only).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The in-memory data, loaded from the seed file. Each service reads its own top-level
 * section of the seed ({@link #section}) and keeps its state where it likes; this class
 * holds what the system service needs: apps, companies, users, sessions.
 * All calls run under the dispatcher's lock on this object.
 */
public final class Store {
    /** Default null handling: null fields are left out of replies. */
    public final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    public final Path seedDir;
    private final JsonObject seed;

    public final Map<String, App> apps = new LinkedHashMap<>();
    public final Map<String, Company> companies = new LinkedHashMap<>();
    /** Keyed by lower-case user name. */
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Session> sessions = new LinkedHashMap<>();

    /** Seed "apps": one entry per application the launcher and version calls know. */
    public static final class App {
        public String AppName;
        public String Version;
        /** APK file, relative to the seed file's folder. */
        public String Apk;
    }

    /** Seed "companies": a company and its branches. */
    public static final class Company {
        public String CompanyName;
        public List<Branch> Branches = new ArrayList<>();

        public Branch branch(String name) {
            for (Branch b : Branches) {
                if (b.BranchName.equalsIgnoreCase(name)) return b;
            }
            return null;
        }
    }

    /** The client's CompanyBranch, field for field. */
    public static final class Branch {
        public String CompanyName;
        public String BranchName;
        public String BranchDescription;
        public String Address1;
        public String Address2;
        public String Region;
        public String PostalCode;
        public String Country;
        public String Telephone;
        public String Fax;
        public String ContactName;
    }

    /** Seed "users". */
    public static final class User {
        public String UserName;
        public String Password;
        public boolean Admin;
        public String DefaultCompany;
        public List<Access> Companies = new ArrayList<>();
        /** Service name (or "*") -> method names (or "*"). */
        public Map<String, List<String>> Permissions = new LinkedHashMap<>();

        public Access access(String companyName) {
            for (Access a : Companies) {
                if (a.CompanyName.equalsIgnoreCase(companyName)) return a;
            }
            return null;
        }
    }

    /** A company a user may log in to; Branches absent means every branch of it. */
    public static final class Access {
        public String CompanyName;
        public List<String> Branches;
    }

    public Store(Path seedFile) throws IOException {
        seedDir = seedFile.toAbsolutePath().getParent();
        seed = JsonParser.parseString(Files.readString(seedFile, StandardCharsets.UTF_8)).getAsJsonObject();
        App[] a = section("apps", App[].class);
        if (a != null) for (App x : a) apps.put(x.AppName, x);
        Company[] c = section("companies", Company[].class);
        if (c != null) {
            for (Company x : c) {
                for (Branch b : x.Branches) {
                    if (b.CompanyName == null) b.CompanyName = x.CompanyName;
                }
                companies.put(x.CompanyName.toLowerCase(), x);
            }
        }
        User[] u = section("users", User[].class);
        if (u != null) {
            for (User x : u) {
                for (Access acc : x.Companies) {
                    if (company(acc.CompanyName) == null) {
                        throw new IOException("seed: user " + x.UserName + " names unknown company " + acc.CompanyName);
                    }
                }
                users.put(x.UserName.toLowerCase(), x);
            }
        }
    }

    /** A top-level seed section as raw JSON, or null when the seed has none. */
    public JsonElement section(String name) {
        return seed.get(name);
    }

    /** A top-level seed section read into the given type, or null when the seed has none. */
    public <T> T section(String name, Type type) {
        JsonElement e = seed.get(name);
        return e == null ? null : gson.fromJson(e, type);
    }

    /** A file named in the seed, relative to the seed's folder. */
    public Path file(String relative) {
        return seedDir.resolve(relative);
    }

    public User user(String name) {
        return name == null ? null : users.get(name.toLowerCase());
    }

    public Company company(String name) {
        return name == null ? null : companies.get(name.toLowerCase());
    }

    /** The branches of a company the user may use, in seed order. */
    public List<Branch> branchesFor(User u, Access acc) {
        Company co = company(acc.CompanyName);
        if (acc.Branches == null) return co.Branches;
        List<Branch> out = new ArrayList<>();
        for (Branch b : co.Branches) {
            for (String n : acc.Branches) {
                if (n.equalsIgnoreCase(b.BranchName)) out.add(b);
            }
        }
        return out;
    }

    /** Whether the permission table lets this user call service.method. */
    public boolean permitted(User u, String service, String method) {
        for (Map.Entry<String, List<String>> e : u.Permissions.entrySet()) {
            if (!e.getKey().equals("*") && !e.getKey().equals(service)) continue;
            for (String m : e.getValue()) {
                if (m.equals("*") || m.equals(method)) return true;
            }
        }
        return false;
    }

    public Session openSession(User u, String company, String branch, String host, String ips, String os) {
        Session s = new Session(UUID.randomUUID().toString(), u, company, branch, host, ips, os);
        sessions.put(s.id, s);
        return s;
    }

    public void closeSession(String id) {
        sessions.remove(id);
    }
}
