/*
 * Shows a modal dialog in which the user types or pastes a 25-character activation key, split over
 * five five-character fields, and submits it. The OK handler first asks the Checker whether the
 * key fits the product named by activationName. Only then does it send the key to the server with
 * the machine id from getMacs, after which it either stores the key and closes or shows an error
 * text next to the button. Closing the window disposes the parent frame; for the product meltaNex
 * it also closes the shared database connection and ends the process. isActivationSuccessful
 * reports whether the OK handler stored a key.
 */
package meltanex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.apache.log4j.Logger;

/**
 * Class describing activation dialog
 */
public class ActivationPanel extends JDialog {
	// gui elements 
	private JLabel aLab;
	private JLabel enterLab;
	private JLabel messageLab;
	private JTextField keyField1;
	private JTextField keyField2;
	private JTextField keyField3;
	private JTextField keyField4;
	private JTextField keyField5;
	private JButton okButt;
	private JButton insertButt;
	private JPanel compsPanel1;
	private JPanel compsPanel2;
	private JPanel compsPanel3;
	private JPanel compsPanel4;
	
	private Checker checker;
	
	private String activationName;
	/**
	 * Set to true only in CheckAction, after a "done" or "noconnection" answer; closing the window
	 * leaves it false.
	 */
	private boolean activationSuccessful;
	
	/**
	 * Disposed on both close paths and after a successful activation, so setParentFrame must be
	 * called before the dialog is shown; a null value throws there.
	 */
	private EmptyFrame parentFrame;
	
	private static final Logger logger = Logger.getLogger("Main");
	
