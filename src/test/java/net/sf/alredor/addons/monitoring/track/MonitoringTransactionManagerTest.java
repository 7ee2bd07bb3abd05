/*
 * Drives one MonitoringTransactionManager on the test thread through nested opens and ends, and
 * checks the lines it writes, read back through the TrackLog rule that captures the manager's
 * logger. Each bean is made current by open, so it becomes a child of whatever bean is still open
 * at that moment.
 */
package net.sf.alredor.addons.monitoring.track;

import static net.sf.alredor.addons.monitoring.track.TrackLog.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import net.sf.alredor.addons.monitoring.track.bean.ItcbTrackBean;

import org.junit.Rule;
import org.junit.Test;

public class MonitoringTransactionManagerTest {

	@Rule
	public TrackLog log = new TrackLog();

	private final MonitoringTransactionManager manager = new MonitoringTransactionManager();

	/**
	 * Returns the bean so a test can still change it once it is current; trackIfNoChild is read
	 * only when the bean ends, so setting it after open still counts.
	 */
	private ItcbTrackBean open(String method) {
		ItcbTrackBean bean = new ItcbTrackBean();
		bean.setMethod(method);
		manager.setCurrentTrackBean(bean);
		return bean;
	}

	@Test
	public void nestedBeansShareTheTransactionAndNumberTheirPhases() {
		open("root");
		open("first");
		manager.endCurrentTrackBean();
		open("second");
		manager.endCurrentTrackBean();
		manager.endCurrentTrackBean();

		List<String> lines = log.lines();
		assertEquals(3, lines.size());
		// Lines come out in the order beans end, so the children come before the root; the root is
		// phase 1 and each child takes the parent's running child count, giving 1.1 and then 1.2.
		String[][] expected = { { "first", "1.1" }, { "second", "1.2" }, { "root", "1" } };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i][0], field(lines.get(i), "method"));
			assertEquals(expected[i][1], field(lines.get(i), "phaseId"));
			// Every line is compared with the root's line, index 2, because children copy the
			// root's transaction id.
			assertEquals(field(lines.get(2), "transactionId"), field(lines.get(i), "transactionId"));
		}
		assertNull(manager.getCurrentTrackBean());
	}

	@Test
	public void rootKeepsTheIdsItWasGiven() {
		ItcbTrackBean root = new ItcbTrackBean();
		root.setTransactionId("caller");
		root.setParentPhaseId("2.3");
		manager.setCurrentTrackBean(root);
		open("child");
		manager.endTransaction();

		List<String> lines = log.lines();
		assertEquals("2.3.1.1", field(lines.get(0), "phaseId"));
		assertEquals("2.3.1", field(lines.get(1), "phaseId"));
		assertEquals("caller", field(lines.get(0), "transactionId"));
		assertEquals("caller", field(lines.get(1), "transactionId"));
	}

	@Test
	public void beanNotTrackedWithoutChildIsWrittenOnlyWithOne() {
		open("lone").setTrackIfNoChild(false);
		// No line is written: trackIfNoChild is false and the bean had no child.
		manager.endCurrentTrackBean();
		assertEquals(0, log.lines().size());

		open("parent").setTrackIfNoChild(false);
		open("child");
		manager.endCurrentTrackBean();
		manager.endCurrentTrackBean();
		// The child raises the parent's count to 1, so the parent is written after it, for 2
		// lines.
		assertEquals(2, log.lines().size());
		assertEquals("parent", field(log.lines().get(1), "method"));
	}

	@Test
	public void endTransactionClosesOpenBeansInnermostFirst() {
		open("root");
		open("inner");
		open("innermost");
		manager.endTransaction();

		List<String> lines = log.lines();
		assertEquals(3, lines.size());
		assertEquals("1.1.1", field(lines.get(0), "phaseId"));
		assertEquals("1.1", field(lines.get(1), "phaseId"));
		assertEquals("1", field(lines.get(2), "phaseId"));
		assertNull(manager.getCurrentTrackBean());
		// With nothing open the loop does not run, so a second call writes nothing.
		manager.endTransaction();
		assertEquals(3, log.lines().size());
	}
}
