/*
 * Contract for an update packet: download it, install it, and hold the Swing panel that shows it.
 */
package updates;

import javax.swing.JPanel;

public interface IUpdatePacket {
    void download();

    void install();

    JPanel getView();

    void setView(JPanel view);
}