	public ActivationPanel(Checker checker, String activationName) {
		this.checker = checker;
		this.activationName = activationName;
		activationSuccessful = false;
		
		this.setSize(500, 160);
		
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();	
		// Centres the dialog: half the screen minus half the dialog, e.g. 1920 / 2 - 500 / 2 = 710
		// on a 1920-pixel-wide screen. It uses the 160-pixel height, so the later change to 190
		// leaves the dialog 15 pixels below centre.
		setLocation(screenSize.width / 2 - this.getWidth() / 2, screenSize.height / 2 - this.getHeight() / 2);
		
		this.setTitle(Strings.getStr("activation_dialog_title"));
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.setLayout(new BoxLayout(this.getContentPane(), BoxLayout.Y_AXIS));
		this.setResizable(false);
		// Modal, so showing the dialog blocks the caller until it is disposed.
		this.setModal(true);
		
		compsPanel1 = new JPanel();
		compsPanel1.setLayout(new BoxLayout(compsPanel1, BoxLayout.X_AXIS));
		compsPanel1.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
		String aLabText = "";
		// если на доске уже есть активация или продукт - экзаменсервер,
		// пишем без указания имени продукта
		if (activationName.equals("key") || activationName.equals("meltaNex")) {
			aLabText = Strings.getStr("activation_label_1");
		} else {
			// иначе пишем по полной форме с именем продукта
			aLabText = Strings.getStrF("activation_label_2", activationName);
		}
		aLab = new JLabel(aLabText);
		// Product names longer than 80 characters get 30 extra pixels of height to make room for
		// the longer label.
		if (activationName.length() > 80) {
			this.setSize(500, 190);
		}
		compsPanel1.add(aLab);
		compsPanel1.add(Box.createHorizontalGlue());
		this.add(compsPanel1);

		
		compsPanel2 = new JPanel();
		compsPanel2.setLayout(new BoxLayout(compsPanel2, BoxLayout.X_AXIS));
		compsPanel2.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
		enterLab = new JLabel(Strings.getStr("enter_key_label"));
		compsPanel2.add(enterLab);
		compsPanel2.add(Box.createHorizontalGlue());
		insertButt = new JButton(Strings.getStr("insert_label"));
		insertButt.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// With stringFlavor the clipboard data is a String. If the clipboard holds no
					// text, UnsupportedFlavorException is thrown and ignored below.
					String clipboard = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
					// убираем всё ненужное из ключа
					clipboard = clipboard.replaceAll("[^0-9a-zA-Z]", "").toUpperCase();
					// Only exactly 25 letters and digits are accepted after cleanup, e.g.
					// "abcde-fghij-klmno-pqrst-uvwxy" becomes 25 upper-case characters. Any other
					// length returns and leaves the fields as they were.
					if (clipboard.length() != 25) {
						return;
					}
					// i takes the values 0, 5, 10, 15, 20, and the five-character chunk starting
					// at i goes to field i / 5 + 1.
					for (int i = 0; i < 25; i += 5) {
						String current = clipboard.substring(i, i + 5);
						if (i == 0) {
							keyField1.setText(current);
						}
						if (i == 5) {
							keyField2.setText(current);
						}
						if (i == 10) {
							keyField3.setText(current);
						}
						if (i == 15) {
							keyField4.setText(current);
						}
						if (i == 20) {
							keyField5.setText(current);
						}
					}
				} catch (UnsupportedFlavorException e1) {
					// do nothing
				} catch (IOException e1) {
					// Read errors are logged and the fields stay unchanged.
					logger.error(e1.getMessage(), e1);
				}
			}
		});
		compsPanel2.add(insertButt);
		this.add(compsPanel2);
		
		compsPanel3 = new JPanel();
		compsPanel3.setLayout(new BoxLayout(compsPanel3, BoxLayout.X_AXIS));
		// The maximum height of 30 keeps the key row from stretching vertically inside the
		// vertical box of the content pane.
		compsPanel3.setMaximumSize(new Dimension(500, 30));
		compsPanel3.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
		compsPanel3.add(Box.createHorizontalStrut(5));
		// setTxtField ignores its argument and builds a new field, so this assignment is what
		// stores the field.
		keyField1 = setTxtField(keyField1);
		compsPanel3.add(keyField1);
		compsPanel3.add(Box.createHorizontalStrut(5));
		keyField2 = setTxtField(keyField2);
		compsPanel3.add(keyField2);
		compsPanel3.add(Box.createHorizontalStrut(5));
		keyField3 = setTxtField(keyField3);
		compsPanel3.add(keyField3);
		compsPanel3.add(Box.createHorizontalStrut(5));
		keyField4 = setTxtField(keyField4);
		compsPanel3.add(keyField4);
		compsPanel3.add(Box.createHorizontalStrut(5));
		keyField5 = setTxtField(keyField5);
		compsPanel3.add(keyField5);
		this.add(compsPanel3, BorderLayout.NORTH);
		
		compsPanel4 = new JPanel();
		compsPanel4.setLayout(new BoxLayout(compsPanel4, BoxLayout.X_AXIS));
		compsPanel4.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
		okButt = new JButton(Strings.getStr("approve_label"));
		okButt.addActionListener(new CheckAction());
		compsPanel4.add(okButt);
		messageLab = new JLabel();
		compsPanel4.add(messageLab);
		compsPanel4.add(Box.createHorizontalGlue());
		this.add(compsPanel4);
		// Because the close operation is DISPOSE_ON_CLOSE, windowClosing runs before the dialog is
		// disposed.
		this.addWindowListener(new WindowCloseAction());
	}
	
	boolean isActivationSuccessful() {
		return activationSuccessful;
	}
	
	private JTextField setTxtField(JTextField txtField) {
		// FixedSizeDocument(5) caps each field at five characters and upper-cases input. The
		// column count of 5 only sets the preferred width.
		txtField = new JTextField(new FixedSizeDocument(5), null, 5);
		txtField.setMaximumSize(new Dimension(65, 25));
		txtField.setHorizontalAlignment(SwingConstants.CENTER);
		return txtField;
	}
	
	public EmptyFrame getParentFrame() {
		return parentFrame;
	}
	
	public void setParentFrame(EmptyFrame parentFrame) {
		this.parentFrame = parentFrame;
	}
	/** 
	 * Класс отвечает за заполнение полей ввода
	 */
	private class FixedSizeDocument extends PlainDocument {
		/**
		 * The default is always replaced by the constructor argument.
		 */
		private int max = 5;
		
		public FixedSizeDocument(int max) {
			this.max = max;
		}
		
		@Override
		public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
			// Cuts the insertion to the free space: with 3 characters present, pasting "WXYZ"
			// gives 3 + 4 > 5, so only "WX" is inserted. A full field gets an empty insertion.
			if (getLength() + str.length() > max) {
				str = str.substring(0, max - getLength());
			}
			// перевод в верхний регистр по мере ввода пользователем
			super.insertString(offs, str.toUpperCase(), a);
			
		}
	
	}
	/**
	 * Класс отвечает за действия перед закрытием окна
	 */
	private class WindowCloseAction extends WindowAdapter {
		@Override
		public void windowClosing(WindowEvent event) {
			// если активируем не экзаменсервер - закрываем только фрейм и диалог
			if (!activationName.equals("meltaNex")) {
				// For any product other than meltaNex, only the frame and this dialog close and
				// the program keeps running.
				parentFrame.dispose();
				dispose();
			} else { // иначе закрываем соединение с базой, фрейм и завершаем программу
				if (MultiServerForm.dm != null) {
					try {
						// The connection is closed through the shared static field and then set to
						// null. If closing fails, the field keeps its value and only the error is
						// logged.
						MultiServerForm.dm.connClose();
						MultiServerForm.dm = null;
					} catch (SQLException e1) {
						logger.error(e1.getMessage(), e1);
					}
				}
				parentFrame.dispose();
				// Exits whether or not the connection closed cleanly.
				System.exit(0);
			}
		}
	}
	/**
	 * Класс отвечает за действия при попытке ввода ключа
	 */
	private class CheckAction implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The fields are joined without separators; empty fields only shorten the key.
			String key = keyField1.getText() + keyField2.getText() 
				+ keyField3.getText() + keyField4.getText() + keyField5.getText();
			String uid = checker.getMacs();
			// The local validity check runs first; the server is contacted only for keys that pass
			// it.
			if (checker.checkKeyForProductValidity(activationName, key)) {
				String answer = checker.askServer("activate", key, uid);
				// A "done" reply and an "noconnection" answer both count as success, so activation
				// also completes offline. The answer passed to setKey records which case happened.
				if (answer.startsWith("<private activation=\"done\"") || answer.equals("noconnection")) {
					String activationAnswer = "done";
					if (answer.startsWith("<private activation=\"done\"")) {
						activationAnswer = "done";
					} else {
						activationAnswer = "noconnection";
					}
					checker.setKey(key, activationName, activationAnswer);
					activationSuccessful = true;
					// notify user
					MultiServerForm.mainLink.setVisible(true);
					MultiServerForm.mainLink.showBaloon("Активация проведена", "Диск активирован");
					parentFrame.dispose();
					dispose();
				} else if (answer.startsWith("<private error=\"code_003\"")) { 
					// no key found in database
					messageLab.setText(Strings.getStr("activation_message_wrong_notfound_key"));
				} else if (answer.startsWith("<private error=\"code_004\"")) { 
					// activation limit
					messageLab.setText(Strings.getStr("activation_message_limit"));
				} else if (answer.startsWith("<private error=\"code_005\"")) { 
					// key guessing
					messageLab.setText(Strings.getStr("activation_message_key_guessing"));
				} else if (answer.startsWith("<private error=\"code_002\"")) {
					// Errors code_002 to code_006 and "firewall" each map to their own message
					// text, and the dialog stays open so the key can be retried.
					messageLab.setText(Strings.getStr("activation_message_internal_error"));
				} else if (answer.startsWith("<private error=\"code_006\"")) {
					messageLab.setText(Strings.getStr("activation_message_serial_parsing"));
				} else if (answer.equals("firewall")) {
					messageLab.setText(Strings.getStr("activation_message_connection_firewall"));
				} else if (!answer.startsWith("noconnection")) {
					// Answers that start with "noconnection" but are not exactly that string fall
					// through here and show no message. Every other unrecognized answer shows the
					// generic error.
					messageLab.setText(Strings.getStr("activation_message_unknown_error"));
				}
			} else {
				// wrong key message
				messageLab.setText(Strings.getStr("activation_message_wrong_key"));
			}
		}
	}
}
