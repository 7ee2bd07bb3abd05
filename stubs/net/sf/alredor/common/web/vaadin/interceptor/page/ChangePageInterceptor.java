// Stand-in for the host framework's page change interceptor: only what this add-on overrides.
package net.sf.alredor.common.web.vaadin.interceptor.page;

import net.sf.alredor.common.web.vaadin.component.ItcbComponent;
import net.sf.alredor.common.web.vaadin.page.PageMappingProcessor;

/**
 * Called by the host framework around each page change.
 */
public interface ChangePageInterceptor {

	/**
	 * What the page change did.
	 */
	enum ExecutedAction {
		DISPLAYED, NONE
	}

	/**
	 * @return an object handed back to the after and exception handlers of the same change
	 */
	Object handleBeforeChangePage(String pageRef, ItcbComponent currentComponent,
			PageMappingProcessor.ReloadOrder reloadOrder);

	void handleAfterChangePage(String pageRef, ItcbComponent currentComponent,
			PageMappingProcessor.ReloadOrder reloadOrder, ExecutedAction executedAction, Object requestContextVar);

	void handleChangePageException(String pageRef, ItcbComponent currentComponent,
			PageMappingProcessor.ReloadOrder reloadOrder, ExecutedAction executedAction, Object requestContextVar,
			Throwable e);
}
