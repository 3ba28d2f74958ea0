/*
 * Command-line entry that versions a resource tree, taking the input root, output root,
 * version-file path, url prefix and a debug flag as arguments. If the version JSON exists, its
 * "resources" entries are indexed by "url" before VersionClass runs, so the renaming pass can edit
 * those same objects and the JSON written back carries the new urls. Afterwards the input tree is
 * copied to the output and then deleted.
 */
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 文件入口类
 *
 */
public class FileVersion {
    private static String timeStamp ;
    private static HashMap<String,JSONObject> versionMap;

    private static String  RES = "resource/assets/res/";

    public static void main(String[] args) throws IOException, IllegalArgumentException,
                                           SecurityException, IllegalAccessException,
                                           NoSuchFieldException {

        versionMap = new HashMap<String,JSONObject>();
		Date date = new Date();
		// Fields are joined without padding, e.g. month 3, day 5, 14:07:09 gives "3514709".
		timeStamp = (date.getMonth() + 1) + "" + date.getDate() + date.getHours() + date.getMinutes() + date.getSeconds();
		System.err.println(timeStamp + "\n" + date.toString());
		JSONObject obj = null; 
		

        File inFile = new File(args[0]);

	    File outFile = new File(args[1]);

	    boolean isDebug = Boolean.parseBoolean(args[4]);
	    if(isDebug){
	    	//发布时不删除
		    FileUtils.deleteFolder(outFile);
	    }
	
    	// Paths are joined by plain string concatenation, so args[0] and args[1] must end with a
    	// separator.
    	File versionFile =new File(args[0]+args[2]);
	    if(versionFile.exists()){
	    	obj = parseFile(versionFile);
	    }
	    
        new VersionClass().generateXml(new File(args[0]+RES),  new File(args[1]+RES), "", args[3],versionMap);  


        // obj is non-null only when the version file existed.
        if(obj!=null){
        	WriteOut(versionFile,obj.toString());
        	FileUtils.copyFile(versionFile,  new File(args[1]+args[2]));
        }
        new CopyClass().copyFile(inFile, outFile);
        //删除输入目录
        FileUtils.deleteFolder(inFile);
        System.out.println("版本号生成成功");
    }
    
    private static JSONObject parseFile(File file){
    	JSONObject obj = JSONObject.fromObject(FileUtils.readStringFile(file));
    	JSONArray resources = (JSONArray) obj.get("resources");
    	for(int i=0;i<resources.size();i++){
    		JSONObject urlObj = resources.getJSONObject(i);
    		String urlValue = (String) urlObj.get("url");
    		versionMap.put(urlValue,urlObj);
    	}
    	return obj;
    }
    
    private static void  WriteOut(File file,String value)throws IOException{
		FileUtils.writeStringFile(file, value);
    }

}
