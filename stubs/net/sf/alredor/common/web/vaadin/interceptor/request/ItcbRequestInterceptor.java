// Stand-in for the host framework's request interceptor: only what this add-on overrides.
package net.sf.alredor.common.web.vaadin.interceptor.request;

import javax.portlet.PortletRequest;
import javax.servlet.http.HttpServletRequest;

import net.sf.alredor.common.web.vaadin.ItcbVaadinApplication;

/**
 * Called by the host framework at the start and end of each request, servlet or portlet.
 */
public interface ItcbRequestInterceptor {

	void handleRequestStart(ItcbVaadinApplication application, HttpServletRequest request);

	void handleRequestStart(ItcbVaadinApplication application, PortletRequest request);

	void handleRequestEnd(ItcbVaadinApplication application, HttpServletRequest request);

	void handleRequestEnd(ItcbVaadinApplication application, PortletRequest request);

	/**
	 * Told of an exception raised while a request is handled.
	 */
	interface ItcbRequestInterceptorExceptionListener {

		void handleExceptionOnRequest(ItcbVaadinApplication application, Throwable e);
	}
}
