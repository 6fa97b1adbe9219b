/*
 * Callback type that SocketCon.setCallback stores; it declares no methods.
 */
package magno.socket;

public interface SocketCallback {
}
