/*
 * Gates start-up on a product key that is stored in Java user preferences, RC4-encrypted with a
 * MAC address string, and confirmed with an activation server over HTTP POST. check() reads the
 * stored key and finds the MAC that decrypts the key2 marker to "true". It then validates the key
 * against a database product status through the short code from getCode and asks the server; each
 * failure path shows a dialog and exits the process. setKey writes the key and marker that check
 * and getTrueMac later read, all methods share the static prefs node, and the remaining methods do
 * start-up housekeeping on the database.
 */
package meltanex;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public final class Checker {
  ActivationPanel panel;
  /**
   * Shared by every instance; the constructor sets it to the meltaNex/products user node only
   * while it is still null, and checkActivation replaces it.
   */
  public static Preferences prefs = null;
  // Dictionary of all key symbols
  private final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  // Basic server url
  public static final String SERVER_URL = Props.getString("activationUrl", "http://activation.example/activation/server.php");
  /**
   * Returned by askServer and pingServer when a request fails; check and checkDiscActivation treat
   * a saved key suffix equal to this value as an activation made without server contact.
   */
  public static final String NO_CONNECTION_ERR = "noconnection";
  /**
   * Returned by askServer when pingServer gets an empty body, which check reports as a firewall
   * problem.
   */
  public static final String FIREWALL_ERR = "firewall";
  static boolean PING_IN_CONTINUOUS_MODE = false;
  /**
   * Set by check: true only when the ping reply starts with the expected _v2 null element.
   */
  public static boolean serverAnswering = false;
  public static boolean serverPinging = false;

  private static final Logger logger = Logger.getLogger("Main");

  Checker() {
    if (prefs == null) {
      prefs = Preferences.userRoot().node("meltaNex").node("products");
    }
  }

  /**
   * Метод проверяет, не был ли ключ уже введен и сохранен в файле настроек,
   * выполняет разные действия в зависимости от наличия, правильности и
   * уникальности ключа
   */
  public void check() {
    // A HEAD request with a 2000 ms connect and read timeout only shows that the host answers with
    // a 2xx or 3xx status; the next line checks that the script itself replies as expected.
    serverPinging = ping(SERVER_URL, 2000);

    logger.debug("server pinging: " + serverPinging);
    serverAnswering = pingServer().startsWith("<null cmd=\"_v2\"");
    logger.debug("server answering: " + serverAnswering);

    // The host is reachable but the reply is wrong, so the message is shown and the process ends,
    // because showSilentActivationDialog always exits.
    if (serverPinging && !serverAnswering) {
      showSilentActivationDialog(Strings.getStr("no_inet_connection_dialog"));
    }
    // putByteArray stores entries as Base64 text, so get returns that text here; the EMPTY default
    // marks a missing entry.
    String a = prefs.get("key", "EMPTY");
    String a2 = prefs.get("key2", "EMPTY");
    logger.debug("a equals empty: " + a.equals("EMPTY"));
    logger.debug("a is empty: " + a.isEmpty());
    logger.debug("a2 is empty: " + a2.isEmpty());
    logger.debug("tm is null: " + (getTrueMac() == null));

    // A missing key, an empty marker, or no MAC that decrypts key2 to "true" all mean the product
    // was never activated on this machine.
    if (a.equals("EMPTY") || a.isEmpty() || a2.isEmpty() || getTrueMac() == null) {
      // первый запуск, ключ не активирован
      logger.debug("Ключ не обнаружен. Вы еще ни разу не активировались.");
      
      showActivationPanel("meltaNex");
    }
    else {
      logger.debug("Ключ найден. ");
      // The true MAC is the RC4 key setKey used when saving this entry, so decrypting with it
      // restores the text key_suffix.
      String mac = getTrueMac();
      byte[] mw = mac.getBytes();
      byte[] b = prefs.getByteArray("key", null);
      RC4 rc = new RC4(mw);
      b = rc.decrypt(b);
      a = new String(b);
      String[] ar = a.split("_");
      // The saved text must split into exactly the key and one suffix, e.g. "<key>_done"; any
      // other count is treated as damage and exits.
      if (ar.length < 2 || ar.length > 2) {
        showSilentActivationDialog(Strings.getStr("saved_key_damaged"));
      }
      // getCode reads only the first 25 characters, so the suffix does not affect this validation.
      if (!checkKeyForProductValidity("meltaNex", a)) { // значит не
                                                            // зарегистрировано
                                                            // или другой
                                                            // продукт
        showActivationPanel("meltaNex");
        logger.debug("found key is not valid");
      }
      else {
        // Убираем дополнительную инфу, чтобы отправить ключ серверу
        String activationAnswer = askServer("activate", ar[0], getMacs());
        // A key saved while offline is saved again with suffix done once the server confirms it,
        // so the stored suffix records the confirmed activation.
        if (ar[1].equalsIgnoreCase("noconnection")) { // если ранее не было
                                                      // соединения
          if (activationAnswer.startsWith("<private activation=\"done\"")) {
            setKey(a, "meltaNex", "done"); // меняем на done
          }
        }
        logger.debug("ответ на а-ч активацию: " + activationAnswer);
        // code_003 must match the whole answer, the other codes only its start; the specific codes
        // are tested before the generic error test because each of them also contains that word.
        if (activationAnswer.equals("<private error=\"code_003\" />")) {
          showSilentActivationDialog(Strings
              .getStr("activation_message_wrong_notfound_key_2"));
        }
        else if (activationAnswer.startsWith("<private error=\"code_004\"")) {
          showSilentActivationDialog(Strings
              .getStr("activation_message_limit_2"));
        }
        else if (activationAnswer.startsWith("<private error=\"code_005\"")) {
          showSilentActivationDialog(Strings
              .getStr("activation_message_key_guessing_2"));
        }
        else if (activationAnswer.startsWith("<private error=\"code_002\"")) {
          showSilentActivationDialog(Strings
              .getStr("activation_message_internal_error_2"));
        }
        else if (activationAnswer.startsWith("<private error=\"code_006\"")) {
          showSilentActivationDialog(Strings
              .getStr("activation_message_serial_parsing_2"));
        }
        else if (activationAnswer.contains("error")) {
          showSilentActivationDialog(Strings
              .getStr("activation_message_unknown_server_error_2"));
        }
        else if (activationAnswer.contains("firewall")) {
          showSilentActivationDialog(Strings
              .getStr("activation_message_connection_firewall_2"));
        }
        else if (activationAnswer.startsWith("<private activation=\"done\" />")
            || activationAnswer.startsWith("noconnection")) {
          // Ошибки не обнаружены, все стало на свои места
        }
        else {
          // Only done or noconnection answers pass without a dialog, so a start without server
          // contact is still allowed; any unmatched answer exits.
          showSilentActivationDialog(Strings
              .getStr("activation_message_unknown_error_2"));
        }
      }
      logger.debug("true mac: " + (!mac.isEmpty()));
      // The short key is filled only if not already set, e.g. by setKey earlier in this run.
      if (MultiServerForm.mainLink.getShortKey() == null) {
        MultiServerForm.mainLink.setShortKey(getCode(a));
      }
      
      logger.debug("-");
    }
  }

  /**
   * Formats the hardware address of the interface bound to the local host address as uppercase hex
   * pairs joined by '-', e.g. bytes 0x0A, 0x1B give "0A-1B". Returns null when there is no
   * interface or hardware address, or when the lookup throws.
   */
  public String getMac() {
    InetAddress ip;
    try {
      ip = InetAddress.getLocalHost();
      logger.debug("ip: " + ip);
      NetworkInterface network = NetworkInterface.getByInetAddress(ip);
      logger.debug("network: " + network);
      if (network == null) {
        logger.debug("main MAC not found on this system");
        return null;
      }
      byte[] mac = network.getHardwareAddress();
      if (mac == null) {
        return null;
      }
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < mac.length; i++) {
        sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-"
            : ""));
      }
      logger.debug("string builded MAC: " + sb.toString());
      return sb.toString();
    } catch (UnknownHostException e) {
      e.printStackTrace();
    } catch (SocketException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Lists every interface that has a hardware address, each formatted like getMac but followed by
   * '|', and then drops the final '|', so two interfaces give "0A-1B-..|2C-3D-..". Addresses
   * containing the excluded sequence are left out. Returns an empty string when none qualify and
   * null on a SocketException.
   */
  public String getMacs() {
    Enumeration<NetworkInterface> networkInterfaces;
    try {
      networkInterfaces = NetworkInterface.getNetworkInterfaces();
      StringBuilder sb3 = new StringBuilder();

      while (networkInterfaces.hasMoreElements()) {
        NetworkInterface ni = networkInterfaces.nextElement();
        byte[] mac = ni.getHardwareAddress();
        if (mac != null) {
          StringBuilder sb = new StringBuilder();
          for (int i = 0; i < mac.length; i++) {
            sb.append(String.format("%02X%s", mac[i],
                (i < mac.length - 1) ? "-" : "|"));
          }
          // сделано исключение для виртуальной сети на случай, если вторая
          // операционка будет отключена
          // начальный набор нулей (адрес signalware)
          if (!sb.toString().contains("00-00-00-00-00-00-00-E0")) {
            sb3.append(sb);
          }
        }
      }
      String s = sb3.toString();
      if (s.endsWith("|")) {
        s = s.substring(0, s.length() - 1);
      }
      return s;
    } catch (SocketException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Tries each current MAC string as an RC4 key on the stored key2 bytes and returns the first one
   * that decrypts them to "true", which is the MAC setKey used for the main key. Returns null if
   * key2 is absent or empty or no MAC matches. It also returns null at once on an empty MAC
   * string, which occurs when getMacs found nothing and split yields one empty element.
   */
  public String getTrueMac() {
    String[] macs = getMacs().split("\\|");
    byte[] bajts;
    bajts = prefs.getByteArray("key2", null);
    if (bajts == null || bajts.length == 0) {
      return null;
    }
    for (int i = 0; i < macs.length; i++) {
      byte[] mac = macs[i].getBytes();
      if (mac == null || mac.length == 0) {
        return null;
      }
      else {
        RC4 rc = new RC4(mac);
        if (new String(rc.decrypt(bajts)).equals("true")) {
          logger.debug("true mac is: " + macs[i]);
          return macs[i];
        }
      }
    }
    return null;
  }

  /**
   * Проверяет, активирован ли продукт
   * 
   * @return true - активирован, false - нет.
   */
  public boolean checkActivation() {
    // Replaces the shared prefs node with the parent meltaNex node, so every later prefs access in
    // this class, including check and setKey, reads and writes there instead of under products.
    prefs = Preferences.userRoot().node("meltaNex");
    if (prefs.get("key", "EMPTY").equals("EMPTY")) {
      logger.debug("need activation");
      return false;
    }
    else {
      return true;
    }
  }

  /** Показывает панель с возможностью ввода ключа вручную */
  public boolean showActivationPanel(String product) {
    // EmptyFrame builds the ActivationPanel with this checker; the result is whatever the panel
    // reports right after the frame has built it.
    EmptyFrame ef = new EmptyFrame(this, product);
    panel = ef.getPanel();
    return panel.isActivationSuccessful();
  }

  // метод для проверки получения кода ошибки
  public static void main(String[] args) {
    // Sends one activate request with fixed arguments and prints the raw answer, to see which
    // error code the server returns.
    Checker f = new Checker();
    String answer = f.askServer("activate", "SERIAL_KEY_PLACEHOLDER",
        "00-00-5E-00-53-01");
    System.out.println("answer: " + answer);
  }

  /**
   * Saves key to a preferences file in the following format: *key without
   * additional info*'_'*additionalInfo*, encrypted with the MAC address
   */
  public void setKey(String key, String product, String additionalInfo) {
    // добавим чтобы пока что сохранялось по-старому.
    if (product.length() > 80) {
      // Preferences keys are limited to 80 characters, so longer product names are cut to their
      // first 79.
      product = product.substring(0, 79);
    }
    // The MAC is chosen as follows: the local host interface first, then the first listed MAC as
    // fallback, and for any product other than meltaNex the true MAC. This way every entry can
    // later be decrypted with the MAC that key2 identifies.
    String mac = getMac();
    logger.debug("getMac: " + mac);
    // пусть вначале хранится мак signalware, дальше проверим
    if (mac == null || mac.trim().isEmpty()) {
      mac = getMacs().split("\\|")[0];
      logger.debug("getMacs: " + mac);
    }
    if (!product.equals("meltaNex")) {
      mac = getTrueMac();
      logger.debug("getTrueMac: " + mac);
    }
    logger.debug("chosen ch mac: " + mac);
    // Without a MAC nothing can be encrypted, so the user is told and the process exits with
    // status -1.
    if (mac == null || mac.trim().isEmpty()) {
      JOptionPane.showMessageDialog(panel,
          Strings.getStr("no_net_connections_dialog"));
      System.exit(-1);
    }
    byte[] imyaPolzovatelya = mac.getBytes();
    RC4 rc = new RC4(imyaPolzovatelya);
    // убираем инфу с серверной ошибкой или 'done'
    if (key.contains("_")) {
      key = (key.split("_"))[0];
    }
    // Добавляем дополнительную инфу, нужную для проверки при запуске
    key = key + "_" + additionalInfo;
    logger.debug("key with answer: " + key);
    byte[] a = key.getBytes();
    a = rc.encrypt(a);
    // The main product is stored under "key", other products under their possibly shortened name.
    prefs.putByteArray((!product.equals("meltaNex")) ? product : "key", a);
    // второй элемент - это поле служебной (главной) записи, которое находится
    // только в meltaNex
    if (product.equals("meltaNex")) {
      byte[] a2;
      a2 = rc.encrypt("true".getBytes());
      prefs.putByteArray("key2", a2);
      MultiServerForm.mainLink.setShortKey(getCode(key));
    }
    logger.debug("Ключ зарегестрирован");
  }

  /**
   * For activation request we send MAC and short key and then we receive
   * message: if OK - power on, if not - message about mistypes
   */
  public String askServer(String cmd, String sn, String mac_machine) {
    // The ping result decides early returns: NO_CONNECTION_ERR is passed through, and an empty
    // body is reported as FIREWALL_ERR.
    String ping = pingServer();
    if (ping.equals(NO_CONNECTION_ERR)) {
      return NO_CONNECTION_ERR;
    }
    else if (ping.equals("")) {
      return FIREWALL_ERR;
    }
    StringBuilder sb = new StringBuilder();
    URL url = null;
    try {
      url = new URL(SERVER_URL);
    } catch (MalformedURLException e1) {
      logger.error(e1.getMessage(), e1);
    }
    URLConnection conn = null;
    try {
      conn = url.openConnection();
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
    // Enabling output makes the connection send the parameters as a POST body.
    conn.setDoOutput(true);
    DataOutputStream wr = null;
    try {
      OutputStream out = conn.getOutputStream();
      wr = new DataOutputStream(out);
      // отправка параметров запроса серверу (сервер получает от php variable
      // cmd)
      String tempzar = new String("cmd=" + cmd + "_v2&sn=" + sn
          + "&mac_machine=" + mac_machine);
      // The body has the form cmd=<cmd>_v2&sn=<sn>&mac_machine=<macs>; only its length is logged.
      logger.debug("POST: " + tempzar.length());
      wr.writeBytes(tempzar);
      wr.flush();
      wr.close();
      InputStream in;
      in = conn.getInputStream();
      // All response lines are joined without separators, so callers compare against one-line XML
      // fragments.
      Scanner s = new Scanner(in);
      while (s.hasNextLine()) {
        sb.append(s.nextLine());
      }
      s.close();
      logger.debug("otvet: " + sb);

    } catch (Exception e) {
      // Any failure after a successful ping also counts as no connection.
      logger.debug(e);
      return NO_CONNECTION_ERR;
    }
    return sb.toString();
  }

  /** Проверяет, отвечает ли сервер активации */
  public String pingServer() {

    // Posts the _v2 command with empty serial and MAC and returns the whole body. check expects
    // the body to start with a null element for _v2, askServer treats an empty body as a firewall
    // block, and any exception returns NO_CONNECTION_ERR.
    StringBuilder sb = new StringBuilder();
    URL url = null;
    try {
      url = new URL(SERVER_URL);
    } catch (MalformedURLException e1) {
      logger.error(e1.getMessage(), e1);
    }
    URLConnection conn = null;
    try {
      conn = url.openConnection();
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
    conn.setDoOutput(true);
    DataOutputStream wr = null;
    try {
      OutputStream out = conn.getOutputStream();
      wr = new DataOutputStream(out);
      // отправка параметров запроса серверу (сервер получает от php variable
      // cmd)
      wr.writeBytes("cmd=" + "_v2" + "&sn=" + "" + "&mac_machine=" + "");
      wr.flush();
      wr.close();
      InputStream in;
      in = conn.getInputStream();
      Scanner s = new Scanner(in);
      while (s.hasNextLine()) {
        sb.append(s.nextLine());
      }
      s.close();
    } catch (Exception e) {
      logger.debug("ping server failed:\n " + e);
      return NO_CONNECTION_ERR;
    }
    return sb.toString();
  }

  /**
   * Sends a HEAD request and only logs the HTTP status code; errors are printed, and the
   * connection is disconnected in finally when it was opened.
   */
  private void getResponseCode()
  {
      HttpURLConnection connection = null;
      try
      {
          URL url = new URL(SERVER_URL);
          connection = (HttpURLConnection) url.openConnection();
          connection.setRequestMethod("HEAD");
          int code = connection.getResponseCode();
          logger.debug("CODE: " + code);
      }
      catch(MalformedURLException e)
      {
          e.printStackTrace();   
      }
      catch(IOException e)
      {
          e.printStackTrace();
      }
      finally
      {
          if(connection != null)
          {
              connection.disconnect();
          }
      }
  }
  
  public boolean ping(String url, int timeout)   
  {
      // Only the first "https" in the string is replaced, so the HEAD request goes over plain
      // http.
      url = url.replaceFirst("https", "http");
      try
      {
          HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
          connection.setConnectTimeout(timeout);
          connection.setReadTimeout(timeout);
          connection.setRequestMethod("HEAD");
          int responseCode = connection.getResponseCode();
          // Any 2xx or 3xx status counts as reachable; timeouts and other IO errors return false.
          return (200 <= responseCode && responseCode <= 399);
      }
      catch(IOException exception)
      {
          return false;
      }
  }
  
  /**
   * Derives a five-character short code from the first 25 characters over the 36 symbols 0-9A-Z.
   * For each check position 4, 9, 14, 19 and 24, the symbol's index divided by 9 (0 to 3) picks
   * one of the four preceding characters. getSymbol then outputs that character's index minus the
   * check symbol's index, mod 36. Example: a key beginning ABCDE gives E=14, move 1, B=11, and
   * (11-14+36)%36=33, which is X. A key shorter than 25 characters throws inside and yields the
   * string "null".
   */
  public String getCode(String key) {
  String sss = "";
  try {
  for (int i = 4; i < 25; i += 5) {
  int move = (((CHARS.indexOf(key.substring(i, i + 1))) / 9));
  sss = sss + getSymbol(key, i, move);
 
  }
  return sss;
  } catch (Exception e) {
  return "null";
  }
  }
  
  private String getSymbol(String key, int position, int move) {
  
  int offset = 0;
  int i1 = (CHARS.indexOf(key.charAt(position - 4 + move)));
  int i2 = (CHARS.indexOf(key.charAt(position)));
  int l = CHARS.length();
  // Adding l before the modulo keeps offset in 0..35 even when i1 is smaller than i2.
  offset = (i1 - i2 + l) % l;
  return (CHARS.substring(offset, offset+1));
  }
  
  public String decodeKey(byte[] key) {
  // Decrypts with the MAC found by getTrueMac, matching how setKey encrypted the entries.
  byte[] activationSymbols = getTrueMac().getBytes();
  RC4 rc4 = new RC4(activationSymbols);
  byte[] decoded = rc4.decrypt(key);
  return (new String(decoded));
  }
  
  /** Показывает диалог с заданным текстом и завершает работу программы */
  private void showSilentActivationDialog(String product) {
    // The parameter holds the message text; after it is shown and logged the process exits with
    // status 0, so callers never continue past this call.
    JOptionPane.showMessageDialog(panel, product);
    logger.debug(product);
    System.exit(0);
  }

  /**
   * Метод сравнивает код, введенный в поле с ключами, с записью о продукте в
   * базе данных
   */
  boolean checkKeyForProductValidity(String shortName, String key) {
    // The key is valid only when the product status bytes from the database read exactly
    // "installed" after RC4 decryption with the key's getCode result. A missing database manager
    // shows an error dialog; missing status bytes or an SQLException return false.
    try {
      logger.debug("Checking key for Product: " + shortName);

      // Logs only the part after the first 25 characters, i.e. the saved suffix; this needs a key
      // of at least 25 characters.
      logger.debug("Checking for validity key: ..."
          + key.substring(25, key.length()));

      if (MultiServerForm.dm == null) {
        JOptionPane.showMessageDialog(panel,
            Strings.getStr("key_check_no_db_dialog"),
            Strings.getStr("key_check_no_db_dialog_header"),
            JOptionPane.ERROR_MESSAGE);
        return false;
      }
      byte[] a = MultiServerForm.dm.getProductStatus(shortName);
      if (a == null || a.length == 0) {
        return false;
      }
      else {
        String keyShort = getCode(key);
        logger.debug("checkKeyForProductValidity SHORT KEY: " + keyShort.length()); //здесь длинна ключа (надо ее скорректировать при изменении алгоритма ключей)
        // теперь сравним это с ключом, который зашит в БД (теперь
        // расшифровываем)
        RC4 rc41 = new RC4(keyShort.getBytes());
        String resultWithTime = new String(rc41.decrypt(a));

        logger.debug("checkKeyForProductValidity DECRYPTED: " + resultWithTime);
        if (resultWithTime.equals("installed")) {
          return true;
        }
        else { // значит другой продукт
          return false;
        }
      }
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
      return false;
    }
  }

  /**
   * Проверяет, активировано ли приложение по переданному названию диска
   * (используется в случае активации в демо-режиме)
   * 
   * @param name
   *          - путь запуска, он же обладает свойством уникальности
   * @return true - активировано, false - запрос не выполнился или не прошел по
   *         коду
   */
  public boolean checkDiscActivation(String name) {
    logger.debug("-");
    try {
      if (name.equals("")) {
        return false;
      }
      // Entries for a launch path are stored under that path, shortened as in setKey when longer
      // than 80 characters.
      byte[] bytes = prefs.getByteArray((name.length() > 80) ? name.substring(
          0, 79) : name, null);
      if (bytes == null || bytes.length == 0) {
        return false;
      }
      else {
        // A null true MAC makes getBytes throw, which the catch below turns into false.
        String activationKey = getTrueMac();
        byte[] mw = activationKey.getBytes();
        RC4 rc = new RC4(mw);
        bytes = rc.decrypt(bytes);
        String a = new String(bytes);
        if (!checkKeyForProductValidity(name, a)) { // значит не зарегистрировано
                                                    // или другой продукт
          return false;
        }
        String[] ar = a.split("_");
        if (ar.length < 2) {
          logger.debug("Error. No additional info found with long key");
          return false;
        }
        else { // все нормально, а главное - прошли проверку на аутентичность
          // делаем запрос на сервер
          String ss = askServer("activate", ar[0], getMacs());
          logger.debug("Otvet dlya: " + name + "  " + ss);
          if (ss.startsWith("<private activation=\"done\"")) {
            return true;
          }
          // An entry saved offline is still accepted while the server stays unreachable; once the
          // server is reachable, only a done answer passes.
          if (ss.equals(NO_CONNECTION_ERR)
              && (ar[1].equals(NO_CONNECTION_ERR))) {
            return true;
          }
        }
      }
    } catch (Exception e) {
      return false;
    }
    return false;
  }

  /**
   * Проверяет, сколько пользователей может быть в данной версии и
   * сколько есть, и завершает работу при превышении лимита
   */
  public void checkMaxUsers() {
    // проверяем, сколько учителей и учеников разрешается в данной версии по
    // спискам сервера
    Integer maxTachers = null;
    Integer maxStudents = null;

    // A value of -1 for either type shows the null-limit message and exits.
    maxTachers = MultiServerForm.mainLink.getMaxUserTypeCount("teacher");
    maxStudents = MultiServerForm.mainLink.getMaxUserTypeCount("student");

    if (maxTachers == -1 || maxStudents == -1) {
      JOptionPane.showMessageDialog(MultiServerForm.mainLink,
          Strings.getStr("null_users_limit_dialog"));
      System.exit(0);
    }

    Integer currentTeachers = 0;
    Integer currentStudents = 0;
    try {
      currentTeachers = MultiServerForm.dm.countUsersOfType("teacher");
      currentStudents = MultiServerForm.dm.countUsersOfType("student");
    } catch (SQLException e) {
      logger.error(e.getMessage(), e);
      JOptionPane.showMessageDialog(MultiServerForm.mainLink,
          Strings.getStr("users_limit_error_dialog"));
      System.exit(0);
    }
    logger.debug("Мах учителей в базе: " + currentTeachers);
    logger.debug("Мах учеников в базе: " + currentStudents);
    // сравниваем эти значения с максимальнодопустимыми, полученными с сервака
    if (currentTeachers > maxTachers && maxTachers > 0) {
      JOptionPane.showMessageDialog(MultiServerForm.mainLink,
          Strings.getStr("teacher_limit_exceeded_dialog"));
      System.exit(0);
    }
    if (currentStudents > maxStudents && maxStudents > 0) {
      JOptionPane.showMessageDialog(MultiServerForm.mainLink,
          Strings.getStr("students_limit_exceeded_dialog"));
      System.exit(0);
    }
  }

  /**
   * Возвращает данные по настоящему ключу, записанному в реестре
   * 
   * @param name
   *          - путь по которому хранится ключ в реестре
   * @return ключ, расшифрованный на основе MAC пользовательского компьютера
   */
  public String getKeyFromPrefs(String name) {
    byte[] b;
    // Uses the same key shortening as setKey, and the bytes are decrypted with the true MAC.
    b = prefs.getByteArray((name.length() > 80) ? name.substring(0, 79) : name,
        null);
    RC4 rc = new RC4(getTrueMac().getBytes());
    String a = new String(rc.decrypt(b));
    return a;
  }

  /**
   * Проверка на то, существует ли такой activation key
   * 
   * @return true - существует, false нет
   */
  public boolean nameExists(String name) {
    // get returns the Base64 text of entries written with putByteArray, so this finds those
    // entries without decoding them.
    String b = prefs.get((name.length() > 80) ? name.substring(0, 79)
        : name, null);
    return (b != null);
  }

  /** восстановление назначений, не завершенных учениками */
  public void checkUnfinishedAssignments() {
    try {
      // Resets the assignment status to pending; an SQL error is only logged.
      MultiServerForm.dm
          .setAssignmentsToUsersStatus("pending");
    } catch (SQLException e) {
      logger.debug("ошибка при восстановлении заданий", e);
    }
  }

  /** очищаем таблицу расшаренных ресурсов от ресурсов, которых нет на диске */
  public void checkLostSharedCustomResources() {
    try {
      ArrayList allIds = MultiServerForm.dm.getAllCustomResourcesIds();
      if (!allIds.isEmpty()) {
        ArrayList toDelete = new ArrayList<>();
        for (int i = 0; i < allIds.size(); i++) {
          // Each id names a file under DbManager.path plus custom and a separator. Ids whose file
          // is missing are collected and deleted in one call, which is made even when none are
          // missing.
          File res = new File(DbManager.path
              + "custom"
              + System.getProperty("file.separator",
                  File.separator) + allIds.get(i));
          if (!res.exists()) {
            toDelete.add(allIds.get(i));
          }
        }
        logger.debug("ARR ids: " + toDelete);
        MultiServerForm.dm.deleteLostSharedCustomResources(toDelete);
      }
    } catch (SQLException e) {
      logger.debug("ошибка при очистке расшаренных ресурсов", e);
    }
  }
}
