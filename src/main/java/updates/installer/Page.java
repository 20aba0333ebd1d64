/*
 * Contract for an installer page with one action, pageAction.
 */
package updates.installer;

public interface Page {
    void pageAction();
}
