// Stand-in for the host framework's Vaadin component type: only what this add-on uses.
package net.sf.alredor.common.portlet.vaadin.component;

public interface ItcbComponent {
}
