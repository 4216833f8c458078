package com.weldatra.open;

import java.util.List;

/**
 * The more-games list as the server sends it: a string code ("200" on success) and the games.
 */
public class GameListBean {
    private String code;
    private List<GameInfo> data;

    public String getCode() {
        return code;
    }

    public List<GameInfo> getData() {
        return data;
    }

    public static class GameInfo {
        private String game_name;
        private String game_size;
        private String icon;
        // Comma-separated tags.
        private String tag_name;
        // Address of the game's download.
        private String down;
        // The game's package name.
        private String bao_name;
        // Kept on this side: download progress in percent, and whether the package is installed.
        private int progress;
        private boolean installed;

        public String getGame_name() {
            return game_name;
        }

        public String getGame_size() {
            return game_size;
        }

        public String getIcon() {
            return icon;
        }

        public String getTag_name() {
            return tag_name;
        }

        public String getDown() {
            return down;
        }

        public String getBao_name() {
            return bao_name;
        }

        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }

        public boolean isInstalled() {
            return installed;
        }

        public void setInstalled(boolean installed) {
            this.installed = installed;
        }
    }
}
