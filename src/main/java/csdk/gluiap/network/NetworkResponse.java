package csdk.gluiap.network;

/** What NetworkUtils.sendRequest got: status code (-1 on failure), body, "nonce" header and the failure. */
public class NetworkResponse {
    public final int code;
    public final byte[] body;
    public final String nonce;
    public final Throwable throwable;

    public NetworkResponse(int code, byte[] body, String nonce, Throwable throwable) {
        this.code = code;
        this.body = body;
        this.nonce = nonce;
        this.throwable = throwable;
    }
}
