package net.sf.alredor.addons.monitoring.track.soap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.springframework.ws.soap.SoapMessage;

/**
 * A SOAP message written out as text, recorded as a fault's exception or as the request parameter.
 */
public class SoapRequestToString extends Exception {

	private static final long serialVersionUID = 1L;

	public SoapRequestToString(SoapMessage soapMessage) {
		super(write(soapMessage));
	}

	private static String write(SoapMessage soapMessage) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			soapMessage.writeTo(out);
			return out.toString("UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The whole message.
	 */
	@Override
	public String toString() {
		return getMessage();
	}
}
