/*
 * Serves test-device data for a test plan from files rooted at the NST_HOME environment variable.
 * It provides device names and an XML listing from rtdata file names, a seven-row JSON device
 * summary, log and file text, a result directory tree printed as JSON to standard output, hourly
 * pass/fail series parsed from a result XML, and an ADB screenshot as base64. Most methods catch
 * exceptions, log them through LogHelper at level 2 and return an empty string or partial content
 * instead of throwing. The dateFormat field is shared by every recursive listAll call.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Scanner;

public class TestDevicesManagement
{	
	
	 /**
	  * Renders file modification times in listAll, for example "2021-03-04 17:05:09" style output
	  * with a 24-hour clock.
	  */
	 DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	
	// get device name list by test plan name 
	private ArrayList<String> GetTestDeviceNames(String testplanName)
	{
		ArrayList<String> deviceList=new ArrayList<String>();
		// If NST_HOME is unset, getenv returns null and string concatenation turns the path into
		// "null/rtdata/".
		File rtdataPath=new File(System.getenv("NST_HOME") + "/rtdata/");
		if(!rtdataPath.exists())
		{
			  return deviceList;
		}
		
		for (String filename : rtdataPath.list())
		{
			// A file name needs at least three dot-separated parts, and the second part must equal
			// the plan name ignoring case. For example "dev01.Smoke.xml" with plan "smoke" yields
			// "dev01". Two matching files for one device add that name twice.
			if(filename.split("\\.").length>2 && filename.split("\\.")[1].toLowerCase().equals(testplanName.toLowerCase()))
			{
				deviceList.add(filename.split("\\.")[0]);
			}			
		}
		return deviceList;
	}
	
	// get test devices xml by test plan name 	
	public String GetTestDevices(String taskName)
	{
	   // Device order follows the order File.list returns, which is not sorted.
	   ArrayList<String>  nameList=GetTestDeviceNames(taskName);
	   ArrayList<TestDevice> deviceList=new ArrayList<TestDevice>();
		for(String name:nameList)
		{
			deviceList.add(new TestDevice(name, taskName));
		}
		return Helper.TestDeviceListToXmlString(deviceList);
	} 
	
	//get log content by device ID 	
	public String GetLogByDeviceID(String deviceID,String taskName)
	{
		FileInputStream in = null;
		Scanner sc = null;
		StringBuilder sb = new StringBuilder();
		try{	
			TestDevice device=new TestDevice(deviceID,taskName);
			// A null or missing log file leaves the builder empty, so an empty string is returned.
			File file=device.GetLastLogFile(taskName);
			if(file != null && file.exists()){
			  in = new FileInputStream(file);
			  sc = new Scanner(in);
	          while(sc.hasNextLine()){
	           	 // Every line gets "\n" appended, so CRLF files come back with LF endings and
	           	 // always end with a newline.
	           	 sb.append(sc.nextLine() + "\n");
	          }
			}
		}catch(Exception e){
			// Every exception is logged with the same message, and any lines read before the
			// failure are still returned.
			LogHelper.WriteLog("Device not be found!", 2);
		}finally{
			  if (in != null) {
				  try {
	                  in.close();
				  } catch (IOException e) {
	                  LogHelper.WriteLog("TestDevice.GetLogByDeviceID(){in.close()}:" + e.getMessage(),2);
				  }
	              in = null;
	          }
			  if(sc != null){    
	        	  sc.close();
	        	  sc = null;
			  }
		}
		return sb.toString();
	}
	
	public void GetTestResultFiles(String deviceID,String taskName)
	{
		File testResultDir=null;
		// Results are expected under testresult/<task>/<device>/nstrunner.testresult/.
		String testResultDirPath=System.getenv("NST_HOME") +"/testresult/" + taskName + "/" +deviceID +"/" + "nstrunner.testresult/" ;
		try
		{
			testResultDir=new File(testResultDirPath);
			// Nothing is returned; the JSON tree reaches callers only through standard output.
			listAll(testResultDir,0,0);
		}
		catch(Exception e)
		{
			LogHelper.WriteLog("TestDevice.GetTestResultFiles(){}:" + e.getMessage(),2);
		}
	}

	
	// print the directory tree as JSON to standard output
	private  int listAll(File dir, int level,int id)
	{		
		// A missing or unlistable directory prints nothing and hands the counter back unchanged.
		if(!dir.exists()){return id;}
	    File[] files = dir.listFiles();
	    if(files == null){return id;}
	    int i=0;
	    System.out.print("[");
	    for(File file: files)
	    {
	       // Ids are assigned depth-first and the returned counter is threaded through the
	       // recursion, so ids stay unique across the tree. For example, directory A holding x,
	       // followed by file B, gives A=1, x=2, B=3.
	       id++;
	       if(i != 0){System.out.print(",");}
	       System.out.print("{");
	       System.out.print("\"id\":"+id + ",");
	       System.out.print("\"name\":\"" + file.getName() +"\",");
	       // Size uses 1000 bytes per KB, so a 2500-byte file prints "2.5KB".
	       System.out.print("\"size\":\"" + file.length()/1000.0 + "KB" +"\",");
	       System.out.print("\"date\":\"" + dateFormat.format(file.lastModified()) +"\"");
	       if(file.isDirectory())
	       {
	    	   System.out.print(",\"children\":");
	    	   level++;
	           id = listAll(file,level,id);
	       }
	       System.out.print("}");
	       i++;
	    }
	    System.out.print("]");	 
	    return id;
	}
	
	//get device information by device ID
	public String GetDeviceInfo(String deviceID,String taskName)
	{
		StringBuilder sb=new StringBuilder();
		TestDevice device=new TestDevice(deviceID, taskName);
		// The total of 7 matches the seven rows appended below.
		sb.append("{\"total\":7,\"rows\":[");
		sb.append("{\"name\":\"Name\",\"value\":\"Device-" + device.Name() +"\",\"group\":\"Basic Info\",\"editor\":\"text\"},");
		sb.append("{\"name\":\"System\",\"value\":\"" + device.System() +"\",\"group\":\"Basic Info\",\"editor\":\"text\"},");
		sb.append("{\"name\":\"Product Name\",\"value\":\"" + device.Product_Name() +"\",\"group\":\"Basic Info\",\"editor\":\"text\"},");
		sb.append("{\"name\":\"Start time\",\"value\":\"" + device.LastStart_Date() +"\",\"group\":\"Status\",\"editor\":\"text\"},");
		sb.append("{\"name\":\"Status\",\"value\":\"" + device.Status() +"\",\"group\":\"Status\",\"editor\":\"text\"},");
		sb.append("{\"name\":\"Current Case\",\"value\":\"" + device.Current_Case() +"\",\"group\":\"Status\",\"editor\":\"text\"},");
		sb.append("{\"name\":\"Running Time\",\"value\":\"" + device.Running_Time() +"\",\"group\":\"Status\",\"editor\":\"text\"}");
		sb.append("]}");
		return sb.toString();
	}
	
	// get file content by file path
	public String GetFileContent(String filePath)
	{
		// The requested path itself is logged before it is read.
		LogHelper.WriteLog(filePath, 2);
		File file = null;
		FileInputStream in = null;
		Scanner sc = null;
		StringBuilder sb = new StringBuilder();
		try{		
		  file = new File(filePath);		  
		  if(file.exists()){
			in = new FileInputStream(file);
			sc = new Scanner(in);
            while(sc.hasNextLine()){
            	sb.append(sc.nextLine() + "\n");
            }
		  }
		}catch(Exception e){
			LogHelper.WriteLog("TestDevice.GetFileContent(){}:" + e.getMessage(),  2);
		}finally{
			  if(sc != null){    
	        	  sc.close(); // closes in too
			  }
		}
		return sb.toString();
	}
	
	//get device success and failure counts per hour of test time
	public String PassPreRepeat(String deviceID,String taskName)
	{
	   String categoriesJson="";
	   String succJson="";
	   String unsuccJson="";
	   // The XML comes back with its lines joined and no separators, so the searches below can
	   // span original line breaks.
	   String xml=ResultXML(deviceID,taskName);
	   int i=-1;
	   int succ=0;
	   int unsucc=0;
	   double time=0.0;
	   int count=0;
	   if(xml!= null && xml !=""){ 
	     // Lowercasing makes both the tag search and the "success" comparison case-insensitive.
	     xml=xml.toLowerCase();
		 do
		 {
			// The start index of -1 on the first pass is treated by indexOf as 0.
			i= xml.indexOf("<testcase " , i);
			if(i>-1)
			{
				i += "<testcase ".length(); 
				try
				{
				  int timeStartIndex=xml.indexOf(" time=\"",i);
				  if(timeStartIndex>-1)
				  {
					timeStartIndex += " time=\"".length();
					int timeEndIndex=xml.indexOf("\"",timeStartIndex);
					try
					{
						// A time value that does not parse as a double is skipped and adds nothing
						// to the running total.
						time += Double.parseDouble(xml.substring(timeStartIndex,timeEndIndex));
					}catch(Exception ex){}
				  }
				  int statusStartIndex=xml.indexOf(" status=\"",i);
				  if(statusStartIndex>-1)
				  {
					statusStartIndex += " status=\"".length();
					int statusEndIndex=xml.indexOf("\"",statusStartIndex);
					// Any status text other than "success" counts as a failure, and a testcase
					// without a status attribute counts as neither.
					if(xml.substring(statusStartIndex,statusEndIndex).equals("success")) 
					{ 
					   succ++;  
					   i=statusStartIndex;
					}
					else
					{
					   unsucc++;
					   i=statusStartIndex;
					}
				  }
				  
				  // A bucket closes once the accumulated time exceeds 3600 seconds, including the
				  // case that crossed the limit. For example, times 2000 and 1700 give 3700 and
				  // close bucket "1 H" holding two cases.
				  if(time>3600.0)
				  {	
					categoriesJson +="'" + (++count) + " H'" + ",";
					succJson += (succ + ",");
					unsuccJson += (unsucc + ",");
					time=0.0;
					succ=0;
					unsucc=0;
				  }
				}catch(Exception e){}
				i++;
				 
			}
		 }while(i>-1); 
		// The leftover partial hour becomes one more bucket; counts accumulated while the time
		// total stays at zero are not emitted.
		if(time != 0.0)
		{
		  categoriesJson +="'" + (++count) + " H'" + ",";
		  succJson += (succ + ",");
		  unsuccJson += (unsucc + ",");
		}
		// The trailing comma is removed; the shortest category entry, "'1 H',", is six characters
		// long.
		if(categoriesJson !=null && categoriesJson.length()>5)
		{
		  categoriesJson=categoriesJson.substring(0, categoriesJson.length()-1);
		}
		if(succJson !=null && succJson.length()>1)
		{
	      succJson=succJson.substring(0, succJson.length()-1);
		}
		if(unsuccJson !=null && unsuccJson.length()>1)
		{
		  unsuccJson=unsuccJson.substring(0, unsuccJson.length()-1);
		}
	  }
	  // Three arrays are joined by "&&", for example "['1 H','2 H']&&[5,3]&&[1,0]", while no data
	  // gives "['0 H']&&[0]&&[0]".
	  return "[" +(categoriesJson.length()==0?"'0 H'":categoriesJson) +"]&&" 
				+ "[" + (succJson.length()==0?"0":succJson)+"]&&" 
				+ "[" +  (unsuccJson.length()==0?"0":unsuccJson)+"]";
	}
	
	private String ResultXML(String deviceID,String taskName)
	{
		// The result file is testresult/<task>/<device>/<device>.result.xml.
		String filePath=System.getenv("NST_HOME") +"/testresult/" + taskName + "/" +deviceID + "/" +deviceID + ".result.xml";
		File file = new File(filePath);
		FileInputStream in = null;
		Scanner sc = null;
		StringBuilder sb = new StringBuilder();
		try{	
			if(file.exists()){
			  in = new FileInputStream(file);
			  sc = new Scanner(in);
	          while(sc.hasNextLine()){
	           	 sb.append(sc.nextLine()); //without '\n'
	          }
			}
		}catch(Exception e){
			 LogHelper.WriteLog("TestDevice.IsPass():"+e.getMessage(), 2);
		}finally{
			 if (in != null) {
                 try {
					in.close();
				} catch (IOException e) {
					 LogHelper.WriteLog("TestDevice.IsPass(){in.close()}:" 
							 + e.getMessage(), 2);
	             }
                 in = null;
		     }
			  if(sc != null){    
	        	  sc.close();
	        	  sc = null;
			  }
		}
		return sb.toString();
	}
	
	//get device screenshot as base64 string
	public String GetDeviceImage(String deviceName)
	{
		String imagePath;
		String result="";
		try
		{		
			imagePath=System.getenv("NST_HOME") +"/uiserver/Screenshot/" + deviceName + ".jpg";
			ADBCommandExecutor adb=new ADBCommandExecutor(deviceName);	
			// The screenshot is written to imagePath and then read back, so if no file is produced
			// the result stays an empty string.
			adb.TakeScreenshot(imagePath);
			result=GetImage(imagePath);
		}catch(Exception e){
			LogHelper.WriteLog("TestDevice.GetDeviceImage(){}:"+e.getMessage(),2);
		}
		return result;
	}
	
	//get file content as base64 string by file path
	protected String GetImage(String imagePath) {
    	File file = new File(imagePath);
    	return ReadFile(file);    	
    }
	
    //read file and encode its content as base64
	private String ReadFile(File file) {
        FileInputStream in = null;
        ByteArrayOutputStream bos = null;
        String result="";
        // A null or missing file skips reading and returns an empty string.
        if(file!=null && file.exists()){
	      try{
	      	in = new FileInputStream(file);
	        bos = new ByteArrayOutputStream();
	        byte[] buff = new byte[1024];
	        int len = 0;
	        while((len = in.read(buff)) != -1){
	           bos.write(buff, 0, len);
	         }     
	         byte[] content = bos.toByteArray();
	         // The MIME encoder wraps output at 76 characters, using a bare "\n" separator instead
	         // of the default CRLF.
	         Base64.Encoder encoder = Base64.getMimeEncoder(76, new byte[] {'\n'});
	         result=encoder.encodeToString(content);
	    }catch(Exception e){
	    	 LogHelper.WriteLog("TestDevice.ReadFile(){}:" + e.getMessage(), 2);
	    }finally{
	           if (in != null) {
	              try {
					 in.close();
				} catch (IOException e) {
					 LogHelper.WriteLog("TestDevice.ReadFile(){in.close()}:" + e.getMessage(), 2);
				 }
	              in = null;
	            }
	           if(bos !=null){
	             try {
	                 bos.close();
				 } catch (IOException e) {
	                 LogHelper.WriteLog("TestDevice.ReadFile(){bos.close()}:" + e.getMessage(), 2);
			      }
	           }
	     }
       }
       return result;
    }
}
