// Stand-in for the host framework's client AOP type: only what this add-on calls.
package net.sf.alredor.common.client.aop;

/**
 * Told of a call that failed in transport, with the request object that was being sent.
 */
public interface ClientInterceptorTransportExceptionListener {

	void handleTransportException(Throwable e, Object requestElementObject);
}
