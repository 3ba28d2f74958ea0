import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import net.sf.json.JSONObject;

/**
 * 文件转换和xml生成类
 */
public class VersionClass implements FilenameFilter {
    /**
     * 根路径存储
     */
    private String rootPath;
    /**
     * 根路径字符串长度，用于相对路径计算
     */
    private int rootPathLength;  

    /**
     * 文件类型过滤
     */

    private String[] filterType = {".svn",".swc",".bat",".exe",".txt",".js",".html",".css",".ver"};
   
    
    /**总文件数*/
    private static int count = 0;
    
    /**开始时间*/
    private static long start=0;
    
    private String filePrefix = null;
    
    private HashMap<String,JSONObject> versionMap;
    
    private static String versionName = "fileversion.ver";
    
    private HashMap<String,String> versionMD5 = null;

    /**
     * Rejects names with a listed suffix, and also .xml files directly inside a directory whose
     * canonical path ends in "bin-release"; if the canonical path cannot be read, the entry is
     * accepted.
     */
    public boolean accept(File dir, String name) {   
    	for(int i=0;i<filterType.length;i++){
            if(name.endsWith(filterType[i])){
                return false;
            }
        }
        try {
			// Example: dir ".../bin-release" with "a.xml" makes both sides false, so control
			// reaches the final return false.
			if(!dir.getCanonicalPath().endsWith("bin-release")||!name.endsWith(".xml")){
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return true;
		}
        return false ;
    } 
   
    /**
     * versionMap must already be filled by the caller; its JSON objects are edited in place while
     * files are hashed.
     */
    public int generateXml(File inFile,File outFile,String opPath,
    		String filePrefix,HashMap<String,JSONObject> versionMap) 
    		throws FileNotFoundException, IOException{  
        this.versionMap = versionMap;
        this.filePrefix = filePrefix;
        start = System.currentTimeMillis();
        rootPath = inFile.getCanonicalPath();
        System.out.println(rootPath);
        rootPathLength = rootPath.length();
        
        ByteArrayOutputStream  bo = new ByteArrayOutputStream();   
        DataOutputStream  dos = new DataOutputStream(bo);
        versionMD5 = new HashMap<String,String>();
        // Hashing must run before findFile, because the second pass reads versionMD5 and the
        // renamed copies this pass writes.
        parseMd5File(inFile,outFile,versionMD5,dos);
		findFile(inFile, outFile);	
		// Written to the input root after both passes, so it is not hashed in this run, and its
		// ".ver" suffix keeps later runs from hashing it.
		File f= new File(inFile.getCanonicalFile() + File.separator + versionName);
		bo.flush();
		dos.flush();
		FileOutputStream fos = new FileOutputStream(f);
		byte[] data = bo.toByteArray();
		fos.write(data);
		fos.flush();
		fos.close();
		dos.close();
	
		f= new File(inFile.getCanonicalFile() + File.separator + "gameversion.txt");
		String gamever=null;
		if(f.exists()){
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f),"utf-8"));
			gamever = br.readLine();//一次读入一行数据
			br.close();
		}
		if(gamever == null) gamever = "";
		// Example: "1.2.9" becomes "1.2.10"; a missing file or anything without exactly three
		// parts restarts at "0.0.0", giving "0.0.1".
		String[] gameverdata = gamever.split("\\.");
		if(gameverdata.length != 3)
		{
			gameverdata = new String[3];
			for(int i=0;i<gameverdata.length;i++)
				gameverdata[i]="0";
		}
		gameverdata[gameverdata.length-1] = Integer.toString(Integer.parseInt(gameverdata[gameverdata.length-1])+1);
		gamever = "";
		for(int i=0;i<gameverdata.length;i++){
			gamever += gameverdata[i];
			gamever += ".";
		}
		gamever = gamever.substring(0, gamever.length()-1);
		
		// Overwrites or creates the file in UTF-8 with no trailing newline.
		PrintWriter bw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f),"utf-8")); 
		bw.print(gamever);
		bw.flush();
	   bw.close();
		
		// Time and size use integer division; count is static, so it includes every successful
		// hash since the class loaded.
		System.out.println("finish! " + gamever + ", total file num "+count+" , use time "+((System.currentTimeMillis()-start)/1000)+"s , file size "+data.length/1024+" kb");
        return data.length;          
    }
    

    
    
	public void parseMd5File(File inFile,File outFile,HashMap<String,String> md5,DataOutputStream dos) throws IOException{
		  if (inFile.isDirectory()) {
	            for (String fileName : inFile.list(this)) {
	                if (!outFile.exists()) {
	                    outFile.mkdirs();
	                }
	                parseMd5File(new File(inFile, fileName), new File(outFile, fileName),md5,dos);
	            }
	        } else if (inFile.isFile()) {
	        	parseMd5(inFile, outFile,md5,dos);
	        } else {
	             System.out.println("[Warning] invalid path : " +
	                     inFile.getAbsolutePath()+inFile.isFile());
	        }
	}
    /**
     * Example: root "/a/res", file "/a/res/ui/b.png", prefix "x/" gives url "x/ui/b.png"; the +1
     * drops the separator after the root.
     */
    private void parseMd5(File inFile,File outFile,HashMap<String,String>md5,DataOutputStream dos){
    	//剪切路径
    	String url = "";
		try {
			url = inFile.getCanonicalPath();
			url = url.substring(rootPathLength+1);
	    	url = filePrefix + url.replace('\\', '/');
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] md5data = getFileMd5(inFile);
	    
	    long version = 0;
	    // Digest bytes 8 to 11 form an unsigned big-endian 32-bit number, e.g. 01 02 03 04 gives
	    // 16909060.
	    version += (md5data[ 8]&0xFF)*p2to24;
	    version += (md5data[ 9]&0xFF)<<16;
	    version += (md5data[10]&0xFF)<<8;
	    version += (md5data[11]&0xFF);
	    
	    //更新资源数据的版本号
	    if(versionMap.containsKey(url)){
	    	JSONObject urlObj = versionMap.get(url);
	    	String urlValue= (String) urlObj.get("url");
	    	int idx = urlValue.lastIndexOf("/")+1;
	    	urlValue = urlValue.substring(0,idx)+version+"_"+urlValue.substring(idx);
	    	urlObj.put("url",urlValue);
	    }
	    
	    md5.put(url, Long.toString(version));
	    //重命名文件
	    writeFile(inFile,outFile,version);
	    //写入二进制数据
		try {
			// Each record is writeUTF's two-byte length and modified UTF-8 url, then the same four
			// digest bytes the version came from.
			dos.writeUTF(url);
			dos.write(md5data, 8, 4);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
	 /**
	  * Walks the same filtered tree as the first pass; output directories already exist, so none
	  * are created here.
	  */
	 public void findFile(File inFile,File outFile) throws IOException{
	        if (inFile.isDirectory()) {
	            for (String fileName : inFile.list(this)) {
	                findFile(new File(inFile, fileName), new File(outFile, fileName));
	            }
	        } else if (inFile.isFile()) {
	         generateXmlForFile(inFile, outFile);
	        } else {
	             System.out.println("[Warning] invalid path : " +
	            		 outFile.getAbsolutePath()+outFile.isFile());
	        }	        
	    }

    /**
     * Kept as long so the top byte is multiplied in long arithmetic; any byte above 127 times 2^24
     * would overflow int.
     */
    private static long p2to24 = 1<<24;

    private void generateXmlForFile(File inFile,File outFile) {
    	String url;
		try {
			url = inFile.getCanonicalPath();
			url = url.substring(rootPathLength+1);
	    	url = filePrefix + url.replace('\\', '/');    
		} catch (IOException e1) {
			e1.printStackTrace();
			return ;
		}


			// Only .json files whose sibling .png was hashed are rewritten.
			if(!IsJsonToSheetGroup(url)) return ;
		

    	//在已改名的json中替换对应png的文件名
    	String version = versionMD5.get(url);
	    String toUrl = "";
		try {
			// Targets the renamed copy written by writeFile, not the original output name.
			toUrl = outFile.getParentFile().getCanonicalPath()+File.separator+version+"_"+outFile.getName();
		} catch (IOException e) {
			e.printStackTrace();
		}	    
  	// version now holds the png's version, reused for the new name.
  	version = versionMD5.get(url.replace(".json", ".png"));
    	String msg = FileUtils.readStringFile(new File(toUrl));
    	String fileName = outFile.getName();
    	fileName = fileName.replace(".json", ".png");
    	String toFileName = version+"_"+fileName;
    	// Every occurrence of the bare png name in the JSON text gets the prefix, e.g. "ui.png"
    	// becomes "987_ui.png".
    	msg = msg.replace(fileName, toFileName);
    	FileUtils.writeStringFile(new File(toUrl),msg);
    }

    private boolean IsJsonToSheetGroup(String url)
    {
    	if(url.endsWith(".json"))
    	{
    		String jsonPng = url.replace(".json", ".png");
    		if(versionMD5.containsKey(jsonPng)) return true;
    	}
    	return false;
    }
    private void writeFile(File inFile,File outFile,long version) {
    	  try {
	    	// The copy keeps the mirrored folder but prefixes the name, e.g. out/ui/b.png with
	    	// version 42 goes to out/ui/42_b.png.
	    	String url = outFile.getParentFile().getCanonicalPath()+File.separator+version+"_"+outFile.getName();
	
		    	File file = new File(url);		    	
			  FileUtils.copyFile(inFile, file);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
	/**
	 * Reads in 1 KB chunks and returns the 16-byte digest; returns null for a non-file, an open
	 * failure or a read failure, and only success increments count.
	 */
	public byte[] getFileMd5(File file) {
	    if (!file.isFile()) {
	        return null;
	    }
	    MessageDigest digest = null;
	    FileInputStream fis = null;
	    try {
	        fis = new FileInputStream(file);
	    } catch (FileNotFoundException e1) {
	    	e1.printStackTrace();
	        return null;
	    }
	    try {
	        digest = MessageDigest.getInstance("MD5");
	    } catch (NoSuchAlgorithmException e) {
	    	e.printStackTrace();
	        return null;
	    }
	    byte[] buffer = new byte[1024];
	    int len = 0;
	    try {
			while ((len = fis.read(buffer, 0, buffer.length)) != -1) {
			    digest.update(buffer, 0, len);
			}
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

        count++;
	    return digest.digest();
	}
	
}
