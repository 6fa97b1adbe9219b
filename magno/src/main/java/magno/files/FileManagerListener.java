package magno.files;

/**
 * Percentages report progress; each End callback carries a success flag, the identifier given to
 * FileManager and the path of the result (the downloaded file, or the folder unzipped into).
 */
public interface FileManagerListener {
    
    public void onDownloadProcess(float percentage);
    public void onDownloadEnd(boolean success, String identifier, String path);
    public void onDecompressProcess(float percentage);
    public void onDecompressEnd(boolean success, String identifier, String path);
    
}
