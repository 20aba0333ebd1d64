/*
 * Installer page that installs a downloaded disc database into the user's base, in a directory
 * chosen in a text field. pageAction checks that examen.db exists there, logs in to the local
 * server on the port from server.properties, creates installer.lock and runs the Task worker while
 * the calling thread waits on the discInstaller monitor. Task copies each resource, thumbnail,
 * info row and keyword binding of the disc's chapter into examen.db inside one transaction, sets
 * the chapter status, then commits, or rolls back on error. It then closes both connections, marks
 * the page done, deletes the lock and wakes the waiting thread.
 */
package updates.installer;

import meltanex.DbManager;
import meltanex.MultiServerForm;
import meltanex.Strings;

import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import updates.AbstractUpdatePacket;

public class FirstPage extends JPanel implements Page {

private static JTextArea text;
JTextField pathField;
JFileChooser chooser;
JButton chooserButt;
JPanel chooserPanel;
/**
 * Disc database connection; null means not yet opened, and the worker opens it on demand and nulls
 * it again after closing.
 */
DbManager discDm = null;
/**
 * Connection to examen.db; the worker keeps it in manual-commit mode for the whole install.
 */
DbManager installPathDm;
String path;
static boolean canGoFurther = true;
/**
 * Returned by canGoFurther(), not by the boolean field of the same name.
 */
static String action = "needCheck";
private String shortKey;
private boolean installationDone = false;
private boolean installationSuccessfull = false;
private boolean lockCreated = false;
private ConnectionToServer conn;
public final static Logger logger = Logger.getLogger(FirstPage.class.getName());
private static FileHandler handler = null;
private final AbstractUpdatePacket updatePacket;
private final DiscInstaller discInstaller;

public FirstPage(AbstractUpdatePacket updatePacket, DiscInstaller discInstaller) {
  
      this.updatePacket = updatePacket;
      this.discInstaller = discInstaller;
  
  setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
  chooserPanel = new JPanel();
  chooserPanel.setLayout(new BoxLayout(chooserPanel, BoxLayout.X_AXIS));
  path = MultiServerForm.PATH;
  pathField = new JTextField(path);
  pathField.setMaximumSize(new Dimension(600, 20));
  pathField.setColumns(60);
  DiscInstaller.setMessage(updatePacket.getDiscName());
 
  chooserPanel.add(pathField);
  add(chooserPanel);
  setVisible(true);
}

@Override
public void pageAction() {
  // The base file must already exist in the chosen directory; otherwise the user is told, and the
  // action button is re-enabled so another path can be entered.
  if (!(new File(pathField.getText() + System.getProperty("file.separator") + "examen.db").exists())) {
    JOptionPane.showMessageDialog(DiscInstaller.mainLink, "База ресурсов в указанном каталоге не обнаружена:\n" + pathField.getText() + System.getProperty("file.separator") + "examen.db",
            "Ошибка", JOptionPane.ERROR_MESSAGE);
    logger.log(Level.SEVERE, "USER BD FOUND AT: " + pathField.getText() + System.getProperty("file.separator") + "examen.db");
    DiscInstaller.mainLink.actionButton.setEnabled(true);
    return;
  } else {
    conn = new ConnectionToServer(getPort());
    conn.connect();
    // The login result is only used below, to decide whether the stop request is sent.
    String loginResult = conn.loginToServer();
    // A lock left by another run aborts the install, while a lock this page created itself is
    // passed over, so a repeated call is not blocked by its own file.
    if (isLocked() && !lockCreated) {
      JOptionPane.showMessageDialog(DiscInstaller.mainLink, "Другой процесс инсталляции не завершен.");
      return;
    }
    createLockFile();

    // Only a logged-in session gets the installerStopRequest message.
    if (loginResult.equalsIgnoreCase("logged")) {
      conn.sendRequest("{\"request\":\"installerStopRequest\"}");
    }

    pathField.setEnabled(false);
    Task task = new Task();
    // The worker's doInBackground also synchronizes on discInstaller, so it cannot start its work
    // until wait() below releases the monitor. Its notifyAll therefore cannot fire before this
    // thread is waiting, and pageAction returns only after the install has finished.
    synchronized (discInstaller) {
      task.execute();   
          try {
            discInstaller.wait();   
          } catch (InterruptedException ex) {
            java.util.logging.Logger.getLogger(FirstPage.class.getName()).log(Level.SEVERE, null, ex);
          }      
    }
  }
}


public static void setCanGoFurther(boolean val) {
  canGoFurther = val;
}
/**
 * Returns the static action string, not the canGoFurther flag set by setCanGoFurther.
 */
public static String canGoFurther() {
  return action;
}
/**
 * Looks for a preference key starting with the disc name, used to choose between active and
 * deactivated status. A name longer than 80 characters is cut to its first 79, e.g. an
 * 85-character name matches on 79, while an 80-character name matches whole.
 */
private boolean isActivationKeyPresent() {
  try {
    String[] keys = DiscInstaller.prefs.keys();
    for (int i = 0; i < keys.length; i++) {
      if (keys[i].startsWith(DiscInstaller.discName.length() > 80 ? 
              DiscInstaller.discName.substring(0, 79) : DiscInstaller.discName)) {
        return true;
      }
    }
  } catch (BackingStoreException ex) {
    java.util.logging.Logger.getLogger(DiscInstaller.class.getName()).log(Level.SEVERE, null, ex);
  }
  return false;
}

/**
 * Opens a fresh connection for each request and does not log in first.
 */
public void sendRequest(String request) {
  ConnectionToServer connection = new ConnectionToServer(getPort());
  connection.connect();
  connection.sendRequest(request);
}

/**
 * Reads "port" from server.properties in the chosen directory, e.g. port=3050 gives 3050. A
 * missing file or an IOException gives 3000.
 */
private int getPort() {
  Properties sc = new Properties();
  int tempPort = 3000;
  try {
    File f = new File(pathField.getText() + File.separator + "server.properties");
    if (!f.exists()) {
      return tempPort;
    } else {
      try (FileInputStream in = new FileInputStream(f)) {
        sc.load(in);
      }
      return Integer.valueOf(sc.get("port").toString());
    }

  } catch (IOException ex) {
    java.util.logging.Logger.getLogger(FirstPage.class.getName()).log(Level.SEVERE, null, ex);
  }
  return 3000;
}

/**
 * Frames a string as UTF-8 with method code 1.
 */
public byte[] getMessageBytes(String data) throws Exception {
  return addInfoBytes(data.getBytes("UTF8"), 1);
}

/**
 * Builds a frame of a 4-byte big-endian payload length, a 4-byte method code, then the payload.
 * For example, bytes "ab" with method 1 give 00 00 00 02 00 00 00 01 61 62.
 */
public byte[] addInfoBytes(byte[] data, int method) {
  System.gc();
  byte[] tmpBytes = data;
  byte[] lenBytes = ByteBuffer.allocate(4).putInt(tmpBytes.length).array();
  byte[] methodBytes = ByteBuffer.allocate(4).putInt(method).array();
  byte[] resultBytes = new byte[tmpBytes.length + 8];
  System.arraycopy(lenBytes, 0, resultBytes, 0, 4);
  System.arraycopy(methodBytes, 0, resultBytes, 4, 4);
  System.arraycopy(tmpBytes, 0, resultBytes, 8, tmpBytes.length);
  return resultBytes;
}

public boolean isInstallationDone() {
  return installationDone;
}

public boolean isInstallationSuccessfull() {
  return this.installationSuccessfull;
}

public boolean isLockCreated() {
  return lockCreated;
}

/**
 * Background worker that does the whole install. It is run only from pageAction, which waits for
 * its notifyAll.
 */
class Task extends SwingWorker<Void, Void> {

