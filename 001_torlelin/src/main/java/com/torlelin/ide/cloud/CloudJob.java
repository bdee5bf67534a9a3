/*
 * Runs work as an Eclipse Job and reports the outcome through a CompletableFuture. The job body
 * completes the future with the result or a caught exception, and it returns OK. A Listener
 * attached before scheduling covers every other ending by settling the future from a non-OK job
 * status. The scheduling rule is set only when it is not null.
 */
package com.torlelin.ide.cloud;

import com.torlelin.cloud.v2.CloudException;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

public class CloudJob {
	private static final class Listener extends JobChangeAdapter {
		private final CompletableFuture<?> future;

		Listener(CompletableFuture<?> future) {
			this.future = future;
		}

		@Override
		public void done(IJobChangeEvent event) {
			IStatus result = event.getResult();
			// An OK result means the body has already completed the future. A non-OK status
			// without an exception, such as a job cancelled before it ran, cancels the future;
			// completing a future that is already done has no effect.
			if (!result.isOK()) {
				if (result.getException() != null) {
					future.completeExceptionally(result.getException());
				} else { // canceled
					future.cancel(false);
				}
			}
		}
	}

	public static <T> CompletableFuture<T> start(String name,
			Function<IProgressMonitor, T> operation) {
		return start(name, null, operation);
	}

	public static <T> CompletableFuture<T> start(String name,
			ISchedulingRule rule,
			Function<IProgressMonitor, T> operation) {
		CompletableFuture<T> future = new CompletableFuture<>();
		Job job = Job.create(name, monitor -> {
			try {
				T result = operation.apply(monitor);
				future.complete(result);
			} catch (CloudException e) {
				future.completeExceptionally(e);
			}
			return Status.OK_STATUS;
		});
		job.addJobChangeListener(new Listener(future));
		if (rule != null) {
			job.setRule(rule);
		}
		job.schedule();
		return future;
	}

	public static <T> CompletableFuture<T> start(String name,
			Callable<T> callable) {
		return start(name, null, callable);
	}

	public static <T> CompletableFuture<T> start(String name, ISchedulingRule rule, Callable<T> callable) {
		CompletableFuture<T> future = new CompletableFuture<>();
		Job job = Job.create(name, monitor -> {
			try {
				T result = callable.call();
				future.complete(result);
			} catch (Exception e) {
				future.completeExceptionally(e);
			}
			return Status.OK_STATUS;
		});
		job.addJobChangeListener(new Listener(future));
		if (rule != null) {
			job.setRule(rule);
		}
		job.schedule();
		return future;
	}
}
