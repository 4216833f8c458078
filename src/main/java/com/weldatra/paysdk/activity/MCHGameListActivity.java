/*
 * Shows a dimmed, title-less list of games fetched from a server and lets the user download each
 * game's APK. onStart starts a background thread that requests the list. The JSON reply is posted
 * through MyHandler, which parses it with Gson and, when the code is "200", replaces the shared
 * datas list and refreshes the adapter. ListAdapter binds each row from datas and sends its
 * download button's clicks back to the activity through ChildClickListener, together with the row
 * position. itemChildClick then either reports an earlier completed download or starts one with
 * FileDownloader, whose completion marks the game's progress as 100.
 */
package com.weldatra.paysdk.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.weldatra.open.GameListBean;
import com.weldatra.open.ToastUtil;
import com.weldatra.paysdk.R;
import com.weldatra.paysdk.http.MyRequestUtil;
import com.weldatra.paysdk.listener.ChildClickListener;
import com.weldatra.paysdk.utils.MCHInflaterUtils;
import com.weldatra.paysdk.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class MCHGameListActivity extends MCHBaseActivity implements ChildClickListener {
    ListView listView;
    ListAdapter mAdapter;
    /**
     * Created with the no-argument constructor while the activity is being built, so it handles
     * messages on the main thread's looper; that is where datas and the adapter are changed.
     */
    MyHandler mHandler = new MyHandler();
    /**
     * Backing list that ListAdapter reads by position and that only MyHandler rewrites; positions
     * passed to itemChildClick index into it.
     */
    List<GameListBean.GameInfo> datas = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Window features are requested before super.onCreate and setContentView, because Android
        // rejects requestFeature once content has been added. The 0.5 dim darkens whatever lies
        // behind this window.
        Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        window.setDimAmount(0.5f);
        super.onCreate(savedInstanceState);
        setContentView(MCHInflaterUtils.getLayout(this, "mch_game_list"));

        // Sets up the downloader before any row can trigger downloadApk.
        FileDownloader.setup(this);

        listView = findViewById(R.id.lv_games);
        mAdapter = new ListAdapter();
        mAdapter.setChildClick(this);
        listView.setAdapter(mAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getGameListData();
    }

    @Override
    public void itemChildClick(View view, int position) {
        // Only the download listener's completed callback sets progress to 100, so a finished game
        // shows a toast instead of downloading again.
        GameListBean.GameInfo gameInfo = datas.get(position);
        if (gameInfo.getProgress() == 100) {
            ToastUtil.show(this, "已经下载过了");
        } else {
            downloadApk(gameInfo);
        }
    }

    private class ListAdapter extends BaseAdapter {
        ChildClickListener listener;

        public void setChildClick(ChildClickListener childClickListener) {
            this.listener = childClickListener;
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = View.inflate(MCHGameListActivity.this, R.layout.mch_item_game_download, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            GameListBean.GameInfo gameInfo = datas.get(position);
            if (gameInfo != null) {
                Glide.with(MCHGameListActivity.this).load(gameInfo.getIcon()).into(viewHolder.ivGame);
                viewHolder.tvGameName.setText(gameInfo.getGame_name());
                viewHolder.tvSize.setText(gameInfo.getGame_size());
                // A new listener is set on every bind so that a recycled row reports its current
                // position, not the position it was first built for.
                viewHolder.btDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.itemChildClick(v, position);
                        }
                    }
                });
                String strTags = gameInfo.getTag_name();
                viewHolder.tvTagName.setText(strTags);
                // A reused row may show the last game's tags: slots this game does not fill stay
                // hidden.
                viewHolder.tvTagOne.setVisibility(View.GONE);
                viewHolder.tvTagTwo.setVisibility(View.GONE);
                viewHolder.tvTagThree.setVisibility(View.GONE);
                // Shows at most three tags from the comma-separated string. For example,
                // "RPG,Action,Free,New" fills all three slots and drops New. "RPG,," splits into
                // one element, because split drops trailing empty strings, so only the first slot
                // shows.
                if (!TextUtils.isEmpty(strTags)) {
                    String tags[] = strTags.split(",");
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

        private class ViewHolder {
            TextView tvGameName;
            TextView tvSize;
            ImageView ivGame;
            TextView tvTagName, tvTagOne, tvTagTwo, tvTagThree;
            Button btDownload;

            public ViewHolder(View itemView) {
                tvGameName = itemView.findViewById(R.id.tv_game_name);
                tvSize = itemView.findViewById(R.id.tv_size);
                ivGame = itemView.findViewById(R.id.iv_icon);
                tvTagName = itemView.findViewById(R.id.tv_tag_name);
                tvTagOne = itemView.findViewById(R.id.tv_tag_one);
                tvTagTwo = itemView.findViewById(R.id.tv_tag_two);
                tvTagThree = itemView.findViewById(R.id.tv_tag_three);
                btDownload = itemView.findViewById(R.id.bt_download);
            }
        }
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            String resultJson = (String) msg.obj;
            if (!TextUtils.isEmpty(resultJson)) {
                Gson gson = new Gson();
                GameListBean gameListBean = gson.fromJson(resultJson, GameListBean.class);
                String stateCode = gameListBean.getCode();
                if ("200".equals(stateCode)) {
                    List<GameListBean.GameInfo> gameInfos = gameListBean.getData();
                    datas.clear();
                    datas.addAll(gameInfos);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }


    private void getGameListData() {
        // The request starts on a new thread, and its reply goes to mHandler instead of touching
        // datas here. This keeps list changes on the handler's thread, whichever thread calls
        // onSuccess.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url_path = "https://games.example/api/more_games/game_list";
                MyRequestUtil.getInstance().getRequest(MCHGameListActivity.this, url_path, new MyRequestUtil.MyCallback() {
                    @Override
                    public void onSuccess(String resultJson) {
                        Message message = mHandler.obtainMessage();
                        message.obj = resultJson;
                        mHandler.sendMessage(message);
                    }
                });
            }
        }).start();
    }

    private void downloadApk(GameListBean.GameInfo gameInfo) {
        // A null game yields an empty URL rather than skipping the download. Files go to the
        // app-specific external files directory, named as the server or the address names them.
        String down_url = gameInfo == null ? "" : gameInfo.getDown();
        FileDownloader.getImpl().create(down_url)
                .setPath(getExternalFilesDir("").getAbsolutePath(), true)
                .setListener(new FileDownloadListener() {
                    // Only completed() records anything: it marks the game as downloaded.
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        // The mark is kept only on this GameInfo object; a later fetch in onStart
                        // replaces datas with newly parsed objects.
                        gameInfo.setProgress(100);
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                    }
                }).start();
    }
}