 /**
  * Chapter of the disc being installed, taken from the first resource row.
  */
 String chapter ;
  @Override
  protected Void doInBackground() {
    synchronized (discInstaller) {
            try {

              if (discDm == null) {
                // a disc whose download failed is not opened (openConnection would look for it beside the jar)
                if (new File("updates", updatePacket.getDiscFile()).length() == 0) {
                  throw new IOException("Disc file not downloaded: " + updatePacket.getDiscFile());
                }
                discDm = new DbManager();
                discDm.openConnection(MultiServerForm.SEP + "updates" + MultiServerForm.SEP + updatePacket.getDiscFile());
              }

              logger.log(Level.SEVERE, "Пытаемся извлечь ресурсы..");
              ArrayList<Map<String, Object>> resources = discDm.getResourcesInfo();
              HashMap<String, String> resourcesKeywords = discDm.getResourcesKeywords();
              logger.log(Level.SEVERE, "Извлеченные ресурсы: " + resources);
              // Logins read from the disc's products status cell, written to the base later by
              // setProductStatus.
              byte[] userLogins = (byte[]) discDm.getOneCellValue("status", "products");
              if (installPathDm == null) { 
                installPathDm = new DbManager();
                installPathDm.openConnection("examen.db");  
                // Turning off auto-commit opens the transaction that rollbackInstall undoes and
                // the commit at the end makes permanent.
                installPathDm.getConn().setAutoCommit(false);
              }

              // grade, subject and chapter come from the first row. An empty resource list
              // therefore throws here, which the generic catch handles by rolling back and showing
              // the error.
              String grade = resources.get(0).get("grade").toString();
              String subject = resources.get(0).get("subject").toString();
              chapter = resources.get(0).get("chapter").toString();
              // The MD5 of the chapter tags the inserted resources and thumbnails, and keys the
              // keyword bindings deleted below on reinstall.
              String keywordsHash = getHash(chapter);
              // The map of installed filenames to ids is read before the chapter's rows are
              // deleted, so it can still hold ids of this chapter's files.
              HashMap<String, Integer> filenamesAndIds = installPathDm.getIdsAndFilenames();
              
              //Получаем список свф по присланной главе
              HashMap<String, Integer> resourcesFromChapter = installPathDm.getSwfsIds(chapter);
              // Если такая глава уже была в БД, то ресурсы в таблице converted считаются новыми
              if (!resourcesFromChapter.isEmpty()) {
                // Удаляем инфу по ресурсам, принадлежащим главе
                installPathDm.deleteDiscInfo(chapter);
                // Удаляем привязки ключевых слов по хешу главы
                installPathDm.deleteKeywordsBinding(keywordsHash);
              }
              
              // Tracks files inserted during this run, so a filename repeated on the disc reuses
              // its first id instead of being inserted twice.
              HashMap<String, Integer> idsFromChapter = new HashMap<String, Integer>();

              String theme, lesson, filename, themeArrange, lessonArrange;
              int idResources, answersCount, convertedID, counter = 0;
              
              for (Map<String, Object> resourceInfo : resources) {//saves resources to BD user
                grade = resourceInfo.get("grade").toString();
                subject = resourceInfo.get("subject").toString();
                filename = resourceInfo.get("filename").toString();
                theme = resourceInfo.get("theme").toString();
                lesson = resourceInfo.get("lesson").toString();
                themeArrange = resourceInfo.get("theme_arrange").toString();
                lessonArrange = resourceInfo.get("lesson_arrange").toString();
                idResources = Integer.valueOf(resourceInfo.get("id_resources").toString());
                answersCount = Integer.valueOf(resourceInfo.get("answers").toString());
                // -1 means no existing id. The lookups below set it in order: the chapter's
                // previous rows, then files inserted in this run (which take precedence), and
                // finally any installed file with the same name.
                convertedID = -1;
                
                
                // Если присланный ресурс есть в map, извлекаем его id для дальнейшей записи ключевых слов и удаления старых дистрибутивов
                if (resourcesFromChapter.containsKey(filename)) {
                  convertedID = resourcesFromChapter.get(filename);
                }
                // Если такой ресурс встречался, берём его id, чтобы не дублировать запись
                if (idsFromChapter.containsKey(filename)) {
                  convertedID = idsFromChapter.get(filename);
                }
                
                // Ищем ресурс среди уже установленных
                if (convertedID == -1) {
                  convertedID = findInstalledSwfId(filename, filenamesAndIds);
                }
                
                // A new file gets its resource, thumbnail and info rows inserted, and its id is
                // recorded. A known id has its resource updated in place, while its thumbnail and
                // info rows are inserted again.
                if (convertedID == -1) {
                  int insertedID = installPathDm.insertResource(discDm.getSwf(idResources), pathField.getText(), filename, keywordsHash);
                  installPathDm.insertThumb(discDm.getThumb(idResources), pathField.getText(), keywordsHash, filename, insertedID);                               
                  installPathDm.insertResourceInfo(theme, grade, subject, lesson, insertedID, chapter, answersCount, filename, themeArrange, lessonArrange);
                  idsFromChapter.put(filename, insertedID);
                  convertedID = insertedID;
                } else {
                  installPathDm.updateResource(discDm.getSwf(idResources), pathField.getText(), filename, keywordsHash, convertedID);
                  installPathDm.insertThumb(discDm.getThumb(idResources), pathField.getText(), keywordsHash, filename, convertedID);
                  installPathDm.insertResourceInfo(theme, grade, subject, lesson, convertedID, chapter, answersCount, filename, themeArrange, lessonArrange);
                }
                if (!resourcesKeywords.isEmpty() && resourcesKeywords.containsKey(filename)) {
                  // В присланном списке есть текущий ресурс
                  String keywords = resourcesKeywords.get(filename);
                  // Keywords are comma-separated; each is trimmed, reused if the base already has
                  // it, otherwise created. All the resulting ids are then bound to the resource.
                  String[] arrKeywords = keywords.split(",");
                  ArrayList<Integer> keywordsIds = new ArrayList<Integer>();
                  int thisKeywordId = -1;
                  for (int i = 0; i < arrKeywords.length; i++) {
                    // Проверяем есть ли такое ключевое слово в базе, не создавая его повторно
                    String currentKeyword = arrKeywords[i].trim();
                    thisKeywordId = installPathDm.getKeywordId(currentKeyword);
                    if (thisKeywordId != -1) {
                      // Слово есть в базе, получаем его id
                      keywordsIds.add(thisKeywordId);
                    } else {
                      // Слово не обнаружено, создаём и получаем id
                      keywordsIds.add(installPathDm.setKeyword(currentKeyword));
                    }
                  }
                  installPathDm.setKeywordsToResource(keywordsIds, convertedID);
                }
                
                counter++;
                // Integer percent of rows processed, e.g. row 1 of 3 gives 33 and row 3 of 3 gives
                // 100.
                discInstaller.setProgress(counter * 100 / resources.size());
              }
              // Nulling the disc connection after closing keeps the finally block from closing it
              // a second time.
              discDm.connClose();
              discDm = null;
              installPathDm.setProductStatus(chapter, userLogins);//сохранение актив книг
              // Every "active" row of the chapter, whatever its grade, is marked "deleted" first, so
              // the "installing" rows become the single active or deactivated ones.
              installPathDm.changeDiscStatus(chapter, "active", "deleted");//для переустановки прзнака
              // Without a matching preference key the new rows become deactivated instead of
              // active.
              if (!isActivationKeyPresent()) {
                installPathDm.changeDiscStatus(chapter, "installing", "deactivated");
              } else {
                installPathDm.changeDiscStatus(chapter, "installing", "active");
              }
              // Stores the current time in milliseconds as the tree's last-modified mark.
              installPathDm.setTreeLastModifiedDate(new java.util.Date().getTime());
              // All writes since auto-commit was turned off become permanent together here.
              // Auto-commit is restored afterwards for the connection's later use.
              installPathDm.getConn().commit();
              installPathDm.getConn().setAutoCommit(true);

              canGoFurther = true;
              DiscInstaller.mainLink.setProgress(100);
              installationSuccessfull = true;
              //Показываем кнопку     
              if (MultiServerForm.mainLink.getButtonByDiscName(updatePacket.getDiscName()) == null) {
                MultiServerForm.mainLink.addButton(updatePacket.getDiscName(), MultiServerForm.mainLink.getChecker().checkDiscActivation(updatePacket.getDiscName()) ? "деактивировать" : "активировать");
              }
              MultiServerForm.mainLink.showBaloon(Strings.getStr("disc_installed_baloon"), null);

            } catch (SQLException ex) {
              // For SQL errors the dialog shows the message followed by the full stack trace;
              // other exceptions show only toString().
              rollbackInstall();
              StringWriter stackTrace = new StringWriter();
              ex.printStackTrace(new PrintWriter(stackTrace));
              String errorMessage = ex.getMessage() + "\n" + stackTrace;
              java.util.logging.Logger.getLogger(FirstPage.class.getName()).log(Level.SEVERE, null, ex);
              JOptionPane.showMessageDialog(DiscInstaller.mainLink, errorMessage);
            } catch (Exception ex) {
              rollbackInstall();
              java.util.logging.Logger.getLogger(FirstPage.class.getName()).log(Level.SEVERE, null, ex);
              JOptionPane.showMessageDialog(DiscInstaller.mainLink, ex.toString());
            } finally {
              // Both connections are closed and nulled, so the next install reopens them from
              // scratch.
              try {
                if (discDm != null) {
                  discDm.connClose();
                  discDm = null;
                }
                if (installPathDm != null) {
                  installPathDm.connClose();
                  installPathDm = null;
                }
              } catch (SQLException e) {
                JOptionPane.showMessageDialog(DiscInstaller.mainLink, "Невозможно закрыть соединения");
                java.util.logging.Logger.getLogger(FirstPage.class.getName()).log(Level.SEVERE, null, e);
              }
            }
            // These run after the try block whether the install succeeded or was rolled back.
            // Waking pageAction comes last, after the lock is gone.
            installationDone = true;
            deleteLock();//удаление лока файла
            discInstaller.notifyAll();
            
          }
    return null;
  }

