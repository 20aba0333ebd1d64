/*
 * Swing panel that runs a page-by-page installer, showing a message area, the current page, a
 * button row and a progress bar. The constructor stores itself in mainLink and a preferences node
 * in prefs, and setMessage writes to a static text area, so these statics work only after a
 * DiscInstaller has been built. Pages are kept in a list indexed by currentPageNum. The next
 * button runs the current page's pageAction, and nextPage advances the index, updates the buttons
 * and swaps the displayed panel.
 */
package updates.installer;

import meltanex.MultiServerForm;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import updates.AbstractUpdatePacket;

public class DiscInstaller extends JPanel {
    public JButton actionButton;
    private JButton finishButt;
    private JPanel contentPanel, buttonsPanel;
    private FirstPage firstPage = null;
    private static JTextArea text;
    private int currentPageNum;
    private ArrayList<JPanel> pages;
    private JProgressBar progressBar;
    /**
     * Static, so each new installer overwrites it with its packet's disc name.
     */
    public static String discName = "";
    private final AbstractUpdatePacket updatePacket;
    
    public DiscInstaller(AbstractUpdatePacket updatePacket)  {
        
        super();
        
        this.updatePacket = updatePacket;
        // Must follow the updatePacket assignment, since getDiscName reads that field.
        discName = getDiscName();
        
        mainLink = this;
        
        // Sets option-pane button labels in the UIManager defaults, affecting every dialog the
        // application shows afterwards.
        UIManager.put("OptionPane.okButtonText", "OK");
        UIManager.put("OptionPane.yesButtonText", "ДА");
        UIManager.put("OptionPane.noButtonText", "НЕТ");
        UIManager.put("OptionPane.cancelButtonText", "Отмена");
        
        //Preferences access
        prefs = Preferences.userRoot().node("meltaNex").node("products");
        setSize(800, 200);
        
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        //Setting location and app icon
        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the panel using the 800x200 size set above: on a 1920x1080 screen the location
        // is (560, 440).
        setLocation((dimension.width - getWidth()) / 2, (dimension.height - getHeight()) / 2);
        
        new ImageIcon(MultiServerForm.PATH+MultiServerForm.SEP+"icons"+MultiServerForm.SEP+"medium.png");
        currentPageNum = 0;
        pages = new ArrayList<>();     
        
        
        text = new JTextArea();
        text.setLineWrap(true);  // Wrap long lines
        text.setHighlighter(null);  // Disable selection highlighting
        text.setOpaque(false);  // Make the background clear
        text.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));  // Padding around the text
        text.setWrapStyleWord(true);
        text.setEditable(false);
        add(text);
        
        contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        add(contentPanel);
        
        buttonsPanel = new JPanel();
        add(buttonsPanel);
        
        PageLister pl = new PageLister();
        actionButton = new JButton("Далее");
        actionButton.addActionListener(pl);
        actionButton.setName("next");
        
        
        finishButt = new JButton("Готово");
        finishButt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
            }
        });
        finishButt.setVisible(false);
        buttonsPanel.add(finishButt);
        
        
        firstPage = new FirstPage(updatePacket, this);
        // Adding the first page here gives setPage a child at index 0 to remove; it then re-adds
        // the same panel.
        contentPanel.add(firstPage);
        pages.add(firstPage);
        // At index 0 the first branch wins even when the list holds a single page, so the next
        // button starts enabled.
        setButtons();
        setPage();
        
        progressBar = new JProgressBar(0, 100);
        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        add(progressBar);
        
        
        setVisible(true);
    }
    
    /**
     * Disables the button before running the page action so further clicks are ignored until the
     * button is re-enabled. The cast requires every panel in pages to implement Page.
     */
    private class PageLister implements ActionListener {
        
        @Override
        public void actionPerformed(ActionEvent e) {
            actionButton.setEnabled(false);            
            ((Page) pages.get(currentPageNum)).pageAction();
        }
    }
    
    public FirstPage getFirstPage() {
        return firstPage;
    }
    
    public void nextPage() {
        // There is no upper bound check: calling this on the last page makes pages.get in setPage
        // throw IndexOutOfBoundsException.
        currentPageNum++;
        
        setButtons();
        setPage();
    }
    
    private void setButtons() {
        if (currentPageNum == 0) {
            actionButton.setEnabled(true);
        } else if (currentPageNum == pages.size() - 1) {
            actionButton.setEnabled(false);
            actionButton.setVisible(false);
            finishButt.setVisible(true);
        } 
        else {
            actionButton.setEnabled(true);
        }
    }
    
    private void setPage() {
        JPanel nextPage = pages.get(currentPageNum);
        // Assumes contentPanel holds exactly one child, the current page.
        contentPanel.remove(0);
        contentPanel.add(nextPage);
        validate();
    }
    
    public void setProgress(int newValue) {
        // JProgressBar clamps the value to its 0–100 range, so 150 shows as 100.
        progressBar.setValue(newValue);
    }
    
    public int getProgress() {
        return progressBar.getValue();
    }
    private String getDiscName() {
        return updatePacket.getDiscName();
    }
    
   
   
    public static void main(String[] args) {
	//Preferences access
	Preferences.userRoot().node("meltaNex").node("products");
    }

    //Setting message on main installer page
    public static void setMessage (String message) {
        // Throws NullPointerException if called before any DiscInstaller has been constructed.
        text.setText(message);
    }
    
    /**
     * Assigned in the constructor to the user-level node meltaNex/products.
     */
    public static Preferences prefs;
    public static DiscInstaller mainLink;
}
