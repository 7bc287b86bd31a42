/*
 * Static facade for whichever IBikeDevice was last passed to SetDevice. Until one is set, or after
 * SetDevice(null), the numeric getters return 0, GetEvent returns one shared empty event,
 * ClearAllEvent does nothing and GetBikeID returns an empty string. The button layout goes
 * straight to IBikeDevice's static state, so it can be set before any device exists.
 */
package taltarix.bike;

//通过IBikeDevice接口统一访问当前设备
public class BikeSensorSystem {
    public static void SetButtonLayout(int iLayout) {
        IBikeDevice.SetButtonLayout(iLayout);
    }

    public static int GetButtonLayout() {
        return IBikeDevice.GetButtonLayout();
    }

    public static int GetTurnValue() {
        if (m_pkCurrentDevice == null) {
            return 0;
        }

        return m_pkCurrentDevice.GetTurnValue();
    }

    public static void SetDevice(IBikeDevice pkDevice) {
        m_pkCurrentDevice = pkDevice;
    }

    public static int GetSpeedValue() {
        if (m_pkCurrentDevice == null) {
            return 0;
        }

        return m_pkCurrentDevice.GetSpeedValue();
    }

    public static int GetDeviceStatus() {
        if (m_pkCurrentDevice == null) {
            return 0;
        }

        return m_pkCurrentDevice.GetDeviceStatus();
    }

    public static OutputSensorEvent GetEvent(int iGroup) {
        if (m_pkCurrentDevice == null) {
            return m_pkNullEvent;
        }

        return m_pkCurrentDevice.GetEvent(iGroup);
    }

    public static void ClearAllEvent() {
        if (m_pkCurrentDevice == null) {
            return;
        }

        m_pkCurrentDevice.ClearAllEvent();
    }

    public static IBikeDevice GetCurrentDevice() {
        return m_pkCurrentDevice;
    }
    public static String GetBikeID(){
        if(m_pkCurrentDevice == null){
            return "";
        }
        return m_pkCurrentDevice.GetBikeID();

    }
    /**
     * Null until SetDevice is called; every instance query checks it first.
     */
    private static IBikeDevice m_pkCurrentDevice = null;
    private static OutputSensorEvent m_pkNullEvent = new OutputSensorEvent();

}
