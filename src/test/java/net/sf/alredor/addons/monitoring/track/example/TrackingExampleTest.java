/*
 * Runs the example's SOAP calls and its servlet and portlet requests against one Spring context
 * built from tracking-example.xml and shared by every test, and checks the lines the manager
 * writes, read through TrackLog. The client interceptor lives as long as the context, so tests
 * that turn off its trackLayer or sendTrackerHeader switch them back on in finally; a setting left
 * off would change every later test. The helper log.line fails unless exactly one line has the
 * given layer type.
 */
package net.sf.alredor.addons.monitoring.track.example;

import static net.sf.alredor.addons.monitoring.track.TrackLog.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import net.sf.alredor.addons.monitoring.track.MonitoringTransactionManager;
import net.sf.alredor.addons.monitoring.track.TrackLog;
import net.sf.alredor.addons.monitoring.track.bean.ItcbTrackBean;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.ws.client.WebServiceIOException;
import org.springframework.ws.soap.client.SoapFaultClientException;
import org.springframework.xml.transform.StringResult;
import org.springframework.xml.transform.StringSource;

public class TrackingExampleTest {

	/**
	 * Static so that one context serves all tests: built once in start and closed once in stop.
	 */
	private static ClassPathXmlApplicationContext context;
	private static TrackingExample example;
	private static String uri;

	@Rule
	public TrackLog log = new TrackLog();

	@BeforeClass
	public static void start() {
		context = new ClassPathXmlApplicationContext("tracking-example.xml");
		example = new TrackingExample(context);
		// The template's default URI reaches the greeting endpoint; NOWHERE is used for the
		// transport error.
		uri = example.template.getDefaultUri();
	}

	@AfterClass
	public static void stop() {
		context.close();
	}

	@Test
	public void goodCallJoinsTheServerToTheClient() {
		assertEquals("Hello Alice", example.greet(uri, "Alice").text);

		String client = log.line("SOAPCLIENT");
		String server = log.line("SOAPSERVER");
		assertEquals(uri, field(client, "className"));
		assertEquals("greeting", field(client, "method"));
		assertEquals(TrackingExample.GreetingEndpoint.class.getName(), field(server, "className"));
		assertEquals("greeting", field(server, "method"));
		assertEquals(field(client, "transactionId"), field(server, "transactionId"));
		// The client line is the root, phase 1, and the server line is its child, 1.1, in the same
		// transaction.
		assertEquals("1", field(client, "phaseId"));
		assertEquals("1.1", field(server, "phaseId"));
	}

	@Test
	public void faultIsRecordedOnBothSides() {
		try {
			example.greet(uri, "");
			fail();
		} catch (SoapFaultClientException expected) {
		}
		for (String line : new String[] { log.line("SOAPCLIENT"), log.line("SOAPSERVER") }) {
			// The regex holds the fault envelope as the exception before the request envelope as
			// the only parameter, the order in which a line writes these fields.
			assertTrue(line, line.matches(".* exception=<\\S+Envelope.*No name to greet.* parameters=\\[<\\S+Envelope.*greeting.*"));
		}
	}

	@Test
	public void transportErrorRecordsTheMarshalledRequest() {
		try {
			example.greet(TrackingExample.NOWHERE, "Carol");
			fail();
		} catch (WebServiceIOException expected) {
		}
		String client = log.line("SOAPCLIENT");
		assertTrue(client, client.matches(".* exception=" + WebServiceIOException.class.getName() + ".* parameters=\\[.*<greeting .*>Carol</greeting>\\]"));
		// The server is never reached, so the client line is the only one.
		assertEquals(1, log.lines().size());
	}

	@Test
	public void withoutTrackLayerTheCallerIdsAreSent() {
		MonitoringTransactionManager manager = context.getBean(MonitoringTransactionManager.class);
		// Opens a caller bean on this thread; with trackLayer off the test expects the server to
		// join this bean's transaction as its first child, 1.1.
		manager.setCurrentTrackBean(new ItcbTrackBean());
		example.clientInterceptor.setTrackLayer(false);
		try {
			example.greet(uri, "Bob");
		} finally {
			example.clientInterceptor.setTrackLayer(true);
			// Ends the caller bean even if greet throws, so no open bean stays on this thread for
			// the next test.
			manager.endTransaction();
		}
		String server = log.line("SOAPSERVER");
		assertEquals(2, log.lines().size());
		// The caller bean ends last, so its line is index 1.
		assertEquals(field(log.lines().get(1), "transactionId"), field(server, "transactionId"));
		assertEquals("1.1", field(server, "phaseId"));
	}

