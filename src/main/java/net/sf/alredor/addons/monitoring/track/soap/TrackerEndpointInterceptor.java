/*
 * Tracks the server side of SOAP calls: handleRequest opens a bean for each incoming request,
 * takes the transaction id and parent phase id from the header attributes the client interceptor
 * writes, and makes the bean current in the MonitoringTransactionManager. Response, fault and
 * completion all go through handle, which fills in the endpoint class and operation name, records
 * fault details and ends the transaction. The manager's state is the only link between these
 * calls, so the bean opened in handleRequest must still be current when they run.
 */
package net.sf.alredor.addons.monitoring.track.soap;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import net.sf.alredor.addons.monitoring.track.MonitoringTransactionManager;
import net.sf.alredor.addons.monitoring.track.bean.ItcbTrackBean;
import net.sf.alredor.addons.monitoring.track.bean.LayerType;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.server.EndpointInterceptor;
import org.springframework.ws.soap.SoapHeader;
import org.springframework.ws.soap.SoapMessage;
import org.w3c.dom.Node;

/**
 * Server side: one bean per incoming SOAP request, closed on response or fault, or else on
 * completion, by ending the whole transaction.
 */
public class TrackerEndpointInterceptor implements EndpointInterceptor {

	protected MonitoringTransactionManager monitoringTransactionManager;
	protected String layerType;

	
	public TrackerEndpointInterceptor() {
		layerType=LayerType.SOAPSERVER;
	}
	
	public void setLayerType(String layerType) {
		this.layerType = layerType;
	}
	
	@Required
	public void setMonitoringTransactionManager(MonitoringTransactionManager monitoringTransactionManager) {
		this.monitoringTransactionManager = monitoringTransactionManager;
	}

	
	@Override
	public boolean handleFault(MessageContext messageContext, Object endpoint) throws Exception {
		handle(messageContext, endpoint, true);
		return true;
	}
	
	@Override
	public boolean handleRequest(MessageContext messageContext, Object endpoint) throws Exception {

		SoapMessage soapMessage = (SoapMessage) messageContext.getRequest();

		SoapHeader soapHeader = soapMessage.getSoapHeader();
		ItcbTrackBean itcbTrackBean = new ItcbTrackBean();
		itcbTrackBean.setLayerType(layerType);
		if(soapHeader!=null){
			String transactionId = soapHeader.getAttributeValue(Globals.HEADER_TRANSACTION_ID_QNAME);
			String parentPhaseId = soapHeader.getAttributeValue(Globals.HEADER_PHASE_ID_QNAME);
			// Missing attributes leave the new bean's default ids untouched, so a call without
			// these headers is tracked without a link to any caller.
			if(transactionId!=null){
				itcbTrackBean.setTransactionId(transactionId);
			}
			if(parentPhaseId!=null){
				itcbTrackBean.setParentPhaseId(parentPhaseId);
			}
		}
		// The bean stays current until handle ends the transaction on response, fault or
		// completion.
		monitoringTransactionManager.setCurrentTrackBean(itcbTrackBean);
		return true;
	}


	@Override
	public boolean handleResponse(MessageContext messageContext, Object endpoint) throws Exception {
		handle(messageContext, endpoint, false);
		return true;
	}


	/**
	 * Shared by response, fault and completion. It ends the transaction, not just the current
	 * bean, so nothing opened during the request stays current.
	 */
	private void handle(MessageContext messageContext, Object endpoint, boolean isFault) {
		ItcbTrackBean itcbTrackBean = monitoringTransactionManager.getCurrentTrackBean();
		
		// The endpoint's runtime class is recorded, e.g. an endpoint of class OrderEndpoint gives
		// the fully qualified name of OrderEndpoint.
		itcbTrackBean.setClassName(endpoint.getClass().getName());
		SoapMessage soapRequest = (SoapMessage) messageContext.getRequest();
		if(soapRequest!=null){
			Source source = soapRequest.getPayloadSource();
			if(source!=null && source instanceof DOMSource){
				DOMSource dom = (DOMSource) source;
				Node node = dom.getNode();
				itcbTrackBean.setMethod(node.getLocalName());
				// Fault details are recorded only inside this branch, so they need a DOM payload:
				// the fault response becomes the exception and the request the single parameter.
				if(isFault){
					SoapMessage soapResponse = (SoapMessage) messageContext.getResponse();
					itcbTrackBean.setException(new SoapRequestToString(soapResponse));
					itcbTrackBean.setParameters(new Object[] {new SoapRequestToString(soapRequest)});
				}
			}
		}
		
		monitoringTransactionManager.endTransaction();
	}

	/**
	 * Ends the transaction that neither response nor fault ended: a request with no response, or an
	 * exception not resolved into a fault, which is recorded.
	 */
	@Override
	public void afterCompletion(MessageContext messageContext, Object endpoint, Exception ex) throws Exception {
		ItcbTrackBean itcbTrackBean = monitoringTransactionManager.getCurrentTrackBean();
		if(itcbTrackBean!=null){
			// handle is called with isFault false, so the exception set here is the only error
			// detail recorded on this path.
			if(ex!=null){
				itcbTrackBean.setException(ex);
			}
			handle(messageContext, endpoint, false);
		}
	}

}
