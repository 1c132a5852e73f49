// Stand-in for the app's application server (test/dev use only).
package stubserver;

/** A live session issued by DoLogin; kept on the server, looked up by SessionID. */
public final class Session {
    public final String id;
    public final Store.User user;
    public final String companyName;
    public final String branchName;
    public final String clientHostname;
    public final String clientIps;
    public final String clientOsuser;
    public final long loginMillis = System.currentTimeMillis();

    Session(String id, Store.User user, String companyName, String branchName,
            String clientHostname, String clientIps, String clientOsuser) {
        this.id = id;
        this.user = user;
        this.companyName = companyName;
        this.branchName = branchName;
        this.clientHostname = clientHostname;
        this.clientIps = clientIps;
        this.clientOsuser = clientOsuser;
    }

    public String userName() {
        return user.UserName;
    }
}
