// Stand-in for the host framework's client AOP type: only what this add-on calls.
package net.sf.alredor.common.client.aop;

import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.client.support.interceptor.ClientInterceptor;

/**
 * A client interceptor that is handed the template it serves, once that template is set up.
 */
public interface ClientInterceptorWebserviceTemplateAware extends ClientInterceptor {

	void setWebserviceTemplate(WebServiceTemplate webServiceTemplate);
}
