package net.sf.alredor.addons.monitoring.track.example;

import javax.portlet.PortletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import net.sf.alredor.addons.monitoring.track.soap.TrackerClientInterceptor;
import net.sf.alredor.addons.monitoring.track.web.vaadin.interceptor.TrackerChangePageInterceptor;
import net.sf.alredor.addons.monitoring.track.web.vaadin.interceptor.TrackerRequestInterceptor;
import net.sf.alredor.common.web.vaadin.interceptor.page.ChangePageInterceptor.ExecutedAction;
import net.sf.alredor.common.web.vaadin.page.PageMappingProcessor.ReloadOrder;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.ws.WebServiceException;
import org.springframework.ws.client.WebServiceIOException;
import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.server.endpoint.PayloadEndpoint;
import org.springframework.xml.transform.StringSource;

/**
 * Runs the add-on's jobs in the Spring context tracking-example.xml, as a user's application
 * wires them. It plays the host framework's part where no stand-in does. The manager writes the
 * tracked lines.
 */
public class TrackingExample {

	/**
	 * Where nothing listens.
	 */
	public static final String NOWHERE = "http://localhost:1/ws";

	final WebServiceTemplate template;
	final TrackerClientInterceptor clientInterceptor;
	final TrackerRequestInterceptor webRequest;
	final TrackerChangePageInterceptor webChangePage;
	final net.sf.alredor.addons.monitoring.track.portlet.interceptor.TrackerRequestInterceptor portletRequest;
	final net.sf.alredor.addons.monitoring.track.portlet.interceptor.TrackerChangePageInterceptor portletChangePage;

	public TrackingExample(ApplicationContext context) {
		template = context.getBean(WebServiceTemplate.class);
		clientInterceptor = context.getBean(TrackerClientInterceptor.class);
		webRequest = context.getBean(TrackerRequestInterceptor.class);
		webChangePage = context.getBean(TrackerChangePageInterceptor.class);
		portletRequest = context.getBean(
				net.sf.alredor.addons.monitoring.track.portlet.interceptor.TrackerRequestInterceptor.class);
		portletChangePage = context.getBean(
				net.sf.alredor.addons.monitoring.track.portlet.interceptor.TrackerChangePageInterceptor.class);
		// The host framework's client AOP hands the template, once set up, to its interceptor.
		clientInterceptor.setWebserviceTemplate(template);
	}

	/**
	 * One SOAP call, as the host framework's client AOP makes it.
	 */
	public Greeting greet(String uri, String name) {
		Greeting request = new Greeting(name);
		try {
			return (Greeting) template.marshalSendAndReceive(uri, request);
		} catch (WebServiceIOException e) {
			clientInterceptor.handleTransportException(e, request);
			throw e;
		}
	}

	/**
	 * Three servlet requests, as the web host framework runs them: a page change during which work
	 * runs, a page change that fails, and a request with nothing inside. The interceptors never read
	 * the application, the request or the component, so null stands for them, typed to pick the
	 * overload.
	 */
	public void webRequests(Runnable work) {
		HttpServletRequest request = null;
		webRequest.handleRequestStart(null, request);
		Object bean = webChangePage.handleBeforeChangePage("home", null, ReloadOrder.NO_RELOAD);
		work.run();
		webChangePage.handleAfterChangePage("home", null, ReloadOrder.NO_RELOAD, ExecutedAction.DISPLAYED, bean);
		webRequest.handleRequestEnd(null, request);

		webRequest.handleRequestStart(null, request);
		bean = webChangePage.handleBeforeChangePage("missing", null, ReloadOrder.RELOAD);
		IllegalStateException e = new IllegalStateException("No page missing");
		webChangePage.handleChangePageException("missing", null, ReloadOrder.RELOAD, ExecutedAction.NONE, bean, e);
		webRequest.handleExceptionOnRequest(null, e);
		webRequest.handleRequestEnd(null, request);

		webRequest.handleRequestStart(null, request);
		webRequest.handleRequestEnd(null, request);
	}

	/**
	 * The same three requests as portlet requests, as the portlet host framework runs them.
	 */
	public void portletRequests(Runnable work) {
		PortletRequest request = null;
		portletRequest.handleRequestStart(null, request);
		Object bean = portletChangePage.handleBeforeChangePage("home", null,
				net.sf.alredor.common.portlet.vaadin.page.PageMappingProcessor.ReloadOrder.NO_RELOAD);
		work.run();
		portletChangePage.handleAfterChangePage("home", null,
				net.sf.alredor.common.portlet.vaadin.page.PageMappingProcessor.ReloadOrder.NO_RELOAD,
				net.sf.alredor.common.portlet.vaadin.interceptor.page.ChangePageInterceptor.ExecutedAction.DISPLAYED,
				bean);
		portletRequest.handleRequestEnd(null, request);

		portletRequest.handleRequestStart(null, request);
		bean = portletChangePage.handleBeforeChangePage("missing", null,
				net.sf.alredor.common.portlet.vaadin.page.PageMappingProcessor.ReloadOrder.RELOAD);
		IllegalStateException e = new IllegalStateException("No page missing");
		portletChangePage.handleChangePageException("missing", null,
				net.sf.alredor.common.portlet.vaadin.page.PageMappingProcessor.ReloadOrder.RELOAD,
				net.sf.alredor.common.portlet.vaadin.interceptor.page.ChangePageInterceptor.ExecutedAction.NONE,
				bean, e);
		portletRequest.handleExceptionOnRequest(null, e);
		portletRequest.handleRequestEnd(null, request);

		portletRequest.handleRequestStart(null, request);
		portletRequest.handleRequestEnd(null, request);
	}

	private void print(String uri, String name) {
		try {
			System.out.println("Reply: " + greet(uri, name));
		} catch (WebServiceException e) {
			System.out.println("Error: " + e.getMessage());
		}
	}

	public static void main(String[] args) {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("tracking-example.xml");
		try {
			TrackingExample example = new TrackingExample(context);
			String uri = example.template.getDefaultUri();
			example.print(uri, "Alice");
			example.print(uri, "Bob");
			example.print(uri, "");
			example.print(NOWHERE, "Carol");
			System.out.println("Web requests:");
			example.webRequests(() -> example.print(uri, "Dave"));
			System.out.println("Portlet requests:");
			example.portletRequests(() -> example.print(uri, "Eve"));
		} finally {
			context.close();
		}
	}

	/**
	 * The request, and the reply.
	 */
	@XmlRootElement(namespace = "urn:tracking-example")
	public static class Greeting {

		@XmlValue
		public String text;

		public Greeting() {
		}

		public Greeting(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * Greets the name it is sent, and rejects an empty one.
	 */
	public static class GreetingEndpoint implements PayloadEndpoint {

		@Override
		public Source invoke(Source request) throws Exception {
			String name = ((DOMSource) request).getNode().getTextContent();
			if (name.isEmpty()) {
				throw new IllegalArgumentException("No name to greet");
			}
			return new StringSource("<greeting xmlns=\"urn:tracking-example\">Hello " + name + "</greeting>");
		}
	}

	/**
	 * Takes a one-way message: it sends no reply.
	 */
	public static class NoticeEndpoint implements PayloadEndpoint {

		@Override
		public Source invoke(Source request) {
			return null;
		}
	}
}
