// Stand-in for the app's application server (test/dev use only).
package stubserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/** JSONSystemService: login, logout, permissions, companies and branches, dates, app updates. */
final class SystemService {
    static final String NAME = "JSONSystemService";
    static final String APK_TYPE = "application/vnd.android.package-archive";

    /** Seed "dateSet": how GetDateSet labels and splits the year. */
    static final class DateSetting {
        String PeriodType = "Monthly";
        int YearStartMonth = 1;
    }

    /** The client's UserSession. */
    static final class UserSession {
        String UserName, Pwd, CompanyName, BranchName, Client_Hostname, Client_Ips, Client_Osuser, SessionID;
    }

    /** The client's UserCompany. */
    static final class UserCompany {
        String CompanyName;
        boolean DefaultCo;
        List<Store.Branch> BranchList;
    }

    /** The client's AFCDateSet. */
    static final class AFCDateSet {
        String PeriodType, CurrentPeriod, CurrentYear, CurrentFullPeriod, PeriodStartDate, PeriodEndDate,
                YearStartDate, YearEndDate, CurrentDateTime;
    }

    private final Store store;
    private final DateSetting dates;

    private SystemService(Store store) {
        this.store = store;
        DateSetting d = store.section("dateSet", DateSetting.class);
        this.dates = d != null ? d : new DateSetting();
    }

