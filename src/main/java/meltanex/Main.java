/*
 * Starts the program by creating MultiServerForm on the Swing event dispatch thread.
 */
package meltanex;

import javax.swing.SwingUtilities;

public class Main {

    public Main() {

    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new MultiServerForm();
            }
        });

    }
}
