/*
 * Runs a background loop that every five seconds walks the server's connection list and calls
 * server.removeClient for each MultiServerThread that is no longer alive. The list is taken once
 * from getConnections in the constructor. An interrupt during the sleep logs the error and ends
 * the loop.
 */
package meltanex;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ClientsWatcher extends Thread {
  private ArrayList<MultiServerThread> connections;
  private final long WATCH_PERIOD = 5000;
  private boolean isWatching = true;
  private MultiServer server;

  private static final Logger logger = Logger.getLogger("misc");

  /**
   * Поток проверяет, не вышли ли клиенты из приложения без завершения сеанса
   */
  public ClientsWatcher(MultiServer server) {
    this.server = server;
    connections = server.getConnections();
  }

  /**
   * Проверяет состояние соединений MultiServerThread и поддерживает список
   * соединений в адекватном состоянии: удаляет подвисшие соединения
   */
  @Override
  public void run() {
    boolean isAlive;

    while (isWatching) {
      if (connections != null && !connections.isEmpty()) {
        int size = connections.size();
        for (int i = 0; i < size; i++) {
          MultiServerThread conn = connections.get(i);
          isAlive = (conn.isAlive());
          if (!isAlive) {
            logger.info("removing stucked client  " + conn.getUserLogin());
            server.removeClient(conn);
            // Decrementing size and i rechecks the same index, which assumes removeClient takes
            // conn out of this list so the next element shifts into slot i.
            size--;
            i--;
          }
        }
      }
      try {
        Thread.sleep(WATCH_PERIOD);
      } catch (InterruptedException e) {
        logger.error(e.getMessage(), e);
        isWatching = false;
      }
    }
  }
}
