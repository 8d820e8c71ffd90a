package csdk.gluiap;

public interface IPurchaseValidationListener {
    /** The server's reply, or the error that kept it from coming. */
    void onResponse(String reply, Throwable error);
}
