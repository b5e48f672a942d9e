package se.fensara.app;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

/** Runs status reads on a worker executor and discards superseded results. */
final class AsyncStatusReads {
  private final Executor worker;
  private final Executor owner;
  private Request current;
  private long generation;
  private volatile boolean closed;

  AsyncStatusReads(Executor worker, Executor owner) {
    this.worker = worker;
    this.owner = owner;
  }

  boolean busy() {
    return current != null;
  }

  long generation() {
    return generation;
  }

  /** Invalidates the pending request and cancels it on the worker. */
  void discard() {
    generation += 1L;
    Request old = current;
    current = null;
    if (old != null) {
      try {
        worker.execute(old::cancel);
      } catch (RejectedExecutionException ignored) {
      }
    }
  }

  void close() {
    closed = true;
    discard();
  }

  /** Starts a request unless closed or one is already pending. */
  boolean start(Request request, Result result) {
    // At most one request is pending; otherwise false is returned and nothing runs.
    if (closed || current != null) return false;
    current = request;
    long accepted = generation;
    worker.execute(
        () -> {
          JSONObject value = null;
          Exception error = null;
          try {
            // A request closed before the worker reached it is not executed; its empty result is
            // still dropped by the owner check.
            if (!closed) value = request.execute();
          } catch (Exception caught) {
            error = caught;
          }
          JSONObject finalValue = value;
          Exception finalError = error;
          try {
            owner.execute(
                () -> {
                  // Drop results that were closed or superseded meanwhile.
                  if (closed || accepted != generation || current != request) return;
                  // Cleared before apply so the callback may start the next request.
                  current = null;
                  result.apply(finalValue, finalError);
                });
          } catch (RejectedExecutionException ignored) {
            // The owner no longer accepts work.
          }
        });
    return true;
  }

  interface Request {
    JSONObject execute() throws Exception;

    void cancel();
  }

  interface Result {
    void apply(JSONObject snapshot, Exception error);
  }
}
