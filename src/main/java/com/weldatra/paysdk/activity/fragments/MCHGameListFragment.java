/*
 * Shows a list of games fetched from a server, marks the ones already installed on the device, and
 * lets the user open, download or install each one. onStart starts a background request whose JSON
 * reply goes through MyHandler, which rebuilds the shared datas list and refreshes ListAdapter.
 * Each row's button calls back into itemChildClick, which opens the app, installs an APK already
 * on disk, or starts a FileDownloader task. The task writes progress into the same GameInfo
 * objects the adapter reads, and a "native" preference keyed by package name records finished
 * downloads across sessions.
 */
package com.weldatra.paysdk.activity.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.weldatra.open.GameListBean;
import com.weldatra.open.ToastUtil;
import com.weldatra.paysdk.R;
import com.weldatra.paysdk.http.MyRequestUtil;
import com.weldatra.paysdk.listener.ChildClickListener;
import com.weldatra.paysdk.utils.AssetsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MCHGameListFragment extends Fragment implements ChildClickListener{

    /**
     * A Handler built with no Looper argument is bound to the Looper of the thread that constructs
     * the fragment, so handleMessage runs there rather than on the request thread.
     */
    MyHandler mHandler = new MyHandler();
    ListView listView;

    //请求返回数据
    List<GameListBean.GameInfo> datas = new ArrayList<>();

    ListAdapter mAdapter;

    /**
     * Holds one boolean per package name, set to true when that package's APK finishes
     * downloading; getView and itemChildClick read it to treat the game as already downloaded.
     */
    SharedPreferences spUtils;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mch_game_list, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The preference and the adapter are both set up here, before any row is drawn, because
        // getView reads spUtils for each row.
        spUtils = getActivity().getSharedPreferences("native", Context.MODE_PRIVATE);
        // FileDownloader must be set up before downloadApk creates a task.
        FileDownloader.setup(getActivity());
        listView = view.findViewById(R.id.lv_games);
        mAdapter = new ListAdapter();
        mAdapter.setChildClick(this);
        listView.setAdapter(mAdapter);

    }


    @Override
    public void onStart() {

        super.onStart();

        // The list is fetched again on every start, so install flags are recomputed after the user
        // returns from the installer or from another app.
        getGameListData();

    }

    @Override
    public void itemChildClick(View view, int position) {
        // Position comes from the row's button listener and indexes the same datas list that
        // getView rendered.
        GameListBean.GameInfo gameInfo = datas.get(position);
        final String baoName = gameInfo.getBao_name();
        if (gameInfo.isInstalled()) {
             new AlertDialog.Builder(getActivity())
                     .setTitle("提示")
                     .setMessage("是否打开此软件")
                     .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialogInterface, int i) {
                             openApp(baoName);
                         }
                     }).setNegativeButton("取消", null).show();

         } else {

            // A game counts as downloaded when this session's progress reached 100 or the
            // preference flag for its non-empty package name is set. The APK is then reinstalled
            // from the path getApkFile derives, without downloading again.
            if (gameInfo.getProgress() == 100 || (!TextUtils.isEmpty(gameInfo.getBao_name()) && spUtils.getBoolean(gameInfo.getBao_name(), false))) {

                ToastUtil.show(getActivity(), "已经下载过了,无需重复下载");
                File apkFile = getApkFile(getActivity(), gameInfo.getDown());
                Log.i("gamelist", "file name:" + apkFile.getName());
                install(getActivity(), apkFile);

            } else {
                downloadApk(gameInfo);
            }
        }
    }


    private class ListAdapter extends BaseAdapter {

        ChildClickListener listener;

        public void setChildClick(ChildClickListener childClickListener) {
            listener = childClickListener;
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the GameInfo; nothing in this fragment calls
            // getItem.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            if (convertView == null) {

                // New rows are inflated only when no recycled view is given; recycled rows reuse
                // the ViewHolder stored in the tag.
                convertView = View.inflate(getActivity(), R.layout.mch_item_game_download, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            GameListBean.GameInfo gameInfo = datas.get(position);

            if (gameInfo != null) {
                Glide.with(getActivity()).load(gameInfo.getIcon()).into(viewHolder.ivGame);
                viewHolder.tvGameName.setText(gameInfo.getGame_name());
                viewHolder.tvSize.setText(gameInfo.getGame_size());

                // The listener is set again on every bind because recycled views would otherwise
                // keep the position of the row they last showed.
                viewHolder.btDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (listener != null) {
                            listener.itemChildClick(v, position);
                        }
                    }
                });

                if (gameInfo.isInstalled()) {
                    viewHolder.btDownload.setText("打开");
                } else {
                    // The preference flag is checked before in-memory progress, so a download
                    // finished in an earlier session still shows as complete. Otherwise, a
                    // progress of 37 shows "37%", and 0 shows the download label.
                    if (gameInfo.getBao_name() != null && !TextUtils.isEmpty(gameInfo.getBao_name()) && spUtils.getBoolean(gameInfo.getBao_name(), false)) {
                        viewHolder.btDownload.setText("下载完成");
                    } else if (gameInfo.getProgress() == 100) {
                        viewHolder.btDownload.setText("下载完成");
                    } else if (gameInfo.getProgress() != 0) {
                        viewHolder.btDownload.setText(String.format("%s%%", gameInfo.getProgress()));
                    }else if (gameInfo.getProgress() == 0) {
                        viewHolder.btDownload.setText("下载");
                    }
                }

                String strTags = gameInfo.getTag_name();
                viewHolder.tvTagName.setText(strTags);
                // All three tag views are hidden first so a recycled row does not keep tags from
                // its previous game.
                viewHolder.tvTagOne.setVisibility(View.GONE);
                viewHolder.tvTagTwo.setVisibility(View.GONE);
                viewHolder.tvTagThree.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(strTags)) {
                    // Tags are comma-separated, and only the first three are shown: "a,b,c,d"
                    // shows a, b and c, while "a,b" shows a and b.
                    String[] tags = strTags.split(",");
                    if (tags.length > 2) {
                        viewHolder.tvTagOne.setVisibility(View.VISIBLE);
                        viewHolder.tvTagTwo.setVisibility(View.VISIBLE);
                        viewHolder.tvTagThree.setVisibility(View.VISIBLE);

                        viewHolder.tvTagOne.setText(tags[0]);
                        viewHolder.tvTagTwo.setText(tags[1]);
                        viewHolder.tvTagThree.setText(tags[2]);
                    } else if (tags.length == 2) {
                        viewHolder.tvTagOne.setVisibility(View.VISIBLE);
                        viewHolder.tvTagTwo.setVisibility(View.VISIBLE);
                        viewHolder.tvTagOne.setText(tags[0]);
                        viewHolder.tvTagTwo.setText(tags[1]);
                    } else if (tags.length == 1) {
                        viewHolder.tvTagOne.setVisibility(View.VISIBLE);
                        viewHolder.tvTagOne.setText(tags[0]);

                    }

                }

            }

            return convertView;
        }

        /**
         * Caches the row's child views so findViewById runs once per inflated row instead of on
         * every bind.
         */
        private class ViewHolder {

            TextView tvGameName;
            TextView tvSize;
            ImageView ivGame;
            TextView tvTagName;
            TextView tvTagOne;
            TextView tvTagTwo;
            TextView tvTagThree;
            Button btDownload;

            public ViewHolder(View itemView) {
                this.tvGameName = itemView.findViewById(R.id.tv_game_name);
                this.tvSize = itemView.findViewById(R.id.tv_size);
                this.ivGame = itemView.findViewById(R.id.iv_icon);
                this.tvTagName = itemView.findViewById(R.id.tv_tag_name);
                this.tvTagOne = itemView.findViewById(R.id.tv_tag_one);
                this.tvTagTwo = itemView.findViewById(R.id.tv_tag_two);
                this.tvTagThree = itemView.findViewById(R.id.tv_tag_three);
                this.btDownload = itemView.findViewById(R.id.bt_download);
            }
        }
    }

    private void getGameListData() {

        // The request is started off the calling thread; the callback only hands the raw JSON to
        // mHandler, which does the parsing and touches the adapter.
        new Thread(new Runnable() {
            @Override
            public void run() {

                String url_path = AssetsUtils.getInstance().getGameUrl(getActivity()) + "/api/more_games/game_list?type=1";

                MyRequestUtil.getInstance().getRequest(getActivity(), url_path, new MyRequestUtil.MyCallback() {
                    @Override
                    public void onSuccess(String resultJson) {

                        // obtainMessage reuses a pooled Message already targeted at mHandler; the
                        // JSON string travels in obj.
                        Message message = mHandler.obtainMessage();
                        message.obj = resultJson;
                        mHandler.sendMessage(message);
                    }
                });

            }
        }).start();

    }

    private class MyHandler extends Handler {

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            String resultJson = (String) msg.obj;
            // An empty or null reply is ignored and leaves the current list as it is.
            if (!TextUtils.isEmpty(resultJson)) {
                // 解析json数据
                Gson gson = new Gson();

                try {
                    GameListBean gameListBean = gson.fromJson(resultJson, GameListBean.class);
                    String stateCode = gameListBean.getCode();
                    // The code is compared as a string; any other value leaves the list unchanged
                    // without telling the user.
                    if ("200".equals(stateCode)) {
                        List<GameListBean.GameInfo> gameInfos = gameListBean.getData();
                        // The list is cleared only after a successful parse with code "200", so a
                        // bad reply keeps the previous rows.
                        datas.clear();
                        for (GameListBean.GameInfo gameInfo : gameInfos) {

                            //记录是否已经安装, 已安装的显示'打开'
                            if (isInstall(gameInfo.getBao_name())) {
                                gameInfo.setInstalled(true);
                            } else {
                                gameInfo.setInstalled(false);
                            }
                            datas.add(gameInfo);
                        }
                        mAdapter.notifyDataSetChanged();

                    }

                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    // Only malformed JSON reaches this branch; it logs the trace and shows a
                    // toast.
                    ToastUtil.show(getActivity(), "服务器debug中, 联系后台");
                }

            }
        }
    }


    private void downloadApk(final GameListBean.GameInfo gameInfo) {

        // A null gameInfo is treated like an empty URL, so both end in the toast below.
        String downloadUrl = gameInfo == null ? "" : gameInfo.getDown();

        if (TextUtils.isEmpty(downloadUrl)) {
            ToastUtil.show(getActivity(), "地址为空, 不可下载");
        } else {

            // The application context is captured for the download callbacks, which may run after
            // the activity has gone.
            final Context context = getActivity().getApplicationContext();
            FileDownloader.getImpl().create(downloadUrl)
                    .setPath(getApkFile(context, downloadUrl).getAbsolutePath())
                    .setListener(new FileDownloadListener() {
                        @Override
                        protected void pending(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes) {

                        }

                        @Override
                        protected void progress(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes) {

                            // Soft progress as a whole percent: 512 of 2048 bytes gives
                            // (int)(100.0 * 512 / 2048) = 25. The value is written into the shared
                            // GameInfo so the next getView shows "25%".
                            int progress = (int)(100.0 * soFarBytes/totalBytes);
                            gameInfo.setProgress(progress);
                            mAdapter.notifyDataSetChanged();

                        }

                        @Override
                        protected void completed(BaseDownloadTask baseDownloadTask) {

                            ToastUtil.show(context, "下载好了");
                            // Progress is forced to 100 and the preference flag is stored, so
                            // later sessions and itemChildClick treat the game as downloaded.
                            gameInfo.setProgress(100);
                            mAdapter.notifyDataSetChanged();
                            SharedPreferences.Editor editor = spUtils.edit();
                            editor.putBoolean(gameInfo.getBao_name(), true);
                            editor.apply();

                            File apkFile = getApkFile(context, gameInfo.getDown());
                            Log.i("gamelist", "file name:" + apkFile.getName());

                            // The installer is started right after the download, using the same
                            // file path the task wrote to.
                            install(context, apkFile);

                        }

                        @Override
                        protected void paused(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes) {

                        }

                        @Override
                        protected void error(BaseDownloadTask baseDownloadTask, Throwable throwable) {

                        }

                        @Override
                        protected void warn(BaseDownloadTask baseDownloadTask) {

                        }
                    }).start();
        }


    }


    private boolean isInstall(String packageName) {

        if (packageName != null && !"".equals(packageName)) {

            PackageManager manager = getActivity().getPackageManager();

            List<PackageInfo> packages = manager.getInstalledPackages(0);

            // Package names are joined with a leading and trailing comma, and the search wraps the
            // name in commas. For example, ",com.a,com.ab," matches ",com.ab," but "com.a" cannot
            // match inside "com.ab".
            String strAllPackages = ",";
            for (PackageInfo pak : packages) {
                strAllPackages += pak.packageName + ",";

            }

            return strAllPackages.contains("," + packageName + ",");
        } else {

            // A null or empty package name is never reported as installed.
            return false;
        }

    }


    //安装包文件名取自下载地址的最后一段
    private File getApkFile(Context context, String downloadUrl) {
        // The file name is whatever follows the last slash of the URL: ".../files/game.apk" gives
        // "game.apk". Any query string is kept, and a trailing slash is dropped by split, so
        // ".../b/" gives "b".
        String[] strs = downloadUrl.split("/");
        // The download path and the install path both come from this method, so they match only if
        // the same URL is passed both times.
        return new File(context.getExternalFilesDir("gameapks"), strs[strs.length-1]);
    }


    private void install(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because callers may pass the application context, which cannot start
        // an activity without it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri apkUri;
        //判断android版本是否为7.0及以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //这里android:authorities="{包名}.file_provider"在清单文件中需要配置
            apkUri = FileProvider.getUriForFile(context,
                    context.getApplicationInfo().packageName + ".file_provider", file);
            //添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            // On older versions a plain file Uri is accepted by the installer.
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }


    private void openApp(String packageName) {

        PackageManager packageManager = getActivity().getPackageManager();

        // The app is launched only when it is installed and declares a launch intent; otherwise
        // the click just logs and nothing is shown to the user.
        if (isInstall(packageName) && packageManager.getLaunchIntentForPackage(packageName) != null) {

            Log.i("gamelist", "已安装, 能打开");

            startActivity(getActivity().getPackageManager().getLaunchIntentForPackage(packageName));


        } else {
            Log.i("gamelist", "未找到该包名的应用");
        }
    }

}
