/*
 * Runs shell commands through a su process, and reads or sets Android system properties.
 * installApp, uninstallApp, changeFilePermissions and setSystemProperty build a command line with
 * shellQuote and pass it to execute, which reports the shell's exit code. Property reads instead
 * run getprop directly without su and keep only its first output line. getInstance lazily creates
 * one shared instance under the class lock.
 */
package com.rensanex.www.systemservera.super_server;

import android.util.Log;

import com.rensanex.www.systemservera.util.StringUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SuperServer {
    private static final String TAG = SuperServer.class.getSimpleName();
    /**
     * Lazily created shared instance, guarded by the SuperServer.class lock in getInstance.
     */
    private static SuperServer superServer = null;

    public static SuperServer getInstance(){

        synchronized (SuperServer.class){
            if (superServer == null){
                superServer = new SuperServer();
            }
        }

        return superServer;
    }

    public SuperServer(){
        Log.d(TAG,"SuperServer init...");
    }

    /**
     * The -r and -d flags let pm replace an installed package and accept a lower version code.
     */
    public  boolean installApp(String apkPath){
        Log.d(TAG,"installApp:"+apkPath);
        // True when pm exits with 0.
        return execute("pm install -r -d "+shellQuote(apkPath)) == 0;
    }
    public  boolean uninstallApp(String packageName){
        Log.d(TAG,"uninstallApp:"+packageName);
        return execute("pm uninstall "+shellQuote(packageName)) == 0;
    }
    /**
     * The command is passed to execute unquoted, so the caller is responsible for any quoting
     * inside it.
     */
    public boolean shell(String cmd){
        Log.d(TAG,"shell:"+cmd);
        return execute(cmd) == 0;
    }
    //返回0成功
    public int changeFilePermissions(String fileName, String permission){
        return execute("chmod "+shellQuote(permission)+" "+shellQuote(fileName));
    }

    /**
     * Wraps the argument in single quotes and rewrites each inner quote as '\'' (close, escaped
     * quote, reopen), so the shell sees the text literally. For example, a'b becomes 'a'\''b'. A
     * null argument becomes 'null' through String.valueOf.
     */
    private static String shellQuote(String arg) {
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }

    /**
     * Returning true only shows that a program named su could be started. The process is destroyed
     * at once, without checking whether it grants root.
     */
    public  boolean checkDeviceRoot(){
        try {
            Process process = Runtime.getRuntime().exec("su");
            process.destroy();
            Log.w(TAG,"Device has been root!");
            return true;

        } catch (IOException e) {
            Log.w(TAG,"Device has not be root!");
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Writes the command and then a bare exit to su's stdin, so su's exit code is the command's
     * exit status. Returns -1 if starting su, writing, draining or waiting throws, including an
     * interrupt during waitFor.
     */
    private int execute(String command) {
        int result = -1;
        DataOutputStream dos = null;

        try {
            // Merging stderr into stdout lets the single drain loop below empty both streams.
            Process p = new ProcessBuilder("su").redirectErrorStream(true).start();
            dos = new DataOutputStream(p.getOutputStream());

            Log.d(TAG,command);

            dos.writeBytes(command + "\n");
            dos.flush();
            dos.writeBytes("exit\n");
            dos.flush();
            // The output is read to its end, so a command that prints much does not block on a
            // full pipe.
            InputStream out = p.getInputStream();
            byte[] buffer = new byte[1024];
            while (out.read(buffer) != -1) {
            }
            // Waiting only after the drain ensures the child can finish writing before its exit
            // code is read.
            p.waitFor();

            result = p.exitValue();

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(dos != null){
                try {
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
    /**
     * Returns the first line that getprop prints. If nothing is printed the result is null, and if
     * exec throws it is an empty string. The name is concatenated without quoting, and
     * Runtime.exec splits the command on whitespace, so a name containing spaces turns into
     * several arguments.
     */
    public String getSystemProperty(String propertyName) {
        String systemValue = "";
        BufferedReader bufferedReader = null;
        try {
            Process process = Runtime.getRuntime().exec("getprop " + propertyName);
            bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()), 1024);
            systemValue = bufferedReader.readLine();
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if(bufferedReader != null){
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d(TAG, "getSystemProperty: " + systemValue);
        return systemValue;
    }

    /**
     * Reads the property the same way as getSystemProperty, but replaces a null line with
     * defaultValue. An empty line, or an IOException, still yields an empty string rather than the
     * default.
     */
    public String getSystemPropertyWithDefaultValue(String propertyName,String defaultValue) {
        String systemValue = "";
        BufferedReader bufferedReader = null;
        try {
            Process process = Runtime.getRuntime().exec("getprop " + propertyName);
            bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()), 1024);
            systemValue = bufferedReader.readLine();
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if(bufferedReader != null){
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d(TAG, "getSystemProperty: " + systemValue);
        if(systemValue == null)
            systemValue = defaultValue;
        return systemValue;
    }
    public boolean setSystemProperty(String propertyName, String propertValue) {
        Log.d(TAG, "setSystemProperty: setptop"+propertyName+" "+propertValue);
        // An empty value is sent as a literal pair of double quotes so that setprop still receives
        // an empty second argument. Otherwise the value is quoted like the name: a.b with value x
        // y gives setprop 'a.b' 'x y'.
        if(StringUtil.isEmpty(propertValue))
            return shell("setprop "+shellQuote(propertyName)+" \"\"");
        else
            return shell("setprop "+shellQuote(propertyName)+" "+shellQuote(propertValue));

    }

    public interface IArpping {
        /*
         *resultType 0:查询成功，返回目标设备的ip,mac;其他：查询失败，
         */
        void arppingResultDeal(String socketIP, String targetIP, int resultType);
    }
}
