package net.sf.alredor.addons.monitoring.track.portlet.interceptor;

import javax.portlet.PortletRequest;
import javax.servlet.http.HttpServletRequest;

import net.sf.alredor.addons.monitoring.track.MonitoringTransactionManager;
import net.sf.alredor.addons.monitoring.track.bean.ItcbTrackBean;
import net.sf.alredor.addons.monitoring.track.bean.LayerType;
import net.sf.alredor.common.portlet.vaadin.ItcbVaadinApplication;
import net.sf.alredor.common.portlet.vaadin.interceptor.request.ItcbRequestInterceptor;

import org.springframework.beans.factory.annotation.Required;

/**
 * Implémentation de {@link net.sf.alredor.common.portlet.vaadin.interceptor.request.ItcbRequestInterceptor}  et
 * de la méthode de rappel {@link net.sf.alredor.common.portlet.vaadin.interceptor.request.ItcbRequestInterceptor.ItcbRequestInterceptorExceptionListener}
 * pour calculer les temps d'exécution d'une requête sur la couche vaadin
 *
 * Cette classe va servir de racine pour notre arbre des temps d'éxécution et de code erreur
 *
 * Il est lié au contexte de la couche vaadin
 */
public class TrackerRequestInterceptor implements ItcbRequestInterceptor,
        ItcbRequestInterceptor.ItcbRequestInterceptorExceptionListener {

    /**
     * This label is shared by both start overloads.
     */
    private static final String HANDLE_REQUEST = "handleRequest";
    private static final String CLASS_KEY
            = "net.sf.alredor.addons.monitoring.track.portlet.interceptor.TrackerRequestInterceptor";
    /**
     * Gestionnaire des transactions
     */
    MonitoringTransactionManager monitoringTransactionManager;

    /**
     * Setter du monitoringTransactionManager
     *
     * @param monitoringTransactionManager gestionnaire des transactions
     */
    @Required
    public void setMonitoringTransactionManager(MonitoringTransactionManager monitoringTransactionManager) {
        this.monitoringTransactionManager = monitoringTransactionManager;
    }

    /**
     * En début de traitement de la requète calcules la transaction en cours
     * { {@inheritDoc}
     */
    @Override
    public void handleRequestStart(ItcbVaadinApplication application, HttpServletRequest request) {
        ItcbTrackBean itcbTrackBean = new ItcbTrackBean();
        itcbTrackBean.setClassName(CLASS_KEY);
        itcbTrackBean.setMethod(HANDLE_REQUEST);
        itcbTrackBean.setLayerType(LayerType.VAADIN_REQUEST);
        // Unlike the change-page beans, this root bean sets trackIfNoChild to false.
        itcbTrackBean.setTrackIfNoChild(false);
        monitoringTransactionManager.setCurrentTrackBean(itcbTrackBean);
    }

    /**
     * En début de traitement de la requète calcules la transaction en cours
     * { {@inheritDoc}
     */
    @Override
    public void handleRequestStart(ItcbVaadinApplication application, PortletRequest request) {
        // This overload repeats the servlet version. Keep the two identical so that root beans
        // look the same whatever the request type.
        ItcbTrackBean itcbTrackBean = new ItcbTrackBean();
        itcbTrackBean.setClassName(CLASS_KEY);
        itcbTrackBean.setMethod(HANDLE_REQUEST);
        itcbTrackBean.setLayerType(LayerType.VAADIN_REQUEST);
        itcbTrackBean.setTrackIfNoChild(false);
        monitoringTransactionManager.setCurrentTrackBean(itcbTrackBean);
    }

    /**
     * Suppression de la transaction en cours dans le cache
     * { {@inheritDoc}
     */
    @Override
    public void handleRequestEnd(ItcbVaadinApplication application, HttpServletRequest request) {
        // This ends the whole transaction rather than just the current bean, so it must run after
        // any nested change-page handlers have finished.
        monitoringTransactionManager.endTransaction();
    }

    /**
     * Suppression de la transaction en cours dans le cache
     * { {@inheritDoc}
     */
    @Override
    public void handleRequestEnd(ItcbVaadinApplication application, PortletRequest request) {
        monitoringTransactionManager.endTransaction();
    }

    /**
     * Gestion d'exception sur la requète
     * { {@inheritDoc}
     */
    @Override
    public void handleExceptionOnRequest(ItcbVaadinApplication application, Throwable e) {
        // The exception goes to whichever bean is current at this moment, which is not necessarily
        // the root bean created in handleRequestStart. This assumes a start handler has already
        // set a current bean for this request.
        monitoringTransactionManager.getCurrentTrackBean().setException(e);
    }
}
