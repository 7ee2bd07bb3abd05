/*
 * Qualified names of the two SOAP header attributes through which the client interceptor passes
 * the transaction and phase ids to the endpoint interceptor.
 */
package net.sf.alredor.addons.monitoring.track.soap;

import javax.xml.namespace.QName;

public class Globals {

	public static QName HEADER_TRANSACTION_ID_QNAME = new QName("http://net.sf.alredor/addons/itcb-monitoring/headers","transactionId", "itcb");

	public static QName HEADER_PHASE_ID_QNAME = new QName("http://net.sf.alredor/addons/itcb-monitoring/headers", "phaseId", "itcb");
	
}
