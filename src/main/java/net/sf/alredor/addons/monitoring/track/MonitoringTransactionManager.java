package net.sf.alredor.addons.monitoring.track;

import net.sf.alredor.addons.monitoring.track.bean.ItcbTrackBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a tree of track beans per thread and writes out each bean as it ends. One instance is
 * shared by every interceptor.
 */
public class MonitoringTransactionManager {

	private static final Logger logger = LoggerFactory.getLogger(MonitoringTransactionManager.class);

	/**
	 * The current bean of each thread, linked to its open parents.
	 */
	private final ThreadLocal<Node> current = new ThreadLocal<Node>();

	/**
	 * An open bean, its parent and how many children it has had.
	 */
	private static class Node {
		final ItcbTrackBean bean;
		final Node parent;
		int children;

		Node(ItcbTrackBean bean, Node parent) {
			this.bean = bean;
			this.parent = parent;
		}
	}

	/**
	 * Starts the bean's clock and makes it current: a child of the current bean, in its
	 * transaction, or else the root of a new transaction with its own ids.
	 */
	public void setCurrentTrackBean(ItcbTrackBean itcbTrackBean) {
		Node parent = current.get();
		if (parent != null) {
			parent.children++;
			itcbTrackBean.setTransactionId(parent.bean.getTransactionId());
			itcbTrackBean.setParentPhaseId(parent.bean.getCompletePhaseId());
			itcbTrackBean.setPhaseNumber(parent.children);
		} else {
			itcbTrackBean.setPhaseNumber(1);
		}
		itcbTrackBean.start();
		current.set(new Node(itcbTrackBean, parent));
	}

	public ItcbTrackBean getCurrentTrackBean() {
		Node node = current.get();
		return node == null ? null : node.bean;
	}

	/**
	 * Stops the current bean's clock, writes it out and makes its parent current again.
	 */
	public void endCurrentTrackBean() {
		Node node = current.get();
		node.bean.end();
		// A bean that is not tracked without a child is written only if it had one.
		if (node.bean.isTrackIfNoChild() || node.children > 0) {
			logger.info("{}", node.bean);
		}
		if (node.parent == null) {
			current.remove();
		} else {
			current.set(node.parent);
		}
	}

	/**
	 * Ends every bean still open on this thread, innermost first.
	 */
	public void endTransaction() {
		while (current.get() != null) {
			endCurrentTrackBean();
		}
	}
}
