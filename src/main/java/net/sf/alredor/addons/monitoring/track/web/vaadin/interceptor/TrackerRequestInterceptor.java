/*
 * Wraps each Vaadin request, from a servlet or a portlet, in a root track bean: the start
 * callbacks open it in the MonitoringTransactionManager and the end callbacks close the whole
 * transaction, so beans opened during the request by other interceptors end with it. Exceptions
 * reported for the request are attached to whichever bean is current at that moment.
 */
package net.sf.alredor.addons.monitoring.track.web.vaadin.interceptor;

import javax.portlet.PortletRequest;
import javax.servlet.http.HttpServletRequest;

import net.sf.alredor.addons.monitoring.track.MonitoringTransactionManager;
import net.sf.alredor.addons.monitoring.track.bean.ItcbTrackBean;
import net.sf.alredor.addons.monitoring.track.bean.LayerType;
import net.sf.alredor.common.web.vaadin.ItcbVaadinApplication;
import net.sf.alredor.common.web.vaadin.interceptor.request.ItcbRequestInterceptor;

import org.springframework.beans.factory.annotation.Required;

public class TrackerRequestInterceptor implements ItcbRequestInterceptor,ItcbRequestInterceptor.ItcbRequestInterceptorExceptionListener {


	private static final String HANDLE_REQUEST = "handleRequest";

	private static final String CLASS_KEY = "net.sf.alredor.addons.monitoring.track.web.vaadin.interceptor.TrackerRequestInterceptor";

	MonitoringTransactionManager monitoringTransactionManager;

	@Required
	public void setMonitoringTransactionManager(MonitoringTransactionManager monitoringTransactionManager) {
		this.monitoringTransactionManager = monitoringTransactionManager;
	}
	
	
	
	@Override
	public void handleRequestStart(ItcbVaadinApplication application, HttpServletRequest servletRequest) {
		ItcbTrackBean itcbTrackBean = new ItcbTrackBean();
		itcbTrackBean.setClassName(CLASS_KEY);
		itcbTrackBean.setMethod(HANDLE_REQUEST);
		itcbTrackBean.setLayerType(LayerType.VAADIN_REQUEST);
		// Unlike the other beans in these files, this one has trackIfNoChild set to false.
		itcbTrackBean.setTrackIfNoChild(false);
		
		monitoringTransactionManager.setCurrentTrackBean(itcbTrackBean);
	}

	@Override
	public void handleRequestStart(ItcbVaadinApplication application, PortletRequest portletRequest) {
		ItcbTrackBean itcbTrackBean = new ItcbTrackBean();
		itcbTrackBean.setClassName(CLASS_KEY);
		itcbTrackBean.setMethod(HANDLE_REQUEST);
		itcbTrackBean.setLayerType(LayerType.VAADIN_REQUEST);
		itcbTrackBean.setTrackIfNoChild(false);
		
		monitoringTransactionManager.setCurrentTrackBean(itcbTrackBean);
	}

	@Override
	public void handleRequestEnd(ItcbVaadinApplication application, HttpServletRequest servletRequest) {
		// This calls endTransaction rather than endCurrentTrackBean, so a bean left open by a
		// failed nested call does not outlive the request.
		monitoringTransactionManager.endTransaction();
	}
	
	@Override
	public void handleRequestEnd(ItcbVaadinApplication application, PortletRequest portletRequest) {
		monitoringTransactionManager.endTransaction();
	}
	
	@Override
	public void handleExceptionOnRequest(ItcbVaadinApplication application, Throwable e) {
		// The error goes on the bean that is current when it is reported, which need not be the
		// request bean if a nested bean is still open.
		monitoringTransactionManager.getCurrentTrackBean().setException(e);
	}
	
	
}
