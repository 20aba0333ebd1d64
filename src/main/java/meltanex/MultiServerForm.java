/*
 * Builds and runs the server's main dialog. The constructor resolves the application folder, opens
 * the database, runs the Checker's activation and limit checks, and starts the pinger, client
 * watcher, backup thread, network server and broadcaster. It then assembles the tabs and a tray
 * icon. The activations tab holds one server-deactivation button plus an activate or deactivate
 * button for each installed disc whose binary folder exists. A button's text, "активировать " or
 * "деактивировать " followed by the disc name, is how the lookup methods and the two listener
 * classes identify the disc, and every click swaps the button's listener class. Each disc status
 * change writes the database, stamps a new tree date and calls createDefaultTree, which rewrites
 * the resource tree file. State shared across all of this includes the static dm and mainLink, the
 * panel and count labels built by the constructor, and Checker.prefs, which holds the server key
 * and the per-disc keys.
 */
package meltanex;

import java.awt.AWTException;
import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SplashScreen;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

import updates.UpdatePanel;

/**
 * Главное окно сервера: сведения о сервере и кнопки активации/деактивации
 * сервера и дисков.
 */
public class MultiServerForm extends JDialog  {

/**
 * SystemTray.getSystemTray throws UnsupportedOperationException on platforms without tray support,
 * so this initializer fails the whole construction there.
 */
private     SystemTray systemTray = SystemTray.getSystemTray();
private     TrayIcon trayIcon;
/**
 * Shared database handle, created in the constructor and read through this static field by the
 * shutdown hook, the listeners and outside callers; it is null until the constructor reaches it.
 */
public static   DbManager dm;
private     Checker checker;
private     JTabbedPane tabbedPane;
private     JPanel panel;
private      JPanel aboutPanel;
private     JPanel buildVersionpanel;
/**
 * Assigned at the start of construction, so other code can reach the form before all its parts are
 * built.
 */
public      static MultiServerForm mainLink;
private     MultiServer server;
/**
 * Base width in pixels: the dialog is this wide and disc buttons are held at this minus 40, i.e.
 * 540 for 580.
 */
private     int nameLength = 580;
/**
 * Key used by getUsersMaxCount to decrypt the database sys value; it must be set through
 * setShortKey before that method first runs (the constructor reaches it via createAboutPanel),
 * otherwise shortKey.getBytes() throws NullPointerException.
 */
private     String shortKey;
private     Pinger pinger;
private     Backupper backupper;
private     MultiserverBroadcast broadcast;

    /**
     * Possible return values of getOsType; after construction currentOS holds one of them.
     */
    private final static String OS_WIN = "win";
    private final static String OS_NIX = "nix";
    private final static String OS_MAC = "mac";
    private final static String OS_SOL = "sol";
    private final static String OS_UNKNOWN = "unknown";
    private String currentOS = "";
    /**
     * User counts last read from the database and shown in the about tab next to the licensed
     * maximum; -1 when the count query failed.
     */
    private int currentStudentsCount = 0;
    private int currentTeachersCount = 0;
    private JLabel currentTeachersCountLab = null;
    private JLabel currentStudentsCountLab = null;
    /**
     * Tree date in epoch milliseconds as read from or written to the database by the last
     * createDefaultTree call.
     */
    long lastTreeUpdate = 0;
    public static String SEP = System.getProperty("file.separator", File.separator);
    /**
     * Application folder ending in SEP, resolved at the start of the constructor.
     */
    public static String PATH = "";
    
    private JTextField buildVersionField;
    /**
     * First eight characters of the version bundle's HG entry, shown beside the build number.
     */
    private final String buildHash;
    /**
     * Shown as a tab only while dm.hasEGE() is true; see toggleUpdatePanelTab.
     */
    private UpdatePanel updatePanel;
    private final static Logger logger = Logger.getLogger("Main");
    public static String buildVersion;
    
