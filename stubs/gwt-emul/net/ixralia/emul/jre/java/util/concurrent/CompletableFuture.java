package java.util.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Stand-in for the browser-side CompletableFuture that GWT's JRE emulation lacks: the members that
 * this project calls, single-threaded as a browser is.
 */
public class CompletableFuture<T> {

	private boolean done;
	private T value;
	private Throwable failure;
	private final List<BiConsumer<? super T, ? super Throwable>> waiting = new ArrayList<>();

	public boolean complete(T value) {
		return settle(value, null);
	}

	public boolean completeExceptionally(Throwable failure) {
		return settle(null, failure);
	}

	private boolean settle(T value, Throwable failure) {
		if (done) {
			return false;
		}
		done = true;
		this.value = value;
		this.failure = failure;
		for (BiConsumer<? super T, ? super Throwable> action : waiting) {
			action.accept(value, failure);
		}
		waiting.clear();
		return true;
	}

	public CompletableFuture<T> whenComplete(BiConsumer<? super T, ? super Throwable> action) {
		CompletableFuture<T> next = new CompletableFuture<>();
		// A whenComplete action that throws escapes to the caller here and leaves the returned
		// future unsettled, whereas the JDK completes that future exceptionally.
		BiConsumer<T, Throwable> then = (v, e) -> {
			action.accept(v, e);
			next.settle(v, e);
		};
		if (done) {
			then.accept(value, failure);
		} else {
			waiting.add(then);
		}
		return next;
	}

}
