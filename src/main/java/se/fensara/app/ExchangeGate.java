/*
 * Allows one byte-array exchange to be pending at a time. begin claims the slot only when it is
 * empty. finish and fail complete a future only if it is still the one held, then free the slot,
 * so a late result for a replaced or cancelled future is dropped. cancel fails whatever is
 * pending.
 */
package se.fensara.app;

import java.util.concurrent.CompletableFuture;

final class ExchangeGate {
    private CompletableFuture<byte[]> current;

    synchronized boolean begin(CompletableFuture<byte[]> next) {
        if (current != null) return false;
        current = next;
        return true;
    }

    synchronized boolean finish(CompletableFuture<byte[]> future, byte[] value) {
        if (current != future) return false;
        current = null;
        future.complete(value);
        return true;
    }

    synchronized boolean fail(CompletableFuture<byte[]> future, Exception failure) {
        if (current != future) return false;
        current = null;
        future.completeExceptionally(failure);
        return true;
    }

    synchronized void cancel(Exception failure) {
        CompletableFuture<byte[]> future = current;
        current = null;
        if (future != null) future.completeExceptionally(failure);
    }
}
