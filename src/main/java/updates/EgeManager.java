/*
 * Fetches a plain-text update list and picks the entries that are newer-year editions of installed
 * ЕГЭ/ГИА products. It downloads those entries, then installs them one by one on a background
 * thread, placing each packet's panel in the centre of the UpdatePanel. The order of calls
 * matters: loadUpdatesInfo stores urlPath and the list text, analyseUpdatesInfo builds the updates
 * list from them, and only then are hasUpdates and runUpdates usable. The updates list stays null
 * until the analysis runs.
 */
package updates;

import meltanex.DbManager;
import meltanex.MultiServerForm;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

import tools.MyRegex;

import updates.installer.DiscInstaller;

class EgeManager {
    private static final Logger logger                       = Logger.getLogger("ege");      
    /**
     * Starts as "" and loading only appends, so a second load on the same manager concatenates
     * both lists.
     */
    private String updatesInfo      = "";    
    private String urlPath;
    private List<IUpdatePacket> updates;
    
    private final UpdatePanel updatePanel;

    public EgeManager(UpdatePanel updatePanel) {
        this.updatePanel = updatePanel;
    }
    
    
    public void loadUpdatesInfo(String urlPath){
        // Kept so UpdatesFactory can give each packet the list address, from which the download
        // directory is derived.
        this.urlPath = urlPath;
        try {            
            URL u = new URL(urlPath);
            URLConnection conn = u.openConnection();
            conn.connect();                              
            
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(
                                       conn.getInputStream()));
            String line             = "";
           
            
            // Each line is re-terminated with "\n" so the analysis can split the text back into
            // entries.
            while((line = bufReader.readLine()) != null){
               updatesInfo += line + "\n";
            }
            logger.debug("check ege URL: " + u);
            logger.debug("\"updates\"\n" + updatesInfo);
            bufReader.close();
            
        } 
        catch (MalformedURLException ex) {            
            // A failed fetch is logged only at debug level. updatesInfo keeps its earlier content,
            // "" on a new manager, and the analysis then yields no updates.
            logger.debug(ex);
        }
        catch (IOException ex){
            logger.debug(ex);
        }   
    }
    
    public void analyseUpdatesInfo(){
        // The text is never null unless set so through setUpdatesInfo, so the list is normally
        // rebuilt here.
        if(updatesInfo != null){
            updates = new ArrayList<IUpdatePacket>();
            //формат строки updatesInfo (диск|имя_файла)
            String [] updateLines = updatesInfo.split("\n");
            List<String> installedDiscs = getInstalledEgeProducts();
            logger.debug("installed ege products: " + installedDiscs);
            for(String line: updateLines){
                // For "ЕГЭ Физика 2014|phys.zip" the name is "ЕГЭ Физика 2014". A line without "|"
                // passes whole as the name and is later rejected by the factory. An empty line
                // gives "", which matches no installed product.
                String discName = line.split("\\|")[0].trim();
            
                boolean containsLesserCurrDisc = containsLesserYearDisc(installedDiscs, discName);
                if(containsLesserCurrDisc){
                    IUpdatePacket updateDisc = UpdatesFactory.createUpdater(urlPath, line);
                    if(updateDisc != null){
                        updates.add(updateDisc);
                    }
                }
            }
        }
    }
    
    public List<String> getInstalledEgeProducts(){
        List<String> installedEgeProducts = new ArrayList<String>();
        try {
            // Each installed product row is a map whose "product" entry holds the product's
            // display name.
            for(LinkedHashMap product: MultiServerForm.dm.getInstalledProducts()){
                String productName = product.get("product").toString();
                // Only names containing ЕГЭ or ГИА are kept, and they are the only ones compared
                // against the update list.
                if(productName.contains("ЕГЭ") || productName.contains("ГИА")){
                    installedEgeProducts.add(productName);
                }
            }
        } catch (SQLException ex) {
            java.util.logging.Logger.getLogger(EgeManager.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return installedEgeProducts;
    }

    public String getUpdatesInfo() {
        return updatesInfo;
    }

    public void setUpdatesInfo(String updatesInfo) {
        this.updatesInfo = updatesInfo;
    }

    public List<IUpdatePacket> getUpdates() {
        return updates;
    }

    public void setUpdates(List<IUpdatePacket> updates) {
        this.updates = updates;
    }
    
    public boolean hasUpdates(){
        return !updates.isEmpty();
    }
    
    public void runUpdates(){
        // All downloads finish on the calling thread before any install starts. From the button,
        // that is the Swing event thread, so the UI is busy meanwhile.
        for(IUpdatePacket updPacket: updates){
            updPacket.download();
        }
        
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Installs run on a separate thread, so runUpdates returns as soon as the
                // downloads are done.
                for(IUpdatePacket updPacket: updates){
                    JPanel panel = updPacket.getView();
                    updatePanel.add(panel, BorderLayout.CENTER);
                    updatePanel.revalidate();
                    updatePanel.repaint();
                    
                    updPacket.install();
                    synchronized(panel){
                        // Spins while holding the panel's monitor until the installer's first page
                        // reports the installation done. Only then is the panel removed and the
                        // next packet shown, so installs never overlap. The cast holds for views
                        // created by EgeUpdatePacket.
                        while(!((DiscInstaller) panel).getFirstPage().isInstallationDone()){

                        }
                        // Wakes any thread waiting on this panel's monitor.
                        panel.notifyAll();
                        
                        updatePanel.remove(panel);
                    }
                    
                }
                updatePanel.repaint();
                // With no open database, the thread opens examen.db, stamps the tree's
                // modification time as now and rebuilds the default tree.
                if(MultiServerForm.dm == null){
                    MultiServerForm.dm = new DbManager();
                    MultiServerForm.dm.openConnection("examen.db");
                    MultiServerForm.dm.setTreeLastModifiedDate(new Date().getTime());
                    MultiServerForm.mainLink.createDefaultTree();
                }
            }
        })).start();
    }
    
    public String getUrlPath() {
        return urlPath;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }
    
    /**
     * 
     * @param egeProducts список продуктов еге и гиа, которые уже стоят на комп. пользователя
     * @param newEgeProduct название полученного обновления. Если значение не содержит года, то возвращается false
     * @return true, если в списке содержится версия этого продукта с более ранним годом
     */
    private boolean containsLesserYearDisc(List<String> egeProducts, String newEgeProduct){
        // An exact name already installed is never offered again.
        if(egeProducts.contains(newEgeProduct)){
            return false;
        }
        
        Integer newProductYear = getYear(newEgeProduct);
        String newShortTitle = getShortName(newEgeProduct);
        
        for(String oldProduct: egeProducts){
            Integer oldProductYear = getYear(oldProduct);
            String oldShortTitle = getShortName(oldProduct);
            // Titles are compared by substring after removing the year. Installed "ЕГЭ Физика
            // 2013" against new "ЕГЭ Физика 2014" gives equal short names and 2013 < 2014, so the
            // result is true. A new title with no year has year 0 and never beats any installed
            // year.
            boolean containsTitle = oldShortTitle.contains(newShortTitle);
            if(containsTitle){
                if(oldProductYear < newProductYear){
                    return true;
                }
            }
        }
        
        return false;
    }
    /**
     * 
     * @param title название обновления
     * @return четырехзначный год из строки или 0, если он не был найден
     */
    public Integer getYear(String title){
       // Finds the first four-digit run starting with 2. With none, "" reaches parseInt, which
       // throws, and the year stays 0.
       String yearStr = MyRegex.getRegexFirst("2\\d\\d\\d", title);
       
       Integer year = 0;
       try{
           year = Integer.parseInt(yearStr);
       } catch (NumberFormatException ex){
           
       }
       
       return year;
    }
    
    /**
     * 
     * @param title название обновления
     * @return строка, из которой вырезали четырехзначный год
     */
    public String getShortName(String title){
        // Every year is removed together with one whitespace on each side, so "ЕГЭ 2014 Физика"
        // becomes "ЕГЭФизика", not "ЕГЭ Физика".
        title = title.replaceAll("\\s?2\\d\\d\\d\\s?", "").trim();
        
        return title;
    }

}
