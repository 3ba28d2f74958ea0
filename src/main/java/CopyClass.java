/*
 * Copies a file, or a directory tree recursively, to a destination, skipping any entry whose name
 * ends in one of the listed suffixes. The class is its own filename filter, so each directory
 * listing is filtered before recursion.
 */
import java.io.File;
import java.io.FilenameFilter;

public class CopyClass implements FilenameFilter {


    /**
     * 文件过滤类型
     */
    private String[] filterType = {".svn",".swc",".bat",".exe",".exml"};


    /**
     * 复制文件方法
     * @param inFile  源文件
     * @param outFile 输出文件
     */
    
    public void copyFile(File inFile, File outFile){ 
        if (inFile.isDirectory()) {
            for (String fileName : inFile.list(this)) {
                // The output directory is made only when a source directory yields at least one
                // accepted entry, so empty or fully filtered folders produce no output folder.
                if (!outFile.exists()) {
                    outFile.mkdirs(); }
                copyFile(new File(inFile, fileName), 
                        new File(outFile, fileName));
            }
        } else if (inFile.isFile()) {
            FileUtils.copyFile(inFile, outFile);
        } else {
             System.out.println("[Warning] invalid path : " +
                     inFile.getAbsolutePath()+inFile.isFile());
        }     
    }
    
    
    public boolean accept(File dir, String name) {
        for(int i=0;i<filterType.length;i++){
            if(name.endsWith(filterType[i])){
                return false;
            }
        }
        return true;
    } 
    
}
