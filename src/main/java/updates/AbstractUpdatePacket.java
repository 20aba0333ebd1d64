/*
 * Base for update packets that keeps the address of the update list, a disc name and a disc file
 * name. It downloads that file from the directory of the list address into a local "updates"
 * folder. Subclasses supply install(). The stored view panel is what the manager shows while a
 * packet installs.
 */
package updates;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;

public abstract class AbstractUpdatePacket implements IUpdatePacket{
    private String discName, discFile, urlPath;
    private JPanel view;

    AbstractUpdatePacket(String urlPath, String discName, String discFile) {
        this.urlPath = urlPath;
        this.discName = discName;
        this.discFile = discFile;
    }    
    
    @Override
    public void download(){
        // The file is fetched from the list's directory. For a urlPath ending in dir/list.txt and
        // a discFile of x.zip, the URL ends in dir/x.zip.
        String urlFile = getDownloadPath() + discFile;
        // A relative path, so the folder is created under the process working directory.
        String localDir = "updates";
        File updFolder = new File(localDir);
        if(updFolder.exists() == false){
            updFolder.mkdirs();
        }
        
        FileOutputStream fos = null;
        InputStream in = null;
        boolean failed = false;
        try {
            File target = new File(updFolder, discFile);
            String folderPath = updFolder.getCanonicalPath() + File.separator;
            // Rejects names whose canonical path leaves the folder, such as one starting with
            // "../". The IOException marks the download failed before any file is opened.
            if(!target.getCanonicalPath().startsWith(folderPath)){
                throw new IOException("Invalid update file name: " + discFile);
            }
            
            URL url = new URL(urlFile);
            
            in = new BufferedInputStream(url.openStream());           
            
            byte [] buffer = new byte[8192];
            int count = 0;
            int length = 0;
            fos = new FileOutputStream(target);           
            // read returns -1 only at end of stream. A zero-byte read still loops.
            while ((count = in.read(buffer)) > -1){
                fos.write(buffer, 0, count);
                length += count;              
                
                // length counts bytes since the last flush, so it resets after passing 1048576
                // rather than growing for the whole file.
                if(length > 1048576){ //сбрасываем записанное на диск после каждого мегабайта
                    length = 0;
                    fos.flush();
                }
            }
            
        } catch (MalformedURLException ex) {
            // The stream is not open yet at this point, so failed stays false and there is no file
            // to remove.
            Logger.getLogger(AbstractUpdatePacket.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(AbstractUpdatePacket.class.getName()).log(Level.SEVERE, null, ex);
            failed = true;
        } finally{
            // The output is flushed and closed before the delete, so the partial file is no longer
            // held open when it is removed.
            try {
                if(fos != null){
                    fos.flush();
                    fos.close();
                    if(failed){ //a download broken off leaves no truncated disc to install
                        new File(updFolder, discFile).delete();
                    }
                }
                
                // The input is closed even when the output was never opened, for example when the
                // connection opened but the target file could not be created.
                if(in != null){
                    in.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(AbstractUpdatePacket.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    public String getDownloadPath(){
        // Keeps everything up to and including the last "/". An address with no slash gives an
        // index of -1, and the result is "".
        int slashIndex = urlPath.lastIndexOf("/");
        return urlPath.substring(0, slashIndex + 1);
    }

    public String getDiscName() {
        return discName;
    }

    public void setDiscName(String discName) {
        this.discName = discName;
    }

    public String getDiscFile() {
        return discFile;
    }

    public void setDiscFile(String discFile) {
        this.discFile = discFile;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }

    @Override
    public JPanel getView() {
        return view;
    }

    @Override
    public void setView(JPanel view) {
        this.view = view;
    }
    
    
}