  @Override
  protected void done() {

  }
}

/**
 * Rolls back the install transaction on the installed base, if it is open.
 */
private void rollbackInstall() {
  try {
    if (installPathDm != null) {
      installPathDm.getConn().rollback();
    }
  } catch (SQLException ex) {
    java.util.logging.Logger.getLogger(FirstPage.class.getName()).log(Level.SEVERE, null, ex);
  }
}

/**
 * Returns the installed id for the file name, or -1 when the map has no entry for it.
 */
private int findInstalledSwfId(String swfName, HashMap<String, Integer> currentSwfs) {
  if (!currentSwfs.isEmpty()) {
    // Есть установленные ресурсы
    if (currentSwfs.containsKey(swfName)) {
      return currentSwfs.get(swfName);
    }
  }
  return -1;
}

/**
 * createNewFile leaves an existing lock as it is, and lockCreated is set either way. If the lock
 * cannot be created, the process exits with status -1.
 */
private void createLockFile() {
  File lock = new File(pathField.getText() + System.getProperty("file.separator") + "installer.lock");
  try {
    lock.createNewFile();
  } catch (IOException ex) {
    java.util.logging.Logger.getLogger(FirstPage.class.getName()).log(Level.SEVERE, null, ex);
    JOptionPane.showMessageDialog(DiscInstaller.mainLink, "Не удалось запустить процесс инсталляции.");
    System.exit(-1);
  }
  lockCreated = true;
}

private boolean isLocked() {
  return new File(pathField.getText() + System.getProperty("file.separator") + "installer.lock").exists();
}

public void deleteLock() {
  // The result of delete is not checked, so a lock that cannot be removed blocks the next run's
  // isLocked check.
  new File(pathField.getText() + System.getProperty("file.separator") + "installer.lock").delete();
}

/**
 * BigInteger's hex form drops leading zeros, so a digest whose first hex digit is 0 gives 31
 * characters instead of 32. Encoding or algorithm errors return an empty string.
 */
private String getHash(String chapter) {
  try {
    byte[] bytesOfMessage = chapter.getBytes("UTF-8");
    MessageDigest md = MessageDigest.getInstance("MD5");
    byte[] thedigest = md.digest(bytesOfMessage);
    BigInteger bigInt = new BigInteger(1, thedigest);
    String hashtext = bigInt.toString(16);
    return hashtext;
  } catch (UnsupportedEncodingException ex) {
    java.util.logging.Logger.getLogger(FirstPage.class.getName()).log(Level.SEVERE, null, ex);
  } catch (NoSuchAlgorithmException ex) {
    java.util.logging.Logger.getLogger(FirstPage.class.getName()).log(Level.SEVERE, null, ex);
  }
  return "";
}

}
