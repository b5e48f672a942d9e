/*
 * Checked exception that carries the rejected method's name alongside its message.
 */
package se.fensara.app;

final class RpcRejectedException extends Exception {
    final String method;

    RpcRejectedException(String method, String message) {
        super(message);
        this.method = method;
    }
}
