/*
 * Panel with a check button at the top. A press builds an EgeManager, loads the list from the
 * "updateUrl" property and analyses it, then either runs the updates, whose installer panels
 * appear in the centre, or shows a message that none were found.
 */
package updates;

import meltanex.MultiServerForm;
import meltanex.Props;
import meltanex.Strings;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class UpdatePanel extends JPanel {
    private final JButton checkButt;
    private final BorderLayout borderLayout;

    public UpdatePanel() {
        this.borderLayout = new BorderLayout();
        setLayout(this.borderLayout);
        
        this.checkButt = new JButton(Strings.getStr("updates_button"));
        this.checkButt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                EgeManager m = new EgeManager(UpdatePanel.this);
                // The default "" is not a valid URL. The manager logs the failure and finds no
                // updates, so the message dialog is shown.
                m.loadUpdatesInfo(Props.getString("updateUrl", ""));
                if(m.getUpdatesInfo() != null){
                    m.analyseUpdatesInfo();
                }

                if(m.hasUpdates()){
                    // The button is off only while runUpdates downloads. That call returns once
                    // the install thread starts, so the next line re-enables it while installs may
                    // still be running.
                    UpdatePanel.this.checkButt.setEnabled(false);
                    m.runUpdates();

                    UpdatePanel.this.checkButt.setEnabled(true);
                }
                else{
                    JOptionPane.showMessageDialog(MultiServerForm.mainLink, Strings.getStr("no_ege_updates_found_dialog"), Strings.getStr("no_ege_updates_found_dialog_title"), 
                                                                                                JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });
        add(this.checkButt, BorderLayout.NORTH);
    }
    
    
}
