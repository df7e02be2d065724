/*
 * Wraps the adb command-line tool for one device serial. Every operation builds an adb argument
 * string and runs it through Execute, either directly or through ShellExecute for device-side
 * "shell" commands. Execute starts the process, collects standard output as one string, sends any
 * standard error text to LogHelper and releases the process and its streams. The higher-level
 * helpers (text input, event lookup, window dump, screen check) parse that returned string. Most
 * failures are logged rather than thrown, so callers get empty, null or false results instead of
 * exceptions.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Scanner;

public class ADBCommandExecutor {
	/// <summary>
    /// 文件编码
    /// </summary>
    private String encoding = "UTF-8";

    /// <summary>
    /// 调试标记
    /// </summary>
    private final boolean isDebug = false;    

    /// <summary>
    /// 设备
    /// </summary>
    private String m_Device;

    /// <summary>
    /// 命令执行
    /// </summary>
    private Runtime m_Runtime;

    /// <summary>
    /// 是否有输入设备
    /// </summary>
    private boolean m_HasInputDevice;
    
    /// <summary>
    /// 构造函数
    /// </summary>
    /// <param name="device"></param>
    public ADBCommandExecutor(String device)
    {
        m_Device = device;
        m_Runtime = Runtime.getRuntime();
        // Set to true here, so Execute inserts "-s <device>" before every command; when false, the
        // bare "adb" prefix is used instead.
        m_HasInputDevice = true;
    }

    /// <summary>
    /// ADB命令行处理
    /// </summary>
    /// <param name="cmd">命令内容</param>
    public String Execute(String cmd)
    {
        // Accumulates standard output; stays "" if the process cannot be started, and that empty
        // string is what gets returned.
        String msg = "";
        String errorMsg = "";

        if (m_HasInputDevice)
        {
            cmd = "adb -s " + m_Device + " " + cmd;
        }
        else
        {
            cmd = "adb " + cmd;
        }

        Process process = null;
        Scanner sc_out = null;
        Scanner sc_error = null;
        InputStream errorStream = null;
        InputStream outStream = null;

        try
        {
            // Runtime.exec(String) splits the command on whitespace, so a path or argument that
            // contains spaces becomes several separate arguments.
            process = m_Runtime.exec(cmd);

            // 获取命令行输出
            outStream = process.getInputStream();
            sc_out = new Scanner(outStream, encoding);
            // Standard output is read to the end before standard error is touched. Lines are
            // joined with no separator, so output "a\nb" becomes "ab".
            while (sc_out.hasNextLine())
            {
                msg += sc_out.nextLine();
            }

            // 获取错误信息
            errorStream = process.getErrorStream();
            sc_error = new Scanner(errorStream, encoding);
            while (sc_error.hasNextLine())
            {
                errorMsg += sc_error.nextLine();
            }
            // Called only after both streams have been drained to their end.
            process.waitFor();

            // 输出错误日志
            if (errorMsg != null && errorMsg != "")
            {
                // Standard error text only goes to the log at level 2; it never reaches the
                // caller, who receives standard output alone.
                LogHelper.WriteLog(errorMsg, 2);
            }
        }
        catch (Exception e)
        {
        	// Any failure, including the exec call itself, is logged together with the full
        	// command; msg keeps whatever was read before the failure.
        	LogHelper.WriteLog(cmd + " " + e.getMessage(), 2);
        }
        finally
        {
            if (process != null)
            {
                // Destroying the process after waitFor ensures it is gone even when an exception
                // skipped the wait.
                process.destroy();
                process = null;
            }
            if (sc_out != null)
            {
                // Closing a Scanner also closes the stream it wraps, so the later explicit stream
                // closes act as a second attempt on streams that are already closed.
                sc_out.close();
                sc_out = null;
            }
            if (sc_error != null)
            {
                sc_error.close();
                sc_error = null;
            }
            if (errorStream != null)
            {
                try
                {
                    errorStream.close();
                }
                catch (IOException e)
                {
                	LogHelper.WriteLog("ADBCommandExecutor.Execute(){errorStream.close()}:" + e.getMessage(), 2);
                }
                errorStream = null;
            }
            if (outStream != null)
            {
                try
                {
                    outStream.close();
                }
                catch (IOException e)
                {
                    LogHelper.WriteLog("ADBCommandExecutor.Execute(){outStream.close()}:" + e.getMessage(), 2);
                }
                outStream = null;
            }
        }

        //设置输出编码
        try {
			// Encodes and re-decodes with the same charset; if the charset is unsupported, the
			// exception is logged and msg is returned unchanged.
			msg = new String(msg.getBytes(encoding), encoding);
		} catch (UnsupportedEncodingException e) {
			LogHelper.WriteLog("ADBCommandExecutor.Execute(){encoding()}:" + e.getMessage(), 2);
		}

        return msg;
    }

    /// <summary>
    /// ADB 远程命令行
    /// </summary>
    /// <param name="cmd">命令内容</param>
    public String ShellExecute(String cmd)
    {
        // Prefixes "shell " so the command runs on the device instead of on the host.
        return Execute("shell " + cmd);
    }

    /// <summary>
    /// 输入动作键盘码
    /// </summary>
    /// <param name="keycode">动作码</param>
    public String InputKeyCode(String keycode)
    {
        return ShellExecute(String.format("input keyevent %s", keycode));
    }

    /// <summary>
    /// 安装APK
    /// </summary>
    /// <param name="path">apk 路径</param>
    /// <returns>命令输出</returns>
    public String InstallPackage(String path)
    {
        return Execute("install " + path);
    }

    /// <summary>
    /// 卸载APK
    /// </summary>
    /// <param name="appName">包名</param>
    public String UnInstallPackage(String appName)
    {
        return Execute("uninstall " + appName);
    }

    /// <summary>
    /// 发送文件
    /// </summary>
    /// <param name="fromPath">发送路径</param>
    /// <param name="toPath">存放路径</param>
    public String PushInDevice(String fromPath, String toPath)
    {
        return Execute("push " + fromPath + " " + toPath);
    }

    /// <summary>
    /// 抽取文件
    /// </summary>
    /// <param name="fromPath">提取路径</param>
    /// <param name="toPath">存放路径</param>
    public String PullFromDevice(String fromPath, String toPath)
    {
        return Execute("pull " + fromPath + " " + toPath);
    }

    /// <summary>
    /// 横屏或竖屏
    /// </summary>
    /// <param name="i">0/1：竖屏/横屏</param>
    public String Rotation(int i)
    {
        // Writes the integer straight into the user_rotation system setting; no range check is
        // made on i.
        String cmd = "content insert --uri content://settings/system --bind name:s:user_rotation --bind value:i:"
                + i;
        return ShellExecute(cmd);
    }

    /// <summary>
    /// 冻结屏幕的转动
    /// </summary>
    /// <param name="isFreeze">是否冻结</param>
    public String FreezeRotation(boolean isFreeze)
    {
        // Maps true to 0 and false to 1 before appending the result to the command string.
        int i = isFreeze ? 0 : 1;
        String cmd = "content insert --uri content://settings/system --bind name:s:accelerometer_rotation --bind value:i:0"
                + i;
        return ShellExecute(cmd);
    }

    /// <summary>
    /// 输入文本
    /// </summary>
    /// <param name="text">文本内容</param>
    public void InputText(String text)
    {
        // Null or empty text sends no command at all.
        if (text == null || text.length() <= 0)
        {
            return;
        }

        // Spaces and line breaks become brace tokens, so they are delivered as key events rather
        // than through "input text". "\r\n" is replaced before "\n" so a Windows line break yields
        // a single newline token instead of two.
        text = text.replace(" ", "{@space}")
                .replace("\r\n", "{@newline}")
                .replace("\n", "{@newline}");

        String str = null;
        boolean isInSymbol = false;
        
        // Two-state scan: outside braces, characters build a text run; inside braces, they build a
        // token name. Example: "a b" becomes "a{@space}b", which sends input text 'a', then
        // KEYCODE_SPACE, then input text 'b'.
        for (char c : text.toCharArray())
        {
            if (!isInSymbol && c == '{')
            {
                //开始标记符
                if (str != null)
                {
                    // Flushes the pending text run before the token starts. Each ' is rewritten as
                    // '\'' so the text survives the single-quoted shell argument.
                    ShellExecute(String.format("input text '%s'", str.replace("'", "'\\''")));
                    str = null;
                }
                isInSymbol = true;
            }
            else if (!isInSymbol && c != '{')
            {
                //文本
                if (str == null)
                {
                    str = "";
                }
                str += c;
            }
            else if (isInSymbol && c == '}')
            {
                //结束标记符
                if ("@space".equals(str))
                {
                    InputKeyCode("KEYCODE_SPACE");
                }
                else if ("@newline".equals(str))
                {
                    InputKeyCode("KEYCODE_ENTER");
                }

                str = null;
                isInSymbol = false;
            }
            else if (isInSymbol && c != '}')
            {
                //标记符
                if (str == null)
                {
                    str = "";
                }
                str += c;
            }
        }

        if (str != null)
        {
            // Sends any text left after the last token; an unclosed "{" leaves its contents in
            // str, and those contents are sent here as plain text.
            ShellExecute(String.format("input text '%s'", str.replace("'", "'\\''")));
        }
    }

    /// <summary>
    /// 取getevent 返回值 , eg:ABS_MT_POSITION_X=228   ABS_MT_POSITION_Y=1211
    /// </summary>
    /// <param name="code:">ABS_MT_POSITION_X</param>
    /// <param name="key:">(0035),  (0036)</param>
    public String GetEventByCode(String code, String key)
    {
        String widthStr = null;
        try
        {
        	// Reads the device's input-device capability listing and locates the value by string
        	// positions: first the code, then the key after it, then the next comma after the key.
        	String returnMsg = ShellExecute("getevent -p");
            int startIndex = returnMsg.indexOf(code, 0);
            startIndex = returnMsg.indexOf(key, startIndex);
            int endIndex = returnMsg.indexOf(",", startIndex);
            startIndex = startIndex + key.length();
            // Skips the key and the one character after it. Example: key "(0035)" found at index
            // 100 with the comma at 120 gives substring(107, 120).
            widthStr = returnMsg.substring(startIndex + 1, endIndex);
        }
        catch (Exception e)
        {
            // Any index or substring exception is logged at level 1, and the method returns null.
            LogHelper.WriteLog("ADBCommandExecutor.GetEventByCode():" + e.getMessage(), 1);
        }

        return widthStr;
    }

    /// <summary>
    /// 执行等待
    /// </summary>
    /// <param name="millis">时间：（毫秒ms）</param>
    public void Wait(long millis)
    {
        try
        {
            // If interrupted, the exception is logged and the method returns early without
            // rethrowing.
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            LogHelper.WriteLog("ADBCommandExecutor.Wait():" + e.getMessage(), 2);
        }
    }

    /// <summary>
    /// 屏幕截图
    /// </summary>
    /// <param name="location">保存路径</param>
    public void TakeScreenshot(String location)
    {
    	// Captures to a fixed path on the device, so each call overwrites the previous screenshot
    	// there before it is pulled to location.
    	ShellExecute("/system/bin/screencap -p /sdcard/screenshot.png"); //获得当前屏幕图片
    	Execute(String.format("pull /sdcard/screenshot.png %s", location));
    }

    /// <summary>
    /// 获取设备的属性
    /// </summary>
    /// <param name="propertyName">属性名</param>
    public String GetDeviceProperty(String propertyName)
    {
        return ShellExecute("getprop " + propertyName);
    }

    /// <summary>
    /// 取得当前界面的控件内容
    /// </summary>
    public String DumpWindowHierarchy()
    {
        String xmlStr = null;
        try
        {           
            // The dump command reports the file it wrote; everything from the first '/' onward is
            // taken as that device path. If there is no '/', substring(-1) throws, the error is
            // logged, and null is returned.
            String str = ShellExecute("uiautomator dump");
            int startIndex = str.indexOf('/');
            String path = str.substring(startIndex);
            xmlStr = ShellExecute("cat " + path);            
        }
        catch (Exception e)
        {
        	LogHelper.WriteLog("ADBCommandExecutor.DumpWindowHierarchy():" + e.getMessage(), 1);
        }

        return xmlStr;
    }

    /// <summary>
    /// 启动Activity
    /// </summary>
    /// <param name="packageName">包名</param>
    /// <param name="activityName">Activity 名</param>
    public String StartActivity(String packageName, String activityName)
    {
        return ShellExecute(String.format("am start %s/%s", packageName, activityName));
    }

    /// <summary>
    /// 判断屏幕是否点亮
    /// </summary>
    public boolean IsScreenOn()
    {
        boolean result = false;
        try
        {
            String value = ShellExecute("cat /sys/class/leds/lcd-backlight/brightness");         
            // The whole joined output must be a plain integer; anything else throws
            // NumberFormatException, which is logged, and the method reports false.
            int i = Integer.valueOf(value);
            // A brightness of 10 or more counts as on; for example, 0 or 9 gives false and 10
            // gives true.
            if (i >= 10)
            {
                result = true;
            }
        }
        catch (Exception e)
        {
            LogHelper.WriteLog("ADBCommandExecutor.IsScreenOn():" + e.getMessage(), 1);
        }
        return result;
    }
    
   
}
