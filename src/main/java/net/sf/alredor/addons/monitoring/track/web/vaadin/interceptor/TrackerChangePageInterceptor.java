/*
 * Tracks each Vaadin page change as one bean: handleBeforeChangePage opens it and returns it as
 * the context object, which the framework hands back to the after or exception callback to
 * complete and end it. The bean is ended with endCurrentTrackBean, so it must still be current
 * when the after callback runs.
 */
package net.sf.alredor.addons.monitoring.track.web.vaadin.interceptor;

import net.sf.alredor.addons.monitoring.track.MonitoringTransactionManager;
import net.sf.alredor.addons.monitoring.track.bean.ItcbTrackBean;
import net.sf.alredor.addons.monitoring.track.bean.LayerType;
import net.sf.alredor.common.web.vaadin.component.ItcbComponent;
import net.sf.alredor.common.web.vaadin.interceptor.page.ChangePageInterceptor;
import net.sf.alredor.common.web.vaadin.page.PageMappingProcessor;

import org.springframework.beans.factory.annotation.Required;

public class TrackerChangePageInterceptor implements ChangePageInterceptor {

	private static final String CLASS_KEY = "net.sf.alredor.addons.monitoring.track.web.vaadin.interceptor.TrackerChangePageInterceptor";

	MonitoringTransactionManager monitoringTransactionManager;
	
	@Required
	public void setMonitoringTransactionManager(MonitoringTransactionManager monitoringTransactionManager) {
		this.monitoringTransactionManager = monitoringTransactionManager;
	}
	
	
	@Override
	public Object handleBeforeChangePage(String pageRef, ItcbComponent itcbComponent, PageMappingProcessor.ReloadOrder reloadOrder) {
		ItcbTrackBean itcbTrackBean = new ItcbTrackBean();
		itcbTrackBean.setClassName(CLASS_KEY);
		itcbTrackBean.setLayerType(LayerType.VAADIN);
		monitoringTransactionManager.setCurrentTrackBean(itcbTrackBean);
		// Returning the bean lets the after callbacks reach it without asking the manager.
		return itcbTrackBean;
	}

	@Override
	public void handleAfterChangePage(String pageRef, ItcbComponent itcbComponent, PageMappingProcessor.ReloadOrder reloadOrder, ChangePageInterceptor.ExecutedAction executedAction, Object requestContextVar) {
		ItcbTrackBean itcbTrackBean = (ItcbTrackBean)requestContextVar;
		// The method string records the navigation, e.g. pageRef home gives displayPage(home,...)
		// followed by the reload order and executed action in their string forms.
		itcbTrackBean.setMethod("displayPage("+pageRef+","+reloadOrder+","+executedAction+")");
		itcbTrackBean.setParameters(new Object[]{executedAction});
		monitoringTransactionManager.endCurrentTrackBean();
	}

	@Override
	public void handleChangePageException(String pageRef, ItcbComponent itcbComponent, PageMappingProcessor.ReloadOrder reloadOrder, ChangePageInterceptor.ExecutedAction executedAction, Object requestContextVar, Throwable throwable) {
		ItcbTrackBean itcbTrackBean = (ItcbTrackBean)requestContextVar;
		itcbTrackBean.setException(throwable);
		// Setting the exception and then delegating fills in the method and ends the bean the same
		// way as a normal change.
		handleAfterChangePage(pageRef, itcbComponent, reloadOrder, executedAction, requestContextVar);
	}
}
