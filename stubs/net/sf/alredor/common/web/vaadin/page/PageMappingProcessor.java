// Stand-in for the host framework's page mapping type: only what this add-on uses.
package net.sf.alredor.common.web.vaadin.page;

public class PageMappingProcessor {

	/**
	 * How a page is reloaded when it is changed to.
	 */
	public enum ReloadOrder {
		NO_RELOAD, RELOAD
	}
}
