package magno.files;

/**
 * Percentages report progress; each End callback carries a fail flag and message.
 */
public interface FileManagerListener {
    
    public void onDownloadProcess(float percentage);
    public void onDownloadEnd(boolean fail, String file_name, String error_msg);
    public void onDecompressProcess(float percentage);
    public void onDecompressEnd(boolean fail, String file_name, String error_msg);
    
}
