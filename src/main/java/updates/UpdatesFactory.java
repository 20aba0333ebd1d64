package updates;

class UpdatesFactory {
    static IUpdatePacket createUpdater(String updatePath, String updatesInfo){
        EgeUpdatePacket egeUpdate = null;
        
        if(updatesInfo == null){
            return egeUpdate;
        }
        
        updatesInfo = updatesInfo.trim();
        if(updatesInfo.contains("|")){
            if(updatesInfo.contains("ЕГЭ") || updatesInfo.contains("ГИА")){
                String discName = updatesInfo.split("\\|")[0].trim();
                String discFile = updatesInfo.split("\\|")[1].trim();
                egeUpdate = new EgeUpdatePacket(updatePath, discName, discFile);
            }
        }
        return egeUpdate;
    }    
}
