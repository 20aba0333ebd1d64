/*
 * Turns one list line of the form "name|file" into an EgeUpdatePacket when it contains "|" and
 * mentions ЕГЭ or ГИА. Any other line, or a null line, gives null.
 */
package updates;

class UpdatesFactory {
    static IUpdatePacket createUpdater(String updatePath, String updateLine){
        EgeUpdatePacket egeUpdate = null;
        
        if(updateLine == null){
            return egeUpdate;
        }
        
        updateLine = updateLine.trim();
        if(updateLine.contains("|")){
            if(updateLine.contains("ЕГЭ") || updateLine.contains("ГИА")){
                String discName = updateLine.split("\\|")[0].trim();
                // For " ЕГЭ Физика 2014 | phys.zip " this gives the name "ЕГЭ Физика 2014" and the
                // file "phys.zip".
                String discFile = updateLine.split("\\|")[1].trim();
                egeUpdate = new EgeUpdatePacket(updatePath, discName, discFile);
            }
        }
        return egeUpdate;
    }    
}