	/**
	 * No reply and so no response or fault handler: the server's transaction still ends, and the
	 * next request on its thread starts a new one.
	 */
	@Test
	public void oneWayRequestEndsTheServerTransaction() {
		// With both switches off only the server writes lines, one per request.
		example.clientInterceptor.setTrackLayer(false);
		example.clientInterceptor.setSendTrackerHeader(false);
		try {
			// False because the notice endpoint sends no reply.
			assertFalse(example.template.sendSourceAndReceiveToResult(
					new StringSource("<notice xmlns=\"urn:tracking-example\"/>"), new StringResult()));
			example.greet(uri, "Bob");
		} finally {
			example.clientInterceptor.setTrackLayer(true);
			example.clientInterceptor.setSendTrackerHeader(true);
		}
		List<String> lines = log.lines();
		assertEquals(lines.toString(), 2, lines.size());
		assertEquals("notice", field(lines.get(0), "method"));
		// The second request is phase 1, a new root, not a child of the notice's bean.
		assertEquals("1", field(lines.get(1), "phaseId"));
	}

	@Test
	public void withoutHeaderTheServerStartsItsOwnTransaction() {
		example.clientInterceptor.setSendTrackerHeader(false);
		try {
			example.greet(uri, "Bob");
		} finally {
			example.clientInterceptor.setSendTrackerHeader(true);
		}
		String server = log.line("SOAPSERVER");
		// Without the header the two sides get different transaction ids and the server starts at
		// phase 1.
		assertNotEquals(field(log.line("SOAPCLIENT"), "transactionId"), field(server, "transactionId"));
		assertEquals("1", field(server, "phaseId"));
	}

	@Test
	public void webRequestsAreTracked() {
		// Empty work, so the only lines come from the interceptors themselves.
		example.webRequests(() -> {
		});
		checkRequests("web.vaadin.interceptor");
	}

	@Test
	public void portletRequestsAreTracked() {
		example.portletRequests(() -> {
		});
		checkRequests("portlet.interceptor");
	}

	/**
	 * The lines of a page change and of a failing one, each inside its request; none for the empty
	 * request.
	 */
	private void checkRequests(String interceptorPackage) {
		List<String> lines = log.lines();
		// Two lines for each request that changes a page and none for the empty one: 2 + 2 = 4.
		assertEquals(lines.toString(), 4, lines.size());
		// The page change ends inside its request, so its line comes before the request's.
		String change = lines.get(0);
		String root = lines.get(1);
		assertEquals("VAADIN", field(change, "layerType"));
		assertEquals("1.1", field(change, "phaseId"));
		assertEquals("displayPage(home,NO_RELOAD,DISPLAYED)", field(change, "method"));
		// The executed action is recorded as the only parameter.
		assertTrue(change, change.endsWith(" parameters=[DISPLAYED]"));
		assertEquals("VAADIN_REQUEST", field(root, "layerType"));
		assertEquals("1", field(root, "phaseId"));
		assertEquals("handleRequest", field(root, "method"));
		assertEquals("net.sf.alredor.addons.monitoring.track." + interceptorPackage + ".TrackerRequestInterceptor",
				field(root, "className"));
		assertEquals(field(root, "transactionId"), field(change, "transactionId"));

		// The form Throwable.toString gives: class name, colon, message.
		String failure = " exception=java.lang.IllegalStateException: No page missing";
		assertTrue(lines.get(2), lines.get(2).contains("method=displayPage(missing,RELOAD,NONE)"));
		assertTrue(lines.get(2), lines.get(2).contains(failure));
		// A line writes parameters after the exception, so ending with the failure means the
		// request line carries no parameters.
		assertTrue(lines.get(3), lines.get(3).contains("method=handleRequest") && lines.get(3).endsWith(failure));
	}
}
