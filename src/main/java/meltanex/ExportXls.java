/*
 * Builds an old-format Excel workbook from a list of row maps and saves it to disk. It writes a
 * fixed header row, then one row per map, and splits each map's "user_data" value into three name
 * columns. The file is written into a "temp" directory. Its name is built from the user id and the
 * current time in milliseconds. The method returns the written File, or null when opening or
 * writing the stream throws.
 */
package meltanex;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;

public class ExportXls {

    private static final Logger logger = Logger.getLogger("user_protocol_dm");

    /**
     * Each map must hold a non-null "user_data" value, or the split on it throws
     * NullPointerException. The other keys may be absent; their cells then get a null value.
     */
    public File saveAsXls(ArrayList<HashMap<String, String>> data, int userId) {
        HSSFWorkbook hwb = new HSSFWorkbook();
        HSSFSheet sheet = hwb.createSheet();
        String[] header = {"Группа", "Фамилия", "Имя", "Отчество", "Задание", "Процент", "Тип", "Дата"};
        HSSFRow rowhead = sheet.createRow(0);

        for (int i = 0; i < header.length; i++) {
            Cell cell = rowhead.createCell(i);
            cell.setCellValue(header[i]);
        }
        Log.trace("DATA: " + data);

        for (int i = 0; i < data.size(); i++) {
            HSSFRow row = sheet.createRow(i + 1);
            HashMap<String, String> logEntry = data.get(i);

            // Creates one more cell than the map has keys, and only indexes 0 to 7 receive values.
            // A map with the seven expected keys yields cells 0 to 7, which line up with the eight
            // header columns.
            for (int g = 0; g < logEntry.size() + 1; g++) {
                Cell cell = row.createCell(g);
                // user_data holds "name_surname_patronymic"
                String[] userDataItems = logEntry.get("user_data").split("_");

                if (userDataItems.length != 3) {
                    // Any split that does not give exactly three parts blanks all three name
                    // cells. For example, "Ivan_Petrov" splits into two parts and is logged as
                    // undetermined.
                    userDataItems = new String[]{"", "", ""};
                    logger.info("ФИО не определено. ");
                }

                if (g == 0) {
                    cell.setCellValue(logEntry.get("group_name"));
                }
                if (g == 1) {
                    // Part 1 goes to the second column and part 0 to the third, so the first two
                    // name parts swap places relative to the order in the split string.
                    cell.setCellValue(userDataItems[1]);
                }
                if (g == 2) {
                    cell.setCellValue(userDataItems[0]);
                }
                if (g == 3) {
                    cell.setCellValue(userDataItems[2]);
                }
                if (g == 4) {
                    cell.setCellValue(logEntry.get("end_name"));
                }
                if (g == 5) {
                    cell.setCellValue(logEntry.get("percent"));
                }
                if (g == 6) {
                    cell.setCellValue(logEntry.get("end_type"));
                }
                if (g == 7) {
                    cell.setCellValue(logEntry.get("end_time"));
                }

            }
        }
        // The relative path resolves against the process working directory.
        File tmpFileDir = new File("temp");

        if (!tmpFileDir.exists()) {
            tmpFileDir.mkdirs();
        }

        // For user 7 the name is "journal_7_" followed by the millisecond count and ".xls". The
        // time part keeps repeated exports for one user from overwriting each other.
        File toSave = new File(tmpFileDir, "journal_" + userId + "_" + new Date().getTime() + ".xls");

        FileOutputStream fileOut;
        try {
            fileOut = new FileOutputStream(toSave);

            // The inner finally closes the stream even when the write fails. That exception then
            // reaches the outer catch.
            try {
                hwb.write(fileOut);
            } finally {
                fileOut.close();
            }
            logger.info("Excel " + toSave.getName() + " written successfully..");
            return toSave;
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Reached only after one of the caught exceptions, so callers must handle a null result.
        return null;

    }

    public static void main(String args[]) {

    }

}
