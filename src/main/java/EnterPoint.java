/**
 * Command-line entry that picks one TestDevicesManagement call based on flag position: "-l" as the
 * first argument, "-file" or "-tp" as the second, or "-log", "-trf", "-di", "-pp" as the third.
 * Branches are tested in order and only the first match runs; other arguments are trimmed and
 * passed as device id, task name or file name. Every branch except "-trf" prints the returned
 * value to standard output without a newline. Argument lists that match no branch do nothing and
 * print nothing.
 */
public class EnterPoint {
	/// <summary>
	/// 入口处
	/// </summary>
	/// <param name="args">参数列表</param>
	public static void main(String[] args) {	
		if (args.length >= 2 && args[0].equals("-l"))
		{	//args[1]--taskname
			TestDevicesManagement tdm = new TestDevicesManagement();
			System.out.print(tdm.GetTestDevices(args[1].trim()));			
		}else if (args.length >=3 && args[2].equals("-log"))
		{	//args[0]--deviceid args[1]--taskname			
			TestDevicesManagement tdm = new TestDevicesManagement();
			System.out.print(tdm.GetLogByDeviceID(args[0].trim(), args[1].trim()));
		}else if (args.length >=3 && args[2].equals("-trf"))
		{	//args[0]--deviceid args[1]--taskname			
			TestDevicesManagement tdm = new TestDevicesManagement();
			tdm.GetTestResultFiles(args[0].trim(), args[1].trim());
		}else if (args.length >=3 && args[2].equals("-di"))
		{	//args[0]--deviceid args[1]--TaskName			
			TestDevicesManagement tdm = new TestDevicesManagement();
			System.out.print(tdm.GetDeviceInfo(args[0].trim(), args[1].trim()));
		}else if(args.length>=2 && args[1].equals("-file"))
		{
			//读取数据文件
			TestDevicesManagement tdm = new TestDevicesManagement();
			System.out.print(tdm.GetFileContent(args[0].trim()));			
		}else if (args.length >=3 && args[2].equals("-pp"))
		{	//args[0]--deviceid args[1]--taskname					
			TestDevicesManagement tdm = new TestDevicesManagement();
			System.out.print(tdm.PassPreRepeat(args[0].trim(), args[1].trim()));
		}else if (args.length>=2 && args[1].equals("-tp"))
		{	//args[0]--deviceid
			TestDevicesManagement tdm = new TestDevicesManagement();
			System.out.print(tdm.GetDeviceImage(args[0].trim()));
		}
	}

}
