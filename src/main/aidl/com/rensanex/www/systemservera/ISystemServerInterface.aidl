package com.rensanex.www.systemservera;

import com.rensanex.www.systemservera.GPIODataBean;
import com.rensanex.www.systemservera.IPBean;
import com.rensanex.www.systemservera.IPBean2;
import com.rensanex.www.systemservera.ScreenBrightnessBean;
import com.rensanex.www.systemservera.SystemLanguageBean;
import com.rensanex.www.systemservera.MultipleLanguageBean;

// The system-settings service that other apps bind through A23ServiceProxy.
interface ISystemServerInterface {
    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString);
    boolean setSystemTime(String time);
    boolean setSystemGPIO(in GPIODataBean gpioBean);
    void setSystemIP(in IPBean ipBean);
    void setSystemIP2(in IPBean2 ipBean);
    void setSystemIP3(in IPBean2 ipBean);
    void openDHCP();
    void openAutomaticTime();
    void openTouchVoice();
    void closeTouchVoice();
    void setSystemScreenBrightness(in ScreenBrightnessBean sreenBrightnessBean);
    void writeMac(String mac);
    void writeDeviceConfig(String key, String value);
    void updateSystemLanguage(in SystemLanguageBean languageBean);
    void updateMultipleLanguage(in MultipleLanguageBean languageBean);
    void startMainApp(String packegeName);
}
