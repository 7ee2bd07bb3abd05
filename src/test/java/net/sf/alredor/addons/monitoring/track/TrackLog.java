package net.sf.alredor.addons.monitoring.track;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.rules.ExternalResource;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * Captures the lines that the manager writes during a test, and reads their fields.
 */
public class TrackLog extends ExternalResource {

	private final Logger logger = (Logger) LoggerFactory.getLogger(MonitoringTransactionManager.class);
	private final ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();

	@Override
	protected void before() {
		appender.start();
		logger.addAppender(appender);
	}

	@Override
	protected void after() {
		logger.detachAppender(appender);
	}

	public List<String> lines() {
		List<String> lines = new ArrayList<String>();
		for (ILoggingEvent event : appender.list) {
			lines.add(event.getFormattedMessage());
		}
		return lines;
	}

	/**
	 * The one line written for that layer type.
	 */
	public String line(String layerType) {
		List<String> found = new ArrayList<String>();
		for (String line : lines()) {
			if (layerType.equals(field(line, "layerType"))) {
				found.add(line);
			}
		}
		assertEquals("lines of " + layerType + " in " + lines(), 1, found.size());
		return found.get(0);
	}

	/**
	 * A field that holds no space, such as the ids, the layer type, the class name or the method.
	 */
	public static String field(String line, String name) {
		Matcher matcher = Pattern.compile("\\b" + name + "=(\\S+)").matcher(line);
		return matcher.find() ? matcher.group(1) : null;
	}
}
