/*
 * Tests BatchJobManager's worker thread, created with a name, a check span in milliseconds and a
 * batch count. The tests expect jobs added with addToBatch to be grouped by batch key and passed
 * to the listener, full groups at once and the rest after the span. The listener here appends each
 * batch and its elapsed time under the batches lock and wakes awaitBatches. Other tests check
 * stop, interruption, idle CPU use and logging of a failing listener.
 */
package com.ls.pf.base.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ls.pf.base.common.persistence.batch.BatchJob;
import com.ls.pf.base.common.persistence.batch.BatchJobListener;
import com.ls.pf.base.common.persistence.batch.BatchJobManager;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;

public class BatchJobManagerTest {

	/**
	 * A job carrying only a key; the key may be null, as in the first test.
	 */
	static class Job implements BatchJob {
		private final Object key;

		Job(Object key) {
			this.key = key;
		}

		public Object getBatchKey() {
			return key;
		}
	}

	/** each batch handed on, with the milliseconds since the manager started */
	private final List<BatchJob[]> batches = new ArrayList<BatchJob[]>();
	private final List<Long> times = new ArrayList<Long>();
	/**
	 * Set just before start so times are measured from the thread's start.
	 */
	private long started;
	private BatchJobManager manager;

	private void start(String name, int checkSpan, int batchCount) {
		manager = new BatchJobManager(name, checkSpan, batchCount);
		manager.setJobListener(new BatchJobListener() {
			public void doJobs(BatchJob[] jobs) {
				// The listener runs on the worker thread, so both lists change under this lock,
				// which awaitBatches waits on.
				synchronized (batches) {
					batches.add(jobs);
					times.add(System.currentTimeMillis() - started);
					batches.notifyAll();
				}
			}
		});
	}

	/**
	 * Waits up to 10 seconds, rechecking every 100 ms, then asserts the exact count, so extra
	 * batches fail the test too.
	 */
	private void awaitBatches(int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		synchronized (batches) {
			while (batches.size() < count && System.currentTimeMillis() < end) {
				batches.wait(100);
			}
		}
		assertEquals(count, batches.size());
	}

	/**
	 * Finds a live thread by name; the tests rely on the worker thread carrying the manager's
	 * name.
	 */
	private static Thread thread(String name) {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (name.equals(t.getName())) {
				return t;
			}
		}
		return null;
	}

	@After
	public void stop() {
		manager.stop();
	}

	@Test
	public void fullGroupsGoAtOnceAndTheRestAfterTheirSpan() throws Exception {
		start("batch-group", 1500, 2);
		Job a1 = new Job("a"), a2 = new Job("a"), a3 = new Job("a"), none = new Job(null), b = new Job("b");
		manager.addToBatch(a1);
		manager.addToBatch(none);
		manager.addToBatch(a2);
		manager.addToBatch(b);
		manager.addToBatch(a3);
		// Before start, jobs only pile up in the pool.
		assertEquals(5, manager.getPoolSize());
		started = System.currentTimeMillis();
		manager.start();
		awaitBatches(1);
		// With batch count 2, a1 and a2 fill the "a" group and go before the 1500 ms span, in the
		// order they were added.
		assertTrue(times.get(0) < 1500);
		assertEquals(a1, batches.get(0)[0]);
		assertEquals(a2, batches.get(0)[1]);

		awaitBatches(4);
		assertEquals(0, manager.getPoolSize());
		List<Object> rest = new ArrayList<Object>();
		for (int i = 1; i < 4; i++) {
			assertEquals(1, batches.get(i).length);
			// a3, the null-key job and b each go alone once the span has passed; their order is
			// not checked.
			assertTrue(times.get(i) >= 1500);
			rest.add(batches.get(i)[0]);
		}
		assertTrue(rest.contains(none) && rest.contains(b) && rest.contains(a3));
	}

	@Test
	public void stopRunsTheBufferedJobsAndEndsTheThread() throws Exception {
		start("batch-stop", 1000, 5);
		manager.addToBatch(new Job("a"));
		manager.addToBatch(new Job("b"));
		manager.start();
		Thread t = thread("batch-stop");
		// Waits until both first jobs have been handed on, so the job added next is still buffered
		// when stop is called.
		while (manager.getPoolSize() > 0) {
			Thread.sleep(10);
		}
		manager.addToBatch(new Job("a"));
		manager.stop();
		t.join(5000);
		assertFalse(t.isAlive());
		assertEquals(2, batches.size());
		// Two batches holding three jobs means stop delivered the last job rather than dropping
		// it.
		assertEquals(3, batches.get(0).length + batches.get(1).length);

		start("batch-interrupt", 100, 5);
		manager.start();
		t = thread("batch-interrupt");
		// An interrupt alone must end the worker thread.
		t.interrupt();
		t.join(5000);
		assertFalse(t.isAlive());
	}

	@Test
	public void anIdleManagerWaitsItsSpan() throws Exception {
		start("batch-idle", 10, 5);
		manager.start();
		Thread.sleep(200);
		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		long id = thread("batch-idle").getId();
		long cpu = threads.getThreadCpuTime(id);
		Thread.sleep(1000);
		// CPU time is in nanoseconds. Under 20 ms of it over one second means the 10 ms span is
		// waited out, not busy-polled.
		assertTrue(threads.getThreadCpuTime(id) - cpu < 20000000L);
	}

	@Test
	public void aFailingListenerIsLogged() throws Exception {
		final List<LogRecord> records = new ArrayList<LogRecord>();
		Logger.getLogger(BatchJobManager.class.getName()).addHandler(new Handler() {
			public void publish(LogRecord record) {
				synchronized (records) {
					records.add(record);
				}
			}

			public void flush() {
			}

			public void close() {
			}
		});
		// Batch count 1 makes the single job a full group, sent at once to a listener that throws.
		manager = new BatchJobManager("batch-fail", 100, 1);
		manager.setJobListener(new BatchJobListener() {
			public void doJobs(BatchJob[] jobs) {
				throw new IllegalStateException("refused");
			}
		});
		manager.addToBatch(new Job("a"));
		manager.start();
		// Polls up to 500 times at 10 ms for the log record.
		for (int i = 0; i < 500 && records.isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertEquals(Level.SEVERE, records.get(0).getLevel());
	}
}
