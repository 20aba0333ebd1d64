/*
 * Background check loop against Checker.SERVER_URL. While the server is reachable it sends a
 * query, and a reply with the expected prefix leads to activation checks. The main key is checked
 * first, then each installed product's key from the database. The first successful pass starts
 * broadcasting on the main form, switches Checker to continuous mode, and raises the sleep
 * interval from 20 seconds to 10 minutes. A reachable server with an unexpected reply shows a
 * dialog, stops the server, closes the database and exits.
 */
package meltanex;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class Pinger extends Thread {

	/**
	 * Static and changed by run, so the new interval applies to every later cycle.
	 */
	private static long SLEEP_TIME = 20000;

	private boolean pinging = true;
	private boolean checking = true;
	private Checker checker = new Checker();

	private static final Logger logger
			= Logger.getLogger("misc");

	Pinger() {
	}

	@Override
	public void run() {
		logger.debug("starting P");
		while (pinging) {
			if (checking) {
				// When the ping fails nothing is done this cycle, and the thread just sleeps and
				// tries again.
				if (checker.ping(Checker.SERVER_URL, 2000)) {
					Checker.serverPinging = true;
					String result = checker.pingServer();
					if (result.startsWith("<null cmd=\"_v2\"")) {
						Checker.serverAnswering = true;
						try {

							String macs = checker.getMacs();
							String keyName = "key";
							String key = checker.getKeyFromPrefs(keyName);
							String[] keyAndStatus = null;
							if (key != null) {
								// A stored key has the form key_status. When there is none, both
								// parts are empty strings, so the status never equals "done".
								keyAndStatus = key.split("_");
							} else {
								keyAndStatus = new String[]{"", ""};
							}

							String response = "";

							// Index -1 is the main key. In continuous mode the loop breaks at
							// index 0, so only the main key is checked.
							ArrayList<LinkedHashMap<String, Object>> allInstalledProducts = MultiServerForm.dm.getInstalledProducts();
							// index -1 checks the main key, the rest check installed products
							for (int labelIterator = -1; labelIterator < allInstalledProducts.size(); labelIterator++) {
								if (labelIterator > -1 && Checker.PING_IN_CONTINUOUS_MODE) {
									break;
								}
								if (labelIterator > -1) {
									keyName = allInstalledProducts.get(labelIterator).get("product").toString();
									key = checker.getKeyFromPrefs(keyName);
								}
								// Skips names Checker does not know and keys that are missing or
								// empty.
								if (!checker.nameExists(keyName) || key == null || key.isEmpty()) {
									continue;
								}
								if (!keyAndStatus[1].equals("done") || Checker.PING_IN_CONTINUOUS_MODE) {
									response = checker.askServer("activate", keyAndStatus[0], macs);

									// An error for the main key exits with status 1. For a product
									// it marks the disc deactivated and resets its button instead.
									if (response.contains("error")) {
										JOptionPane.showMessageDialog(MultiServerForm.mainLink, labelIterator == -1 ? Strings.getStr("no_server_conn_dialog") : Strings.getStrF("no_server_conn_disc_dialog", keyName));
										if (labelIterator == -1) {
											System.exit(1);
										} else {
											MultiServerForm.dm.changeDiscStatus(keyName, "active", "deactivated");
											MultiServerForm.mainLink.changeDiscButton(keyName, "активировать");
										}

									}
									if (response.startsWith("<private activation=\"done\"")) {
										// A status of "noconnection" is promoted to "done" only on
										// the first pass, before continuous mode is set.
										if (keyAndStatus[1].equals("noconnection")) {
											if (!Checker.PING_IN_CONTINUOUS_MODE) {
												checker.setKey(key, keyName, "done");
											}
										}
									}
								}
							}
						} catch (SQLException ex) {
							logger.error(ex.getMessage(), ex);
						}

						// Runs once, since continuous mode is switched on right after.
						if (!Checker.PING_IN_CONTINUOUS_MODE) {
							MultiServerForm.mainLink.startBroadcasting();
						}

						Checker.PING_IN_CONTINUOUS_MODE = true;
						// 600000 ms, which is 10 minutes.
						SLEEP_TIME = 60 * 10 * 1000;

					} else {
						JOptionPane.showMessageDialog(MultiServerForm.mainLink, Strings.getStr("no_net_dialog"));
						MultiServerForm.mainLink.getServer().stopServer();
						try {
							MultiServerForm.dm.connClose();
						} catch (SQLException ex) {
							logger.error(ex.getMessage(), ex);
							System.exit(1);
						}
						// Exits with status 1 whether or not closing the database succeeded.
						System.exit(1);
					}
				}
			}
			try {
				Thread.sleep(SLEEP_TIME);
			} catch (InterruptedException ex) {
				// An interrupt is only logged; the loop keeps running while pinging is true.
				logger.error(ex.getMessage(), ex);
			}
		}
	}
}
