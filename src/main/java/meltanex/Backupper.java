package meltanex;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.apache.log4j.Logger;

public class Backupper extends Thread {
	/**
	 * Включено ли резервное копирование
	 */
	private volatile boolean backupping = Props.getBoolean("backupping", true);
	/**
	 * Время между резервными копиями в миллисекундах
	 */
	private long backupPeriod = Props.getLong("backupPeriod", 120000);
	/**
	 * Количество файлов резервного копирования
	 */
	private int filesCount = Props.getInt("filesCount", 3);
	
	private static final Logger logger = Logger.getLogger("misc");
	
	public Backupper() {
		if (backupPeriod <= 0 || backupPeriod > Long.MAX_VALUE) {
			backupPeriod = 120000;
		}
		if (filesCount <= 0 || filesCount > 10) {
			filesCount = 3;
		}
		logger.info("Backupper started");
		logger.info("backupping: " + backupping);
		logger.info("backupPeriod: " + backupPeriod);
		logger.info("filesCount: " + filesCount);
		logger.info("Backupper started");
	}
	
	@Override
	public void run() {
		try {
			while (backupping) {
				sleep(backupPeriod);
				if (MultiServerForm.dm != null) {
					try {
						// бекапим только если сервер полностью простаивает
						if (MultiServerForm.mainLink.getServer().getConnectedCount() == 0) {
							backup();
						}
					} catch (SQLException e) {
						logger.error("backup failed" + "\n", e);
					}
				}
			}
		} catch (InterruptedException e) {
			// не удалось бекапить
			logger.error("backup totally failed" + "\n", e);
		}
	}
	/**
	 * Сохраняет базу в очередной файл backup_N
	 * @throws SQLException
	 */
	public void backup() throws SQLException {
		// backup directory
		File dir = new File(DbManager.path);
		// get the list of the files in this directory
		File[] fList = dir.listFiles(new FilenameFilter() {
			// define the file filter
			 @Override
            public boolean accept(File dir, String name) {
				return name.startsWith("backup_") 
						&& !name.endsWith("-wal")
						&& !name.endsWith("-shm");
			}
		});
		// по порядку номеров (backup_2 раньше backup_10): номер файла = его место в списке
		Arrays.sort(fList, Comparator.comparingInt((File f) -> f.getName().length()).thenComparing(File::getName));
		if (fList.length < filesCount) {
			int num = calculateBkpNum(fList);
			if (num == 0) {
				num = fList.length + 1;
			}
			MultiServerForm.dm.backupDb("backup_" + num);
			logger.info("Db backupped at: " + new Date() + "  in file: " + "backup_" + num);
		} else {
			long pastModTime = 0;
			int index = 0;
			for (int i = 1; i <= filesCount; i++) {
				if (fList[i - 1].lastModified() < pastModTime) {
					continue;
				} else {
					pastModTime = fList[i - 1].lastModified(); 
					index = i + 1; 
				}
			}
			if (index > filesCount) {
				index = 1;
			}
			MultiServerForm.dm.backupDb("backup_" + index);
			logger.info("Db backupped at: " + new Date() + "  in file: " + "backup_" + index);
		}
	}
	
	public synchronized void setBackupping(boolean backupping) {
		this.backupping = backupping;
	}
	/**
	 * Метод, который вычисляет следующий номер бекапного файла
	 * в зависимости от последовательности, в которой эти номера
	 * идут в массиве файлов
	 */
	private int calculateBkpNum(File[] files) {
		for (int i = 1; i <= files.length; ++i) {
			String backupNumber = files[i - 1].getName().replaceAll("[^0-9]", "");
			if (backupNumber.matches("\\d+")) {
				int num = Integer.valueOf(backupNumber);
				if (num - i != 0) {
					return i;
				}
			}
		}
		return 0;
	}
}
