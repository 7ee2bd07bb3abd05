package net.sf.alredor.addons.monitoring.track.portlet.interceptor;

import net.sf.alredor.addons.monitoring.track.MonitoringTransactionManager;
import net.sf.alredor.addons.monitoring.track.bean.ItcbTrackBean;
import net.sf.alredor.addons.monitoring.track.bean.LayerType;
import net.sf.alredor.common.portlet.vaadin.component.ItcbComponent;
import net.sf.alredor.common.portlet.vaadin.interceptor.page.ChangePageInterceptor;
import net.sf.alredor.common.portlet.vaadin.page.PageMappingProcessor;

import org.springframework.beans.factory.annotation.Required;

/**
 * Implémentation de {@link net.sf.alredor.common.portlet.vaadin.interceptor.page.ChangePageInterceptor}
 * 
 * Intercepter pour les changements de page vaadin pour calculer les temps passés dans l'execution
 * 
 * Il est lié au contexte de la couche vaadin
 */
public class TrackerChangePageInterceptor implements ChangePageInterceptor {

    /**
     * This class name is recorded on every bean created here.
     */
    private static final String CLASS_KEY = "net.sf.alredor.addons.monitoring.track.portlet.interceptor"
            + ".TrackerChangePageInterceptor";
    /**
     * Gestionnaire des transactions
     */
    MonitoringTransactionManager monitoringTransactionManager;

    /**
     * Setter du monitoringTransactionManager
     * 
     * @param monitoringTransactionManager
     *            monitoringTransactionManager,
     */
    @Required
    public void setMonitoringTransactionManager(MonitoringTransactionManager monitoringTransactionManager) {
        this.monitoringTransactionManager = monitoringTransactionManager;
    }

    /**
     * Intercepter non bloquant
     * 
     * @param pageRef
     *            pageRef
     * @param currentComponent
     *            currentComponent
     * @param reloadOrder
     *            reloadOrder
     * @return le bean de suivi créé, transmis aux méthodes suivantes
     */
    @Override
    public Object handleBeforeChangePage(String pageRef, ItcbComponent currentComponent,
            PageMappingProcessor.ReloadOrder reloadOrder) {
        ItcbTrackBean itcbTrackBean = new ItcbTrackBean();
        itcbTrackBean.setClassName(CLASS_KEY);
        itcbTrackBean.setLayerType(LayerType.VAADIN);
        // The bean is made current so that endCurrentTrackBean can close it later. It is also
        // returned so that the after and exception handlers receive this same instance.
        monitoringTransactionManager.setCurrentTrackBean(itcbTrackBean);
        return itcbTrackBean;
    }

    /**
     * Intercepteur pour recupèrer les informations { {@inheritDoc}
     */
    @Override
    public void handleAfterChangePage(String pageRef, ItcbComponent currentComponent,
            PageMappingProcessor.ReloadOrder reloadOrder, ExecutedAction executedAction, Object requestContextVar) {
        // The cast relies on requestContextVar being the bean returned by handleBeforeChangePage.
        // Passing any other object throws ClassCastException, and passing null fails on the next
        // line.
        ItcbTrackBean itcbTrackBean = (ItcbTrackBean) requestContextVar;
        // The method label is only built after the change, once executedAction is known.
        itcbTrackBean.setMethod("displayPage(" + pageRef + "," + reloadOrder + "," + executedAction + ")");
        itcbTrackBean.setParameters(new Object[] { executedAction });
        monitoringTransactionManager.endCurrentTrackBean();
    }

    @Override
    public void handleChangePageException(String pageRef, ItcbComponent currentComponent,
            PageMappingProcessor.ReloadOrder reloadOrder, ExecutedAction executedAction, Object requestContextVar,
            Throwable e) {
        ItcbTrackBean itcbTrackBean = (ItcbTrackBean) requestContextVar;
        itcbTrackBean.setException(e);
        // The error path reuses the normal end path, so the bean still gets its method and
        // parameters and is still ended. setException has to run first, because the bean is closed
        // inside this call.
        handleAfterChangePage(pageRef,currentComponent,reloadOrder,executedAction,requestContextVar);
    }
}
