/*
 * Update packet whose view is a DiscInstaller built around the packet itself. Installing runs that
 * installer's first-page action.
 */
package updates;

import updates.installer.DiscInstaller;

public class EgeUpdatePacket extends AbstractUpdatePacket {
    public EgeUpdatePacket(String urlPath, String discName, String discFile){
        super(urlPath, discName, discFile);
        setView(new DiscInstaller(this));
    }

    @Override
    public void install() {
        ((DiscInstaller) getView()).getFirstPage().pageAction();
    }
}
