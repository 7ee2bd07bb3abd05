/*
 * Tracks the client side of SOAP calls: each outgoing call opens a track bean in the shared
 * MonitoringTransactionManager, and a response, fault or transport exception ends it.
 * handleRequest also copies the current bean's transaction id and complete phase id into request
 * header attributes, which TrackerEndpointInterceptor reads on the server. setWebserviceTemplate
 * must run before any call, since it supplies the destination url used as class name and the
 * marshaller used on a transport exception. With trackLayer false no bean is opened or ended, and
 * the header carries the bean that is already current.
 */
package net.sf.alredor.addons.monitoring.track.soap;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import net.sf.alredor.addons.monitoring.track.MonitoringTransactionManager;
import net.sf.alredor.addons.monitoring.track.bean.ItcbTrackBean;
import net.sf.alredor.addons.monitoring.track.bean.LayerType;
import net.sf.alredor.common.client.aop.ClientInterceptorTransportExceptionListener;
import net.sf.alredor.common.client.aop.ClientInterceptorWebserviceTemplateAware;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.oxm.Marshaller;
import org.springframework.ws.client.WebServiceClientException;
import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.xml.transform.StringResult;
import org.w3c.dom.Node;

public class TrackerClientInterceptor implements ClientInterceptorWebserviceTemplateAware, ClientInterceptorTransportExceptionListener{

	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	protected MonitoringTransactionManager monitoringTransactionManager;
	protected boolean trackLayer = true;
	protected boolean sendTrackerHeader = true;
	/**
	 * Destination of the template as a string, set by setWebserviceTemplate and recorded as the
	 * class name of each tracked call; null until then.
	 */
	protected String url;
	protected String layerType;

	private Marshaller marshaller;
	
	
	@Required
	public void setMonitoringTransactionManager(MonitoringTransactionManager monitoringTransactionManager) {
		this.monitoringTransactionManager = monitoringTransactionManager;
	}
	
	public void setTrackLayer(boolean trackLayer) {
		this.trackLayer = trackLayer;
	}
	
	public void setSendTrackerHeader(boolean sendTrackerHeader) {
		this.sendTrackerHeader = sendTrackerHeader;
	}
	
	public TrackerClientInterceptor() {
		layerType=LayerType.SOAPCLIENT;
	}
	
	public void setLayerType(String layerType) {
		this.layerType = layerType;
	}

	@Override
	public boolean handleRequest(MessageContext messageContext) throws WebServiceClientException {
		ItcbTrackBean itcbTrackBean = null;
		if(trackLayer){
			itcbTrackBean = new ItcbTrackBean();
			itcbTrackBean.setLayerType(layerType);
			SoapMessage soapRequest = (SoapMessage) messageContext.getRequest();
			if(soapRequest!=null){
				Source source = soapRequest.getPayloadSource();
				itcbTrackBean.setClassName(url);
				if(source!=null && source instanceof DOMSource){
					DOMSource dom = (DOMSource) source;
					Node node = dom.getNode();
					// The payload root's local name is taken as the operation, e.g. a body rooted
					// at getOrder is tracked with method getOrder.
					itcbTrackBean.setMethod(node.getLocalName());
				}
			}
			// Making the new bean current lets the header below and the later response, fault or
			// transport handler all see it.
			monitoringTransactionManager.setCurrentTrackBean(itcbTrackBean);
		}else{
			itcbTrackBean = monitoringTransactionManager.getCurrentTrackBean();
		}
		// The endpoint stores these as its bean's transaction id and parent phase id, which links
		// the server call to this one.
		if(sendTrackerHeader){
			((SoapMessage) messageContext.getRequest()).getSoapHeader().addAttribute(Globals.HEADER_TRANSACTION_ID_QNAME, itcbTrackBean.getTransactionId());
			((SoapMessage) messageContext.getRequest()).getSoapHeader().addAttribute(Globals.HEADER_PHASE_ID_QNAME, itcbTrackBean.getCompletePhaseId());
		}

		return true;
	}

	@Override
	public boolean handleResponse(MessageContext messageContext) throws WebServiceClientException {
		if(trackLayer){
			monitoringTransactionManager.endCurrentTrackBean();
		}
		return true;
	}

	@Override
	public boolean handleFault(MessageContext messageContext) throws WebServiceClientException {
		if(trackLayer){
			ItcbTrackBean itcbTrackBean = monitoringTransactionManager.getCurrentTrackBean();
			SoapMessage soapResponse = (SoapMessage) messageContext.getResponse();
			// The fault response and the request are both wrapped as SoapRequestToString objects
			// and recorded before the bean is ended.
			itcbTrackBean.setException(new SoapRequestToString(soapResponse));
			
			SoapMessage soapRequest = (SoapMessage) messageContext.getRequest();
			itcbTrackBean.setParameters(new Object[] {new SoapRequestToString(soapRequest)});
			
			
			monitoringTransactionManager.endCurrentTrackBean();
		}
		return true;
	}

	@Override
	public void setWebserviceTemplate(WebServiceTemplate webServiceTemplate) {
		url = webServiceTemplate.getDestinationProvider().getDestination().toString();
		marshaller = webServiceTemplate.getMarshaller();
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.sf.alredor.common.client.aop.ClientInterceptorTransportExceptionListener#handleTransportException(java.lang.Throwable, java.lang.Object)
	 */
	@Override
	public void handleTransportException(Throwable e, Object requestElementObject) {
		if(trackLayer){
			ItcbTrackBean itcbTrackBean = monitoringTransactionManager.getCurrentTrackBean();
			itcbTrackBean.setException(e);
			
			// The request object is marshalled to XML so the failed call's input is recorded; a
			// marshalling error is only logged, and the StringResult, possibly empty, is still
			// stored.
			StringResult result = new StringResult();
			try {
				marshaller.marshal(requestElementObject, result);
			} catch (Throwable e1) {
				logger.error("Marshalling error on request object",e1);
			}
			
			itcbTrackBean.setParameters(new Object[] {result});
			
			monitoringTransactionManager.endCurrentTrackBean();
		}
		
	}
}
