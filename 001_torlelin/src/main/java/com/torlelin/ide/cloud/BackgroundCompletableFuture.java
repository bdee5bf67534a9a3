/*
 * A CompletableFuture that keeps dependent work off the UI thread. When the supplied check reports
 * a UI-thread caller, thenAccept, thenApply, thenRun and thenCompose switch to their async forms
 * on the given executor; otherwise they behave as usual. supply fills the future from a task run
 * on that same executor.
 */
package com.torlelin.ide.cloud;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

class BackgroundCompletableFuture<T> extends CompletableFuture<T> {
	private final Executor executor;
	private final BooleanSupplier isRunningInUiThread;

	public BackgroundCompletableFuture(Executor executor,
			BooleanSupplier isRunningInUiThread) {
		this.executor = executor;
		this.isRunningInUiThread = isRunningInUiThread;
	}

	/**
	 * Without the switch, a stage attached on the UI thread to an already completed future would
	 * run right there. The returned stage is a plain CompletableFuture, so chaining on it is not
	 * redirected.
	 */
	@Override
	public CompletableFuture<Void> thenAccept(Consumer<? super T> action) {
		if (isRunningInUiThread.getAsBoolean()) {
			return thenAcceptAsync(action, executor);
		} else {
			return super.thenAccept(action);
		}
	}

	@Override
	public <U> CompletableFuture<U> thenApply(
			Function<? super T, ? extends U> fn) {
		if (isRunningInUiThread.getAsBoolean()) {
			return thenApplyAsync(fn, executor);
		} else {
			return super.thenApply(fn);
		}
	}

	@Override
	public CompletableFuture<Void> thenRun(Runnable action) {
		if (isRunningInUiThread.getAsBoolean()) {
			return thenRunAsync(action, executor);
		} else {
			return super.thenRun(action);
		}
	}

	@Override
	public <U> CompletableFuture<U> thenCompose(
			Function<? super T, ? extends CompletionStage<U>> fn) {
		if (isRunningInUiThread.getAsBoolean()) {
			return thenComposeAsync(fn, executor);
		} else {
			return super.thenCompose(fn);
		}
	}

	public void supply(Supplier<T> supplier) {
		executor.execute(() -> {
			// The supplier is skipped when the future was completed or cancelled before the task
			// ran. A throwing supplier completes the future exceptionally instead.
			if (!isDone()) {
				try {
					complete(supplier.get());
				} catch (Throwable ex) {
					completeExceptionally(ex);
				}
			}
		});
	}
}
