package net.sf.alredor.addons.monitoring.track.bean;

import java.util.Arrays;
import java.util.UUID;

/**
 * One tracked execution: what ran, in which layer, how long and with which error. The
 * MonitoringTransactionManager places it in its thread's tree and writes it out.
 */
public class ItcbTrackBean {

	private String className;
	private String method;
	private String layerType;
	private boolean trackIfNoChild = true;
	private Throwable exception;
	private Object[] parameters;
	private String transactionId = UUID.randomUUID().toString();
	private String parentPhaseId;
	private int phaseNumber;
	private long startTime;
	private long endTime;

	public void setClassName(String className) {
		this.className = className;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setLayerType(String layerType) {
		this.layerType = layerType;
	}

	public boolean isTrackIfNoChild() {
		return trackIfNoChild;
	}

	public void setTrackIfNoChild(boolean trackIfNoChild) {
		this.trackIfNoChild = trackIfNoChild;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	public void setParameters(Object[] parameters) {
		this.parameters = parameters;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public void setParentPhaseId(String parentPhaseId) {
		this.parentPhaseId = parentPhaseId;
	}

	public void setPhaseNumber(int phaseNumber) {
		this.phaseNumber = phaseNumber;
	}

	public void start() {
		startTime = System.currentTimeMillis();
	}

	public void end() {
		endTime = System.currentTimeMillis();
	}

	/**
	 * The parent phase id, a dot, then this bean's phase number; the number alone without a parent.
	 */
	public String getCompletePhaseId() {
		return parentPhaseId == null ? String.valueOf(phaseNumber) : parentPhaseId + "." + phaseNumber;
	}

	/**
	 * The line written out for this bean.
	 */
	@Override
	public String toString() {
		StringBuilder line = new StringBuilder("transactionId=").append(transactionId)
				.append(" phaseId=").append(getCompletePhaseId()).append(" layerType=").append(layerType)
				.append(" className=").append(className).append(" method=").append(method)
				.append(" duration=").append(endTime - startTime).append("ms");
		if (exception != null) {
			line.append(" exception=").append(exception);
		}
		if (parameters != null) {
			line.append(" parameters=").append(Arrays.toString(parameters));
		}
		return line.toString();
	}
}