    static void register(Dispatcher d, Store store) {
        SystemService s = new SystemService(store);
        d.registerOpen(NAME, "DoLogin", s::doLogin);
        d.registerOpen(NAME, "CompaniesPerUser", s::companiesPerUser);
        d.registerOpen(NAME, "GETANDROIDCLIENTVERSION", s::clientVersion);
        d.registerOpen(NAME, "GETANDROIDCLIENTAPPLICATION", s::clientApplication);
        d.register(NAME, "DoLogout", s::doLogout);
        d.register(NAME, "CheckSecurity", s::checkSecurity);
        d.register(NAME, "GetCompanyBranchList", s::companyBranchList);
        d.register(NAME, "GetDateSet", s::dateSet);
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    /** DoLogin {LoginSession: UserSession} -> new SessionID. Blank company/branch: the user's default. */
    Object doLogin(Call c) throws Refusal {
        UserSession ls = c.arg("LoginSession", UserSession.class);
        if (ls == null || blank(ls.UserName)) throw new Refusal("Login refused: no user name given");
        Store.User u = store.user(ls.UserName);
        if (u == null) throw new Refusal("Unknown user " + ls.UserName);
        if (ls.Pwd == null || !ls.Pwd.equals(u.Password)) throw new Refusal("Invalid password for user " + ls.UserName);
        String coName = blank(ls.CompanyName) || ls.CompanyName.equals("NULL") ? u.DefaultCompany : ls.CompanyName;
        Store.Access acc = coName == null ? null : u.access(coName);
        if (acc == null) throw new Refusal("User " + u.UserName + " has no access to company " + coName);
        Store.Company co = store.company(acc.CompanyName);
        List<Store.Branch> mine = store.branchesFor(u, acc);
        Store.Branch br;
        if (blank(ls.BranchName) || ls.BranchName.equals("NULL")) {
            if (mine.isEmpty()) throw new Refusal("User " + u.UserName + " has no branch in company " + co.CompanyName);
            br = mine.get(0);
        } else {
            br = co.branch(ls.BranchName);
            if (br == null) throw new Refusal("Branch " + ls.BranchName + " is not a branch of company " + co.CompanyName);
            if (!mine.contains(br)) {
                throw new Refusal("User " + u.UserName + " has no access to branch " + br.BranchName + " of company " + co.CompanyName);
            }
        }
        Session s = store.openSession(u, co.CompanyName, br.BranchName, ls.Client_Hostname, ls.Client_Ips, ls.Client_Osuser);
        return s.id;
    }

    /** DoLogout {UserLogin: UserSession}: ends the caller's session. */
    Object doLogout(Call c) throws Refusal {
        UserSession ul = c.arg("UserLogin", UserSession.class);
        if (ul != null && ul.SessionID != null && !ul.SessionID.equals(c.session.id)) {
            throw new Refusal("Logout refused: UserLogin names session " + ul.SessionID + ", not the caller's session");
        }
        store.closeSession(c.session.id);
        return null;
    }

    /** CheckSecurity {UserName, ServiceName, MethodName} -> Boolean from the permission table. */
    Object checkSecurity(Call c) throws Refusal {
        String name = c.need("UserName");
        Store.User u = store.user(name);
        if (u == null) throw new Refusal("Unknown user " + name);
        if (u != c.session.user && !c.session.user.Admin) {
            throw new Refusal("User " + c.session.userName() + " may not check the permissions of user " + u.UserName);
        }
        return store.permitted(u, c.need("ServiceName"), c.need("MethodName"));
    }

    /** CompaniesPerUser {UserName} -> the user's companies, each with the branches the user may use. */
    Object companiesPerUser(Call c) throws Refusal {
        String name = c.str("UserName");
        if (blank(name)) throw new Refusal("No user name given");
        Store.User u = store.user(name);
        if (u == null) throw new Refusal("Unknown user " + name);
        List<UserCompany> out = new ArrayList<>();
        for (Store.Access acc : u.Companies) {
            UserCompany uc = new UserCompany();
            uc.CompanyName = store.company(acc.CompanyName).CompanyName;
            uc.DefaultCo = uc.CompanyName.equalsIgnoreCase(u.DefaultCompany);
            uc.BranchList = store.branchesFor(u, acc);
            out.add(uc);
        }
        return out;
    }

    /** GetCompanyBranchList {CompanyName} -> all branches of it; blank: the session's company; "%": every company. */
    Object companyBranchList(Call c) throws Refusal {
        String name = c.str("CompanyName");
        if (blank(name)) name = c.session.companyName;
        List<Store.Branch> out = new ArrayList<>();
        if (name.equals("%")) {
            for (Store.Company co : store.companies.values()) out.addAll(co.Branches);
            return out;
        }
        Store.Company co = store.company(name);
        if (co == null) throw new Refusal("Unknown company " + name);
        out.addAll(co.Branches);
        return out;
    }

    /** GetDateSet {} -> today's period and financial year (monthly periods from the seed's YearStartMonth). */
    Object dateSet(Call c) {
        LocalDateTime now = LocalDateTime.now();
        LocalDate today = now.toLocalDate();
        int startMonth = Math.max(1, Math.min(12, dates.YearStartMonth));
        LocalDate yearStart = LocalDate.of(today.getMonthValue() >= startMonth ? today.getYear() : today.getYear() - 1, startMonth, 1);
        LocalDate yearEnd = yearStart.plusYears(1).minusDays(1);
        int period = (today.getYear() - yearStart.getYear()) * 12 + today.getMonthValue() - startMonth + 1;
        DateTimeFormatter day = DateTimeFormatter.ISO_LOCAL_DATE;
        AFCDateSet d = new AFCDateSet();
        d.PeriodType = dates.PeriodType;
        d.CurrentPeriod = String.valueOf(period);
        d.CurrentYear = String.valueOf(yearEnd.getYear());
        d.CurrentFullPeriod = String.format("%d%02d", yearEnd.getYear(), period);
        d.PeriodStartDate = today.withDayOfMonth(1).format(day);
        d.PeriodEndDate = today.withDayOfMonth(today.lengthOfMonth()).format(day);
        d.YearStartDate = yearStart.format(day);
        d.YearEndDate = yearEnd.format(day);
        d.CurrentDateTime = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        return d;
    }

    private Store.App app(Call c) throws Refusal {
        String name = c.need("AppName");
        Store.App a = store.apps.get(name);
        if (a == null) throw new Refusal("Unknown application " + name);
        return a;
    }

    /** GETANDROIDCLIENTVERSION {AppName} -> the version the server hands out. */
    Object clientVersion(Call c) throws Refusal {
        return app(c).Version;
    }

    /** GETANDROIDCLIENTAPPLICATION {AppName} -> the APK's bytes. */
    Object clientApplication(Call c) throws Refusal {
        Store.App a = app(c);
        if (a.Apk == null) throw new Refusal("No APK is available for " + a.AppName);
        Path p = store.file(a.Apk);
        try {
            return new Dispatcher.Binary(APK_TYPE, Files.readAllBytes(p));
        } catch (IOException e) {
            throw new Refusal("The APK for " + a.AppName + " cannot be read: " + e.getMessage());
        }
    }
}