    /**
     * Конструктор главной страницы.
     */
    public MultiServerForm(){
        
        // PATH becomes the working directory when MeltaNex.jar lies there; otherwise it is derived
        // from the class path below.
        String classPath = System.getProperty("java.class.path");
        PATH = System.getProperty("user.dir") + SEP;
        
        logger.info("on that system classPath: " + classPath);
        // With a class path such as dir\classes;lib\a.jar the first entry not ending in .jar is
        // taken, giving PATH dir\ ; a class path without ';' is used whole. If the chosen string
        // contains no SEP, lastIndexOf returns -1 and PATH becomes the empty string.
        if (!(new File(PATH + "MeltaNex.jar").exists())) {
            if (classPath.contains(";")) {
                String[] temp = classPath.split(";");
                
                for (int i = 0; i < temp.length; i++) {
                    if (!temp[i].endsWith(".jar")) {
                        classPath = temp[i];
                        break;
                    }
                }
            }
            PATH = classPath.substring(0, classPath.lastIndexOf(SEP) +1);
        }
        logger.info("total path: " + PATH);
        
        logger.info("--------------starting Server--------------");
        logger.info("user " + System.getProperty("user.name"));

        // Published before the splash, dialogs and threads below start, so code they run can
        // already reach this form.
        mainLink = this;
        
        // With true this only checks that a splash exists; the splash is closed by the
        // showSplash(false) call near the end.
        showSplash(true);
        
        // Button captions for every later JOptionPane; they are set before any dialog in this
        // constructor can appear.
        UIManager.put("OptionPane.okButtonText", "OK");
        UIManager.put("OptionPane.yesButtonText", "ДА");
        UIManager.put("OptionPane.noButtonText", "НЕТ");
        UIManager.put("OptionPane.cancelButtonText", "Отмена");
        
        //Добавление процедуры на завершение работы
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                // The hook runs on every JVM exit, including the System.exit calls in this class,
                // so the server is stopped and the database closed on all of those paths; both are
                // null-checked because the hook is registered before either object exists.
                logger.info("Running Shutdown Hook");
                try{    
                    if (server != null) {
                        server.stopServer();
                    }
                    if (dm != null) {
                        dm.connClose(); //Закрытие соединения с БД
                    }
                }catch(SQLException ex) {
                    logger.info(ex.getMessage(), ex);    
                }   
            }
        });

        
        // getBundle throws MissingResourceException when no version bundle is on the class path,
        // and substring(0, 8) needs an HG value of at least eight characters.
        ResourceBundle versionBundle = ResourceBundle.getBundle("version");
        buildVersion = versionBundle.getString("BUILD");
        buildHash = versionBundle.getString("HG").substring(0, 8);
        
        
        logger.info("build version: " + buildVersion);

        // The database is opened before anything else reads dm; if the file is not writable the
        // user is told and the process exits with status 1, which also runs the shutdown hook.
        dm = new DbManager();
        dm.openConnection("examen.db"); //Новое подключение к БД
        logger.info("db_conn: " + dm.getConn());

        if (!dm.isWriteable()) {
            JOptionPane.showMessageDialog(rootPane, Strings.getStr("init_db_fail_dialog"),
                Strings.getStr("init_db_fail_dialog_header"), JOptionPane.ERROR_MESSAGE);
            logger.info("Cannot connect to db-file on ");
            System.exit(1);
        }
        
        // Records DbManager.path as lastUsedPath under the user preferences node meltaNex/system.
        Preferences systemRoot = Preferences.userRoot().node("meltaNex").node("system");
        systemRoot.put("lastUsedPath", DbManager.path);         
        
        // The server object is created here but started only at server.start() below, after the
        // disc buttons are built.
        server = new MultiServer(); //создание экземпляра сервера
        checker = new Checker();
        // These checks all run in this order before any background thread of this form is started.
        checker.check(); //проверки для активации сервера

        checker.checkMaxUsers(); //проверка количества пользователей в БД
        checker.checkUnfinishedAssignments(); //проверка незавершённых заданий
        checker.checkLostSharedCustomResources();
        // Amounts to PING_IN_CONTINUOUS_MODE = serverPinging, assigned before the Pinger thread
        // starts.
        if (!Checker.serverPinging) {
            Checker.PING_IN_CONTINUOUS_MODE = false;
        } else {
            Checker.PING_IN_CONTINUOUS_MODE = true;
        }
        pinger = new Pinger(); //Пингование сервера
        pinger.start();
        
        // The watcher is handed this form's server object.
        new ClientsWatcher(server).start(); //наблюдение за клиентами
        backupper = new Backupper(); //резервное копирование данных
        backupper.start();    //запуск процесса копирования
        // Writes the tree file if it is missing or not newer than the stored date;
        // generateActivateButtons may call this again after disc status changes.
        createDefaultTree(); //создание дерева ресурсов

        currentOS = getOsType();
        logger.info("OS: (" + currentOS + ") " + System.getProperty("os.name") + "  v: " + System.getProperty("os.version"));

        setTitle(Strings.getStr("main_title")); //название главной формы
        // The size is set before centering because the location uses getWidth and getHeight: 580 x
        // 206 on a 1920 x 1080 screen places the window at (670, 437).
        setSize(nameLength,206); //размеры
        setResizable(false); //запрет изменения размеров
        
        UIManager.put("ToolTip.background", new ColorUIResource(255, 247, 200)); //Добавление цвета ToolTip'у

        /* окно по центру экрана */
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((screenSize.width - getWidth()) / 2, (screenSize.height - getHeight()) / 2);
        setSize(nameLength, 206);
        // Icons are looked up under DbManager.path, not under PATH.
        setIconImage(new ImageIcon(DbManager.path + "icons" + System.getProperty("file.separator") + "medium.png").getImage());

        // Closing the window only disposes the dialog; the process keeps running and the tray icon
        // can show it again.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        ImageIcon icon = new ImageIcon(DbManager.path + "icons" + System.getProperty("file.separator") + "default.png");
        
        tabbedPane = new JTabbedPane(); //создание панели с вкладками
        // Builds the activations panel and stores it in the panel field, which getButtonByDiscName
        // and addButton search later.
        JPanel btnPanel = generateActivateButtons(); //создание панели кнопок активации
        server.start(); //включение (прослушивание) сервера

        startBroadcasting(); //включение рассылки

        aboutPanel = createAboutPanel(); //создание панели с информацией о сервере
        
        // Tab order matters: index 0 is the about tab and index 1 the activations tab, the indices
        // the tray menu items select.
        tabbedPane.addTab(Strings.getStr("about_tab"), aboutPanel); //добавление этой панели в самом начале (первой)
        // The button panel scrolls only vertically; buttons keep their fixed width.
        JScrollPane buttonPanelScroll = new JScrollPane(btnPanel);
        buttonPanelScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        tabbedPane.addTab(Strings.getStr("activations_tab"), buttonPanelScroll);

        // updatePanel must exist before toggleUpdatePanelTab, which does nothing while it is null;
        // when added, the updates tab becomes index 2.
        updatePanel = new UpdatePanel();
        toggleUpdatePanelTab();
        
        add(tabbedPane, BorderLayout.CENTER);

        //добавление в нижней части информации о версии приложения
        
        buildVersionpanel = new JPanel();
        buildVersionpanel.setLayout(new BoxLayout(buildVersionpanel, BoxLayout.X_AXIS));
        
        // The build label is a format string filled with the build number and the eight-character
        // hash.
        buildVersionField = new JTextField(String.format(Strings.getStr("build_label"),
                buildVersion, buildHash));
        buildVersionField.setFont(new Font("Times New Roman", Font.ITALIC, 10));
        buildVersionField.setMaximumSize(new Dimension(50, 15));
        buildVersionField.setEditable(false);
        buildVersionField.setOpaque(false);
        buildVersionField.setBorder(null);
        
        // Glue pushes the build field to the right edge and a 2-pixel strut keeps it off the
        // border.
        buildVersionpanel.add(Box.createHorizontalGlue());
        buildVersionpanel.add(buildVersionField);
        buildVersionpanel.add(Box.createHorizontalStrut(2));
        
        add(buildVersionpanel, BorderLayout.SOUTH);
        
        //SystemTray
        trayIcon = new TrayIcon(icon.getImage(), Strings.getStr("server_traytooltip", "Сервер"));
        // Lets the icon image scale to the tray's slot size.
        trayIcon.setImageAutoSize(true);

        //окно выводится поверх остальных окон
        trayIcon.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Turning always-on-top on and off again raises the window above others without
                // leaving it pinned there.
                MultiServerForm.this.setAlwaysOnTop(true);
                if (!isVisible()) {
                    MultiServerForm.this.setVisible(true);
                }
                MultiServerForm.this.setAlwaysOnTop(false);
            }
        });

        PopupMenu popup = new PopupMenu();
        MenuItem exitItem = new MenuItem(Strings.getStr("menu_exit"));

        exitItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The shutdown steps run only when dm exists; a SQLException skips the rest of
                // them, but dispose and System.exit(0) run on every path.
                if (dm != null) {
                    try {
                        server.stopServer();
                        dm.connClose();
                        backupper.interrupt();
                        systemTray.remove(MultiServerForm.this.trayIcon);
                    } catch (SQLException ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                }
                MultiServerForm.this.dispose();
                System.exit(0);
            }
        });


        MenuItem aboutItem = new MenuItem(Strings.getStr("menu_about"));
        aboutItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Index 0 is the about tab added first in the constructor.
                MultiServerForm.this.tabbedPane.setSelectedIndex(0);
                if (!isVisible()) {
                    MultiServerForm.this.setVisible(true);
                }
            }
        });

        MenuItem activationsItem = new MenuItem(Strings.getStr("menu_activations"));
        activationsItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Index 1 is the activations tab.
                MultiServerForm.this.tabbedPane.setSelectedIndex(1);
                if (!isVisible()) { 
                    MultiServerForm.this.setVisible(true);
                }
            }
        });

        popup.add(aboutItem);
        popup.add(activationsItem);
        popup.add(exitItem);
        trayIcon.setPopupMenu(popup);
        
        try{
            // If the tray refuses the icon the error is logged and the form still opens, only
            // without its tray menu.
            systemTray.add(trayIcon);
        }catch(AWTException ex) {
            logger.error(ex.getMessage(), ex);
        }
        
        // The splash is closed before the window becomes visible.
        showSplash(false);
        
        setVisible(true);
        toFront();
    }

    /**
     * Создаёт панель с кнопкой деактивации сервера и кнопками
     * активации/деактивации установленных дисков.
     * 
     */
    private JPanel generateActivateButtons() {
        // Assigned to the field so the lookup methods find the disc buttons; children are stacked
        // vertically inside an 8-pixel empty border.
        panel = new JPanel();
            
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS)); //вертикальное расположение
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JButton deactivateServerButton = new JButton(Strings.getStr("deactivate_server_button", "деактивировать сервер"));
            
        // Minimum and maximum both 540 x 25 (with nameLength 580), so BoxLayout keeps the button
        // at that width.
        deactivateServerButton.setMinimumSize(new Dimension(nameLength - 40, 25)); // жестко задаем размеры кнопки
        deactivateServerButton.setMaximumSize(new Dimension(nameLength - 40, 25));
            
        deactivateServerButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e){
                    int userAnswer = JOptionPane.showConfirmDialog(rootPane,
                            Strings.getStr("deactivation_dialog"),
                            Strings.getStr("deactivation_dialog_header"), JOptionPane.OK_CANCEL_OPTION);
                           
                    // Only OK continues; cancel or closing the dialog aborts before any key is
                    // read.
                    if (userAnswer == JOptionPane.CANCEL_OPTION || userAnswer == JOptionPane.CLOSED_OPTION) return;
                                  
                        // The server key is read from Checker.prefs as bytes; null or empty means
                        // no activation is recorded, so the user is told and nothing changes.
                        byte[] key = Checker.prefs.getByteArray("key", null);
                        
                        if (key == null || key.length == 0) {
                            logger.info("Ошибка c ключом: key corrupted");
                            // Если не найден ключ или он поврежден
                            JOptionPane.showMessageDialog(rootPane,
                                    Strings.getStr("key_fail_dialog"));                                    
                            return;
                        }
                        
                        // The key is decrypted with the bytes of the current MAC (empty if none)
                        // and split on '_': parts[0] is sent to the remote server, parts[1] is the
                        // activation status; a decrypted text K_done gives [K, done].
                        String currentMac = checker.getTrueMac();
                        if (currentMac == null) currentMac = "";
                        RC4 rc4 = new RC4(currentMac.getBytes());
                        byte[] checkedKey = rc4.decrypt(key);
                        String keyPart = new String(checkedKey);
                        String[] parts = keyPart.split("_");
                        // Fewer than two parts means the status is missing, so deactivation stops
                        // here.
                        if (parts.length < 2) {
                            // Если в ключе нет статуса активации
                            logger.info("Ошибка деактивации: Additional Key Info missing.");
                            JOptionPane.showMessageDialog(rootPane,
                                    Strings.getStr("deactivation_failed_dialog"),
                                    Strings.getStr("deactivation_failed_dialog_header"), JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        
                        // A done status needs the activation server to answer
                        // (Checker.serverAnswering); otherwise the firewall message appears and
                        // nothing changes.
                        if (parts[1].equalsIgnoreCase("done") && !Checker.serverAnswering) {
                            logger.info("Деактивация не удалась.  No server answer awailable");
                            JOptionPane.showMessageDialog(rootPane,
                                    Strings.getStr("deactivation_failed_firewall_dialog"),
                                    Strings.getStr("deactivation_failed_firewall_dialog_header"), JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        
                        // Only a done status queries the server; for every other status the reply
                        // stays empty.
                        String server_response = "";
                        if (parts[1].equalsIgnoreCase("done")) {
                            //Запрос деактивации на сервере
                            server_response = checker.askServer("deactivate", parts[0], checker.getMacs());
                        }
                        // Deactivation goes ahead when the reply starts with the activation done
                        // tag or the status is noconnection. Status done with a confirming reply
                        // proceeds; noconnection leaves the reply empty but makes the second test
                        // false, so it proceeds; any other status gets an empty reply and fails.
                        if (!server_response.startsWith("<private activation=\"done\"")
                                && !parts[1].equalsIgnoreCase("noconnection")) {
                            // Если сервер не подтвердил деактивацию
                            logger.info("Ошибка деактивации. Server error");
                            JOptionPane.showMessageDialog(rootPane,
                                    Strings.getStr("deactivation_failed_dialog"),
                                    Strings.getStr("deactivation_failed_dialog_header"), JOptionPane.ERROR_MESSAGE);
                        } else {
                        	// Деактивируем
                            Checker.prefs.put("key", "");
                            // The stored key was cleared just above; listening stops and, after
                            // the message, the process exits, which runs the shutdown hook.
                            server.stopServer();
                            server.setRunning(false);

                            JOptionPane.showMessageDialog(rootPane,
                                    Strings.getStr("deactivation_successfull_dialog"),
                                    "", JOptionPane.INFORMATION_MESSAGE);

                            logger.info("Сервер деактивирован");

                            // Выходим из приложения
                            System.exit(0);
                        }
                    }
            });
            
            // A 10-pixel gap separates the server button from the disc buttons.
            panel.add(deactivateServerButton); //добавляем кнопку
            panel.add(Box.createVerticalStrut(10));
      
            // Raw list whose entries are LinkedHashMap rows with a product entry holding the disc
            // name.
            ArrayList discsList = null;
        
            //добавление кнопок дисков:
            try {
                // On a database error the panel returns holding only the server button.
                discsList = dm.getInstalledProducts(); //список LinkedHashMap
            } catch (SQLException ex) {
                logger.error("Проверка наличия инсталлированных дисков не удалась", ex);
                return panel;
            }
            
            // Becomes false once any disc's binary folder is missing; such a disc gets no button,
            // and the flag forces a tree rebuild after the loop.
            boolean dirsIsOkey = true;
            JButton actionButton;
            LinkedHashMap discProduct;
            String disc_name;
            boolean discActivated;
            boolean folderExists;
            String discActivationField;
            
            // проверить каждый диск - если его не активировали, то в БД выставить статус deactivated,
            // если активировали - статус active и предложить деактивировать.
            if (discsList == null || discsList.isEmpty()) {
                logger.info("Дополнительных дисков не обнаружено");
                return panel;
            }
            logger.info("checking discs activations:");
            // Sum of the numbers returned by changeDiscStatus; a nonzero total triggers the tree
            // rebuild after the loop.
            int count = 0;
            for (int j = 0; j < discsList.size(); j++) {
                discProduct = (LinkedHashMap)discsList.get(j);
                disc_name = discProduct.get("product").toString();
                // The folder name is the MD5 hex of the disc name; see discFolderExists.
                folderExists = discFolderExists(disc_name);
                // Preferences keys are limited to 80 characters, so longer names are cut to their
                // first 79 (81 characters give 79, exactly 80 stay whole); DeactivateAction builds
                // the same key. Here the value is only logged.
                discActivationField = Checker.prefs.get(disc_name.length() > 80 ? disc_name.substring(0, 79)
                        : disc_name, "");
                logger.info("Installed disc: " + disc_name);
                logger.info("key: " + (discActivationField.isEmpty() ? "none" : "present"));
                logger.info("stages of checking:");
                // The Checker's verdict decides everything below: the database status is aligned
                // with it before any button is made.
                discActivated = checker.checkDiscActivation(disc_name);
                actionButton = new JButton();
                if (!discActivated) {
                    /* count - число дисков с изменённым статусом,
                     * чтобы затем обновить дерево ресурсов.
                     */
                    logger.info("disc activated: false\n");
                    try {
                        // Moves this disc's rows from active to deactivated; a failure skips the
                        // disc entirely, leaving it without a button.
                        count += dm.changeDiscStatus(disc_name, "active", "deactivated");
                    } catch (SQLException ex) {
                        logger.error("Не удалось установить ресурсы неактивированными", ex);
                        continue;
                    }
                    
                    // A disc without its binary folder gets no button but still forces the tree
                    // rebuild.
                    if (!folderExists) {
                        dirsIsOkey = false;
                        continue;
                    }
                        
                        // ActivateAction strips exactly this prefix from the action command to
                        // recover the disc name, so the text must keep this form.
                        actionButton.setText("активировать " + disc_name); //имена присваиваются кнопкам
                        actionButton.setToolTipText(disc_name);
                        actionButton.addActionListener(new ActivateAction());
                        actionButton.setMinimumSize(new Dimension(nameLength - 40, 25));
                        actionButton.setMaximumSize(new Dimension(nameLength - 40, 25));
                        
                        panel.add(actionButton); //добавляем кнопку для диска
                    } else {
                        logger.info("disc activated: true\n");
                        try {
                            // Moves the rows from deactivated to active; on failure the disc is
                            // skipped like above.
                            count += dm.changeDiscStatus(disc_name, "deactivated", "active");
                        } catch (SQLException ex) {
                            logger.error("Не удалось установить ресурсы активированными", ex);
                            continue;
                        }
                        
                        if (!folderExists) {
                            dirsIsOkey = false;
                            continue;
                        }
                            
                            actionButton.setText("деактивировать " + disc_name);
                            actionButton.setToolTipText(disc_name);
                            actionButton.addActionListener(new DeactivateAction());
                            actionButton.setMinimumSize(new Dimension(nameLength - 35, 25));
                            actionButton.setMaximumSize(new Dimension(nameLength - 40, 25));
                            actionButton.setPreferredSize(new Dimension(nameLength - 40, 25));
                            
                            panel.add(actionButton); //добавляем кнопку для диска
                        }
                        // Reached only for discs that got a button, since every skip path uses
                        // continue.
                        actionButton.setHorizontalAlignment(JButton.LEFT);
                    }
                    // A status change or a missing folder stamps the current time as tree date,
                    // which is newer than the file, so createDefaultTree rewrites it.
                    if (count > 0 || !dirsIsOkey) {
                        //если были изменены диски, обновим дерево ресурсов
                        dm.setTreeLastModifiedDate(new Date().getTime());
                        createDefaultTree();
                    }
                    return panel; //Возвращаем панель с кнопками для выбора диска
                }
                
                /**
                 * Установить размеры кнопок в панели.
                 * 
                 * @param bp - панель, на которой находятся кнопки
                 */
                private void setActivateButtonsSizes(JPanel bp){
                    // Sets the panel to 200 pixels less than the window width and lets each button
                    // grow to the full window width at 25 pixels high; other components are left
                    // as they are.
                    bp.setSize(this.getWidth() - 200, this.getHeight());
            
                	Component[] comps = bp.getComponents();
                    for (int i=0; i<comps.length; i++) {
                        if (comps[i] instanceof JButton){
                            comps[i].setMaximumSize(new Dimension(this.getWidth(), 25));
        }
    }
                }
                
                /**
                 * Выдает длину текста в пикселях.
                * 
                 * @param text -текст, длину которого необходимо получить.
                 * @param font -шрифт.
                 * 
                 * @return -ширина текста в пикселях
                 */
                private int getTextPixelsLength(String text, Font font) {
                    // An empty anonymous subclass yields FontMetrics for the font without a
                    // component; the width of the string bounds is truncated to whole pixels.
                    FontMetrics fontMetrics = new FontMetrics(font) {};
                    Rectangle2D rect0 = fontMetrics.getStringBounds(text, null); //получаем размеры строки
                    return (int) rect0.getWidth();
                }
                
                /**
                 * Панель со сведениями о сервере.
                 * 
                 */
                private JPanel createAboutPanel() {
                	// A local panel, separate from the disc panel field: one column of four rows
                	// with name, IP, teacher and student counts.
                	JPanel panel = new JPanel();
                    panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
                    panel.setLayout(new GridLayout(4, 1));

                    // The address text is split on '/': name/addr shows name as the server and
                    // addr as the IP, and a missing piece shows empty; the list of all IPs is
                    // appended in gray when non-empty.
                    String[] serverInfo = server.getIPAdress().toString().split("/");
                    String allIps = server.getAllIps();
                    JLabel serverNameLab = new JLabel("сервер: " + (serverInfo != null && serverInfo.length > 0 ? serverInfo[0]
                            : ""));
                    JLabel serverIPLab = new JLabel("<html>IP: " + (serverInfo != null && serverInfo.length > 1 ? serverInfo[1]
                            : "") +
                            (!allIps.isEmpty()
                            ? "   <font color='gray'><i>(" + allIps + ")" : ""));

                // Each entry maps as follows: null shows 0, a positive number shows itself, and
                // zero or a negative number shows unlimited; [5, 0] gives 5 teachers and unlimited
                // students.
                String[] maxUsersArr = getUsersMaxCount();
                
                String outTeachersCount = "неограничено";
                if (maxUsersArr[0] == null) {
                    outTeachersCount = "0";
                } else if (Integer.valueOf(maxUsersArr[0]) > 0) {
                    outTeachersCount = maxUsersArr[0];
                } else if (Integer.valueOf(maxUsersArr[0]) == 0) {
                    outTeachersCount = "неограничено"; //0 у учителей = без ограничений
                }
                String outStudentsCount = "неограничено";
                if (maxUsersArr[1] == null) {
                    outStudentsCount = "0";
                } else if (Integer.valueOf(maxUsersArr[1]) > 0) {
                    outStudentsCount = maxUsersArr[1];
                } else if (Integer.valueOf(maxUsersArr[1]) == 0) {
                    outStudentsCount = "неограничено"; //0 у учеников = без ограничений
                }
                
                // Each count is -1 when its database query fails.
                currentTeachersCount = countUsersOfType("teacher");
                currentStudentsCount = countUsersOfType("student");
                // The labels are kept in fields so recountCurrentUsersOnPanel can update them
                // later.
                currentTeachersCountLab = new JLabel("учителей: " + currentTeachersCount + " / " + outTeachersCount);
                currentStudentsCountLab = new JLabel("учеников: " + currentStudentsCount + " / " + outStudentsCount);

                    panel.add(serverNameLab);
                    panel.add(serverIPLab);
                    panel.add(currentTeachersCountLab);
                    panel.add(currentStudentsCountLab);
                    
                	return panel;
                }
                
        	/**
	         * 
	         * @return number of port to be used as server port and client port.
	         */
        	public int getCurrentPort(){
        		 // Reads the static port held by MultiServer.
        		 return MultiServer.getPort(); 
        	}
        	
        	/**
	         * Set shortened key to be used  for encrypting data to be sent to 
	         * client.
	         * 
	         * @param key - shortened key
	         */
	        public void setShortKey(String key){
	            this.shortKey = key;
	        }
	        
	        /**
	         * 
	         * @return shortened key.
	         */
	        public String getShortKey(){
	            return this.shortKey;
	    }
   
	    /**
	         * Get the max users allowed on server depending by examen activation.<br>
	         * Point of failure returns <b>null</b>.
	         * index 0 is for teachers amount.<br>
	         * index 1 is for students amount.<br>
	         * @return array of teachers max count and students max count.
	         */
	        public String[] getUsersMaxCount(){
	            try {
	                // The sys bytes are decrypted with shortKey's bytes and split on '_', and the
	                // result counts only if the first part equals shortKey: decrypted K_5_0 with
	                // shortKey K returns [5, 0]. A mismatch or SQLException returns null.
	                byte[] sysKey = dm.getSys();
	                String shortKey = getShortKey();
	                RC4 rc4 = new RC4(shortKey.getBytes());
	                String string = new String(rc4.decrypt(sysKey));
	                String[] parts = string.split("_");
	                if (shortKey.equals(parts[0])) {
	                    return Arrays.copyOfRange(parts, 1, parts.length);
	                }
	            } catch (SQLException e) {
	                logger.error(e.getMessage(), e);
	            }
	            return null;
	        }
	        
                /** 
                 * возвращает максимальное кол-во пользователей выбранного типа.
                 * 0 = неограничено 
                 * 
                 * @param type тип пользователя
                 * @return макс. количество
                 */
                public Integer getMaxUserTypeCount(String type) {
                    // Returns -1 when no limits are available or the type is neither teacher nor
                    // student; Integer.valueOf throws NumberFormatException on a non-numeric
                    // entry.
                    String[] array = getUsersMaxCount();
                    if (array == null) return -1;
                	if (type.equals("teacher")) {
                        return Integer.valueOf(array[0]);
                	} else if (type.equals("student")) {
                        return Integer.valueOf(array[1]);
                	}
                return -1;
            }
            
            /**
             * 
             * @return сервер (MultiServer)
             */
            public MultiServer getServer() {
                return server;
            }
            
            /**
             * меняет название и действие кнопки диска.
             * 
             * @param discName - имя диска
             * @param action - действие (как на кнопках)
             */
            public void changeDiscButton(String discName, String action) {
                // The button is found by its disc-name text; a missing button is logged and
                // nothing changes.
                JButton button = getButtonByDiscName(discName);
                if (button == null) { //ошибка - кнопки для диска нет
                    logger.info("Error! Disc button not found for: " + discName);
                    return;
                }
                
                button.setText(action + " " + discName);
                if (action.equalsIgnoreCase("деактивировать")) {
                    // The first listener is replaced by the class matching the new action, which
                    // assumes each disc button carries exactly one listener; a button with none
                    // throws ArrayIndexOutOfBoundsException.
                    button.removeActionListener(button.getActionListeners()[0]);
                    button.addActionListener(new DeactivateAction());
            } else {    
                    button.removeActionListener(button.getActionListeners()[0]);
                    button.addActionListener(new ActivateAction());
                }
            }
            
            /**
             * Возвращает кнопку из панели, текст которой без действия
             * совпадает с данным именем диска.
             * 
             * @param discName - имя диска
             * @return - кнопка; null если такой кнопки нет
             */
            public JButton getButtonByDiscName(String discName) {
                // Walks the disc panel and strips the action word from each button's text; a match
                // needs the rest to equal discName, since contains plus equal length amounts to
                // equality. For the text деактивировать Math, Math matches and Math 2 does not.
                // replace removes every occurrence of the prefix, not only the leading one.
                logger.info("discName: " + discName);
                Component[] comps = panel.getComponents();
                String currentName;
                for (int i=0; i<comps.length; i++) {
                    if (comps[i] instanceof JButton) {
                        currentName = ((JButton)comps[i]).getText();
                        
                        logger.info("button txt: " + currentName);
                        logger.info("is equ: " + (currentName.contains(discName)&&currentName.length() == discName.length()));
                        
                        if (currentName.startsWith("деактивировать ")) {
                            currentName = currentName.replace("деактивировать ", "");
                        } else if (currentName.startsWith("активировать ")) {
                            currentName = currentName.replace("активировать ", "");
                        }
                        
                        if (currentName.contains(discName) && currentName.length() == discName.length()) {
                            return (JButton)comps[i];
                        }
                    }        
                }
                return null;
            }
            
            /**
             * возвращает текст кнопки без действия (активировать/деактивировать).
             * 
             * @param discName - имя диска
             * @return - имя на кнопке; null если такой кнопки не найдено
             */
            public String getButtonNameByDiscName(String discName) {
                JButton button = getButtonByDiscName(discName);
                if (button == null) return null;
                // The regex removes the first action word in either capitalization: at position 0
                // of деактивировать Math the second alternative matches, leaving Math after trim.
                return button.getText().replaceFirst("[Аа]ктивировать|[Дд]еактивировать", "").trim();    
            }
            
            /**
             * возвращает действие кнопки для данного имени диска.
             * null - кнопка не найдена или действие не распознано
             * 
             * @param discName
             * @return 
             */
            public String getButtonTypeByDiscName(String discName) {
                JButton button = getButtonByDiscName(discName);
                if (button == null) return null;
                // The action is the first space-separated word of the text; anything other than
                // the two known actions gives null.
                String[] buttonName = button.getText().split(" ");
                String buttonType = buttonName[0];
                
                if (buttonType.equalsIgnoreCase("активировать") || buttonType.equalsIgnoreCase("деактивировать")) {
                    return buttonType;
            }
            
                return null;
            }
            
            /**
             * Добавляет на панель кнопку
             * @param discName -- имя диска
             * @param actionType -- действие (как на кнопках)
             */
            public void addButton(String discName, String actionType) {
                // Text, size and listener follow the same scheme as generateActivateButtons; any
                // actionType other than деактивировать, ignoring case, gets ActivateAction, and
                // revalidate makes the layout place the new button.
                JButton button = new JButton(actionType.trim() + " " + discName);//имена присваиваются кнопкам
                button.setMinimumSize(new Dimension(nameLength - 40, 25)); // жестко задаем размеры кнопки
                button.setMaximumSize(new Dimension(nameLength - 40, 25));
                button.setToolTipText(discName);
                if (actionType.equalsIgnoreCase("деактивировать")) {
                    button.addActionListener(new DeactivateAction());
                } else {
                    button.addActionListener(new ActivateAction());
            }
            
                panel.add(button); //добавляем кнопку для диска
                panel.revalidate();
            }
            
            /**
             * Перезапускает рассылку
             */
            public void startBroadcasting() {
                // The old broadcaster is stopped and interrupted before a fresh one starts, so
                // repeated calls do not leave two running.
                if (broadcast != null) {
                    broadcast.setBroadcasting(false);
                    broadcast.interrupt();
            }
                broadcast = new MultiserverBroadcast();
                broadcast.start();
            }
            
            /**
             * 
             * @return the type of operating system:
             * 'win'  'nix'  'mac'  'sol'  'unknown'
             */
            public String getOsType() {
                // The tests run in this order on the lowercased os.name: windows 10 gives win, mac
                // os x gives mac, linux matches nux and gives nix, sunos gives sol, and anything
                // else gives unknown.
                String OS = System.getProperty("os.name").toLowerCase();
                if ((OS.indexOf("win")) >= 0) {
                    return OS_WIN;  //windows
                } else if (OS.indexOf("mac") >= 0) {
                    return OS_MAC;   //Mac OS
                } else if ((OS.indexOf("nix") >= 0) || (OS.indexOf("nux") >= 0) || (OS.indexOf("aix") >= 0)) {
                    return OS_NIX;   //*nix
                } else if (OS.indexOf("sunos") >= 0) {
                    return OS_SOL;   //Solaris
                } else {
                    return OS_UNKNOWN; // unknown
                }
            }
            
            /**
             * Close all connections and opened resources. That is database and
             * ports.<br/>
             * @throws SQLException 
             */
            public void closeAllResources() throws SQLException {
                // dm is null-checked because it may already have been cleared when this runs.
                server.stopServer(); //останавливаем сервер
                if (dm != null) dm.connClose(); //закрываем соединение с БД (после installerStopRequest dm уже null)
                // If the tray icon cannot be removed the process exits at once with status 0.
                try {
                    systemTray.remove(trayIcon); //удаление значка из трея
                } catch (Exception e) {
                    logger.info("tray incon cannot be removed!", e);
                    System.exit(0);
                }
            }
            
            /**
             * Finalize server resourses. Closing database i/o, tray i/o and stopping threads.
             */
            public void exit() {
            	try {
            		// The process exits only after all resources close; on a SQLException the
            		// error is logged and the process keeps running.
            		closeAllResources();
                    System.exit(0); //окончание процесса
            	} catch (SQLException e) {
                    logger.error(e.getMessage(), e);
            	}
            }

                /**
                 * Считает количество пользователей в соответствии с типом.
                 * если возникло исключение, то -1.
                 * @param type -- тип пользователя ("student", "teacher").
                 * @return количество
                 */
                private int countUsersOfType(String type) {
                    // Starts at -1 so a failed query reports -1 instead of 0.
                    int usersCount = -1;
                    try {
                        usersCount = dm.countUsersOfType(type);
                    } catch (SQLException ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                    return usersCount;
            }
            
            /**
             * Считает количество пользователей на сервере и выставляет их
             * на панель сведений о сервере.
             */
            public void recountCurrentUsersOnPanel() {
                // Uses the labels created by createAboutPanel, so it must not run before the
                // constructor has built them.
                currentStudentsCount = countUsersOfType("student");
                currentTeachersCount = countUsersOfType("teacher");

                int maxTeachersCount = getMaxUserTypeCount("teacher");
                int maxStudentCount = getMaxUserTypeCount("student");
                
                // Only 0 selects the unlimited wording; -1 (no limit data) goes through the
                // numeric format and prints -1.
                if (maxTeachersCount != 0) {
                    currentTeachersCountLab.setText(String.format(Strings.getStr("max_teachers_count"), currentTeachersCount, maxTeachersCount));
                } else {
                    currentTeachersCountLab.setText(String.format(Strings.getStr("max_teachers_count2"), currentTeachersCount, Strings.getStr("max_teachers_count_unlim")));
                }
                
                if (maxStudentCount != 0) {
                    currentStudentsCountLab.setText(String.format(Strings.getStr("max_students_count"), currentStudentsCount, maxStudentCount));
                } else {
                    currentStudentsCountLab.setText(String.format(Strings.getStr("max_students_count2"), currentStudentsCount, Strings.getStr("max_students_count_unlim")));
            }
            }
            
            /**
             * Показывает уведомление около значка в трее.
             * 
             * @param caption
             * @param text 
             */
            public void showBaloon(String caption, String text) {
                // Shows the message without an icon type.
                showBaloon(caption, text, TrayIcon.MessageType.NONE);
            }
        
            /**
             * Показывает уведомление около значка в трее с заданным типом.
             * @param caption - 
             * @param text
             * @param msgType
             */
            public void showBaloon(String caption, String text, TrayIcon.MessageType msgType) {
                logger.info("showing baloon");
                // Before the tray icon is created in the constructor, calls do nothing.
                if (trayIcon == null) return;
                trayIcon.displayMessage(caption, text, msgType);
            }
            
            /**
             * 
             * @return checker
             */
            public Checker getChecker() {
                return checker;
            }

            /**
             * Создаёт файл дерева ресурсов, если его нет или дата в БД
             * не раньше даты изменения файла.
             */
            public void createDefaultTree() {
                
                try {
                    // The file is rewritten unless it exists, the stored date is nonzero, and the
                    // stored date is strictly older than the file's modification time.
                    File treeFile = new File(DbManager.path + "tree");
                    long lastModifiedDate = 0;
                    lastTreeUpdate = dm.getTreeLastModifiedDate();

                    //проверка файла tree на существование
                    if (treeFile.exists()) {
                        lastModifiedDate = treeFile.lastModified();
                    }
                    //файл существует, дата в БД есть и она раньше даты файла - дерево актуально
                    if (lastModifiedDate != 0 && lastTreeUpdate != 0 && lastTreeUpdate - lastModifiedDate < 0) {
                        return;
                    }
                    
                    TreeXml tx = new TreeXml();
                    
                    // All resource rows go through TreeXml into one XML node, which is then
                    // written to the tree file.
                    ArrayList resourcesList = dm.getAllResInfo();
                    
                    Node result = tx.createAllMaterialsXml(resourcesList);
                    tx.createDefaultTreeFile(treeFile, result); //создание файла
                    resourcesList.clear();
                    resourcesList = null;
                    result = null;
                    // The file's own modification time becomes the stored date, so right after a
                    // write the two dates are equal.
                    dm.setTreeLastModifiedDate(treeFile.lastModified());
                    lastTreeUpdate = treeFile.lastModified();
                } catch (SQLException ex) {
                    // A database error here ends the process with status -1 after the message.
                    JOptionPane.showMessageDialog(rootPane, Strings.getStr("tree_creation_failed_dialog"),
                            Strings.getStr("tree_creation_failed_dialog_header"), JOptionPane.ERROR_MESSAGE);
                    logger.error("Не удалось создать дерево ресурсов.", ex);
                    System.exit(-1);
                }
                
            }
            
            /**
             * 
             * @return timestamp of last update of default tree.
             */
            public long getLastTreeUpdate() {
                return lastTreeUpdate;
            }
            
            /**
             * Clears a 200 x 40 rectangle at (120, 140) and draws a label that changes every five
             * frames across the three entries: frames 0-4 show the first, 5-9 the second, 10-14
             * the third, and 15 the first again.
             */
            private static void renderSplashFrame(Graphics2D g, int frame) {
                final String[] comps = {"foo", "bar", "baz"};
                g.setComposite(AlphaComposite.Clear);
                g.fillRect(120,140,200,40);
                g.setPaintMode();
                g.setColor(Color.BLACK);
                g.drawString("Loading "+comps[(frame/5)%3]+"...", 120, 150);
            }

            /**
             * Only closing has an effect: true checks for a splash and returns, false closes it;
             * when the JVM shows no splash the null is logged.
             */
            private static void showSplash(boolean isShow) {
                final SplashScreen splash = SplashScreen.getSplashScreen();
                if (splash == null) {
                    logger.info("SplashScreen.getSplashScreen() returned null");
                    return;
            }
         
                if (!isShow) splash.close();
            }

            /**
             * проверка директории бинарных файлов для конкретного диска.
             * @param discName
             * @return 
             */
            private boolean discFolderExists(String discName) {
                // Disc binaries are expected under DbManager.path/bin/ followed by the MD5 hex of
                // the disc name; an empty hash from a digest error answers false.
                // BigInteger.toString(16) drops leading zeros, so a digest starting with a zero
                // byte gives fewer than 32 digits, and the folder name must match that form.
                boolean result = false;
                discName = getHash(discName);
                if (discName == null || discName.isEmpty()) return false;
                File discFolder = new File(DbManager.path + "bin" + File.separator + discName);
                logger.info("disc folder:  " + discFolder.getPath());
                result = discFolder.exists();
                return result;
            }
            
    /**
     * Calls testT every five seconds in an endless loop; an interrupt is logged and the loop goes
     * on.
     */
    private class TestT extends Thread {

        @Override
        public void run() {
            while (true) {
                try {
                    sleep(5000);
                } catch (InterruptedException ex) {
                    logger.error(ex.getMessage(), ex);
                }
                testT();
        }
    }
            
            /**
             * Builds 102 maps in which nine keys each map to their own name, except type, which
             * maps to normal_resource, then logs the elapsed milliseconds.
             */
            public ArrayList<LinkedHashMap<String, String>> testT() {
                long start = new Date().getTime();
                ArrayList<LinkedHashMap<String, String>> alll = new ArrayList<LinkedHashMap<String, String>>();
                for (int i = 0; i < 102 ; i++) {
                    LinkedHashMap<String, String> hm = new LinkedHashMap<String, String>();
                    hm.put("id", "id");
                    hm.put("answers_count", "answers_count");
                    hm.put("chapter", "chapter");
                    hm.put("theme", "theme");
                    hm.put("id_resources", "id_resources");
                    hm.put("grade", "grade");
                    hm.put("subject", "subject");
                    hm.put("lesson", "lesson");
                    hm.put("type", "normal_resource");
                    alll.add(hm);
                }        
                long end = new Date().getTime();
                logger.info("TEST RUN: " + (end-start));
                return alll;
}
    }

    // Деактивация диска
    private class DeactivateAction implements ActionListener{
        
        public void actionPerformed(ActionEvent e){
            
            // A JButton's action command defaults to its text, so removing the deactivate prefix
            // leaves the disc name.
            String str_disc = e.getActionCommand().replaceAll("деактивировать ", "");
            
                    int userAnswer = JOptionPane.showConfirmDialog(rootPane,
                            Strings.getStrF("deactivation_confirm_dialog", str_disc),
                        Strings.getStr("deactivation_confirm_dialog_header"), JOptionPane.OK_CANCEL_OPTION);
                           
                    if (userAnswer == JOptionPane.CANCEL_OPTION || userAnswer == JOptionPane.CLOSED_OPTION) return;
        
                // получаем активационный ключ диска
                    byte[] keyBytes = Checker.prefs.getByteArray(
                            str_disc.length() > 80 ? str_disc.substring(0, 79) : str_disc, null);

                    // The disc key is looked up under the name cut to 79 characters when longer
                    // than 80, the same rule generateActivateButtons uses; decryption with the MAC
                    // and the '_' split work as for the server key, with parts[0] sent to the
                    // server and parts[1] the status.
                    String currentMac = checker.getTrueMac();
                    if (currentMac == null) currentMac = "";
                    RC4 rc4 = new RC4(currentMac.getBytes());
                    byte[] decodedKey = rc4.decrypt(keyBytes);
                    String keyPart = new String(decodedKey);
                    String[] parts = keyPart.split("_");
                    if (parts.length < 2) {
                        // если в ключе нет статуса активации диска
                        logger.info("Деактивация не удалась.  No additional key info");
                        JOptionPane.showMessageDialog(rootPane,
                                Strings.getStr("disc_deactivation_failed_dialog"),
                                Strings.getStr("disc_deactivation_failed_dialog_header"), JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                // A done status needs an answering activation server; otherwise the firewall
                // message is shown and nothing changes.
                if(parts[1].equalsIgnoreCase("done") && !Checker.serverAnswering) {
                        logger.info("Деактивация не удалась.  No server answer awailable");
                        JOptionPane.showMessageDialog(rootPane,
                                Strings.getStr("disc_deactivation_failed_firewall_dialog"),
                                Strings.getStr("disc_deactivation_failed_firewall_dialog_header"), JOptionPane.ERROR_MESSAGE);
                        return;
                }
                        String server_response = "";
                        // Only a done status queries the server; for other statuses the reply
                        // stays empty.
                        if(parts[1].equalsIgnoreCase("done")) {
                        //Запрос деактивации на сервере
                        server_response = checker.askServer("deactivate", parts[0], checker.getMacs());
                        }
                        logger.info("Disc Deactivation answer: " + server_response);
                        // Listening stays off until the end of this method and is turned back on
                        // after both the failure and the success path; the early returns above
                        // come before it is turned off.
                        server.setListening(false);

                        // Same decision as for the server key: a done reply tag or the
                        // noconnection status lets the disc deactivate, anything else fails.
                        if (!server_response.startsWith("<private activation=\"done\"")
                                && !parts[1].equalsIgnoreCase("noconnection")) {
                                //если сервер не подтвердил деактивацию,
                                // то выводим сообщение об ошибке
                            logger.info("Деактивация не удалась. Server error.");
                                JOptionPane.showMessageDialog(rootPane,
                                        Strings.getStr("disc_deactivation_failed_dialog"),
                                        Strings.getStr("disc_deactivation_failed_dialog_header"), JOptionPane.ERROR_MESSAGE);
                            } else {
                            Checker.prefs.put(
                                    str_disc.length() > 80 ? str_disc.substring(0, 79) : str_disc, "");
                            // The disc key was cleared just above; the status flip, the new tree
                            // date and the tree rebuild follow, and a SQLException here is logged
                            // while the success message is still shown.
                            try{
                                dm.changeDiscStatus(str_disc, "active", "deactivated");
                                dm.setTreeLastModifiedDate(new Date().getTime());
                                createDefaultTree();
                            } catch (SQLException ex) {
                                logger.error(ex.getMessage(), ex);
                            }
                            logger.info("Диск " + str_disc +" деактивирован");
                            JOptionPane.showMessageDialog(rootPane,
                                    Strings.getStrF("disc_deactivated_dialog",str_disc),
                                    Strings.getStr("disc_deactivated_dialog_header"), JOptionPane.INFORMATION_MESSAGE);
                            // The same button becomes an activate button: its text changes,
                            // ActivateAction is added, and this listener is removed, leaving the
                            // single listener that changeDiscButton expects.
                            String actionButtonName = "активировать " + str_disc;
                            JButton activatedButton = ((JButton)e.getSource());
                            activatedButton.setText(actionButtonName);
                            activatedButton.addActionListener(new ActivateAction());
                            MultiServerForm.this.validate();

                            activatedButton.removeActionListener(this);    
                        }
                            
                        server.setListening(true);                            
                        }        
                }

    // Показывает панель активации и при успехе отмечает кнопку диска как активированную.
    private class ActivateAction implements ActionListener{
                        
            /**
             * The window is hidden while the activation panel runs; neither path in this method
             * shows it again.
             */
            public void actionPerformed(ActionEvent e){
                
            //скрываем главное окно на время активации
            setVisible(false);
                
                // The action command is the button text, so stripping the activate prefix leaves
                // the disc name.
                String actionDisc = e.getActionCommand().replaceAll("активировать ", "");
                    
                // false means activation did not succeed, and the database and button stay
                // unchanged.
                boolean act = checker.showActivationPanel(actionDisc);
                if(!act) return; //false = не удалось активировать диск
                
                //Отмечаем диск как активированный
                try {
                    // Status flip, new tree date and rebuild happen in this order so
                    // createDefaultTree sees a stored date newer than the file.
                    dm.changeDiscStatus(actionDisc, "deactivated", "active");
                    dm.setTreeLastModifiedDate(new Date().getTime());
                    createDefaultTree();
                } catch (SQLException ex) {
                    logger.error(ex.getMessage(), ex);
                }
                
                // The button turns into a deactivate button with a DeactivateAction listener, then
                // this listener is removed so only one remains.
                String actionButtonName = "деактивировать " + actionDisc;
                JButton activatedButton = ((JButton)e.getSource());
                activatedButton.setText(actionButtonName); //присваиваем новое имя кнопки (уже активированной)
                activatedButton.addActionListener(new DeactivateAction());
                MultiServerForm.this.validate();

                activatedButton.removeActionListener(this);    
            } 
    }
        
    /**
     * перевод строки в MD5-хэш (шестнадцатеричная строка)
     *
     * @param string исходная строка
     * @return хэш строки; пустая строка при ошибке
     */
    private String getHash(String string) {
        // Stays empty when UTF-8 or MD5 is unavailable, which discFolderExists treats as no
        // folder.
        String result = "";
        try {
            byte[] bytes = string.getBytes("UTF-8");
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(bytes);
            BigInteger number = new BigInteger(1,messageDigest);
            // BigInteger with signum 1 reads the digest as a positive number; hex output has no
            // leading zeros.
            result = number.toString(16);
        } catch (UnsupportedEncodingException ex) {
            logger.info(ex);
        } catch (NoSuchAlgorithmException ex) {
            logger.info(ex);
        }
        return result;
    }
    
    /**
     * показывает вкладку обновлений, если есть ЕГЭ, иначе убирает её.
     */
    public final void toggleUpdatePanelTab() {
        // The updates tab is found by its title and added only when absent or removed only when
        // present, so repeated calls never duplicate it; nothing happens while updatePanel is
        // null.
        if (updatePanel != null) {
            int currentTabIndex = tabbedPane.indexOfTab(Strings.getStr("updates_tab"));
            logger.debug("has EGE: " + dm.hasEGE() + "  tab ind: " + currentTabIndex);
            if (dm.hasEGE()) {
                if (currentTabIndex < 0) {
                    tabbedPane.addTab(Strings.getStr("updates_tab"), updatePanel);
                }
            } else {
                if (currentTabIndex >= 0) {
                    tabbedPane.removeTabAt(currentTabIndex);
                }
            }
        }
    }

}
