/*
 * Shows a full-screen translucent overlay through WindowManager, with a back area, a home action
 * and a grid of apps loaded from DbHeplerUtil. showAssistiveCenter inflates the layout, sizes the
 * inner panel and wires the click handlers. hideAssistiveCenter removes the overlay and posts
 * AssistiveTouchEvent code 2 on EventBus. GridViewAdapter binds ApplicationPoBean rows: a tap
 * launches the app or brings it forward, and a long press opens the uninstall screen when the row
 * allows it. showAssistiveCenter must run first, because the other methods use the views it finds,
 * and the static fields are shared by every instance.
 */
package com.rensanex.www.systemservera.view;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensanex.www.systemservera.ApplicationPoBean;
import com.rensanex.www.systemservera.R;
import com.rensanex.www.systemservera.event.AssistiveTouchEvent;
import com.rensanex.www.systemservera.util.DbHeplerUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AssistiveCenter {

    /**
     * When null, the home action sends a generic CATEGORY_HOME intent. Otherwise it switches to
     * this package through runApp. Because it is static, a value set once applies to every
     * instance.
     */
    private static String homePackageName = null;
    /**
     * Chooses where the app grid gets its data: true uses getAppListExceptSystem, and false uses
     * query(true).
     */
    private static boolean isSystem = false;
    private Context mContext;
    /**
     * Set by showAssistiveCenter and cleared by hideAssistiveCenter. A null value makes a second
     * hide do nothing, so the removal and the event post happen once per show.
     */
    private WindowManager windowManager = null;
    private LinearLayout ll_layout, ll_layout1;
    private GridView gridView;
    private TextView tv_applist;
    /**
     * Root of the overlay. It is kept after a hide, so repeated hides are guarded by windowManager
     * being null, not by this field.
     */
    private View view = null;

    public AssistiveCenter(Context context) {
        mContext = context;
    }

    public static void setHomePackageName(String homePackageName) {
        AssistiveCenter.homePackageName = homePackageName;
    }

    /**
     * Any exception while inflating or attaching is caught and printed, so on failure the panel
     * simply does not appear and no event is posted.
     */
    public void showAssistiveCenter(){
        try {
            windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            view = View.inflate(mContext, R.layout.assistive_center, null);

            ll_layout = (LinearLayout) view.findViewById(R.id.ll_layout);
            ll_layout1 = (LinearLayout) view.findViewById(R.id.ll_layout1);
            // Copying the existing params as margin params carries ll_layout1's current margins
            // over before width, height and offsets are overwritten.
            ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(ll_layout1.getLayoutParams());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
            // Centres the panel: it takes three quarters of each display dimension and leaves an
            // eighth on each side. On a 1080 by 1920 display this gives 810 by 1440 at left 135,
            // top 240.
            layoutParams.width = windowManager.getDefaultDisplay().getWidth() * 3 / 4;
            layoutParams.height = windowManager.getDefaultDisplay().getHeight() * 3 / 4;
            layoutParams.leftMargin = windowManager.getDefaultDisplay().getWidth() / 8;
            layoutParams.topMargin = windowManager.getDefaultDisplay().getHeight() / 8;
            ll_layout1.setLayoutParams(layoutParams);

            gridView = (GridView) view.findViewById(R.id.gv_applist);
            // A landscape display (width greater than height) gets five columns, and portrait or
            // square displays get three.
            if (windowManager.getDefaultDisplay().getWidth() > windowManager.getDefaultDisplay().getHeight()) {
                gridView.setNumColumns(5);
            }else{
                gridView.setNumColumns(3);
            }

            LinearLayout ll_application = (LinearLayout) view.findViewById(R.id.ll_application);
            LinearLayout ll_home = (LinearLayout) view.findViewById(R.id.ll_home);
            RelativeLayout back = (RelativeLayout) view.findViewById(R.id.back);
            tv_applist = (TextView) view.findViewById(R.id.tv_applist);

            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideAssistiveCenter();
                }
            });

            // Restores the first panel, removes the overlay, then goes home. Hiding first means
            // event code 2 is posted before the home activity or task starts.
            ll_home.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ll_layout.setVisibility(View.VISIBLE);
                    ll_layout1.setVisibility(View.GONE);
                    hideAssistiveCenter();
                    if (homePackageName == null){
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        mContext.startActivity(intent);
                    }else{
                        runApp(mContext, homePackageName);
                    }
                }
            });

            // The list is loaded again on each tap, so the grid follows the current database
            // contents. A null or empty list shows the no-other-applications message in place of
            // the grid.
            ll_application.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArrayList<ApplicationPoBean> poArrayList;
                    if (isSystem) {
                        poArrayList = DbHeplerUtil.getInstance(mContext).getAppListExceptSystem(mContext);
                    }else{
                        poArrayList = DbHeplerUtil.getInstance(mContext).query(true);
                    }

                    if (poArrayList != null && poArrayList.size() > 0) {

                        //创建GridViewAdapter对象
                        GridViewAdapter gridViewAdapter = new GridViewAdapter(poArrayList, mContext);
                        gridView.setAdapter(gridViewAdapter);
                        ll_layout.setVisibility(View.GONE);
                        ll_layout1.setVisibility(View.VISIBLE);
                        tv_applist.setVisibility(View.GONE);
                        gridView.setVisibility(View.VISIBLE);
                    } else {
                        showText(mContext.getResources().getString(R.string.no_other_applications));
                    }
                }
            });

            // MATCH_PARENT with FLAG_NOT_FOCUSABLE covers the whole screen and takes touches, but
            // the window never gets key focus.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.gravity = Gravity.CENTER;
            params.height = android.view.WindowManager.LayoutParams.MATCH_PARENT;
            params.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            params.format = PixelFormat.TRANSLUCENT;
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
            windowManager.addView(view, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After the first successful hide, windowManager is null, so later calls neither remove
     * anything nor post again. Code 2 tells subscribers the center has closed.
     */
    public void hideAssistiveCenter() {
        try {
            if (windowManager != null && view != null) {
                windowManager.removeView(view);
                windowManager = null;
                EventBus.getDefault().post(new AssistiveTouchEvent(2));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the second panel from grid mode to message mode. It relies on the fields filled by
     * showAssistiveCenter, so calling it before that throws.
     */
    private void showText(String text){
        ll_layout.setVisibility(View.GONE);
        ll_layout1.setVisibility(View.VISIBLE);
        tv_applist.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.GONE);
        tv_applist.setText(text);
    }

    /**
     * Prefers reusing a task. It scans up to 100 running tasks for one whose top activity belongs
     * to the package and moves the first match to the front. Otherwise it starts the package's
     * launch intent, and it does nothing when there is none.
     */
    private void runApp(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // 获得当前运行的task
        List<ActivityManager.RunningTaskInfo> task_info = am.getRunningTasks(100);
        for (int i = 0; i < task_info.size(); i++) {
            if (packageName.equals(task_info.get(i).topActivity.getPackageName())) {
                am.moveTaskToFront(task_info.get(i).id, 0);
                return;
            }
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Uses the list it is given directly, so row positions index straight into it.
     */
    public class GridViewAdapter extends BaseAdapter {
        private List<ApplicationPoBean> data;
        private Context context;

        GridViewAdapter(List<ApplicationPoBean> data, Context context) {
            this.data = data;
            this.context = context;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no key of their own, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // View-holder recycling: a new row inflates item_layout and stores its child views in
            // the tag, and a recycled row reads them back instead of searching again.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_layout, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.ll_layout = (LinearLayout) convertView.findViewById(R.id.ll_layout);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.image1);
                viewHolder.textView = (TextView) convertView.findViewById(R.id.text1);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Listeners are replaced on every bind, so on a recycled row the captured position
            // always matches the item now shown.
            viewHolder.ll_layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Only rows with a nonzero uninstall flag close the overlay and open the
                    // uninstall screen. Returning true consumes the long press either way, so no
                    // click follows it.
                    if (data.get(position).getUninstallFlag() != 0){
                        hideAssistiveCenter();
                        Intent intent = new Intent(Intent.ACTION_DELETE);
                        // ACTION_DELETE takes a "package:" URI. NEW_TASK allows the start from a
                        // context that is not an activity.
                        intent.setData(Uri.parse("package:" + data.get(position).getPackage_name()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                    return true;
                }
            });

            viewHolder.ll_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PackageManager packageManager = mContext.getPackageManager();
                    String packageName = data.get(position).getPackage_name();
                    Intent intent = packageManager.getLaunchIntentForPackage(packageName);
                    // A null launch intent means the package is missing or has no launcher entry.
                    // In that case the message replaces the grid and the overlay stays open.
                    if (intent == null) {
                        showText(mContext.getResources().getString(R.string.application_does_not_exist));
                    } else {
                        hideAssistiveCenter();
                        runApp(mContext, packageName);
                    }
                }
            });

            // Icon and label come straight from the bean for this position.
            Drawable drawable = data.get(position).getDrawable();
            viewHolder.imageView.setImageDrawable(drawable);
            viewHolder.textView.setText(data.get(position).getApp_name());
            return convertView;
        }

        private class ViewHolder {
            LinearLayout ll_layout;
            ImageView imageView;
            TextView textView;
        }
    }
}
