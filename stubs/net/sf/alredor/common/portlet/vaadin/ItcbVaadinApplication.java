// Stand-in for the host framework's Vaadin application type: only what this add-on uses.
package net.sf.alredor.common.portlet.vaadin;

public class ItcbVaadinApplication {
}
