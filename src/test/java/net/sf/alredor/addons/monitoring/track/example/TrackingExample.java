package net.sf.alredor.addons.monitoring.track.example;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import net.sf.alredor.addons.monitoring.track.soap.TrackerClientInterceptor;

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

	public TrackingExample(ApplicationContext context) {
		template = context.getBean(WebServiceTemplate.class);
		clientInterceptor = context.getBean(TrackerClientInterceptor.class);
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
}
