/*
 * String constants naming the layer a tracked call belongs to; the interceptors here store one of
 * them as each track bean's layer type.
 */
package net.sf.alredor.addons.monitoring.track.bean;

public class LayerType {

	public static String SOAPSERVER = "SOAPSERVER";
	public static String SOAPCLIENT = "SOAPCLIENT";
	public static String VAADIN = "VAADIN";
	public static String SERVICE = "SERVICE";
	public static String DAO = "DAO";
	public static String HTTPREQUEST = "HTTPREQUEST";
	public static String THREAD = "THREAD";
	public static String VAADIN_REQUEST = "VAADIN_REQUEST";
}
