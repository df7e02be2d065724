/*
 * Serialises a list of TestDevice objects into one XML string, with a declaration first and then a
 * DeviceList element that wraps a second, nested DeviceList. Each device becomes one Device
 * element, in list order, whose child elements hold its getter values joined by string
 * concatenation. An empty list yields only the declaration and the two nested empty DeviceList
 * elements.
 */
import java.util.ArrayList;

public class Helper
{
    /// <summary>
    /// 测试设备列表转为XML字符串
    /// </summary>
    /// <param name="deviceList">设备列表</param>
    public static String TestDeviceListToXmlString(ArrayList<TestDevice> deviceList)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\"?>");

        sb.append("<DeviceList>");
        sb.append("<DeviceList>");
        for (TestDevice testDevice : deviceList)
        {
            sb.append("<Device>");
            // Values are concatenated as-is, so a null getter result appears as the text "null"
            // inside the element.
            sb.append("<Name>" + testDevice.Name() + "</Name>");
            sb.append("<System>" + testDevice.System() + "</System>");
            sb.append("<Product_Name>" + testDevice.Product_Name() + "</Product_Name>");
            sb.append("<Status>" + testDevice.Status() + "</Status>");
            sb.append("<LastStart_Date>" + testDevice.LastStart_Date() + "</LastStart_Date>");
            sb.append("<Running_Time>" + testDevice.Running_Time() + "</Running_Time>");
            sb.append("<Current_Case>" + testDevice.Current_Case() + "</Current_Case>");
            sb.append("<Repeat>" + testDevice.Repeat() + "</Repeat>");
            sb.append("<App_Crash>" + testDevice.App_Crash() + "</App_Crash>");
            sb.append("<Pass>" + testDevice.Pass() + "</Pass>");
            sb.append("<TaskName>" + testDevice.TaskName() + "</TaskName>");
            sb.append("</Device>");
        }
        sb.append("</DeviceList>");
        sb.append("</DeviceList>");

        return sb.toString();
    }
}
