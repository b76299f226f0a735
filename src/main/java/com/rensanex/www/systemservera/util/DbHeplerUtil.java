/*
 * Keeps a content-provider table of launchable apps in step with what the package manager reports.
 * getInstance stores the Context and the provider Uri in static fields, so every instance uses the
 * most recent Context passed in. query(true) reconciles the table with the installed apps: it
 * deletes rows for apps that can no longer be launched, inserts new ones, and returns the stored
 * apps of type 1. The other methods either read installed packages or write rows keyed by package
 * name.
 */
package com.rensanex.www.systemservera.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;

import com.rensanex.www.systemservera.ApplicationPoBean;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class DbHeplerUtil {
    private final String TAG = DbHeplerUtil.class.getSimpleName();

    private static Uri mUri;
    private static Context mContext;
    private static final String PACKAGENAME = "packageName";
    private static final String NAME = "appName";
    private static final String TYPE = "type";
    private static final String PICTURE = "picture";
    private static final String SYSTEMFLAG = "systemFlag";
    private static final String URI_STRING = "content://com.rensanex.www.systemservera.util.AppListProvider";

    public static DbHeplerUtil getInstance(Context context) {
        mContext = context;
        mUri = Uri.parse(URI_STRING);
        return new DbHeplerUtil();
    }
    /**
     * Writes one row. The icon is stored as PNG bytes, or as null when getPicture cannot convert
     * the Drawable, and getUninstallFlag goes into the systemFlag column.
     */
    public void insert(ApplicationPoBean item) {
        ContentValues values = new ContentValues();
        values.put(PACKAGENAME,item.getPackage_name());
        values.put(NAME,item.getApp_name());
        values.put(TYPE,item.getType());
        values.put(PICTURE,getPicture(item.getDrawable()));
        values.put(SYSTEMFLAG,item.getUninstallFlag());
        mContext.getContentResolver().insert(mUri,values);
    }

    /**
     * Removes every row whose package name equals the argument; the name is bound as a selection
     * argument.
     */
    public void delete(String packageNameCondition) {
        mContext.getContentResolver().delete(mUri,PACKAGENAME + "=?",new String[]{packageNameCondition});
    }

    /**
     * With false, returns the installed launchable apps and leaves the table untouched. With true,
     * a stored row is kept only while its package still has a launch intent, and otherwise the row
     * is deleted. Then every current app not yet stored is inserted, and stored ones take the
     * current label. If anything throws, the exception is printed and the list built so far is
     * returned.
     */
    public ArrayList<ApplicationPoBean> query(boolean isCompareSysInstall){
        ArrayList<ApplicationPoBean> existList = null;
        ArrayList<ApplicationPoBean> currentList = getAppList(mContext);
        if (!isCompareSysInstall){
            return currentList;
        }
        Cursor cursor = null;
        try {
            existList = new ArrayList<>();
            cursor = mContext.getContentResolver().query(mUri,null,null,null,null);
            // A null or empty cursor skips the row loop, so every current app is then inserted.
            if (cursor != null && cursor.getCount() > 0){
                cursor.moveToFirst();
                do {
                    int columnNameIndex = cursor.getColumnIndex(NAME);
                    int columnPackageNameIndex = cursor.getColumnIndex(PACKAGENAME);
                    int columnPictureIndex = cursor.getColumnIndex(PICTURE);
                    int columnTypeIndex = cursor.getColumnIndex(TYPE);
                    int columnSystemFlagIndex = cursor.getColumnIndex(SYSTEMFLAG);
                    ApplicationPoBean po = new ApplicationPoBean();
                    po.setApp_name(cursor.getString(columnNameIndex));
                    po.setPackage_name(cursor.getString(columnPackageNameIndex));
                    po.setType(cursor.getInt(columnTypeIndex));
                    po.setUninstallFlag(cursor.getInt(columnSystemFlagIndex));
                    // A row without a stored icon leaves the drawable unset.
                    if(cursor.getBlob(columnPictureIndex) != null){
                        Bitmap bitmap=BitmapFactory.decodeByteArray(cursor.getBlob(columnPictureIndex),0,cursor.getBlob(columnPictureIndex).length);
                        BitmapDrawable bd= new BitmapDrawable(bitmap);
                        po.setDrawable(bd);
                    }
                    Intent launchIntent = mContext.getPackageManager().
                            getLaunchIntentForPackage(po.getPackage_name());
                    if(launchIntent != null){
                        existList.add(po);
                    } else {
                        LogUtil.d(TAG, "delete from database--->" + po.getPackage_name());
                        delete(po.getPackage_name());
                    }
                }while (cursor.moveToNext());
            }
            for (int i = 0; i < currentList.size(); i++) {
                ApplicationPoBean po = currentList.get(i);
                ApplicationPoBean storedPo = findApplication(po.getPackage_name(),existList);
                if(storedPo == null){
                    LogUtil.d(TAG, "insert to database--->" + po.getPackage_name());
                    insert(po);
                    existList.add(po);
                } else {
                    storedPo.setApp_name(po.getApp_name());
                }
            }
            // Keeps only type 1. After each removal i becomes -1, and the loop's increment
            // restarts the scan at 0. For types [1, 2, 1, 3], the 2 goes, the scan restarts, then
            // the 3 goes, leaving [1, 1].
            for(int i = 0; i < existList.size(); i ++){
                if (existList.get(i).getType() != 1){
                    existList.remove(i);
                    i = -1;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return existList;
    }

    /**
     * Returns the first entry with an equal package name, or null.
     */
    private ApplicationPoBean findApplication(String packageName, List<ApplicationPoBean> appList){
        for(int i = 0; i < appList.size(); i ++){
            if(packageName.equals(appList.get(i).getPackage_name())){
                return appList.get(i);
            }
        }
        return null;
    }

    /**
     * Changes type and systemFlag on every row with that package name; other columns stay as they
     * are.
     */
    public void update(String packageNameCondition,int type, int systemFlag){
        ContentValues cv  = new ContentValues();
        cv.put(TYPE,type);
        cv.put(SYSTEMFLAG,systemFlag);
        mContext.getContentResolver().update(mUri,cv,PACKAGENAME+"=?",new String[]{packageNameCondition});
    }

    /**
     * Lists every installed package that has a launch intent, each marked type 1 and uninstall
     * flag 1. The label uses the given context, while the icon and the launch check use the stored
     * one.
     */
    public ArrayList<ApplicationPoBean> getAppList(Context context) {
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        ArrayList<ApplicationPoBean> poList = new ArrayList<ApplicationPoBean>();
        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);
            ApplicationPoBean tmpInfo = new ApplicationPoBean();
            tmpInfo.setApp_name(packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
            tmpInfo.setPackage_name(packageInfo.packageName);
            tmpInfo.setDrawable(packageInfo.applicationInfo.loadIcon(mContext.getPackageManager()));
            tmpInfo.setVersion(packageInfo.versionName);
            tmpInfo.setTimestamp("" + packageInfo.firstInstallTime);
            tmpInfo.setType(1);
            tmpInfo.setUninstallFlag(1);
            Intent launchIntent = mContext.getPackageManager().
                    getLaunchIntentForPackage(packageInfo.packageName);
            if(launchIntent != null){
                poList.add(tmpInfo);
            }
        }
        return  poList ;
    }

    public ArrayList<ApplicationPoBean> getAppListExceptSystem(Context context) {
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        ArrayList<ApplicationPoBean> poList = new ArrayList<ApplicationPoBean>();
        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);
            ApplicationPoBean po = new ApplicationPoBean();
            po.setApp_name(packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
            po.setPackage_name(packageInfo.packageName);
            po.setDrawable(packageInfo.applicationInfo.loadIcon(context.getPackageManager()));
            po.setVersion(packageInfo.versionName);
            po.setTimestamp("" + packageInfo.firstInstallTime);
            po.setType(1);
            po.setUninstallFlag(1);
            // Same as getAppList, but packages with the FLAG_SYSTEM bit set are skipped before the
            // launch-intent check.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0){
                Intent launchIntent = mContext.getPackageManager().
                        getLaunchIntentForPackage(packageInfo.packageName);
                if(launchIntent != null){
                    poList.add(po);
                }
            }
        }
        return  poList ;
    }

    /**
     * A BitmapDrawable is compressed as it is. A NinePatchDrawable is first drawn into a bitmap of
     * its intrinsic size, with alpha unless it reports itself opaque. Any other Drawable type
     * returns null. PNG is lossless, so the quality value 100 does not change the output.
     */
    private byte[] getPicture(Drawable drawable) { //获取图标
        if(drawable instanceof BitmapDrawable) {
            Bitmap mBitmap = ((BitmapDrawable) drawable).getBitmap();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            mBitmap.compress(Bitmap.CompressFormat.PNG,100, baos);
            return baos.toByteArray();
        } else if(drawable instanceof NinePatchDrawable) {
            Bitmap bitmap = Bitmap
                    .createBitmap(
                            drawable.getIntrinsicWidth(),
                            drawable.getIntrinsicHeight(),
                            drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                                    : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG,100, baos);
            return baos.toByteArray();
        }
        return null;
    }
}
