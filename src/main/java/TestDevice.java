/*
 * Builds a one-time status snapshot of one device for one task, all inside the constructor.
 * InitData asks ADBCommandExecutor for the device listing and reads the device's result XML under
 * NST_HOME/testresult/<task>/<name>/. It also inspects the log directory there. The XML text is
 * scanned with plain string searches, not parsed, and per-testsuite attributes are summed into
 * running time, crash count and pass rate. The oldest log supplies the start time, and the newest
 * log decides "Running". The getters only return fields; nothing is refreshed after construction.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Scanner;

public class TestDevice {

	public TestDevice(String name, String taskName) {
		m_Name = name;
		// The executor must exist before InitData runs, because InitData's first step calls it;
		// m_Name must also be set first, since the file paths and the device match use it.
		executor = new ADBCommandExecutor(name);
		InitData(taskName);
	}

	/**
	 * Every field starts as "UnKnow", and InitData overwrites it. m_Repeat is only ever set back
	 * to "UnKnow".
	 */
	private String m_Name = "UnKnow";
	private String m_System = "UnKnow";
	private String m_Product_Name = "UnKnow";

	private String m_Status = "UnKnow";
	private String m_LastStart_Date = "UnKnow";
	private String m_Running_Time = "UnKnow";
	private String m_Current_Case = "UnKnow";
	private String m_Repeat = "UnKnow";
	private String m_App_Crash = "UnKnow";
	private String m_Pass = "UnKnow";
	private String m_task = "UnKnow";
	private ADBCommandExecutor executor;

	public String Status() {
		return m_Status;
	}

	public String Name() {
		return m_Name;
	}

	public String System() {
		return m_System;
	}

	public String Product_Name() {
		return m_Product_Name;
	}

	public String LastStart_Date() {
		return m_LastStart_Date;
	}

	public String Running_Time() {
		return m_Running_Time;
	}

	public String Current_Case() {
		return m_Current_Case;
	}

	public String Repeat() {
		return m_Repeat;
	}

	public String App_Crash() {
		return m_App_Crash;
	}

	public String Pass() {
		return m_Pass;
	}

	public String TaskName() {
		return m_task;
	}

	/**
	 * The result XML is read once and shared by the four parsers. m_Status ends as one of "Stop",
	 * "Running", "Warnning" or "LostDevice".
	 */
	private void InitData(String taskName) {
		String msg = executor.Execute("devices");
		DecimalFormat dg = new DecimalFormat("0.00");
		String resultXML = ResultXML(taskName);
		m_task = taskName;
		// The device counts as connected when "NAME<tab>device" appears anywhere in the "devices"
		// output, as a plain substring match; an offline or unauthorized device does not.
		if (msg.contains(m_Name + "\tdevice")) {			
			m_Status = "Stop";
			// Without a log file, or with a stale one, the status stays "Stop".
			File logFile = GetLastLogFile(taskName);
			if(logFile != null && logFile.exists()){
				Date currentDate = new Date();
				long diff = currentDate.getTime() - logFile.lastModified();
				// Whole minutes are taken by integer division: an age of 299999 ms gives 4 and
				// counts as "Running", while 300000 ms gives 5 and stays "Stop".
				if(diff/(60*1000) < 5){
					m_Status = "Running";
				}
			}											
			m_System = executor.GetDeviceProperty("ro.build.display.id");
			m_Product_Name = executor.GetDeviceProperty("ro.build.product");
			m_LastStart_Date = GetStartTime(taskName);
			m_Running_Time = GetRunningTime(resultXML);
			m_Current_Case = GetLastCase(resultXML);
			m_Repeat = "UnKnow";
			m_App_Crash = String.format("%d", GetAPPCrash(resultXML));
			// The ratio becomes a percentage string: 0.8 gives 80.0 and "80.00%". With no tests
			// counted, the rate is 0 and the text is "0.00%".
			double passrate = GetPassRate(resultXML) * 100;
			m_Pass = dg.format(passrate) + "%";
			// Any nonzero crash or ANR total overrides both "Running" and "Stop" with "Warnning".
			// A low pass rate does the same once a current case is known.
			if((passrate <= 30 && !m_Current_Case.equals("UnKnow")) || !m_App_Crash.equals("0")){
				m_Status = "Warnning";
			}							
		} else {			
			// A missing device skips the property queries and the warning rule, but the counters
			// are still taken from whatever result and log files exist on disk.
			m_Status = "LostDevice";
			m_System = "UnKnow";
			m_Product_Name = "UnKnow";
			m_LastStart_Date = GetStartTime(taskName);
			m_Running_Time = GetRunningTime(resultXML);
			m_Current_Case = GetLastCase(resultXML);
			m_Repeat = "UnKnow";
			m_App_Crash = String.format("%d", GetAPPCrash(resultXML));
			double passrate = GetPassRate(resultXML) * 100;
			m_Pass = dg.format(passrate) + "%";
		}
	}

	

	/**
	 * Returns the most recently modified regular file whose name lacks "view"; when times tie, the
	 * file listed first is kept. It returns null when the directory is absent or holds no such
	 * file. If listFiles yields null, the loop throws, the exception is logged, and null is
	 * returned.
	 */
	public File GetLastLogFile(String taskName){
		File result = null;		
		String logDirPath = System.getenv("NST_HOME") + "/testresult/" + taskName + "/" + m_Name + "/nstrunner.log/";
		File logDir = new File(logDirPath);
		try {
			if (logDir.exists()) {
				File[] dirList = logDir.listFiles();

				for (File file : dirList) {
					if (file.isFile() && !file.getName().contains("view")) {						
						if (result == null) {
							result = file;
						} else if (result.lastModified() < file.lastModified()) {
							result = file;
						}
					}
				}				
				return result;
			}
		} catch (Exception e) {
			LogHelper.WriteLog("TestDevice.GetLastTestResult():" + e.getMessage(), 2);
		}
		return result;
	}
	
	/**
	 * Returns the whole file as text in the platform default charset, or an empty string when the
	 * file is missing. The result is never null, so an absent file reaches the parsers as "", and
	 * they fall back to their defaults. After a read error, the bytes read so far are returned.
	 */
	private String ResultXML(String taskName) {

		String filePath = System.getenv("NST_HOME") + "/testresult/" + taskName + "/" + m_Name + "/" + m_Name
				+ ".result.xml";
		File file = new File(filePath);
		FileInputStream in = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			if (file.exists()) {
				in = new FileInputStream(file);
				byte[] tempbytes = new byte[1024];				
				int readCount;
				while ((readCount = in.read(tempbytes)) != -1) {
					bos.write(tempbytes, 0, readCount);					
				}				
			}

		} catch (Exception e) {
			LogHelper.WriteLog("TestDevice.IsPass():" + e.getMessage(), 2);
		}finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LogHelper.WriteLog("TestDevice.IsPass(){in.close()}:" + e.getMessage(), 2);
				}
				in = null;
			}			
		}
		
		return bos.toString();
	}
	
	/**
	 * Makes two passes over every "<testsuite " occurrence, summing the tests and failures
	 * attributes. For example, suites with tests=10/failures=2 and tests=5/failures=1 give
	 * (15-3)/15 = 0.8. A value that fails to parse ends only that pass, and the total reached so
	 * far is kept.
	 */
	private double GetPassRate(String resultXML) {
		int runCount = 0;
		int notpassCount = 0;
		
		try {
			if (resultXML != null) {
				
				int testsuiteStartIndex = resultXML.indexOf("<testsuite ");
				while (testsuiteStartIndex > -1) {
					testsuiteStartIndex = testsuiteStartIndex + "<testsuite ".length();
					int startIndex = resultXML.indexOf(" tests=\"", testsuiteStartIndex);

					if (startIndex > -1) {
						startIndex = startIndex + " tests=\"".length();
						int endIndex = resultXML.indexOf("\"", startIndex);
						
						runCount = runCount + Integer.parseInt(resultXML.substring(startIndex, endIndex));	
					}
					// The next search starts just past the tag name, so the same tag is never
					// counted twice.
					testsuiteStartIndex = resultXML.indexOf("<testsuite ", testsuiteStartIndex + 1);					
				}
			}
		} catch (Exception e) {
			LogHelper.WriteLog("TestDevice.GetPassRate(){runCount error}:" + e.getMessage(), 2);
		}
		
		try {
			if (resultXML != null) {
				
				int testsuiteStartIndex = resultXML.indexOf("<testsuite ");
				while (testsuiteStartIndex > -1) {
					testsuiteStartIndex = testsuiteStartIndex + "<testsuite ".length();
					int startIndex = resultXML.indexOf(" failures=\"", testsuiteStartIndex);

					if (startIndex > -1) {
						startIndex = startIndex + " failures=\"".length();
						int endIndex = resultXML.indexOf("\"", startIndex);
						
						notpassCount = notpassCount + Integer.parseInt(resultXML.substring(startIndex, endIndex));	
					}
					testsuiteStartIndex = resultXML.indexOf("<testsuite ", testsuiteStartIndex + 1);					
				}
			}
		} catch (Exception e) {
			LogHelper.WriteLog("TestDevice.GetPassRate(){runCount error}:" + e.getMessage(), 2);
		}
		
		// Zero tests yields 0 rather than a division by zero.
		return runCount > 0 ? (double)(runCount - notpassCount) / runCount : 0;
	}
	
	
	/**
	 * For each testsuite, adds five counters: three crash kinds and two ANR kinds. Each has its
	 * own try, so a bad value skips only that attribute and the scan goes on. For example,
	 * systemAppCrash="1" plus dataAppAnr="2" gives 3, and InitData treats any nonzero total as a
	 * warning.
	 */
	private int GetAPPCrash(String resultXML) {
		int result = 0;
		
		if (resultXML != null) {			
			int testsuiteStartIndex = resultXML.indexOf("<testsuite ");
			while (testsuiteStartIndex > -1) {
				testsuiteStartIndex = testsuiteStartIndex + "<testsuite ".length();
				
				try {					
					if (resultXML != null) {
						int startIndex = resultXML.indexOf(" systemAppCrash=\"", testsuiteStartIndex);

						if (startIndex > -1) {
							startIndex = startIndex + " systemAppCrash=\"".length();
							int endIndex = resultXML.indexOf("\"", startIndex);

							result = result + Integer.parseInt(resultXML.substring(startIndex, endIndex));
						}
					}
				} catch (Exception e) {
					LogHelper.WriteLog("TestDevice.GetLastCase():" + e.getMessage(), 2);
				}
				
				try {
					if (resultXML != null) {
						int startIndex = resultXML.indexOf(" dataAppCrash=\"", testsuiteStartIndex);
						if (startIndex > -1) {
							startIndex = startIndex + " dataAppCrash=\"".length();
							int endIndex = resultXML.indexOf("\"", startIndex);
							result = result + Integer.parseInt(resultXML.substring(startIndex, endIndex));
						}
					}
				} catch (Exception e) {
					LogHelper.WriteLog("TestDevice.GetPassRate(){runCount error}:" + e.getMessage(), 2);
				}

				try {
					if (resultXML != null) {
						int startIndex = resultXML.indexOf(" systemServerCrash=\"", testsuiteStartIndex);
						if (startIndex > -1) {
							startIndex = startIndex + " systemServerCrash=\"".length();
							int endIndex = resultXML.indexOf("\"", startIndex);
							result = result + Integer.parseInt(resultXML.substring(startIndex, endIndex));
						}
					}
				} catch (Exception e) {
					LogHelper.WriteLog("TestDevice.GetPassRate(){runCount error}:" + e.getMessage(), 2);
				}

				try {
					if (resultXML != null) {
						int startIndex = resultXML.indexOf(" dataAppAnr=\"", testsuiteStartIndex);
						if (startIndex > -1) {
							startIndex = startIndex + " dataAppAnr=\"".length();
							int endIndex = resultXML.indexOf("\"", startIndex);
							result = result + Integer.parseInt(resultXML.substring(startIndex, endIndex));
						}
					}
				} catch (Exception e) {
					LogHelper.WriteLog("TestDevice.GetPassRate(){runCount error}:" + e.getMessage(), 2);
				}

				try {
					if (resultXML != null) {
						int startIndex = resultXML.indexOf(" systemAppAnr=\"", testsuiteStartIndex);
						if (startIndex > -1) {
							startIndex = startIndex + " systemAppAnr=\"".length();
							int endIndex = resultXML.indexOf("\"", startIndex);
							result = result + Integer.parseInt(resultXML.substring(startIndex, endIndex));
						}
					}
				} catch (Exception e) {
					LogHelper.WriteLog("TestDevice.GetPassRate(){runCount error}:" + e.getMessage(), 2);
				}
				
				testsuiteStartIndex = resultXML.indexOf("<testsuite ", testsuiteStartIndex + 1);
			}
			return result;
		}else{
			return result;
		}
		
	}

	/**
	 * Takes the value of the last location attribute anywhere in the text, not just inside
	 * testsuite tags. A missing or empty value becomes "UnKnow", which InitData uses to hold off
	 * the low-pass-rate warning.
	 */
	private String GetLastCase(String resultXML) {
		String result = "";
		try {
			if (resultXML != null) {
				int startIndex = resultXML.lastIndexOf("location=\"");

				if (startIndex > -1) {
					startIndex = startIndex + "location=\"".length();
					int endIndex = resultXML.indexOf("\"", startIndex);
					result = resultXML.substring(startIndex, endIndex);
				}
			}
		} catch (Exception e) {
			LogHelper.WriteLog("TestDevice.GetLastCase():" + e.getMessage(), 2);
		}

		return result.isEmpty() ? "UnKnow" : result;
	}

	/**
	 * Sums integer time attributes as seconds. A decimal value such as "12.5" fails parseInt and
	 * ends the loop, leaving the partial sum. Leftover seconds are dropped: 7384 gives h=2 and
	 * m=(7384-7200)/60=3, so the text is "2 H 3 m".
	 */
	private String GetRunningTime(String resultXML) {
		int time = 0;
		try {
			if (resultXML != null) {
				int testsuiteStartIndex = resultXML.indexOf("<testsuite ");

				while (testsuiteStartIndex > -1) {
					testsuiteStartIndex = testsuiteStartIndex + "<testsuite ".length();
					int startIndex = resultXML.indexOf(" time=\"", testsuiteStartIndex);

					if (startIndex > -1) {
						startIndex = startIndex + " time=\"".length();
						int endIndex = resultXML.indexOf("\"", startIndex);

						time = time + Integer.parseInt(resultXML.substring(startIndex, endIndex));
					}
					testsuiteStartIndex = resultXML.indexOf("<testsuite ", testsuiteStartIndex + 1);
				}
			}
		} catch (Exception e) {
			LogHelper.WriteLog("TestDevice.GetRunningTime():" + e.getMessage(), 2);
		}

		int h = time / 3600;
		int m = (time - h * 60 * 60) / 60;
		return h + " H " + m + " m";
	}

	/**
	 * Reads the first line of the oldest log file and keeps its first two space-separated tokens,
	 * so "A B C" becomes "A B".
	 */
	private String GetStartTime(String taskName) {
		String result = "";		
		File file = GetFirstLogFile(taskName);		
		FileInputStream in  = null; 
		Scanner sc = null;
		try {
			if (file != null && file.exists()) {
				in = new FileInputStream(file);
				sc = new Scanner(in);								
				if (sc.hasNextLine()) {
					// An empty file leaves result empty, and the method then returns "UnKnow".
					result = sc.nextLine();
				}				
			}
		} catch (Exception e) {
			LogHelper.WriteLog("TestDevice.GetStartTime():" + e.getMessage(), 2);
		}finally {
			if (in != null) {
				try {
					in.close();						
				} catch (IOException e) {
					LogHelper.WriteLog("TestDevice.GetStartTime(){in.close()}:" + e.getMessage(), 2);
				}
				in = null;
			}
			if(sc != null){
				sc.close();
				sc = null;
			}
		}
		if(result != null && !result.isEmpty()){
			try {
				// A one-token line makes index 1 throw; the exception is caught and logged, and
				// the whole line is kept.
				result = result.split(" ")[0] + " " + result.split(" ")[1];
			} catch (Exception e) {
				LogHelper.WriteLog("TestDevice.GetStartTime(){ split }:" + e.getMessage(), 2);
			}
		}				
		
		return result.isEmpty() ? "UnKnow" : result;
	}

	/**
	 * Mirrors GetLastLogFile with the comparison reversed, so it picks the oldest non-"view" file,
	 * or null.
	 */
	public File GetFirstLogFile(String taskName){
		File result = null;		
		String logDirPath = System.getenv("NST_HOME") + "/testresult/" + taskName + "/" + m_Name + "/nstrunner.log/";
		File logDir = new File(logDirPath);
		try {
			if (logDir.exists()) {
				File[] dirList = logDir.listFiles();

				for (File file : dirList) {
					if (file.isFile() && !file.getName().contains("view")) {						
						if (result == null) {
							result = file;
						} else if (result.lastModified() > file.lastModified()) {
							result = file;
						}
					}
				}				
				return result;
			}
		} catch (Exception e) {
			LogHelper.WriteLog("TestDevice.GetLastTestResult():" + e.getMessage(), 2);
		}
		return result;
	}
}
